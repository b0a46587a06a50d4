package com.veldenia.smma;

/**
 * Opaque handle to the engine's list of Mode values.
 */
public class SWIGTYPE_p_std__vectorT_sensory__Mode_t {
  private transient long swigCPtr;

  protected SWIGTYPE_p_std__vectorT_sensory__Mode_t(long cPtr, boolean futureUse) {
    swigCPtr = cPtr;
  }
}
