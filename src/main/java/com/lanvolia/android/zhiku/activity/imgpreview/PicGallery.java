/*
 * This Gallery previews images. It passes every touch to an externally set GestureDetector and
 * then lets the Gallery handle the touch as well. When the selected child is a MyImageView zoomed
 * past its minimum, scroll gestures pan that image instead of moving the gallery, and flings are
 * dropped so the page does not change.
 */
package com.lanvolia.android.zhiku.activity.imgpreview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Gallery;

/**
 * 图片浏览Gallery：触摸事件同时交给手势检测器(双击缩放)，图片放大时滑动为拖动图片
 */
public class PicGallery extends Gallery {

	private GestureDetector mDetector;

	public PicGallery(Context context) {
		super(context);
	}

	public PicGallery(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setDetector(GestureDetector detector) {
		mDetector = detector;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (mDetector != null) {
			// The detector's return value is ignored, so the Gallery still receives every event.
			mDetector.onTouchEvent(event);
		}
		return super.onTouchEvent(event);
	}

	private MyImageView getZoomedView() {
		View view = getSelectedView();
		if (view instanceof MyImageView) {
			MyImageView imageView = (MyImageView) view;
			// The comparison is strictly greater than 1, so an image at its fitted scale lets the
			// gallery scroll normally.
			if (imageView.getScale() > imageView.getMiniZoom()) {
				return imageView;
			}
		}
		return null;
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		MyImageView imageView = getZoomedView();
		if (imageView != null) {
			// GestureDetector reports distance as the previous position minus the current one, so
			// negating it makes the image follow the finger.
			imageView.postTranslate(-distanceX, -distanceY);
			return true;
		}
		return super.onScroll(e1, e2, distanceX, distanceY);
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		// 图片放大时不切换图片
		if (getZoomedView() != null) {
			return false;
		}
		return super.onFling(e1, e2, velocityX, velocityY);
	}
}
