package com.cydara.eva.cognitive.vision.support;

import android.graphics.Bitmap;

import java.math.BigDecimal;

import org.opencv.android.Utils;
import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.MatOfDouble;
import org.opencv.core.Scalar;
import org.opencv.imgproc.Imgproc;

public class BlurDetector {

  /**
   * Rounds half up to two places, e.g. 12.345 becomes 12.35. BigDecimal.valueOf uses the double's
   * shortest decimal form, so 12.345 is not read as 12.3449…; a null input throws on unboxing.
   */
  private double roundTo2DecimalPlaces(Double inputValue) {
    BigDecimal bigDecimal = BigDecimal.valueOf(inputValue);
    bigDecimal = bigDecimal.setScale(2, BigDecimal.ROUND_HALF_UP);
    return bigDecimal.doubleValue();
  }

  /**
   * laplacian sharpness detection
   *
   * @param srcBitmap bitmap to validate
   * @return variance of the Laplacian of the given image
   */
  public Double getLaplacianScore(Bitmap srcBitmap){

    Mat originalMat = new Mat();
    Mat laplacianMat = new Mat();
    Mat grayMat = new Mat();

    // convert bitmap to Mat and to Gray format
    Utils.bitmapToMat(srcBitmap, originalMat); // bitmap to Original Mat
    Imgproc.cvtColor(originalMat, grayMat, Imgproc.COLOR_RGBA2GRAY); // to gray

    // process laplacian
    Imgproc.Laplacian(grayMat, laplacianMat, CvType.CV_16S); // convert to Laplacian using Gray Mat

    // var and stddev
    MatOfDouble mean = new MatOfDouble();
    MatOfDouble std = new MatOfDouble();
    // Only the standard deviation is used; the mean is discarded. A larger spread means more
    // edges, so a higher score means a sharper image.
    Core.meanStdDev(laplacianMat, mean, std);

    // release mats
    originalMat.release();
    laplacianMat.release();
    grayMat.release();

    // The gray Mat has one channel, so the value sits at (0,0). E.g. stdev 12.5 gives variance
    // 156.25.
    Double stdev = std.get(0,0)[0];
    mean.release();
    std.release();
    stdev = Math.pow(stdev, 2); // variance - Math square

    return roundTo2DecimalPlaces(stdev);
  }

  /**
   * focus sharpness detection
   *
   * @param srcBitmap bitmap to validate
   * @return variance of the filtered image
   */
  public Double getFocusScore(Bitmap srcBitmap){

    Mat matOriginal = new Mat();
    Mat matFiltered = new Mat();
    Mat matGray = new Mat();
    // 4-neighbour Laplacian kernel. Its weights sum to zero, so flat regions filter to 0.
    Mat matKernel = new Mat(3, 3, CvType.CV_32F);

    // define Laplacian kernel
    matKernel.put(0,0, new double[]{0});
    matKernel.put(0,1, new double[]{-1});
    matKernel.put(0,2, new double[]{0});

    matKernel.put(1,0, new double[]{-1});
    matKernel.put(1,1, new double[]{4});
    matKernel.put(1,2, new double[]{-1});

    matKernel.put(2,0, new double[]{0});
    matKernel.put(2,1, new double[]{-1});
    matKernel.put(2,2, new double[]{0});

    // convert bitmap to Mat and to Gray format
    Utils.bitmapToMat(srcBitmap, matOriginal); // bitmap to Original Mat
    Imgproc.cvtColor(matOriginal, matGray, Imgproc.COLOR_RGBA2GRAY); // to gray

    // process laplacian
    Imgproc.filter2D(matGray, matFiltered, -1, matKernel); // apply the kernel

    // var and stddev
    MatOfDouble mean = new MatOfDouble();
    MatOfDouble std = new MatOfDouble();
    Core.meanStdDev(matFiltered, mean, std);

    // release mats
    matOriginal.release();
    matFiltered.release();
    matGray.release();
    matKernel.release();

    Double stdev = std.get(0,0)[0];
    mean.release();
    std.release();
    stdev = Math.pow(stdev, 2); // variance - Math square

    return roundTo2DecimalPlaces(stdev);
  }

  /**
   * brightness detection
   *
   * @param srcBitmap bitmap
   * @return brightness level
   */
  public Double getBrightnessScore(Bitmap srcBitmap){

    Mat matOriginal = new Mat();
    Mat matHSV = new Mat();

    // convert bitmap to Mat and to HSV format
    Utils.bitmapToMat(srcBitmap, matOriginal); // bitmap to Original Mat
    Imgproc.cvtColor(matOriginal, matHSV, Imgproc.COLOR_BGR2HSV); // to HSV


    // Core.mean averages each channel over all pixels.
    Scalar scalar = Core.mean(matHSV); // returns mean value for each channel
    // Channel 2 of HSV is V (value). For 8-bit images it runs from 0 to 255.
    Double brightness = scalar.val[2];

    // release mats
    matOriginal.release();
    matHSV.release();

    return roundTo2DecimalPlaces(brightness);
  }
}
