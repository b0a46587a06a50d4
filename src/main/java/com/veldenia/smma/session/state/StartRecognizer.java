/*
 * Configures and starts the loaded recognizer. Each data provider describes its data to it, then
 * start() is called and the state exits None. An earlier ending reason skips all of this.
 */
package com.veldenia.smma.session.state;

import bolts.Task;

import com.veldenia.smma.MultiRecognizer;
import com.veldenia.smma.param.SmmaParams;
import com.veldenia.smma.session.ExitReason;
import com.veldenia.smma.session.RecognizerSession;
import com.veldenia.smma.session.dataprovider.RecognizerDataProvider;

/**
 * Tells the loaded recognizer the shape of each provider's data and starts it.
 */
public class StartRecognizer<T extends MultiRecognizer, P extends SmmaParams<T>, C extends RecognizerSession<T, P, ?, C>>
    extends RecognizerSessionState<T, P, C> {

  public StartRecognizer(C session) {
    super(session);
  }

  @Override
  protected void onEnter(Task<ExitReason> task) {
    if (passOn(task)) {
      return;
    }
    T recognizer = session.getRecognizer();
    // Must come after the providers are ready, since they read their opened device, the
    // AudioRecord or the camera, to build the descriptor.
    for (RecognizerDataProvider dataProvider : session.getDataProviders()) {
      dataProvider.setModeDescriptor(recognizer);
    }
    recognizer.start();
    exit(ExitReason.None);
  }
}
