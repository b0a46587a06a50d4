package com.veldenia.smma.param;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.content.ContextCompat;

import com.veldenia.smma.MultiAuthenticator;
import com.veldenia.smma.encrypt.EncryptedMultiAuthenticator;
import com.veldenia.smma.session.AuthSession;
import com.veldenia.smma.session.dataprovider.RecognizerDataProvider;
import com.veldenia.smma.smma;
import com.veldenia.smma.view.TransparentFrameView;
import com.veldenia.util.ContextUtils;
import com.veldenia.video.CameraPreview;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class to hold parameters for an authentication session.
 * 
 * Instances of this class can be created programmatically for a particular authentication scenario
 * and handed off to session components.  It can also be serialized to a bundle or JSON for use in
 * utilities.
 *
 * @ingroup smma
 */
public class AuthParams extends SmmaParams<MultiAuthenticator> {
    // Broadcast constants:
    /// Broadcast action that flags result of auth session 
    public static final String DEFAULT_BROADCAST_NAME = "com.veldenia.smma.auth";

    // Data parameters:

    public static final int MIN_SECURITY_LEVEL = 0;
    /**
     * setSecurityLevel and setEyesOpenSecurityLevel store any int as given; nothing in this class
     * clamps a value to this range.
     */
    public static final int MAX_SECURITY_LEVEL = 4;
    public static final int DEFAULT_SECURITY_LEVEL = 2;

    /// Security level
    protected int securityLevel = DEFAULT_SECURITY_LEVEL;
    /// Scoring method when combining face and voice results 
    protected int combinationMethod = 0;
    /// Run eyes open detection.
    protected boolean eyesOpenDetection = false;
    /// Set security level of Eyes Open.
    protected int eyesOpenSecurityLevel = DEFAULT_SECURITY_LEVEL;
    /// Set whether to run with follow target liveness challenge.
    protected boolean livenessChallenge = false;
    /// Set the number of liveness challenges to run before accepting the user.
    protected int numLivenessChallengeTargets = 3;

    /// \cond NO_EVENT EXCLUDE
    protected Object targetIcon;
    /**
     * Each icon is an Integer drawable resource id, a String package name, or null;
     * getIconDrawable picks the source by runtime type.
     */
    protected Object altAuthIcon;

    /**
     * Controls opacity of region outside face utilized for authentication.
     */
    protected TransparentFrameView.FrameTransparency faceTransparency = TransparentFrameView.FrameTransparency.CLEAR;
    /// \endcond

    /**
     * Set the security level.
     *
     * Possible levels are from 0 (low) to 4 (high). Default is 2 (normal).
     *
     * @param val Desired value for the security level.
     */
    public void setSecurityLevel(int val) {
        securityLevel = val;
    }

    /**
     * Gets the security level.
     *
     * @return Currently assigned value of security level
     * @see #setSecurityLevel(int)
     */
    public int getSecurityLevel() {
        return securityLevel;
    }

    /**
     * Sets the combination method for image+audio.
     *
     * Default is 0.
     *
     * @param val Desired value for the combination method.
     */
    public void setCombinationMethod(int val) {
        combinationMethod = val;
    }

    /**
     * Gets the combination method for image+audio.
     *
     * @return Currently assigned value of combination method.
     * @see #setCombinationMethod(int)
     */
    public int getCombinationMethod() {
        return combinationMethod;
    }

    /**
     * Enable eyes open detection.
     *
     * Default is false.
     *
     * @param val Desired value for eyes open detection.
     */
    public void setEyesOpenDetection(boolean val) {
        this.eyesOpenDetection = val;
    }

    /**
     * Gets enabled state for eyes open detection.
     *
     * @return Currently assigned value of eyes open detection enable flag.
     * @see #setEyesOpenDetection(boolean)
     */
    public boolean getEyesOpenDetection() {
        return eyesOpenDetection;
    }

    /**
     * Set the security level for eyes open detection.
     *
     * Possible values are from 0 (low) to 4 (high). Default is 2 (normal).
     *
     * @param val Desired value for eyes open security level.
     */
    public void setEyesOpenSecurityLevel(int val) {
        eyesOpenSecurityLevel = val;
    }

    /**
     * Gets the security level for eyes open.
     *
     * @return Currently assigned value of eyes open security level.
     * @see #setEyesOpenSecurityLevel(int)
     */
    public int getEyesOpenSecurityLevel() {
        return eyesOpenSecurityLevel;
    }

    /**
     * Run with FollowTarget liveness challenge.
     *
     * Default is false. Enabling it raises the timeout to 30 seconds.
     *
     * @param val Desired value for liveness challenge.
     */
    public void setLivenessChallenge(boolean val) {
        livenessChallenge = val;

        // Only enabling changes the timeout; disabling leaves it where it is. A later setTimeoutMS
        // call overrides the 30000 ms set here.
        if (val) {
            setTimeoutMS(30000);
        }
    }

    /**
     * Are we running with FollowTarget liveness challenge?
     *
     * @return Currently assigned value of liveness challenge.
     * @see #setLivenessChallenge(boolean)
     */
    public boolean getLivenessChallenge() {
        return livenessChallenge;
    }

    /**
     * Set the number of liveness challenge targets to present to the user.
     *
     * @param val Desired value for the number of targets.
     */
    public void setNumLivenessChallengeTargets(int val) {
        numLivenessChallengeTargets = val;
    }

    /**
     * Returns the number of liveness challenge targets that will be presented to the user.
     *
     * @return Currently assigned value of number of liveness challenge targets.
     */
    public int getNumLivenessChallengeTargets() {
        return numLivenessChallengeTargets;
    }

    /**
     * Sets the target face icon.
     *
     * Note: Parameter may be an integer resource identifier or a package name
     *
     * @param val Desired value for the target face icon.
     */
    public void setTargetIcon(Object val) {
        targetIcon = val;
    }

    /**
     * Returns the target face icon.
     *
     * @return Currently assigned value of target face icon.
     */
    public Object getTargetIcon() {
        return targetIcon;
    }

    /**
     * Sets the alternate authentication icon.
     *
     * Parameter may be an integer resource identifier or a package name
     *
     * @param val Desired value for the alternate authentication icon.
     */
    public void setAltAuthIcon(Object val) {
        altAuthIcon = val;
    }

    /**
     * Returns the alternate authentication icon.
     *
     * @return Currently assigned value of alternate authentication icon.
     */
    public Object getAltAuthIcon() {
        return altAuthIcon;
    }

    /**
     * Sets the frame transparency.
     *
     * Controls visibility of region outside face utilized for authentication.
     *
     * @param val Desired value for the frame transparency.
     * @see TransparentFrameView.FrameTransparency
     */
    public void setFaceTransparency(TransparentFrameView.FrameTransparency val) {
        faceTransparency = val;
    }

    /**
     * Returns the frame transparency.
     *
     * @return Currently assigned value of frame transparency.
     */
    public TransparentFrameView.FrameTransparency getFaceTransparency() {
        return faceTransparency;
    }

    /**
     * Constructs an AuthParams object with default values.
     *
     * @param ctx Context from calling activity or service.
     */
    public AuthParams(Context ctx) {
        super(ctx);
        // These assignments follow super(ctx), so they override any timeout, audio quality or
        // broadcast defaults the superclass sets.
        timeoutMS = 7000;
        audioQualityLevel = 0;
        broadcastName = DEFAULT_BROADCAST_NAME;
    }

    /** \cond NO_EVENT EXCLUDE */
    protected AuthParams(Parcel in) {
        // Fields are read in exactly the order writeToParcel writes them; reordering either side
        // corrupts every field after the change.
        super(in);
        securityLevel = in.readInt();
        combinationMethod = in.readInt();
        // readValue returns the Integer, String or null that writeValue stored, so getIconDrawable
        // still dispatches on the original type.
        targetIcon = in.readValue(getClass().getClassLoader());
        altAuthIcon = in.readValue(getClass().getClassLoader());
        // The ordinal is an index into values(), so both sides must share the same enum constant
        // order. An out-of-range value throws.
        faceTransparency = TransparentFrameView.FrameTransparency.values()[in.readInt()];
        // Booleans travel as ints: 1 means true, any other value false.
        livenessChallenge = in.readInt() == 1;
        numLivenessChallengeTargets = in.readInt();
        eyesOpenDetection = in.readInt() == 1;
        eyesOpenSecurityLevel = in.readInt();
    }

    @Override
    public MultiAuthenticator newRecognizer() {
        return new EncryptedMultiAuthenticator(encryptor);
    }

    @Override
    public MultiAuthenticator loadRecognizer(MultiAuthenticator authenticator) {
        // Model and enrollment data are loaded first; every setting below is applied to the loaded
        // authenticator.
        authenticator.load(getModelAssetsForModes(), enrollmentStore.getBytes());
        authenticator.setAuthStatePath(authStatePath.toString());
        authenticator.setLogPath(logDir.toString());
        authenticator.setSecurityLevel(securityLevel);
        authenticator.setCombinationMethod(combinationMethod);

        // The "phrase" entry is added only when a passphrase is set, before the configurable
        // metadata.
        if (passphrase != null) {
            authenticator.addMetadata(PASSPHRASE_FIELD_NAME, passphrase);
        }

        // set configurable metadata
        transferMetadata(authenticator);

        // mode 2: face
        if (usesMode(2)) {
            // Face settings are applied only when mode 2 is in use.
            authenticator.getFaceRecognizerState().setUseLiveness(liveness);
            authenticator.getFaceRecognizerState().setUseLivenessChallenge(livenessChallenge);
            authenticator.getFaceRecognizerState().setUseEyesOpen(eyesOpenDetection);
            authenticator.getFaceRecognizerState().setEyesOpenSecurityLevel(eyesOpenSecurityLevel);

            // With the challenge off, numLivenessChallengeTargets is never passed on, so its value
            // has no effect.
            if (livenessChallenge) {
                // only set this if liveness challenge is enabled
                authenticator.getFaceRecognizerState().getFaceLivenessChallengeState()
                        .setNumberChallengeTargets(numLivenessChallengeTargets);
            }
        }

        // mode 1: voice
        if (usesMode(1)) {
            // Auth sessions default this level to 0, unlike enrollment's 3.
            authenticator.getVoiceRecognizerState().setQualityCheckLevel(audioQualityLevel);
        }

        return authenticator;
    }

    @Override
    public MultiAuthenticator makeRecognizer() {
        // Each call builds and loads a new authenticator; no instance is reused.
        return loadRecognizer(newRecognizer());
    }

    public AuthSession makeRecognitionSession(CameraPreview preview) {
        List<RecognizerDataProvider> dataProviders = new ArrayList<RecognizerDataProvider>();
        // Providers are added image first, then audio. The preview is used for its Activity even
        // when face mode is off, so it must not be null.
        if (usesMode(2)) dataProviders.add(makeImageDataProvider(preview.getContext(), preview));
        if (usesMode(1)) dataProviders.add(makeAudioDataProvider());
        return new AuthSession(ContextUtils.getActivity(preview), this, dataProviders,
                makeTimeoutProvider(timeoutMS),
                makeForegroundExecutor(), getBackgroundExecutor());
    }

    /**
     * Loads drawable for an icon.
     *
     * @param ctx   Application context
     * @param icon  Integer resource id, string representing package name, or null
     *
     * @return  Requested or default icon
     */
    public Drawable getIconDrawable(Context ctx, Object icon) {
        // An Integer is a drawable resource, a String a package name. Any other value, including
        // null, falls back to the activity's own icon.
        if (icon instanceof Integer) {
            return ContextCompat.getDrawable(ctx, (Integer) icon);
        } else if (icon instanceof String) {
            return ContextUtils.getPackageIcon(ctx, (String)icon);
        } else {
            return ContextUtils.getActivityIcon(ContextUtils.getActivity(ctx));
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        // Write order must match the Parcel constructor field for field.
        dest.writeInt(securityLevel);
        dest.writeInt(combinationMethod);
        dest.writeValue(targetIcon);
        dest.writeValue(altAuthIcon);
        // faceTransparency must not be null here; its ordinal is written.
        dest.writeInt(faceTransparency.ordinal());
        // true is written as 1 and false as 0.
        dest.writeInt(livenessChallenge ? 1 : 0);
        dest.writeInt(numLivenessChallengeTargets);
        dest.writeInt(eyesOpenDetection ? 1 : 0);
        dest.writeInt(eyesOpenSecurityLevel);
    }

    public static final Parcelable.Creator<AuthParams> CREATOR
            = new Parcelable.Creator<AuthParams>() {
        public AuthParams createFromParcel(Parcel in) {
            return new AuthParams(in);
        }

        public AuthParams[] newArray(int size) {
            return new AuthParams[size];
        }
    };

    @Override
    public JSONObject toJSON() throws JSONException {
        JSONObject dest = super.toJSON();
        // Levels are stored as names, not ints; fromJSON converts them back with the matching smma
        // helpers.
        dest.put("securityLevel", smma.securityLevelToString(securityLevel));
        dest.put("combinationMethod", smma.combinationMethodToString(combinationMethod));
        // A null icon removes the key from the JSONObject, so fromJSON then keeps whatever icon is
        // already set.
        dest.put("targetIcon", targetIcon);
        dest.put("altAuthIcon", altAuthIcon);
        dest.put("faceTransparency", faceTransparency.toString());
        dest.put("livenessChallenge", livenessChallenge);
        dest.put("numLivenessChallengeTargets", numLivenessChallengeTargets);
        dest.put("eyesOpenDetection", eyesOpenDetection);
        dest.put("eyesOpenSecurityLevel", smma.securityLevelToString(eyesOpenSecurityLevel));
        return dest;
    }

    @Override
    public void fromJSON(JSONObject in) throws JSONException {
        super.fromJSON(in);
        // Each key is optional: a missing key leaves the current value, normally the constructor
        // default.
        if (in.has("securityLevel")) securityLevel = smma.securityLevelFromString(in.getString("securityLevel"));
        if (in.has("combinationMethod")) combinationMethod = smma.combinationMethodFromString(in.getString("combinationMethod"));
        if (in.has("targetIcon")) targetIcon = in.get("targetIcon");
        if (in.has("altAuthIcon")) altAuthIcon = in.get("altAuthIcon");
        // The name must match a FrameTransparency constant exactly, or valueOf throws
        // IllegalArgumentException.
        if (in.has("faceTransparency")) faceTransparency = TransparentFrameView.FrameTransparency.valueOf(
                in.getString("faceTransparency"));
        // This assigns the field directly, so unlike setLivenessChallenge(true) it does not raise
        // the timeout to 30000 ms.
        if (in.has("livenessChallenge")) livenessChallenge = in.getBoolean("livenessChallenge");
        if (in.has("numLivenessChallengeTargets")) numLivenessChallengeTargets = in.getInt("numLivenessChallengeTargets");
        if (in.has("eyesOpenDetection")) eyesOpenDetection = in.getBoolean("eyesOpenDetection");
        if (in.has("eyesOpenSecurityLevel")) eyesOpenSecurityLevel = smma.securityLevelFromString(in.getString("eyesOpenSecurityLevel"));
    }
}
