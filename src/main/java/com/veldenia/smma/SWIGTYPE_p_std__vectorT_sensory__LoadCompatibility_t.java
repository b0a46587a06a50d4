package com.veldenia.smma;

/**
 * Opaque handle to the engine's list of LoadCompatibility values.
 */
public class SWIGTYPE_p_std__vectorT_sensory__LoadCompatibility_t {
  private transient long swigCPtr;

  protected SWIGTYPE_p_std__vectorT_sensory__LoadCompatibility_t(long cPtr, boolean futureUse) {
    swigCPtr = cPtr;
  }
}
