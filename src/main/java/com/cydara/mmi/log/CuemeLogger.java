package com.cydara.mmi.log;

import com.cydara.mmi.util.PropertyReader;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Hands out the named loggers and keeps their levels. The default level is the "log.level"
 * property (TRACE 1, DEBUG 2, ERROR 4); messages below a logger's level are dropped.
 */
public final class CuemeLogger {

  private static final ConcurrentHashMap<String, Logger> loggers = new ConcurrentHashMap<>();
  private static final ConcurrentHashMap<String, Integer> levels = new ConcurrentHashMap<>();
  private static volatile int defaultLevel = readLevel();

  private CuemeLogger() {
  }

  public static Logger getLogger(String name) {

    return loggers.computeIfAbsent(name, Logger::new);
  }

  /**
   * Sets the level of the named logger, or of every logger when name is null.
   */
  public static void setLevel(String name, int level) {

    if (name == null) {

      levels.clear();
      defaultLevel = level;

    } else {

      levels.put(name, level);
    }
  }

  static int getLevel(String name) {

    return levels.getOrDefault(name, defaultLevel);
  }

  private static int readLevel() {

    try {

      return Integer.parseInt(PropertyReader.getProperty("log.level", String.valueOf(Logger.DEBUG)));

    } catch (NumberFormatException e) {

      return Logger.DEBUG;
    }
  }
}
