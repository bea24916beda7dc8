/*
 * Fetches new home-page messages in the background and merges them into the shared index cache on
 * the UI thread. It then broadcasts the refresh result and a request to recount unread numbers; on
 * failure it broadcasts the error code and message instead. mMessageBoxApi is created in
 * doInBackground and read again in onPostExecute.
 */
package com.lanvolia.android.zhiku.service;

import android.content.Intent;
import android.os.AsyncTask;

import com.lanvolia.android.zhiku.AppContextData;
import com.lanvolia.android.zhiku.ConstData;
import com.lanvolia.android.zhiku.api.MessageBoxApi;
import com.lanvolia.android.zhiku.model.DiscussionBean;
import com.lanvolia.android.zhiku.model.IndexItemBean;

import java.util.List;

/**
 * 刷新首页消息：参数为以"|"连接的首页类型（1 微博 2 公告 3 系统 4 信件 5 对讲），
 * 结果合并到首页缓存后发送BROADCAST_INDEX_REFRESH_RESULT，失败发送BROADCAST_INDEX_FAILURE_RESULT
 */
public class GetMessageInfoTask extends AsyncTask<String, String, String> {

	private MessageBoxApi mMessageBoxApi = null;

	@Override
	protected String doInBackground(String... types) {
		mMessageBoxApi = new MessageBoxApi();
		String lastTweetId = AppContextData.getInstance().getUserUtilInstance()
				.getLastTweetIdTmp();
		// Only the first parameter is read, so callers pass all types in one "|"-joined string;
		// the user's stored last tweet id is sent along.
		return mMessageBoxApi.messageInfoGet(types[0], lastTweetId);
	}

	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);
		AppContextData appContextData = AppContextData.getInstance();
		// Success means the exact text "success"; any other result is sent as the error message.
		if ("success".equals(result)) {
			mergeItems(mMessageBoxApi.getItemList());
			appContextData.sendBroadcast(new Intent(ConstData.BROADCAST_INDEX_REFRESH_RESULT));
			// 按新数据重新计算未读数
			appContextData.sendBroadcast(new Intent(ConstData.ACCEPT_ALARM_RECEIVER));
		} else {
			Intent intent = new Intent(ConstData.BROADCAST_INDEX_FAILURE_RESULT);
			intent.putExtra("error_code", mMessageBoxApi.getResponseCode());
			intent.putExtra("error_msg", result);
			appContextData.sendBroadcast(intent);
		}
	}

	/**
	 * 新项替换缓存中的同一项，没有则加入。类型1-3每种一项，4按发信人，5按讨论组
	 */
	private void mergeItems(List<IndexItemBean> items) {
		AppContextData appContextData = AppContextData.getInstance();
		List<IndexItemBean> indexDataCache = appContextData.getIndexDataInstance();
		for (IndexItemBean item : items) {
			// 公告模块关闭时不显示公告，与MessageInfoDBHelper一致
			if (item.getItemType() == ConstData.TYPE_INDEX_ANNOUNCE
					&& appContextData.getCustomInfoBeanInstance().isModuleClosed(2)) {
				continue;
			}
			int pos = -1;
			// Searches the cache linearly for the item this one replaces. The first match is
			// replaced and keeps its position; with no match, the item is appended at the end.
			for (int i = 0; i < indexDataCache.size(); i++) {
				if (isSameItem(indexDataCache.get(i), item)) {
					pos = i;
					break;
				}
			}
			if (pos == -1) {
				indexDataCache.add(item);
			} else {
				indexDataCache.set(pos, item);
			}
		}
	}

	private boolean isSameItem(IndexItemBean bean, IndexItemBean item) {
		// Null cache entries and items of another type never match.
		if (bean == null || bean.getItemType() != item.getItemType()) {
			return false;
		}
		switch (item.getItemType()) {
		case ConstData.TYPE_INDEX_LETTER:
			return bean.getFromUserId() == item.getFromUserId();
		case ConstData.TYPE_INDEX_TALK:
			DiscussionBean talk = bean.getTalkBean();
			DiscussionBean newTalk = item.getTalkBean();
			// A talk matches only when both items carry a discussion and the cached id is non-null
			// and equal to the new one. A talk whose cached id is null is therefore appended as a
			// new entry.
			return talk != null && newTalk != null && talk.getRemoteId() != null
					&& talk.getRemoteId().equals(newTalk.getRemoteId());
		default:
			// For the other types, any cached item of the same type matches, so each type keeps a
			// single entry.
			return true;
		}
	}
}
