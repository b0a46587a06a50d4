/*
 * Drives AuthSession and EnrollSession directly, without a screen, against TestDevice's front
 * camera and microphone. A Listener records each callback as a string, so the order of states is
 * checked in one assertion. A CameraPreview subclass collects each camera the session hands it.
 * The engine's licence has expired, so each session ends Aborted with no recognizer loaded, which
 * is why the recorded recognizer is null. The tests check that the camera is released, that a
 * result broadcast is sent, that states run on a given executor, and that a refused permission
 * pauses and then stops the session without a camera.
 */
package com.veldenia.smma.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Camera;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.veldenia.smma.MultiAuthenticator;
import com.veldenia.smma.MultiEnroller;
import com.veldenia.smma.MultiRecognizer;
import com.veldenia.smma.param.AuthParams;
import com.veldenia.smma.param.EnrollParams;
import com.veldenia.smma.param.SmmaParams;
import com.veldenia.smma.result.RecognizerSessionResult;
import com.veldenia.smma.session.state.Stopped;
import com.veldenia.video.CameraPreview;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowCamera;

@RunWith(RobolectricTestRunner.class)
public class RecognizerSessionTest {

  private Activity activity;
  private final List<Camera> cameras = new ArrayList<>();
  private final List<Intent> broadcasts = new ArrayList<>();

  /**
   * Records what a listener hears, with the thread it heard it on.
   */
  private static class Listener<T extends MultiRecognizer, P extends SmmaParams<T>>
      implements RecognizerSession.RecognitionSessionListener<T, P> {

    /**
     * Synchronized because callbacks may come on the session's threads while the test thread reads
     * the list through toString().
     */
    final List<String> heard = Collections.synchronizedList(new ArrayList<String>());
    /**
     * Volatile so the polling loop in sessionWorksOnTheExecutorItIsGiven sees the write made on
     * the executor thread.
     */
    volatile Thread finishedOn;

    public void onRecognitionSessionInit(P params) {

      heard.add("init");
    }

    public void onRecognitionSessionLoaded(P params, T recognizer) {

      heard.add("loaded");
    }

    public void onRecognitionSessionStarted(P params, T recognizer) {

      heard.add("started");
    }

    public void onRecognitionSessionPaused() {

      heard.add("paused");
    }

    public void onRegeneration() {

      heard.add("regeneration");
    }

    public void onRecognitionSessionFinished(ExitReason reason, T recognizer) {

      // The recognizer is part of the entry, so a session that never loaded one records finished
      // Aborted null.
      heard.add("finished " + reason + " " + recognizer);
      finishedOn = Thread.currentThread();
    }
  }

  @Before
  public void device() {

    TestDevice.setUp();
    activity = Robolectric.buildActivity(Activity.class).setup().get();
    // Collects every intent sent under the default broadcast name, so the test can count the
    // session result broadcasts.
    LocalBroadcastManager.getInstance(activity).registerReceiver(new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {

        broadcasts.add(intent);
      }
    }, new IntentFilter(AuthParams.DEFAULT_BROADCAST_NAME));
  }

  @After
  public void clear() {

    ShadowAudioRecord.clearSource();
    ShadowCamera.clearCameraInfo();
  }

  private CameraPreview preview() {

    // Only non-null cameras are recorded, so the list counts the cameras the session actually
    // handed to the preview.
    return new CameraPreview(activity, null) {
      @Override
      public void setCamera(Camera camera, Camera.CameraInfo info) {

        if (camera != null) {

          cameras.add(camera);
        }
        super.setCamera(camera, info);
      }
    };
  }

  /**
   * Matches against the whole list's toString, so finished matches the entry finished Aborted
   * null.
   */
  private static void idleUntil(Listener<?, ?> listener, String heard) throws InterruptedException {

    long end = System.currentTimeMillis() + 10000;
    while (!listener.heard.toString().contains(heard) && System.currentTimeMillis() < end) {

      shadowOf(Looper.getMainLooper()).idle();
      Thread.sleep(5);
    }
    shadowOf(Looper.getMainLooper()).idle();
  }

  @Test
  public void authSessionRunsItsStatesUpToTheLicenceRefusal() throws Exception {

    shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
    AuthParams params = new AuthParams(activity);
    params.setModes(3);
    AuthSession session = params.makeRecognitionSession(preview());
    // Modes 3 gives two data providers, one for face and one for voice.
    assertEquals(2, session.getDataProviders().size());
    Listener<MultiAuthenticator, AuthParams> listener = new Listener<>();
    session.addListener(listener);

    session.start();
    idleUntil(listener, "finished");

    // init, devices started beside the refused load, devices stopped, finished
    assertEquals("[init, finished Aborted null]", listener.heard.toString());
    assertTrue(session.getLastException().getMessage().contains("licence has expired"));
    assertTrue(session.getCurrentState() instanceof Stopped);
    assertEquals(ExitReason.Aborted, session.getSessionResult().getExitReason());
    // One camera reached the preview and was released, so the devices started even though loading
    // was refused.
    assertEquals(1, cameras.size());
    assertTrue(shadowOf(cameras.get(0)).isReleased());
    // Exactly one result broadcast, carrying the same Aborted reason as getSessionResult().
    assertEquals(1, broadcasts.size());
    RecognizerSessionResult<?, ?> result = broadcasts.get(0).getParcelableExtra(RecognizerSessionResult.FIELD_NAME);
    assertEquals(ExitReason.Aborted, result.getExitReason());
  }

  @Test
  public void sessionWorksOnTheExecutorItIsGiven() throws Exception {

    EnrollParams params = new EnrollParams(activity);
    ExecutorService executor = Executors.newSingleThreadExecutor();
    // Built with the constructor directly so the session gets a single-thread executor for its
    // states.
    EnrollSession session = new EnrollSession(activity, params, Collections.emptyList(), null, null, executor, null);
    Listener<MultiEnroller, EnrollParams> listener = new Listener<>();
    session.addListener(listener);

    // the main thread is not idled: every state runs on the given executor
    session.start();
    long end = System.currentTimeMillis() + 10000;
    // Waits on finishedOn without idling the main looper, so a state posted to the main thread
    // would never run and the loop would time out.
    while (listener.finishedOn == null && System.currentTimeMillis() < end) {

      Thread.sleep(5);
    }
    // shutdown followed by awaitTermination checks that no task is still running on the executor
    // once the session has finished.
    executor.shutdown();
    assertTrue(executor.awaitTermination(1, TimeUnit.SECONDS));

    assertEquals("[init, finished Aborted null]", listener.heard.toString());
    // The finish callback must have come on the executor's thread, not on the main looper's.
    assertFalse(Looper.getMainLooper().getThread() == listener.finishedOn);
    assertTrue(session.getLastException().getMessage().contains("licence has expired"));
  }

  @Test
  public void refusedPermissionLeavesTheCameraClosed() throws Exception {

    AuthParams params = new AuthParams(activity);
    // Modes 2 needs only the camera, and this test never grants it.
    params.setModes(2);
    AuthSession session = params.makeRecognitionSession(preview());
    Listener<MultiAuthenticator, AuthParams> listener = new Listener<>();
    session.addListener(listener);

    session.start();
    // The session pauses while it waits for the answer to its permission request.
    idleUntil(listener, "paused");
    assertTrue(session.isPaused());
    assertEquals(Collections.singletonList(Manifest.permission.CAMERA),
        Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions));
    // the answer came: still refused, so the camera is never opened
    session.unPause();
    idleUntil(listener, "finished");

    // paused comes between init and finished because the session waited for the permission answer
    // before stopping.
    assertEquals("[init, paused, finished Aborted null]", listener.heard.toString());
    assertTrue(session.getCurrentState() instanceof Stopped);
    // No camera reached the preview, because permission was never granted.
    assertTrue(cameras.isEmpty());
  }
}
