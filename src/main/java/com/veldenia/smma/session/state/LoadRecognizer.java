/*
 * Builds the recognizer from the params on the background executor. Then, on the session executor,
 * it either exits with the build's error or stores the recognizer, notifies the listeners that it
 * is loaded, and exits None.
 */
package com.veldenia.smma.session.state;

import bolts.Continuation;
import bolts.Task;

import com.veldenia.smma.MultiRecognizer;
import com.veldenia.smma.param.SmmaParams;
import com.veldenia.smma.session.ExitReason;
import com.veldenia.smma.session.RecognizerSession;

import java.util.concurrent.Callable;

/**
 * Background state: makes and loads the recognizer from the params on the background executor,
 * then hands it to the session.
 */
public class LoadRecognizer<T extends MultiRecognizer, P extends SmmaParams<T>, C extends RecognizerSession<T, P, ?, C>>
    extends RecognizerSessionState<T, P, C> {

  public LoadRecognizer(C session) {
    super(session);
  }

  @Override
  public boolean isForeground() {
    return false;
  }

  @Override
  protected void onEnter(Task<ExitReason> task) {
    if (passOn(task)) {
      return;
    }
    Task.call(new Callable<T>() {
      public T call() {
        return session.getParams().makeRecognizer();
      }
    }, session.getBackgroundExecutor()).continueWith(new Continuation<T, Void>() {
      public Void then(Task<T> loaded) {
        if (loaded.isFaulted()) {
          exit(loaded.getError());
        } else if (!hasExited()) {
          session.setRecognizer(loaded.getResult());
          session.onLoaded();
          exit(ExitReason.None);
        }
        return null;
      }
    }, session.getExecutor());
  }
}
