/*
 * Wraps a native audio container reached through smmaJNI. It keeps its own pointer and ownership
 * flag, while the DataContainer base gets an upcast pointer that it always owns.
 */
package com.veldenia.smma;

public class AudioContainer extends DataContainer {
  private transient long swigCPtr;
  private transient boolean swigCMemOwnDerived;

  protected AudioContainer(long cPtr, boolean cMemoryOwn) {
    super(smmaJNI.AudioContainer_SWIGSmartPtrUpcast(cPtr), true);
    swigCMemOwnDerived = cMemoryOwn;
    swigCPtr = cPtr;
  }

  protected static long getCPtr(AudioContainer obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  protected void finalize() {
    delete();
  }

  /**
   * Synchronized so that finalize and an explicit call cannot both free the object. The native
   * object is freed only if owned, the pointer is zeroed so repeat calls skip it, and the base is
   * always released.
   */
  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwnDerived) {
        swigCMemOwnDerived = false;
        smmaJNI.delete_AudioContainer(swigCPtr);
      }
      swigCPtr = 0;
    }
    super.delete();
  }

  public AudioDescriptor getAudioDescriptor() {
    return new AudioDescriptor(smmaJNI.AudioContainer_getAudioDescriptor(swigCPtr, this), false);
  }

  public AudioContainer copy() {
    long cPtr = smmaJNI.AudioContainer_copy(swigCPtr, this);
    return (cPtr == 0) ? null : new AudioContainer(cPtr, true);
  }

  public long getLengthInMS() {
    return smmaJNI.AudioContainer_getLengthInMS(swigCPtr, this);
  }

}
