/*
 * Loads the native smma library, checks the CPU and library version, and exposes static wrappers
 * over smmaJNI. Callers run init first, which loads the library and then calls onInit(context).
 * That checks for NEON on armeabi-v7a, points the native temp dir at the app cache and hands over
 * the asset manager. Last, onInit() compares the library's version with the expected one before it
 * sets isInitialized. The read functions wrap native pointers in owning containers, and the rest
 * convert between int codes and names.
 */
package com.veldenia.smma;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.Build;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

public class smma {
  /**
   * Must equal getSmmaVersion() exactly, or onInit throws.
   */
  static protected String version = "3.9.0";
  public static boolean isInitialized = false;
  private static AssetManager assetManager = null;

  /**
   * Each read overload returns null when the native call yields a zero pointer; otherwise the
   * caller gets a container that owns the native data and frees it in delete.
   */
  public static ImageContainer readImage(String fileName, long properties) {
    long cPtr = smmaJNI.readImage__SWIG_0(fileName, properties);
    return (cPtr == 0) ? null : new ImageContainer(cPtr, true);
  }

  public static ImageContainer readImage(String fileName) {
    long cPtr = smmaJNI.readImage__SWIG_1(fileName);
    return (cPtr == 0) ? null : new ImageContainer(cPtr, true);
  }

  public static AudioContainer readAudio(String fileName, int channelIndex) {
    long cPtr = smmaJNI.readAudio__SWIG_0(fileName, channelIndex);
    return (cPtr == 0) ? null : new AudioContainer(cPtr, true);
  }

  public static AudioContainer readAudio(String fileName) {
    long cPtr = smmaJNI.readAudio__SWIG_1(fileName);
    return (cPtr == 0) ? null : new AudioContainer(cPtr, true);
  }

  public static AudioContainer readAudio(String[] chunkFileNames, int channelIndex, int fileExtentionLength) {
    long cPtr = smmaJNI.readAudio__SWIG_2(chunkFileNames, channelIndex, fileExtentionLength);
    return (cPtr == 0) ? null : new AudioContainer(cPtr, true);
  }

  public static AudioContainer readAudio(String[] chunkFileNames, int channelIndex) {
    long cPtr = smmaJNI.readAudio__SWIG_3(chunkFileNames, channelIndex);
    return (cPtr == 0) ? null : new AudioContainer(cPtr, true);
  }

  public static AudioContainer readAudio(String[] chunkFileNames) {
    long cPtr = smmaJNI.readAudio__SWIG_4(chunkFileNames);
    return (cPtr == 0) ? null : new AudioContainer(cPtr, true);
  }

  public static String getSmmaVersion() {
    return smmaJNI.getSmmaVersion();
  }

  public static String getSmmamVersion() {
    return smmaJNI.getSmmamVersion();
  }

  public static String getSmmaCopyright() {
    return smmaJNI.getSmmaCopyright();
  }

  public static long getSmmaExpiration() {
    return smmaJNI.getSmmaExpiration();
  }

  public static boolean isSmmaExpired() {
    return smmaJNI.isSmmaExpired();
  }

  public static SWIGTYPE_p_std__vectorT_sensory__CombinationMethod_t getAllCombinationMethods() {
    return new SWIGTYPE_p_std__vectorT_sensory__CombinationMethod_t(smmaJNI.getAllCombinationMethods(), true);
  }

  public static String combinationMethodToString(int combMethod) {
    return smmaJNI.combinationMethodToString(combMethod);
  }

  public static int combinationMethodFromString(String combString) {
    return smmaJNI.combinationMethodFromString(combString);
  }

  public static SWIGTYPE_p_std__vectorT_sensory__Mode_t getAllModes() {
    return new SWIGTYPE_p_std__vectorT_sensory__Mode_t(smmaJNI.getAllModes(), true);
  }

  public static String modeToString(int mode) {
    return smmaJNI.modeToString(mode);
  }

  public static int modeFromString(String modeString) {
    return smmaJNI.modeFromString(modeString);
  }

  public static boolean isSingleMode(int mode) {
    return smmaJNI.isSingleMode(mode);
  }

  public static SWIGTYPE_p_std__vectorT_sensory__SecurityLevel_t getAllSecurityLevels() {
    return new SWIGTYPE_p_std__vectorT_sensory__SecurityLevel_t(smmaJNI.getAllSecurityLevels(), true);
  }

  public static String securityLevelToString(int securityLevel) {
    return smmaJNI.securityLevelToString(securityLevel);
  }

  public static int securityLevelFromString(String securityString) {
    return smmaJNI.securityLevelFromString(securityString);
  }

  public static SWIGTYPE_p_std__vectorT_sensory__LivenessResult_t getAllLivenessResults() {
    return new SWIGTYPE_p_std__vectorT_sensory__LivenessResult_t(smmaJNI.getAllLivenessResults(), true);
  }

  public static String livenessResultToString(int livenessResult) {
    return smmaJNI.livenessResultToString(livenessResult);
  }

  public static int livenessResultFromString(String livenessResultString) {
    return smmaJNI.livenessResultFromString(livenessResultString);
  }

  public static SWIGTYPE_p_std__vectorT_sensory__LoadCompatibility_t getAllLoadCompatibilities() {
    return new SWIGTYPE_p_std__vectorT_sensory__LoadCompatibility_t(smmaJNI.getAllLoadCompatibilities(), true);
  }

  public static String loadCompatibilityToString(int loadCompatibility) {
    return smmaJNI.loadCompatibilityToString(loadCompatibility);
  }

  public static int loadCompatibilityFromString(String loadCompatibilityString) {
    return smmaJNI.loadCompatibilityFromString(loadCompatibilityString);
  }

  protected static void onInit() {
    // A mismatch throws before isInitialized is set, so the flag stays false when the loaded
    // library differs.
    if(!version.equals(smma.getSmmaVersion())) {
        throw new RuntimeException("Expected library version '" + version + "' but found '" + smma.getSmmaVersion() + "'");
    }
    smma.isInitialized = true;
  }

  public static void overrideTempDir(String pathName) {
    smmaJNI.overrideTempDir(pathName);
  }

  public static void saveAssetManager(AssetManager assetMgr) {
    smmaJNI.saveAssetManager(assetMgr);
  }

  /**
   * loadLibrary resolves the library by name on the library path, while the overload below loads
   * an absolute file path; both then run the same checks.
   */
  public static void init(android.content.Context context) {
    System.loadLibrary("smma");
    onInit(context);
  }

  public static void init(android.content.Context context, String libPath) {
    System.load(libPath);
    onInit(context);
  }

  protected static void onInit(android.content.Context context) {
    try {
        assertCpuSupported();
        overrideTempDir(context.getCacheDir().toString());
        // The asset manager is kept in a static field as well as passed to the native side.
        assetManager = context.getAssets();
        saveAssetManager(smma.assetManager);
    } catch(UnsatisfiedLinkError e) {
        // rethrow only when running on Android
        if (System.getProperty("java.vendor.url").equals("http://www.android.com/")) {
            throw e;
        }
    }

    onInit();
  }
  protected static void assertCpuSupported() {
    if (Build.CPU_ABI.equals("armeabi-v7a")) {
        // Takes the Features value from /proc/cpuinfo: for example, " half thumb vfp neon" is
        // trimmed and split on single spaces, giving a list that contains "neon". If the file or
        // key is missing the value is "", the list becomes [""], and the check throws.
        String[] cpuFeatures = smma.getCpuInfo("Features").trim().split(" ");
        List<String> cpuFeatureList = Arrays.asList(cpuFeatures);
        if (!cpuFeatureList.contains("neon")) {
            throw new RuntimeException("Unsupported CPU (ARM without NEON)");
        }
    }
  }
  /**
   * Returns the text after the first colon, up to any second one, of the first line starting with
   * infoKey, untrimmed; the line "Features\t: neon vfp" gives " neon vfp". Matching is by prefix,
   * so the key "CPU" also matches a line "CPU part".
   */
  public static String getCpuInfo(String infoKey) {
    String infoValue = "";
    BufferedReader reader = null;
    File file = new File("/proc/cpuinfo");
    // Without the file, the empty string is returned and nothing is read.
    if (!file.exists()) {
      return infoValue;
    }
    try {
      reader = new BufferedReader(new FileReader(file));
      String line = "";
      while ((line = reader.readLine()) != null) {
        if ((line.indexOf(infoKey) == 0) && line.contains(":")) {
          infoValue = line.split(":")[1];
          break;
        }
      }
    } catch (IOException e) {
      // Read errors are printed, not rethrown; the value found so far, normally "", is returned.
      e.printStackTrace();
    } finally {
      // Errors while closing are ignored so they cannot replace the result.
      try {
        if (reader != null) {
          reader.close();
        }
      } catch (IOException e) {

      }
    }
    return infoValue;
  }
}
