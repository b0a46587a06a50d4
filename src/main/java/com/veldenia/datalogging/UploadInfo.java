package com.veldenia.datalogging;

import android.content.Context;

import com.amazonaws.auth.AWSCredentialsProvider;
import com.amazonaws.auth.SystemPropertiesCredentialsProvider;

/**
 * The S3 bucket and key prefix that queued files are uploaded to, and the credentials.
 */
public class UploadInfo {
  protected final String bucketName;
  protected final String keyPrefix;

  public UploadInfo(String bucketName, String keyPrefix) {
    this.bucketName = bucketName;
    this.keyPrefix = keyPrefix;
  }

  /**
   * The AWS identity pool is a sign-in service that is not had here: the credentials are the
   * settings aws.accessKeyId and aws.secretKey.
   */
  public AWSCredentialsProvider getCredentialsProvider(Context context) {
    return new SystemPropertiesCredentialsProvider();
  }

  public String getBucketName() {
    return bucketName;
  }

  public String getKeyPrefix() {
    return keyPrefix;
  }

  /**
   * @return the key part of a queue's uploads: the queue's name
   */
  public String getUploadQueuePrefix(String queueName) {
    return queueName;
  }
}
