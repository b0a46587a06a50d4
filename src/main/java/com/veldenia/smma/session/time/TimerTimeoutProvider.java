/*
 * Counts down a fixed number of milliseconds on the main thread's Handler. start() cancels any
 * pending countdown before posting a new one, so a restart begins again from zero. stop() removes
 * the pending countdown.
 */
package com.veldenia.smma.session.time;

import android.os.Handler;
import android.os.Looper;

/**
 * Counts down a fixed time on the main thread.
 */
public class TimerTimeoutProvider implements TimeoutProvider {
  protected final int timeoutMS;
  protected final Handler handler = new Handler(Looper.getMainLooper());
  protected Runnable pending;

  public TimerTimeoutProvider(int timeoutMS) {
    this.timeoutMS = timeoutMS;
  }

  @Override
  public synchronized void start(final TimeoutListener listener) {
    stop();
    pending = new Runnable() {
      public void run() {
        listener.onTimeout(TimerTimeoutProvider.this);
      }
    };
    handler.postDelayed(pending, timeoutMS);
  }

  @Override
  public synchronized void stop() {
    if (pending != null) {
      handler.removeCallbacks(pending);
      // Cleared so that a later stop() does nothing.
      pending = null;
    }
  }
}
