package com.cydara.cueme.platform.audio;

/**
 * The owner of the recorder lock and the listener of its recordings.
 */
public interface IRecorderCallback {

  /**
   * Another process asks for the recorder.
   *
   * @return true to give the lock up (the recording is discarded), false to keep it
   */
  boolean relinquishRecorderLock();

  /**
   * The lock given up earlier comes back as a new lock object.
   */
  void recorderLockReacquired(Object lock);

  /**
   * The lock was given up to another process.
   */
  void recorderLockRelinquished();

  void recordStarted();

  /**
   * The recording stopped; its bytes are AudioRecorder.getAudio's until the lock is released.
   */
  void recordStopped();

  void errorInRecording(String error);
}
