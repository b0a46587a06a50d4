package com.cydara.cueme.launcher;

import android.app.Activity;
import android.content.Intent;

import com.cydara.cueme.workbench.ResourceFileStore;
import com.cydara.cueme.workbench.helper.IApplicationContext;
import com.cydara.mmi.gui.CuemeActivity;
import com.cydara.mmi.log.CuemeLogger;
import com.cydara.mmi.log.Logger;

import java.io.InputStream;
import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The container's context, handed to every component. Activity parameters are kept here in
 * memory, since they are not Parcelable, under the key that the started activity's Intent carries.
 */
public class ApplicationContext implements IApplicationContext {

  /**
   * The Intent extra that holds the key of the activity's parameters.
   */
  public static final String PARAMS_KEY = "com.cydara.cueme.launcher.PARAMS_KEY";

  private static final ConcurrentHashMap<String, HashMap<String, Object>> activityParams =
      new ConcurrentHashMap<>();
  private static final AtomicInteger nextKey = new AtomicInteger();

  private final Activity mainActivity;
  private final ResourceFileStore fileStore = new ResourceFileStore();

  public ApplicationContext(Activity mainActivity) {

    this.mainActivity = mainActivity;
  }

  @Override
  public Logger getLogger(String name) {

    return CuemeLogger.getLogger(name);
  }

  /**
   * Sets the log level of the named logger, or of all loggers when name is null.
   */
  public void setLogLevel(String loggerName, int level) {

    CuemeLogger.setLevel(loggerName, level);
  }

  @Override
  public void startActivity(String sourceId, Class<? extends CuemeActivity> activityClass,
      Object options, HashMap<String, Object> params) {

    String key = sourceId + ":" + nextKey.incrementAndGet();
    activityParams.put(key, params == null ? new HashMap<String, Object>() : params);

    final Intent intent = new Intent(mainActivity, activityClass).putExtra(PARAMS_KEY, key);

    mainActivity.runOnUiThread(new Runnable() {

      @Override
      public void run() {

        mainActivity.startActivity(intent);
      }
    });
  }

  @Override
  public InputStream readFile(String uri, byte[] key, Logger logger) {

    return fileStore.readFile(uri, key, logger);
  }

  @Override
  public boolean saveFile(InputStream in, String uri, byte[] key, boolean encrypt,
      boolean createFolder, Logger logger) {

    return fileStore.saveFile(in, uri, key, encrypt, createFolder, logger);
  }

  /**
   * @return the parameters kept under the key, or null
   */
  public static HashMap<String, Object> getActivityParams(String key) {

    return key == null ? null : activityParams.get(key);
  }

  public static void removeActivityParams(String key) {

    if (key != null) {

      activityParams.remove(key);
    }
  }
}
