/*
 * Drives the x-biometricsauth component through ContainerHost, where each session fails with an
 * error whose description is REFUSED. start builds a host that denies the given permissions and,
 * on every event, records the screen shown, so a test can inspect the screen that was up when a
 * failure arrived. The tests cover enroll, refused permissions, authenticate, the authentication
 * screen started directly, its back key, and delete.
 */
package com.cydara.eva.bio.auth;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.view.KeyEvent;
import android.widget.TextView;

import androidx.appcompat.R;

import com.cydara.cueme.im.IMEvent;
import com.cydara.cueme.launcher.ApplicationContext;
import com.cydara.cueme.launcher.ContainerHost;
import com.cydara.eva.bio.auth.support.DirectAuthActivity;
import com.cydara.eva.bio.auth.support.DirectEnrollActivity;
import com.cydara.mmi.gui.Application;
import com.cydara.mmi.log.CuemeLogger;
import com.veldenia.smma.param.AuthParams;
import com.veldenia.smma.param.SmmaParams;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Set;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The engine stand-in's licence has expired: every session ends at its refusal.
 */
@RunWith(RobolectricTestRunner.class)
public class BiometricsAuthComponentTest {

  /**
   * Compared exactly with errorDescription, so it must match the component's text character for
   * character.
   */
  private static final String REFUSED =
      "java.lang.RuntimeException: The smma licence has expired (expiration 0): the engine refuses to load or start";

  private ContainerHost host;
  /** The screen shown when the last event came. */
  private volatile Activity screen;

  @After
  public void stop() {

    host.finish();
  }

  private void start(String... denied) {

    // Records the shown screen before the event is handled and stored.
    host = new ContainerHost(Set.of(denied)) {

      @Override
      public void onEvent(IMEvent event) {

        screen = Application.getDelegateContext();
        super.onEvent(event);
      }
    };
    // Drops events posted while the host started.
    host.events.clear();
  }

  private static File store(String name) throws Exception {

    // Writes a three-byte file under the default enroll path, so a test can check that enroll or
    // delete removes it.
    File file = new File(SmmaParams.getDefaultEnrollPath(RuntimeEnvironment.getApplication()), name);
    Files.write(file.toPath(), new byte[] {1, 2, 3});
    return file;
  }

  private static void assertError(int code, String message, String description, IMEvent event) {

    // optInt and optString give 0 and "" for a missing key, so an absent field fails as a mismatch
    // rather than an exception.
    JSONObject error = (JSONObject) event.getData();
    assertEquals(code, error.optInt("errorCode"));
    assertEquals(message, error.optString("errorMessage"));
    assertEquals(description, error.optString("errorDescription"));
  }

  @Test
  public void enrollAsksForPermissionsDeletesTheOldEnrollmentAndOpensTheScreen() throws Exception {

    start();
    File enrollment = store("enrollments");
    File media = store("enroll_media");
    // The camera permission is denied only in the shadow, so the request is still made and
    // recorded.
    shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA);

    host.send("x-biometricsauth", "enroll", "e1",
        "{\"passphrase\":\"open sesame\",\"enrollInstructionMessage\":\"Say it three times\"}");
    IMEvent failed = host.next("enrollFailed");

    // Both permissions are requested, camera first.
    assertArrayEquals(new String[] {Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO},
        shadowOf(host.launcher.get()).getLastRequestedPermission().requestedPermissions);
    // The old enrollment and its media are deleted before the engine refuses.
    assertFalse(enrollment.exists());
    assertFalse(media.exists());
    assertTrue(screen instanceof DirectEnrollActivity);
    assertEquals("Enrollment", ((TextView) screen.findViewById(R.id.lbltitle)).getText());
    assertEquals("Say it three times",
        ((TextView) screen.findViewById(R.id.lblInstruction)).getText());
    // The phrase counter is found under this id as the screen assigns it.
    assertEquals("0 phrases out of 3",
        ((TextView) screen.findViewById(R.string.abc_action_mode_done)).getText().toString());
    // The enroll failure carries no target, unlike the permission failure below.
    assertNull(failed.getTarget());
    assertError(1003, "enroll_error", REFUSED, failed);
    // ended, and no second failure when it goes
    assertTrue(screen.isFinishing());
    // Nothing else arrives within 1.5 s.
    assertNull(host.next(1500));
  }

  @Test
  public void refusedPermissionsFailEnrollAndAuthenticate() {

    // The host denies the camera, so neither request gets past the permission check.
    start(Manifest.permission.CAMERA);

    host.send("x-biometricsauth", "enroll", "e1", null);
    IMEvent enroll = host.next("enrollFailed");
    host.send("x-biometricsauth", "authenticate", "a1", null);
    IMEvent failure = host.next("authenticateFailure");
    IMEvent auth = host.next("authenticateFailed");

    assertEquals("e1", enroll.getTarget());
    assertEquals("a1", auth.getTarget());
    assertError(8888, "permission_error", "User denied requested permissions.", enroll);
    // authenticateFailure and authenticateFailed carry the same data, which lists each required
    // permission with its grant state.
    assertEquals(failure.getData(), auth.getData());
    JSONObject camera =
        ((JSONObject) auth.getData()).optJSONArray("requiredPermissions").optJSONObject(0);
    assertEquals(Manifest.permission.CAMERA, camera.optString("permission"));
    assertFalse(camera.optBoolean("isPermissionGranted", true));
    // No screen was started for either request.
    assertTrue(host.started.isEmpty());
  }

  @Test
  public void authenticateEndsAtTheEnrollmentCheck() {

    start();

    // Two events in this order; screen stays null because no screen was shown when they came.
    host.send("x-biometricsauth", "authenticate", "a1", "{\"timeout\":10000}");
    IMEvent failure = host.next(5000);
    IMEvent failed = host.next(5000);

    assertEquals("authenticateFailure", failure.getTypeStr());
    assertEquals("authenticateFailed", failed.getTypeStr());
    assertEquals("a1", failed.getTarget());
    assertError(1006, "user_not_enrolled", REFUSED, failed);
    assertNull(screen);
  }

  private void openAuthScreen() {

    start();
    // Starts DirectAuthActivity directly, with the parameters it reads from this map, rather than
    // through an authenticate message.
    HashMap<String, Object> params = new HashMap<>();
    params.put("IM_HANDLER", host.im());
    params.put("LOGGER", CuemeLogger.getLogger(BiometricsAuthComponent.LOGGER_NAME));
    params.put("AUTH_PARAMS", new AuthParams(Application.getContext()));
    params.put("CONFIGURATION", new JSONObject());

    new ApplicationContext(host.launcher.get())
        .startActivity("x-biometricsauth", DirectAuthActivity.class, null, params);
  }

  @Test
  public void theAuthenticationScreenEndsWhenTheSessionCannotStart() {

    openAuthScreen();
    IMEvent failure = host.next("authenticateFailure");
    IMEvent failed = host.next("authenticateFailed");

    assertTrue(screen instanceof DirectAuthActivity);
    // Both failure events carry the same data.
    assertEquals(failure.getData(), failed.getData());
    assertError(1006, "user_not_enrolled", REFUSED, failed);
    assertEquals("Authenticating",
        ((TextView) screen.findViewById(R.string.abc_action_mode_done)).getText().toString());
    // it ends about a second later, with no second failure
    assertNull(host.next(2000));
    // The screen is gone from the host's started list.
    assertTrue(host.started.isEmpty());
  }

  @Test
  public void theBackKeyCancelsTheAuthenticationScreenWithTheUserCancelCode() {

    openAuthScreen();
    host.next("authenticateFailed");
    // The screen is still open after the first failure, and its back key reports a second failure
    // with the cancel code.
    host.started.get(0).get().onKeyDown(KeyEvent.KEYCODE_BACK, null);

    assertError(1008, "user_canceled", "User canceled authentication.",
        host.next("authenticateFailed"));
  }

  @Test
  public void deleteRemovesTheEnrollmentAndItsMedia() throws Exception {

    start();
    File enrollment = store("enrollments");
    File media = store("enroll_media");

    // Both stored files are removed, and the success event carries the target and a fixed message.
    host.send("x-biometricsauth", "delete", "d1", null);
    IMEvent deleted = host.next("deleteSuccess");

    assertEquals("d1", deleted.getTarget());
    assertEquals("Successfully deleted.", deleted.getData());
    assertFalse(enrollment.exists());
    assertFalse(media.exists());
  }
}
