package com.veldenia.smma.session.time;

/**
 * A countdown that tells its listener when it runs out.
 */
public interface TimeoutProvider {

  interface TimeoutListener {
    void onTimeout(TimeoutProvider sender);
  }

  /**
   * Starts the countdown, or starts it again from the beginning; the listener hears once when it
   * runs out.
   */
  void start(TimeoutListener listener);

  void stop();
}
