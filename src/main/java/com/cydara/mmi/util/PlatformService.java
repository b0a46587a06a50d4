package com.cydara.mmi.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

import com.cydara.mmi.gui.Application;
import com.cydara.mmi.log.Logger;

import org.json.JSONObject;

/**
 * Facts about the device and the app, read from the platform. A fact the app may not read (a
 * permission it lacks) is null.
 */
public final class PlatformService {

  private PlatformService() {
  }

  public static String getDeviceOS() {

    return "Android";
  }

  public static String getDeviceOSVersion() {

    return Build.VERSION.RELEASE;
  }

  public static String getModel() {

    return Build.MODEL;
  }

  /**
   * @return the device's Android id
   */
  public static String getCuemeDeviceIdentifier(Logger logger) {

    return Settings.Secure.getString(Application.getContext().getContentResolver(),
        Settings.Secure.ANDROID_ID);
  }

  public static String getIMEI(Logger logger) {

    try {

      return telephony().getImei();

    } catch (SecurityException | UnsupportedOperationException e) {

      logger.debug("PlatformService : getIMEI : %s", e);
      return null;
    }
  }

  public static String getPhoneNumber(Logger logger) {

    try {

      return telephony().getLine1Number();

    } catch (SecurityException | UnsupportedOperationException e) {

      logger.debug("PlatformService : getPhoneNumber : %s", e);
      return null;
    }
  }

  /**
   * @return the screen size in pixels, "WIDTHxHEIGHT"
   */
  public static String getResolution(Logger logger) {

    DisplayMetrics metrics = Application.getContext().getResources().getDisplayMetrics();
    return metrics.widthPixels + "x" + metrics.heightPixels;
  }

  /**
   * @return the total memory in bytes
   */
  public static String getDeviceMemory(Logger logger) {

    ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
    ((ActivityManager) Application.getContext().getSystemService(Context.ACTIVITY_SERVICE))
        .getMemoryInfo(memory);
    return String.valueOf(memory.totalMem);
  }

  /**
   * @return the name the user gave the device, else the device id
   */
  public static String getDeviceName(String deviceId, Logger logger) {

    String name = Settings.Global.getString(Application.getContext().getContentResolver(),
        Settings.Global.DEVICE_NAME);
    return StringUtil.isBlank(name) ? deviceId : name;
  }

  /**
   * @return {"id": package name, "name": label, "version": version name}, or null
   */
  public static JSONObject getAppPackageInfo(Logger logger) {

    try {

      Activity context = Application.getContext();
      PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
      return new JSONObject().put("id", context.getPackageName())
          .put("name", String.valueOf(context.getApplicationInfo().loadLabel(
              context.getPackageManager())))
          .put("version", info.versionName);

    } catch (Exception e) {

      logger.error("PlatformService : getAppPackageInfo failed", e);
      return null;
    }
  }

  private static TelephonyManager telephony() {

    return (TelephonyManager) Application.getContext().getSystemService(Context.TELEPHONY_SERVICE);
  }
}
