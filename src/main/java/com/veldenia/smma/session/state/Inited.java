package com.veldenia.smma.session.state;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import bolts.Task;

import com.veldenia.smma.MultiRecognizer;
import com.veldenia.smma.param.SmmaParams;
import com.veldenia.smma.session.ExitReason;
import com.veldenia.smma.session.RecognizerSession;

/**
 * First state: tells the listeners the session has begun and broadcasts the params on the init
 * broadcast name.
 */
public class Inited<T extends MultiRecognizer, P extends SmmaParams<T>, C extends RecognizerSession<T, P, ?, C>>
    extends RecognizerSessionState<T, P, C> {

  public Inited(C session) {
    super(session);
  }

  @Override
  protected void onEnter(Task<ExitReason> task) {
    session.onInit();
    LocalBroadcastManager.getInstance(session.getContext()).sendBroadcast(
        new Intent(session.getParams().getInitBroadcastName()).putExtra(SmmaParams.FIELD_NAME, session.getParams()));
    exit(ExitReason.None);
  }
}
