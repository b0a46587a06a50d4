package com.cydara.cueme.platform.camera;

import com.cydara.mmi.gui.CuemeActivity;

/**
 * What the camera screens report to the provider that started them.
 */
public interface IProviderCallback {

  /**
   * The screen closed its preview; a capture waiting for the screen ends.
   */
  void previewClosed();

  /**
   * The picture taken (JPEG bytes).
   */
  void capturedImage(Object data);

  /**
   * A control of the screen was used; raised as a UIEvent with the capture's result.
   */
  void raiseUIEvent(String target, String data);

  /**
   * The path of the video recorded.
   */
  void capturedVideoFile(String path);

  String getCapturedVideo();

  /**
   * The screen released the camera.
   */
  void cameraReleased();

  /**
   * The screen that shows the capture, finished when the lock is released.
   */
  void setActivity(CuemeActivity activity);
}
