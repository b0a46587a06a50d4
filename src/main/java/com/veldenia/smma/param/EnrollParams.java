package com.veldenia.smma.param;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.veldenia.smma.MultiEnroller;
import com.veldenia.smma.encrypt.EncryptedMultiEnroller;
import com.veldenia.smma.enrollment.EnrollmentStore;
import com.veldenia.smma.enrollment.FileEnrollmentStore;
import com.veldenia.smma.session.EnrollSession;
import com.veldenia.smma.session.dataprovider.RecognizerDataProvider;
import com.veldenia.smma.session.time.TimeoutProvider;
import com.veldenia.util.ContextUtils;
import com.veldenia.video.CameraPreview;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class to hold parameters for an enrollment session.
 * 
 * Instances of this class can be created programmatically for a particular enrollment scenario and
 * handed off to session components.  It can also be serialized to a bundle or JSON for use in
 * utilities.
 *
 * @ingroup smma
 */

public class EnrollParams extends SmmaParams<MultiEnroller> {
    // Broadcast constants:
    /// Broadcast action that flags result of enroll session 
    public static final String DEFAULT_BROADCAST_NAME = "com.veldenia.smma.enroll";

    /// ID of user to be enrolled.
    protected String userId;
    /// Destination for reusable media portion of VerifyLive enrollment.
    protected EnrollmentStore mediaStore;

    /**
     * Sets user ID for enrollment.
     *
     * @param val Desired user ID.
     */
    public void setUserId(String val) {
        userId = val;
    }

    /**
     * Gets user ID for enrollment.
     *
     * @return Assigned user ID.
     */
    public String getUserId() {
        return userId;
    }

    /**
     * Get the destination for reusable media portion of VerifyLive enrollment.
     *
     * @return Reusable enrollment media data store.
     * @see #setMediaStore(EnrollmentStore)
     */
    public EnrollmentStore getMediaStore() {
        return mediaStore;
    }

    /**
     * Sets the destination for reusable media portion of VerifyLive enrollment.
     *
     * Default is a FileEnrollmentStore at "enroll_media" in the default enrollment path.
     *
     * @param val New destination for reusable enrollment media data.
     */
    public void setMediaStore(EnrollmentStore val) {
        mediaStore = val;
    }

    /**
     * Constructs an EnrollParams object with default values.
     *
     * @param ctx Context from calling activity or service.
     */
    public EnrollParams(Context ctx) {
        super(ctx);
        // Enrollment defaults are 30 s overall, a 10 s silence timeout and quality check level 3,
        // all stricter or longer than auth's 7 s and level 0.
        timeoutMS = 30000;
        silenceTimeoutMS = 10000;
        audioQualityLevel = 3;
        broadcastName = DEFAULT_BROADCAST_NAME;
    }

    /** \cond NO_EVENT EXCLUDE */
    protected EnrollParams(Parcel in) {
        super(in);
        // Read order must match writeToParcel: userId, then mediaStore.
        ClassLoader loader = getClass().getClassLoader();
        userId = in.readString();
        // Yields null when null was written, and loadRecognizer and saveEnrollment both allow for
        // that.
        mediaStore = in.readParcelable(loader);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(userId);
        dest.writeParcelable(mediaStore, flags);
    }

    public static final Parcelable.Creator<EnrollParams> CREATOR
            = new Parcelable.Creator<EnrollParams>() {
        public EnrollParams createFromParcel(Parcel in) {
            return new EnrollParams(in);
        }

        public EnrollParams[] newArray(int size) {
            return new EnrollParams[size];
        }
    };

    @Override
    public MultiEnroller newRecognizer() {
        return new EncryptedMultiEnroller(encryptor);
    }

    @Override
    public MultiEnroller loadRecognizer(MultiEnroller enroller) {
        enroller.load(getModelAssetsForModes(), enrollmentStore.getBytes());
        // Media is loaded after the enrollment data, and only when a media store exists.
        if (mediaStore != null) enroller.loadMedia(mediaStore.getBytes());
        enroller.setAuthStatePath(authStatePath.toString());
        enroller.setLogPath(logDir.toString());

        if (passphrase != null) {
            enroller.addMetadata(PASSPHRASE_FIELD_NAME, passphrase);
        }

        // set configurable metadata
        transferMetadata(enroller);

        // With no userId, the enroller's current user is left unchanged.
        if (userId != null) {
            enroller.setCurrUser(userId);
        }

        // mode 2: face
        if (usesMode(2)) {
            // Enrollment configures only liveness for face. The challenge and eyes-open settings
            // apply to authentication only.
            enroller.getFaceRecognizerState().setUseLiveness(liveness);
        }

        // mode 1: voice
        if (usesMode(1)) {
            enroller.getVoiceRecognizerState().setQualityCheckLevel(audioQualityLevel);
        }

        return enroller;
    }

    @Override
    public MultiEnroller makeRecognizer() {
        return loadRecognizer(newRecognizer());
    }

    public EnrollSession makeRecognitionSession(CameraPreview preview) {
        List<RecognizerDataProvider> dataProviders = new ArrayList<RecognizerDataProvider>();
        if (usesMode(2))
            dataProviders.add(makeImageDataProvider(preview.getContext(), preview));
        if (usesMode(1))
            dataProviders.add(makeAudioDataProvider());

        // The silence timeout exists only for voice. With face only, null is passed to
        // EnrollSession.
        TimeoutProvider silenceTimeoutProvider = null;
        if (usesMode(1)) {
            silenceTimeoutProvider = makeTimeoutProvider(silenceTimeoutMS);
        }

        return new EnrollSession(
                ContextUtils.getActivity(preview),
                this,
                dataProviders,
                makeTimeoutProvider(timeoutMS),
                silenceTimeoutProvider,
                makeForegroundExecutor(),
                getBackgroundExecutor());
    }

    @Override
    protected void initDefaults(Context ctx) {
        super.initDefaults(ctx);
        // The media store defaults to "enroll_media" under the default enrollment path, next to
        // the enrollment data.
        mediaStore = new FileEnrollmentStore(new File(getDefaultEnrollPath(ctx), "enroll_media"));
    }

    /**
     * Save resulting enrollment data.
     *
     * @param ctx   Context from calling activity or service.
     * @param enroller MultiEnroller from EnrollSession
     */
    public void saveEnrollment(Context ctx, MultiEnroller enroller) {
        // Create key if it does not exist
        try {
            // A key is created only when an encryptor is present and lacks one, before anything is
            // written. Any failure is rethrown unchecked, so neither store is updated.
            if (encryptor != null && !encryptor.hasKey()) {
                encryptor.generateKey(ctx);
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        // save the resulting enrollments
        enrollmentStore.setBytes(enroller.getEnrollment());
        // With no media store, only the enrollment is saved.
        if (mediaStore != null) {
            mediaStore.setBytes(enroller.getMedia());
        }
    }

    /**
     * Regenerates the enrollment from the stored media and enrollment data.
     */
    public byte[] regenerate() {
        // Uses a new enroller and all model assets rather than per-mode ones. The media store must
        // be non-null here.
        MultiEnroller regenEnroller = newRecognizer();
        return regenEnroller.regenerate(getModelAssets(), getMediaStore().getBytes(),
                getEnrollmentStore().getBytes(), getAuthStatePath().toString());
    }

    /** \endcond */

    @Override
    public JSONObject toJSON() throws JSONException {
        JSONObject dest = super.toJSON();
        // A null userId removes the key, so fromJSON keeps the current userId.
        dest.put("userId", userId);
        // Only the store's string form is kept. fromJSON treats that string as a file path and
        // always rebuilds a FileEnrollmentStore, and a null store drops the key so the default
        // stays.
        dest.put("mediaStore", mediaStore != null ? mediaStore.toString() : null);
        return dest;
    }

    @Override
    public void fromJSON(JSONObject in) throws JSONException {
        super.fromJSON(in);
        if (in.has("userId")) userId = in.getString("userId");
        if (in.has("mediaStore")) mediaStore = new FileEnrollmentStore(new File(in.getString("mediaStore")));
    }
}
