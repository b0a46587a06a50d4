/*
 * Drives the vision component under Robolectric through a container host: each request is an
 * "x-vision" event with target "t", and the test waits for the reply event named after the job's
 * success or fail outcome. Test images are built in memory, either as checkerboards or as drawn
 * text, then compressed to PNG and sent as Base64, sometimes behind a data-URL prefix. A local OCR
 * stub is started before each test and its URL is published in a system property. The host is
 * created on the first ask and finished after the test, and the property is cleared then.
 */
package com.cydara.eva.cognitive.vision;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.Base64;

import com.cydara.cueme.im.IMEvent;
import com.cydara.cueme.launcher.ContainerHost;
import com.cydara.stubs.OcrServer;

import java.io.ByteArrayOutputStream;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EVAVisionComponentTest {

  /**
   * Minimal setup payload holding only an OCR API key; the later setups repeat the same key,
   * because a setup without one fails.
   */
  private static final String SETUP = "{\"ocrConfig\":{\"apiKey\":\"bG9jYWwta2V5\"}}";

  private OcrServer ocr;
  private ContainerHost host;

  @Before
  public void start() throws Exception {

    ocr = new OcrServer();
    // Points the component at this test's stub; it runs before ask first builds the host.
    System.setProperty("evavisioncomponent.endpoint", ocr.url());
  }

  @After
  public void stop() {

    // The host stays null when a test never reaches ask.
    if (host != null) {

      host.finish();
    }

    ocr.stop();
    System.clearProperty("evavisioncomponent.endpoint");
  }

  /**
   * Clears earlier events so next(reply) can only match what this send produces, fails if the send
   * is refused or no event of that type arrives, and checks that the reply is addressed back to
   * "t".
   */
  private IMEvent ask(String type, String data, String reply) {

    if (host == null) {

      host = new ContainerHost();
    }

    host.events.clear();
    assertTrue(host.send("x-vision", type, "t", data));
    IMEvent event = host.next(reply);
    assertNotNull("expected " + reply, event);
    assertEquals("t", event.getTarget());
    return event;
  }

  private JSONObject data(String type, String data, String reply) {

    return (JSONObject) ask(type, data, reply).getData();
  }

  /**
   * optInt gives 0 and optString an empty string for a missing key, so an absent field fails the
   * comparison instead of throwing.
   */
  private static void assertError(int code, String description, JSONObject error) {

    assertEquals(code, error.optInt("errorCode"));
    assertEquals(description, error.optString("errorDescription"));
  }

  /**
   * @return a bitmap of size x size whose squares of side square alternate between two colours
   */
  private static Bitmap board(int size, int square, int one, int other) {

    Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);

    for (int y = 0; y < size; y++) {

      for (int x = 0; x < size; x++) {

        // Squares alternate by the parity of the square's column plus row: with square 8, pixel
        // (0,0) gives 0+0, so one; (10,3) gives 1+0, so other; (17,9) gives 2+1, so other.
        bitmap.setPixel(x, y, (x / square + y / square) % 2 == 0 ? one : other);
      }
    }

    return bitmap;
  }

  private static String png(Bitmap bitmap) {

    ByteArrayOutputStream out = new ByteArrayOutputStream();
    // PNG is lossless and ignores the quality value; NO_WRAP keeps the Base64 on a single line
    // with no line breaks.
    bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
    return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
  }

  @Test
  public void setupThenBlurAndImageProperties() throws Exception {

    assertEquals("success", ask("setup", SETUP, "setupSuccess").getData());

    String sharp = png(board(64, 8, Color.BLACK, Color.WHITE));
    // Shrinking a board of 16-pixel squares to 4x4, one pixel per square, and filtering it back up
    // to 64x64 turns hard edges into gradients, which lowers the Laplacian score.
    String blurred = png(Bitmap.createScaledBitmap(
        Bitmap.createScaledBitmap(board(64, 16, Color.BLACK, Color.WHITE), 4, 4, true), 64, 64,
        true));

    JSONObject sharpBlur = data("detectBlur", sharp, "detectBlurSuccess");
    assertFalse(sharpBlur.getBoolean("blur"));
    assertTrue(sharpBlur.getDouble("laplacianScore") > 80);
    // The two score fields must carry exactly the same value.
    assertEquals(sharpBlur.getDouble("focusScore"), sharpBlur.getDouble("score"), 0);
    JSONObject softBlur = data("detectBlur", "data:image/png;base64," + blurred,
        "detectBlurSuccess");
    assertTrue(softBlur.getBoolean("blur"));
    assertTrue(softBlur.getDouble("laplacianScore") < sharpBlur.getDouble("laplacianScore"));

    JSONObject properties = data("getImageProperties", sharp, "getImagePropertiesSuccess");
    assertEquals(64, properties.getJSONObject("size").getInt("width"));
    // The bluriness block of the properties must match the detectBlur reply for the same image,
    // compared as JSON text.
    assertEquals(sharpBlur.toString(), properties.getJSONObject("bluriness").toString());
    // Half the pixels are black (0) and half white (255), so the mean brightness is 127.5.
    assertEquals(127.5, properties.getJSONObject("brightness").getDouble("score"), 0);
    assertFalse(properties.getJSONObject("brightness").getBoolean("lowLight"));

    // a red square weighs as the gray of its luminance (76), not as blue would
    String gray = png(board(32, 4, Color.BLACK, Color.rgb(76, 76, 76)));
    assertEquals(
        data("getImageProperties", gray, "getImagePropertiesSuccess").get("bluriness").toString(),
        data("getImageProperties", png(board(32, 4, Color.BLACK, Color.RED)),
            "getImagePropertiesSuccess").get("bluriness").toString());

    // thresholds from setup: the sharp board's scores now fall below them, 76 is low light
    ask("setup", "{\"ocrConfig\":{\"apiKey\":\"bG9jYWwta2V5\"},\"blurConfig\":{\"threshold\":"
        + "1000000},\"brightnessConfig\":{\"threshold\":200}}", "setupSuccess");
    assertTrue(data("detectBlur", sharp, "detectBlurSuccess").getBoolean("blur"));
    assertTrue(data("getImageProperties", gray, "getImagePropertiesSuccess")
        .getJSONObject("brightness").getBoolean("lowlight"));
  }

  @Test
  public void detectTextReadsTheWordsThroughTheOcrService() throws Exception {

    // A white 320x80 canvas with 40-pixel black text, sharp enough that the blur check below
    // reports no blur.
    Bitmap bitmap = Bitmap.createBitmap(320, 80, Bitmap.Config.ARGB_8888);
    Canvas canvas = new Canvas(bitmap);
    canvas.drawColor(Color.WHITE);
    Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    paint.setColor(Color.BLACK);
    paint.setTextSize(40);
    canvas.drawText("HELLO EVA", 20, 55, paint);
    String image = png(bitmap);

    // With checkBlur on, the reply carries image properties holding bluriness but, as asserted
    // below, no brightness.
    ask("setup", "{\"ocrConfig\":{\"apiKey\":\"bG9jYWwta2V5\",\"checkBlur\":true}}",
        "setupSuccess");
    JSONObject text = data("detectText", "data:image/png;base64," + image, "detectTextSuccess");

    assertEquals("a", text.getString("format"));
    // The recognised text is read from the first text annotation of the first response that the
    // stub returned.
    String read = text.getJSONObject("result").getJSONArray("responses").getJSONObject(0)
        .getJSONArray("textAnnotations").getJSONObject(0).getString("description");
    assertEquals("HELLO EVA", read);
    assertFalse(text.getJSONObject("imageProperties").getJSONObject("bluriness")
        .getBoolean("blur"));
    assertFalse(text.getJSONObject("imageProperties").has("brightness"));
  }

  @Test
  public void setupAndDetectTextErrors() throws Exception {

    // Unparsable data and a missing key both fail setup with 1001. Without a successful setup,
    // detectText reports the missing key.
    assertError(1001, "Invalid event data.", data("setup", "no json", "setupFail"));
    assertError(1001, "Invalid data : evaapi key is missing.",
        data("setup", "{\"ocrConfig\":{}}", "setupFail"));
    assertError(1001, "eva api key is missing.", data("detectText", "aGk=", "detectTextFail"));

    // a key that is no Base64 fails the setup and leaves no key behind
    ask("setup", SETUP, "setupSuccess");
    assertError(1001, "bad base-64",
        data("setup", "{\"ocrConfig\":{\"apiKey\":\"not-base64!\"}}", "setupFail"));
    assertError(1001, "eva api key is missing.", data("detectText", "aGk=", "detectTextFail"));

    ask("setup", SETUP, "setupSuccess");
    // A lone space counts as empty image data.
    assertError(1001, "Base64 image data is null/empty", data("detectText", " ", "detectTextFail"));

    // the service fails: nothing listens at the endpoint
    ocr.stop();
    assertError(4001, "Failed to detect text", data("detectText", "aGk=", "detectTextFail"));
  }

  @Test
  public void imageJobsRejectWhatIsNoImage() throws Exception {

    ask("setup", SETUP, "setupSuccess");

    // An empty string is refused as empty data before any decoding.
    assertError(1001, "Base64 image data is null/empty", data("detectBlur", "", "detectBlurFail"));
    assertError(1001, "Invalid image data.",
        data("detectBlur", "bm8gaW1hZ2U=", "detectBlurFail"));
    // "abcde" has five characters, not a whole Base64 group, and surfaces as the job's own failure
    // code rather than the 1001 input error.
    assertError(5001, "Failed to detect blur", data("detectBlur", "abcde", "detectBlurFail"));
    assertError(1001, "Invalid image data.",
        data("getImageProperties", "bm8gaW1hZ2U=", "getImagePropertiesFail"));
    assertError(7001, "Failed to get image properties",
        data("getImageProperties", "abcde", "getImagePropertiesFail"));
  }
}
