/*
 * Wraps a native image container through smmaJNI, giving the DataContainer base an upcast pointer
 * it owns while keeping its own pointer and ownership flag for delete.
 */
package com.veldenia.smma;

public class ImageContainer extends DataContainer {
  private transient long swigCPtr;
  private transient boolean swigCMemOwnDerived;

  protected ImageContainer(long cPtr, boolean cMemoryOwn) {
    super(smmaJNI.ImageContainer_SWIGSmartPtrUpcast(cPtr), true);
    swigCMemOwnDerived = cMemoryOwn;
    swigCPtr = cPtr;
  }

  protected static long getCPtr(ImageContainer obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  protected void finalize() {
    delete();
  }

  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwnDerived) {
        swigCMemOwnDerived = false;
        smmaJNI.delete_ImageContainer(swigCPtr);
      }
      swigCPtr = 0;
    }
    super.delete();
  }

  public ImageDescriptor getImageDescriptor() {
    return new ImageDescriptor(smmaJNI.ImageContainer_getImageDescriptor(swigCPtr, this), false);
  }

  /**
   * Returns null when the native copy yields a zero pointer; otherwise the new wrapper owns the
   * copy and frees it in delete.
   */
  public ImageContainer copy() {
    long cPtr = smmaJNI.ImageContainer_copy(swigCPtr, this);
    return (cPtr == 0) ? null : new ImageContainer(cPtr, true);
  }

}
