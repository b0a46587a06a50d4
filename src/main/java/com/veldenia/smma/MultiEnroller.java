package com.veldenia.smma;

/**
 * Recognizer that builds an enrollment (and its reusable media) for the current user.
 */
public class MultiEnroller extends MultiRecognizer {

  protected MultiEnroller(long cPtr, boolean cMemoryOwn) {
    super(cPtr, cMemoryOwn);
  }

  public MultiEnroller() {
    this(smmaJNI.new_MultiEnroller(), true);
  }

  public void loadMedia(String path) {
    smmaJNI.MultiEnroller_loadMedia__SWIG_0(swigCPtr, this, path);
  }

  public void loadMedia(byte[] data) {
    smmaJNI.MultiEnroller_loadMedia__SWIG_1(swigCPtr, this, data);
  }

  public void save(String path) {
    smmaJNI.MultiEnroller_save(swigCPtr, this, path);
  }

  public void saveMedia(String path) {
    smmaJNI.MultiEnroller_saveMedia(swigCPtr, this, path);
  }

  public byte[] getEnrollment() {
    return smmaJNI.MultiEnroller_getEnrollment(swigCPtr, this);
  }

  public byte[] getMedia() {
    return smmaJNI.MultiEnroller_getMedia(swigCPtr, this);
  }

  public void regenerate(String[] modelPaths, String mediaPath, String enrollPath) {
    smmaJNI.MultiEnroller_regenerate__SWIG_0(swigCPtr, this, modelPaths, mediaPath, enrollPath);
  }

  public void regenerate(String[] modelPaths, String mediaPath, String enrollPath, String authStatePath) {
    smmaJNI.MultiEnroller_regenerate__SWIG_1(swigCPtr, this, modelPaths, mediaPath, enrollPath, authStatePath);
  }

  public byte[] regenerate(String[] modelPaths, byte[] media, byte[] enrollment) {
    return smmaJNI.MultiEnroller_regenerate__SWIG_2(swigCPtr, this, modelPaths, media, enrollment);
  }

  public byte[] regenerate(String[] modelPaths, byte[] media, byte[] enrollment, String authStatePath) {
    return smmaJNI.MultiEnroller_regenerate__SWIG_3(swigCPtr, this, modelPaths, media, enrollment, authStatePath);
  }

  public void setCurrUser(String user) {
    smmaJNI.MultiEnroller_setCurrUser(swigCPtr, this, user);
  }

  public boolean isEnrollmentDone() {
    return smmaJNI.MultiEnroller_isEnrollmentDone(swigCPtr, this);
  }
}
