/*
 * Writes an intent and each of its extras, as space-separated key=value pairs, to the logger at
 * debug level; a null intent, or one without extras, logs empty extras.
 */
package com.veldenia.util;

import android.content.Intent;
import android.os.Bundle;

import org.slf4j.Logger;

public class LogUtils {

  /**
   * Logs the intent and its extras at debug level.
   */
  public static void logIntent(Logger logger, Intent intent) {
    StringBuilder extras = new StringBuilder();
    Bundle bundle = intent == null ? null : intent.getExtras();
    if (bundle != null) {
      for (String key : bundle.keySet()) {
        extras.append(' ').append(key).append('=').append(bundle.get(key));
      }
    }
    logger.debug("intent {} extras:{}", intent, extras);
  }
}
