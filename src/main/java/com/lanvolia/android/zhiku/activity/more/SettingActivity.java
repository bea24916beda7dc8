/*
 * Runs the settings screen for the signed-in user. It offers toggles for the call alert, the
 * screen lock and the message sound, a threshold for the large-download alert, and rows that clear
 * the thumbnail cache or the downloaded files. onCreate loads the user, the config and the stored
 * preferences into fields, then initView paints each control from them and wires the listeners;
 * each toggle flips its field, saves it through a helper and swaps the button background. A clear
 * request first shows a confirmation dialog and then runs ClearFileCache off the UI thread.
 * onResume checks ZhiKuService's static flags and the time spent in the background to decide
 * whether to hand over to the gesture lock check screen before refreshing folder sizes and config.
 */
package com.lanvolia.android.zhiku.activity.more;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanvolia.android.zhiku.AppContextData;
import com.lanvolia.android.zhiku.ConstData;
import com.lanvolia.android.zhiku.R;
import com.lanvolia.android.zhiku.activity.BaseActivity;
import com.lanvolia.android.zhiku.activity.TabMainActivity;
import com.lanvolia.android.zhiku.activity.contacts.setting.ContactsSettingActivity;
import com.lanvolia.android.zhiku.dialog.HyCloudToast;
import com.lanvolia.android.zhiku.dialog.HyWarningDialog;
import com.lanvolia.android.zhiku.dialog.ZkChooseAlertDownloadBigFile;
import com.lanvolia.android.zhiku.model.ConfigBean;
import com.lanvolia.android.zhiku.model.UserBean;
import com.lanvolia.android.zhiku.service.ZhiKuService;
import com.lanvolia.android.zhiku.utils.CommonUtils;
import com.lanvolia.android.zhiku.utils.FileUtil;
import com.lanvolia.android.zhiku.utils.FolderUtil;
import com.lanvolia.android.zhiku.utils.UserUtil;
import com.lanvolia.android.zhiku.utils.WifiController;

import java.util.Date;

/**
 * app setting control
 * 
 */
public class SettingActivity extends BaseActivity implements OnClickListener {
	/**
	 * Set to the newest instance in onCreate and never reset in this class, so code that reads it
	 * gets whichever SettingActivity was created last.
	 */
	public static SettingActivity mInstance = null;

	private Context mContext;
	private AppContextData mAppContextData;
	private UserBean mUserBean;
	private UserUtil mUserUtils = null;
	private Button mBackBtn, mLockSlidButton, mSoundBtn, mLogoutBtn;
	private TextView mClearCeche, mClearFile, mAlertTv;
	private RelativeLayout mClearCacheRl, mClearFileRl, mLockScreenSettingRl,
			mContactsSettingRl, mAlertRl, mTalkSoundRl;
	private Button mCallBtn;
	private View mTalkLineView;
	private CommonUtils mCommonUtils = new CommonUtils();
	private WifiController mWifiController = new WifiController();
	/**
	 * The cache folder is a shared thumbnail path, while the download folder is per user, built
	 * from the remote id in onCreate.
	 */
	private String mCacheFolder, mDownLoadFileFolder;
	private FileUtil mFileUtil;
	private ConfigBean mConfigBean;
	/**
	 * mCallPhone and isSoundOpen mirror persisted settings; the toggle handlers flip them and then
	 * save, and the button images are always drawn from them.
	 */
	private boolean isFromPreviewFlag = false, mCallPhone = true,
			isSoundOpen = true;

	private ZkChooseAlertDownloadBigFile mZkChooseAlertDownloadBigFile = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.act_setting);
		mContext = this;
		mInstance = this;
		mAppContextData = AppContextData.getInstance();
		mUserBean = mAppContextData.getUserBeanInstance();
		mUserUtils = AppContextData.getInstance().getUserUtilInstance();
		// Must be read before initView, because refreshSoundView at the end of initView paints the
		// sound toggle from this field.
		isSoundOpen = mUserUtils.isSoundOpen();
		mFileUtil = new FileUtil();
		mCacheFolder = FolderUtil.GENERAL_ZHIKU_THUMBNAIL_PHOTO;
		// For example, a remote id of 42 gives GENERAL_ZHIKU_PATH + "42/files/".
		mDownLoadFileFolder = FolderUtil.GENERAL_ZHIKU_PATH
				+ mUserBean.getRemoteId() + "/files/";
		// Decides in onClick which lock screen activity opens; onResume reloads it so a change
		// made on those screens is seen on return.
		mConfigBean = mUserUtils.getConfigBeanByUserId(mUserBean.getRemoteId());
		mCallPhone = mCommonUtils.getCallPhoneAlert();
		if (null != getIntent()) {
			isFromPreviewFlag = getIntent().getBooleanExtra("isFromPreview",
					false);
		}
		// Runs last because it paints every toggle from the fields set above.
		initView();

	}

	private void initView() {
		mCallBtn = (Button) findViewById(R.id.act_setting_open_down_call_btn);
		if (mCallPhone) {
			mCallBtn.setBackgroundResource(R.drawable.lockscreen_open_btn);
		} else {
			mCallBtn.setBackgroundResource(R.drawable.lockscreen_close_btn);
		}
		mCallBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// The new value is shown at once and then persisted; the next onCreate reads it
				// back through getCallPhoneAlert.
				mCallPhone = !mCallPhone;
				if (mCallPhone) {
					mCallBtn.setBackgroundResource(R.drawable.lockscreen_open_btn);
				} else {
					mCallBtn.setBackgroundResource(R.drawable.lockscreen_close_btn);
				}

				mCommonUtils.setCallPhoneAlert(mCallPhone);
			}
		});
		mBackBtn = (Button) findViewById(R.id.tabact_main_topbar_back_btn);
		mClearCacheRl = (RelativeLayout) findViewById(R.id.act_setting_clear_cache);
		mClearFileRl = (RelativeLayout) findViewById(R.id.act_setting_clear_download_file);
		mLockScreenSettingRl = (RelativeLayout) findViewById(R.id.act_setting_lockscreen_pwd_rl);
		mContactsSettingRl = (RelativeLayout) findViewById(R.id.act_setting_contacts_setting_rl);
		mAlertRl = (RelativeLayout) findViewById(R.id.act_setting_big_file_alert_rl);
		mTalkSoundRl = (RelativeLayout) findViewById(R.id.act_setting_talk_sound_rl);
		mTalkLineView = (View) findViewById(R.id.talk_line_view);
		mClearCeche = (TextView) findViewById(R.id.act_setting_clear_cache_tv);
		mClearFile = (TextView) findViewById(R.id.act_setting_clear_file_tv);
		mAlertTv = (TextView) findViewById(R.id.act_setting_big_file_alert_size_tv);
		mSoundBtn = (Button) findViewById(R.id.act_setting_open_msg_sound_btn);
		mLockSlidButton = (Button) findViewById(R.id.act_setting_open_down_photo_lock_sbtn);
		mLogoutBtn = (Button) findViewById(R.id.act_setting_logout_btn);
		// The logout button stays hidden, so its case in onClick can only run if something shows
		// it again.
		mLogoutBtn.setVisibility(View.GONE);
		initSlidButton();
		initAlertDownSize();
		mClearCacheRl.setOnClickListener(this);
		mClearFileRl.setOnClickListener(this);
		mLogoutBtn.setOnClickListener(this);
		mBackBtn.setOnClickListener(this);
		mSoundBtn.setOnClickListener(this);
		mLockScreenSettingRl.setOnClickListener(this);
		mContactsSettingRl.setOnClickListener(this);
		mTalkSoundRl.setOnClickListener(this);
		// Folder sizes are measured synchronously here on the UI thread, and again on each
		// onResume.
		refreshPageInfo();
		refreshSoundView();
	}

	/**
	 * init lock button
	 */
	public void initSlidButton() {
		// 已启动锁屏状态
		if (mWifiController.getLock()) {
			mLockSlidButton
					.setBackgroundResource(R.drawable.lockscreen_open_btn);
		} else {
			mLockSlidButton
					.setBackgroundResource(R.drawable.lockscreen_close_btn);
		}
		mLockSlidButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Reads the state from WifiController rather than from a field, so each tap
				// toggles whatever value was last stored there.
				boolean lock = !mWifiController.getLock();
				mWifiController.setLock(lock);
				if (lock) {
					mLockSlidButton
							.setBackgroundResource(R.drawable.lockscreen_open_btn);
				} else {
					mLockSlidButton
							.setBackgroundResource(R.drawable.lockscreen_close_btn);
				}
			}

		});
	}

	/**
	 * init large file alert size
	 */
	public void initAlertDownSize() {
		setAlertSize(mWifiController.getAlertSize());
		mAlertRl.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// The dialog receives mAlertTv so it can update the label itself; a new dialog is
				// built on every tap.
				mZkChooseAlertDownloadBigFile = new ZkChooseAlertDownloadBigFile(
						SettingActivity.this, mAlertTv);
				mZkChooseAlertDownloadBigFile.show();
			}
		});
	}

	/**
	 * Maps the stored byte threshold to a label: 0 means always alert, -1 means alerts are off,
	 * 5242880 is shown as "5M" and 10485760 as "10M". Any other value leaves the current text
	 * unchanged.
	 */
	public void setAlertSize(long alertSize) {
		if (0 == alertSize) {
			mAlertTv.setText("始终提醒");
		} else if (-1 == alertSize) {
			mAlertTv.setText("关闭提醒");
		} else if (5242880L == alertSize) {
			mAlertTv.setText("5M");
		} else if (10485760L == alertSize) {
			mAlertTv.setText("10M");
		}
	}

	public void refreshPageInfo() {
		// Wraps whatever size string getFolderSize returns in parentheses, such as "(0.0B)".
		mClearCeche.setText("(" + new FileUtil().getFolderSize(mCacheFolder)
				+ ")");
		mClearFile.setText("("
				+ new FileUtil().getFolderSize(mDownLoadFileFolder) + ")");
	}

	/**
	 * refresh Talk group msg sound view
	 */
	private void refreshSoundView() {
		// When the global sound is off, the per-group sound row and its divider are hidden too, so
		// TalkSoundSettingActivity can only be opened while sound is on.
		if (isSoundOpen) {
			mTalkSoundRl.setVisibility(View.VISIBLE);
			mTalkLineView.setVisibility(View.VISIBLE);
			mSoundBtn.setBackgroundResource(R.drawable.lockscreen_open_btn);
		} else {
			mTalkSoundRl.setVisibility(View.GONE);
			mTalkLineView.setVisibility(View.GONE);
			mSoundBtn.setBackgroundResource(R.drawable.lockscreen_close_btn);
		}
	}

	@Override
	public void onClick(View v) {
		// Serves only the views registered with this in initView; the call, lock and alert
		// controls have their own anonymous listeners.
		switch (v.getId()) {
		case R.id.tabact_main_topbar_back_btn:
			back2Finish();
			break;
		case R.id.act_setting_contacts_setting_rl:
			Intent intent = new Intent(mContext,
					ContactsSettingActivity.class);
			startActivity(intent);
			break;
		case R.id.act_setting_lockscreen_pwd_rl:
			Intent intentLockScreen = null;
			// A first-time user is sent to the intro screen; otherwise the main lock screen opens.
			if (mConfigBean.isFirstLockScreen()) {
				intentLockScreen = new Intent(this,
						LockScreenIntroActivity.class);
			} else {
				intentLockScreen = new Intent(this,
						LockScreenMainActivity.class);
			}
			mContext.startActivity(intentLockScreen);
			break;
		case R.id.act_setting_clear_cache:
			clearCeche(mCacheFolder);
			break;
		case R.id.act_setting_clear_download_file:
			clearCeche(mDownLoadFileFolder);
			break;
		case R.id.act_setting_open_msg_sound_btn:
			isSoundOpen = !isSoundOpen;
			// Saves before repainting so the stored value and the UI agree.
			mUserUtils.saveSoundOpenInfo(isSoundOpen);
			refreshSoundView();
			break;
		case R.id.act_setting_talk_sound_rl:
			Intent intentTalk = new Intent(mContext,
					TalkSoundSettingActivity.class);
			startActivity(intentTalk);
			break;
		case R.id.act_setting_logout_btn:
		 // Relies on TabMainActivity's static instance being set.
		 TabMainActivity.mInstance.logout(mContext);
			break;
		default:
			break;
		}
	}

	private void back2Finish() {
		finish();
	}

	/**
	 * Skips the dialog when the size string is exactly "0.0B". Otherwise the title and message are
	 * chosen by comparing mPath with mCacheFolder, so any other path gets the downloaded-files
	 * wording.
	 */
	private void clearCeche(final String mPath) {
		final String mFolderSize = mFileUtil.getFolderSize(mPath);
		if (mFolderSize.equals("0.0B")) {
			new HyCloudToast().show("文件夹信息为空，不需要清除");
		} else {
			final HyWarningDialog warningDialog = new HyWarningDialog(mContext,
					false);
			String warningMsg = "";
			if (mPath.equals(mCacheFolder)) {
				warningDialog.setTitle("清除缓存");
				warningMsg = "本操作将清除所有缓存文件,包括用户头像,文件缩略图和资源文件" + ",这将使您下次使用时重新下载所需的文件，您确定要这么做吗?";
			} else {
				warningDialog.setTitle("清除下载文件");
				warningMsg = "本操作将清除所有已下载的本地文件,这将使您下次使用时重新下载所需的文件，您确定要这么做吗?";
			}
			warningDialog.setMessage(warningMsg);
			warningDialog.getSureBtn().setText("确定");
			warningDialog.getCancelBtn().setText("取消");
			warningDialog.show();
			warningDialog.setSureClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					warningDialog.dismiss();
					// Clearing the cache also clears both drafts, once the user has confirmed.
					if (mPath.equals(mCacheFolder)) {
						mUserUtils.saveInfoDraftTmpInfo(null);
						mUserUtils.saveTweetDraftTmpInfo(null);
					}
					// Deletion runs in the background; the size label is reset when the task
					// finishes.
					new ClearFileCache().execute(mPath);
				}
			});
			warningDialog.setCancelClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					warningDialog.dismiss();
				}
			});
		}

	}

	/**
	 * Reloads the config from AppContextData instead of using mConfigBean. Only when a non-empty
	 * gesture is stored does it set isLockingFlag, open the check screen tagged with
	 * LOCK_SCREEN_ACT_SETTING and finish this activity; with no gesture it does nothing.
	 */
	private void checkScreenLockGesture() {
		UserUtil userUtil = AppContextData.getInstance().getUserUtilInstance();
		UserBean user = AppContextData.getInstance().getUserBeanInstance();
		ConfigBean config = userUtil.getConfigBeanByUserId(user.getRemoteId());
		if (config.getLockScreenGesture() != null
				&& !config.getLockScreenGesture().equals("")) {
			ZhiKuService.isLockingFlag = true;
			Intent intentLock = new Intent(mContext,
					LockScreenCheckActivity.class);
			intentLock.putExtra("QuickAct", ConstData.LOCK_SCREEN_ACT_SETTING);
			startActivity(intentLock);
			finish();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		CommonUtils.log("i", "TabMainFlowAppActivity==>onResume==>",
				"on resume 1");
		Intent intent = getIntent();
		if (null != intent) {// 从通知栏过来或者锁屏后回来
			// A pending lock takes priority: the check runs and the refresh below is skipped.
			if (ZhiKuService.isLockingFlag) {
				CommonUtils.log("i", "TabMainFlowAppActivity==>onResume==>",
						"on resume 1-1==ZhiKuService.isLockingFlag=true");
				checkScreenLockGesture();
				return;
			} else {
				CommonUtils.log("i", "TabMainFlowAppActivity==>onResume==>",
						"on resume 2==");
				boolean switchFromNotificationFlag = intent.getBooleanExtra(
						"notificationFlag", false);
				if (switchFromNotificationFlag) {
					CommonUtils.log("i", "TabMainFlowAppActivity==>onResume==>",
							"on resume 3"
									+ (new Date().getTime() - ZhiKuService.mZkbackTime));
					// Example: if the app is not in the foreground and mZkbackTime was 90 000 ms
					// ago, then 90 000 ≥ 60 000 and the check runs.
					if (!ZhiKuService.isForeground
							&& new Date().getTime() - ZhiKuService.mZkbackTime >= 1 * 60 * 1000) {
						CommonUtils.log("i",
								"TabMainFlowAppActivity==>onResume==>",
								"on resume 4");
						checkScreenLockGesture();
						return;
					}
				}
			}
		}
		// 退后台时间超过一分钟弹出手势密码验证界面
		try {
			// Applies the same one-minute rule to resumes that did not come from a notification.
			if (!ZhiKuService.isForeground
					&& new Date().getTime() - ZhiKuService.mZkbackTime >= 1 * 60 * 1000
					&& !ZhiKuService.isLockingFlag){
				CommonUtils.log("i", "TabMainFlowAppActivity==>onResume==>isHomeMode", "on resume 5");
				checkScreenLockGesture();
				return;
			} else {
				// Marks the app as in the foreground, so another resume in the same session does
				// not trigger the check.
				ZhiKuService.isForeground = true;
				CommonUtils.log("i", "-----------", "=========================前台运行"
						+ (new Date().getTime() - ZhiKuService.mZkbackTime));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Clears the notification extras so a later resume does not treat the same intent as a new
		// notification arrival.
		intent.putExtra("switchId", -1);
		intent.putExtra("notificationFlag", false);
		if (mUserBean != null) {
			CommonUtils.log("i", "get space info==>", "onResume");
			refreshPageInfo();
			// Reloaded here so a lock setting changed on another screen decides the next lock row
			// tap correctly.
			mConfigBean = mUserUtils.getConfigBeanByUserId(mUserBean
					.getRemoteId());
		}
	}

	@Override
	public void onDestroy() {
		System.gc();
		super.onDestroy();

	}

	/**
	 * Keeps the path from doInBackground so onPostExecute can tell which label to reset to
	 * "(0.0B)" without measuring the folder again.
	 */
	private class ClearFileCache extends AsyncTask<String, String, Boolean> {
		private String path;

		@Override
		protected Boolean doInBackground(String... params) {
			path = params[0];
			Boolean isSuccess = mFileUtil.delFolder(mContext, params[0]);
			return isSuccess;
		}

		@Override
		protected void onPostExecute(final Boolean result) {
			new HyCloudToast().show("清除成功");
			if (path.equals(mCacheFolder)) {
				mClearCeche.setText("(0.0B)");
			} else {
				mClearFile.setText("(0.0B)");
			}
			super.onPostExecute(result);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ok = false;
		// Back finishes the activity through back2Finish; all other keys go to the default
		// handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			back2Finish();
		} else {
			ok = super.onKeyDown(keyCode, event);
		}
		return ok;
	}

}
