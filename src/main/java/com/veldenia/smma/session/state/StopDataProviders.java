/*
 * Stops each data provider whatever state the session ended in. Once all have reported released,
 * it exits as the incoming task did: with its error, its reason, or Aborted if it was cancelled.
 */
package com.veldenia.smma.session.state;

import bolts.Task;

import com.veldenia.smma.MultiRecognizer;
import com.veldenia.smma.param.SmmaParams;
import com.veldenia.smma.session.ExitReason;
import com.veldenia.smma.session.RecognizerSession;
import com.veldenia.smma.session.dataprovider.RecognizerDataProvider;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Stops every data provider, however the session got here, and once all are released passes on
 * the reason or error it came with.
 */
public class StopDataProviders<T extends MultiRecognizer, P extends SmmaParams<T>, C extends RecognizerSession<T, P, ?, C>>
    extends RecognizerSessionState<T, P, C> {
  protected final List<RecognizerDataProvider> dataProviders;
  protected final Set<RecognizerDataProvider> pending = new HashSet<>();
  /**
   * The incoming task, kept so that the last release call can exit the way it ended.
   */
  protected Task<ExitReason> entered;

  public StopDataProviders(C session, List<RecognizerDataProvider> dataProviders) {
    super(session);
    this.dataProviders = dataProviders;
  }

  @Override
  protected void onEnter(Task<ExitReason> task) {
    entered = task;
    synchronized (pending) {
      pending.addAll(dataProviders);
    }
    if (dataProviders.isEmpty()) {
      // With no providers nothing would ever report released, so the state exits here.
      exitAs(task);
    }
    for (RecognizerDataProvider dataProvider : dataProviders) {
      dataProvider.stop(session);
    }
  }

  @Override
  public void onDataProviderReleased(RecognizerDataProvider dataProvider) {
    synchronized (pending) {
      // Only the release that empties the set exits; unknown or repeated calls return.
      if (!pending.remove(dataProvider) || !pending.isEmpty()) {
        return;
      }
    }
    exitAs(entered);
  }
}
