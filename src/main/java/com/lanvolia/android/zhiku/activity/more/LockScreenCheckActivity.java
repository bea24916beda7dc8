/*
 * Shows a full-screen pattern lock that has to be passed before the app continues. onCreate reads
 * the "QuickAct" extra and onNewIntent replaces it; after a correct pattern, finishAct uses that
 * value to choose which screen to open. Wrong patterns are counted, and the third one runs
 * QuitAppTask. That task cancels pending work and clears the saved gesture in the background, then
 * stops the service, closes the main tab activity and opens login. The back key does nothing, and
 * a handler restarts the arrow animation every 300 ms until onDestroy removes the callback.
 */
package com.lanvolia.android.zhiku.activity.more;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.Window;
import android.widget.ImageView;
import android.widget.Toast;

import com.lanvolia.android.zhiku.AppContextData;
import com.lanvolia.android.zhiku.ConstData;
import com.lanvolia.android.zhiku.R;
import com.lanvolia.android.zhiku.activity.LoginActivity;
import com.lanvolia.android.zhiku.activity.MainMyBoxActivity;
import com.lanvolia.android.zhiku.activity.TabMainActivity;
import com.lanvolia.android.zhiku.activity.announcement.MainAnnouncementActivity;
import com.lanvolia.android.zhiku.activity.appcenter.TabMainAppActivity;
import com.lanvolia.android.zhiku.activity.flowapp.TabMainFlowAppActivity;
import com.lanvolia.android.zhiku.activity.homepage.DynamicActivity;
import com.lanvolia.android.zhiku.activity.homepage.TabMainHomePageActivity;
import com.lanvolia.android.zhiku.activity.index.TabMainInfoActivity;
import com.lanvolia.android.zhiku.activity.infomation.MessageInfoActivity;
import com.lanvolia.android.zhiku.activity.infomation.NoticeInfoActivity;
import com.lanvolia.android.zhiku.activity.infomation.TalkInfoActivity;
import com.lanvolia.android.zhiku.activity.sendtweet.TweetPublishManager;
import com.lanvolia.android.zhiku.activity.space.SpaceDiskActivity;
import com.lanvolia.android.zhiku.activity.transmite.manager.TransmiteManagerTabActivity;
import com.lanvolia.android.zhiku.model.ConfigBean;
import com.lanvolia.android.zhiku.model.UserBean;
import com.lanvolia.android.zhiku.service.ZhiKuService;
import com.lanvolia.android.zhiku.threads.CheckApp;
import com.lanvolia.android.zhiku.utils.CommonUtils;
import com.lanvolia.android.zhiku.utils.UserUtil;
import com.lanvolia.android.zhiku.zhikulock.ZhikuLockView;

/**
 * 锁屏密码验证
 */
public class LockScreenCheckActivity extends Activity {

	private Context mContext;
	
	private ZhikuLockView mLockPatternView;
	private ImageView mLockCheckArraw;
	private AnimationDrawable animArrowDrawable = null;
	
	private UserBean mUserBean;

	/**
	 * Only ever increased: the 1st and 2nd mistakes show a warning, the 3rd quits, and a 4th or
	 * later mistake only marks the error.
	 */
	private int mTryNum = 0;
	/**
	 * -1 matches no case in finishAct, so a correct pattern then just closes this screen.
	 */
	private int mQuickAct = -1;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.act_lockscreen_check);
		
		mContext = this;
		// Read once here; QuitAppTask later uses its remote id and account.
		mUserBean = AppContextData.getInstance().getUserBeanInstance();
		if(getIntent()!=null){
			mQuickAct = getIntent().getIntExtra("QuickAct",-1);
		}
		// The foreground flag is set true again in onNewIntent and onResume, and nothing in this
		// class sets it false.
		ZhiKuService.isForeground = true;
		findViews();
		setViews();
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		ZhiKuService.isForeground = true;
		CommonUtils.log("i", "LockScreenCheckActivity----------==>onNewIntent", "on resume 1");
		if(intent!=null){
			// Overwrites the earlier destination; an intent without the extra resets it to -1.
			mQuickAct = intent.getIntExtra("QuickAct",-1);
		}
	}
	@Override
	protected void onResume() {
		super.onResume();
		ZhiKuService.isForeground = true;
		CommonUtils.log("i", "LockScreenCheckActivity-------------==>onResume", "on resume 1");
	}
	private void findViews(){
		mLockPatternView = (ZhikuLockView)findViewById(R.id.act_ls_lockpatternview);
		
		mLockCheckArraw = (ImageView)findViewById(R.id.lockscreen_top_arrow_iv);
		
	}
	
	private void setViews(){
		
		// The arrow's background must be an AnimationDrawable, otherwise this cast throws.
		animArrowDrawable=(AnimationDrawable)mLockCheckArraw.getBackground();
		mHandler.postDelayed(AnimationDrawableTask, 300);
		
		
		mLockPatternView.setOnCompleteListener(new ZhikuLockView.OnPatternListener() {

			@Override
			public void onPatternStart() {
			}

			@Override
			public void onComplete(String password) {
				// An empty pattern is rejected without counting as a try.
				if (password == null || password.equals("")) {
					mLockPatternView.markError();
					Toast.makeText(mContext, "请重试", Toast.LENGTH_SHORT).show();
					return;
				}
				if (mLockPatternView.verifyPassword(password)) {
					CommonUtils.log("i", "LockScreenCheckActivity--------------------==>",
							"ZhiKuService.isLockingFlag==false");
					// The locking flag is cleared before leaving, both here and when the third
					// mistake quits.
					ZhiKuService.isLockingFlag = false;
					finishAct();

				} else {
					// Example: first wrong pattern gives mTryNum 1 and "2 chances left", second
					// gives 2 and "1 chance left", third gives 3 and starts the quit.
					mTryNum++;
					if (mTryNum == 1) {
						Toast.makeText(mContext, "输入错误，您还有2次机会", Toast.LENGTH_SHORT).show();
					} else if (mTryNum == 2) {
						Toast.makeText(mContext, "输入错误，您还有1次机会", Toast.LENGTH_SHORT).show();
					}
					// The check is ==, so only the third wrong pattern starts a QuitAppTask.
					if (mTryNum == 3) {
						ZhiKuService.isLockingFlag=false;
						Toast.makeText(mContext, "输入解锁图案错误，谢谢您的使用", Toast.LENGTH_SHORT).show();
						new QuitAppTask().execute(1);
					} 
					// Runs for every wrong pattern, including the one that starts the quit.
					mLockPatternView.markError();
				}
			}
		});
		
		
	}
	/**
	 * 箭头闪动定时器任务
	 */
	private Handler mHandler = new Handler();
	/**
	 * Each run starts the drawable and reposts itself 300 ms later, so the loop continues until
	 * onDestroy removes it.
	 */
	private Runnable AnimationDrawableTask = new Runnable(){
		public void run(){
			animArrowDrawable.start();
			mHandler.postDelayed (AnimationDrawableTask, 300);
		}
	};
	
	/**
	 * Maps mQuickAct to a destination screen; a value matching no case opens nothing, and this
	 * activity finishes in every case.
	 */
	private void finishAct(){
		Intent intent = null;
		switch (mQuickAct) {
		case ConstData.LOCK_SCREEN_ACT_DISK_ORG:
			intent = new Intent(mContext,SpaceDiskActivity.class);
			break;
		case ConstData.LOCK_SCREEN_ACT_DISK_MINE:
			intent = new Intent(mContext,MainMyBoxActivity.class);
			break;
		case ConstData.LOCK_SCREEN_ACT_TWEET:
			intent = new Intent(mContext,TabMainHomePageActivity.class);
			break;
		case ConstData.LOCK_SCREEN_ACT_ANNOUNCE:
			intent = new Intent(mContext,MainAnnouncementActivity.class);
			break;
		case ConstData.LOCK_SCREEN_ACT_DYNAMIC:
			intent = new Intent(mContext,DynamicActivity.class);
			break;
		case ConstData.LOCK_SCREEN_ACT_NOTICE:
			intent = new Intent(mContext,NoticeInfoActivity.class);
			break;
		case ConstData.LOCK_SCREEN_ACT_MESSAGE:
			intent = new Intent(mContext,MessageInfoActivity.class);
			break;
		case ConstData.LOCK_SCREEN_ACT_TALK:
			intent = new Intent(mContext,TalkInfoActivity.class);
			break;
		case ConstData.LOCK_SCREEN_ACT_APPCENTER:
			intent = new Intent(mContext,TabMainAppActivity.class);
			break;
		case ConstData.LOCK_SCREEN_ACT_FLOW:
			intent = new Intent(mContext,TabMainFlowAppActivity.class);
			break;
		case ConstData.LOCK_SCREEN_ACT_TRANS_UPLOAD:
			intent = new Intent(mContext,TransmiteManagerTabActivity.class);
			// The "index" extra picks the transfer manager tab: 0 for the upload constant, 1 for
			// the download constant.
			intent.putExtra("index", 0);
			break;
		case ConstData.LOCK_SCREEN_ACT_TRANS_DOWNLOAD:
			intent = new Intent(mContext,TransmiteManagerTabActivity.class);
			intent.putExtra("index", 1);
			break;
		case ConstData.LOCK_SCREEN_ACT_SETTING:
			intent = new Intent(mContext,SettingActivity.class);
			break;
		}
		if(intent!=null){
			mContext.startActivity(intent);
		}
		finish();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is swallowed here and onBackPressed is empty, so the only ways out are a correct
		// pattern or the third mistake.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onBackPressed() {
	}
	
	
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		try {
			// Stopping the drawable and removing the pending runnable ends the 300 ms loop; any
			// exception is printed, not rethrown.
			animArrowDrawable.stop();
			mHandler.removeCallbacks(AnimationDrawableTask);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
	/**
	 * 完全退出
	 */
	private class QuitAppTask extends AsyncTask<Integer, String, String> {
		TweetPublishManager tweetQueueTask = null;
		/**
		 * Taken when the task object is created, on the main thread.
		 */
		UserUtil userUtil = AppContextData.getInstance().getUserUtilInstance();
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The tweet manager is fetched before the background work, and CheckApp.mNoShow is set
			// before anything is torn down.
			tweetQueueTask = AppContextData.getInstance()
					.getTweetQueueTaskInstance();
			CheckApp.mNoShow = true;
		}
		
		@Override
		protected String doInBackground(Integer... params) {
			// Background order: cancel queued tweet publishes, update stored tasks, empty the box
			// data, cancel the main tab's tasks, then clear the saved gesture.
			tweetQueueTask.cancelAllPublish();
			// The task database is only checked and updated when the service is not already saving
			// it.
			if (!ZhiKuService.isSavingTaskDB) {
				ZhiKuService.checkDBFile();
				AppContextData.getInstance().getTaskDBHelperInstance().updateAllTasks(false);
			}
			if(AppContextData.getInstance().getMyBoxDataInstance()!=null&&AppContextData.getInstance().getMyBoxDataInstance().size()>0){
				AppContextData.getInstance().getMyBoxDataInstance().clear();
			}
			if(TabMainActivity.mInstance != null){
				TabMainActivity.mInstance.cancelAllTask();
			}
			
			//清除锁屏手势密码
			ConfigBean mConfigBean = userUtil.getConfigBeanByUserId(mUserBean.getRemoteId());
			if (mConfigBean!=null) {
				// Storing an empty string replaces this user's saved lock gesture.
				mConfigBean.setLockScreenGesture("");
				userUtil.saveConfigBean(mConfigBean);
			}
			
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if(TabMainActivity.mInstance != null){
				TabMainActivity.mInstance.stopZhiKuService();
				TabMainActivity.mInstance.finishActs();
			}
			
			// The circle id is reset to "1" before the login screen is opened.
			TabMainInfoActivity.mCircleId = "1";
			if(TabMainActivity.mInstance != null){
				TabMainActivity.mInstance.finish();
			}
			userUtil.saveLogonTmpInfo(mUserBean.getAccount(), "", 0, true,false);
			Intent intent = new Intent(mContext, LoginActivity.class);
			mContext.startActivity(intent);
			// The saved company list and user info are cleared after the login screen has been
			// started, and then this screen finishes.
			userUtil.saveCompanyListInfo(null);
			userUtil.saveUserInfo(null);
			finish();
		}

	}
}
