package com.cydara.mmi.devicecomponent.stats;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Environment;
import android.os.StatFs;

import com.cydara.mmi.log.Logger;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Storage and memory figures of this device, in bytes.
 */
public class DeviceStats {

  private final Context context;
  private final Logger logger;

  public DeviceStats(Context context, Logger logger) {

    this.context = context;
    this.logger = logger;
  }

  public static long getTotalInternalStorage() {

    return new StatFs(Environment.getDataDirectory().getPath()).getTotalBytes();
  }

  public static long getAvailableInternalStorage() {

    return new StatFs(Environment.getDataDirectory().getPath()).getAvailableBytes();
  }

  public static boolean isExternalStorageMounted() {

    return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
  }

  /**
   * @return the size of the external storage, 0 when it is not mounted
   */
  public long getTotalExternalStorage() {

    return isExternalStorageMounted() ? new StatFs(externalPath()).getTotalBytes() : 0;
  }

  /**
   * @return the free space of the external storage, 0 when it is not mounted
   */
  public long getAvailableExternalStorage() {

    return isExternalStorageMounted() ? new StatFs(externalPath()).getAvailableBytes() : 0;
  }

  private String externalPath() {

    File dir = context.getExternalFilesDir(null);

    return (dir != null ? dir : Environment.getExternalStorageDirectory()).getPath();
  }

  /**
   * @return {"total", "available", "threshold": bytes, "lowMemory": boolean} of the device's memory
   */
  public JSONObject getMemoryDetails() throws JSONException {

    ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
    ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryInfo(memoryInfo);

    JSONObject details = new JSONObject();
    details.put("total", memoryInfo.totalMem);
    details.put("available", memoryInfo.availMem);
    details.put("threshold", memoryInfo.threshold);
    details.put("lowMemory", memoryInfo.lowMemory);

    logger.debug("DeviceStats : getMemoryDetails : %s", details);

    return details;
  }
}
