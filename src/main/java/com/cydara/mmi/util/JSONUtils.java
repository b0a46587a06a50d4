/*
 * Wraps org.json calls so that bad input yields null, false or an empty result, with a log line
 * where a logger is given. The tests for text, emptiness and keys all accept null without
 * throwing.
 */
package com.cydara.mmi.util;

import com.cydara.mmi.log.Logger;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * JSON helpers that report failures through the logger instead of throwing.
 */
public final class JSONUtils {

  private JSONUtils() {
  }

  /**
   * @return the parsed object, or null for null, "null" or text that is no JSON object
   */
  public static JSONObject getJsonObject(String json, Logger logger) {

    // isBlankOrNull also catches text such as "  NULL ", which is then treated like null.
    if (StringUtil.isBlankOrNull(json)) {

      return null;
    }

    try {

      return new JSONObject(json);

    } catch (JSONException e) {

      if (logger != null) {

        logger.error("JSONUtils : getJsonObject : not a JSON object: %s", json);
      }

      return null;
    }
  }

  /**
   * Tries an object first, then an array, so "[1]" fails the first parse and succeeds on the
   * second.
   */
  public static boolean isJSON(String text) {

    if (text == null) {

      return false;
    }

    try {

      new JSONObject(text);
      return true;

    } catch (JSONException e) {

      try {

        new JSONArray(text);
        return true;

      } catch (JSONException e2) {

        return false;
      }
    }
  }

  public static boolean isNotEmpty(JSONObject json) {

    return json != null && json.length() > 0;
  }

  public static boolean isNotEmpty(JSONArray json) {

    return json != null && json.length() > 0;
  }

  /**
   * Copies the keys into a new list, so callers may change the object while iterating; null gives
   * an empty list.
   */
  public static Iterable<String> getKeys(JSONObject json) {

    List<String> keys = new ArrayList<>();

    if (json != null) {

      for (Iterator<String> it = json.keys(); it.hasNext(); ) {

        keys.add(it.next());
      }
    }

    return keys;
  }

  public static void addValue(JSONObject json, String key, Object value, Logger logger) {

    try {

      // A JSONException here, for example from a NaN double, is logged with the key, and the
      // object is left unchanged.
      json.put(key, value);

    } catch (JSONException e) {

      if (logger != null) {

        logger.error("JSONUtils : addValue : %s", key, e);
      }
    }
  }

  public static JSONArray getJSONArray(List<String> values) {

    return new JSONArray(values);
  }
}
