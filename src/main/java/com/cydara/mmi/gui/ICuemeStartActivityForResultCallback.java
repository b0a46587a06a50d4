package com.cydara.mmi.gui;

import android.content.Intent;

/**
 * Receives the result of {@link Application#startActivityForResult}.
 */
public interface ICuemeStartActivityForResultCallback {

  void onActivityResult(int requestCode, int resultCode, Intent data);
}
