package com.cydara.cueme.launcher;

import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

/**
 * The host's camera, pointed at a scene: the image of -Dcamera.scene, or a plain generated one (a
 * sky with a red sun at the top left over green ground). A started preview receives the scene as
 * NV21 frames through its preview callback (ContainerHost calls {@link #deliverFrames} as time
 * passes), autofocus succeeds, and takePicture returns the scene as a JPEG of the picture size.
 * Like a sensor, the camera sees the scene turned against its mounting (CameraInfo.orientation),
 * so an app that turns the image by that angle shows it upright.
 */
@Implements(Camera.class)
@SuppressWarnings("deprecation")
public class SceneCamera extends ShadowCamera {

  private static final List<SceneCamera> previewing = new ArrayList<>();
  private static final Map<String, byte[]> frames = new HashMap<>();
  private static BufferedImage scene;

  @RealObject private Camera camera;
  private Camera.PreviewCallback callback;
  private boolean oneShot;

  /**
   * Forgets the previews of an earlier container.
   */
  static void reset() {

    previewing.clear();
    frames.clear();
    scene = null;
  }

  /**
   * Hands one frame of the scene to each running preview that has a callback.
   */
  static void deliverFrames() {

    for (SceneCamera shadow : new ArrayList<>(previewing)) {

      Camera.PreviewCallback target = shadow.callback;

      if (target != null) {

        if (shadow.oneShot) {

          shadow.callback = null;
        }

        Camera.Size size = shadow.camera.getParameters().getPreviewSize();
        String key = shadow.id() + ":" + size.width + "x" + size.height;

        if (!frames.containsKey(key)) {

          frames.put(key, nv21(shadow.view(size.width, size.height)));
        }

        target.onPreviewFrame(frames.get(key).clone(), shadow.camera);
      }
    }
  }

  @Implementation
  @Override
  protected void setPreviewCallback(Camera.PreviewCallback cb) {

    super.setPreviewCallback(cb);
    callback = cb;
    oneShot = false;
  }

  @Implementation
  @Override
  protected void setOneShotPreviewCallback(Camera.PreviewCallback cb) {

    super.setOneShotPreviewCallback(cb);
    callback = cb;
    oneShot = true;
  }

  @Implementation
  @Override
  protected void startPreview() {

    super.startPreview();

    if (!previewing.contains(this)) {

      previewing.add(this);
    }
  }

  @Implementation
  @Override
  protected void stopPreview() {

    super.stopPreview();
    previewing.remove(this);
  }

  @Implementation
  @Override
  protected void release() {

    super.release();
    previewing.remove(this);
  }

  @Implementation
  @Override
  protected void autoFocus(Camera.AutoFocusCallback cb) {

    super.autoFocus(cb);
    new Handler(Looper.getMainLooper()).post(() -> invokeAutoFocusCallback(true, camera));
  }

  /**
   * Stops the preview and hands the shutter and then the JPEG to the callbacks, later on the main
   * looper, as a device does.
   */
  @Implementation
  @Override
  protected void takePicture(final Camera.ShutterCallback shutter,
      final Camera.PictureCallback raw, final Camera.PictureCallback jpeg) {

    stopPreview();
    Camera.Size size = camera.getParameters().getPictureSize();
    final BufferedImage picture = size.width > 0 && size.height > 0
        ? view(size.width, size.height) : view(0, 0);

    new Handler(Looper.getMainLooper()).post(() -> {

      if (shutter != null) {

        shutter.onShutter();
      }

      if (raw != null) {

        raw.onPictureTaken(null, camera);
      }

      if (jpeg != null) {

        jpeg.onPictureTaken(jpeg(picture), camera);
      }
    });
  }

  /**
   * @return the scene as this camera's sensor sees it, fitted into width x height (the turned
   *     scene's own size for 0 x 0) on a white ground
   */
  private BufferedImage view(int width, int height) {

    Camera.CameraInfo info = new Camera.CameraInfo();
    Camera.getCameraInfo(id(), info);
    BufferedImage image = scene();
    boolean turned = info.orientation % 180 != 0;
    int sceneWidth = turned ? image.getHeight() : image.getWidth();
    int sceneHeight = turned ? image.getWidth() : image.getHeight();
    width = width > 0 ? width : sceneWidth;
    height = height > 0 ? height : sceneHeight;
    double scale = Math.min((double) width / sceneWidth, (double) height / sceneHeight);

    BufferedImage view = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
    Graphics2D g = view.createGraphics();
    g.setColor(Color.WHITE);
    g.fillRect(0, 0, width, height);
    g.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
        RenderingHints.VALUE_INTERPOLATION_BILINEAR);
    g.translate(width / 2.0, height / 2.0);
    g.rotate(-Math.toRadians(info.orientation));
    g.scale(scale, scale);
    g.drawImage(image, -image.getWidth() / 2, -image.getHeight() / 2, null);
    g.dispose();
    return view;
  }

  private int id() {

    return ReflectionHelpers.<Integer>getField(this, "id");
  }

  private static synchronized BufferedImage scene() {

    if (scene == null) {

      String file = System.getProperty("camera.scene");

      try {

        scene = file == null ? null : ImageIO.read(new File(file));

      } catch (IOException e) {

        throw new UncheckedIOException("camera.scene " + file, e);
      }

      if (file != null && scene == null) {

        throw new IllegalArgumentException("camera.scene " + file + " is no image");
      }

      if (scene == null) {

        scene = new BufferedImage(640, 480, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = scene.createGraphics();
        g.setColor(new Color(0x87CEEB));
        g.fillRect(0, 0, 640, 300);
        g.setColor(new Color(0x2E8B57));
        g.fillRect(0, 300, 640, 180);
        g.setColor(Color.RED);
        g.fillOval(40, 40, 120, 120);
        g.dispose();
      }
    }

    return scene;
  }

  private static byte[] jpeg(BufferedImage image) {

    try {

      ByteArrayOutputStream out = new ByteArrayOutputStream();
      ImageIO.write(image, "jpg", out);
      return out.toByteArray();

    } catch (IOException e) {

      throw new UncheckedIOException(e);
    }
  }

  /**
   * @return the image as an NV21 frame: the luma plane, then V and U of each 2 x 2 block
   */
  private static byte[] nv21(BufferedImage image) {

    int width = image.getWidth();
    int height = image.getHeight();
    byte[] frame = new byte[width * height + 2 * ((width + 1) / 2) * ((height + 1) / 2)];
    int chroma = width * height;

    for (int y = 0; y < height; y++) {

      for (int x = 0; x < width; x++) {

        int rgb = image.getRGB(x, y);
        int r = (rgb >> 16) & 0xff;
        int g = (rgb >> 8) & 0xff;
        int b = rgb & 0xff;
        frame[y * width + x] = (byte) (((66 * r + 129 * g + 25 * b + 128) >> 8) + 16);

        if (y % 2 == 0 && x % 2 == 0) {

          frame[chroma++] = (byte) (((112 * r - 94 * g - 18 * b + 128) >> 8) + 128);
          frame[chroma++] = (byte) (((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128);
        }
      }
    }

    return frame;
  }
}
