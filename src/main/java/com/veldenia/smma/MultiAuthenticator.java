package com.veldenia.smma;

/**
 * Recognizer that authenticates against a loaded enrollment.
 */
public class MultiAuthenticator extends MultiRecognizer {

  protected MultiAuthenticator(long cPtr, boolean cMemoryOwn) {
    super(cPtr, cMemoryOwn);
  }

  public MultiAuthenticator() {
    this(smmaJNI.new_MultiAuthenticator(), true);
  }

  public void setSecurityLevel(int securityLevel) {
    smmaJNI.MultiAuthenticator_setSecurityLevel(swigCPtr, this, securityLevel);
  }

  public void setCombinationMethod(int combinationMethod) {
    smmaJNI.MultiAuthenticator_setCombinationMethod(swigCPtr, this, combinationMethod);
  }

  public boolean hasAuthenticationResult() {
    return smmaJNI.MultiAuthenticator_hasAuthenticationResult(swigCPtr, this);
  }

  public AuthenticationResult getAuthenticationResult() {
    return new AuthenticationResult(smmaJNI.MultiAuthenticator_getAuthenticationResult(swigCPtr, this), true);
  }
}
