package com.veldenia.smma;

/**
 * Settings of the follow-target liveness challenge.
 */
public class FaceLivenessChallengeState {
  private transient long swigCPtr;

  protected FaceLivenessChallengeState(long cPtr, boolean cMemoryOwn) {
    swigCPtr = cPtr;
  }

  public void setNumberChallengeTargets(int count) {
    smmaJNI.FaceLivenessChallengeState_setNumberChallengeTargets(swigCPtr, this, count);
  }
}
