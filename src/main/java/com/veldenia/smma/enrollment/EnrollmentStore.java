package com.veldenia.smma.enrollment;

import android.os.Parcelable;

/**
 * Where a recognizer's enrollment (or its media) is kept. toString() names the place.
 */
public interface EnrollmentStore extends Parcelable {

  /**
   * @return the stored bytes; empty when nothing is stored
   */
  byte[] getBytes();

  void setBytes(byte[] data);

  /**
   * Removes what is stored; nothing stored is no error.
   */
  boolean delete();
}
