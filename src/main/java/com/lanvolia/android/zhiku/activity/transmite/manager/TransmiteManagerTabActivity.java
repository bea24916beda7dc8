/*
 * Hosts the transfer manager screen: a TabHost with an upload tab and a download tab, paired with
 * a ViewPager holding UploadQueueActivity and DownloadQueueActivity. onCreate builds the tabs
 * before the pager, selects the tab given by the "index" extra and cancels the matching
 * notification. onResume may send the user to the lock-screen check instead, deciding from
 * ZhiKuService's static flags and the time elapsed since mZkbackTime. A receiver registered in
 * onCreate and unregistered in onDestroy refreshes the task counts in the tab labels whenever
 * TRANSFER_REFRUSH is broadcast.
 */
package com.lanvolia.android.zhiku.activity.transmite.manager;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TabHost;
import android.widget.TextView;

import com.lanvolia.android.zhiku.AppContextData;
import com.lanvolia.android.zhiku.ConstData;
import com.lanvolia.android.zhiku.R;
import com.lanvolia.android.zhiku.activity.TabMainActivity;
import com.lanvolia.android.zhiku.activity.common.CommonFragmentActivity;
import com.lanvolia.android.zhiku.activity.common.PagerAdapter;
import com.lanvolia.android.zhiku.activity.more.LockScreenCheckActivity;
import com.lanvolia.android.zhiku.model.ConfigBean;
import com.lanvolia.android.zhiku.service.ZhiKuService;
import com.lanvolia.android.zhiku.transmitter.TaskManager;
import com.lanvolia.android.zhiku.utils.CommonUtils;
import com.lanvolia.android.zhiku.utils.UserUtil;

import java.util.Date;
import java.util.List;
import java.util.Vector;

public class TransmiteManagerTabActivity extends CommonFragmentActivity {
	/**
	 * Broadcast action that makes the receiver recompute both tab labels.
	 */
	public static final String TRANSFER_REFRUSH = "transfer_refrush";

	TabMainActivity mTabMainAct;
	View tabView1 = null;
	View tabView2 = null;
	private TaskManager mTaskManager;
	private Button backBtn;
	/**
	 * Only read by the log call in onCreate.
	 */
	private int mCurrentPos = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// A window feature must be requested before any content is set, so this comes first.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		
		// Fetched before the layout so it can cancel one notification once the index extra is
		// known.
		NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		
		setContentView(R.layout.act_transmitemanager);
		mTaskManager = AppContextData.getInstance().getTaskManagerInstance();
		getResources();
		// The tabs must exist before a saved tag can be restored; that restored tab is then
		// replaced by setCurrentTab(index) below.
		initialiseTabHost(savedInstanceState);
		if (savedInstanceState != null) {
			// restore the tab saved in the state
			mTabHost.setCurrentTabByTag(savedInstanceState.getString("tab"));
		}

		intialiseViewPager();

		registerBoradcastReceiver();

		CommonUtils.log("i", "TransmiteManagerTabActivity", "setCurrentTab"
				+ mCurrentPos);
		
		Intent intent = getIntent();
		int index = 0;
		
		if (intent != null) {
			// 0 means the upload tab and any other value the download tab; with no extra it falls
			// back to 0.
			index = getIntent().getIntExtra("index", 0);
		}

		// cancel the upload (10016) or download (10017) notification
		if(index == 0) {
			nm.cancel(10016);
		} else {
			nm.cancel(10017);
		}
		
		// The index doubles as the tab position: 0 is "Tab1" (upload), 1 is "Tab2" (download).
		mTabHost.setCurrentTab(index);

		backBtn = (Button) findViewById(R.id.act_up_and_down_queue_topbar_back_btn);
		backBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				TransmiteManagerTabActivity.this.finish();
			}
		});
	}

	/**
	 * Acts only when the user has a non-empty lock gesture. It then sets isLockingFlag, opens the
	 * lock screen with QuickAct 11 for the upload tab (index 0) or 12 otherwise, and finishes this
	 * activity. With no gesture nothing happens and the activity stays.
	 */
	private void checkScreenLockGesture(int index) {
		UserUtil userUtil = AppContextData.getInstance().getUserUtilInstance();
		ConfigBean configBean = userUtil.getConfigBeanByUserId(AppContextData
				.getInstance().getUserBeanInstance().getRemoteId());
		if (configBean.getLockScreenGesture() != null
				&& !configBean.getLockScreenGesture().equals("")) {
			ZhiKuService.isLockingFlag = true;
			Intent intentLock = new Intent(this,
					LockScreenCheckActivity.class);
			
			if(index == 0){
				intentLock.putExtra("QuickAct", ConstData.LOCK_SCREEN_ACT_TRANS_UPLOAD);
			} else {
				intentLock.putExtra("QuickAct", ConstData.LOCK_SCREEN_ACT_TRANS_DOWNLOAD);
			}
			startActivity(intentLock);
			finish();
		}
	}

	private void intialiseViewPager() {

		// Pages are added in the same order as the tabs, upload first and then download, so page
		// position and tab index match.
		List<Fragment> fragments = new Vector<Fragment>();
		fragments.add(Fragment.instantiate(this,
				UploadQueueActivity.class.getName()));
		fragments.add(Fragment.instantiate(this,
				DownloadQueueActivity.class.getName()));

		mPagerAdapter = new PagerAdapter(super.getSupportFragmentManager(),
				fragments);
		mViewPager = (ViewPager) super.findViewById(R.id.viewpager);
		mViewPager.setAdapter(mPagerAdapter);
		mViewPager.setOnPageChangeListener(this);
	}

	private void initialiseTabHost(Bundle args) {

		mTabHost = (TabHost) findViewById(android.R.id.tabhost);
		mTabHost.setup();

		// Labels show the count at creation time, for example 3 uploads gives "上传(3)"; after that
		// only the broadcast receiver changes them.
		tabView1 = createTabView(mTabHost.getContext(), "上传("
				+ mTaskManager.getUploadList().size() + ")");
		tabView2 = createTabView(mTabHost.getContext(), "下载("
				+ mTaskManager.getDownloadList().size() + ")");
		TabHost.TabSpec tabSpec;
 
		TabInfo tabInfo;
 
		tabSpec = mTabHost.newTabSpec("Tab1").setIndicator(tabView1);
		tabInfo = new TabInfo("Tab1", UploadQueueActivity.class, args);
		AddTab(this, mTabHost,
 tabSpec, tabInfo);
		// Keyed by the same tag passed to newTabSpec, so "Tab1" and "Tab2" map to their TabInfo.
		this.mMapTabInfo.put(tabInfo.tag, tabInfo);

		tabSpec = mTabHost.newTabSpec("Tab2").setIndicator(tabView2);
		tabInfo = new TabInfo("Tab2", DownloadQueueActivity.class, args);
		AddTab(this, mTabHost,
 tabSpec, tabInfo);
		this.mMapTabInfo.put(tabInfo.tag, tabInfo);
		// Default to first tab
		mTabHost.setCurrentTab(0);
		mTabHost.setOnTabChangedListener(this);
	}

	/** Adds a tab to the TabHost */
	protected static void AddTab(TransmiteManagerTabActivity activity,
			TabHost tabHost, TabHost.TabSpec tabSpec, TabInfo tabInfo) {
		// Attach a Tab view factory to the spec
		tabSpec.setContent(activity.new TabFactory(activity));
		tabHost.addTab(tabSpec);
	}

	private View createTabView(final Context context, final String text) {
		View view = LayoutInflater.from(context).inflate(R.layout.act_tab,
				null);
		TextView tv = (TextView) view.findViewById(R.id.tabsText);
		tv.setText(text);
		return view;
	}
	
	/**
	 * Does nothing if the tab views have not been created yet.
	 */
	private void setViewText(final View tabView, final String content) {
		if(tabView != null)
		{
			TextView tv = (TextView) tabView.findViewById(R.id.tabsText);
			tv.setText(content);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		CommonUtils.log("i", "TransmiteManagerTabActivity==>onResume==>",
				"on resume 1");
		// 设置验证手势
		Intent intent = this.getIntent();

		if (intent != null) {
			int index = this.getIntent().getIntExtra("index", 0);
			CommonUtils.log("i", "TransmiteManagerTabActivity==>onResume==>",
					"on resume 1-1==index---" + index);
			// A lock is already pending: run the gesture check again and stop before anything else
			// in onResume.
			if (ZhiKuService.isLockingFlag == true) {
				CommonUtils
						.log("i",
								"TransmiteManagerTabActivity==>onResume==>",
								"on resume 1-1==ZhiKuService.isLockingFlag=true"
										);
				checkScreenLockGesture(index);
				return;
			} else {
				CommonUtils.log("i",
						"TransmiteManagerTabActivity==>onResume==>",
						"on resume 2==");
				// For a launch from a notification, the lock check runs only when the app is in
				// the background and at least 60 000 ms have passed since mZkbackTime. For
				// example, 45 s since then skips it, while 70 s triggers it.
				boolean switchFromNotificationFlag = intent
						.getBooleanExtra("notificationFlag", false);
				if (switchFromNotificationFlag == true) {
					CommonUtils.log(
							"i",
							"TransmiteManagerTabActivity==>onResume==>",
							"on resume 3"
									+ (new Date().getTime() - ZhiKuService.mZkbackTime));
					if (!ZhiKuService.isForeground) {
						if ((new Date().getTime() - ZhiKuService.mZkbackTime) >= 60 * 1000) {
							CommonUtils.log("i",
									"TransmiteManagerTabActivity==>onResume==>",
									"on resume 4");
							checkScreenLockGesture(index);
							return;
						}
					}

				}
			}

		}

		// Applies the same background and 60 s test to any launch, but only when no lock is
		// pending. Otherwise the app is marked as foreground so later resumes skip the check.
		try {
			if (!ZhiKuService.isForeground
					&& (new Date().getTime() - ZhiKuService.mZkbackTime) >= 60 * 1000
					&& ZhiKuService.isLockingFlag == false) {
				CommonUtils
						.log("i",
								"TransmiteManagerTabActivity==>onResume==>isHomeMode",
								"on resume 5");
				checkScreenLockGesture(intent != null ? intent.getIntExtra("index", 0) : 0);
				return;
			} else {
				ZhiKuService.isForeground = true;
				CommonUtils
						.log("i", "-----------",
								"=========================前台运行"
										+ (new Date().getTime() - ZhiKuService.mZkbackTime));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Clears the notification markers on this intent, so a later onResume with the same intent
		// is not treated as a notification launch again.
		intent.putExtra("switchId", -1);
		intent.putExtra("notificationFlag", false);
	}

	// 广播接收，刷新上传和下载的数量
	private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(TRANSFER_REFRUSH)) {
				// Counts are read again from TaskManager on each broadcast, not cached.
				setViewText(tabView1, "上传("
						+ mTaskManager.getUploadList().size() + ")");
				setViewText(tabView2, "下载("
						+ mTaskManager.getDownloadList().size() + ")");
				Log.i("收到传输刷新广播", "收到传输刷新广播");
			}
		}
	};

	@Override
	protected void onDestroy() {
		// Matches the registration made in onCreate through registerBoradcastReceiver.
		unregisterReceiver(mBroadcastReceiver);

		super.onDestroy();
	}

	public void registerBoradcastReceiver() {
		IntentFilter myIntentFilter = new IntentFilter();
		myIntentFilter.addAction(TRANSFER_REFRUSH);
		// 注册广播
		registerReceiver(mBroadcastReceiver, myIntentFilter);
	}
}
