package com.veldenia.smma.param;

import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.media.AudioRecord;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcel;
import android.os.Parcelable;

import bolts.Task;

import com.veldenia.audio.AudioUtil;
import com.veldenia.encryptor.Encryptor;
import com.veldenia.encryptor.EncryptorFactory;
import com.veldenia.smma.AudioDescriptor;
import com.veldenia.smma.ImageDescriptor;
import com.veldenia.smma.MultiRecognizer;
import com.veldenia.smma.enrollment.EnrollmentStore;
import com.veldenia.smma.enrollment.FileEnrollmentStore;
import com.veldenia.smma.session.dataprovider.AudioDataProvider;
import com.veldenia.smma.session.dataprovider.ImageDataProvider;
import com.veldenia.smma.session.executors.HandlerExecutor;
import com.veldenia.smma.session.executors.HandlerThreadResourceExecutor;
import com.veldenia.smma.session.executors.ResourceExecutor;
import com.veldenia.smma.session.time.TimeoutProvider;
import com.veldenia.smma.session.time.TimerTimeoutProvider;
import com.veldenia.smma.smma;
import com.veldenia.util.AssetHelper;
import com.veldenia.video.CameraPreview;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.Executor;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Settings for a MultiRecognizer that can cross process boundaries as a Parcelable and round-trip
 * through JSON. Subclasses decide how recognizers are created and loaded.
 */
public abstract class SmmaParams<T extends MultiRecognizer> implements Parcelable {

    protected String[] modelAssets;

    protected EnrollmentStore enrollmentStore;

    protected File authStatePath;

    protected File logDir;

    // face (2) | voice (1)
    protected int modes = 3;

    protected int timeoutMS;

    protected int silenceTimeoutMS;

    protected boolean liveness = false;

    protected int audioQualityLevel;

    protected static final String PASSPHRASE_FIELD_NAME = "phrase";

    protected String passphrase;

    protected Map<String, String> metadata;

    protected String broadcastName;

    protected Encryptor encryptor;


    public static final String FIELD_NAME = SmmaParams.class.getSimpleName();

    protected SmmaParams() {}

    public SmmaParams(Context context) {
        init(context);
        initDefaults(context);
    }

    /**
     * Initializes this object by loading the Smma native library.
     *
     * <p>The native library is loaded upon first construction of an SmmaParams
     * object, and remains loaded thereafter. This method is called internally
     * and need not be called by the application.</p>
     *
     * @param context Application context
     */
    public void init(Context context) {
        // Loading happens once per process; later constructions see smma.isInitialized and do
        // nothing.
        if (!smma.isInitialized) {
            try {
                smma.init(context);
            } catch (UnsatisfiedLinkError e) {
                // Attempt to load a dynamically downloaded library
                File lib = getDynamicLibPath(context);
                // Falls back to a library placed at getDynamicLibPath. If that file is absent, the
                // original link error is rethrown so the caller sees the first failure.
                if (lib.exists()) {
                    smma.init(context, lib.toString());
                } else {
                    throw e;
                }
            }
        }
    }

    /**
     * Return the path where the SMMA library may be stored.
     *
     * @param context
     * @return Path where the SMMA library may be stored
     */
    public static File getDynamicLibPath(Context context) {
        // Location checked by init when the bundled library fails to link.
        return new File(context.getDir("libs", Context.MODE_PRIVATE), "libsmma.so");
    }

    /**
     * Returns the recommended storage location for storing Smma
     * enrollment/authentication-related data.  This is not a mandatory
     * location.
     *
     * @param context Application context
     * @return Recommended private Smma data directory
     */
    public static File getDefaultEnrollPath(Context context) {
        return context.getDir("trulysecure", Context.MODE_PRIVATE);
    }

    /**
     * Default location for smma logs.
     *
     * @param context Application context
     * @return Default recommended storage location for Smma logs
     */
    public static File getDefaultLogDir(Context context) {
        return new File(context.getCacheDir(), "smmaLogs");
    }

    /**
     * Defaults put enrollments and auth state under the private enroll directory and leave the log
     * dir as an empty-path File.
     */
    protected void initDefaults(Context context) {
        passphrase = null;

        File privateDir = getDefaultEnrollPath(context);
        enrollmentStore = new FileEnrollmentStore(new File(privateDir, "enrollments"));

        authStatePath = new File(privateDir, "auth_state");

        setLogDir(null);

        try {
            // On IOException the asset list keeps its previous value.
            modelAssets = AssetHelper.listAssetPaths(context, "smma/model");
        } catch (IOException ex) {
        }

        // Enable each mode (face = 2, voice = 1) for which a model asset exists
        modes = 0;
        for (int mode : new int[] { 2, 1 }) {
            if (getModelAssetForMode(mode) != null) {
                modes |= mode;
            }
        }

        // The encryptor is created for the platform under the name "enrollments" in the same
        // private directory as the enrollment store.
        encryptor = EncryptorFactory.makeEncryptorForPlatform("enrollments", privateDir);
    }

    /**
     * Sets the list of assets (relative to the asset root, e.g. "path/to/asset") containing data
     * used by the authenticator.
     *
     * @param val Paths of model asset files to be extracted.
     */
    public void setModelAssets(String[] val) {
        modelAssets = val;
    }

    /**
     * Returns a list of assets (relative to the asset root, e.g. "path/to/asset")
     * containing data used by the authenticator.
     *
     * @return Paths of model asset files to be extracted
     */
    public String[] getModelAssets() {
        return modelAssets;
    }

    /**
     * Returns paths of assets used by the set of modes selected.
     * @return Paths of model asset files to be extracted
     */
    protected String[] getModelAssetsForModes() {
        String[] res;

        // With both modes set, every asset is returned unfiltered. A single mode returns at most
        // one asset, and an empty array when no asset matches.
        if (modes == 3) {
            res = modelAssets;
        } else {
            String asset = getModelAssetForMode(modes);
            res = asset == null ? new String[0] : new String[]{asset};
        }

        return res;
    }

    /**
     * Only modes 1 and 2 have a prefix; another mode matches no asset. Matching uses the file
     * name, not the full path, and the first matching asset wins.
     */
    protected String getModelAssetForMode(int mode) {
        String prefix = null;
        if (mode == 2) {
            prefix = "face-";
        } else if (mode == 1) {
            prefix = "voice-";
        }

        for (String asset : modelAssets) {
            String name = new File(asset).getName();
            if (prefix != null && name.startsWith(prefix)) {
                return asset;
            }
        }

        return null;
    }

    public abstract T makeRecognizer();

    public abstract T newRecognizer();

    public abstract T loadRecognizer(T recognizer);

    /**
     * Returns the {@link EnrollmentStore} used to hold enrollment data for the user.
     * @return The EnrollmentStore being used with this recognizer.
     */
    public EnrollmentStore getEnrollmentStore() {
        return enrollmentStore;
    }

    /**
     * Sets the {@link EnrollmentStore} used to hold enrollment data for the user.
     *
     * @param value The EnrollmentStore to be used with this recognizer.  If set to null, then
     *              an empty store will be set.
     */
    public void setEnrollmentStore(EnrollmentStore value) {
        // A null store is replaced by a FileEnrollmentStore on an empty path, so the field is
        // never null after this call.
        enrollmentStore = value == null ? new FileEnrollmentStore(new File("")) : value;
    }

    /**
     * Returns the file used by the engine to store state relating to unlock attempts.
     * @return A File object pointing to the file used by the engine to store auth state.
     */
    public File getAuthStatePath() {
        return authStatePath;
    }

    /**
     * Sets the file used by the engine to store state relating to unlock attempts.
     * @param file A File object pointing to the file used by the engine to store auth state.
     */
    public void setAuthStatePath(File file) {
        // Null becomes an empty-path File so writeToParcel and toJSON can call toString on it.
        authStatePath = file == null ? new File("") : file;
    }

    /**
     * Returns the directory used to store smma debug logs.
     * @return Directory where smma debug logs are stored.
     */
    public File getLogDir() {
        return logDir;
    }

    /**
     * Sets the directory used to store smma debug logs.
     * @param value Directory where smma debug logs are stored.
     */
    public void setLogDir(File value) {
        // Same null rule as setAuthStatePath.
        logDir = value == null ? new File("") : value;
    }

    public int getModes() {
        return modes;
    }

    public void setModes(int val) {
        modes = val;
    }

    /**
     * Must read fields in exactly the order writeToParcel writes them; any change to one method
     * needs the same change to the other. Objects built here skip initDefaults, so only the
     * parceled values are set.
     */
    protected SmmaParams(Parcel in) {
        final ClassLoader cl = getClass().getClassLoader();
        modelAssets = in.createStringArray();
        enrollmentStore = in.readParcelable(cl);
        authStatePath = new File(in.readString());
        logDir = new File(in.readString());
        modes = in.readInt();
        timeoutMS = in.readInt();
        silenceTimeoutMS = in.readInt();
        liveness = in.readInt() == 1;
        audioQualityLevel = in.readInt();
        passphrase = in.readString();
        metadata = (Map<String, String>) in.readValue(cl);
        broadcastName = in.readString();
        encryptor = in.readParcelable(cl);
    }

    /**
     * Returns the maximum amount of time this recognition will be allowed to run before
     * it completes or fails.
     *
     * @return Authentication timeout in milliseconds.
     */
    public int getTimeoutMS() {
        return timeoutMS;
    }



    /**
     * Sets the max time for an authentication. Authentication will end with a failed result
     * if it takes longer than this amount of time.
     *
     * @param val Authentication timeout in ms.
     */
    public void setTimeoutMS(int val) {
        timeoutMS = val;
    }

    /**
     * Returns the max amount of continuous silence that can be detected before the voice authentication
     * times out and moves on.
     *
     * @return  Maximum amount of continuous silence allowed, in milliseconds
     */
    public int getSilenceTimeoutMS() {
        return silenceTimeoutMS;
    }

    /**
     * Sets the max amount of continuous silence that can occur before the voice authenticator
     * aborts the current authentication session.
     *
     * @param val Silence timeout in ms.
     */
    public void setSilenceTimeoutMS(int val) {
        silenceTimeoutMS = val;
    }

    /**
     * Returns true if liveness checking is enabled.
     * @return true if liveness checking is enabled.
     */
    public boolean getLiveness() {
        return liveness;
    }

    /**
     * Sets the parameter that enables or disables liveness checking.
     * @param val true to enable liveness checking, false to disable.
     */
    public void setLiveness(boolean val) {
        liveness = val;
    }

    /**
     * Returns the audio quality level used for unlock attempts.
     * @return The audio quality level.
     */
    public int getAudioQualityLevel() {
        return audioQualityLevel;
    }

    /**
     * Sets the audio quality level used for unlock attempts.
     * See {@link #getAudioQualityLevel()} for details.
     * @param val The audio quality level.
     */
    public void setAudioQualityLevel(int val) {
        audioQualityLevel = val;
    }

    /**
     * Returns the passphrase the user will say to unlock the phone. May
     * return null if the enrolled model is not associated with a specific passphrase.
     *
     * @return The passphrase that the user must say to unlock the phone.
     */
    public String getPassphrase() { return passphrase; }

    /**
     * Sets the passphrase to be used for unlock attempts. It must match the
     * phrase used during the enrollment session.
     * @param val The passphrase that the user will say to unlock.
     */
    public void setPassphrase(String val) { passphrase = val; }

    /**
     * Return the broadcast name to use.
     * @return
     */
    public String getBroadcastName() {
        return broadcastName;
    }

    /**
     * Set the broadcast name on which broadcast messages will be sent.
     * @param val
     */
    public void setBroadcastName(String val) {
        broadcastName = val;
    }

    public String getInitBroadcastName() {
        // Example: broadcast name "foo" gives "foo.init".
        return getBroadcastName() + ".init";
    }

    /**
     * Sets metadata to include along with the authentication requests.
     * @param val Map of metadata mapping ID to String value.
     */
    public void setMetadata(Map<String, String> val) {
        metadata = val;
    }

    /**
     * Returns the currently set authentication metadata.
     * @return Map of metadata mapping ID to String value.
     */
    public Map<String, String> getMetadata() {
        return metadata;
    }

    /**
     * Copies each metadata entry onto the recognizer; null metadata adds nothing.
     */
    protected void transferMetadata(T recognizer) {
        // Transfer metadata for this unlock attempt to the recognizer.
        if (metadata != null) {
            for (Map.Entry<String, String> pair : metadata.entrySet()) {
                recognizer.addMetadata(pair.getKey(), pair.getValue());
            }
        }
    }

    /**
     * Returns the set Encryptor object.
     * @return Encryptor object.
     */
    public Encryptor getEncryptor() { return encryptor; }

    /**
     * Sets the Encryptor object.
     * @param val Encryptor object.
     */
    public void setEncryptor(Encryptor val) { encryptor = val; }


    /**
     * Returns true if the specified modality is used by the SMMA.
     *
     * @param mode mode bit(s) to check
     * @return true if modality used
     */
    public boolean usesMode(int mode) {
        // All requested bits must be set, so usesMode(3) is true only when both face and voice are
        // enabled.
        return (modes & mode) == mode;
    }

    /**
     * Returns the SMMA Core version string.
     *
     * @return SMMA Core version string
     */
    public String getSmmaVersion() {
        return smma.getSmmaVersion();
    }

    /**
     * Returns the SMMA Authentication version string
     * @return SMMA Authentication version string
     */
    public String getSmmamVersion() {
        return smma.getSmmamVersion();
    }

    /**
     * Returns the date when this SMMA expires.
     * @return
     */
    public long getSmmaExpiration() {
        return smma.getSmmaExpiration();
    }

    /**
     * Checks whether the license has expired
     * @return True if license has expired
     */
    public boolean isSmmaExpired() {
        return smma.isSmmaExpired();
    }

    public static ImageDescriptor makeImageDescriptor(Camera camera, int rotation) {
        Camera.Parameters params = camera.getParameters();
        Camera.Size size = params.getPreviewSize();
        // The preview height is passed before the width, with mirroring always false.
        return new ImageDescriptor(size.height, size.width, rotation,
                false, imageTypeFromImageFormat(params.getPreviewFormat()));
    }

    public static AudioDescriptor makeAudioDescriptor(AudioRecord audioRecord) {
        int sampleSize = AudioUtil.getSampleSizeFromAudioFormat(audioRecord.getAudioFormat());
        return new AudioDescriptor(audioRecord.getSampleRate(),
                sampleSize, audioRecord.getChannelCount());
    }

    /**
     * Only NV21 is mapped; every other format yields 0.
     */
    public static int imageTypeFromImageFormat(int imageFormat) {
        int res = 0;

        switch (imageFormat) {
            case ImageFormat.NV21: // default camera preview format
                res = 9;
                break;
        }

        return res;
    }

    /**
     * Each mode is followed by ", " and the last separator is cut by its length, so the array must
     * hold at least one mode. Example: two modes give "a, b".
     */
    public static String modesToString(int[] modes) {
        StringBuilder res = new StringBuilder();
        String sep = ", ";

        for (int mode: modes) {
            res.append(smma.modeToString(mode)).append(sep);
        }

        res.setLength(res.length() - sep.length());

        return res.toString();
    }

    protected TimeoutProvider makeTimeoutProvider(int timeoutMS) {
        return new TimerTimeoutProvider(timeoutMS);
    }

    protected Executor makeForegroundExecutor() {
        // Work posted here runs on the main thread.
        return new HandlerExecutor(new Handler(Looper.getMainLooper()));
    }

    protected Executor getBackgroundExecutor() {
        // Uses the shared Bolts background pool rather than a new thread.
        return Task.BACKGROUND_EXECUTOR;
    }

    /**
     * Each call creates a new HandlerThreadResourceExecutor under the given name.
     */
    protected ResourceExecutor makeExecutor(String name) {
        return new HandlerThreadResourceExecutor(name);
    }

    protected ImageDataProvider makeImageDataProvider(Context context, CameraPreview cameraView) {
        return new ImageDataProvider(context, cameraView,
                makeForegroundExecutor(), makeExecutor("ImageDataProvider"));
    }

    protected AudioDataProvider makeAudioDataProvider() {
        return new AudioDataProvider();
    }

    /*
     * Returns a human-readable form of the object in JSON.
     */
    @Override
    public String toString() {
        String res;
        try {
            // A JSONException is returned as its own text instead of being thrown, so toString
            // never fails on it.
            res = toJSON().toString();
        } catch (JSONException e) {
            res = e.toString();
        }
        return res;
    }


    /*
     * Parcelable implementation
     */


    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Relies on authStatePath and logDir being non-null, which the setters keep by substituting an
     * empty-path File for null. The field order is the contract with the Parcel constructor.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeStringArray(modelAssets);
        dest.writeParcelable(enrollmentStore, flags);
        dest.writeString(authStatePath.toString());
        dest.writeString(logDir.toString());
        dest.writeInt(modes);
        dest.writeInt(timeoutMS);
        dest.writeInt(silenceTimeoutMS);
        // Liveness travels as an int, 1 for true and 0 for false, and the Parcel constructor reads
        // it back as "== 1".
        dest.writeInt(liveness ? 1 : 0);
        dest.writeInt(audioQualityLevel);
        dest.writeString(passphrase);
        dest.writeValue(metadata);
        dest.writeString(broadcastName);
        dest.writeParcelable(encryptor, flags);
    }

    /**
     * Unparceling does not run the Context constructor, so init is called here to load the native
     * library in the receiving process before the params are used.
     */
    public static <T extends SmmaParams> T fromBundle(Bundle bundle, Context context) {
        T res = bundle.getParcelable(SmmaParams.FIELD_NAME);
        res.init(context);
        return res;
    }

    /*
     * JSON implementation
     */


    public JSONObject toJSON() throws JSONException {
        // The metadata key is written only when metadata is non-null. Modes are stored as text via
        // smma.modeToString and read back with smma.modeFromString.
        JSONObject json = new JSONObject();
        json.put("modelAssets", toJSONArray(modelAssets));
        json.put("enrollmentStore", enrollmentStore.toString());
        json.put("authStatePath", authStatePath.toString());
        json.put("logDir", logDir.toString());
        json.put("modes", smma.modeToString(modes));
        json.put("timeoutMS", timeoutMS);
        json.put("silenceTimeoutMS", silenceTimeoutMS);
        json.put("liveness", liveness);
        json.put("audioQualityLevel", audioQualityLevel);
        json.put("passphrase", passphrase);
        json.put("broadcastName", broadcastName);

        if (metadata != null) {
            JSONObject jsonMetadata = new JSONObject();
            for (Map.Entry<String, String> pair : metadata.entrySet()) {
                jsonMetadata.put(pair.getKey(), pair.getValue());
            }
            json.put("metadata", jsonMetadata);
        }

        return json;
    }

    /**
     * Only keys present in the JSON overwrite fields; absent keys leave current values. The
     * enrollment store is always rebuilt as a FileEnrollmentStore from the stored string.
     */
    public void fromJSON(JSONObject json) throws JSONException {
        if (json.has("modelAssets")) {
            modelAssets = toStringArray(json.getJSONArray("modelAssets"));
        }

        if (json.has("enrollmentStore")) {
            enrollmentStore = new FileEnrollmentStore(new File(json.getString("enrollmentStore")));
        }

        if (json.has("authStatePath")) {
            authStatePath = new File(json.getString("authStatePath"));
        }

        if (json.has("logDir")) {
            logDir = new File(json.getString("logDir"));
        }

        if (json.has("modes")) {
            modes = smma.modeFromString(json.getString("modes"));
        }

        if (json.has("timeoutMS")) {
            timeoutMS = json.getInt("timeoutMS");
        }

        if (json.has("silenceTimeoutMS")) {
            silenceTimeoutMS = json.getInt("silenceTimeoutMS");
        }

        if (json.has("liveness")) {
            liveness = json.getBoolean("liveness");
        }

        if (json.has("audioQualityLevel")) {
            audioQualityLevel = json.getInt("audioQualityLevel");
        }

        if (json.has("passphrase")) {
            passphrase = json.getString("passphrase");
        }

        if (json.has("broadcastName")) {
            broadcastName = json.getString("broadcastName");
        }

        // Metadata is replaced by a new map rather than merged, and every value is read as a
        // string.
        if (json.has("metadata")) {
            JSONObject obj = json.getJSONObject("metadata");
            metadata = new HashMap<>();
            Iterator<String> keys = obj.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                metadata.put(key, obj.getString(key));
            }
        }
    }

    protected static String[] toStringArray(JSONArray json) throws JSONException {
        String[] outArr = new String[json.length()];
        for (int i = 0; i < json.length(); i++) {
            outArr[i] = json.getString(i);
        }
        return outArr;
    }

    protected static JSONArray toJSONArray(String[] inArr) throws JSONException {
        JSONArray json = new JSONArray();
        for (int i = 0; i < inArr.length; i++) {
            json.put(i, inArr[i]);
        }
        return json;
    }
}
