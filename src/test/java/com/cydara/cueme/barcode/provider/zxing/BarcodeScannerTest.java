/*
 * Drives the barcode component end to end through ContainerHost. Each scene test draws a code with
 * ZXing's writer into a 640x480 PNG, points the "camera.scene" property at it, sends "x-barcode"
 * messages and waits for the events the component posts back. The helper shown polls until a
 * CaptureActivity has a preview handler, readsNothingFor lets the host run and then checks that no
 * barcode event came, and decode reads a returned JPEG back with ZXing's reader. Every test sets
 * host, either through start or by building one directly, because stop finishes it after each
 * test.
 */
package com.cydara.cueme.barcode.provider.zxing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Activity;
import android.view.KeyEvent;

import com.cydara.cueme.im.IMEvent;
import com.cydara.cueme.launcher.ContainerHost;
import com.cydara.cueme.platform.camera.CameraProvider;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.HybridBinarizer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.Base64;
import java.util.Map;
import java.util.Set;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/**
 * The barcode component as the container starts it: its scanner reads the codes that ZXing's
 * writer drew into the scene the cameras look at.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BarcodeScannerTest {

  /**
   * The texts the drawn codes carry; the tests compare decoded results against them exactly.
   */
  private static final String QR = "POLICY-12345";
  private static final String EAN = "5901234123457";

  /**
   * Built anew by each test and finished in stop.
   */
  private ContainerHost host;

  @After
  public void stop() {

    // The property is JVM-wide, so clearing it keeps a later test that builds its host directly
    // from reading this test's scene.
    System.clearProperty("camera.scene");
    host.finish();
  }

  /**
   * Starts the container; the cameras look at a white 640x480 scene with the code drawn at (x, y),
   * its rows and columns swapped when turned (so that a sensor mounted at 90 degrees sees a 1D
   * code's bars upright).
   */
  private void start(BarcodeFormat format, String text, int width, int height, int x, int y,
      boolean turned) throws Exception {

    // The MARGIN hint keeps the quiet zone to one module, so the code fills nearly all of the
    // requested width x height.
    BitMatrix code = new MultiFormatWriter().encode(text, format, width, height,
        Map.of(EncodeHintType.MARGIN, 1));
    // TYPE_INT_RGB starts black, so every pixel is painted white first; index i maps to column i %
    // 640 and row i / 640, e.g. i = 641 gives (1, 1).
    BufferedImage scene = new BufferedImage(640, 480, BufferedImage.TYPE_INT_RGB);

    for (int i = 0; i < 640 * 480; i++) {

      scene.setRGB(i % 640, i / 640, 0xffffff);
    }

    for (int r = 0; r < code.getHeight(); r++) {

      for (int c = 0; c < code.getWidth(); c++) {

        // Pixel (c, r) of the code lands at (x + c, y + r), or at (x + r, y + c) when turned. For
        // the EAN test (400x100 at 270, 40, turned) the bars cover columns 270..369 and rows
        // 40..439, inside the 640x480 scene.
        scene.setRGB(x + (turned ? r : c), y + (turned ? c : r), code.get(c, r) ? 0 : 0xffffff);
      }
    }

    // PNG is lossless, so the frames hold exactly the pixels drawn here.
    File file = new File("target/scene-" + text + ".png");
    ImageIO.write(scene, "png", file);
    System.setProperty("camera.scene", file.getPath());
    // The host is built only after the property is set, so its cameras read this scene; clearing
    // events leaves next to see only replies to this test's messages.
    host = new ContainerHost();
    host.events.clear();
  }

  private void send(String type, String target, String data) {

    // Fails at once if the host does not accept the message for the "x-barcode" component.
    assertTrue(host.send("x-barcode", type, target, data));
  }

  private IMEvent next(String type) {

    // next gives null when no event of the type arrives; the assertion turns that into a failure
    // naming the type.
    IMEvent event = host.next(type);
    assertNotNull("expected " + type, event);
    return event;
  }

  private void assertCanceled(IMEvent event) throws Exception {

    // Both cancel messages and the close button end a scan this way, with errorCode 3001 in the
    // data.
    assertEquals("barcodeScanFail", event.getTypeStr());
    assertEquals(3001, ((JSONObject) event.getData()).getInt("errorCode"));
  }

  /**
   * @return the scanner screen, once its preview runs
   */
  private CaptureActivity shown() {

    // Polls for up to 5 seconds. A scanner counts as shown only once it is not finishing and
    // getHandler is non-null, since DecodeHandler drops its results while that handler is null;
    // 200 ms more lets the preview deliver frames.
    long end = System.currentTimeMillis() + 5000;

    while (System.currentTimeMillis() < end) {

      for (ActivityController<? extends Activity> controller : host.started) {

        if (controller.get() instanceof CaptureActivity && !controller.get().isFinishing()
            && ((CaptureActivity) controller.get()).getHandler() != null) {

          host.settle(200);
          return (CaptureActivity) controller.get();
        }
      }

      host.settle(50);
    }

    throw new AssertionError("no scanner shown");
  }

  /**
   * Lets the scanner run for ms, and checks that it read nothing.
   */
  private void readsNothingFor(long ms) {

    // Settles in steps, each asking only for the time left, then checks every recorded event. The
    // "barcode" prefix covers barcode, barcodeData and barcodeScanFail.
    long end = System.currentTimeMillis() + ms;

    while (System.currentTimeMillis() < end) {

      host.settle(end - System.currentTimeMillis());
    }

    for (IMEvent event : host.events) {

      assertFalse(event.toString(), event.getTypeStr().startsWith("barcode"));
    }
  }

  /**
   * The MIME decoder accepts line breaks in the Base64. The size checks run before decoding, so a
   * wrongly sized picture fails as a size mismatch rather than as a missing code.
   */
  private static String decode(String base64Jpeg, int width, int height) throws Exception {

    BufferedImage image = ImageIO.read(new ByteArrayInputStream(
        Base64.getMimeDecoder().decode(base64Jpeg)));
    assertEquals(width, image.getWidth());
    assertEquals(height, image.getHeight());
    int[] pixels = image.getRGB(0, 0, width, height, null, 0, width);
    // getRGB with scansize width gives row-major ARGB ints, the layout RGBLuminanceSource takes.
    // decode throws when no code is found, which fails the test.
    return new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(
        new RGBLuminanceSource(width, height, pixels)))).getText();
  }

  @Test
  public void qrCodeInThePreviewComesBackAsBarcode() throws Exception {

    // The 200x200 code spans columns 220..419 and rows 140..339, centred on the scene's middle
    // (320, 240).
    start(BarcodeFormat.QR_CODE, QR, 200, 200, 220, 140, false);
    send("scan", "scan1", "{\"supportedFormats\":[\"QR_CODE\"]}");

    assertEquals(QR, ((JSONObject) next("barcodeData").getData()).getString("data"));
    assertEquals(QR, next("barcode").getData());
  }

  @Test
  public void onlyTheFormatsAskedForAreRead() throws Exception {

    // The EAN is drawn turned while only QR_CODE is asked for, so 1.5 s passes with no barcode
    // event and the cancel ends the scan.
    start(BarcodeFormat.EAN_13, EAN, 400, 100, 270, 40, true);
    send("scan", "scan1", "{\"supportedFormats\":[\"QR_CODE\"]}");
    shown();
    readsNothingFor(1500);
    send("cancel", null, null);
    assertCanceled(next("barcodeScanFail"));

    // A format list in this lower-case spelling, which also names a format that is not drawn,
    // still reads the EAN.
    send("scan", "scan2", "{\"supportedFormats\":[\"upca\",\"ean13\",\"dotcode\"]}");
    assertEquals(EAN, next("barcode").getData());
  }

  @Test
  public void capturedPictureIsCroppedToTheViewfinderAndScaled() throws Exception {

    start(BarcodeFormat.QR_CODE, QR, 200, 200, 220, 140, false);
    // The returned picture must be a 320x240 JPEG that still decodes to the QR text.
    send("scan", "scan1", "{\"captureImage\":true,\"pictureSize\":{\"width\":320,\"height\":240},"
        + "\"viewFinderSize\":{\"width\":200,\"height\":200}}");

    JSONObject data = (JSONObject) next("barcodeData").getData();
    assertEquals(QR, data.getString("data"));
    assertEquals(QR, decode(data.getString("image"), 320, 240));
    assertEquals(QR, next("barcode").getData());
  }

  @Test
  public void mirrorTestReadsTheWholeFrameOfTheFrontCamera() throws Exception {

    // In the corner of the scene, the code lies outside the back camera's framing rectangle.
    start(BarcodeFormat.QR_CODE, QR, 140, 140, 0, 0, false);
    // With no options the 140x140 code in the corner is never read.
    send("scan", "scan1", null);
    shown();
    readsNothingFor(1500);
    send("cancel", null, null);
    assertCanceled(next("barcodeScanFail"));

    // The mirror-test picture comes back as 480x640, with width and height swapped from the
    // 640x480 scene.
    send("scan", "scan2", "{\"mirrorTest\":true}");

    JSONObject data = (JSONObject) next("barcodeData").getData();
    assertEquals(QR, data.getString("data"));
    assertEquals(QR, decode(data.getString("image"), 480, 640));
  }

  @Test
  public void mirrorTestWhileAScanIsOpenFailsAndTheOpenScanStillCloses() throws Exception {

    // No scene is set here; these tests only use the screen controls and the events they post.
    host = new ContainerHost();
    send("scan", "scan1", null);
    shown();
    send("scan", "scan2", "{\"mirrorTest\":true}");

    // The second scan fails with empty data, yet the first scanner stays open, and closing it
    // still reports the cancel code.
    assertEquals("{}", next("barcodeScanFail").getData().toString());
    assertTrue(host.click("image_logo"));
    assertCanceled(next("barcodeScanFail"));
  }

  @Test
  public void screenControlsEndTheScan() throws Exception {

    host = new ContainerHost();
    // Clicking the shutter ends the scan with empty text, a picture whose Base64 runs past 1000
    // characters, and the scanner finishing.
    send("scan", "scan1", "{\"showShutterDelay\":100}");
    CaptureActivity scanner = shown();
    assertTrue(host.click("shutterIcon"));

    JSONObject data = (JSONObject) next("barcodeData").getData();
    assertEquals("", data.getString("data"));
    assertTrue(data.getString("image").length() > 1000);
    assertEquals("", next("barcode").getData());
    assertTrue(scanner.isFinishing());

    send("scan", "scan2", null);
    shown();
    // The preview click reports a UIEvent aimed at "infoButton" rather than ending the scan.
    assertTrue(host.click("inkcanvas_preview"));
    IMEvent info = next("UIEvent");
    assertEquals("infoButton", info.getTarget());
    assertEquals("InfoButton Clicked", info.getData());

    send("scan", "scan3", null);
    scanner = shown();
    // The back key shows the toast and leaves the scanner open; the 300 ms settle lets the toast
    // post before it is read.
    scanner.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    scanner.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    host.settle(300);
    assertEquals("back button is disabled !! Use close button to go back",
        ShadowToast.getTextOfLatestToast());
    assertFalse(scanner.isFinishing());
    assertTrue(host.click("image_logo"));
    assertCanceled(next("barcodeScanFail"));
  }

  @Test
  public void closeButtonWithTextAndNoIconEndsTheScan() throws Exception {

    host = new ContainerHost();
    // A close button given only text is found and clicked by that text.
    send("scan", "scan1", "{\"toolbar\":{\"closeButton\":{\"text\":\"Done\"}}}");
    shown();

    assertTrue(host.click("Done"));
    assertCanceled(next("barcodeScanFail"));
  }

  @Test
  public void backgroundAbortsTheScanAndForegroundStartsItAgain() throws Exception {

    host = new ContainerHost();
    send("scan", "scan1", null);
    CaptureActivity first = shown();

    // Pausing the launcher posts scanAborted and finishes the scanner. Resuming shows a new
    // CaptureActivity, and that scan can still be cancelled.
    host.launcher.pause();
    next("scanAborted");
    assertTrue(first.isFinishing());
    host.launcher.resume();

    assertNotSame(first, shown());
    send("cancel", null, null);
    assertCanceled(next("barcodeScanFail"));
  }

  @Test
  public void defaultProviderIsListedAndSet() throws Exception {

    start(BarcodeFormat.QR_CODE, QR, 200, 200, 220, 140, false);
    // Only "default" is listed. Setting any other provider, enable and disable each fail with an
    // errorMessage in a barcodeScanFail.
    send("getProvidersList", null, null);
    assertEquals(new JSONArray("[\"default\"]").toString(),
        next("getProviderListResponse").getData().toString());
    send("setProvider", "default", "{}");
    assertEquals("default", next("setProviderSuccess").getTarget());
    send("setProvider", "other", "{}");
    assertEquals("Provider is not available/configured.",
        ((JSONObject) next("barcodeScanFail").getData()).getString("errorMessage"));
    send("enable", null, null);
    assertEquals("enable is not supported",
        ((JSONObject) next("barcodeScanFail").getData()).getString("errorMessage"));
    send("disable", null, null);
    assertEquals("disable is not supported",
        ((JSONObject) next("barcodeScanFail").getData()).getString("errorMessage"));

    // recreated from its saved state, the component scans with the provider it had
    host.recreate();
    // After recreate, the scan still reads the QR with the provider that was set.
    send("scan", "scan1", null);
    assertEquals(QR, next("barcode").getData());
  }

  @Test
  public void scanFailsWhenTheCameraIsNotGiven() throws Exception {

    start(BarcodeFormat.QR_CODE, QR, 200, 200, 220, 140, false);
    // Another camera user holds the "x-camera" lock, so the scan fails with empty data. next(5000)
    // takes the next event of any type.
    CameraProvider other = ContainerHost.otherCameraUser("x-camera");
    Object lock = other.acquireLock();
    send("scan", "scan1", null);

    IMEvent refused = host.next(5000);
    assertEquals("barcodeScanFail", refused.getTypeStr());
    assertEquals("{}", refused.getData().toString());
    other.releaseLock(lock);

    host.finish();
    // A host built with the camera permission denied fails the scan for target scan2 with
    // errorCode 8888.
    host = new ContainerHost(Set.of(Manifest.permission.CAMERA));
    send("scan", "scan2", null);
    IMEvent denied = next("barcodeScanFail");
    assertEquals("scan2", denied.getTarget());
    assertEquals(8888, ((JSONObject) denied.getData()).getInt("errorCode"));
  }
}
