package com.cydara.android.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.util.DisplayMetrics;

import java.io.IOException;
import java.io.InputStream;

/**
 * Loads images that ship on the class path instead of as Android resources.
 */
public final class ViewHelper {

  private ViewHelper() {
  }

  /**
   * Loads a class-path image, found as anchor.getResourceAsStream finds it: a location that starts
   * with "/" from the class-path root, any other beside the anchor class.
   *
   * @param applyDensity true to treat the image as mdpi (160 dpi) and scale it to the screen's
   *     density, false to keep one image pixel per screen pixel
   * @return the image, or null when the location holds none
   */
  public static BitmapDrawable getBitmapDrawable(String classpathLoc, Class<?> anchor,
      Context context, boolean applyDensity) {

    InputStream in = anchor.getResourceAsStream(classpathLoc);

    if (in == null) {

      return null;
    }

    BitmapFactory.Options options = new BitmapFactory.Options();

    if (applyDensity) {

      options.inDensity = DisplayMetrics.DENSITY_DEFAULT;
      options.inTargetDensity = context.getResources().getDisplayMetrics().densityDpi;
    }

    try {

      Bitmap bitmap = BitmapFactory.decodeStream(in, null, options);
      return bitmap == null ? null : new BitmapDrawable(context.getResources(), bitmap);

    } finally {

      try {

        in.close();

      } catch (IOException e) {

        // Nothing was written: the image is whole.
      }
    }
  }
}
