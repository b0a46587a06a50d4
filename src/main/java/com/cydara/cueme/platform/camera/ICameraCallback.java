package com.cydara.cueme.platform.camera;

/**
 * The owner of a camera lock, as CameraProvider sees it.
 */
public interface ICameraCallback {

  /**
   * Another process asks for the camera.
   *
   * @return true to give the lock up, false to keep it
   */
  boolean relinquishCameraLock();

  /**
   * The lock given up earlier comes back as a new lock object.
   */
  void cameraLockReacquired(Object lock);

  /**
   * The lock was given up to another process; the old lock object is no longer valid.
   */
  void cameraLockRelinquished();

  /**
   * The camera screen released the camera.
   */
  void cameraReleased();
}
