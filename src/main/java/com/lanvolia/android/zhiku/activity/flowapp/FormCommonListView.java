/*
 * An ExpandableListView that draws a pinned copy of the top expanded group's header over its rows.
 * The header view is measured and laid out with the list but never added as a child. dispatchDraw
 * works out its position after each pass over the rows and then draws it on top. A touch that
 * starts inside the visible header is intercepted, and releasing over it collapses that group
 * through the adapter's status record. The header can only appear when the adapter is a
 * FormCommonListAdapter.
 */
package com.lanvolia.android.zhiku.activity.flowapp;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ExpandableListView;

/**
 * 分组列表，当前组的标题固定显示在顶部，下一组到达时被推上去。点击固定标题收起该组
 */
public class FormCommonListView extends ExpandableListView {

	/**
	 * Not a child of the list; it is set through setHeaderView.
	 */
	private View mHeaderView;
	private boolean mHeaderVisible = false;
	private boolean mHeaderTouched = false;
	private int mHeaderWidth;
	private int mHeaderHeight;

	public FormCommonListView(Context context) {
		super(context);
	}

	public FormCommonListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setHeaderView(View view) {
		mHeaderView = view;
		// Stays hidden until the next draw decides whether to show it.
		mHeaderVisible = false;
		requestLayout();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		if (mHeaderView != null) {
			// Measured with the list's own specs, so its width follows the list's width.
			measureChild(mHeaderView, widthMeasureSpec, heightMeasureSpec);
			mHeaderWidth = mHeaderView.getMeasuredWidth();
			mHeaderHeight = mHeaderView.getMeasuredHeight();
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		if (mHeaderView != null) {
			mHeaderView.layout(0, 0, mHeaderWidth, mHeaderHeight);
		}
	}

	/**
	 * 首个可见项所在的组已展开时显示其标题；本组最后一项滑出顶部时，标题随之上移
	 */
	private void configureHeaderView() {
		// Reset first so that every early return leaves the header hidden.
		mHeaderVisible = false;
		if (mHeaderView == null || getChildCount() == 0
				|| !(getExpandableListAdapter() instanceof FormCommonListAdapter)) {
			return;
		}
		FormCommonListAdapter adapter = (FormCommonListAdapter) getExpandableListAdapter();
		// Decodes the top visible row into a group and a child; a group row gives a child of -1.
		long packed = getExpandableListPosition(getFirstVisiblePosition());
		if (getPackedPositionType(packed) == PACKED_POSITION_TYPE_NULL) {
			return;
		}
		int group = getPackedPositionGroup(packed);
		int child = getPackedPositionChild(packed);
		if (!isGroupExpanded(group)) {
			return;
		}
		int y = 0;
		// The push-up applies only when the top row is the group's last child. For example, a
		// header height of 60 and a last-child bottom of 40 give y = -20, so the header is drawn
		// 20px above the top.
		if (child == adapter.getChildrenCount(group) - 1) {
			int bottom = getChildAt(0).getBottom();
			if (bottom < mHeaderHeight) {
				y = bottom - mHeaderHeight;
			}
		}
		adapter.configureHeader(mHeaderView, group);
		mHeaderView.layout(0, y, mHeaderWidth, mHeaderHeight + y);
		mHeaderVisible = true;
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		configureHeaderView();
		if (mHeaderVisible) {
			// Drawn after the rows so that it covers them.
			drawChild(canvas, mHeaderView, getDrawingTime());
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// Only an ACTION_DOWN inside the header starts the capture, and the rest of that gesture
		// then goes to onTouchEvent.
		if (mHeaderVisible && ev.getActionMasked() == MotionEvent.ACTION_DOWN
				&& ev.getY() <= mHeaderView.getBottom()) {
			mHeaderTouched = true;
			return true;
		}
		return super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (!mHeaderTouched) {
			return super.onTouchEvent(ev);
		}
		int action = ev.getActionMasked();
		// Both UP and CANCEL end the capture, but only an UP that is still inside the header
		// collapses the group.
		if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
			mHeaderTouched = false;
			if (action == MotionEvent.ACTION_UP && mHeaderVisible
					&& ev.getY() <= mHeaderView.getBottom()) {
				// The group comes from the current first visible row, which is the group whose
				// header is shown.
				int group = getPackedPositionGroup(getExpandableListPosition(getFirstVisiblePosition()));
				((FormCommonListAdapter) getExpandableListAdapter()).setGroupClickStatus(group, 0);
				collapseGroup(group);
				// Moves the collapsed group's row to the top of the list.
				setSelectedGroup(group);
			}
		}
		// Every event of a header gesture is consumed, so the rows underneath never receive it.
		return true;
	}
}
