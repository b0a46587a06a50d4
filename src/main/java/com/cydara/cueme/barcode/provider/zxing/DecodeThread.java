package com.cydara.cueme.barcode.provider.zxing;

import android.os.Handler;
import android.os.Looper;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.DecodeHintType;

import java.util.Hashtable;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;

/**
 * The thread that decodes the preview frames, through its {@link DecodeHandler}, with the
 * formats the scan asked for (all formats when it named none).
 */
final class DecodeThread extends Thread {

  private final CaptureActivity activity;
  private final CameraManager cameraManager;
  private final Hashtable<DecodeHintType, Object> hints = new Hashtable<DecodeHintType, Object>();
  private final CountDownLatch handlerReady = new CountDownLatch(1);
  private Handler handler;

  DecodeThread(CaptureActivity activity, String characterSet, CameraManager cameraManager) {

    this.activity = activity;
    this.cameraManager = cameraManager;

    Vector<BarcodeFormat> formats = activity.getPreferredBarcodeFormats();

    if (formats != null) {

      hints.put(DecodeHintType.POSSIBLE_FORMATS, formats);
    }

    if (characterSet != null) {

      hints.put(DecodeHintType.CHARACTER_SET, characterSet);
    }
  }

  /**
   * @return the handler that decodes, once the thread has made it
   */
  Handler getHandler() {

    try {

      handlerReady.await();

    } catch (InterruptedException e) {

      Thread.currentThread().interrupt();
    }

    return handler;
  }

  @Override
  public void run() {

    Looper.prepare();
    handler = new DecodeHandler(activity, hints, cameraManager);
    handlerReady.countDown();
    Looper.loop();
  }
}
