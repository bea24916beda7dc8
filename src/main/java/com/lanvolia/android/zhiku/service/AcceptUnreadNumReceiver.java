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
 * 重新计算未读数（3 信件 4 对讲 6 公告，取自首页缓存的提醒数），然后通知各页面刷新未读提示
 */
public class AcceptUnreadNumReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		int letterNum = 0;
		int talkNum = 0;
		int announceNum = 0;
		List<IndexItemBean> indexDataCache = AppContextData.getInstance().getIndexDataInstance();
		for (int i = 0; i < indexDataCache.size(); i++) {
			IndexItemBean item = indexDataCache.get(i);
			if (item == null) {
				continue;
			}
			switch (item.getItemType()) {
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
		TabMainInfoActivity.mUnreadNum[3] = letterNum;
		TabMainInfoActivity.mUnreadNum[4] = talkNum;
		TabMainInfoActivity.mUnreadNum[6] = announceNum;
		context.sendBroadcast(new Intent(TabMainInfoActivity.REFRESH_UNREADNUM_RECEIVER));
	}
}
