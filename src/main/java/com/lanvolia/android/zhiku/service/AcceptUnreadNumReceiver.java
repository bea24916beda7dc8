/*
 * Rebuilds the unread counts in TabMainInfoActivity's static array from the cached home index
 * items. It then broadcasts REFRESH_UNREADNUM_RECEIVER so screens redraw their badges.
 */
package com.lanvolia.android.zhiku.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.lanvolia.android.zhiku.AppContextData;
import com.lanvolia.android.zhiku.ConstData;
import com.lanvolia.android.zhiku.activity.index.TabMainInfoActivity;
import com.lanvolia.android.zhiku.model.IndexItemBean;

import java.util.List;

/**
 * 重新计算未读数（0 微博 1、6 公告 3 信件 4 对讲，取自首页缓存的提醒数；7 新动态，每条微博推送加一，
 * 动态页取到列表后清零），然后通知各页面刷新未读提示
 */
public class AcceptUnreadNumReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		int weiboNum = 0;
		int letterNum = 0;
		int talkNum = 0;
		int announceNum = 0;
		List<IndexItemBean> indexDataCache = AppContextData.getInstance().getIndexDataInstance();
		// Counts are summed over all items of a type; for example, two letter items with 2 and 3
		// new give letterNum 5. Null entries are skipped and other types are ignored.
		for (int i = 0; i < indexDataCache.size(); i++) {
			IndexItemBean item = indexDataCache.get(i);
			if (item == null) {
				continue;
			}
			switch (item.getItemType()) {
			case ConstData.TYPE_INDEX_WEIBO:
				weiboNum += item.getNewCount();
				break;
			case ConstData.TYPE_INDEX_LETTER:
				letterNum += item.getNewCount();
				break;
			case ConstData.TYPE_INDEX_TALK:
				talkNum += item.getNewCount();
				break;
			case ConstData.TYPE_INDEX_ANNOUNCE:
				announceNum += item.getNewCount();
				break;
			default:
				break;
			}
		}
		// Slots 0, 1, 3, 4 and 6 are overwritten on each call, and slot 6 repeats the announcement
		// count in slot 1.
		TabMainInfoActivity.mUnreadNum[0] = weiboNum;
		TabMainInfoActivity.mUnreadNum[1] = announceNum;
		TabMainInfoActivity.mUnreadNum[3] = letterNum;
		TabMainInfoActivity.mUnreadNum[4] = talkNum;
		TabMainInfoActivity.mUnreadNum[6] = announceNum;
		if (intent.getIntExtra("type", 0) == ConstData.TYPE_PUSH_WEIBO) {
			// Slot 7 is only raised here; this receiver never resets it.
			TabMainInfoActivity.mUnreadNum[7]++;
		}
		context.sendBroadcast(new Intent(TabMainInfoActivity.REFRESH_UNREADNUM_RECEIVER));
	}
}
