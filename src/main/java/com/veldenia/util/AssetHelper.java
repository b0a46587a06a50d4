package com.veldenia.util;

import android.content.Context;

import java.io.IOException;

public class AssetHelper {

  /**
   * @return the paths, from the asset root, of the assets in dir (e.g. "smma/model/face-a.bin");
   *     empty when there are none
   */
  public static String[] listAssetPaths(Context context, String dir) throws IOException {
    String[] names = context.getAssets().list(dir);
    if (names == null) {
      return new String[0];
    }
    String[] paths = new String[names.length];
    for (int i = 0; i < names.length; i++) {
      paths[i] = dir + "/" + names[i];
    }
    return paths;
  }
}
