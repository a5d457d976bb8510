package com.galnetix.stephen.worldflags2d;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

/**
 * ImageView that the player zooms with a pinch, about the pinch's centre, and pans with a drag.
 * At zoom 1 the picture fits the view whole and centred.
 */
public class TouchImageView extends ImageView {

	public interface OnTouchImageViewListener {
		void onMove();
	}

	private final Matrix matrix = new Matrix();
	private float zoom = 1f;
	private float maxZoom = 3f;
	private OnTouchImageViewListener touchImageViewListener;

	// centre and finger spread of the touch as last seen
	private float lastX, lastY, lastSpan;

	public TouchImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setScaleType(ScaleType.MATRIX);
	}

	public void setMaxZoom(float maxZoom) {
		this.maxZoom = maxZoom;
	}

	public boolean isZoomed() {
		return zoom > 1f;
	}

	// shows the same part of the picture as the other view
	public void setZoom(TouchImageView other) {
		zoom = other.zoom;
		matrix.set(other.matrix);
		setImageMatrix(matrix);
	}

	public void setOnTouchImageViewListener(OnTouchImageViewListener listener) {
		touchImageViewListener = listener;
	}

	@Override
	public void setImageResource(int resId) {
		super.setImageResource(resId);
		if (!isZoomed()) {
			fit();
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		fit();
	}

	private void fit() {
		Drawable drawable = getDrawable();
		if (drawable == null || getWidth() == 0) {
			return;
		}
		float width = drawable.getIntrinsicWidth(), height = drawable.getIntrinsicHeight();
		float scale = Math.min(getWidth() / width, getHeight() / height);
		zoom = 1f;
		matrix.setScale(scale, scale);
		matrix.postTranslate((getWidth() - width * scale) / 2, (getHeight() - height * scale) / 2);
		setImageMatrix(matrix);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int action = event.getActionMasked();
		// a lifted finger no longer counts
		int lifted = action == MotionEvent.ACTION_POINTER_UP ? event.getActionIndex() : -1;
		float x = 0, y = 0, span = 0;
		int count = 0;
		for (int i = 0; i < event.getPointerCount(); i++) {
			if (i != lifted) {
				x += event.getX(i);
				y += event.getY(i);
				count++;
			}
		}
		x /= count;
		y /= count;
		for (int i = 0; i < event.getPointerCount(); i++) {
			if (i != lifted) {
				span += Math.hypot(event.getX(i) - x, event.getY(i) - y);
			}
		}
		if (action == MotionEvent.ACTION_MOVE && getDrawable() != null) {
			if (count > 1 && lastSpan > 0) {
				float newZoom = Math.max(1f, Math.min(maxZoom, zoom * span / lastSpan));
				matrix.postScale(newZoom / zoom, newZoom / zoom, x, y);
				zoom = newZoom;
			}
			matrix.postTranslate(x - lastX, y - lastY);
			keepWithinEdges();
			if (touchImageViewListener != null) {
				touchImageViewListener.onMove();
			}
		}
		lastX = x;
		lastY = y;
		lastSpan = span;
		return true;
	}

	// the picture covers the view where it is larger, and is centred where it is smaller
	private void keepWithinEdges() {
		if (zoom == 1f) {
			fit();
			return;
		}
		RectF rect = new RectF(getDrawable().getBounds());
		matrix.mapRect(rect);
		matrix.postTranslate(shift(rect.left, rect.right, getWidth()), shift(rect.top, rect.bottom, getHeight()));
		setImageMatrix(matrix);
	}

	private static float shift(float start, float end, int size) {
		if (end - start <= size) {
			return (size - start - end) / 2;
		}
		return start > 0 ? -start : Math.max(0, size - end);
	}
}
