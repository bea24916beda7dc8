/*
 * Reuses MembersReadFragment with option 0 and its own empty-list message, and calls resetView as
 * soon as its view exists instead of waiting for a page change.
 */
package com.lanvolia.android.zhiku.activity.announcement;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Unread-members tab, the first page of MainMembersActivity: the read-members tab for type 0.
 */
public class MembersUnreadFragment extends MembersReadFragment {

	public MembersUnreadFragment() {
		mOption = 0;
		mEmptyText = "所需查看该公告的成员都已查阅";
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View holder = super.onCreateView(inflater, container, savedInstanceState);
		// 第一页不会收到onPageSelected，创建时即加载
		if (holder != null) {
			resetView();
		}
		return holder;
	}
}
