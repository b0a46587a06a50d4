package com.cydara.mmi.util;

import com.cydara.mmi.gui.Application;

import java.io.File;

/**
 * The container's folders, all in the app's private files folder (the root of cuemedata://).
 */
public final class PathUtils {

  private PathUtils() {
  }

  /**
   * @return the folder of the user's data, which cuemedata:// URIs name
   */
  public static String getUserBasePath() {

    return Application.getContext().getFilesDir().getPath();
  }

  /**
   * @return the folder of the installed components' resources, which resource:// URIs name
   */
  public static String getResourcePath() {

    return getUserBasePath() + File.separator + "resources";
  }

  /**
   * @return the folder of the workbench's own resources
   */
  public static String getWBResourcePath() {

    return getResourcePath() + File.separator + "workbench";
  }
}
