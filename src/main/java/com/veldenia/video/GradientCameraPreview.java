package com.veldenia.video;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

/**
 * Overlay for a camera preview: clear in the middle, shading to dark at the edges, so the eye
 * goes to the face in the centre.
 */
public class GradientCameraPreview extends View {
  protected static final int EDGE_COLOR = 0xb0000000;

  protected final Paint paint = new Paint();

  public GradientCameraPreview(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  @Override
  protected void onSizeChanged(int w, int h, int oldw, int oldh) {
    super.onSizeChanged(w, h, oldw, oldh);
    if (w > 0 && h > 0) {
      paint.setShader(new RadialGradient(w / 2f, h / 2f, Math.max(w, h) / 2f,
          new int[] { Color.TRANSPARENT, Color.TRANSPARENT, EDGE_COLOR }, new float[] { 0, 0.6f, 1 },
          Shader.TileMode.CLAMP));
    }
  }

  @Override
  protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);
    if (paint.getShader() != null) {
      canvas.drawPaint(paint);
    }
  }
}
