package com.veldenia.datalogging;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.veldenia.datalogging.actions.ContinueUploadAction;
import com.veldenia.encryptor.Encryptor;

import java.io.File;
import java.io.IOException;
import java.security.GeneralSecurityException;

import org.apache.commons.io.FileUtils;

/**
 * Uploads the queued logs and enrollments to S3 (ContinueUploadAction), and stops when the queue
 * is empty. Settings: datalogging.identitypool (the AWS identity pool; without it nothing is
 * logged), datalogging.bucket and datalogging.keyprefix.
 */
public class DataLoggingService extends AbstractDataLoggingService {
  public static final String ACTION_CONTINUE_UPLOAD = "com.veldenia.datalogging.CONTINUE_UPLOAD";

  public DataLoggingService() {
    super("DataLoggingService");
    _actionMap.put(ACTION_CONTINUE_UPLOAD, new ContinueUploadAction(this));
  }

  /**
   * @return the AWS identity pool, or "" when none is set
   */
  public static String getAwsIdentityPool(Context context) {
    return System.getProperty("datalogging.identitypool", "");
  }

  public static File getQueuesDir(Context context) {
    return new File(context.getFilesDir(), "datalogging");
  }

  /**
   * Moves the file into the upload folder desiredName of the queue and has it uploaded.
   */
  public static void moveFileToQueue(Context context, String queue, File file, String desiredName) {
    try {
      FileUtils.moveFileToDirectory(file, new File(new File(getQueuesDir(context), queue), desiredName), true);
    } catch (IOException e) {
      throw new RuntimeException(e);
    }
    continueUpload(context);
  }

  /**
   * Copies the files that exist into the upload folder desiredName of the queue, decrypted with
   * the encryptor when decrypt is true, and has them uploaded.
   */
  public static void addFilesToQueue(Context context, String queue, File[] files, String desiredName,
                                     boolean decrypt, Encryptor encryptor) {
    File uploadFolder = new File(new File(getQueuesDir(context), queue), desiredName);
    try {
      for (File file : files) {
        if (file.isFile()) {
          byte[] data = FileUtils.readFileToByteArray(file);
          FileUtils.writeByteArrayToFile(new File(uploadFolder, file.getName()), decrypt ? encryptor.decrypt(data) : data);
        }
      }
    } catch (IOException | GeneralSecurityException e) {
      throw new RuntimeException(e);
    }
    continueUpload(context);
  }

  protected static void continueUpload(Context context) {
    context.startService(new Intent(context, DataLoggingService.class).setAction(ACTION_CONTINUE_UPLOAD));
  }

  @Override
  public void continueUpload() {
    continueUpload(this);
  }

  @Override
  public UploadInfo getUploadInfo() {
    return new UploadInfo(System.getProperty("datalogging.bucket", ""), System.getProperty("datalogging.keyprefix", ""));
  }

  @Override
  public boolean canUpload() {
    NetworkInfo network = ((ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
    return network != null && network.isConnected();
  }

  @Override
  public File getQueuesDir() {
    return getQueuesDir(this);
  }
}
