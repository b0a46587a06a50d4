package com.cydara.mmi.util;

/**
 * Array helpers.
 */
public final class ArrayUtils {

  private ArrayUtils() {
  }

  /**
   * @return true when the array is not null and holds at least one element
   */
  public static boolean isNotEmpty(Object[] array) {

    return array != null && array.length > 0;
  }
}
