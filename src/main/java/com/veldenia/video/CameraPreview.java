/*
 * Puts a camera's preview on a surface view, which may come before or after its surface exists.
 * setCamera attaches the display at once when surfaceReady is set, and surfaceCreated attaches it
 * when a camera is already held, so whichever of the two comes second links them. surfaceDestroyed
 * clears the flag so a later setCamera waits for the next surface.
 */
package com.veldenia.video;

import android.content.Context;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;

/**
 * Shows a camera's preview, turned upright for the display. Starting the preview is the caller's.
 */
public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {
  protected Camera camera;
  protected boolean surfaceReady;

  public CameraPreview(Context context, AttributeSet attrs) {
    super(context, attrs);
    getHolder().addCallback(this);
  }

  /**
   * Shows this camera's preview; (null, null) lets go of the camera.
   */
  public void setCamera(Camera camera, Camera.CameraInfo info) {
    this.camera = camera;
    if (camera != null) {
      int degrees = CameraFactory.getDisplayRotation(getContext());
      // The front camera's sum is taken from 360 because its preview is mirrored; for example, a
      // front camera at 270 on a display at 90 gives (360 - 0) % 360 = 0, and a back camera at 90
      // on a display at 0 gives 90.
      camera.setDisplayOrientation(info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT
          ? (360 - (info.orientation + degrees) % 360) % 360
          : (info.orientation - degrees + 360) % 360);
      if (surfaceReady) {
        showPreview(getHolder());
      }
    }
  }

  protected void showPreview(SurfaceHolder holder) {
    try {
      camera.setPreviewDisplay(holder);
    } catch (IOException e) {
      throw new RuntimeException(e);
    }
  }

  @Override
  public void surfaceCreated(SurfaceHolder holder) {
    surfaceReady = true;
    if (camera != null) {
      showPreview(holder);
    }
  }

  @Override
  public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
  }

  @Override
  public void surfaceDestroyed(SurfaceHolder holder) {
    surfaceReady = false;
  }
}
