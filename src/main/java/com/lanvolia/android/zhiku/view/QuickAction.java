/*
 * Shows a popup of option views next to an anchor view: above it when there is room, otherwise
 * below, with an arrow aimed at the anchor's centre. Callers construct it with the anchor, add
 * ActionItems, then call show. Each added item is inflated straight into the tracks container.
 * show measures that content, then picks the position, the arrow and the animation before it
 * displays the same window that dismiss closes.
 */
package com.lanvolia.android.zhiku.view;

import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.lanvolia.android.zhiku.R;

/**
 * 长按弹层：在锚点View的上方(空间不足时在下方)显示一排选项，箭头指向锚点中间
 */
public class QuickAction {

	public static final int ANIM_AUTO = 1;
	public static final int ANIM_GROW_FROM_LEFT = 2;
	public static final int ANIM_GROW_FROM_RIGHT = 3;
	public static final int ANIM_GROW_FROM_CENTER = 4;

	private View mAnchor;
	private boolean mHorizontal;
	private LayoutInflater mInflater;
	private PopupWindow mWindow;
	private View mRootView;
	private ViewGroup mTrack;
	private ImageView mArrowUp;
	private ImageView mArrowDown;

	/**
	 * @param horizontal true为横排选项，false为竖排
	 */
	public QuickAction(View anchor, boolean horizontal) {
		mAnchor = anchor;
		mHorizontal = horizontal;
		mInflater = LayoutInflater.from(anchor.getContext());
		mRootView = mInflater.inflate(horizontal ? R.layout.act_mybox_list_item_more_horizontal_pop
				: R.layout.act_mybox_list_item_more_pop, null);
		// Both popup layouts are expected to contain views with the ids tracks, arrow_up and
		// arrow_down.
		mTrack = (ViewGroup) mRootView.findViewById(R.id.tracks);
		mArrowUp = (ImageView) mRootView.findViewById(R.id.arrow_up);
		mArrowDown = (ImageView) mRootView.findViewById(R.id.arrow_down);

		// The final true makes the window focusable, which is what lets it receive the back key.
		mWindow = new PopupWindow(mRootView, ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, true);
		// 透明背景，点击弹层外部或返回键时关闭
		mWindow.setBackgroundDrawable(new ColorDrawable(0x00000000));
		mWindow.setOutsideTouchable(true);
	}

	public void addActionItem(ActionItem item) {
		View itemView = mInflater.inflate(mHorizontal ? R.layout.action_horizontal_item
				: R.layout.action_item, mTrack, false);
		ImageView iconIv = (ImageView) itemView.findViewById(R.id.image);
		TextView titleTv = (TextView) itemView.findViewById(R.id.title);
		iconIv.setBackgroundResource(item.getBgResId());
		titleTv.setText(item.getTitle());
		// Nothing here dismisses the popup on click, so the item's listener must call dismiss if
		// the popup should close.
		itemView.setOnClickListener(item.getOnClickListener());
		mTrack.addView(itemView);
	}

	/**
	 * @param animStyle ANIM_AUTO按箭头位置选择动画
	 */
	public void show(int animStyle) {
		int[] location = new int[2];
		// Screen coordinates are used to match the x and y that are later given to showAtLocation.
		mAnchor.getLocationOnScreen(location);
		Rect anchorRect = new Rect(location[0], location[1], location[0] + mAnchor.getWidth(),
				location[1] + mAnchor.getHeight());
		int screenWidth = mAnchor.getResources().getDisplayMetrics().widthPixels;

		// One arrow is visible during measuring, as in the final state, so the measured height
		// includes one arrow row.
		mArrowUp.setVisibility(View.GONE);
		mArrowDown.setVisibility(View.VISIBLE);
		// Width is capped at the screen width and height is unbounded, so a long row of options
		// never measures wider than the screen.
		mRootView.measure(View.MeasureSpec.makeMeasureSpec(screenWidth, View.MeasureSpec.AT_MOST),
				View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		int rootWidth = mRootView.getMeasuredWidth();
		int rootHeight = mRootView.getMeasuredHeight();

		// Centres the popup on the anchor, then clamps it into the screen. With a 1080 screen, a
		// 400 popup and an anchor centred at 1000, 800 is clamped to 680; with the anchor centred
		// at 100, -100 becomes 0.
		int x = Math.max(0, Math.min(anchorRect.centerX() - rootWidth / 2, screenWidth - rootWidth));
		// 上方空间不够时显示在锚点下方
		boolean onTop = anchorRect.top > rootHeight;
		// Above the anchor, the popup's bottom edge sits on the anchor's top; below it, the popup
		// starts at the anchor's bottom.
		int y = onTop ? anchorRect.top - rootHeight : anchorRect.bottom;
		ImageView arrow = onTop ? mArrowDown : mArrowUp;
		mArrowDown.setVisibility(onTop ? View.VISIBLE : View.GONE);
		mArrowUp.setVisibility(onTop ? View.GONE : View.VISIBLE);
		// This is the anchor centre relative to the popup's left edge; in the 1000 example it is
		// 1000 - 680 = 320.
		int arrowX = anchorRect.centerX() - x;
		arrow.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
				View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) arrow.getLayoutParams();
		// Half the arrow's width is subtracted so the arrow's middle lands on arrowX. This needs
		// the arrow's parent to give it margin layout params.
		lp.leftMargin = arrowX - arrow.getMeasuredWidth() / 2;
		arrow.setLayoutParams(lp);

		if (animStyle == ANIM_AUTO) {
			// Picks the animation by which quarter of the popup the arrow falls in: with a width
			// of 400, an arrowX of 320 is at least 300, so the popup grows from the right.
			if (arrowX <= rootWidth / 4) {
				animStyle = ANIM_GROW_FROM_LEFT;
			} else if (arrowX >= rootWidth * 3 / 4) {
				animStyle = ANIM_GROW_FROM_RIGHT;
			} else {
				animStyle = ANIM_GROW_FROM_CENTER;
			}
		}
		// Any value other than left or right, including an unknown one, uses the centre styles.
		switch (animStyle) {
		case ANIM_GROW_FROM_LEFT:
			mWindow.setAnimationStyle(onTop ? R.style.Animations_PopUpMenu_Left
					: R.style.Animations_PopDownMenu_Left);
			break;
		case ANIM_GROW_FROM_RIGHT:
			mWindow.setAnimationStyle(onTop ? R.style.Animations_PopUpMenu_Right
					: R.style.Animations_PopDownMenu_Right);
			break;
		default:
			mWindow.setAnimationStyle(onTop ? R.style.Animations_PopUpMenu_Center
					: R.style.Animations_PopDownMenu_Center);
			break;
		}
		mWindow.showAtLocation(mAnchor, Gravity.NO_GRAVITY, x, y);
	}

	public void dismiss() {
		mWindow.dismiss();
	}
}
