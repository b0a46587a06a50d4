package com.veldenia.smma;

/**
 * Face settings and feedback of a recognizer.
 */
public class FaceRecognizerState {
  private transient long swigCPtr;

  protected FaceRecognizerState(long cPtr, boolean cMemoryOwn) {
    swigCPtr = cPtr;
  }

  public void setUseLiveness(boolean value) {
    smmaJNI.FaceRecognizerState_setUseLiveness(swigCPtr, this, value);
  }

  public void setUseLivenessChallenge(boolean value) {
    smmaJNI.FaceRecognizerState_setUseLivenessChallenge(swigCPtr, this, value);
  }

  public void setUseEyesOpen(boolean value) {
    smmaJNI.FaceRecognizerState_setUseEyesOpen(swigCPtr, this, value);
  }

  public void setEyesOpenSecurityLevel(int securityLevel) {
    smmaJNI.FaceRecognizerState_setEyesOpenSecurityLevel(swigCPtr, this, securityLevel);
  }

  public FaceLivenessChallengeState getFaceLivenessChallengeState() {
    return new FaceLivenessChallengeState(smmaJNI.FaceRecognizerState_getFaceLivenessChallengeState(swigCPtr, this), false);
  }

  public int getLightStatus() {
    return smmaJNI.FaceRecognizerState_getLightStatus(swigCPtr, this);
  }

  public int getFaceStatus() {
    return smmaJNI.FaceRecognizerState_getFaceStatus(swigCPtr, this);
  }
}
