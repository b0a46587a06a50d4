package com.cydara.mmi.util;

import com.cydara.mmi.log.Logger;

/**
 * Application-wide helpers.
 */
public final class ApplicationUtil {

  private ApplicationUtil() {
  }

  /**
   * Loads a class through the current thread's class loader, for a class that the caller's own
   * loader does not see.
   *
   * @param key what the class is for, as logged
   * @return the class, or null when no loader has it
   */
  public static Class<?> getClassFromClassPath(String key, String className, Logger logger) {

    try {

      return Class.forName(className, true, Thread.currentThread().getContextClassLoader());

    } catch (ClassNotFoundException | RuntimeException e) {

      logger.error("ApplicationUtil : getClassFromClassPath : %s %s not found : %s", key,
          className, e);
      return null;
    }
  }
}
