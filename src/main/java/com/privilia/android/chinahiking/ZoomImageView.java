/*
 * Custom view that shows a bitmap, set directly or delivered as a Picasso target, and lets the
 * user pinch-zoom and drag it. onTouchEvent only updates state (drawMode, zoomScale, zoomRatio,
 * focus point, drag deltas) and calls invalidate. onDraw then rebuilds the matrix from that state
 * for the current mode. Fitting sets minScale, and zoom stays between minScale and four times it.
 * offsetX/offsetY and imageWidth/imageHeight record where and how large the image was last drawn,
 * and later draws and drag clamping read them back.
 */
package com.privilia.android.chinahiking;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

public class ZoomImageView extends View implements com.squareup.picasso.Target {

	private Bitmap bitmap;

	/**
	 * Updated only when onLayout reports a changed size.
	 */
	private int viewWidth, viewHeight;
	private float imageWidth, imageHeight;
	private float offsetX, offsetY;

	private Matrix matrix = new Matrix();

	private float dragDx, dragDy;
	private float lastTouchX = -1f, lastTouchY = -1f;
	private float focusX, focusY;
	private double lastSpan; // Distance between the two touch fingers
	/**
	 * minScale is the fit scale and zoomScale the current one; while they are equal the image
	 * counts as unzoomed.
	 */
	private float zoomScale, minScale;
	/**
	 * Ratio of the new finger span to the previous one for the latest pinch step, which drawZoomed
	 * applies about the focus point.
	 */
	private float zoomRatio;

	// 1: fit to view, 2: zoom in, 3: zoom out, 4: move
	private int drawMode = 1;

	public ZoomImageView(Context context) {
		super(context);
	}

	public ZoomImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		if (changed) {
			this.viewWidth = this.getWidth();
			this.viewHeight = this.getHeight();
		}
	}

	/**
	 * A bitmap that fits is centered at scale 1. A larger one is scaled by the side that overflows
	 * more and centered on the other axis. For example, 2000x1000 in a 1000x800 view overflows by
	 * 1000 and 200, so the scale is 0.5, the image is 1000x500, and dy is 150.
	 */
	private void drawFitToView(Canvas canvas) {
		if (this.bitmap == null)
			return;

		this.matrix.reset();
		float dx = 0, dy = 0;
		float order = 1.0f;
		int bitmapWidth = this.bitmap.getWidth();
		int bitmapHeight = this.bitmap.getHeight();
		if (bitmapWidth <= this.viewWidth && bitmapHeight <= this.viewHeight) {
			dx = (this.viewWidth - this.bitmap.getWidth()) / 2.0f;
			dy = (this.viewHeight - this.bitmap.getHeight()) / 2.0f;
			matrix.postTranslate(dx, dy);
			this.offsetX = dx;
			this.offsetY = dy;
		} else {
			if (bitmapWidth - this.viewWidth > bitmapHeight - this.viewHeight) {
				order = 1.0f * this.viewWidth / bitmapWidth;
				matrix.postScale(order, order);
				dy = (this.viewHeight - (bitmapHeight * order)) / 2.0f;
				matrix.postTranslate(0, dy);
				this.offsetY = dy;
			} else {
				order = 1.0f * this.viewHeight / bitmapHeight;
				matrix.postScale(order, order);
				dx = (this.viewWidth - (bitmapWidth * order)) / 2.0f;
				matrix.postTranslate(dx, 0);
				this.offsetX = dx;
			}
		}
		// Every fit resets the zoom, so minScale always equals the current fit scale.
		this.minScale = this.zoomScale = order;
		this.imageWidth = bitmapWidth * order;
		this.imageHeight = bitmapHeight * order;
		canvas.drawBitmap(this.bitmap, this.matrix, null);
	}

	/**
	 * Midpoint of the first two pointers; callers need at least two pointers on screen.
	 */
	private void updateFocus(MotionEvent event) {
		float x0 = event.getX(0);
		float y0 = event.getY(0);
		float x1 = event.getX(1);
		float y1 = event.getY(1);
		this.focusX = (x0 + x1) / 2;
		this.focusY = (y0 + y1) / 2;
	}

	private double pointerDistance(MotionEvent event) {
		float disX, disY;
		disX = Math.abs(event.getX(0) - event.getX(1));
		disY = Math.abs(event.getY(0) - event.getY(1));
		return Math.sqrt(disX * disX + disY * disY);
	}

	/**
	 * Adds the pending drag to the stored offset and then zeroes it, so each move's delta is
	 * applied once.
	 */
	private void drawPanned(Canvas canvas) {
		this.matrix.reset();
		float dx = this.offsetX + this.dragDx;
		float dy = this.offsetY + this.dragDy;
		this.matrix.postScale(this.zoomScale, this.zoomScale);
		this.matrix.postTranslate(dx, dy);
		this.offsetX = dx;
		this.offsetY = dy;
		this.dragDx = 0;
		this.dragDy = 0;
		canvas.drawBitmap(this.bitmap, this.matrix, null);
	}

	/**
	 * Scales about the focus point with newOffset = offset*ratio + focus*(1-ratio). For example,
	 * offset -100, focus 200 and ratio 1.5 give -250, keeping the image point under the fingers at
	 * x 200.
	 */
	private void drawZoomed(Canvas canvas) {
		float dx = 0, dy = 0;
		this.matrix.reset();
		this.matrix.postScale(this.zoomScale, this.zoomScale);
		float width = this.bitmap.getWidth() * this.zoomScale;
		float height = this.bitmap.getHeight() * this.zoomScale;
		// deal with horizontal zoom
		if (this.imageWidth < this.viewWidth) {
			dx = (this.viewWidth - width) / 2;
		} else {
			dx = this.offsetX * this.zoomRatio + this.focusX
					* (1 - this.zoomRatio);
			if (dx > 0) {
				// keep the left edge from moving into the view
				dx = 0;
			} else if ((this.viewWidth - dx) > width) {
				// keep the right edge from moving into the view
				dx = this.viewWidth - width;
			}
		}
		// deal with vertical zoom
		if (this.imageHeight < this.viewHeight) {
			dy = (this.viewHeight - height) / 2;
		} else {
			dy = this.offsetY * this.zoomRatio + this.focusY
					* (1 - this.zoomRatio);
			if (dy > 0) {
				// keep the top edge from moving into the view
				dy = 0;
			} else if ((this.viewHeight - dy) > height) {
				// keep the bottom edge from moving into the view
				dy = this.viewHeight - height;
			}
		}
		this.matrix.postTranslate(dx, dy);
        this.offsetX = dx;
        this.offsetY = dy;
        this.imageWidth = width;
        this.imageHeight = height;
        canvas.drawBitmap(bitmap, this.matrix, null);
	}

	@Override
	public void onBitmapLoaded(Bitmap bitmap, com.squareup.picasso.Picasso.LoadedFrom loadedFrom) {
		this.setImageBitmap(bitmap);
	}

	@Override
	public void onPrepareLoad(Drawable errorDrawable) {
		// Do nothing
	}

	@Override
	public void onBitmapFailed(Exception e, Drawable errorDrawable) {
		Log.e("ChinaHiking", "bitmap failed---", e);
	}

	@Override
	public boolean equals(Object obj) {
		// Two views showing the same bitmap compare equal, because only the other object's
		// hashCode is checked against the bitmap's.
		return (this.bitmap != null && obj != null && this.bitmap.hashCode() == obj
				.hashCode());
	}

	@Override
	public int hashCode() {
		// With no bitmap the hash is -1.
		return (this.bitmap == null) ? -1 : this.bitmap.hashCode();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (this.bitmap == null)
			return;

		switch (this.drawMode) {
		case 1: // fit to view
			this.drawFitToView(canvas);
			break;
		case 2: // zoom in
		case 3: // zoom out
			this.drawZoomed(canvas);
			break;
		case 4: // move
			this.drawPanned(canvas);
			break;
		default:
			canvas.drawBitmap(this.bitmap, matrix, null);
			break;
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// While unzoomed the parent may intercept touches; once zoomed, this view keeps them.
		if (this.minScale == this.zoomScale) {
			getParent().requestDisallowInterceptTouchEvent(false);
		} else {
			getParent().requestDisallowInterceptTouchEvent(true);
		}

		int action = event.getActionMasked();
		float x, y;
		switch (action) {
		case MotionEvent.ACTION_UP:
			this.lastTouchX = this.lastTouchY = -1f; // Clear the history
														// after dragged.
			break;
		case MotionEvent.ACTION_POINTER_UP:
			if (event.getPointerCount() == 2) {
				this.lastTouchX = this.lastTouchY = -1f; // Now fingers number
															// is 1. The single
															// action is
															// regarded as drag.
			}
			break;
		case MotionEvent.ACTION_MOVE:
			if (event.getPointerCount() == 2) {
				this.updateFocus(event);
				double span = this.pointerDistance(event);
				// Fingers moving apart mean zoom in (mode 2), otherwise zoom out (3). The scale
				// changes only if it still has room in that direction.
				if (span > this.lastSpan) {
					this.drawMode = 2;
				} else {
					this.drawMode = 3;
				}

				if ((this.drawMode == 2 && this.zoomScale < this.minScale * 4.0f)
						|| (this.drawMode == 3 && this.zoomScale > this.minScale)) {
					// Worked example: lastSpan 100 and span 120 give ratio 1.2, so zoomScale 1.0
					// becomes 1.2, clamped to the [minScale, 4*minScale] range.
					this.zoomRatio = (float) (span / this.lastSpan);
					this.zoomScale *= this.zoomRatio;
					if (this.zoomScale > this.minScale * 4.0f) {
						this.zoomScale = this.minScale * 4.0f;
					} else if (this.zoomScale < this.minScale) {
						this.zoomScale = this.minScale;
					}
					invalidate();
					// Updated only when the scale changed, so at a limit the next step still
					// compares against the older span.
					this.lastSpan = span;
				}
			} else if (event.getPointerCount() == 1) {
				x = event.getX();
				y = event.getY();
				// -1 marks no previous point, so the first move after lifting gives a zero delta
				// instead of a jump.
				if (this.lastTouchX == -1 && this.lastTouchY == -1) {
					this.lastTouchX = x;
					this.lastTouchY = y;
				}
				this.drawMode = 4;
				this.dragDx = x - this.lastTouchX;
				this.dragDy = y - this.lastTouchY;
				// Each axis is checked on its own: a step that would pull an image edge inside the
				// view is cancelled. So an image narrower or shorter than the view cannot move
				// along that axis.
				if (this.offsetX + this.dragDx > 0
						|| (this.viewWidth - (this.offsetX + this.dragDx)) > this.imageWidth) {
					this.dragDx = 0;
				}

				if (this.offsetY + dragDy > 0
						|| (this.viewHeight - (this.offsetY + dragDy)) > this.imageHeight) {
					this.dragDy = 0;
				}
				this.invalidate();
				this.lastTouchX = x;
				this.lastTouchY = y;
			}
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
			if (event.getPointerCount() == 2) {
				// The span when the second finger lands is the base for the first zoom ratio.
				this.lastSpan = this.pointerDistance(event);
			}
			break;
		}
		return true;
	}

	/**
	 * Returns to fit mode and clears offsets and drags, so the next draw refits the new bitmap and
	 * resets its scale.
	 */
	public void setImageBitmap(Bitmap bitmap) {
		this.bitmap = bitmap;
		this.drawMode = 1;
		this.offsetX = this.offsetY = 0;
		this.dragDx = this.dragDy = 0;
		this.invalidate();
	}
}
