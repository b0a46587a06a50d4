package com.veldenia.smma;

/**
 * Describes the audio samples handed to a recognizer.
 */
public class AudioDescriptor {
  private transient long swigCPtr;
  protected transient boolean swigCMemOwn;

  protected AudioDescriptor(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  public AudioDescriptor(int sampleRate, int sampleSize, int channelCount) {
    this(smmaJNI.new_AudioDescriptor(sampleRate, sampleSize, channelCount), true);
  }

  protected static long getCPtr(AudioDescriptor obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  protected void finalize() {
    delete();
  }

  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        smmaJNI.delete_AudioDescriptor(swigCPtr);
      }
      swigCPtr = 0;
    }
  }
}
