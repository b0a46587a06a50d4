package com.cydara.mmi.gui;

import android.app.Activity;
import android.content.Intent;

import com.cydara.mmi.log.Logger;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Static access to the container for components: the main activity, the CuemeActivity shown on
 * top of it, the hosted app's name, and runtime permission and activity result requests, whose
 * answers the main activity hands back here.
 */
public final class Application {

  private static volatile Activity mainActivity;
  private static volatile Activity delegateActivity;
  private static volatile String currentAppName;

  private static final Map<Integer, Object[]> permissionRequests = new ConcurrentHashMap<>();
  private static final Map<Integer, ICuemeStartActivityForResultCallback> resultRequests =
      new ConcurrentHashMap<>();

  private Application() {
  }

  /**
   * Called by the main activity when it is created.
   */
  public static void setContext(Activity activity, String appName) {

    mainActivity = activity;
    currentAppName = appName;
  }

  /**
   * @return the main activity
   */
  public static Activity getContext() {

    return mainActivity;
  }

  /**
   * @return the CuemeActivity shown on top of the main activity, or null
   */
  public static Activity getDelegateContext() {

    return delegateActivity;
  }

  static void setDelegateContext(Activity activity) {

    delegateActivity = activity;
  }

  static void clearDelegateContext(Activity activity) {

    if (delegateActivity == activity) {

      delegateActivity = null;
    }
  }

  /**
   * @return the name of the hosted app that is shown
   */
  public static String getCurrentAppName() {

    return currentAppName;
  }

  public static void runOnUiThread(Runnable action) {

    mainActivity.runOnUiThread(action);
  }

  /**
   * Asks for runtime permissions through the main activity. The callback gets the answer with
   * contextData.
   */
  public static void requestPermissions(final int requestCode, final String[] permissions,
      HashMap<String, Object> contextData, IRuntimePermissionsResult callback, Logger logger) {

    logger.debug("Application : requestPermissions : %d", requestCode);

    permissionRequests.put(requestCode, new Object[] {callback, contextData});

    runOnUiThread(new Runnable() {

      @Override
      public void run() {

        mainActivity.requestPermissions(permissions, requestCode);
      }
    });
  }

  /**
   * Called by the main activity with the answer to a permission request.
   */
  @SuppressWarnings("unchecked")
  public static void onRequestPermissionsResult(int requestCode, String[] permissions,
      int[] grantResults) {

    Object[] request = permissionRequests.remove(requestCode);

    if (request != null) {

      ((IRuntimePermissionsResult) request[0]).onRequestPermissionsResult(requestCode, permissions,
          grantResults, (HashMap<String, Object>) request[1]);
    }
  }

  /**
   * Starts an activity for a result through the main activity.
   */
  public static void startActivityForResult(final Intent intent, final int requestCode,
      ICuemeStartActivityForResultCallback callback) {

    resultRequests.put(requestCode, callback);

    runOnUiThread(new Runnable() {

      @Override
      public void run() {

        mainActivity.startActivityForResult(intent, requestCode);
      }
    });
  }

  /**
   * Called by the main activity with an activity result.
   */
  public static void onActivityResult(int requestCode, int resultCode, Intent data) {

    ICuemeStartActivityForResultCallback callback = resultRequests.remove(requestCode);

    if (callback != null) {

      callback.onActivityResult(requestCode, resultCode, data);
    }
  }
}
