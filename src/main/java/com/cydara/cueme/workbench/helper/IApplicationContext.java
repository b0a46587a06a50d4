package com.cydara.cueme.workbench.helper;

import com.cydara.mmi.gui.CuemeActivity;
import com.cydara.mmi.log.Logger;

import java.io.InputStream;
import java.util.HashMap;

/**
 * What the container lends its components: loggers and the start of the container's activities.
 */
public interface IApplicationContext {

  Logger getLogger(String name);

  /**
   * Starts the activity and returns at once; the activity receives params in
   * {@link CuemeActivity#onCreate(HashMap)}. Callable from any thread.
   *
   * @param sourceId the source id of the component that asks
   * @param options unused, may be null
   */
  void startActivity(String sourceId, Class<? extends CuemeActivity> activityClass, Object options,
      HashMap<String, Object> params);

  /**
   * Opens a cuemedata:// file, a path under the app's files folder.
   *
   * @return the stream, or null when the file cannot be read
   */
  InputStream readFile(String uri, byte[] key, Logger logger);
}
