package com.veldenia.util;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.View;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.FileUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class ContextUtils {

  public static Activity getActivity(View view) {
    return getActivity(view.getContext());
  }

  /**
   * @return the activity the context is or wraps, or null
   */
  public static Activity getActivity(Context context) {
    while (context instanceof ContextWrapper) {
      if (context instanceof Activity) {
        return (Activity) context;
      }
      context = ((ContextWrapper) context).getBaseContext();
    }
    return null;
  }

  /**
   * @return the icon of the installed package, or null when it is not installed
   */
  public static Drawable getPackageIcon(Context context, String packageName) {
    try {
      return context.getPackageManager().getApplicationIcon(packageName);
    } catch (PackageManager.NameNotFoundException e) {
      return null;
    }
  }

  public static Drawable getActivityIcon(Activity activity) {
    try {
      return activity.getPackageManager().getActivityIcon(activity.getComponentName());
    } catch (PackageManager.NameNotFoundException e) {
      return null;
    }
  }

  /**
   * Puts the app's and the device's details under "appMetadata" in the JSON object the file holds
   * (a new object when the file is missing or empty).
   */
  public static void writeAppMetadataJSON(Context context, File jsonFile) {
    try {
      String text = jsonFile.isFile() ? FileUtils.readFileToString(jsonFile, StandardCharsets.UTF_8) : "";
      JSONObject json = text.trim().isEmpty() ? new JSONObject() : new JSONObject(text);
      PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
      JSONObject metadata = new JSONObject();
      metadata.put("packageName", info.packageName);
      metadata.put("versionName", info.versionName);
      metadata.put("versionCode", info.versionCode);
      metadata.put("manufacturer", Build.MANUFACTURER);
      metadata.put("model", Build.MODEL);
      metadata.put("osVersion", Build.VERSION.RELEASE);
      json.put("appMetadata", metadata);
      FileUtils.writeStringToFile(jsonFile, json.toString(), StandardCharsets.UTF_8);
    } catch (IOException | JSONException | PackageManager.NameNotFoundException e) {
      throw new RuntimeException(e);
    }
  }
}
