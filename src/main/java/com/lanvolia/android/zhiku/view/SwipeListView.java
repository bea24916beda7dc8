/*
 * Lets the user drag a list row sideways to reveal a button area of fixed width; on release the
 * row snaps open or shut, and at most one row stays open. onInterceptTouchEvent records the down
 * point and the touched row, then decides the direction once movement passes the touch slop.
 * Horizontal drags then go to onTouchEvent, which moves the row through its scrollX. A down on
 * another row, or any adapter data change, closes the open row.
 */
package com.lanvolia.android.zhiku.view;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.lanvolia.android.zhiku.R;

/**
 * 左滑显示条目右侧按钮的ListView。条目左侧与列表同宽，右侧按钮宽度为right_width，
 * 左滑时整个条目向左滚动露出按钮
 */
public class SwipeListView extends ListView {

	private int mRightViewWidth;
	private int mTouchSlop;

	private float mDownX;
	private float mDownY;
	private int mDownScrollX;
	// 0：未判断方向，1：横向滑动，2：纵向滚动
	private int mDirection;
	private View mTouchView;
	// 当前露出按钮的条目
	private View mOpenedView;

	private DataSetObserver mObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			// 条目会被复用，数据变化时收起已打开的条目
			closeOpenedView(false);
		}
	};

	public SwipeListView(Context context) {
		this(context, null);
	}

	public SwipeListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.swipelistviewstyle);
		// The default is 80 dp; at density 2.0 that is 160 px.
		mRightViewWidth = (int) a.getDimension(R.styleable.swipelistviewstyle_right_width,
				80 * context.getResources().getDisplayMetrics().density);
		a.recycle();
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public int getRightViewWidth() {
		return mRightViewWidth;
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		// The observer moves from the old adapter to the new one, so only one registration exists
		// at a time.
		if (getAdapter() != null) {
			getAdapter().unregisterDataSetObserver(mObserver);
		}
		super.setAdapter(adapter);
		if (adapter != null) {
			adapter.registerDataSetObserver(mObserver);
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mDownX = ev.getX();
			mDownY = ev.getY();
			mDirection = 0;
			int position = pointToPosition((int) mDownX, (int) mDownY);
			// pointToPosition counts the whole adapter, but getChildAt counts only visible
			// children. Position 12 with the first visible position at 10 is therefore child 2.
			mTouchView = position == INVALID_POSITION ? null
					: getChildAt(position - getFirstVisiblePosition());
			if (mOpenedView != null && mOpenedView != mTouchView) {
				closeOpenedView(true);
			}
			// Starting from the row's current scroll lets an already open row be dragged back from
			// its open offset.
			mDownScrollX = mTouchView == null ? 0 : mTouchView.getScrollX();
			break;
		case MotionEvent.ACTION_MOVE:
			checkDirection(ev);
			if (mDirection == 1) {
				// Returning true takes the gesture from the child, which receives a cancel; later
				// events then go to onTouchEvent.
				return true;
			}
			break;
		}
		return super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// 没有子视图接收按下事件时，事件不经过onInterceptTouchEvent，在这里判断方向
		if (ev.getActionMasked() == MotionEvent.ACTION_MOVE && mDirection == 0) {
			checkDirection(ev);
			if (mDirection == 1) {
				// The cancel goes through ListView's own handling, so it drops any press state or
				// list scroll it began for this gesture.
				MotionEvent cancel = MotionEvent.obtain(ev);
				cancel.setAction(MotionEvent.ACTION_CANCEL);
				super.onTouchEvent(cancel);
				cancel.recycle();
			}
		}
		if (mDirection != 1) {
			return super.onTouchEvent(ev);
		}
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_MOVE:
			int scrollX = mDownScrollX + (int) (mDownX - ev.getX());
			// The scroll is clamped to between 0 and the button width. With a width of 160 and a
			// start of 0, a 200 px leftward drag gives 200, which is clamped to 160.
			mTouchView.scrollTo(Math.max(0, Math.min(scrollX, mRightViewWidth)), 0);
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// 超过按钮一半宽度则完全打开，否则收回
			if (mTouchView.getScrollX() > mRightViewWidth / 2) {
				ObjectAnimator.ofInt(mTouchView, "scrollX", mRightViewWidth).setDuration(200).start();
				// Remembered so that the next down on another row, or a data change, can close
				// this row.
				mOpenedView = mTouchView;
			} else {
				ObjectAnimator.ofInt(mTouchView, "scrollX", 0).setDuration(200).start();
				// The open reference is cleared only when this very row was the open one.
				if (mOpenedView == mTouchView) {
					mOpenedView = null;
				}
			}
			mDirection = 0;
			break;
		}
		return true;
	}

	private void checkDirection(MotionEvent ev) {
		// With no row under the finger the direction stays 0, and the list handles the gesture as
		// a normal scroll.
		if (mDirection == 0 && mTouchView != null) {
			float dx = Math.abs(ev.getX() - mDownX);
			float dy = Math.abs(ev.getY() - mDownY);
			if (dx > mTouchSlop || dy > mTouchSlop) {
				// A tie, where dx equals dy, counts as vertical.
				mDirection = dx > dy ? 1 : 2;
			}
		}
	}

	private void closeOpenedView(boolean animate) {
		if (mOpenedView == null) {
			return;
		}
		if (animate) {
			ObjectAnimator.ofInt(mOpenedView, "scrollX", 0).setDuration(200).start();
		} else {
			// Without animation the row jumps straight back to 0.
			mOpenedView.scrollTo(0, 0);
		}
		mOpenedView = null;
	}
}
