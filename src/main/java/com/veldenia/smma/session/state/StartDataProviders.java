/*
 * Starts each data provider with the session as its listener. It exits None when every provider
 * has reported ready, or at once when there are none. An earlier ending reason is passed on
 * instead.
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
 * Starts every data provider, handing their data to the session, and exits once all are ready.
 */
public class StartDataProviders<T extends MultiRecognizer, P extends SmmaParams<T>, C extends RecognizerSession<T, P, ?, C>>
    extends RecognizerSessionState<T, P, C> {
  protected final List<RecognizerDataProvider> dataProviders;
  /**
   * Providers not yet ready, guarded by its own lock because ready calls can come from the
   * providers' threads.
   */
  protected final Set<RecognizerDataProvider> pending = new HashSet<>();

  public StartDataProviders(C session, List<RecognizerDataProvider> dataProviders) {
    super(session);
    this.dataProviders = dataProviders;
  }

  @Override
  protected void onEnter(Task<ExitReason> task) {
    if (passOn(task)) {
      return;
    }
    // Filled before any start() so that a provider reporting ready during its own start() is
    // already counted.
    synchronized (pending) {
      pending.addAll(dataProviders);
    }
    if (dataProviders.isEmpty()) {
      exit(ExitReason.None);
    }
    for (RecognizerDataProvider dataProvider : dataProviders) {
      dataProvider.start(session);
    }
  }

  @Override
  public void onDataProviderReady(RecognizerDataProvider dataProvider) {
    synchronized (pending) {
      // An unknown or repeated ready call returns here, and only the call that empties the set
      // exits.
      if (!pending.remove(dataProvider) || !pending.isEmpty()) {
        return;
      }
    }
    exit(ExitReason.None);
  }
}
