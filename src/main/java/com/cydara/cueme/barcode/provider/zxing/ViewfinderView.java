package com.cydara.cueme.barcode.provider.zxing;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.Size;
import android.view.View;

import com.cydara.mmi.log.Logger;

/**
 * The viewfinder over the scanner's preview: the view is dimmed outside the frame, which is the
 * viewfinder size (dp) centred in the view, or else the camera manager's framing rectangle.
 */
final class ViewfinderView extends View {

  private final Logger logger;
  private final CameraManager cameraManager;
  private final Size viewFinderSize;
  private final Paint paint = new Paint();

  /**
   * @param pictureSize the size the picture is scaled to, or null; the frame does not follow it
   * @param viewFinderSize the frame's size in dp, or null
   * @param backgroundColor the colour that dims the view outside the frame
   * @param alpha the dimming's alpha (0-255)
   */
  ViewfinderView(Activity context, CaptureActivity captureActivity, Logger logger,
      CameraManager cameraManager, Size pictureSize, Size viewFinderSize, int backgroundColor,
      int alpha) {

    super(context);
    this.logger = logger;
    this.cameraManager = cameraManager;
    this.viewFinderSize = viewFinderSize;
    paint.setColor(backgroundColor);
    paint.setAlpha(alpha);
  }

  /**
   * @return the frame in screen pixels, or null while the camera is closed and no viewfinder
   *     size was given
   */
  public Rect getFrameRect() {

    Rect frame;

    if (viewFinderSize != null) {

      float density = getResources().getDisplayMetrics().density;
      int width = Math.min(getWidth(), Math.round(viewFinderSize.getWidth() * density));
      int height = Math.min(getHeight(), Math.round(viewFinderSize.getHeight() * density));
      int[] location = new int[2];
      getLocationOnScreen(location);
      int left = location[0] + (getWidth() - width) / 2;
      int top = location[1] + (getHeight() - height) / 2;
      frame = new Rect(left, top, left + width, top + height);

    } else {

      frame = cameraManager.getFramingRect(true);
    }

    logger.debug("ViewfinderView : getFrameRect : %s", frame);
    return frame;
  }

  public void drawViewfinder() {

    invalidate();
  }

  @Override
  protected void onDraw(Canvas canvas) {

    Rect frame = getFrameRect();

    if (frame == null) {

      return;
    }

    int[] location = new int[2];
    getLocationOnScreen(location);
    frame.offset(-location[0], -location[1]);
    int width = getWidth();
    int height = getHeight();
    canvas.drawRect(0, 0, width, frame.top, paint);
    canvas.drawRect(0, frame.top, frame.left, frame.bottom, paint);
    canvas.drawRect(frame.right, frame.top, width, frame.bottom, paint);
    canvas.drawRect(0, frame.bottom, width, height, paint);
  }
}
