package com.cydara.mmi.util;

import java.util.Map;

/**
 * Null-safe map helpers.
 */
public final class MapUtils {

  private MapUtils() {
  }

  /**
   * @return true for null or a map with no entries
   */
  public static boolean isEmpty(Map<?, ?> map) {

    return map == null || map.isEmpty();
  }

  public static boolean isNotEmpty(Map<?, ?> map) {

    return !isEmpty(map);
  }
}
