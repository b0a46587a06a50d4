package com.cydara.cueme.platform.audio;

/**
 * The owner of the player lock and the listener of its playback.
 */
public interface IPlayerCallback {

  /**
   * Another process asks for the player.
   *
   * @return true to give the lock up (the playback stops), false to keep it
   */
  boolean relinquishPlayerLock();

  /**
   * The lock was given up to another process.
   */
  void playerLockRelinquished();

  /**
   * The lock given up earlier comes back as a new lock object.
   */
  void playerLockReacquired(Object lock);

  void playStarted();

  void playStopped();

  void errorInPlaying(String msg);
}
