package com.veldenia.smma.session.state;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import bolts.Task;

import com.veldenia.smma.MultiRecognizer;
import com.veldenia.smma.param.SmmaParams;
import com.veldenia.smma.result.RecognizerSessionResult;
import com.veldenia.smma.session.ExitReason;
import com.veldenia.smma.session.RecognizerSession;

/**
 * Last state: the session is finished. A session that ended in an error (see the session's
 * getLastException()) counts as aborted. The listeners hear the reason and the session result is
 * broadcast on the params' broadcast name.
 */
public class Stopped<T extends MultiRecognizer, P extends SmmaParams<T>, C extends RecognizerSession<T, P, ?, C>>
    extends RecognizerSessionState<T, P, C> {

  public Stopped(C session) {
    super(session);
  }

  @Override
  protected void onEnter(Task<ExitReason> task) {
    ExitReason reason = task.isFaulted() || task.isCancelled() ? ExitReason.Aborted : task.getResult();
    session.recognitionFinished(reason);
    LocalBroadcastManager.getInstance(session.getContext()).sendBroadcast(
        new Intent(session.getParams().getBroadcastName())
            .putExtra(RecognizerSessionResult.FIELD_NAME, session.getSessionResult()));
    exit(reason);
  }
}
