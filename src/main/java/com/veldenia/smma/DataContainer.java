package com.veldenia.smma;

/**
 * Base of the engine's data containers. Holds the base-class pointer that AudioContainer and
 * ImageContainer upcast to.
 */
public class DataContainer {
  private transient long swigCPtr;
  protected transient boolean swigCMemOwn;

  protected DataContainer(long cPtr, boolean cMemoryOwn) {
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
        smmaJNI.delete_DataContainer(swigCPtr);
      }
      swigCPtr = 0;
    }
  }
}
