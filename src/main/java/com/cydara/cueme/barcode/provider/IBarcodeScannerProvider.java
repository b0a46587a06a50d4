package com.cydara.cueme.barcode.provider;

import android.content.Context;
import android.view.View;

import com.cydara.mmi.log.Logger;

import java.util.Hashtable;

import org.json.JSONObject;

/**
 * A barcode scanner that the barcode component drives. It reports to the consumer given to
 * {@link #registerListener}; {@link #init} reports success through
 * {@link IBarcodeScannerConsumer#onInitSuccess}.
 */
public interface IBarcodeScannerProvider {

  Logger getLogger(String tag);

  /**
   * @param providerConfig "logger", "appContext", "sourceId" and "delegate"
   *     ({@link IBarcodeUIDelegate})
   */
  void init(String providerName, Hashtable<String, Object> providerConfig,
      Context activityContext);

  void setConfig(JSONObject config);

  String getName();

  void registerListener(IBarcodeScannerConsumer providerConsumer);

  boolean enable();

  boolean disable();

  void startScan(JSONObject configData);

  boolean cancelScan();

  boolean onKeyboardInputSelect();

  boolean onCutomButtonClicked(String target, String msg);

  /**
   * @return true when the provider shows a view that the component hosts
   */
  boolean hasView();

  View getView();

  /**
   * @return true when the provider shows its own screen
   */
  boolean hasOwnViewController();

  /**
   * @return true when scanning needs the CAMERA permission
   */
  boolean isCameraBased();

  void uninit();

  /**
   * @return true when a scan was cut off
   */
  boolean onApplicationBackground() throws Exception;

  void onApplicationForeground() throws Exception;

  /**
   * @return true when a scan was cut off
   */
  boolean onContainerBackground() throws Exception;

  void onContainerForeground() throws Exception;

  JSONObject onSaveState() throws Exception;

  boolean onRestoreState(Hashtable<String, Object> providerConfig, JSONObject state)
      throws Exception;

  void executeOnUIThread(Runnable runnable);
}
