package com.cydara.cueme.platform.camera;

import android.hardware.Camera;
import android.hardware.Camera.CameraInfo;

/**
 * An opened camera with its id and facing.
 */
@SuppressWarnings("deprecation")
public class CuemeCamera {

  private final int cameraId;
  private final int facing;
  private Camera camera;

  public CuemeCamera(int cameraId, int facing, Camera camera) {

    this.cameraId = cameraId;
    this.facing = facing;
    this.camera = camera;
  }

  /**
   * @return the camera, or null once released
   */
  public Camera getCamera() {

    return camera;
  }

  public int getCameraId() {

    return cameraId;
  }

  public boolean isRearCamera() {

    return facing == CameraInfo.CAMERA_FACING_BACK;
  }

  /**
   * Releases the camera; calling it again does nothing.
   */
  public void releaseCamera() {

    if (camera != null) {

      camera.release();
      camera = null;
    }
  }
}
