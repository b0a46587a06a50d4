package com.cydara.mmi.gui;

import java.util.HashMap;

/**
 * Receives the answer to {@link Application#requestPermissions}, with the context data given there.
 */
public interface IRuntimePermissionsResult {

  void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults,
      HashMap<String, Object> contextData);
}
