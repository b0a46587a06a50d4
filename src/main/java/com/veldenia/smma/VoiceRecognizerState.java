package com.veldenia.smma;

/**
 * Voice settings and feedback of a recognizer.
 */
public class VoiceRecognizerState {
  private transient long swigCPtr;

  protected VoiceRecognizerState(long cPtr, boolean cMemoryOwn) {
    swigCPtr = cPtr;
  }

  public void setQualityCheckLevel(int level) {
    smmaJNI.VoiceRecognizerState_setQualityCheckLevel(swigCPtr, this, level);
  }

  /**
   * Audio energy from 0 to 1.
   */
  public float getEnergy() {
    return smmaJNI.VoiceRecognizerState_getEnergy(swigCPtr, this);
  }

  public int getNumGoodEndpoints() {
    return smmaJNI.VoiceRecognizerState_getNumGoodEndpoints(swigCPtr, this);
  }

  public int getNoiseStatus() {
    return smmaJNI.VoiceRecognizerState_getNoiseStatus(swigCPtr, this);
  }
}
