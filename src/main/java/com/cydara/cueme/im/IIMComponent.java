package com.cydara.cueme.im;

import java.util.Hashtable;

import org.json.JSONObject;

/**
 * A device component that a hosted web app drives through the IM. The start calls, in order,
 * setIMHandler, init (or onRestoreState), and imReady; inbound events arrive through handleEvent
 * and outbound ones leave through {@link IM#addEvent}.
 */
public interface IIMComponent {

  void setIMHandler(IM imHandler);

  void init(Hashtable<String, Object> props) throws Exception;

  /**
   * Called to notify an IM event. Should be non-blocking.
   */
  void handleEvent(IMEvent event);

  /**
   * Called when the app stops. Event queues have to be stopped here.
   */
  void unInit() throws Exception;

  /**
   * Called when the hosted app is ready in the IM.
   */
  void imReady();

  /**
   * Clears state info when the hosted app is terminated.
   */
  void clearStateInfo();

  String getSourceId();

  String getBase();

  void setBase(String base);

  boolean addEventListener(String nodeId, String eventType);

  boolean removeEventListener(String nodeId, String eventType);

  boolean removeEventListeners();

  void onContainerForeground() throws Exception;

  void onContainerBackground() throws Exception;

  void onApplicationForeground() throws Exception;

  void onApplicationBackground() throws Exception;

  JSONObject onSaveState() throws Exception;

  /**
   * @return true when the state was restored; false asks the caller to run init instead
   */
  boolean onRestoreState(Hashtable<String, Object> props, JSONObject state) throws Exception;
}
