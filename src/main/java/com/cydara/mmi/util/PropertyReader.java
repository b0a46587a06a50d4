package com.cydara.mmi.util;

import com.cydara.cueme.config.CuemeConfigurator;

import java.util.Hashtable;

/**
 * Reads a setting: a Java system property of the same name wins, then the CuemeConfigurator
 * bundles (workbench, log and MMI browser properties).
 */
public final class PropertyReader {

  private static Hashtable<String, String> bundles;

  private PropertyReader() {
  }

  private static synchronized Hashtable<String, String> bundles() {

    if (bundles == null) {

      bundles = new Hashtable<>();
      bundles.putAll(CuemeConfigurator.getCuemeWorkbenchProperties());
      bundles.putAll(CuemeConfigurator.getLogProperties());
      bundles.putAll(CuemeConfigurator.getMMIBrowserProperties());
    }

    return bundles;
  }

  /**
   * @return the value, or null when the setting is absent
   */
  public static String getProperty(String key) {

    return getProperty(key, null);
  }

  public static String getProperty(String key, String defaultValue) {

    String value = System.getProperty(key);

    if (value == null) {

      value = bundles().get(key);
    }

    return value == null ? defaultValue : value;
  }

  public static int getIntegerProperty(String key, int defaultValue) {

    try {

      return Integer.parseInt(getProperty(key, String.valueOf(defaultValue)).trim());

    } catch (NumberFormatException e) {

      return defaultValue;
    }
  }

  public static boolean getBooleanProperty(String key, boolean defaultValue) {

    String value = getProperty(key);

    return value == null ? defaultValue : Boolean.parseBoolean(value.trim());
  }
}
