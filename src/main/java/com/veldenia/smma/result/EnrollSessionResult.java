/*
 * Session result for enrollment, which fixes the recognizer type to MultiEnroller and the params
 * type to EnrollParams; all of its fields and its parcelling come from RecognizerSessionResult.
 */
package com.veldenia.smma.result;

import android.os.Parcel;
import android.os.Parcelable;

import com.veldenia.smma.MultiEnroller;
import com.veldenia.smma.param.EnrollParams;

public class EnrollSessionResult extends RecognizerSessionResult<MultiEnroller, EnrollParams> {

  public static final Parcelable.Creator<EnrollSessionResult> CREATOR = new Parcelable.Creator<EnrollSessionResult>() {
    public EnrollSessionResult createFromParcel(Parcel in) {
      return new EnrollSessionResult(in);
    }

    public EnrollSessionResult[] newArray(int size) {
      return new EnrollSessionResult[size];
    }
  };

  /**
   * A new result starts with exit reason None and no recognizer until setRecognizer and
   * setExitReason are called.
   */
  public EnrollSessionResult(EnrollParams params) {
    super(params);
  }

  protected EnrollSessionResult(Parcel in) {
    super(in);
  }
}
