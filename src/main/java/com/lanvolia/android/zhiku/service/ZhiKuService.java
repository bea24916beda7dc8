/*
 * Keeps the app running in the foreground and drives a repeating save of transfer tasks. On
 * creation it registers receivers for task-save, push-message, unread-count and screen on/off
 * broadcasts, loads saved tasks into a TaskManager off the main thread, watches the user's files
 * folder when an SD card exists, and posts its foreground notification. When a database task
 * finishes, it posts taskTimeCounter for 20 s later. That runnable broadcasts
 * SAVE_TASKINFO_RECEIVER, whose receiver starts UpdateTaskDBTask, which reposts the runnable, so
 * the save repeats. onDestroy cancels the pending runnable, unregisters the receivers and stops
 * the watcher.
 */
package com.lanvolia.android.zhiku.service;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;

import com.lanvolia.android.zhiku.AppContextData;
import com.lanvolia.android.zhiku.ConstData;
import com.lanvolia.android.zhiku.R;
import com.lanvolia.android.zhiku.activity.backup.DiscussionSendManager;
import com.lanvolia.android.zhiku.activity.backup.InfoTaskManager;
import com.lanvolia.android.zhiku.activity.backup.MessageSendManager;
import com.lanvolia.android.zhiku.activity.index.TabMainInfoActivity;
import com.lanvolia.android.zhiku.activity.sendtweet.TweetPublishManager;
import com.lanvolia.android.zhiku.db.TaskDBHelper;
import com.lanvolia.android.zhiku.listener.SDCardListener;
import com.lanvolia.android.zhiku.receiver.PushMessageReceiver;
import com.lanvolia.android.zhiku.transmitter.BaseTask;
import com.lanvolia.android.zhiku.transmitter.TaskManager;
import com.lanvolia.android.zhiku.utils.CommonUtils;
import com.lanvolia.android.zhiku.utils.FolderUtil;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.List;

public class ZhiKuService extends Service {
	private static final String TAG = "ZhiKuService";
	/**
	 * Wait in milliseconds between the end of one database pass and the next save broadcast: 20000
	 * ms is 20 s.
	 */
	private final int TASK_UPDATEDB_TIMER = 20000; //交换数据的时间设置为20s

	/**
	 * Written by isAppOnForeground and by the screen receiver, and read by the screen receiver to
	 * decide whether the app was away.
	 */
	public static boolean isForeground = true;
	public static ZhiKuService mInstance;
	/**
	 * When true, UpdateTaskDBTask skips its update. Nothing in this class sets it.
	 */
	public static boolean isSavingTaskDB = false;
	public static boolean isLockingFlag = false;
	
	/**
	 * One minute in milliseconds. After the screen comes back on, an absence of at least this long
	 * sends the lock broadcast.
	 */
	public static final int LOCK_SCREEN = 1000 * 60;
	/**
	 * Epoch milliseconds at which the screen went off while the app was in front. Zero until that
	 * first happens.
	 */
	public static long mZkbackTime = 0;


	private Context mContext;
	private NotificationManager mNotificationManager = null;
	private CommonUtils mCommonUtil = new CommonUtils();
	TaskDBHelper mTaskDBHelper = null;
	public static final String SAVE_TASKINFO_RECEIVER = "SAVE_TASKINFO_RECEIVER";
	// 只接收持有本应用签名权限者（即本应用）发出的保存任务广播，它可能安装下载的应用
	public static final String SAVE_TASKINFO_PERMISSION = "com.lanvolia.android.zhiku.permission.SAVE_TASKINFO";
	/**
	 * Managers kept in static fields and created on the first getter call, so they outlive any
	 * single service instance.
	 */
	private static TaskManager mTaskManager = null;
	private static InfoTaskManager mInfoTaskManager = null;
	private static TweetPublishManager mTweetPublishManager = null;
	private static MessageSendManager mMessageSendManager = null;
	private static DiscussionSendManager mDiscussionSendManager = null;

	private SaveTaskInfoReceiver mSaveTaskInfoReceiver = null;
	private PushMessageReceiver mGetMessageReceiver = null;
	private AcceptUnreadNumReceiver mAcceptUnreadNumReceiver = null;
	private SDCardListener mSDCardListener = null;

	/**
	 * Built when the service is constructed, on the main thread, so taskTimeCounter runs there.
	 */
	private Handler handler = new Handler();

	@Override
	public IBinder onBind(Intent arg0) {
		// Null means the service can only be started, not bound.
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		mContext = this;
		mInstance = this;
		mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// Registered with no null guard, and onDestroy unregisters it the same way, so the two
		// must stay paired.
		registerScreenActionReceiver();
		// 注册保存任务信息的广播
		if (mSaveTaskInfoReceiver == null) {
			IntentFilter saveTaskInfoFilter = new IntentFilter(
					ZhiKuService.SAVE_TASKINFO_RECEIVER);
			mSaveTaskInfoReceiver = new SaveTaskInfoReceiver();
			// The null handler makes onReceive run on the main thread.
			mContext.registerReceiver(mSaveTaskInfoReceiver, saveTaskInfoFilter,
					SAVE_TASKINFO_PERMISSION, null);
		}
		// 注册接收推送newMessage的广播
		if (mGetMessageReceiver == null) {
			IntentFilter getMessageFilter = new IntentFilter(
					"BROADCAST_PUSH_GET_MESSAGE");
			mGetMessageReceiver = new PushMessageReceiver();
			mContext.registerReceiver(mGetMessageReceiver, getMessageFilter);
		}
		// 注册接收未读数的广播
		if (mAcceptUnreadNumReceiver == null) {
			IntentFilter acceptNoticeUnreadNumFilter = new IntentFilter(
					"ACCEPT_ALARM_RECEIVER");
			mAcceptUnreadNumReceiver = new AcceptUnreadNumReceiver();
			mContext.registerReceiver(mAcceptUnreadNumReceiver,
					acceptNoticeUnreadNumFilter);
		}

		// Reads tasks from the database in the background. Its onPostExecute posts the first save
		// timer.
		new InitTaskDBTask().execute();

		if (mCommonUtil.sdCardExist()) {
			// Path is the general folder, then the user's remote id, then "/files/". For example,
			// remote id 42 gives GENERAL_ZHIKU_PATH + "42/files/".
			String mCurrentListenPath = FolderUtil.GENERAL_ZHIKU_PATH
					+ AppContextData.getInstance().getUserBeanInstance()
							.getRemoteId() + "/files/";
			File mFilesDir = new File(mCurrentListenPath);
			if (!mFilesDir.exists()) {
				// Created before watching, so the listener is given a folder that exists.
				mFilesDir.mkdirs();
			}
			mSDCardListener = new SDCardListener(mCurrentListenPath);
			mSDCardListener.startWatching();
		}

		setForegrounds();
	}

	@SuppressWarnings("deprecation")
	private void setForegrounds() {

		// Uses the deprecated Notification constructor and setLatestEventInfo, hence the
		// suppression.
		Notification notification = new Notification(R.drawable.icon, "知库",
				System.currentTimeMillis());
		Intent notificationIntent = new Intent(this, TabMainInfoActivity.class);
		PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
				notificationIntent, 0);

		notification.setLatestEventInfo(this, "知库推送", "推送服务", pendingIntent);
		// Notification id 1 holds the service in the foreground state. Tapping the notification
		// opens TabMainInfoActivity.
		startForeground(1, notification);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Removes only the pending post. A database task still running reposts the runnable when
		// it finishes.
		handler.removeCallbacks(taskTimeCounter);
		if (mSaveTaskInfoReceiver != null) {
			mContext.unregisterReceiver(mSaveTaskInfoReceiver);
		}
		if (mGetMessageReceiver != null) {
			mContext.unregisterReceiver(mGetMessageReceiver);
		}
		if (mAcceptUnreadNumReceiver != null) {
			mContext.unregisterReceiver(mAcceptUnreadNumReceiver);
		}
		mContext.unregisterReceiver(receiver);
		if (mSDCardListener != null) {
			mSDCardListener.stopWatching();
		}
		cancelAllNotification();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Returns whatever start mode the Service base class picks by default.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Makes sure the transfer database folder, task_transfer.db and chat_info.db exist on the SD
	 * card before the helpers use them. Both background tasks call it. Every exception is caught
	 * with an empty handler, so a failed creation leaves no trace here.
	 */
	public static void checkDBFile() {
		CommonUtils mCommonUtil = new CommonUtils();
		if (!mCommonUtil.sdCardExist()) {
			CommonUtils.log("i", TAG, "onCreate=>sdcard not exist");
		} else {
			try {
				File mDBPath = new File(ConstData.ZHIKU_TASK_TRANSFER_DB_PATH);
				if (!mDBPath.exists()) {
					CommonUtils.log("i", TAG, "onCreate=>create folder");
					mDBPath.mkdirs();
				}

				File mTaskDBFile = new File(
						ConstData.ZHIKU_TASK_TRANSFER_DB_PATH
								+ "/"
								+ "task_transfer.db");
				if (!mTaskDBFile.exists()) {

					try {
						CommonUtils.log("i", TAG, "onCreate=>createNewFile");
						mTaskDBFile.createNewFile();
					} catch (IOException ioe) {

					}
				}

				File mChatDBFile = new File(
						ConstData.ZHIKU_TASK_TRANSFER_DB_PATH
								+ "/"
								+ "chat_info.db");
				if (!mChatDBFile.exists()) {
					try {
						CommonUtils.log("i", TAG, "onCreate=>createNewFile");
						mChatDBFile.createNewFile();
						// Runs only on the call that creates chat_info.db, so an existing chat
						// database is not re-initialised.
						AppContextData.getInstance().getChatDBHelperInstance()
								.initTableData(null);
					} catch (IOException ioe) {

					}
				}

			} catch (Exception ex) {

			}
		}
	}

	private void cancelAllNotification() {
		if (mNotificationManager == null) {
			mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		}
		if (mNotificationManager != null) {
			try {
				mNotificationManager.cancelAll();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Reached by the timer's broadcast and by any other sender of the action. Each receipt starts
	 * one update pass and may install an apk.
	 */
	private class SaveTaskInfoReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent != null && intent.getAction() != null
					&& intent.getAction().equals(SAVE_TASKINFO_RECEIVER)) {

				CommonUtils.log("i", "zhikuservice==>", SAVE_TASKINFO_RECEIVER);

				try {

					// Started before the extras are read, so a bare timer broadcast still triggers
					// a database update.
					new UpdateTaskDBTask().execute();

					String path = intent.getStringExtra("path");
					String ext = intent.getStringExtra("ext");
					boolean isApp = intent.getBooleanExtra("is_app", false);
					CommonUtils.log("i", "zhikuservice==>",
							SAVE_TASKINFO_RECEIVER + "==" + "path" + path
									+ "===" + "ext" + ext + "===" + "isApp"
									+ isApp);

					// Needs is_app true and ext exactly "apk". The timer's broadcast carries no
					// extras, so isApp falls back to false and nothing is installed.
					if (isApp && ext != null && ext.equals("apk")) {
						mCommonUtil.installApk(path);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Compares the top activity's class name with the package name as a prefix. For example,
	 * package com.lanvolia.android.zhiku with top activity
	 * com.lanvolia.android.zhiku.activity.index.TabMainInfoActivity gives true. As a side effect
	 * it overwrites isForeground.
	 */
	public static boolean isAppOnForeground(Context context) {
		String packageName = getPackageName(context);
		String topActivityClassName = getTopActivityName(context);
		System.out.println("packageName=" + packageName
				+ ",topActivityClassName=" + topActivityClassName);
		if (packageName != null && topActivityClassName != null
				&& topActivityClassName.startsWith(packageName)) {
			System.out.println("---> isRunningForeGround");
			isForeground = true;
			return true;
		} else {
			isForeground = false;
			return false;
		}
	}

	private static String getTopActivityName(Context context) {
		String topActivityClassName = null;
		ActivityManager activityManager = (ActivityManager) (context
				.getSystemService(android.content.Context.ACTIVITY_SERVICE));
		List<ActivityManager.RunningTaskInfo> runningTaskInfos = activityManager
				.getRunningTasks(1);
		if (runningTaskInfos != null) {
			ComponentName f = runningTaskInfos.get(0).topActivity;
			topActivityClassName = f.getClassName();
		}
		return topActivityClassName;
	}

	private static String getPackageName(Context context) {
		String packageName = context.getPackageName();
		return packageName;
	}

	public static TaskManager getTaskManagerInstance() {
		if (mTaskManager == null) {
			mTaskManager = new TaskManager();
		}
		return mTaskManager;
	}

	public static InfoTaskManager getInfoTaskManagerInstance() {
		if (mInfoTaskManager == null) {
			mInfoTaskManager = new InfoTaskManager();
		}
		return mInfoTaskManager;
	}

	public static TweetPublishManager getTweetQueueTaskInstance() {
		if (mTweetPublishManager == null) {
			mTweetPublishManager = new TweetPublishManager();
		}
		return mTweetPublishManager;
	}

	public static MessageSendManager getMessageSendManagerInstance() {
		if (mMessageSendManager == null) {
			mMessageSendManager = new MessageSendManager();
		}
		return mMessageSendManager;
	}

	public static DiscussionSendManager getDiscussionSendManagerInstance() {
		if (mDiscussionSendManager == null) {
			mDiscussionSendManager = new DiscussionSendManager();
		}
		return mDiscussionSendManager;
	}

	/**
	 * One save pass. It cancels the pending timer, writes all tasks unless isSavingTaskDB is set,
	 * then reposts the timer.
	 */
	private class UpdateTaskDBTask extends AsyncTask<String, String, String> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Cancelling first leaves a single pending timer. For example, an apk broadcast that
			// arrives 5 s into the wait restarts the 20 s count from the end of this pass.
			handler.removeCallbacks(taskTimeCounter);
		}

		@Override
		protected String doInBackground(String... arg0) {

			if (!isSavingTaskDB) {
				// Recreates the database files if they disappeared between passes, before the
				// helper writes to them.
				checkDBFile();
				CommonUtils.log("i", TAG,
						"SaveTaskInfoReceiver==>" + "is not SavingTaskDB,"
								+ "begin to update");
				mTaskDBHelper = AppContextData.getInstance()
						.getTaskDBHelperInstance();
				mTaskDBHelper.updateAllTasks(false);
			} else {
				CommonUtils.log("i", TAG, "SaveTaskInfoReceiver==>"
						+ "is SavingTaskDB");
			}
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// This repost keeps the cycle going. Without it, only one save would follow each
			// broadcast.
			handler.postDelayed(taskTimeCounter, TASK_UPDATEDB_TIMER);// 20秒更新一次数据库
		}

	}

	private Runnable taskTimeCounter = new Runnable() {

		@Override
		public void run() {
			// Carries only the action, with no extras, so the receiver does a database update and
			// skips the install branch.
			Intent intent = new Intent(SAVE_TASKINFO_RECEIVER);
			sendBroadcast(intent);
		}
	};

	private class InitTaskDBTask extends AsyncTask<String, String, String> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			handler.removeCallbacks(taskTimeCounter);
		}

		@Override
		protected String doInBackground(String... arg0) {
			checkDBFile();
			mTaskDBHelper = AppContextData.getInstance()
					.getTaskDBHelperInstance();
			// The loaded tasks go to the TaskManager from AppContextData's getter, not to the one
			// from this class's static getter.
			List<BaseTask> mTaskList = mTaskDBHelper.getAllTasksByUserId();
			TaskManager mTaskManager = AppContextData.getInstance()
					.getTaskManagerInstance();
			mTaskManager.initTask(mTaskList);
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// Starts the cycle. Each later pass reposts from UpdateTaskDBTask.
			handler.postDelayed(taskTimeCounter, TASK_UPDATEDB_TIMER);// 20秒更新一次数据库
		}

	}

	// 监测屏幕开关事件
	private final BroadcastReceiver receiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (Intent.ACTION_SCREEN_ON.equals(action)) {// 亮屏
				CommonUtils.log("i", "hg", "亮屏");
				isScreen = true;
				// Must be read before isAppOnForeground, which overwrites the flag.
				boolean wasAway = !isForeground;// isAppOnForeground sets the flag
				if (isAppOnForeground(context) && isScreen) {
					if (wasAway) {
						// For example, the screen goes off at t=0 with the app in front, setting
						// mZkbackTime. If the screen comes back on at 90 s with the app on top,
						// 90000 ≥ 60000 and the lock broadcast is sent. At 30 s, nothing is sent.
						if (new Date().getTime() - mZkbackTime >= LOCK_SCREEN) {
							Intent intent2 = new Intent(
									"LOCK_SCREEN_RECIVER");
							sendBroadcast(intent2);
						}
					}
					isForeground = true;
				}
				
				// Sent on every screen-on, whether or not the app is in front, with the beep flag
				// set to false.
				Intent intent2 = new Intent("MESSAGE_PUSH");
				Bundle b = new Bundle();
				b.putBoolean("play_beep_sound", false);
				intent2.putExtras(b);
				sendBroadcast(intent2);

				Intent intent3 = new Intent("TALK_PUSH");
				// Reuses the same bundle, so TALK_PUSH also carries play_beep_sound false.
				intent3.putExtras(b);
				sendBroadcast(intent3);

			} else if (Intent.ACTION_SCREEN_OFF.equals(action)) {// 黑屏
				CommonUtils.log("i", "hg", "黑屏");
				isScreen = false;
				// Records the time only if the app was in front, so a later screen-on can measure
				// how long it was away.
				if (isForeground) {
					mZkbackTime = new Date().getTime();
					isForeground = false;
				}
			}
		}

	};
	/**
	 * Starts true on the assumption that the screen is on when the service is created.
	 */
	public static boolean isScreen = true;

	/**
	 * Screen on/off are listened for through a receiver registered at runtime, on the service's
	 * own context.
	 */
	private void registerScreenActionReceiver() {
		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_SCREEN_OFF);
		filter.addAction(Intent.ACTION_SCREEN_ON);
		registerReceiver(receiver, filter);
	}
}
