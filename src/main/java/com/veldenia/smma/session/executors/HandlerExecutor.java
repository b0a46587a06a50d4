package com.veldenia.smma.session.executors;

import android.os.Handler;

import java.util.concurrent.Executor;

/**
 * Runs work on a Handler's thread, in the order it is given.
 */
public class HandlerExecutor implements Executor {
  protected final Handler handler;

  public HandlerExecutor(Handler handler) {
    this.handler = handler;
  }

  @Override
  public void execute(Runnable command) {
    handler.post(command);
  }
}
