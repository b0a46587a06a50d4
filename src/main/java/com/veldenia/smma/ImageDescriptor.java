package com.veldenia.smma;

/**
 * Describes the image frames handed to a recognizer.
 */
public class ImageDescriptor {
  private transient long swigCPtr;
  protected transient boolean swigCMemOwn;

  protected ImageDescriptor(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  public ImageDescriptor(int width, int height, int rotation, boolean mirrored, int imageType) {
    this(smmaJNI.new_ImageDescriptor(width, height, rotation, mirrored, imageType), true);
  }

  protected static long getCPtr(ImageDescriptor obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  protected void finalize() {
    delete();
  }

  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        smmaJNI.delete_ImageDescriptor(swigCPtr);
      }
      swigCPtr = 0;
    }
  }
}
