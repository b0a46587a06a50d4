/*
 * Draws a full-view overlay in the frame background color with a rounded photo window outlined by
 * two strokes, and fills that window according to the FrameTransparency mode. CLEAR cuts the
 * window fully transparent and crosses it with center lines. OBSCURED does the same, then covers
 * most of the window with an inset panel. HIDDEN leaves the window opaque and shows a placeholder
 * image. Look and padding come from styled attributes read once in init, and onDraw rebuilds the
 * three rectangles only when the canvas size changes. Each draw composes the overlay in an
 * offscreen bitmap and copies it to the view canvas.
 */
package com.veldenia.smma.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.veldenia.vvutils.R;

public class TransparentFrameView extends View {

	public static final int EMPTY_INT_VALUE = 0;
	/**
	 * Marks the bottom padding factor as unset; onDraw compares against it exactly, which works
	 * because getFloat hands back this default unchanged when the attribute is absent.
	 */
	protected static final float EMPTY_FACTOR_VALUE = -1.0f;
	public static final int DEFAULT_RADIUS = 32;
	protected static final float HORIZONTAL_FACE_LINE_FACTORY = 0.42f;
	protected static final int DEFAULT_STROKE = 8;
	/**
	 * Inset in pixels from each edge of the photo frame to the OBSCURED mask panel.
	 */
	protected static final int DEFAULT_MASK_GAP = 60;

	/**
	 * Frame parameters.
	 */
	protected int frameRadius = DEFAULT_RADIUS;
	protected int frameBackgroundColor;
	protected Paint frameBackgroundPaint;

	/**
	 * Starts as CLEAR, so the window is cut out until setFrameTransparency picks another mode.
	 */
	protected FrameTransparency frameTransparency = FrameTransparency.CLEAR;

	protected RectF photoFrameRect;
	/**
	 * The frame rectangle grown by one pixel on every side; photoStrokePaint outlines it and the
	 * cross lines span it.
	 */
	protected RectF photoStrokeRect;
	protected RectF photoMaskRect;
	protected Paint photoStrokePaint;

	protected int photoMaskColor;
	protected int photoMaskGapSize;

	/**
	 * Padding parameters.
	 */
	protected int framePaddingLeft;
	protected int framePaddingRight;
	protected int framePaddingTop;
	protected int framePaddingBottom;
	/**
	 * Fraction of the canvas height; when set it replaces framePaddingBottom each time the
	 * rectangles are rebuilt.
	 */
	protected float framePaddingBottomFactor;

	/** Cached view metrics. */
	protected int currentWidth, currentHeight;
	/**
	 * Clear mode makes drawn pixels fully transparent, which is how the window is cut out of the
	 * overlay bitmap.
	 */
	protected PorterDuffXfermode porterDuffClear;

	/**
	 * Placeholder for HIDDEN mode, decoded on first need and kept until the view leaves the
	 * window.
	 */
	protected Bitmap hiddenImage;

	public TransparentFrameView(Context context) {
		this(context, null);
	}

	public TransparentFrameView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public TransparentFrameView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init(context, attrs, defStyleAttr);
	}

	/**
	 * Reads each attribute with a fallback, then builds the two paints; photoStrokePaint keeps the
	 * settings made here, while frameBackgroundPaint is reconfigured several times within every
	 * draw.
	 */
	protected void init(Context context, AttributeSet attrs, int defStyle) {
		final TypedArray a = context.obtainStyledAttributes(
				attrs, R.styleable.TransparentFrameView, defStyle, 0);
		frameBackgroundColor = a.getColor(R.styleable.TransparentFrameView_frameBackground,
				EMPTY_INT_VALUE);

		frameRadius = a.getDimensionPixelSize(R.styleable.TransparentFrameView_frameCornerRadius,
				DEFAULT_RADIUS);

		framePaddingLeft = a.getDimensionPixelSize(R.styleable.TransparentFrameView_framePaddingLeft,
				EMPTY_INT_VALUE);
		framePaddingRight = a.getDimensionPixelSize(R.styleable.TransparentFrameView_framePaddingRight,
				EMPTY_INT_VALUE);
		framePaddingTop = a.getDimensionPixelSize(R.styleable.TransparentFrameView_framePaddingTop,
				EMPTY_INT_VALUE);
		framePaddingBottom = a.getDimensionPixelSize(R.styleable.TransparentFrameView_framePaddingBottom,
				EMPTY_INT_VALUE);
		framePaddingBottomFactor = a.getFloat(R.styleable.TransparentFrameView_framePaddingBottomFactor,
				EMPTY_FACTOR_VALUE);

		photoMaskGapSize = a.getDimensionPixelSize(R.styleable.TransparentFrameView_photoMaskGap,
				DEFAULT_MASK_GAP);
		photoMaskColor = a.getColor(R.styleable.TransparentFrameView_photoMaskColor,
				Color.WHITE);


		final int photoStrokeColor = a.getColor(R.styleable.TransparentFrameView_photoStrokeColor, Color.WHITE);
		// Read with getInt rather than as a dimension, so no density scaling is applied before it
		// becomes the stroke width.
		final int photoStrokeWidth = a.getInt(R.styleable.TransparentFrameView_photoStrokeWidth, DEFAULT_STROKE);

		a.recycle();

		porterDuffClear = new PorterDuffXfermode(PorterDuff.Mode.CLEAR);

		frameBackgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		frameBackgroundPaint.setColor(frameBackgroundColor);
		frameBackgroundPaint.setStyle(Paint.Style.FILL);

		// Copying the fill paint carries over its anti-alias flag before color, width and style
		// are overridden.
		photoStrokePaint = new Paint(frameBackgroundPaint);
		photoStrokePaint.setColor(photoStrokeColor);
		photoStrokePaint.setStrokeWidth(photoStrokeWidth);
		photoStrokePaint.setStyle(Paint.Style.STROKE);
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();

		// Clearing the field after recycling makes a later HIDDEN draw decode the placeholder
		// again instead of drawing a recycled bitmap.
		if (hiddenImage != null && ! hiddenImage.isRecycled()) {
			hiddenImage.recycle();
			hiddenImage = null;
		}
	}

	public void setStrokeColor(int strokeColor) {
		photoStrokePaint.setColor(strokeColor);
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		final int currentWidth = canvas.getWidth();
		final int currentHeight = canvas.getHeight();

		// in case the canvas has no width or height, no drawing is needed
		if (currentWidth == 0 || currentHeight == 0) return;

		// Rectangles are built on the first draw and rebuilt only when the canvas size differs
		// from the cached currentWidth and currentHeight; otherwise the earlier ones are reused,
		// so padding values changed later take effect only on a size change.
		if (photoFrameRect == null || this.currentHeight != currentHeight || this.currentWidth != currentWidth) {
			this.currentWidth = currentWidth;
			this.currentHeight = currentHeight;

			// Example: a factor of 0.25 on a 1920 pixel high canvas gives a bottom padding of 480,
			// so the frame bottom lands at 1440.
			if(framePaddingBottomFactor != EMPTY_FACTOR_VALUE) {
				framePaddingBottom = (int)(framePaddingBottomFactor * currentHeight);
			}

			photoFrameRect = new RectF(
					framePaddingLeft,
					framePaddingTop,
					currentWidth - framePaddingRight,
					currentHeight - framePaddingBottom);

			photoStrokeRect = new RectF(
					photoFrameRect.left - 1,
					photoFrameRect.top - 1,
					photoFrameRect.right + 1,
					photoFrameRect.bottom + 1
			);

			// The mask is the frame shrunk by the gap on each side, e.g. a frame spanning 0 to
			// 1080 with a gap of 60 gives a mask spanning 60 to 1020.
			photoMaskRect = new RectF(
					photoFrameRect.left + photoMaskGapSize,
					photoFrameRect.top + photoMaskGapSize,
					photoFrameRect.right - photoMaskGapSize,
					photoFrameRect.bottom - photoMaskGapSize
			);
		}

		drawPhotoFrameWithCross(canvas, currentWidth, currentHeight);
	}

	/**
	 * Draws the frame with a cross through its area.
	 */
	protected void drawPhotoFrameWithCross(Canvas canvas, int currentWidth, int currentHeight) {

		// A new ARGB_8888 bitmap the size of the canvas is made and recycled on every draw; its
		// alpha channel lets the clear step leave truly transparent pixels, through which whatever
		// lies behind the view shows once the bitmap is copied.
		final Bitmap emptyFrameBitmap = Bitmap.createBitmap(currentWidth, currentHeight, Bitmap.Config.ARGB_8888);
		final Canvas emptyFrameCanvas = new Canvas(emptyFrameBitmap);

		// The color is restored because the previous draw left the shared paint holding the
		// stroke, mask or placeholder color.
		frameBackgroundPaint.setColor(frameBackgroundColor);
		emptyFrameCanvas.drawPaint(frameBackgroundPaint);

		// HIDDEN skips the cut, so the window keeps the background fill until it is covered
		// further down.
		if (frameTransparency != FrameTransparency.HIDDEN) {
			setUpPaintForCuttingHole();
			emptyFrameCanvas.drawRoundRect(photoFrameRect, frameRadius, frameRadius, frameBackgroundPaint);
		}

		// Dropping the clear mode here matters: every later draw with this paint, including the
		// final copy onto the view, would otherwise erase pixels instead of painting them.
		setUpPaintForStroke();
		emptyFrameCanvas.drawRoundRect(photoFrameRect, frameRadius, frameRadius, frameBackgroundPaint);

		emptyFrameCanvas.drawRoundRect(photoStrokeRect, frameRadius, frameRadius, photoStrokePaint);

		// The cross lines reuse the white outline settings of the frame paint and run through the
		// center of the stroke rectangle.
		if (frameTransparency != FrameTransparency.HIDDEN) {

			emptyFrameCanvas.drawLine(photoStrokeRect.centerX(), photoStrokeRect.top,
					photoStrokeRect.centerX(), photoStrokeRect.bottom, frameBackgroundPaint);

			emptyFrameCanvas.drawLine(photoStrokeRect.left, photoStrokeRect.centerY(),
					photoStrokeRect.right, photoStrokeRect.centerY(), frameBackgroundPaint);
		}

		// The panel is drawn after the lines, so in OBSCURED the cross stays visible only in the
		// transparent ring of photoMaskGapSize around the panel.
		if (frameTransparency == FrameTransparency.OBSCURED) {

			frameBackgroundPaint.setColor(photoMaskColor);
			frameBackgroundPaint.setStyle(Paint.Style.FILL);

			emptyFrameCanvas.drawRoundRect(photoMaskRect, frameRadius, frameRadius, frameBackgroundPaint);

		} else if (frameTransparency == FrameTransparency.HIDDEN) {

			// HIDDEN fills the whole frame with a fixed color, covering the inner side of both
			// outlines, before placing the image.
			frameBackgroundPaint.setColor(0xff7b7b7b);
			frameBackgroundPaint.setStyle(Paint.Style.FILL);
			emptyFrameCanvas.drawRoundRect(photoFrameRect, frameRadius, frameRadius, frameBackgroundPaint);

			if (hiddenImage == null) {
				hiddenImage = BitmapFactory.decodeResource(getResources(), R.drawable.empty_preview_face);
			}

			// Centers the image horizontally in the view and vertically between framePaddingTop
			// and the view's bottom edge, not the frame's; e.g. height 1920, top padding 100 and
			// image height 200 give y = (100 + 1920 - 200) >> 1 = 910.
			emptyFrameCanvas.drawBitmap(hiddenImage,
					(currentWidth - hiddenImage.getWidth()) >> 1,
					(framePaddingTop + currentHeight - hiddenImage.getHeight()) >> 1,
					null
			);
		}

		// The paint carries no transfer mode at this point, but the alpha of its current color
		// still applies to the copy.
		canvas.drawBitmap(emptyFrameBitmap, 0, 0, frameBackgroundPaint);
		emptyFrameBitmap.recycle();
	}

	protected void setUpPaintForStroke() {
		frameBackgroundPaint.setXfermode(null);
		frameBackgroundPaint.setColor(Color.WHITE);
		frameBackgroundPaint.setStyle(Paint.Style.STROKE);
	}

	/**
	 * Sets up the <code>Paint</code> object to clear the frame area from the canvas.
	 */
	protected void setUpPaintForCuttingHole() {
		frameBackgroundPaint.setXfermode(porterDuffClear);
		frameBackgroundPaint.setColor(frameBackgroundColor);
		frameBackgroundPaint.setStyle(Paint.Style.FILL);
	}

	/**
	 * Only the overlay bitmap is redrawn for a new mode; the cached rectangles stay as they are.
	 */
	public void setFrameTransparency(FrameTransparency frameTransparency) {
		this.frameTransparency = frameTransparency;
		invalidate();
	}

	public enum FrameTransparency {
		CLEAR,
		OBSCURED,
		HIDDEN
	}
}
