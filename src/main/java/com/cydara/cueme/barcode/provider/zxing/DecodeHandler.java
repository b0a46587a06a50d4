package com.cydara.cueme.barcode.provider.zxing;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.LuminanceSource;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.util.Hashtable;

/**
 * Decodes one preview frame a message (what = decode, arg1 and arg2 the frame's width and height,
 * obj the frame) and tells CaptureActivityHandler: decode succeeded with the Result and the
 * frame's framed part as the bundle's "barcode_bitmap", or decode failed.
 */
final class DecodeHandler extends Handler {

  /**
   * CaptureActivityHandler's quit message.
   */
  static final int QUIT = 2131165191;

  private final CaptureActivity activity;
  private final CameraManager cameraManager;
  private final MultiFormatReader reader = new MultiFormatReader();

  DecodeHandler(CaptureActivity activity, Hashtable<DecodeHintType, Object> hints,
      CameraManager cameraManager) {

    this.activity = activity;
    this.cameraManager = cameraManager;
    reader.setHints(hints);
  }

  @Override
  public void handleMessage(Message message) {

    if (message.what == CaptureActivityHandler.DECODE) {

      decode((byte[]) message.obj, message.arg1, message.arg2);

    } else if (message.what == QUIT) {

      Looper.myLooper().quit();
    }
  }

  private void decode(byte[] data, int width, int height) {

    Result result = null;
    LuminanceSource source = cameraManager.buildLuminanceSource(data, width, height, false, 0);

    if (source != null) {

      try {

        result = reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));

      } catch (ReaderException e) {

        // no code in this frame

      } finally {

        reader.reset();
      }
    }

    Handler target = activity.getHandler();

    if (target == null) {

      return;
    }

    if (result != null) {

      Message message = Message.obtain(target, CaptureActivityHandler.DECODE_SUCCEEDED, result);
      Bundle bundle = new Bundle();
      bundle.putParcelable("barcode_bitmap", toBitmap(source));
      message.setData(bundle);
      message.sendToTarget();

    } else {

      Message.obtain(target, CaptureActivityHandler.DECODE_FAILED).sendToTarget();
    }
  }

  /**
   * @return the source's luminance as a grey, mutable bitmap
   */
  private static Bitmap toBitmap(LuminanceSource source) {

    int width = source.getWidth();
    int height = source.getHeight();
    byte[] luminance = source.getMatrix();
    int[] pixels = new int[width * height];

    for (int i = 0; i < pixels.length; i++) {

      pixels[i] = 0xff000000 | (luminance[i] & 0xff) * 0x010101;
    }

    Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
    bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
    return bitmap;
  }
}
