/*
 * Answers each call of the engine's JNI boundary in plain Java, with no native library loaded.
 * Handles come from one process-wide counter and point at no object, and delete calls free
 * nothing. Setters keep nothing, and state getters give zero, false, an empty user or a fresh
 * handle, so nothing that is set can be read back.
 */
package com.veldenia.smma;

import android.content.res.AssetManager;

import java.util.concurrent.atomic.AtomicLong;

/**
 * STAND-IN for the native boundary of the smma face and voice engine (libsmma.so). Neither the
 * engine nor a licence for it can be had, so this class is all of it: the version is "3.9.0", the
 * licence has expired (isSmmaExpired() is true, getSmmaExpiration() is 0), and every call that
 * would load, start or run the engine (loading a recognizer or media, starting, processing data,
 * enrollment data, regeneration, reading files) throws an error naming the expired licence.
 * Nothing lets a call past that check. Objects get handles; settings are accepted and state
 * queries answer as for a recognizer that never ran. The enum lists and the to/from-string
 * conversions are mutual inverses.
 */
public class smmaJNI {
  private static final AtomicLong handles = new AtomicLong();

  private static final String[] COMBINATION_METHODS = { "Fused", "Both", "Either" };
  private static final String[] MODES = { "None", "Voice", "Face", "FaceVoice" };
  private static final String[] SECURITY_LEVELS = { "Lowest", "Low", "Normal", "High", "Highest" };
  private static final String[] LIVENESS_RESULTS = { "Unknown", "Live", "NotLive" };
  private static final String[] LOAD_COMPATIBILITIES = { "Compatible", "NeedsRegeneration", "Incompatible" };

  /**
   * Counting starts at 1 and never repeats within a process, so no handle is 0 and no two objects
   * share one.
   */
  private static long newHandle() {
    return handles.incrementAndGet();
  }

  private static RuntimeException licenceExpired() {
    return new RuntimeException("The smma licence has expired (expiration " + getSmmaExpiration()
        + "): the engine refuses to load or start");
  }

  private static String toName(String[] names, int value, String kind) {
    if (value < 0 || value >= names.length) {
      throw new IllegalArgumentException("unknown " + kind + " " + value);
    }
    return names[value];
  }

  private static int fromName(String[] names, String name, String kind) {
    for (int i = 0; i < names.length; i++) {
      if (names[i].equals(name)) {
        return i;
      }
    }
    throw new IllegalArgumentException("unknown " + kind + " '" + name + "'");
  }

  // version and licence

  public static String getSmmaVersion() {
    return "3.9.0";
  }

  public static String getSmmamVersion() {
    return "3.9.0";
  }

  public static String getSmmaCopyright() {
    return "engine stand-in: no engine or licence installed";
  }

  public static long getSmmaExpiration() {
    return 0;
  }

  public static boolean isSmmaExpired() {
    return true;
  }

  // setup

  public static void overrideTempDir(String pathName) {
  }

  public static void saveAssetManager(AssetManager assetManager) {
  }

  // enum lists and conversions

  public static long getAllCombinationMethods() {
    // Gives a new bare handle on each call, not one to a list of values; the names and their order
    // live only in the arrays above.
    return newHandle();
  }

  public static String combinationMethodToString(int value) {
    return toName(COMBINATION_METHODS, value, "combination method");
  }

  public static int combinationMethodFromString(String name) {
    return fromName(COMBINATION_METHODS, name, "combination method");
  }

  public static long getAllModes() {
    return newHandle();
  }

  public static String modeToString(int value) {
    return toName(MODES, value, "mode");
  }

  public static int modeFromString(String name) {
    return fromName(MODES, name, "mode");
  }

  public static boolean isSingleMode(int mode) {
    // True only for 1 and 2, the indexes of Voice and Face in MODES. Any other number, in range or
    // not, gives false without the range check that toName makes.
    return mode == 1 || mode == 2;
  }

  public static long getAllSecurityLevels() {
    return newHandle();
  }

  public static String securityLevelToString(int value) {
    return toName(SECURITY_LEVELS, value, "security level");
  }

  public static int securityLevelFromString(String name) {
    return fromName(SECURITY_LEVELS, name, "security level");
  }

  public static long getAllLivenessResults() {
    return newHandle();
  }

  public static String livenessResultToString(int value) {
    return toName(LIVENESS_RESULTS, value, "liveness result");
  }

  public static int livenessResultFromString(String name) {
    return fromName(LIVENESS_RESULTS, name, "liveness result");
  }

  public static long getAllLoadCompatibilities() {
    return newHandle();
  }

  public static String loadCompatibilityToString(int value) {
    return toName(LOAD_COMPATIBILITIES, value, "load compatibility");
  }

  public static int loadCompatibilityFromString(String name) {
    return fromName(LOAD_COMPATIBILITIES, name, "load compatibility");
  }

  // readers and containers

  public static long readImage__SWIG_0(String fileName, long properties) {
    throw licenceExpired();
  }

  public static long readImage__SWIG_1(String fileName) {
    throw licenceExpired();
  }

  public static long readAudio__SWIG_0(String fileName, int channelIndex) {
    throw licenceExpired();
  }

  public static long readAudio__SWIG_1(String fileName) {
    throw licenceExpired();
  }

  public static long readAudio__SWIG_2(String[] chunkFileNames, int channelIndex, int fileExtentionLength) {
    throw licenceExpired();
  }

  public static long readAudio__SWIG_3(String[] chunkFileNames, int channelIndex) {
    throw licenceExpired();
  }

  public static long readAudio__SWIG_4(String[] chunkFileNames) {
    throw licenceExpired();
  }

  public static void delete_DataContainer(long cPtr) {
  }

  /**
   * The same number comes back, so the upcast pointer and the container pointer are one handle
   * here.
   */
  public static long AudioContainer_SWIGSmartPtrUpcast(long cPtr) {
    return cPtr;
  }

  public static void delete_AudioContainer(long cPtr) {
  }

  public static long AudioContainer_getAudioDescriptor(long cPtr, AudioContainer self) {
    return newHandle();
  }

  public static long AudioContainer_copy(long cPtr, AudioContainer self) {
    return newHandle();
  }

  public static long AudioContainer_getLengthInMS(long cPtr, AudioContainer self) {
    return 0;
  }

  public static long ImageContainer_SWIGSmartPtrUpcast(long cPtr) {
    return cPtr;
  }

  public static void delete_ImageContainer(long cPtr) {
  }

  public static long ImageContainer_getImageDescriptor(long cPtr, ImageContainer self) {
    return newHandle();
  }

  public static long ImageContainer_copy(long cPtr, ImageContainer self) {
    return newHandle();
  }

  // descriptors

  public static long new_AudioDescriptor(int sampleRate, int sampleSize, int channelCount) {
    return newHandle();
  }

  public static void delete_AudioDescriptor(long cPtr) {
  }

  public static long new_ImageDescriptor(int width, int height, int rotation, boolean mirrored, int imageType) {
    return newHandle();
  }

  public static void delete_ImageDescriptor(long cPtr) {
  }

  // recognizers

  public static long new_MultiAuthenticator() {
    return newHandle();
  }

  public static long new_MultiEnroller() {
    return newHandle();
  }

  public static void delete_MultiRecognizer(long cPtr) {
  }

  public static void MultiRecognizer_load__SWIG_0(long cPtr, MultiRecognizer self, String[] modelPaths, String enrollPath) {
    throw licenceExpired();
  }

  public static void MultiRecognizer_load__SWIG_1(long cPtr, MultiRecognizer self, String[] modelPaths, byte[] data) {
    throw licenceExpired();
  }

  public static int MultiRecognizer_canLoad__SWIG_0(long cPtr, MultiRecognizer self, String[] modelPaths, String enrollPath) {
    throw licenceExpired();
  }

  public static int MultiRecognizer_canLoad__SWIG_1(long cPtr, MultiRecognizer self, String[] modelPaths, byte[] data) {
    throw licenceExpired();
  }

  public static String[] MultiRecognizer_getEnrollmentModelTypes__SWIG_0(long cPtr, MultiRecognizer self, String enrollPath) {
    throw licenceExpired();
  }

  public static String[] MultiRecognizer_getEnrollmentModelTypes__SWIG_1(long cPtr, MultiRecognizer self, byte[] data) {
    throw licenceExpired();
  }

  public static String[] MultiRecognizer_getEnrollmentModelVersions__SWIG_0(long cPtr, MultiRecognizer self, String enrollPath) {
    throw licenceExpired();
  }

  public static String[] MultiRecognizer_getEnrollmentModelVersions__SWIG_1(long cPtr, MultiRecognizer self, byte[] data) {
    throw licenceExpired();
  }

  public static void MultiRecognizer_setAuthStatePath(long cPtr, MultiRecognizer self, String path) {
  }

  public static void MultiRecognizer_setLogPath(long cPtr, MultiRecognizer self, String path) {
  }

  public static void MultiRecognizer_addMetadata(long cPtr, MultiRecognizer self, String key, String value) {
  }

  public static long MultiRecognizer_getFaceRecognizerState(long cPtr, MultiRecognizer self) {
    return newHandle();
  }

  public static long MultiRecognizer_getVoiceRecognizerState(long cPtr, MultiRecognizer self) {
    return newHandle();
  }

  public static void MultiRecognizer_setModeDescriptor__SWIG_0(long cPtr, MultiRecognizer self, int mode,
      long descriptorPtr, ImageDescriptor descriptor) {
  }

  public static void MultiRecognizer_setModeDescriptor__SWIG_1(long cPtr, MultiRecognizer self, int mode,
      long descriptorPtr, AudioDescriptor descriptor) {
  }

  public static void MultiRecognizer_processData(long cPtr, MultiRecognizer self, int mode, long timestampMs, byte[] data) {
    throw licenceExpired();
  }

  public static void MultiRecognizer_start(long cPtr, MultiRecognizer self) {
    throw licenceExpired();
  }

  public static void MultiRecognizer_stop(long cPtr, MultiRecognizer self) {
  }

  public static void MultiAuthenticator_setSecurityLevel(long cPtr, MultiAuthenticator self, int securityLevel) {
  }

  public static void MultiAuthenticator_setCombinationMethod(long cPtr, MultiAuthenticator self, int combinationMethod) {
  }

  public static boolean MultiAuthenticator_hasAuthenticationResult(long cPtr, MultiAuthenticator self) {
    return false;
  }

  public static long MultiAuthenticator_getAuthenticationResult(long cPtr, MultiAuthenticator self) {
    return newHandle();
  }

  public static void MultiEnroller_loadMedia__SWIG_0(long cPtr, MultiEnroller self, String path) {
    throw licenceExpired();
  }

  public static void MultiEnroller_loadMedia__SWIG_1(long cPtr, MultiEnroller self, byte[] data) {
    throw licenceExpired();
  }

  public static void MultiEnroller_save(long cPtr, MultiEnroller self, String path) {
    throw licenceExpired();
  }

  public static void MultiEnroller_saveMedia(long cPtr, MultiEnroller self, String path) {
    throw licenceExpired();
  }

  public static byte[] MultiEnroller_getEnrollment(long cPtr, MultiEnroller self) {
    throw licenceExpired();
  }

  public static byte[] MultiEnroller_getMedia(long cPtr, MultiEnroller self) {
    throw licenceExpired();
  }

  public static void MultiEnroller_regenerate__SWIG_0(long cPtr, MultiEnroller self, String[] modelPaths,
      String mediaPath, String enrollPath) {
    throw licenceExpired();
  }

  public static void MultiEnroller_regenerate__SWIG_1(long cPtr, MultiEnroller self, String[] modelPaths,
      String mediaPath, String enrollPath, String authStatePath) {
    throw licenceExpired();
  }

  public static byte[] MultiEnroller_regenerate__SWIG_2(long cPtr, MultiEnroller self, String[] modelPaths,
      byte[] media, byte[] enrollment) {
    throw licenceExpired();
  }

  public static byte[] MultiEnroller_regenerate__SWIG_3(long cPtr, MultiEnroller self, String[] modelPaths,
      byte[] media, byte[] enrollment, String authStatePath) {
    throw licenceExpired();
  }

  public static void MultiEnroller_setCurrUser(long cPtr, MultiEnroller self, String user) {
  }

  public static boolean MultiEnroller_isEnrollmentDone(long cPtr, MultiEnroller self) {
    return false;
  }

  // recognizer state and results

  public static void FaceRecognizerState_setUseLiveness(long cPtr, FaceRecognizerState self, boolean value) {
  }

  public static void FaceRecognizerState_setUseLivenessChallenge(long cPtr, FaceRecognizerState self, boolean value) {
  }

  public static void FaceRecognizerState_setUseEyesOpen(long cPtr, FaceRecognizerState self, boolean value) {
  }

  public static void FaceRecognizerState_setEyesOpenSecurityLevel(long cPtr, FaceRecognizerState self, int value) {
  }

  public static long FaceRecognizerState_getFaceLivenessChallengeState(long cPtr, FaceRecognizerState self) {
    return newHandle();
  }

  public static int FaceRecognizerState_getLightStatus(long cPtr, FaceRecognizerState self) {
    return 0;
  }

  public static int FaceRecognizerState_getFaceStatus(long cPtr, FaceRecognizerState self) {
    return 0;
  }

  public static void FaceLivenessChallengeState_setNumberChallengeTargets(long cPtr, FaceLivenessChallengeState self,
      int count) {
  }

  public static void VoiceRecognizerState_setQualityCheckLevel(long cPtr, VoiceRecognizerState self, int level) {
  }

  public static float VoiceRecognizerState_getEnergy(long cPtr, VoiceRecognizerState self) {
    return 0;
  }

  public static int VoiceRecognizerState_getNumGoodEndpoints(long cPtr, VoiceRecognizerState self) {
    return 0;
  }

  public static int VoiceRecognizerState_getNoiseStatus(long cPtr, VoiceRecognizerState self) {
    return 0;
  }

  public static void delete_AuthenticationResult(long cPtr) {
  }

  public static String AuthenticationResult_getUser(long cPtr, AuthenticationResult self) {
    return "";
  }
}
