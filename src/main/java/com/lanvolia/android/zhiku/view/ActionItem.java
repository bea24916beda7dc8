/*
 * Holds the title, background image resource and click listener of one popup option. QuickAction
 * reads these three values when it inflates the option's view.
 */
package com.lanvolia.android.zhiku.view;

import android.view.View;

/**
 * QuickAction弹层中的一个选项：图标、文字和点击事件
 */
public class ActionItem {

	private String mTitle;
	private int mBgResId;
	private View.OnClickListener mListener;

	public String getTitle() {
		return mTitle;
	}

	public void setTitle(String title) {
		this.mTitle = title;
	}

	public int getBgResId() {
		return mBgResId;
	}

	public void setBgResId(int bgResId) {
		this.mBgResId = bgResId;
	}

	public View.OnClickListener getOnClickListener() {
		return mListener;
	}

	public void setOnClickListener(View.OnClickListener listener) {
		this.mListener = listener;
	}
}
