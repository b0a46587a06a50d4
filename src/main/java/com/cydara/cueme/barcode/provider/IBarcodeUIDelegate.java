package com.cydara.cueme.barcode.provider;

/**
 * The barcode component as a scanner screen sees it.
 */
public interface IBarcodeUIDelegate {

  /**
   * The screen that receives the web app's UIEvents.
   */
  void setBarcodeUI(IBarcodeUI customUI);

  void raiseUIEvent(String event, String data);

  void raiseBarcodeScanComplete(String event, String data);
}
