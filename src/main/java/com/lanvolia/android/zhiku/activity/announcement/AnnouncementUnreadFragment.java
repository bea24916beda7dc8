/*
 * Reuses the read-tab flow with the unread list, the unread query type and its own empty text, and
 * fetches again on every view creation.
 */
package com.lanvolia.android.zhiku.activity.announcement;

import com.lanvolia.android.zhiku.model.AnnounceBean;

/**
 * 未读公告标签页。数据保存在MainAnnouncementActivity.mDataUnread4Show中，每次显示都重新加载
 */
public class AnnouncementUnreadFragment extends AnnouncementReadFragment {

	/**
	 * The parent's field initializers run before this body, so these assignments replace the
	 * read-tab defaults before onCreateView uses them.
	 */
	public AnnouncementUnreadFragment() {
		mData4Show = MainAnnouncementActivity.mDataUnread4Show;
		mType = AnnounceBean.GET_ANNOUNCE_TYPE_UNREAD_BACKWORD;
		mEmptyText = "目前没有未读公告";
	}

	@Override
	protected boolean hasLoaded() {
		return false;
	}
}
