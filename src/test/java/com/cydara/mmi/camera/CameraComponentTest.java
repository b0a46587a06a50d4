/*
 * Drives the x-camera component through a ContainerHost under Robolectric. Each test sends a
 * request with send, waits with shown until the capture screen is up, and presses views by name
 * with click. It then reads the component's answers in arrival order with next, which returns null
 * when nothing arrives in time. A fresh host is built before each test and finished after it, and
 * its event queue is cleared so that stale events are not read. The tests cover picture and video
 * captures, setting checks, camera-lock sharing with another provider, device listing, permission
 * refusal and lifecycle pauses.
 */
package com.cydara.mmi.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.os.Bundle;

import com.cydara.cueme.im.IMEvent;
import com.cydara.cueme.launcher.ContainerHost;
import com.cydara.cueme.platform.InvalidLockException;
import com.cydara.cueme.platform.camera.CameraActivity;
import com.cydara.cueme.platform.camera.CameraProvider;
import com.cydara.cueme.platform.camera.VideoRecorderActivity;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Set;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CameraComponentTest {

  /**
   * Rebuilt for every test; refusedCameraPermissionIsThe8888Error finishes it and swaps in a host
   * built with the CAMERA permission set, which that test expects to be refused.
   */
  private ContainerHost host;

  @Before
  public void start() {

    host = new ContainerHost();
    host.events.clear();
  }

  @After
  public void stop() {

    host.finish();
  }

  /**
   * Clears the queue before sending so that the returned event belongs to this request, then waits
   * up to 3000 ms; on timeout it returns null, and assertEvent then fails with "expected <type>".
   */
  private IMEvent ask(String type, String target, String data) {

    host.events.clear();
    assertTrue(host.send("x-camera", type, target, data));
    return host.next(3000);
  }

  /**
   * Compares type, target and data with equals, so passing null for target or data requires the
   * event to carry none.
   */
  private static void assertEvent(String type, String target, Object data, IMEvent event) {

    assertNotNull("expected " + type, event);
    assertEquals(type, event.getTypeStr());
    assertEquals(target, event.getTarget());
    assertEquals(data, event.getData());
  }

  /**
   * Waits until the capture screen is shown with its preview running.
   */
  private void shown(Class<? extends Activity> screen) {

    // Polls in 100 ms steps for up to 5 s and looks only at the first started activity; the final
    // 300 ms settle gives the preview time to run before a test clicks.
    long end = System.currentTimeMillis() + 5000;

    while (host.started.isEmpty() || !screen.isInstance(host.started.get(0).get())) {

      host.settle(100);
      assertTrue("no " + screen.getSimpleName(), System.currentTimeMillis() < end);
    }

    host.settle(300);
  }

  private void click(String view) {

    assertTrue(view, host.click(view));
  }

  @Test
  public void pictureComesBackAsTheJpegOfTheRequestedSize() throws Exception {

    // Camera 0 at 640x480: the answer is a completion event for p1, followed by an ImageData event
    // whose data is the JPEG bytes decoded below.
    host.send("x-camera", "startPictureCapture", "p1",
        "{\"cameraId\":\"0\",\"pictureSize\":{\"width\":640,\"height\":480}}");
    shown(CameraActivity.class);
    click("shutterIcon");

    assertEvent("onPictureCaptureComplete", "p1", null, host.next(3000));
    IMEvent image = host.next(1000);
    assertEquals("ImageData", image.getTypeStr());
    BufferedImage jpeg = ImageIO.read(new ByteArrayInputStream((byte[]) image.getData()));
    assertEquals(640, jpeg.getWidth());
    assertEquals(480, jpeg.getHeight());

    // The locks are free again: the next capture opens its screen.
    host.send("x-camera", "startPictureCapture", "p2", null);
    shown(CameraActivity.class);
  }

  @Test
  public void pictureWithoutASizeIsTheCameraSizeThatCoversThePortraitScreen() throws Exception {

    host.send("x-camera", "startPictureCapture", "p1", null);
    shown(CameraActivity.class);
    click("shutterIcon");

    // 640x480, turned upright for the portrait screen
    assertEvent("onPictureCaptureComplete", "p1", null, host.next(3000));
    // The event right after the completion event is the ImageData carrying the JPEG.
    BufferedImage jpeg = ImageIO.read(new ByteArrayInputStream((byte[]) host.next(1000).getData()));
    assertEquals(480, jpeg.getWidth());
    assertEquals(640, jpeg.getHeight());
  }

  @Test
  public void secondCaptureWhileOneRunsIsRefusedAndTheFirstGoesOn() {

    host.send("x-camera", "startPictureCapture", "p1", null);
    shown(CameraActivity.class);

    // A start request while p1's screen is open fails with no target and no data, and the open
    // capture still completes on the shutter click.
    assertEvent("onPictureCaptureFail", null, null, ask("startPictureCapture", "p2", null));
    click("shutterIcon");
    assertEvent("onPictureCaptureComplete", "p1", null, host.next(3000));
  }

  @Test
  public void closeAndInfoEndTheCaptureAsFailures() {

    host.send("x-camera", "startPictureCapture", "p1", null);
    shown(CameraActivity.class);
    // The view named inkcanvas_preview acts as the info button: it first reports a UIEvent for
    // infoButton, then fails p1; image_logo closes the screen as a failure.
    click("inkcanvas_preview");

    assertEvent("UIEvent", "infoButton", "infoButton clicked", host.next(3000));
    assertEvent("onPictureCaptureFail", "p1", null, host.next(1000));

    host.send("x-camera", "startPictureCapture", "p2", null);
    shown(CameraActivity.class);
    click("image_logo");

    assertEvent("onPictureCaptureFail", "p2", null, host.next(3000));
  }

  @Test
  public void closeButtonWithTextAndNoIconEndsTheCapture() {

    host.send("x-camera", "startPictureCapture", "p1",
        "{\"toolbar\":{\"closeButton\":{\"text\":\"Done\"}}}");
    shown(CameraActivity.class);
    // With only text configured for the close button, the button is found by its text "Done".
    click("Done");

    assertEvent("onPictureCaptureFail", "p1", null, host.next(3000));
  }

  @Test
  public void cameraLockIsHeldForTheWholeCaptureAgainstOtherProviders() throws Exception {

    // A provider for x-barcode shares the camera lock with x-camera.
    CameraProvider other = ContainerHost.otherCameraUser("x-barcode");
    host.send("x-camera", "startPictureCapture", "p1", null);
    shown(CameraActivity.class);

    // While the capture screen is open, the other provider gets no lock.
    assertNull(other.acquireLock());
    click("image_logo");
    assertEvent("onPictureCaptureFail", "p1", null, host.next(3000));

    // After the failed capture the lock is free; while the other provider holds it, a new x-camera
    // start fails without a target.
    Object lock = other.acquireLock();
    assertNotNull(lock);
    assertEvent("onPictureCaptureFail", null, null, ask("startPictureCapture", "p2", null));

    try {

      // Releasing with an object that is not the lock throws InvalidLockException; the catch then
      // hands back the real lock.
      other.releaseLock(new Object());
      fail("lock accepted");

    } catch (InvalidLockException e) {

      other.releaseLock(lock);
    }
  }

  @Test
  public void settingsTheCameraLacksAreRefused() {

    // Each setting is refused before any screen opens, with a message that names it: camera 7 does
    // not exist, quality 5 does not exist on camera 0, 123x45 is not a size of camera 1, and torch
    // is not a video flash mode of camera 0.
    assertEvent("onPictureCaptureFail", null, "Invalid Camera Id.",
        ask("startPictureCapture", "p", "{\"cameraId\":\"7\"}"));
    assertEvent("onPictureCaptureFail", null, "Invalid quality for choosen Camera.",
        ask("startPictureCapture", "p", "{\"cameraId\":\"0\",\"quality\":5}"));
    assertEvent("onPictureCaptureFail", null, "Invalid Picture Size for choosen Camera.",
        ask("startPictureCapture", "p", "{\"cameraId\":\"1\",\"pictureSize\":{\"width\":123,"
            + "\"height\":45}}"));
    assertEvent("onVideoCaptureFail", null, "Invalid Flash Mode for choosen Camera.",
        ask("startVideoCapture", "v", "{\"cameraId\":\"0\",\"flashMode\":\"torch\"}"));
  }

  @Test
  public void videoIsRecordedIntoTheProposedFolder() throws Exception {

    // The app cache folder is passed as proposedFileName, and the recorded file must sit directly
    // inside it.
    File folder = RuntimeEnvironment.getApplication().getCacheDir();
    host.send("x-camera", "startVideoCapture", "v1",
        "{\"cameraId\":\"1\",\"proposedFileName\":\"" + folder + "\"}");
    shown(VideoRecorderActivity.class);
    // Zoom first, then the shutter twice with 300 ms between the clicks to start and stop
    // recording, then exit.
    click("zoomIn");
    click("shutterIcon");
    host.settle(300);
    click("shutterIcon");
    click("exitIcon");

    assertEvent("onVideoCaptureComplete", null, null, host.next(3000));
    IMEvent video = host.next(1000);
    assertEquals("VideoFile", video.getTypeStr());
    File file = new File((String) video.getData());
    assertEquals(folder, file.getParentFile());
    // Bytes 4 to 7 of an ISO base media (MP4-family) file hold the box type "ftyp", which shows a
    // real recording was written.
    assertEquals("ftyp", new String(Files.readAllBytes(file.toPath()), 4, 4, "US-ASCII"));
  }

  @Test
  public void videoScreenClosedWithoutRecordingIsNotRecorded() {

    host.send("x-camera", "startVideoCapture", "v1", null);
    shown(VideoRecorderActivity.class);
    click("exitIcon");

    // Leaving the screen without starting a recording fails with the text "Not recorded".
    assertEvent("onVideoCaptureFail", null, "Not recorded", host.next(3000));
  }

  @Test
  public void cameraDevicesByFacing() throws Exception {

    // The FRONT filter yields the single device with id 1, and no filter yields both devices.
    IMEvent event = ask("getCameraDevices", "d", "FRONT");

    assertEquals("cameraDevices", event.getTypeStr());
    JSONArray devices = (JSONArray) event.getData();
    assertEquals(1, devices.length());
    assertEquals(1, devices.getJSONObject(0).getInt("cameraId"));
    assertEquals(2, ((JSONArray) ask("getCameraDevices", "d", null).getData()).length());
  }

  @Test
  public void refusedCameraPermissionIsThe8888Error() throws Exception {

    // The old host is finished before the permission-refusing one is made, and the new queue is
    // cleared.
    host.finish();
    host = new ContainerHost(Set.of("android.permission.CAMERA"));
    host.events.clear();

    IMEvent event = ask("getCameraDevices", "d", null);

    assertEquals("getCameraDevicesFail", event.getTypeStr());
    assertEquals("d", event.getTarget());
    JSONObject error = (JSONObject) event.getData();
    assertEquals(8888, error.getInt("errorCode"));
    assertEquals("android.permission.CAMERA",
        error.getJSONArray("requiredPermissions").getJSONObject(0).getString("permission"));
  }

  @Test
  public void backgroundAbortsTheCaptureOnceAndForegroundStartsItOnceAgain() {

    host.send("x-camera", "startPictureCapture", "p1", null);
    shown(CameraActivity.class);
    // Pausing the launcher aborts the capture with one untargeted event; no second event follows
    // within 1 s, and the screen is gone.
    host.launcher.pause();

    assertEvent("onPictureCaptureAborted", null, null, host.next("onPictureCaptureAborted"));
    assertNull(host.next(1000));
    assertTrue(host.started.isEmpty());

    // Resuming reopens exactly one screen; after the shutter click, one completion and one
    // ImageData arrive and then nothing for 1.5 s.
    host.launcher.resume();
    shown(CameraActivity.class);
    assertEquals(1, host.started.size());
    click("shutterIcon");

    assertEvent("onPictureCaptureComplete", null, null, host.next("onPictureCaptureComplete"));
    assertEquals("ImageData", host.next(1000).getTypeStr());
    assertNull(host.next(1500));
  }

  @Test
  public void eventsAreHandledAgainAfterTheStateWasSavedAndRestored() {

    // Runs a full pause, stop and state save, then a restart through resume; the ask below shows
    // the component still answers afterwards.
    host.launcher.pause().stop().saveInstanceState(new Bundle());
    host.launcher.restart().start().resume();

    assertEquals("cameraDevices", ask("getCameraDevices", "d", null).getTypeStr());
  }
}
