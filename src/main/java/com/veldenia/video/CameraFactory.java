package com.veldenia.video;

import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.view.WindowManager;

public class CameraFactory {

  public static class CameraInstance {
    public Camera camera;
    public Camera.CameraInfo info;
    /**
     * Clockwise degrees that turn the camera's frames upright on the display.
     */
    public int imageRotation;
  }

  /**
   * Opens the first camera that faces the given way (Camera.CameraInfo.CAMERA_FACING_*), else the
   * first camera, with the supported preview size nearest to width x height.
   *
   * @throws RuntimeException when there is no camera or it cannot be opened
   */
  public static CameraInstance getCameraInstance(Context context, int facing, int width, int height) {
    CameraInstance res = new CameraInstance();
    res.info = new Camera.CameraInfo();
    int id = 0;
    for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
      Camera.getCameraInfo(i, res.info);
      if (res.info.facing == facing) {
        id = i;
        break;
      }
    }
    Camera.getCameraInfo(id, res.info);
    res.camera = Camera.open(id);

    Camera.Parameters params = res.camera.getParameters();
    Camera.Size best = null;
    for (Camera.Size size : params.getSupportedPreviewSizes()) {
      if (best == null || distance(size, width, height) < distance(best, width, height)) {
        best = size;
      }
    }
    params.setPreviewSize(best.width, best.height);
    res.camera.setParameters(params);

    int degrees = getDisplayRotation(context);
    res.imageRotation = res.info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT
        ? (res.info.orientation + degrees) % 360
        : (res.info.orientation - degrees + 360) % 360;
    return res;
  }

  private static int distance(Camera.Size size, int width, int height) {
    return Math.abs(size.width - width) + Math.abs(size.height - height);
  }

  /**
   * @return the display's rotation in degrees
   */
  static int getDisplayRotation(Context context) {
    WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
    return 90 * windowManager.getDefaultDisplay().getRotation();
  }

  /**
   * @return a buffer that holds one preview frame
   */
  public static byte[] makePreviewCallbackBuffer(Camera camera) {
    Camera.Parameters params = camera.getParameters();
    Camera.Size size = params.getPreviewSize();
    return new byte[size.width * size.height * ImageFormat.getBitsPerPixel(params.getPreviewFormat()) / 8];
  }
}
