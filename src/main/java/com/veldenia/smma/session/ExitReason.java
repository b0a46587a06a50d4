package com.veldenia.smma.session;

/**
 * Why a recognition session ended. Declared from least to most decisive: when two parts of a
 * session end with different reasons, the later constant wins, and None (still running) loses to
 * every other.
 */
public enum ExitReason {
  None,
  Completed,
  TimedOut,
  SilenceTimedOut,
  Aborted,
  Perms
}
