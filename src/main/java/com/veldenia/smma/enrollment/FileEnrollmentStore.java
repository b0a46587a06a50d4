package com.veldenia.smma.enrollment;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;

/**
 * Keeps the bytes in one file, whose path is this store's string form.
 */
public class FileEnrollmentStore implements EnrollmentStore {
  protected File file;

  public static final Parcelable.Creator<FileEnrollmentStore> CREATOR = new Parcelable.Creator<FileEnrollmentStore>() {
    public FileEnrollmentStore createFromParcel(Parcel in) {
      return new FileEnrollmentStore(new File(in.readString()));
    }

    public FileEnrollmentStore[] newArray(int size) {
      return new FileEnrollmentStore[size];
    }
  };

  public FileEnrollmentStore(File file) {
    this.file = file;
  }

  public File getFile() {
    return file;
  }

  @Override
  public byte[] getBytes() {
    if (!file.isFile()) {
      return new byte[0];
    }
    try {
      return FileUtils.readFileToByteArray(file);
    } catch (IOException e) {
      throw new RuntimeException(e);
    }
  }

  @Override
  public void setBytes(byte[] data) {
    try {
      FileUtils.writeByteArrayToFile(file, data);
    } catch (IOException e) {
      throw new RuntimeException(e);
    }
  }

  @Override
  public boolean delete() {
    return !file.exists() || file.delete();
  }

  @Override
  public String toString() {
    return file.toString();
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeString(file.toString());
  }
}
