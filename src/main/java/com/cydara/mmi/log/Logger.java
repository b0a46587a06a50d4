package com.cydara.mmi.log;

import android.util.Log;

import java.util.Arrays;
import java.util.IllegalFormatException;

/**
 * A named logger over android.util.Log. Messages take String.format arguments; a message whose
 * arguments do not fit its specifiers is logged as it is, followed by the arguments. A Throwable
 * given as the last argument is logged with its stack trace.
 */
public class Logger {

  public static final int TRACE = 1;
  public static final int DEBUG = 2;
  public static final int ERROR = 4;

  private final String name;

  Logger(String name) {

    this.name = name;
  }

  public void trace(String message, Object... args) {

    log(TRACE, message, args);
  }

  public void debug(String message, Object... args) {

    log(DEBUG, message, args);
  }

  public void error(String message, Object... args) {

    log(ERROR, message, args);
  }

  public void error(Throwable throwable) {

    write(ERROR, String.valueOf(throwable), throwable);
  }

  private void log(int level, String message, Object... args) {

    if (level < CuemeLogger.getLevel(name)) {

      return;
    }

    Throwable throwable = null;

    if (args.length > 0 && args[args.length - 1] instanceof Throwable) {

      throwable = (Throwable) args[args.length - 1];
    }

    write(level, format(message, args), throwable);
  }

  private void write(int level, String text, Throwable throwable) {

    if (level < CuemeLogger.getLevel(name)) {

      return;
    }

    if (level >= ERROR) {

      Log.e(name, text, throwable);

    } else if (level >= DEBUG) {

      Log.d(name, text, throwable);

    } else {

      Log.v(name, text, throwable);
    }
  }

  static String format(String message, Object... args) {

    if (args.length == 0) {

      return String.valueOf(message);
    }

    try {

      return String.format(String.valueOf(message), args);

    } catch (IllegalFormatException e) {

      return message + " " + Arrays.toString(args);
    }
  }
}
