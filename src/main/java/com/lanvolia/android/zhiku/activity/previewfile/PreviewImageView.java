/*
 * Shows a bitmap in an ImageView that is positioned by a Matrix, so the user can drag and
 * pinch-zoom it, and turns horizontal swipes past half the screen into page changes on a
 * ViewPager. The calls must come in order: setImageBitmap first, then setScreenSize, which fits
 * and centres the image and builds the gesture detector. setViewPagerState must then supply the
 * pager and the two bars that a quick tap toggles. onTouch edits mMatrix starting from a snapshot
 * taken at touch-down, and setView applies the matrix and recomputes the image's on-screen bounds
 * in mapState, which the snapping rules on release read.
 */
package com.lanvolia.android.zhiku.activity.previewfile;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.Rect;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.FloatMath;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.lanvolia.android.zhiku.utils.CommonUtils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;

public class PreviewImageView extends ImageView implements View.OnTouchListener,
		View.OnClickListener {

	private Context mContext;

	/**
	 * Size of the display area in pixels, given through setScreenSize; the touch handling measures
	 * every edge rule against it.
	 */
	private int dWidth, dHeight;

	final int NONE = 0;
	final int DRAG = 1;
	final int ZOOM = 2;
	/**
	 * Gesture state: set to DRAG on the first finger down and to ZOOM once a second finger lands
	 * at least 10 px from the first.
	 */
	int mode = NONE;
	float mScale;
	Matrix mMatrix;
	/**
	 * Copy of mMatrix taken when a gesture starts; each move rebuilds mMatrix from it, so offsets
	 * and scales are measured from that start and do not pile up.
	 */
	Matrix mSavedMatrix;
	PointF mStart = new PointF();
	/**
	 * The fitted, centred layout from setScreenSize; the view snaps back to it on double tap, on
	 * over-shrinking and on some edge releases.
	 */
	Matrix initMatrix;
	float initScale = 0.0f;
	GestureDetector gd;
	float scale = 0;
	private float bWidth;
	private float bHeight;
	float initWidth = 0;
	float initHeight = 0;
	/**
	 * Screen bounds of the image in its fitted layout, copied from mapState at the end of
	 * setScreenSize and used to detect a zoom-out below that size.
	 */
	float initLeft = 0;
	float initRight = 0;
	float initTop = 0;
	float initBottom = 0;
	/**
	 * Decides the value onTouch returns: while true, the event is not consumed, so the view's own
	 * click handling still runs.
	 */
	boolean isOnClickable = false;
	float bitMapWidth = 0;
	float bitMapHeight = 0;
	int maxEnlargeScale = 3;
	String zoomMode = null;

	float oldDist = 0;

	/**
	 * Set by onDoubleTap and cleared on the next ACTION_UP, which restores initMatrix.
	 */
	boolean mMark = false;

	ImageState mapState = new ImageState();
	float[] values = new float[9];
	Bitmap mBitmap = null;
	private String mFilePath;

	/**
	 * 是否发生过移动或多点触控
	 */
	boolean touch = false;
	/**
	 * 上下拖动时对底部边界的修正值
	 */
	float modifyValue = 0;
	/**
	 * 是否为移动事件
	 */
	private boolean isMoveEvent;
	long mCurrentTime = 0;
	long mDelayTime = 0;
	Date mDate = new Date();

	/**
	 * viewpager控件，用于设置当前View的位置
	 */
	private ViewPager mViewPager;

	/**
	 * 当前View在VIewPager中的位置
	 */
	private int mCurrentPos;

	/**
	 * ViewPager的最后一个View的位置
	 */
	private int mMaxNum;

	/**
	 * 标题控件
	 */
	private View mTopView;

	/**
	 * 底部操作栏控件
	 */
	private View mBottomView;

	@Override
	public void setImageBitmap(Bitmap bm) {
		// The bitmap reference is kept because setScreenSize reads its size and rotateBitmap
		// builds from it.
		super.setImageBitmap(bm);
		mBitmap = bm;
	}

	public PreviewImageView(Context context) {
		super(context);
		setClickable(true);
		setOnTouchListener(this);
		setOnClickListener(this);
		// MATRIX scale type is required, or the matrix passed to setImageMatrix in setView would
		// not position the image.
		setScaleType(ImageView.ScaleType.MATRIX);
	}

	public PreviewImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setClickable(true);
		setOnTouchListener(this);
		setOnClickListener(this);
		setScaleType(ImageView.ScaleType.MATRIX);
	}

	public PreviewImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setClickable(true);
		setOnTouchListener(this);
		setOnClickListener(this);
		setScaleType(ImageView.ScaleType.MATRIX);
	}

	/**
	 * 设置显示区域大小，并将图片缩放居中显示
	 * 
	 * @param context
	 * @param width
	 * @param height
	 * @param filePath
	 */
	public void setScreenSize(Context context, int width, int height,
			String filePath) {
		mContext = context;
		mFilePath = filePath;
		this.dWidth = width;
		this.dHeight = height;

		initScale = scale;
		gd = new GestureDetector(context, new LearnGestureListener());

		// mBitmap must already be set through setImageBitmap, or this throws.
		bWidth = mBitmap.getWidth();
		bHeight = mBitmap.getHeight();
		Log.i("bHeight", bHeight + "");
		float scale1 = dWidth / bWidth;
		float scale2 = dHeight / bHeight;
		mScale = scale1 <= scale2 ? scale1 : scale2;
		// The fit scale is the smaller of the two ratios, capped at 1 so small images are never
		// enlarged. Example: a 2000x1000 bitmap on a 1000x1600 area gives ratios 0.5 and 1.6, so
		// scale is 0.5.
		scale = mScale < 1.0f ? mScale : 1.0f;
		initScale = scale;
		mMatrix = new Matrix();
		initMatrix = new Matrix();
		mSavedMatrix = new Matrix();
		// Centres the unscaled bitmap, keeping 130 px of height out of the vertical centring, then
		// scales it about the screen centre.
		mMatrix.postTranslate((dWidth - bWidth) / 2, (dHeight - 130 - bHeight)
				/ 2);
		float midX = dWidth / 2;
		float midY = dHeight / 2;
		initWidth = bWidth * scale;
		initHeight = bHeight * scale;
		Log.i("scale", scale + "");
		mMatrix.postScale(scale, scale, midX, midY);
		initMatrix.set(mMatrix);
		mSavedMatrix.set(mMatrix);
		// setView replaces bWidth and bHeight with the displayed size, so later checks compare
		// on-screen sizes and not bitmap pixels.
		setView();
		initLeft = mapState.left;
		initRight = mapState.right;
		initTop = mapState.top;
		initBottom = mapState.bottom;
	}

	/**
	 * 与ViewPager通信的方法
	 * 
	 * @param pager
	 * @param currentPos
	 * @param maxNum
	 * @param topView
	 * @param bottomView
	 */
	public void setViewPagerState(ViewPager pager, int currentPos, int maxNum,
			View topView, View bottomView) {
		this.mViewPager = pager;
		this.mCurrentPos = currentPos;
		// mMaxNum is the index of the last page; when it is 0 there is only one page and swipes
		// only snap the image back.
		this.mMaxNum = maxNum;
		this.mTopView = topView;
		this.mBottomView = bottomView;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// The detector sees each event before the switch, so a double tap sets mMark before the
		// ACTION_UP branch reads it.
		gd.onTouchEvent(event);
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			mCurrentTime = System.currentTimeMillis();
			mStartX = event.getRawX();
			mStartY = event.getRawY();
			isOnClickable = true;
			touch = false;
			mSavedMatrix.set(mMatrix);
			mStart.set(event.getX(), event.getY());
			mode = DRAG;
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
			isOnClickable = false;
			touch = true;
			oldDist = spacing(event);
			if (oldDist > 10f) {
				mSavedMatrix.set(mMatrix);
				mode = ZOOM;
			}
			break;
		case MotionEvent.ACTION_POINTER_UP:
			touch = true;
			break;

		case MotionEvent.ACTION_UP:
			mDelayTime = System.currentTimeMillis();
			long delaytimeone = mDelayTime - mCurrentTime;

			CommonUtils.log("i", "MotionEvent", "MotionEvent.ACTION_MOVE111="
					+ mCurrentTime + "" + "====" + "" + mDelayTime);
			// A release within 200 ms of touch-down counts as a tap and toggles the title and
			// bottom bars, which must have been set through setViewPagerState.
			if ((delaytimeone) < 200) {
				CommonUtils.log("i", "MotionEvent",
						"MotionEvent.ACTION_MOVE=delay<500" + (delaytimeone));

				if (mTopView.isShown()) {
					mTopView.setVisibility(View.INVISIBLE);
					mBottomView.setVisibility(View.INVISIBLE);
				} else {
					mTopView.setVisibility(View.VISIBLE);
					mBottomView.setVisibility(View.VISIBLE);
				}

			}

			isMoveEvent = false;
			float disXY = calculate(mStartX, mStartY, event.getRawX(),
					event.getRawY());
			if (touch && disXY > 20.0f) {
				isOnClickable = false;
			} else {
				isOnClickable = true;
			}

			// The image has been pulled right, with its left edge inside the screen. If that edge
			// is past half the width (for example 600 > 540 on a 1080 px screen), the previous
			// page is shown. Otherwise a wider-than-screen image is shifted back so its left edge
			// is at 0, and a narrower one returns to initMatrix.
			if (mapState.left >= 0 && mapState.right >= dWidth) {
				if (bWidth > dWidth) {
					if (mapState.left > dWidth / 2) {
						if (mMaxNum > 0) {
							if (mCurrentPos > 0) {
								mViewPager.setCurrentItem(mCurrentPos - 1);
							} else {
								mMatrix.postTranslate(0 - mapState.left, 0);
								Toast.makeText(getContext(), "该文件是第一个", 0)
										.show();
							}
						} else {
							mMatrix.postTranslate(0 - mapState.left, 0);
						}
					} else {
						mMatrix.postTranslate(0 - mapState.left, 0);
					}
				} else {
					if (mapState.left > dWidth / 2) {
						if (mMaxNum > 0) {
							if (mCurrentPos > 0) {
								mViewPager.setCurrentItem(mCurrentPos - 1);
							} else {
								mMatrix.set(initMatrix);
								Toast.makeText(getContext(), "该文件是第一个", 0)
										.show();
							}
						} else {
							mMatrix.set(initMatrix);
						}
					} else {
						mMatrix.set(initMatrix);
					}
				}
			}
			// Mirror of the case above for an image pulled left: a right edge short of half the
			// width moves to the next page, unless this is the last page.
			if (mapState.right <= dWidth && mapState.left <= 0) {
				if (bWidth > dWidth) {
					if (mapState.right < dWidth / 2) {
						if (mMaxNum > 0) {
							if (mCurrentPos < mMaxNum) {
								mViewPager.setCurrentItem(mCurrentPos + 1);
							} else {
								mMatrix.postTranslate(
										(dWidth - mapState.right), 0);
								Toast.makeText(getContext(), "该文件是最后一个", 0)
										.show();
							}
						} else {
							mMatrix.postTranslate((dWidth - mapState.right), 0);
						}

					} else {
						mMatrix.postTranslate((dWidth - mapState.right), 0);
					}
				} else {
					if (mapState.right < dWidth / 2) {
						if (mMaxNum > 0) {
							if (mCurrentPos < mMaxNum) {
								mViewPager.setCurrentItem(mCurrentPos + 1);
							} else {
								mMatrix.set(initMatrix);
								Toast.makeText(getContext(), "该文件是最后一个", 0)
										.show();
							}
						} else {
							mMatrix.set(initMatrix);
						}
					} else {
						mMatrix.set(initMatrix);
					}
				}
			}
			// Vertical edges only snap back, with no paging: a gap above the image is closed by
			// moving its top edge up to 0.
			if (mapState.top >= 0 && mapState.bottom >= dHeight) {
				mMatrix.postTranslate(0, 0 - mapState.top);
			}
			if ((mapState.bottom + modifyValue) <= dHeight && mapState.top <= 0) {
				//上下滑动多出100像素
				mMatrix.postTranslate(0, dHeight
						- (mapState.bottom + modifyValue) - 100);
			}
			if (mode == ZOOM) {
				setView();
				// After a pinch, an image now smaller than its fitted size is reset to the fitted
				// layout.
				if (bWidth < initWidth && bHeight < initHeight) {
					mMatrix.set(initMatrix);
				}
				if ((mapState.left >= initLeft || mapState.right <= initRight)
						&& (mapState.top >= initTop || mapState.bottom <= initBottom)) {
					if ("small".equals(zoomMode)) {
						mMatrix.set(initMatrix);
					}
				}
			}
			if (mMark) {
				mMatrix.set(initMatrix);
				mMark = false;
			}

			break;
		case MotionEvent.ACTION_MOVE:
			mDelayTime = mDate.getTime();
			long delaytime = mDelayTime - mCurrentTime;
			CommonUtils.log("i", "MotionEvent", "MotionEvent.ACTION_MOVE="
					+ mode + "" + "" + "");
			// mDate is created once with the view, so this difference does not depend on when the
			// move happens.
			if ((delaytime) > 500 && mode != ZOOM) {
				isMoveEvent = true;

			}

			touch = true;
			isOnClickable = false;
			if (mode == DRAG) {
				mMatrix.set(mSavedMatrix);
				// Each move starts again from the saved matrix and translates by the full distance
				// from the touch-down point.
				if ((mapState.left > 0 && mapState.right < dWidth)
						|| (mapState.top > 0 && mapState.bottom < dHeight)) {
					if (mapState.top > 0 && mapState.bottom <= dHeight) {
						// 图片在竖直方向完全可见时只水平移动
						mMatrix.postTranslate(event.getX() - mStart.x, 0);
					} else {
						mMatrix.postTranslate(event.getX() - mStart.x,
								event.getY() - mStart.y);
					}
				} else {
					mMatrix.postTranslate(event.getX() - mStart.x, event.getY()
							- mStart.y);
				}
			} else if (mode == ZOOM) {
				float newDist = spacing(event);
				if (newDist > 10f) {
					mMatrix.set(mSavedMatrix);
					// Scale is relative to the finger distance at the second touch-down. Example:
					// fingers 200 px apart at the start and 300 px now give 1.5, which is marked
					// as "enlarge".
					scale = newDist / oldDist;
					if (scale < 1) {
						zoomMode = "small";
					} else {
						zoomMode = "enlarge";
					}
					mMatrix.postScale(scale, scale, dWidth / 2, dHeight / 2);
				}
			}
			break;
		}
		setView();
		// Consuming the event when it is not a click stops drags and pinches from also firing the
		// view's click handling.
		return !isOnClickable;
	}

	/**
	 * 按下时触摸点在屏幕上的坐标
	 */
	private float mStartX, mStartY;

	/**
	 * 计算两个触摸点之间的距离
	 * 
	 * @param event
	 * @return 两点距离，只有一个触摸点时为0
	 */
	private float spacing(MotionEvent event) {
		if (event.getPointerCount() > 1) {
			float x = event.getX(0) - event.getX(1);
			float y = event.getY(0) - event.getY(1);
			// Distance between the first two pointers only. Example: offsets of 3 and 4 give 5.
			return FloatMath.sqrt(x * x + y * y);
		}
		return 0;

	}

	/**
	 * Of these callbacks, only onDoubleTap changes state; the rest return fixed values.
	 */
	private class LearnGestureListener extends
			GestureDetector.SimpleOnGestureListener {
		@Override
		public boolean onSingleTapUp(MotionEvent event) {
			return true;
		}

		@Override
		public void onLongPress(MotionEvent event) {

		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
				float velocityY) {
			return true;
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2,
				float distanceX, float distanceY) {
			return true;
		}

		@Override
		public void onShowPress(MotionEvent event) {

		}

		@Override
		public boolean onDown(MotionEvent event) {
			return true;
		}

		@Override
		public boolean onDoubleTap(MotionEvent event) {
			mMark = true;
			return true;
		}

	}

	/**
	 * On-screen edges of the displayed image, written only by setView.
	 */
	private class ImageState {
		private float left;
		private float right;
		private float top;
		private float bottom;
	}

	public void setView() {
		if (mMatrix != null) {
			setImageMatrix(mMatrix);
			Rect bound = getDrawable().getBounds();
			// values[0] is the x scale and values[2] and values[5] are the translation. Both sizes
			// use the x scale, which matches the uniform scaling applied here.
			getImageMatrix().getValues(values);
			bWidth = bound.width() * values[0];
			bHeight = bound.height() * values[0];
			mapState.left = values[2];
			mapState.top = values[5];
			mapState.right = mapState.left + bWidth;
			mapState.bottom = mapState.top + bHeight;
		}
	}

	/**
	 * 计算两点之间的距离
	 * 
	 * @param x1
	 * @param y1
	 * @param x2
	 * @param y2
	 * @return Float
	 */
	private float calculate(float x1, float y1, float x2, float y2) {
		// Plain Euclidean distance; onTouch compares it with 20 px to decide whether a release was
		// a click.
		float el = Math.abs((float) Math.sqrt((x1 - x2) * (x1 - x2) + (y1 - y2)
				* (y1 - y2)));
		return el;
	}

	@Override
	public void onClick(View v) {
	}

	/**
	 * 旋转图片
	 * 
	 * @param type
	 */
	public void rotateBitmap(int type) {
		switch (type) {
		case 0:
			// Type 0 rotates by 90 degrees about the screen centre, type 1 by -90 and type 2 by 90
			// about the origin.
			mMatrix.setRotate(90, dWidth / 2, dHeight / 2);
			initMatrix.setRotate(90, dWidth / 2, dHeight / 2);
			mSavedMatrix.setRotate(90, dWidth / 2, dHeight / 2);
			break;
		case 1:
			mMatrix.setRotate(-90);
			initMatrix.setRotate(-90);
			mSavedMatrix.setRotate(-90);
			break;
		case 2:
			mMatrix.setRotate(90);
			initMatrix.setRotate(90);
			mSavedMatrix.setRotate(90);
			break;
		default:
			break;
		}
		try {
			Bitmap bmpTemp = mBitmap;
			// The rotation is baked into a new bitmap through initMatrix, and the new bitmap is
			// displayed before the old one is recycled, so the view never draws a recycled bitmap.
			mBitmap = Bitmap.createBitmap(mBitmap, 0, 0, mBitmap.getWidth(),
					mBitmap.getHeight(), initMatrix, true);
			setImageBitmap(mBitmap);
			if (null != bmpTemp) {
				bmpTemp.recycle();
				System.gc();
			}
			// Refitting resets all three matrices to a plain fit for the rotated bitmap's new
			// width and height.
			setScreenSize(mContext, dWidth, dHeight, mFilePath);
		} catch (Exception e) {
			Toast.makeText(mContext, "图片旋转失败", 0).show();
		}

	}

	/**
	 * 保存Bitmap
	 */
	private void saveBitmap() {
		if (null != mBitmap) {
			File myCaptureFile = new File(mFilePath);
			BufferedOutputStream bos;
			try {
				bos = new BufferedOutputStream(new FileOutputStream(
						myCaptureFile));
				// Overwrites the file at mFilePath with PNG data; PNG is lossless, so the quality
				// value of 80 has no effect.
				mBitmap.compress(Bitmap.CompressFormat.PNG, 80, bos);
				bos.flush();
				bos.close();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

	}
}
