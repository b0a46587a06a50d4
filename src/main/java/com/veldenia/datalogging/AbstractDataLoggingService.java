package com.veldenia.datalogging;

import com.veldenia.service.ActionService;

import java.io.File;

/**
 * A service that uploads the files queued under its queues folder: each queue is a folder of
 * upload folders, and each upload folder goes up as one set of files.
 */
public abstract class AbstractDataLoggingService extends ActionService {

  public AbstractDataLoggingService(String name) {
    super(name);
  }

  /**
   * @return where and as whom the files go
   */
  public abstract UploadInfo getUploadInfo();

  /**
   * @return true when the device is online
   */
  public abstract boolean canUpload();

  /**
   * Has the service go on with the queue, through a new start intent.
   */
  public abstract void continueUpload();

  public abstract File getQueuesDir();
}
