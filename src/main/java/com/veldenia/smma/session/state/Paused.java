/*
 * Pauses the session: entering only notifies the listeners, and the state stays until unPause()
 * exits it with None or an abort exits it with the given reason.
 */
package com.veldenia.smma.session.state;

import bolts.Task;

import com.veldenia.smma.MultiRecognizer;
import com.veldenia.smma.param.SmmaParams;
import com.veldenia.smma.session.ExitReason;
import com.veldenia.smma.session.RecognizerSession;

/**
 * A pause: the listeners hear of it, and unPause() goes on.
 */
public class Paused<T extends MultiRecognizer, P extends SmmaParams<T>, C extends RecognizerSession<T, P, ?, C>>
    extends RecognizerSessionState<T, P, C> {

  public Paused(C session) {
    super(session);
  }

  @Override
  protected void onEnter(Task<ExitReason> task) {
    session.onPaused();
  }

  @Override
  public void unPause() {
    exit(ExitReason.None);
  }
}
