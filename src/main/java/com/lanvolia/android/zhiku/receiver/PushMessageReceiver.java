package com.lanvolia.android.zhiku.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.lanvolia.android.zhiku.ConstData;
import com.lanvolia.android.zhiku.activity.backup.MessageDetailActivity;
import com.lanvolia.android.zhiku.activity.backup.TalkDetailActivity;
import com.lanvolia.android.zhiku.activity.index.TabMainInfoActivity;
import com.lanvolia.android.zhiku.service.GetMessageInfoTask;

/**
 * 收到推送后刷新首页对应的消息；私信和对讲另通知打开中的详情页取新消息。
 * 在私信/讨论组详情页时只记数，离开详情页时（is_from_chat）再刷新全部
 */
public class PushMessageReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent.getIntExtra("is_from_chat", 0) == 1) {
			new GetMessageInfoTask().execute(ConstData.TYPE_INDEX_ALL);
			return;
		}

		int indexType;
		switch (intent.getIntExtra("type", 0)) {
		case ConstData.TYPE_PUSH_WEIBO:
			indexType = ConstData.TYPE_INDEX_WEIBO;
			break;
		case ConstData.TYPE_PUSH_ANNOUNCE:
			indexType = ConstData.TYPE_INDEX_ANNOUNCE;
			break;
		case ConstData.TYPE_PUSH_LETTER:
			indexType = ConstData.TYPE_INDEX_LETTER;
			context.sendBroadcast(new Intent(MessageDetailActivity.MESSAGE_PUSH));
			break;
		case ConstData.TYPE_PUSH_NOTICE:
			indexType = ConstData.TYPE_INDEX_NOTICE;
			break;
		case ConstData.TYPE_PUSH_TALK:
			indexType = ConstData.TYPE_INDEX_TALK;
			context.sendBroadcast(new Intent(TalkDetailActivity.TALK_PUSH));
			break;
		default:
			return;
		}

		if (TabMainInfoActivity.isInChatDetail) {
			TabMainInfoActivity.pushNumInChatDetail++;
		} else {
			new GetMessageInfoTask().execute(indexType + "");
		}
	}
}
