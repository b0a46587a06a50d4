/*
 * Checks that AuthParams and EnrollParams keep their settings through JSON and through a Parcel.
 * authParams calls most setters with values unlike each other. assertSameAuth compares the whole
 * JSON output and some typed getters, so a field dropped by either path is caught. EnrollParams is
 * also checked for its media store, whether it comes back from JSON or from a parcel.
 */
package com.veldenia.smma.param;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Parcel;

import com.cydara.cueme.launcher.ContainerHost;
import com.veldenia.encryptor.SimpleAesEncryptor;
import com.veldenia.smma.enrollment.FileEnrollmentStore;
import com.veldenia.smma.view.TransparentFrameView;

import java.io.File;
import java.util.Collections;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SmmaParamsTest {

  private final Context app = RuntimeEnvironment.getApplication();

  @Before
  public void device() {

    // Runs before each test, as TestDevice.setUp does for the session tests.
    ContainerHost.useMachineAbi();
  }

  private AuthParams authParams() {

    AuthParams params = new AuthParams(app);
    params.setModes(3);
    params.setModelAssets(new String[] { "smma/model/face-1.bin", "smma/model/voice-1.bin" });
    params.setSecurityLevel(4);
    params.setCombinationMethod(2);
    params.setEyesOpenSecurityLevel(1);
    params.setLivenessChallenge(true);
    params.setNumLivenessChallengeTargets(5);
    params.setFaceTransparency(TransparentFrameView.FrameTransparency.OBSCURED);
    params.setPassphrase("open sesame");
    params.setLiveness(true);
    params.setMetadata(Collections.singletonMap("site", "north"));
    params.setEnrollmentStore(new FileEnrollmentStore(new File(app.getFilesDir(), "e")));
    params.setTargetIcon(7);
    return params;
  }

  private static void assertSameAuth(AuthParams expected, AuthParams actual) throws Exception {

    // Equal toJSON strings cover every field the JSON carries. The getters below also check that
    // typed values, such as the enum and the store's class, come back.
    assertEquals(expected.toJSON().toString(), actual.toJSON().toString());
    assertEquals(3, actual.getModes());
    assertEquals(4, actual.getSecurityLevel());
    assertEquals(2, actual.getCombinationMethod());
    assertEquals(TransparentFrameView.FrameTransparency.OBSCURED, actual.getFaceTransparency());
    assertEquals("north", actual.getMetadata().get("site"));
    // The expected file is built from the original store's toString(), which
    // FileEnrollmentStoreTest shows is its path.
    assertEquals(new File(expected.getEnrollmentStore().toString()),
        ((FileEnrollmentStore) actual.getEnrollmentStore()).getFile());
  }

  @Test
  public void authParamsThroughJson() throws Exception {

    AuthParams params = authParams();
    JSONObject json = params.toJSON();
    // Modes 3 is written as the name FaceVoice, not as the number.
    assertEquals("FaceVoice", json.getString("modes"));

    AuthParams copy = new AuthParams(app);
    // The JSON is parsed again from its string, so the copy shares no objects with the original.
    copy.fromJSON(new JSONObject(json.toString()));
    assertSameAuth(params, copy);
    assertEquals(5, copy.getNumLivenessChallengeTargets());
  }

  @Test
  public void authParamsThroughAParcel() throws Exception {

    AuthParams params = authParams();
    // An encryptor is set only in the parcel test. The copy must rebuild the same class with the
    // same key alias.
    params.setEncryptor(new SimpleAesEncryptor("enrollments", app.getFilesDir()));
    Parcel parcel = Parcel.obtain();
    parcel.writeParcelable(params, 0);
    parcel.setDataPosition(0);
    AuthParams copy = parcel.readParcelable(getClass().getClassLoader());
    parcel.recycle();

    assertSameAuth(params, copy);
    // Target icon and liveness challenge are checked only on the parcel path.
    assertEquals(7, copy.getTargetIcon());
    assertTrue(copy.getLivenessChallenge());
    assertEquals(SimpleAesEncryptor.class, copy.getEncryptor().getClass());
    assertEquals("enrollments", copy.getEncryptor().getKeyAlias());
  }

  @Test
  public void enrollParamsThroughAParcelAndJson() throws Exception {

    EnrollParams params = new EnrollParams(app);
    params.setUserId("user01");
    params.setModes(2);

    Parcel parcel = Parcel.obtain();
    parcel.writeParcelable(params, 0);
    parcel.setDataPosition(0);
    EnrollParams copy = parcel.readParcelable(getClass().getClassLoader());
    parcel.recycle();
    // The whole params are compared through toString().
    assertEquals(params.toString(), copy.toString());
    assertEquals(params.getMediaStore().toString(), copy.getMediaStore().toString());

    EnrollParams fromJson = new EnrollParams(app);
    // The media store is cleared first, so a matching store afterwards must come from fromJSON
    // rather than from the constructor.
    fromJson.setMediaStore(null);
    fromJson.fromJSON(params.toJSON());
    assertEquals("user01", fromJson.getUserId());
    assertEquals(2, fromJson.getModes());
    // The timeout was never set, so 30000 is the default and fromJSON must keep it.
    assertEquals(30000, fromJson.getTimeoutMS());
    assertEquals(params.getMediaStore().toString(), fromJson.getMediaStore().toString());
  }
}
