/*
 * Session result for authentication, which fixes the recognizer type to MultiAuthenticator and the
 * params type to AuthParams; its storage and parcelling are inherited unchanged.
 */
package com.veldenia.smma.result;

import android.os.Parcel;
import android.os.Parcelable;

import com.veldenia.smma.MultiAuthenticator;
import com.veldenia.smma.param.AuthParams;

public class AuthSessionResult extends RecognizerSessionResult<MultiAuthenticator, AuthParams> {

  /**
   * Android uses this creator to rebuild results from a parcel, but only the params and the exit
   * reason come back, so getRecognizer() returns null on the copy.
   */
  public static final Parcelable.Creator<AuthSessionResult> CREATOR = new Parcelable.Creator<AuthSessionResult>() {
    public AuthSessionResult createFromParcel(Parcel in) {
      return new AuthSessionResult(in);
    }

    public AuthSessionResult[] newArray(int size) {
      return new AuthSessionResult[size];
    }
  };

  public AuthSessionResult(AuthParams params) {
    super(params);
  }

  protected AuthSessionResult(Parcel in) {
    super(in);
  }
}
