package com.veldenia.smma.session.state;

import bolts.Continuation;
import bolts.Task;
import bolts.TaskCompletionSource;

import com.veldenia.smma.MultiRecognizer;
import com.veldenia.smma.param.SmmaParams;
import com.veldenia.smma.session.ExitReason;
import com.veldenia.smma.session.RecognizerSession;
import com.veldenia.smma.session.dataprovider.RecognizerDataProvider;

/**
 * One step of a recognition session. Chained as a continuation, it enters when the task before it
 * ends, and the task it returns ends when it exits: with ExitReason.None to let the steps after it
 * work, with another reason once the session is ending, or with an error. While it is the
 * session's current state it receives the session's data, device, timeout and abort calls.
 */
public abstract class RecognizerSessionState<T extends MultiRecognizer, P extends SmmaParams<T>, C extends RecognizerSession<T, P, ?, C>>
    implements Continuation<ExitReason, Task<ExitReason>> {
  protected final C session;
  protected final TaskCompletionSource<ExitReason> completion = new TaskCompletionSource<>();

  public RecognizerSessionState(C session) {
    this.session = session;
  }

  @Override
  public Task<ExitReason> then(Task<ExitReason> task) {
    session.enter(this);
    try {
      onEnter(task);
    } catch (Exception e) {
      exit(e);
    }
    return completion.getTask();
  }

  protected abstract void onEnter(Task<ExitReason> task) throws Exception;

  /**
   * Exits at once with the reason an earlier state ended the session with, if there is one.
   */
  protected boolean passOn(Task<ExitReason> task) {
    if (task.getResult() == ExitReason.None) {
      return false;
    }
    exit(task.getResult());
    return true;
  }

  /**
   * Exits as the task before this state ended: with its error or with its reason.
   */
  protected void exitAs(Task<ExitReason> task) {
    if (task.isFaulted()) {
      exit(task.getError());
    } else {
      exit(task.isCancelled() ? ExitReason.Aborted : task.getResult());
    }
  }

  protected boolean hasExited() {
    return completion.getTask().isCompleted();
  }

  /**
   * Foreground states become the session's current state; background ones run beside it.
   */
  public boolean isForeground() {
    return true;
  }

  public void onRecognitionData(byte[] data, int sampleType) {
  }

  public void onDataProviderReady(RecognizerDataProvider dataProvider) {
  }

  public void onDataProviderReleased(RecognizerDataProvider dataProvider) {
  }

  /**
   * A failed device ends the session: its mode is reported unavailable and the state exits with
   * an error.
   */
  public void onDataProviderErrored(final RecognizerDataProvider dataProvider,
                                    RecognizerDataProvider.DataProviderError errorCode) {
    session.setErrorCode(errorCode);
    session.getExecutor().execute(new Runnable() {
      public void run() {
        if (dataProvider.getMode() == 2) {
          session.onFaceUnavailable();
        } else {
          session.onVoiceUnavailable();
        }
      }
    });
    exit(new IllegalStateException("data provider for mode " + dataProvider.getMode() + " failed: " + errorCode));
  }

  public synchronized void exit(ExitReason reason) {
    if (!hasExited()) {
      onExit();
      session.exit(this);
      completion.setResult(reason);
    }
  }

  public synchronized void exit(Exception e) {
    if (!hasExited()) {
      onExit();
      session.setLastException(e);
      session.exit(this);
      completion.setError(e);
    }
  }

  protected void onExit() {
  }

  public void abortAuthentication(ExitReason reason) {
    exit(reason);
  }

  public void unPause() {
  }
}
