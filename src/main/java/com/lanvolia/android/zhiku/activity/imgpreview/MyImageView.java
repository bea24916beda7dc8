/*
 * Displays one drawable through two matrices: a base matrix that fits the whole image inside the
 * view, and a supplementary matrix that holds the user's extra zoom and pan on top of it. Every
 * change to either matrix ends in center(). center() joins the two matrices, shifts the image so
 * it is centred or leaves no gap at an edge, and hands the result to setImageMatrix. A
 * supplementary scale of 1 means the fitted view, and callers read the zoom through getScale.
 */
package com.lanvolia.android.zhiku.activity.imgpreview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

/**
 * 可缩放的图片：缩放比例1为完整显示在控件内，最大放大到3倍，放大后可拖动
 */
public class MyImageView extends ImageView {

	private static final float MAX_ZOOM = 3.0f;

	// 完整显示图片的基础矩阵
	private Matrix mBaseMatrix = new Matrix();
	// 在基础矩阵上的缩放和平移
	private Matrix mSuppMatrix = new Matrix();
	private Matrix mDisplayMatrix = new Matrix();
	private float[] mMatrixValues = new float[9];

	public MyImageView(Context context) {
		super(context);
		// The MATRIX scale type is needed, because ImageView only applies setImageMatrix in this
		// mode.
		setScaleType(ScaleType.MATRIX);
	}

	@Override
	public void setImageBitmap(Bitmap bm) {
		super.setImageBitmap(bm);
		// Resetting the extra matrix makes each new bitmap start at scale 1, fitted and centred.
		mSuppMatrix.reset();
		fitBaseMatrix();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		fitBaseMatrix();
	}

	private void fitBaseMatrix() {
		Drawable d = getDrawable();
		mBaseMatrix.reset();
		if (d != null && getWidth() > 0 && getHeight() > 0 && d.getIntrinsicWidth() > 0
				&& d.getIntrinsicHeight() > 0) {
			float dw = d.getIntrinsicWidth();
			float dh = d.getIntrinsicHeight();
			// For example, a 1000x500 drawable in a 500x500 view gives scale 0.5 (500x250), and
			// the next line moves it down by (500-250)/2 = 125.
			float scale = Math.min(getWidth() / dw, getHeight() / dh);
			mBaseMatrix.postScale(scale, scale);
			mBaseMatrix.postTranslate((getWidth() - dw * scale) / 2, (getHeight() - dh * scale) / 2);
		}
		center();
	}

	public float getScale() {
		mSuppMatrix.getValues(mMatrixValues);
		return mMatrixValues[Matrix.MSCALE_X];
	}

	public float getMiniZoom() {
		return 1.0f;
	}

	public float getMaxZoom() {
		return MAX_ZOOM;
	}

	// 以控件中心为缩放中心
	public void zoomTo(float scale) {
		// This turns the absolute target into a relative factor; for example, a current scale of
		// 1.5 and a target of 3 give a delta of 2.
		float delta = scale / getScale();
		mSuppMatrix.postScale(delta, delta, getWidth() / 2f, getHeight() / 2f);
		center();
	}

	public void postTranslate(float dx, float dy) {
		mSuppMatrix.postTranslate(dx, dy);
		center();
	}

	// 图片小于控件时居中，大于控件时不留空白
	private void center() {
		Drawable d = getDrawable();
		if (d != null) {
			mDisplayMatrix.set(mBaseMatrix);
			mDisplayMatrix.postConcat(mSuppMatrix);
			RectF rect = new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
			mDisplayMatrix.mapRect(rect);
			mSuppMatrix.postTranslate(offset(rect.left, rect.right, getWidth()),
					offset(rect.top, rect.bottom, getHeight()));
		}
		// The display matrix is rebuilt after the correction so that the shown image includes the
		// new offset.
		mDisplayMatrix.set(mBaseMatrix);
		mDisplayMatrix.postConcat(mSuppMatrix);
		setImageMatrix(mDisplayMatrix);
	}

	private float offset(float start, float end, int size) {
		if (end - start <= size) {
			// The image fits, so it is centred. For example, a width of 300 in a 500 view with
			// left at 50 gives (500-300)/2-50 = 50, which moves the left edge to 100.
			return (size - (end - start)) / 2 - start;
		} else if (start > 0) {
			// The image is larger than the view, so a gap on either side is closed by moving that
			// edge back to 0 or to size.
			return -start;
		} else if (end < size) {
			return size - end;
		}
		return 0;
	}
}
