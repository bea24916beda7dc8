/*
 * Handles push broadcasts. Each pushed type is mapped to a home index type, a notification text
 * and the screen to open. While a chat detail screen is open the push is only counted; otherwise a
 * GetMessageInfoTask refresh starts and a notification is posted. Letter and talk pushes are also
 * broadcast to their detail screens in either case.
 */
package com.lanvolia.android.zhiku.receiver;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.lanvolia.android.zhiku.ConstData;
import com.lanvolia.android.zhiku.R;
import com.lanvolia.android.zhiku.activity.announcement.MainAnnouncementActivity;
import com.lanvolia.android.zhiku.activity.backup.MessageDetailActivity;
import com.lanvolia.android.zhiku.activity.backup.TalkDetailActivity;
import com.lanvolia.android.zhiku.activity.homepage.TabMainHomePageActivity;
import com.lanvolia.android.zhiku.activity.index.TabMainInfoActivity;
import com.lanvolia.android.zhiku.activity.infomation.MessageInfoActivity;
import com.lanvolia.android.zhiku.activity.infomation.NoticeInfoActivity;
import com.lanvolia.android.zhiku.activity.infomation.TalkInfoActivity;
import com.lanvolia.android.zhiku.service.GetMessageInfoTask;

/**
 * 收到推送后刷新首页对应的消息；私信和对讲另通知打开中的详情页取新消息。
 * 在私信/讨论组详情页时只记数，离开详情页时（is_from_chat）再刷新全部；
 * 不在详情页时在通知栏提示，点击打开对应的列表页
 */
public class PushMessageReceiver extends BroadcastReceiver {
	public static final int PUSH_NOTIF_ID = 10020;

	@Override
	public void onReceive(Context context, Intent intent) {
		// Leaving a chat detail screen refreshes every index type and ends here, with no
		// notification.
		if (intent.getIntExtra("is_from_chat", 0) == 1) {
			new GetMessageInfoTask().execute(ConstData.TYPE_INDEX_ALL);
			return;
		}

		int indexType;
		String text;
		Class<?> screen;
		int type = intent.getIntExtra("type", 0);
		switch (type) {
		case ConstData.TYPE_PUSH_WEIBO:
			indexType = ConstData.TYPE_INDEX_WEIBO;
			text = "您有新的微博";
			screen = TabMainHomePageActivity.class;
			break;
		case ConstData.TYPE_PUSH_ANNOUNCE:
			indexType = ConstData.TYPE_INDEX_ANNOUNCE;
			text = "您有新的公告";
			screen = MainAnnouncementActivity.class;
			break;
		case ConstData.TYPE_PUSH_LETTER:
			indexType = ConstData.TYPE_INDEX_LETTER;
			text = "您有新的私信";
			screen = MessageInfoActivity.class;
			context.sendBroadcast(new Intent(MessageDetailActivity.MESSAGE_PUSH));
			break;
		case ConstData.TYPE_PUSH_NOTICE:
			indexType = ConstData.TYPE_INDEX_NOTICE;
			text = "您有新的系统通知";
			screen = NoticeInfoActivity.class;
			break;
		case ConstData.TYPE_PUSH_TALK:
			indexType = ConstData.TYPE_INDEX_TALK;
			text = "您有新的讨论组消息";
			screen = TalkInfoActivity.class;
			context.sendBroadcast(new Intent(TalkDetailActivity.TALK_PUSH));
			break;
		// Types outside the five handled cases are ignored, with no refresh and no notification.
		default:
			return;
		}

		if (TabMainInfoActivity.isInChatDetail) {
			// While in a detail screen, this static counter is the only effect; nothing is
			// refreshed or notified.
			TabMainInfoActivity.pushNumInChatDetail++;
		} else {
			// indexType is passed as text because GetMessageInfoTask takes its types as one
			// string.
			new GetMessageInfoTask().execute(indexType + "");
			NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			Notification n = new Notification(R.drawable.app_logo57, text, System.currentTimeMillis());
			n.flags |= Notification.FLAG_AUTO_CANCEL;
			Intent open = new Intent(context, screen);
			open.putExtra("notificationFlag", true);
			// Starting an activity from a receiver's Context needs a new task.
			open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			// Using type as the request code keeps one PendingIntent per push type, so their
			// target screens do not overwrite each other.
			PendingIntent pi = PendingIntent.getActivity(context, type, open, 0);
			n.setLatestEventInfo(context, "知库", text, pi);
			// Adding type to the id gives one notification slot per type. A new push of the same
			// type replaces the old notification, while other types stay.
			nm.notify(PUSH_NOTIF_ID + type, n);
		}
	}
}
