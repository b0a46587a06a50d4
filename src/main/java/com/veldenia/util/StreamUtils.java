package com.veldenia.util;

import java.io.Closeable;
import java.io.IOException;

public class StreamUtils {

  /**
   * Closes the stream, if there is one. A failure to close is thrown only when no other exception
   * is already on its way (pending is null); otherwise that one is kept.
   */
  public static void closeStream(Closeable stream, Exception pending) throws IOException {
    if (stream == null) {
      return;
    }
    try {
      stream.close();
    } catch (IOException e) {
      if (pending == null) {
        throw e;
      }
    }
  }
}
