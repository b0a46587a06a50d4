package com.veldenia.smma.session.state;

import bolts.Task;

import com.veldenia.smma.MultiRecognizer;
import com.veldenia.smma.param.SmmaParams;
import com.veldenia.smma.session.ExitReason;
import com.veldenia.smma.session.RecognizerSession;

/**
 * Stops the recognizer, if one was loaded, and passes on the reason or error it came with.
 */
public class StopRecognizer<T extends MultiRecognizer, P extends SmmaParams<T>, C extends RecognizerSession<T, P, ?, C>>
    extends RecognizerSessionState<T, P, C> {

  public StopRecognizer(C session) {
    super(session);
  }

  @Override
  protected void onEnter(Task<ExitReason> task) {
    T recognizer = session.getRecognizer();
    if (recognizer != null) {
      recognizer.stop();
    }
    exitAs(task);
  }
}
