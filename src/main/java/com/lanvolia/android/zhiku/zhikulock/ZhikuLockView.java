/*
 * Draws a 3x3 grid of dots and turns a finger drag across them into an ordered list of dot
 * indices, reported to a listener as a digit string on release. Touch events feed selectPoint,
 * which also adds a skipped middle dot. onDraw renders the connecting lines, a trailing line to
 * the finger, and normal, selected or error dot bitmaps. onSizeChanged builds those bitmaps from
 * the view size, so nothing is drawn before the first non-empty layout. verifyPassword compares a
 * string with the gesture stored in the current user's config.
 */
package com.lanvolia.android.zhiku.zhikulock;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.lanvolia.android.zhiku.AppContextData;
import com.lanvolia.android.zhiku.R;
import com.lanvolia.android.zhiku.model.ConfigBean;

import java.util.ArrayList;
import java.util.List;

/**
 * 九宫格手势锁。点按行从左到右编号0~8，手势密码为依次连接的点的编号串，如"0124"，
 * 少于四个点时回调空串
 */
public class ZhikuLockView extends View {

	private static final int MIN_POINTS = 4;

	/**
	 * Read from the aspect attribute; it is null when unset, which leads to the square case in
	 * onMeasure.
	 */
	private String mAspect;
	private OnPatternListener mListener;
	private BitmapUtil mBitmapUtil = new BitmapUtil();

	private Bitmap mDotNormal;
	private Bitmap mDotSelected;
	private Bitmap mDotError;
	private float mCellWidth;
	private float mCellHeight;
	private int mDotSize;
	private Paint mLinePaint;

	private List<Integer> mSelected = new ArrayList<Integer>();
	private boolean mDrawing = false;
	private boolean mError = false;
	private float mTouchX;
	private float mTouchY;

	public interface OnPatternListener {
		// 开始绘制
		public void onPatternStart();

		// 绘制完成，password为手势密码
		public void onComplete(String password);
	}

	public ZhikuLockView(Context context) {
		this(context, null);
	}

	public ZhikuLockView(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.LockPatternView);
		mAspect = a.getString(R.styleable.LockPatternView_aspect);
		a.recycle();
		mLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mLinePaint.setStyle(Paint.Style.STROKE);
		mLinePaint.setStrokeCap(Paint.Cap.ROUND);
	}

	public void setOnCompleteListener(OnPatternListener listener) {
		mListener = listener;
	}

	// 显示错误状态，直到清除或重新绘制
	public void markError() {
		// Only the colours change; the selection is kept so the rejected pattern stays visible in
		// red.
		mError = true;
		invalidate();
	}

	public void clearPassword() {
		mSelected.clear();
		mError = false;
		mDrawing = false;
		invalidate();
	}

	/**
	 * 与当前用户保存的手势密码比较
	 */
	public boolean verifyPassword(String password) {
		AppContextData appContextData = AppContextData.getInstance();
		ConfigBean configBean = appContextData.getUserUtilInstance().getConfigBeanByUserId(
				appContextData.getUserBeanInstance().getRemoteId());
		// A null password gives false, and so does a null stored gesture, because equals returns
		// false for null.
		return password != null && password.equals(configBean.getLockScreenGesture());
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// getDefaultSize returns the spec size for both AT_MOST and EXACTLY.
		int width = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
		int height = getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec);
		// aspect：square(默认)宽高取小者；lock_width固定宽度；lock_height固定高度
		if ("lock_width".equals(mAspect)) {
			// Width is kept and height is cut to at most the width: 600x900 becomes 600x600, while
			// 900x600 stays 900x600.
			height = Math.min(width, height);
		} else if ("lock_height".equals(mAspect)) {
			width = Math.min(width, height);
		} else {
			// In the square case 600x900 becomes 600x600.
			width = height = Math.min(width, height);
		}
		setMeasuredDimension(width, height);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// Cells can be non-square in the lock_width and lock_height modes.
		mCellWidth = w / 3f;
		mCellHeight = h / 3f;
		// A dot is two thirds of the smaller cell side: a 600 px square gives 200 px cells and 133
		// px dots.
		mDotSize = (int) (Math.min(mCellWidth, mCellHeight) * 2 / 3);
		// With a size of 0 the bitmaps stay null, and onDraw then draws nothing.
		if (mDotSize <= 0) {
			return;
		}
		// The stroke is one sixth of the dot size, about 22 px for a 133 px dot.
		mLinePaint.setStrokeWidth(mDotSize / 6f);
		Resources res = getResources();
		Drawable touched = res.getDrawable(R.drawable.btn_code_lock_touched);
		mDotNormal = mBitmapUtil.drawableToBitmap(res.getDrawable(R.drawable.btn_code_lock_default),
				mDotSize, mDotSize);
		// Layers are drawn in array order, so the green or red indicator lies on top of the
		// touched background.
		mDotSelected = mBitmapUtil.drawableToBitmap(new LayerDrawable(new Drawable[] { touched,
				res.getDrawable(R.drawable.indicator_code_lock_point_area_green) }), mDotSize, mDotSize);
		mDotError = mBitmapUtil.drawableToBitmap(new LayerDrawable(new Drawable[] { touched,
				res.getDrawable(R.drawable.indicator_code_lock_point_area_red) }), mDotSize, mDotSize);
	}

	private float centerX(int index) {
		// index % 3 is the column and index / 3 is the row. Index 5 is column 2, row 1, centred at
		// (500, 300) in a 600 px square.
		return mCellWidth * (index % 3) + mCellWidth / 2;
	}

	private float centerY(int index) {
		return mCellHeight * (index / 3) + mCellHeight / 2;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (mDotNormal == null) {
			return;
		}
		// Both colours have alpha 0x99, so the lines are semi-transparent.
		mLinePaint.setColor(mError ? 0x99E5383A : 0x9945C45A);
		// Lines are drawn before the dots, so the dots cover the line ends.
		for (int i = 1; i < mSelected.size(); i++) {
			int from = mSelected.get(i - 1);
			int to = mSelected.get(i);
			canvas.drawLine(centerX(from), centerY(from), centerX(to), centerY(to), mLinePaint);
		}
		// The trailing line to the finger shows only while the finger is down.
		if (mDrawing && !mSelected.isEmpty()) {
			int last = mSelected.get(mSelected.size() - 1);
			canvas.drawLine(centerX(last), centerY(last), mTouchX, mTouchY, mLinePaint);
		}
		for (int i = 0; i < 9; i++) {
			Bitmap dot = mDotNormal;
			if (mSelected.contains(i)) {
				dot = mError ? mDotError : mDotSelected;
			}
			canvas.drawBitmap(dot, centerX(i) - mDotSize / 2f, centerY(i) - mDotSize / 2f, null);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		mTouchX = event.getX();
		mTouchY = event.getY();
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			// Every new touch starts a fresh pattern and clears any error state.
			clearPassword();
			mDrawing = true;
			if (mListener != null) {
				mListener.onPatternStart();
			}
			selectPoint();
			break;
		case MotionEvent.ACTION_MOVE:
			if (mDrawing) {
				selectPoint();
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// An up or cancel with no drawing in progress is ignored.
			if (!mDrawing) {
				break;
			}
			mDrawing = false;
			if (mListener != null) {
				StringBuilder password = new StringBuilder();
				// For example "0124" is reported as is, while a three-dot "012" is reported as "".
				if (mSelected.size() >= MIN_POINTS) {
					for (int index : mSelected) {
						password.append(index);
					}
				}
				mListener.onComplete(password.toString());
			}
			break;
		}
		// Redrawing after every event lets the trailing line follow the finger.
		invalidate();
		// Consuming the down event makes the rest of the gesture come to this view.
		return true;
	}

	// 手指落在某个点的范围内时选中该点，跨过的中间点一并选中
	private void selectPoint() {
		// Negative coordinates are rejected before dividing, because the int cast truncates -0.5
		// to 0, which would map into the first cell.
		if (mCellWidth <= 0 || mTouchX < 0 || mTouchY < 0) {
			return;
		}
		int col = (int) (mTouchX / mCellWidth);
		int row = (int) (mTouchY / mCellHeight);
		// A touch at or past the right or bottom edge gives 3 and is ignored.
		if (col > 2 || row > 2) {
			return;
		}
		int index = row * 3 + col;
		float dx = mTouchX - centerX(index);
		float dy = mTouchY - centerY(index);
		// The hit radius is half the dot size, compared in squared form: for a 133 px dot the
		// limit is 66.5 squared, about 4422.
		if (mSelected.contains(index) || dx * dx + dy * dy > mDotSize * mDotSize / 4f) {
			return;
		}
		if (!mSelected.isEmpty()) {
			int last = mSelected.get(mSelected.size() - 1);
			// A middle dot exists only when both the row sums and the column sums are even. From 0
			// to 8 the sums are 2 and 2, so the middle is row 1, column 1, which is 4. From 0 to 2
			// the middle is 1. From 0 to 5 the row sum is odd, so nothing is added.
			if ((last % 3 + col) % 2 == 0 && (last / 3 + row) % 2 == 0) {
				int middle = (last / 3 + row) / 2 * 3 + (last % 3 + col) / 2;
				// A middle dot that is already selected is skipped, so no index appears twice.
				if (!mSelected.contains(middle)) {
					mSelected.add(middle);
				}
			}
		}
		mSelected.add(index);
	}
}
