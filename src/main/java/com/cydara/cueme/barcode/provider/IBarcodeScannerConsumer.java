package com.cydara.cueme.barcode.provider;

import org.json.JSONObject;

/**
 * Receives what a barcode scanner provider reports: its start, the codes read, errors and the
 * events of its own controls.
 */
public interface IBarcodeScannerConsumer {

  /**
   * The provider is initialised; it becomes the active one.
   */
  void onInitSuccess(IBarcodeScannerProvider provider);

  /**
   * A code was read: {"data":text} and, with a picture, "image" (Base64 JPEG).
   */
  void onBarcodeData(String provider, JSONObject data);

  void onBarcodeError(String provider, JSONObject error);

  /**
   * A control of the provider's screen was used.
   */
  void onCustomUIEvent(String provider, String name, String data);
}
