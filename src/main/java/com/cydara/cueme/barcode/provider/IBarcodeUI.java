package com.cydara.cueme.barcode.provider;

import android.content.Context;
import android.view.KeyEvent;
import android.view.View;

/**
 * The screen around a scanner's preview: built by {@link #startRender} over the view given to
 * {@link #setBarcodeView}.
 */
public interface IBarcodeUI {

  void setScannerProvider(IBarcodeScannerProvider scannerProvider);

  void setBarcodeUIDelegate(IBarcodeUIDelegate delegate);

  void setBarcodeView(View view);

  View startRender(Context context);

  /**
   * A UIEvent sent by the web app.
   */
  void handleUIEvent(String target, Object userData);

  /**
   * @return true when the key was handled
   */
  boolean handleKeyPress(int keyCode, KeyEvent keyEvent);

  void onPause();

  void onResume();

  void onDestroy();
}
