package com.cydara.cueme.workbench.helper;

import com.cydara.mmi.gui.CuemeActivity;
import com.cydara.mmi.log.Logger;

import java.io.InputStream;
import java.util.HashMap;

/**
 * What the container lends its components: loggers, the start of the container's activities and
 * the app's files.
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
   * Opens a cuemedata:// file, a path under the app's files folder, decrypted when it was saved
   * encrypted.
   *
   * @param key the AES key, null for the default one
   * @return the stream, or null when the file cannot be read
   */
  InputStream readFile(String uri, byte[] key, Logger logger);

  /**
   * Saves the stream as a cuemedata:// file and closes it.
   *
   * @param key the AES key, null for the default one
   * @param encrypt true to save it encrypted with the key
   * @param createFolder true to create the file's folder when it is missing
   * @return true when the file was saved
   */
  boolean saveFile(InputStream in, String uri, byte[] key, boolean encrypt, boolean createFolder,
      Logger logger);
}
