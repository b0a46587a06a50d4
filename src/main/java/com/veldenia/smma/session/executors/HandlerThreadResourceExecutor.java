package com.veldenia.smma.session.executors;

import android.os.Handler;
import android.os.HandlerThread;

/**
 * Runs work on its own looper thread, so that callbacks of what the work opens (a camera) arrive
 * there too. The thread starts with the first work and ends on release().
 */
public class HandlerThreadResourceExecutor implements ResourceExecutor {
  protected final String name;
  protected HandlerThread thread;
  protected Handler handler;

  public HandlerThreadResourceExecutor(String name) {
    this.name = name;
  }

  @Override
  public synchronized void execute(Runnable command) {
    if (thread == null) {
      thread = new HandlerThread(name);
      thread.start();
      handler = new Handler(thread.getLooper());
    }
    handler.post(command);
  }

  @Override
  public synchronized void release() {
    if (thread != null) {
      thread.quitSafely();
      thread = null;
      handler = null;
    }
  }
}
