package com.veldenia.smma.session;

import android.hardware.Camera;

import com.cydara.cueme.launcher.ContainerHost;

import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowCamera;

/**
 * The device a session runs on in the tests: the machine's ABI, a front camera (id 0) and a
 * microphone that delivers its samples in time.
 */
public final class TestDevice {

  private TestDevice() {
  }

  public static void setUp() {

    ContainerHost.useMachineAbi();
    Camera.CameraInfo front = new Camera.CameraInfo();
    front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
    ShadowCamera.addCameraInfo(0, front);
    ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
      @Override
      public int readInByteArray(byte[] audioData, int offsetInBytes, int sizeInBytes, boolean isBlocking) {

        try {

          Thread.sleep(10);

        } catch (InterruptedException e) {

          return -1;
        }
        return sizeInBytes;
      }
    });
  }
}
