/*
 * What is drawn is baseMatrix followed by suppMatrix. updateBase recomputes the base fit and the
 * frame whenever the size, mode or bitmap changes. The pinch detector scales suppMatrix around the
 * fingers within the zoom limits, and the drag detector translates it. Each change rebuilds
 * displayMatrix, and getCroppedBitmap maps the frame back through its inverse into bitmap pixels.
 */
package net.alnetro.lexy.view.zoomimage;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * Image view with pinch zoom and drag. In cut mode a square frame is drawn over
 * the middle of the view, and getCroppedBitmap returns the part of the bitmap inside it.
 */
public class ImageViewTouch extends ImageView {

	private Bitmap bitmap;
	/** Fits the bitmap into the view (into the frame in cut mode). */
	private final Matrix baseMatrix = new Matrix();
	/** The user's zoom and drag on top of baseMatrix. */
	private final Matrix suppMatrix = new Matrix();
	/**
	 * The base fit followed by the user's transform; it is what the ImageView draws with and what
	 * getCroppedBitmap inverts.
	 */
	private final Matrix displayMatrix = new Matrix();
	/**
	 * Limits on suppMatrix's scale; both stay 1, allowing no zoom, until displayBitmap sets them.
	 */
	private float minZoom = 1f;
	private float maxZoom = 1f;
	private boolean cutMode = false;
	/**
	 * A centred square frame in view coordinates; it stays empty until the view has a size.
	 */
	private final RectF cropRect = new RectF();
	private final Paint maskPaint = new Paint();
	private final Paint framePaint = new Paint();
	private ScaleGestureDetector scaleDetector;
	private GestureDetector gestureDetector;

	public ImageViewTouch(Context context) {
		this(context, null);
	}

	public ImageViewTouch(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public ImageViewTouch(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// setImageMatrix only takes effect in MATRIX scale type.
		setScaleType(ScaleType.MATRIX);
		maskPaint.setColor(Color.argb(0x99, 0, 0, 0));
		framePaint.setColor(Color.WHITE);
		framePaint.setStyle(Paint.Style.STROKE);
		framePaint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
		scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				zoomBy(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
				return true;
			}
		});
		gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				// The distances are old minus new positions, so they are negated to move the image
				// with the finger.
				suppMatrix.postTranslate(-distanceX, -distanceY);
				applyMatrix();
				return true;
			}
		});
	}

	public void setCutImageMode(boolean cutMode) {
		this.cutMode = cutMode;
		updateBase();
	}

	/**
	 * Shows the bitmap; matrix (may be null) is the starting zoom and drag, and the zoom stays
	 * between minZoom and maxZoom times the fitted size.
	 */
	public void displayBitmap(Bitmap bitmap, Matrix matrix, float minZoom, float maxZoom) {
		this.bitmap = bitmap;
		this.minZoom = minZoom;
		this.maxZoom = maxZoom;
		// Reset first so that a null matrix starts from the plain fitted image.
		suppMatrix.reset();
		if (matrix != null) {
			suppMatrix.set(matrix);
		}
		setImageBitmap(bitmap);
		// If the view has no size yet, this does nothing, and onSizeChanged fits the image later.
		updateBase();
	}

	/**
	 * The part of the bitmap under the frame (under the whole view outside cut mode), or null when
	 * no bitmap is shown or the frame lies off the image.
	 */
	public Bitmap getCroppedBitmap() {
		// A zero width means the view has not been laid out, so there is no frame to map.
		if (bitmap == null || getWidth() == 0) {
			return null;
		}
		Matrix inverse = new Matrix();
		// Inversion fails only for a singular matrix, such as a zero scale.
		if (!displayMatrix.invert(inverse)) {
			return null;
		}
		RectF area = new RectF(cutMode ? cropRect : new RectF(0, 0, getWidth(), getHeight()));
		// Converts view coordinates to bitmap pixels: with scale 2 and no translation, view x 100
		// to 300 becomes bitmap x 50 to 150.
		inverse.mapRect(area);
		// Clips to the bitmap; false means the frame does not overlap the image.
		if (!area.intersect(0, 0, bitmap.getWidth(), bitmap.getHeight())) {
			return null;
		}
		int width = Math.round(area.width());
		int height = Math.round(area.height());
		if (width <= 0 || height <= 0) {
			return null;
		}
		// Rounding can push the rectangle one pixel past the edge; the min calls keep left plus
		// width inside the bitmap.
		return Bitmap.createBitmap(bitmap, Math.round(area.left), Math.round(area.top),
				Math.min(width, bitmap.getWidth() - Math.round(area.left)), Math.min(height, bitmap.getHeight() - Math.round(area.top)));
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		updateBase();
	}

	private void updateBase() {
		int width = getWidth();
		int height = getHeight();
		if (width == 0 || height == 0) {
			return;
		}
		// The frame side is 80% of the shorter dimension: a 1080 by 1920 view gives side 864 and
		// frame (108, 528, 972, 1392).
		float side = Math.min(width, height) * 0.8f;
		cropRect.set((width - side) / 2, (height - side) / 2, (width + side) / 2, (height + side) / 2);
		baseMatrix.reset();
		if (bitmap != null) {
			RectF target = cutMode ? cropRect : new RectF(0, 0, width, height);
			float scaleX = target.width() / bitmap.getWidth();
			float scaleY = target.height() / bitmap.getHeight();
			// In cut mode the image covers the frame; otherwise it fits into the view.
			float scale = cutMode ? Math.max(scaleX, scaleY) : Math.min(scaleX, scaleY);
			// For an 864 frame and a 1000 by 500 bitmap, scaleX is 0.864 and scaleY 1.728; cut
			// mode takes 1.728, so 1728 by 864 covers the frame, and fit mode takes 0.864.
			baseMatrix.postScale(scale, scale);
			// Centres the scaled bitmap on the target rectangle.
			baseMatrix.postTranslate(target.centerX() - bitmap.getWidth() * scale / 2, target.centerY() - bitmap.getHeight() * scale / 2);
		}
		applyMatrix();
	}

	private void zoomBy(float factor, float focusX, float focusY) {
		float[] values = new float[9];
		suppMatrix.getValues(values);
		// MSCALE_X is read as the current zoom, which holds while the matrix carries only scale
		// and translation, as the gestures here add.
		float current = values[Matrix.MSCALE_X];
		float target = Math.max(minZoom, Math.min(maxZoom, current * factor));
		// Scaling by the ratio around the focus keeps the point under the fingers still: current
		// 2, factor 1.5, max 2.5 gives target 2.5 and ratio 1.25.
		suppMatrix.postScale(target / current, target / current, focusX, focusY);
		applyMatrix();
	}

	private void applyMatrix() {
		displayMatrix.set(baseMatrix);
		// Post-concatenating means suppMatrix's translations and focus points act in view pixels,
		// after the fit.
		displayMatrix.postConcat(suppMatrix);
		setImageMatrix(displayMatrix);
		invalidate();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		scaleDetector.onTouchEvent(event);
		// Dragging is ignored during a pinch, so the two gestures do not fight over the matrix.
		if (!scaleDetector.isInProgress()) {
			gestureDetector.onTouchEvent(event);
		}
		// Consuming every event keeps the whole gesture coming to this view.
		return true;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (cutMode && !cropRect.isEmpty()) {
			Path mask = new Path();
			mask.addRect(0, 0, getWidth(), getHeight(), Path.Direction.CW);
			// The counter-wound inner rectangle cancels the outer one under the default winding
			// rule, leaving a hole over the frame.
			mask.addRect(cropRect, Path.Direction.CCW);
			canvas.drawPath(mask, maskPaint);
			canvas.drawRect(cropRect, framePaint);
		}
	}
}
