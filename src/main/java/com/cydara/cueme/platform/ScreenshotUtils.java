package com.cydara.cueme.platform;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.cydara.mmi.gui.Application;
import com.cydara.mmi.log.Logger;

import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

/**
 * Captures the current screen: the window of the activity on top, drawn into a Bitmap on the UI
 * thread.
 */
public class ScreenshotUtils {

  private static final long CAPTURE_TIMEOUT_MS = 10000;

  private final Logger logger;

  public ScreenshotUtils(Logger logger) {

    this.logger = logger;
  }

  /**
   * @return the capture as a Bitmap
   * @throws Exception when there is no activity or its window cannot be drawn
   */
  public Object getScreenShot() throws Exception {

    Activity activity = Application.getDelegateContext();

    if (activity == null) {

      activity = Application.getContext();
    }

    final View view = activity.getWindow().getDecorView().getRootView();

    FutureTask<Bitmap> capture = new FutureTask<>(new Callable<Bitmap>() {

      @Override
      public Bitmap call() {

        Bitmap bitmap =
            Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
      }
    });

    if (Looper.myLooper() == Looper.getMainLooper()) {

      capture.run();

    } else {

      activity.runOnUiThread(capture);
    }

    Bitmap bitmap = capture.get(CAPTURE_TIMEOUT_MS, TimeUnit.MILLISECONDS);

    logger.debug("ScreenshotUtils : getScreenShot : %dx%d", bitmap.getWidth(), bitmap.getHeight());

    return bitmap;
  }
}
