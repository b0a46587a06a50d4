package com.veldenia.smma;

/**
 * Outcome of an authentication.
 */
public class AuthenticationResult {
  private transient long swigCPtr;
  protected transient boolean swigCMemOwn;

  protected AuthenticationResult(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  protected void finalize() {
    delete();
  }

  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        smmaJNI.delete_AuthenticationResult(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  /**
   * The authenticated user's id; empty when nobody was recognized.
   */
  public String getUser() {
    return smmaJNI.AuthenticationResult_getUser(swigCPtr, this);
  }
}
