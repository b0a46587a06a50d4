/*
 * Runs the authentication screen end to end under Robolectric, with the front camera and
 * microphone from TestDevice. The engine refuses to load because its licence has expired, so each
 * session ends Aborted and the activity finishes with RESULT_CANCELED. With the identity pool
 * property set, a log file in the session's log directory is queued for upload with the app's
 * metadata, and a continue-upload start of DataLoggingService is recorded. Without a log file, no
 * service start is recorded. The tests poll the main looper because the session works on other
 * threads and posts back.
 */
package com.veldenia.smma.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.TextView;

import com.veldenia.datalogging.DataLoggingService;
import com.veldenia.smma.FaceRecognizerState;
import com.veldenia.smma.MultiAuthenticator;
import com.veldenia.smma.activity.RecognizerActivity;
import com.veldenia.smma.param.AuthParams;
import com.veldenia.smma.param.SmmaParams;
import com.veldenia.smma.result.RecognizerSessionResult;
import com.veldenia.smma.session.ExitReason;
import com.veldenia.smma.session.TestDevice;
import com.veldenia.vvutils.R;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class RecognizerScreenTest {

  /**
   * An app's authentication screen.
   */
  public static class AuthScreen extends RecognizerActivity<MultiAuthenticator, AuthParams> {

    @Override
    protected void onCreate(Bundle savedInstanceState) {

      // The theme has to be set before super.onCreate so it is in place when the screen's layout
      // is inflated.
      setTheme(R.style.Theme_AppCompat_Light_NoActionBar);
      super.onCreate(savedInstanceState);
    }

    @Override
    protected int getLayoutId() {

      return R.layout.recognizer_activity;
    }
  }

  private final Application app = RuntimeEnvironment.getApplication();
  private final File logDir = new File(app.getCacheDir(), "smmaLogs");
  private ActivityController<AuthScreen> controller;

  @Before
  public void device() {

    // Registers the front camera and the microphone source that clear removes again.
    TestDevice.setUp();
    // data logging on
    System.setProperty("datalogging.identitypool", "us-east-1:pool");
    // one process, one application: no broadcast manager of an earlier test's
    ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
  }

  @After
  public void clear() {

    // controller is set by start(), which every test calls. The activity is taken through its
    // remaining lifecycle so the session lets go of its devices before the next test.
    controller.pause().stop().destroy();
    System.clearProperty("datalogging.identitypool");
    ShadowAudioRecord.clearSource();
    ShadowCamera.clearCameraInfo();
  }

  /**
   * Unlike the wait in the data logging test, this runs every due main looper task without moving
   * the clock. One last idle after the loop runs whatever the final background step posted.
   */
  private static void idleUntil(BooleanSupplier done) throws InterruptedException {

    long end = System.currentTimeMillis() + 10000;
    while (!done.getAsBoolean() && System.currentTimeMillis() < end) {

      shadowOf(Looper.getMainLooper()).idle();
      Thread.sleep(5);
    }
    shadowOf(Looper.getMainLooper()).idle();
  }

  private AuthScreen start() {

    AuthParams params = new AuthParams(app);
    // Modes 3 asks for face and voice, so two permissions are requested below; SmmaParamsTest
    // shows 3 written as FaceVoice.
    params.setModes(3);
    // The session takes its log files from this directory; the first test writes auth-1.json into
    // it before starting.
    params.setLogDir(logDir);
    controller = Robolectric.buildActivity(AuthScreen.class,
        new Intent(app, AuthScreen.class).putExtra(SmmaParams.FIELD_NAME, params)).setup();
    return controller.get();
  }

  @Test
  public void authScreenRunsUpToTheLicenceRefusalAndFinishesWithItsResult() throws Exception {

    // the log the engine keeps
    FileUtils.writeStringToFile(new File(logDir, "auth-1.json"), "{\"session\":1}", StandardCharsets.UTF_8);
    AuthScreen screen = start();

    // the session asks for the camera and the microphone; the answer lets it go on
    idleUntil(() -> shadowOf(screen).getLastRequestedPermission() != null);
    ShadowActivity.PermissionsRequest asked = shadowOf(screen).getLastRequestedPermission();
    assertEquals(2, asked.requestedPermissions.length);
    // The permissions are granted on the shadow before the result is delivered. Any permission
    // check the session makes in its callback then sees them as granted.
    shadowOf(screen.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
    screen.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
        new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
    idleUntil(screen::isFinishing);

    assertTrue(screen.isFinishing());
    // The licence refusal gives RESULT_CANCELED; the reason travels in the result parcel.
    assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());
    RecognizerSessionResult<?, ?> result = shadowOf(screen).getResultIntent()
        .getParcelableExtra(RecognizerSessionResult.FIELD_NAME);
    assertEquals(ExitReason.Aborted, result.getExitReason());
    RecognizerFragment<?, ?> fragment = screen.getRecognizerFragment();
    assertTrue(fragment.session.getLastException().getMessage().contains("licence has expired"));

    // the session's log was queued for upload, with the app's details
    File queued = new File(DataLoggingService.getQueuesDir(app), "authLogs/auth-1.json/auth-1.json");
    // Queuing finishes off the main thread, so the test waits for the file itself instead of
    // asserting at once.
    idleUntil(queued::isFile);
    // The queued copy contains an appMetadata key that the written log lacked, so the file is
    // rewritten on its way into the queue.
    assertTrue(FileUtils.readFileToString(queued, StandardCharsets.UTF_8).contains("\"appMetadata\""));
    Intent upload = shadowOf(app).getNextStartedService();
    assertNotNull(upload);
    // The recorded start carries ACTION_CONTINUE_UPLOAD, the same kind of intent
    // DataLoggingServiceTest feeds to its service.
    assertEquals(DataLoggingService.ACTION_CONTINUE_UPLOAD, upload.getAction());

    // the feedback view on the screen shows what the session reports
    fragment.session.onFaceStateUpdated(new FaceRecognizerState(0, false) {
      @Override
      public int getLightStatus() {

        return 1;
      }
    });
    // Light status 1 maps to the too-dark message, as AVFeedbackTest also shows.
    assertEquals(screen.getString(R.string.feedback_too_dark),
        ((TextView) screen.findViewById(R.id.feedback_error_msg)).getText().toString());
  }

  @Test
  public void sessionWithoutALogQueuesNothing() throws Exception {

    // Granted before start, so the session has no permission to ask for and goes straight on to
    // the refused load.
    shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
    AuthScreen screen = start();
    idleUntil(screen::isFinishing);

    assertTrue(screen.isFinishing());
    assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());
    // logDir holds no file in this test, so nothing is queued and no service start is recorded.
    assertNull(shadowOf(app).getNextStartedService());
  }
}
