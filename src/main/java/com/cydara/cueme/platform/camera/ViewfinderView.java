package com.cydara.cueme.platform.camera;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.Size;
import android.view.View;

import com.cydara.mmi.log.Logger;

/**
 * The view finder over the camera preview: the frame in the middle of the view, either an overlay
 * image or a clear rectangle of the view finder size with the rest of the view dimmed.
 */
public class ViewfinderView extends View {

  private final Logger logger;
  private final Size viewFinderSize;
  private final Bitmap overlay;
  private final boolean scaleOverlay;
  private final Paint paint = new Paint();

  /**
   * @param pictureSize the size the cropped picture is scaled to, or null; the frame follows
   *     viewFinderSize alone
   * @param viewFinderSize the frame's size in dp, used without an overlay
   * @param backgroundColor the colour that dims the view outside the frame
   * @param alpha the dimming's alpha (0-255), -1 with an overlay
   * @param overlay an image that is the frame, or null
   * @param scaleOverlay true to fit the overlay to the view, false to show it pixel for pixel
   */
  public ViewfinderView(Context context, Logger logger, Size pictureSize, Size viewFinderSize,
      int backgroundColor, int alpha, Bitmap overlay, Boolean scaleOverlay) {

    super(context);
    this.logger = logger;
    this.viewFinderSize = viewFinderSize;
    this.overlay = overlay;
    this.scaleOverlay = scaleOverlay == null || scaleOverlay;
    paint.setColor(backgroundColor);
    paint.setAlpha(alpha < 0 ? 0 : alpha);
  }

  /**
   * @return the frame in the view's own coordinates, centred and no larger than the view
   */
  private Rect frame() {

    int width = getWidth();
    int height = getHeight();
    int frameWidth;
    int frameHeight;

    if (overlay != null) {

      float scale = scaleOverlay ? Math.min((float) width / overlay.getWidth(),
          (float) height / overlay.getHeight()) : 1f;
      frameWidth = Math.round(overlay.getWidth() * scale);
      frameHeight = Math.round(overlay.getHeight() * scale);

    } else {

      float density = getResources().getDisplayMetrics().density;
      frameWidth = Math.min(width, Math.round(viewFinderSize.getWidth() * density));
      frameHeight = Math.min(height, Math.round(viewFinderSize.getHeight() * density));
    }

    int left = (width - frameWidth) / 2;
    int top = (height - frameHeight) / 2;
    return new Rect(left, top, left + frameWidth, top + frameHeight);
  }

  /**
   * @return the frame in screen pixels
   */
  public Rect getFrameRect() {

    int[] location = new int[2];
    getLocationOnScreen(location);
    Rect frame = frame();
    frame.offset(location[0], location[1]);
    logger.debug("ViewfinderView : getFrameRect : %s", frame);
    return frame;
  }

  @Override
  protected void onDraw(Canvas canvas) {

    Rect frame = frame();

    if (overlay != null) {

      canvas.drawBitmap(overlay, null, frame, null);
      return;
    }

    int width = getWidth();
    int height = getHeight();
    canvas.drawRect(0, 0, width, frame.top, paint);
    canvas.drawRect(0, frame.top, frame.left, frame.bottom, paint);
    canvas.drawRect(frame.right, frame.top, width, frame.bottom, paint);
    canvas.drawRect(0, frame.bottom, width, height, paint);
  }
}
