/*
 * Opens the front camera for mode 2 and feeds its preview frames to a listener, hopping between
 * two threads. On the camera executor the camera is opened and given one reusable callback buffer.
 * The foreground executor then attaches it to the CameraPreview. Back on the camera executor, the
 * preview starts and the listener hears it is ready. stop() walks the same hops in reverse and
 * finally releases the camera executor.
 */
package com.veldenia.smma.session.dataprovider;

import android.Manifest;
import android.content.Context;
import android.hardware.Camera;

import com.veldenia.smma.MultiRecognizer;
import com.veldenia.smma.param.SmmaParams;
import com.veldenia.smma.session.executors.ResourceExecutor;
import com.veldenia.video.CameraFactory;
import com.veldenia.video.CameraPreview;

import java.util.concurrent.Executor;

/**
 * Front camera frames for mode 2, shown in a CameraPreview. The camera is opened and driven on the
 * camera executor's thread, where its frames arrive; the preview is touched on the foreground
 * executor.
 */
public class ImageDataProvider implements RecognizerDataProvider {
  protected static final int PREVIEW_WIDTH = 720;
  protected static final int PREVIEW_HEIGHT = 480;

  protected final Context context;
  protected final CameraPreview cameraPreview;
  protected final Executor foregroundExecutor;
  protected final ResourceExecutor cameraExecutor;
  /**
   * Set on the camera executor's thread once opening succeeds and cleared there on stop;
   * setModeDescriptor dereferences it, so it is usable only after onDataProviderReady.
   */
  protected CameraFactory.CameraInstance cameraInstance;

  public ImageDataProvider(Context context, CameraPreview cameraPreview, Executor foregroundExecutor,
                           ResourceExecutor cameraExecutor) {
    this.context = context;
    this.cameraPreview = cameraPreview;
    this.foregroundExecutor = foregroundExecutor;
    this.cameraExecutor = cameraExecutor;
  }

  @Override
  public int getMode() {
    return 2;
  }

  @Override
  public String getPermission() {
    return Manifest.permission.CAMERA;
  }

  @Override
  public void start(final RecognitionDataListener listener) {
    cameraExecutor.execute(new Runnable() {
      public void run() {
        final CameraFactory.CameraInstance instance;
        try {
          instance = CameraFactory.getCameraInstance(context, Camera.CameraInfo.CAMERA_FACING_FRONT,
              PREVIEW_WIDTH, PREVIEW_HEIGHT);
        } catch (RuntimeException e) {
          // Returning here leaves cameraInstance null, so a later stop() skips the camera cleanup
          // but still releases the executor and reports the release.
          listener.onDataProviderErrored(ImageDataProvider.this, DataProviderError.OpenFailed);
          return;
        }
        cameraInstance = instance;
        // One buffer, queued again after each frame.
        instance.camera.addCallbackBuffer(CameraFactory.makePreviewCallbackBuffer(instance.camera));
        instance.camera.setPreviewCallbackWithBuffer(new Camera.PreviewCallback() {
          public void onPreviewFrame(byte[] data, Camera camera) {
            listener.onRecognitionData(data, getMode());
            // Handing the same array back lets the camera fill it again; without this the camera
            // has no free buffer and later frames are dropped.
            camera.addCallbackBuffer(data);
          }
        });
        foregroundExecutor.execute(new Runnable() {
          public void run() {
            cameraPreview.setCamera(instance.camera, instance.info);
            // Starting the preview returns to the camera executor so the camera is driven from the
            // thread it was opened on, and only after setCamera has returned.
            cameraExecutor.execute(new Runnable() {
              public void run() {
                instance.camera.startPreview();
                listener.onDataProviderReady(ImageDataProvider.this);
              }
            });
          }
        });
      }
    });
  }

  @Override
  public void setModeDescriptor(MultiRecognizer recognizer) {
    recognizer.setModeDescriptor(getMode(),
        SmmaParams.makeImageDescriptor(cameraInstance.camera, cameraInstance.imageRotation));
  }

  @Override
  public void stop(final RecognitionDataListener listener) {
    foregroundExecutor.execute(new Runnable() {
      public void run() {
        // The preview is detached on the foreground executor first; the camera itself is then
        // stopped and released back on its own thread.
        cameraPreview.setCamera(null, null);
        cameraExecutor.execute(new Runnable() {
          public void run() {
            if (cameraInstance != null) {
              cameraInstance.camera.setPreviewCallbackWithBuffer(null);
              cameraInstance.camera.stopPreview();
              cameraInstance.camera.release();
              cameraInstance = null;
            }
            // Ends the executor's resource after this work; a HandlerThreadResourceExecutor would
            // create a fresh thread on its next execute().
            cameraExecutor.release();
            listener.onDataProviderReleased(ImageDataProvider.this);
          }
        });
      }
    });
  }
}
