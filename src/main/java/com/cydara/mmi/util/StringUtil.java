package com.cydara.mmi.util;

/**
 * Null-safe string helpers.
 */
public final class StringUtil {

  private StringUtil() {
  }

  public static boolean equals(String a, String b) {

    return a == null ? b == null : a.equals(b);
  }

  public static boolean equalsIgnoreCase(String a, String b) {

    return a == null ? b == null : a.equalsIgnoreCase(b);
  }

  /**
   * @return true for null, empty or whitespace only
   */
  public static boolean isBlank(String s) {

    return s == null || s.trim().isEmpty();
  }

  public static boolean isNotBlank(String s) {

    return !isBlank(s);
  }

  /**
   * @return true for a blank string or the text "null", as JSON data often carries it
   */
  public static boolean isBlankOrNull(String s) {

    return isBlank(s) || "null".equalsIgnoreCase(s.trim());
  }

  public static boolean endsWith(String s, String suffix) {

    return s != null && suffix != null && s.endsWith(suffix);
  }

  /**
   * Splits at each occurrence of the separator (taken literally), keeping empty pieces.
   *
   * @return an empty array for null
   */
  public static String[] split(String s, String separator) {

    if (s == null) {

      return new String[0];
    }

    return s.split(java.util.regex.Pattern.quote(separator), -1);
  }
}
