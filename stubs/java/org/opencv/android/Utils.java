/*
 * Stand-in for org.opencv.android.Utils of OpenCV's Android library. That one converts through
 * Android's bitmap JNI, which the desktop OpenCV natives (org.openpnp:opencv) lack, so this one
 * converts in Java. Only the member this project calls.
 */
package org.opencv.android;

import android.graphics.Bitmap;

import org.opencv.core.CvType;
import org.opencv.core.Mat;

public class Utils {

  /**
   * Copies the bitmap's pixels into mat as an RGBA image (CV_8UC4) of the same size.
   */
  public static void bitmapToMat(Bitmap bmp, Mat mat) {

    int width = bmp.getWidth();
    int height = bmp.getHeight();
    int[] pixels = new int[width * height];
    bmp.getPixels(pixels, 0, width, 0, 0, width, height);

    byte[] rgba = new byte[pixels.length * 4];

    for (int i = 0; i < pixels.length; i++) {

      rgba[4 * i] = (byte) (pixels[i] >> 16);
      rgba[4 * i + 1] = (byte) (pixels[i] >> 8);
      rgba[4 * i + 2] = (byte) pixels[i];
      rgba[4 * i + 3] = (byte) (pixels[i] >>> 24);
    }

    mat.create(height, width, CvType.CV_8UC4);
    mat.put(0, 0, rgba);
  }
}
