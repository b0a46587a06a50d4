package com.cydara.cueme.platform.utils;

/**
 * Helpers shared by the device providers.
 */
public final class Utils {

  private Utils() {
  }

  /**
   * @return true when a lock is held and the given lock is that very object
   */
  public static boolean isMatchingLock(Object heldLock, Object givenLock) {

    return heldLock != null && heldLock == givenLock;
  }
}
