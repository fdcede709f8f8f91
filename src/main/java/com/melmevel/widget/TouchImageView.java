package com.melmevel.widget;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * An ImageView that zooms with a pinch or a double tap and pans while zoomed. Without zoom it
 * shows the image with the scale type it was given.
 */
public class TouchImageView extends ImageView {
	private static final float MAX_ZOOM = 4f;

	private final Matrix matrix = new Matrix();
	private float zoom = 1f;
	private ScaleType baseScaleType = ScaleType.FIT_CENTER;
	private ScaleGestureDetector scaleDetector;
	private GestureDetector gestureDetector;

	public TouchImageView(Context context) {
		this(context, null);
	}

	public TouchImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				zoomBy(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
				return true;
			}
		});
		gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDoubleTap(MotionEvent e) {
				if (zoom > 1f) {
					resetZoom();
				} else {
					zoomBy(2f, e.getX(), e.getY());
				}
				return true;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				if (zoom > 1f) {
					matrix.postTranslate(-distanceX, -distanceY);
					keepInView();
					setImageMatrix(matrix);
					return true;
				}
				return false;
			}
		});
	}

	@Override
	public void setScaleType(ScaleType scaleType) {
		if (scaleType != ScaleType.MATRIX) {
			baseScaleType = scaleType;
			zoom = 1f;
		}
		super.setScaleType(scaleType);
	}

	@Override
	public void setImageDrawable(Drawable drawable) {
		super.setImageDrawable(drawable);
		if (zoom != 1f) {
			resetZoom();
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		scaleDetector.onTouchEvent(event);
		gestureDetector.onTouchEvent(event);
		// while zoomed the view keeps the gesture, so a pager around it does not swipe away
		if (zoom > 1f && getParent() != null) {
			getParent().requestDisallowInterceptTouchEvent(true);
		}
		return true;
	}

	/**
	 * Zooms around a point, between the unzoomed image and MAX_ZOOM times it.
	 */
	private void zoomBy(float factor, float focusX, float focusY) {
		if (getDrawable() == null) {
			return;
		}
		if (zoom == 1f) {
			// start from the matrix the base scale type gives
			matrix.set(getImageMatrix());
			super.setScaleType(ScaleType.MATRIX);
		}
		float newZoom = Math.max(1f, Math.min(MAX_ZOOM, zoom * factor));
		factor = newZoom / zoom;
		zoom = newZoom;
		if (zoom == 1f) {
			resetZoom();
			return;
		}
		matrix.postScale(factor, factor, focusX, focusY);
		keepInView();
		setImageMatrix(matrix);
	}

	private void resetZoom() {
		zoom = 1f;
		super.setScaleType(baseScaleType);
	}

	/**
	 * Moves the image back so no gap shows on a side the image is larger than the view.
	 */
	private void keepInView() {
		Drawable drawable = getDrawable();
		if (drawable == null) {
			return;
		}
		RectF rect = new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
		matrix.mapRect(rect);
		float dx = 0;
		float dy = 0;
		if (rect.width() > getWidth()) {
			dx = rect.left > 0 ? -rect.left : rect.right < getWidth() ? getWidth() - rect.right : 0;
		}
		if (rect.height() > getHeight()) {
			dy = rect.top > 0 ? -rect.top : rect.bottom < getHeight() ? getHeight() - rect.bottom : 0;
		}
		matrix.postTranslate(dx, dy);
	}
}
