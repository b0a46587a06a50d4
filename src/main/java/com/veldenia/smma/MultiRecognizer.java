package com.veldenia.smma;

/**
 * Base of the engine's face and voice recognizers: loading, settings, data and run control.
 * Modes are 1 (voice) and 2 (face).
 */
public class MultiRecognizer {
  protected transient long swigCPtr;
  protected transient boolean swigCMemOwn;

  protected MultiRecognizer(long cPtr, boolean cMemoryOwn) {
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
        smmaJNI.delete_MultiRecognizer(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  public void load(String[] modelPaths, String enrollPath) {
    smmaJNI.MultiRecognizer_load__SWIG_0(swigCPtr, this, modelPaths, enrollPath);
  }

  public void load(String[] modelPaths, byte[] data) {
    smmaJNI.MultiRecognizer_load__SWIG_1(swigCPtr, this, modelPaths, data);
  }

  /**
   * Returns a load compatibility value (see smma.loadCompatibilityToString).
   */
  public int canLoad(String[] modelPaths, String enrollPath) {
    return smmaJNI.MultiRecognizer_canLoad__SWIG_0(swigCPtr, this, modelPaths, enrollPath);
  }

  public int canLoad(String[] modelPaths, byte[] data) {
    return smmaJNI.MultiRecognizer_canLoad__SWIG_1(swigCPtr, this, modelPaths, data);
  }

  public String[] getEnrollmentModelTypes(String enrollPath) {
    return smmaJNI.MultiRecognizer_getEnrollmentModelTypes__SWIG_0(swigCPtr, this, enrollPath);
  }

  public String[] getEnrollmentModelTypes(byte[] data) {
    return smmaJNI.MultiRecognizer_getEnrollmentModelTypes__SWIG_1(swigCPtr, this, data);
  }

  public String[] getEnrollmentModelVersions(String enrollPath) {
    return smmaJNI.MultiRecognizer_getEnrollmentModelVersions__SWIG_0(swigCPtr, this, enrollPath);
  }

  public String[] getEnrollmentModelVersions(byte[] data) {
    return smmaJNI.MultiRecognizer_getEnrollmentModelVersions__SWIG_1(swigCPtr, this, data);
  }

  public void setAuthStatePath(String path) {
    smmaJNI.MultiRecognizer_setAuthStatePath(swigCPtr, this, path);
  }

  public void setLogPath(String path) {
    smmaJNI.MultiRecognizer_setLogPath(swigCPtr, this, path);
  }

  public void addMetadata(String key, String value) {
    smmaJNI.MultiRecognizer_addMetadata(swigCPtr, this, key, value);
  }

  public FaceRecognizerState getFaceRecognizerState() {
    // Not owned: use the state only while this recognizer lives.
    return new FaceRecognizerState(smmaJNI.MultiRecognizer_getFaceRecognizerState(swigCPtr, this), false);
  }

  public VoiceRecognizerState getVoiceRecognizerState() {
    return new VoiceRecognizerState(smmaJNI.MultiRecognizer_getVoiceRecognizerState(swigCPtr, this), false);
  }

  public void setModeDescriptor(int mode, ImageDescriptor descriptor) {
    smmaJNI.MultiRecognizer_setModeDescriptor__SWIG_0(swigCPtr, this, mode, ImageDescriptor.getCPtr(descriptor), descriptor);
  }

  public void setModeDescriptor(int mode, AudioDescriptor descriptor) {
    smmaJNI.MultiRecognizer_setModeDescriptor__SWIG_1(swigCPtr, this, mode, AudioDescriptor.getCPtr(descriptor), descriptor);
  }

  public void processData(int mode, long timestampMs, byte[] data) {
    smmaJNI.MultiRecognizer_processData(swigCPtr, this, mode, timestampMs, data);
  }

  public void start() {
    smmaJNI.MultiRecognizer_start(swigCPtr, this);
  }

  public void stop() {
    smmaJNI.MultiRecognizer_stop(swigCPtr, this);
  }
}
