package com.cydara.cueme.platform;

/**
 * A process waiting for a shared device (camera, recorder, player) that another process holds;
 * registered with the provider's registerNotifyCallback.
 */
public interface IResourceAvailableCallback {

  /**
   * The holder released the device; it may be acquired now.
   */
  void resourceAvailable();

  /**
   * Another process was granted the device; register again to hear of its release.
   */
  void resourceNotAvailable();
}
