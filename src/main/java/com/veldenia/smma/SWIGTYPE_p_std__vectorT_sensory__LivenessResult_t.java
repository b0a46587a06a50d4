package com.veldenia.smma;

/**
 * Opaque handle to the engine's list of LivenessResult values.
 */
public class SWIGTYPE_p_std__vectorT_sensory__LivenessResult_t {
  private transient long swigCPtr;

  protected SWIGTYPE_p_std__vectorT_sensory__LivenessResult_t(long cPtr, boolean futureUse) {
    swigCPtr = cPtr;
  }
}
