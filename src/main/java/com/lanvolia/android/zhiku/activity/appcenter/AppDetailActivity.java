/*
 * Shows one app-centre entry and carries out its actions. onCreate takes the app id from the
 * intent, registers two broadcast receivers and starts GetAppInfoAsyncTask. That task's result
 * fills the views and starts the icon and screenshot downloads, which PhotoRefreshRecevier later
 * paints. The right option button's label is both state and command: refreshOptionBtn picks it
 * from the bean status, the TaskManager download task and the local install state, and
 * optionsBtnEvent dispatches on that exact text. Server actions and token fetches run in
 * AsyncTasks that then update the bean, MainAppCenterActivity's lists and the button, while a
 * Handler polls download progress every two seconds.
 */
package com.lanvolia.android.zhiku.activity.appcenter;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvolia.android.zhiku.AppContextData;
import com.lanvolia.android.zhiku.R;
import com.lanvolia.android.zhiku.activity.BaseActivity;
import com.lanvolia.android.zhiku.activity.TabMainActivity;
import com.lanvolia.android.zhiku.activity.transmite.manager.TransmiteManagerTabActivity;
import com.lanvolia.android.zhiku.api.AppCenterApi;
import com.lanvolia.android.zhiku.dialog.HyWarningDialog;
import com.lanvolia.android.zhiku.dialog.WaitingDialog;
import com.lanvolia.android.zhiku.model.ApplicationBean;
import com.lanvolia.android.zhiku.model.PhotoBean;
import com.lanvolia.android.zhiku.threads.ZKDownloadAppIconOrPicTask;
import com.lanvolia.android.zhiku.transmitter.BaseTask;
import com.lanvolia.android.zhiku.transmitter.DownloadTask;
import com.lanvolia.android.zhiku.transmitter.TaskManager;
import com.lanvolia.android.zhiku.utils.CommonUtils;
import com.lanvolia.android.zhiku.utils.JsonParse;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 应用详情界面
 */
public class AppDetailActivity extends BaseActivity {

	/**
	 * Static handle to the most recently created instance, assigned in onCreate.
	 */
	public static AppDetailActivity mInstance = null;

	private Context mContext = null;

	private Button mBackIb;

	private Button mRefreshBtn;

	private Button mOptionRightBtn;
	private Button mOptionMidLeftBtn;
	private Button mOptionMidRightBtn;

	private ImageView mHeaderIv;
	private ImageView mPlatform01Iv;
	private ImageView mPlatform02Iv;
	private ImageView mPlatform03Iv;
	private ImageView mPlatform04Iv;
	private ImageView mPlatform05Iv;

	private TextView mTitileTv;
	private TextView mNameTv;
	private TextView mTypeTv;
	private TextView mAppDescriptionTv;
	private TextView mVersionInfo01Tv;
	private TextView mVersionInfoTv;

	/**
	 * 截图展示
	 */
	private LinearLayout mPicShowLL = null;
	private HorizontalScrollView mPicShowScrollView = null;

	/**
	 * App id read from the intent extra of the same name. It is the id sent to the detail, apply
	 * and enable/disable requests, so it must be set before any AsyncTask runs.
	 */
	private String mAppIdBundle = "";

	/**
	 * Null until the first successful GetAppInfoAsyncTask. The receivers and refreshOptionBtn
	 * check it, but refreshUI, the dialogs and the click handlers assume it is already set.
	 */
	private ApplicationBean mAppBean = null;

	private PhotoRefreshRecevier mPhotoRefreshRecevier = null;

	/**
	 * 接收service发送过来的消息，改变当前界面状态
	 */
	private SaveTaskInfoReceiver mSaveTaskInfoReceiver = null;

	/**
	 * Shared download task registry from AppContextData. It is looked up by the bean's APK id to
	 * decide which download label to show.
	 */
	private TaskManager mTaskManager = null;
	
	private CommonUtils mCommonUtils = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.act_appdetail);

		mContext = this;
		mInstance = this;
		mCommonUtils = new CommonUtils();

		// Read before the views are bound and before the fetch starts; a missing extra gives null,
		// which is passed on to the detail request as is.
		mAppIdBundle = getIntent().getStringExtra("mAppIdBundle");

		findAndSetView();

		// Both receivers stay registered for the activity's whole life, not only while it is
		// visible, so broadcasts that arrive while another screen is on top still update these
		// views. onDestroy unregisters them.
		if (mPhotoRefreshRecevier == null) {
			IntentFilter mIntentFilter = new IntentFilter(
					"PHOTO_REFURBISH_VIEW");
			mPhotoRefreshRecevier = new PhotoRefreshRecevier();
			mContext.registerReceiver(mPhotoRefreshRecevier, mIntentFilter);

		}

		/**
		 * 接收service发送过来的消息，改变当前界面状态
		 */
		if (mSaveTaskInfoReceiver == null) {
			IntentFilter mIntentFilter = new IntentFilter(
					"SAVE_TASKINFO_RECEIVER");
			mSaveTaskInfoReceiver = new SaveTaskInfoReceiver();
			mContext.registerReceiver(mSaveTaskInfoReceiver, mIntentFilter);
		}

		// Must be set before the fetch completes, because refreshUI reaches refreshOptionBtn,
		// which queries it for status 2 apps.
		mTaskManager = AppContextData.getInstance().getTaskManagerInstance();

		// Loads the details off the UI thread. Until it finishes, mAppBean stays null and the
		// views keep their layout defaults.
		new GetAppInfoAsyncTask().execute();
	}

	/**
	 * 初始化控件
	 */
	private void findAndSetView() {
		mBackIb = (Button) findViewById(R.id.tabact_main_topbar_back_btn);
		mRefreshBtn = (Button) findViewById(R.id.tabact_main_topbar_refresh_btn);

		mOptionRightBtn = (Button) findViewById(R.id.appdetail_top_info_option_btn);
		mOptionMidLeftBtn = (Button) findViewById(R.id.appdetail_options_uninstall_btn);
		mOptionMidRightBtn = (Button) findViewById(R.id.appdetail_options_remove_btn);

		mHeaderIv = (ImageView) findViewById(R.id.appdetail_top_info_header_iv);

		// Field numbering is offset by one from the view ids: mPlatform01Iv is platform00, and so
		// on. refreshPlatformInfo uses the five views for web, android, ios, ipad and pc, in that
		// order.
		mPlatform01Iv = (ImageView) findViewById(R.id.appdetail_top_info_platform00_iv);
		mPlatform02Iv = (ImageView) findViewById(R.id.appdetail_top_info_platform01_iv);
		mPlatform03Iv = (ImageView) findViewById(R.id.appdetail_top_info_platform02_iv);
		mPlatform04Iv = (ImageView) findViewById(R.id.appdetail_top_info_platform03_iv);
		mPlatform05Iv = (ImageView) findViewById(R.id.appdetail_top_info_platform04_iv);

		mTitileTv = (TextView) findViewById(R.id.tabact_main_topbar_title_tv);
		mNameTv = (TextView) findViewById(R.id.appdetail_top_info_name_tv);
		mTypeTv = (TextView) findViewById(R.id.appdetail_top_info_type_tv);
		mAppDescriptionTv = (TextView) findViewById(R.id.appdetail_description_appinfo_tv);
		mVersionInfo01Tv = (TextView) findViewById(R.id.appdetail_description_versioninfo01_tv);
		mVersionInfoTv = (TextView) findViewById(R.id.appdetail_description_versioninfo_tv);

		mPicShowLL = (LinearLayout) findViewById(R.id.appdetail_pic_show_ll);
		mPicShowScrollView = (HorizontalScrollView) findViewById(R.id.appdetail_pic_show_hs);

		// Back, refresh and the two middle buttons share the id-switching onClick listener. The
		// right option button gets optionBtnClick instead, because its action depends on its
		// current text, not its id.
		mBackIb.setOnClickListener(onClick);
		mRefreshBtn.setOnClickListener(onClick);

		mOptionMidLeftBtn.setOnClickListener(onClick);
		mOptionMidRightBtn.setOnClickListener(onClick);

		mOptionRightBtn.setOnClickListener(optionBtnClick);

	}

	/**
	 * 设置界面显示
	 */
	private void refreshUI() {
		// Fills every section from mAppBean, so it may only run after the bean is assigned. The
		// platform, option and screenshot helpers run last and read the same bean.
		mTitileTv.setText("应用详情");
		mNameTv.setText(mAppBean.getName() + "");

		if (mAppBean.getVersionInfo() != null
				&& !mAppBean.getVersionInfo().equals("")) {
			// With a version, the type line joins type and version with a slash, e.g. type "X" and
			// version "2.0" give "X/2.0". A null or empty version shows the type alone.
			mTypeTv.setText(mAppBean.getTypeStr() + "/"
					+ mAppBean.getVersionInfo());
		} else {
			mTypeTv.setText(mAppBean.getTypeStr());
		}

		// Html.fromHtml renders the description's markup as styled text instead of showing the
		// tags.
		mAppDescriptionTv.setText(Html.fromHtml(mAppBean.getAppDescription()
				+ ""));

		// The version-notes text and its companion view are shown or hidden together, so an app
		// without version notes leaves no empty section.
		if (mAppBean.getVersionDescription() != null
				&& !mAppBean.getVersionDescription().equals("")) {
			mVersionInfo01Tv.setVisibility(View.VISIBLE);
			mVersionInfoTv.setVisibility(View.VISIBLE);
			mVersionInfoTv.setText(Html.fromHtml(mAppBean
					.getVersionDescription() + ""));
		} else {
			mVersionInfo01Tv.setVisibility(View.GONE);
			mVersionInfoTv.setVisibility(View.GONE);
		}

		refreshPlatformInfo();

		refreshOptionBtn();

		refreshPicShowInfo();
	}

	/**
	 * 截图展示
	 */
	private void refreshPicShowInfo() {

		if (mAppBean != null && mAppBean.getPhotoIdList() != null
				&& mAppBean.getPhotoIdList().size() != 0) {

			mPicShowLL.setVisibility(View.VISIBLE);
			mPicShowScrollView.setVisibility(View.VISIBLE);

			// Clearing first keeps a repeated refresh from appending a second set of thumbnails.
			mPicShowLL.removeAllViews();

			LayoutInflater inflater = LayoutInflater.from(this);
			View imageViewLL;

			TextView key;
			ImageView imageView;

			final List<String> photoIds = mAppBean.getPhotoIdList();
			if (photoIds != null && photoIds.size() > 0) {

				for (int i = 0; i < photoIds.size(); i++) {
					final int pos = i;

					imageViewLL = inflater.inflate(
							R.layout.act_appdetail_picshow_imageview_item, null);

					key = (TextView) imageViewLL
							.findViewById(R.id.act_appdetail_picshow_item_tv);
					imageView = (ImageView) imageViewLL
							.findViewById(R.id.act_appdetail_picshow_item_iv);
					// The item's TextView carries the raw photo id. PhotoRefreshRecevier reads
					// this text back as its cache key, so it must stay exactly the id.
					key.setText(photoIds.get(i));
					// Starts with the placeholder; the real bitmap is set later when the
					// PHOTO_REFURBISH_VIEW broadcast arrives.
					imageView
							.setImageResource(R.drawable.appcenter_picshow_default_bg);
					// Each thumbnail captures its own index in pos. A tap serialises the whole id
					// list to JSON and passes both to AppDetailPicShowActivity, so the viewer
					// opens at the tapped picture; e.g. the third thumbnail sends pic_pos 2.
					imageView.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							JsonParse mJsonParse = new JsonParse();
							String jsonStr = mJsonParse
									.generateAppPicJson(mAppBean
											.getPhotoIdList());

							Intent mIntent = new Intent(mContext,
									AppDetailPicShowActivity.class);
							mIntent.putExtra("pic_pos", pos);
							mIntent.putExtra("jsonStr", jsonStr);
							startActivity(mIntent);
						}
					});

					mPicShowLL.addView(imageViewLL);

				}

			} else {
				mPicShowLL.setVisibility(View.GONE);
			}

		} else {
			mPicShowLL.setVisibility(View.GONE);
			mPicShowScrollView.setVisibility(View.GONE);
		}

	}

	/**
	 * 刷新平台图标显示
	 */
	private void refreshPlatformInfo() {

		// Only key presence matters; the map's values are never read. A null or empty map marks
		// all five platforms as unsupported.
		final Map<String, String> platformInfo = mAppBean.getPlatformInfo();

		if (platformInfo != null && platformInfo.size() > 0) {
			if (platformInfo.containsKey("web")) {
				mPlatform01Iv.setImageResource(R.drawable.platform_web_pass);
			} else {
				mPlatform01Iv.setImageResource(R.drawable.platform_web_no);
			}

			if (platformInfo.containsKey("android")) {
				mPlatform02Iv
						.setImageResource(R.drawable.platform_android_pass);
			} else {
				mPlatform02Iv.setImageResource(R.drawable.platform_android_no);
			}

			if (platformInfo.containsKey("ios")) {
				mPlatform03Iv
						.setImageResource(R.drawable.platform_iphone_pass);
			} else {
				mPlatform03Iv.setImageResource(R.drawable.platform_iphone_no);
			}

			if (platformInfo.containsKey("ipad")) {
				mPlatform04Iv.setImageResource(R.drawable.platform_ipad_pass);
			} else {
				mPlatform04Iv.setImageResource(R.drawable.platform_ipad_no);
			}

			if (platformInfo.containsKey("pc")) {
				mPlatform05Iv.setImageResource(R.drawable.platform_pc_pass);
			} else {
				mPlatform05Iv.setImageResource(R.drawable.platform_pc_no);
			}
		} else {
			mPlatform01Iv.setImageResource(R.drawable.platform_web_no);
			mPlatform02Iv.setImageResource(R.drawable.platform_android_no);
			mPlatform03Iv.setImageResource(R.drawable.platform_iphone_no);
			mPlatform04Iv.setImageResource(R.drawable.platform_ipad_no);
			mPlatform05Iv.setImageResource(R.drawable.platform_pc_no);
		}

	}

	/**
	 * 刷新操作按钮的显示
	 */
	private void refreshOptionBtn() {
		
		// Cancelling any pending progress poll first keeps at most one polling loop alive, since
		// the status-2 download branch below posts a new one. It runs before the null check, so
		// even an early return stops polling.
		handler.removeCallbacks(taskRefreshProgress);
		
		if (mAppBean == null) {
			return;
		}

		// Without version info: status 0 offers a request, status 1 offers enabling, and any other
		// status shows the greyed no-version label with only the remove button visible.
		if (mAppBean.getVersionInfo() == null
				|| mAppBean.getVersionInfo().equals("")) {
			/**
			 * 无版本信息的应用
			 */
			if (mAppBean.getStatus() == 0) {
				mOptionRightBtn.setCompoundDrawablesWithIntrinsicBounds(null,
						AppContextData.getInstance().getResources()
								.getDrawable(R.drawable.appcenter_optionbtn_want), null,
						null);
				mOptionRightBtn.setText("我想要");
				mOptionRightBtn.setTextColor(Color.parseColor("#666464"));

				refreshMidOptionBtn(0);

			} else if (mAppBean.getStatus() == 1) {
				mOptionRightBtn.setText("启用");
				mOptionRightBtn.setCompoundDrawablesWithIntrinsicBounds(null,
						AppContextData.getInstance().getResources()
								.getDrawable(R.drawable.appcenter_optionbtn_use), null,
						null);
				mOptionRightBtn.setTextColor(Color.parseColor("#666464"));

				refreshMidOptionBtn(0);

			} else {
				mOptionRightBtn.setText("无此版本");
				mOptionRightBtn.setCompoundDrawablesWithIntrinsicBounds(null,
						AppContextData.getInstance().getResources()
								.getDrawable(R.drawable.appcenter_optionbtn_noversion),
						null, null);
				mOptionRightBtn.setTextColor(Color.parseColor("#b5b5b6"));

				refreshMidOptionBtn(1);
			}

		} else {
			/**
			 * 有版本信息的应用
			 */
			mOptionRightBtn.setTextColor(Color.parseColor("#666464"));

			// Status 0 and 1 mirror the branch above. Status 2 is what a successful enable sets in
			// AppOptionsAsyncTask, and only then are the download, install and launch states
			// considered. Any other status leaves the label and icon unchanged.
			if (mAppBean.getStatus() == 0) {

				mOptionRightBtn.setCompoundDrawablesWithIntrinsicBounds(null,
						this.getResources().getDrawable(
								R.drawable.appcenter_optionbtn_want), null,
						null);
				mOptionRightBtn.setText("我想要");

				refreshMidOptionBtn(0);

			} else if (mAppBean.getStatus() == 1) {

				mOptionRightBtn.setCompoundDrawablesWithIntrinsicBounds(null,
						this.getResources().getDrawable(
								R.drawable.appcenter_optionbtn_use), null, null);
				mOptionRightBtn.setText("启用");

				refreshMidOptionBtn(0);

			} else if (mAppBean.getStatus() == 2) {
				/**
				 * 查找任务列表，如果存在选择该应用，获取状态刷新
				 */
				BaseTask task = mTaskManager.getTaskById(mAppBean
						.getAPKId());
				if (task != null) {
					if (task.getStatus() == 0
							|| task.getStatus() == 1) {
						mOptionRightBtn
								.setCompoundDrawablesWithIntrinsicBounds(
										null,
										getResources()
												.getDrawable(
														R.drawable.appcenter_optionbtn_view),
										null, null);
						
						// Progress is finished bytes over the bean's declared size, e.g. 512 of
						// 2048 shows "25.00%". The "%" in that label is what optionsBtnEvent later
						// detects.
						String percent = percent(task
								.getFinishSize(), mAppBean.getSize());
						mOptionRightBtn.setText(percent + "");
						
						//设置进度更新
						handler.postDelayed(taskRefreshProgress, 2000);

					} else if (task.getStatus() == 2) {
						mOptionRightBtn
								.setCompoundDrawablesWithIntrinsicBounds(
										null,
										getResources()
												.getDrawable(
														R.drawable.appcenter_optionbtn_keep),
										null, null);
						mOptionRightBtn.setText("继续");

					} else if (task.getStatus() == 3) {
						mOptionRightBtn
								.setCompoundDrawablesWithIntrinsicBounds(
										null,
										getResources()
												.getDrawable(
														R.drawable.appcenter_optionbtn_restart),
										null, null);
						mOptionRightBtn.setText("重新下载");

					} else {
						mOptionRightBtn
								.setCompoundDrawablesWithIntrinsicBounds(
										null,
										getResources()
												.getDrawable(
														R.drawable.appcenter_optionbtn_download),
										null, null);
						mOptionRightBtn.setText("下载");
					}

					refreshMidOptionBtn(1);

				} else {
					/**
					 * 如果是web应用，则只显示进入
					 */
					if (mAppBean.getWebUrl() != null
							&& !mAppBean.getWebUrl().equals("")) {
						mOptionRightBtn
								.setCompoundDrawablesWithIntrinsicBounds(
										null,
										getResources()
												.getDrawable(
														R.drawable.appcenter_optionbtn_join),
										null, null);
						mOptionRightBtn.setText("进入");

						refreshMidOptionBtn(1);

					} else {
						/**
						 * 检测是否安装，如果安装且非最新版本则显示升级，否则显示进入，如果没有安装则显示安装或下载
						 */
						boolean isInstalled = mCommonUtils
								.isApkInstalled(mAppBean.getPackageName());
						if (isInstalled) {
							// Versions are compared as strings, for equality only. An installed
							// "1.0" against a listed "1.1" shows upgrade, while a null or empty
							// installed version counts as current and shows enter.
							String oldVersionStr = mCommonUtils
									.getAPKVersionCodeInfo(mAppBean
											.getPackageName());
							if (oldVersionStr == null
									|| oldVersionStr.equals("")
									|| oldVersionStr.equals(mAppBean
											.getVersionInfo())) {
								mOptionRightBtn
										.setCompoundDrawablesWithIntrinsicBounds(
												null,
												getResources()
														.getDrawable(
																R.drawable.appcenter_optionbtn_join),
												null, null);
								mOptionRightBtn.setText("进入");
							} else {
								mOptionRightBtn
										.setCompoundDrawablesWithIntrinsicBounds(
												null,
												getResources()
														.getDrawable(
																R.drawable.appcenter_optionbtn_upgrade),
												null, null);
								mOptionRightBtn.setText("升级");
							}

							// Mode 2 shows both middle buttons, so uninstall is offered only when
							// the package is installed.
							refreshMidOptionBtn(2);

						} else {
							// checkLockFileExist, given the local path and the expected size,
							// decides whether a finished package is already on disk. If so, the
							// button offers install instead of a new download.
							if (mCommonUtils
									.checkLockFileExist(
											mAppBean.getLocalPath(),
											mAppBean.getSize())) {
								mOptionRightBtn
										.setCompoundDrawablesWithIntrinsicBounds(
												null,
												getResources()
														.getDrawable(
																R.drawable.appcenter_optionbtn_keep),
												null, null);
								mOptionRightBtn.setText("安装");
							} else {
								mOptionRightBtn
										.setCompoundDrawablesWithIntrinsicBounds(
												null,
												getResources()
														.getDrawable(
																R.drawable.appcenter_optionbtn_download),
												null, null);
								mOptionRightBtn.setText("下载");
							}

							refreshMidOptionBtn(1);
						}

					}

				}
			}
		}
	}
	
	/**
	 * 进度更新
	 */
	private Handler handler = new Handler();

	/**
	 * While the task status is 0 or 1, it updates the percentage and reposts itself every 2000 ms.
	 * On any other status it hands over to refreshOptionBtn to show the final label. When the task
	 * is gone, it stops without changing the button.
	 */
	private Runnable taskRefreshProgress = new Runnable() {
			@Override
			public void run() {
				
				CommonUtils.log("i",
						"taskRefreshProgress==============>",
						"taskRefreshProgress");
				
				BaseTask task = mTaskManager.getTaskById(mAppBean.getAPKId());
				if (task != null) {
					if (task.getStatus() == 0
							|| task.getStatus() == 1) {
						
						String percent = percent(task
								.getFinishSize(), mAppBean.getSize());
						mOptionRightBtn
								.setCompoundDrawablesWithIntrinsicBounds(
										null,
										getResources()
												.getDrawable(
														R.drawable.appcenter_optionbtn_view),
										null, null);
						mOptionRightBtn.setText(percent + "");
						
						handler.postDelayed(taskRefreshProgress, 2000);
						
					} else {
						refreshOptionBtn();
					}
				}
			}
	};

	/**
	 * 刷新中间操作按钮的显示
	 */
	private void refreshMidOptionBtn(int index) {
		// Mode 0 hides both middle buttons, mode 1 shows the remove button and mode 2 both. Any
		// other value leaves visibility unchanged.
		switch (index) {
		case 0:
			mOptionMidLeftBtn.setVisibility(View.GONE);
			mOptionMidRightBtn.setVisibility(View.GONE);
			break;

		case 1:
			mOptionMidLeftBtn.setVisibility(View.GONE);
			mOptionMidRightBtn.setVisibility(View.VISIBLE);
			break;
		case 2:
			mOptionMidLeftBtn.setVisibility(View.VISIBLE);
			mOptionMidRightBtn.setVisibility(View.VISIBLE);
			break;

		default:
			break;
		}
	}

	// ==============================================
	// 应用操作按钮事件
	// ==============================================

	private View.OnClickListener optionBtnClick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// The label is read back from the button, so the text set by refreshOptionBtn, the
			// task branches and SaveTaskInfoReceiver acts as the command. An empty label is
			// ignored.
			String btnText = ((Button) v).getText().toString();
			if (btnText == null || btnText.equals("")) {
				return;
			}
			optionsBtnEvent(btnText);
		}
	};

	/**
	 * 应用的各个操作按钮的执行事件方法
	 * 
	 * @param btnText
	 *            按钮显示的TEXT
	 */
	private void optionsBtnEvent(String btnText) {
		// Each branch matches a label exactly, except the progress label, which is matched by its
		// "%" sign. A label renamed in the setters but not here makes the click do nothing.
		if (btnText.equals("无此版本")) {
			return;
		} else if (btnText.equals("我想要")) {
			// Option type 0 is apply; the second argument is only read for type 1.
			new AppOptionsAsyncTask().execute(0, 0);
		} else if (btnText.equals("安装")) {
			// A false result is treated as a missing package: the button is recomputed and a toast
			// is shown. On true, CommonUtils.saveValue stores the bean's version info under its
			// remote id.
			boolean ret = mCommonUtils.installApk(mAppBean.getLocalPath());
			if(ret == false){
				refreshOptionBtn();
				Toast.makeText(mContext, "安装包不存在", Toast.LENGTH_SHORT).show();
			} else {
				mCommonUtils.saveValue(mAppBean.getRemoteId(),
						mAppBean.getVersionInfo());
			}
			
		} else if (btnText.equals("下载") || btnText.equals("升级")) {
			downloadApk();
			
			// Polling starts 2 s after the download request. If no task with the APK id exists by
			// then, the poll ends and the label stays as it was.
			handler.postDelayed(taskRefreshProgress, 2000);

		} else if (btnText.equals("继续")) {
			// The cast assumes any task stored under an APK id is a DownloadTask. The label
			// switches to the percentage at once, taken from the task's current finished size, and
			// polling keeps it current. With no task, the button reverts to download.
			DownloadTask task = (DownloadTask) mTaskManager.getTaskById(mAppBean
					.getAPKId());
			if (task != null) {
				mTaskManager.continueOrRetryDownloadTask(task);
				
				mOptionRightBtn
				.setCompoundDrawablesWithIntrinsicBounds(
						null,
						getResources()
								.getDrawable(
										R.drawable.appcenter_optionbtn_view),
						null, null);
				String percent = percent(task
						.getFinishSize(), mAppBean.getSize());
				mOptionRightBtn.setText(percent + "");

				handler.postDelayed(taskRefreshProgress, 2000);
			} else {
				mOptionRightBtn
				.setCompoundDrawablesWithIntrinsicBounds(
						null,
						getResources()
								.getDrawable(
										R.drawable.appcenter_optionbtn_download),
						null, null);
				mOptionRightBtn.setText("下载");
			}
		} else if (btnText.equals("重新下载")) {
			DownloadTask task = (DownloadTask) mTaskManager.getTaskById(mAppBean
					.getAPKId());
			if (task != null) {
				
				// Same flow as continue, but restartDownloadTask is used; the percentage shown
				// right away is read from the task after that call.
				mTaskManager.restartDownloadTask(task);
				
				mOptionRightBtn
				.setCompoundDrawablesWithIntrinsicBounds(
						null,
						getResources()
								.getDrawable(
										R.drawable.appcenter_optionbtn_view),
						null, null);
				String percent = percent(task
						.getFinishSize(), mAppBean.getSize());
				mOptionRightBtn.setText(percent + "");

				handler.postDelayed(taskRefreshProgress, 2000);
			} else {
				mOptionRightBtn
				.setCompoundDrawablesWithIntrinsicBounds(
						null,
						getResources()
								.getDrawable(
										R.drawable.appcenter_optionbtn_download),
						null, null);
				mOptionRightBtn.setText("下载");
			}
		} else if (btnText.contains("%")) {
			
			// Polling stops before opening the transfer manager at tab index 1. When this screen
			// returns, onResume calls refreshOptionBtn, which restarts polling if the download is
			// still running.
			handler.removeCallbacks(taskRefreshProgress);
			
			Intent intent = new Intent(mContext,
					TransmiteManagerTabActivity.class);
			intent.putExtra("index", 1);
			mContext.startActivity(intent);

		} else if (btnText.equals("启用")) {
			startUseAppDlg();
		} else if (btnText.equals("进入")) {
			/**
			 * 判断是否有web URL
			 */
			if (mAppBean.getWebUrl() != null && !mAppBean.getWebUrl().equals("")) {
				// Type 1 opens the web app after a token fetch, and type 0 launches the installed
				// package. The install check is repeated here because the package may have been
				// removed since the label was set.
				new GetTokenCodeAsyncTask().execute(1);
			} else {
				/**
				 * 检测是否安装后在启动
				 */
				boolean isInstalled = mCommonUtils.isApkInstalled(mAppBean
						.getPackageName());
				if (isInstalled) {
					new GetTokenCodeAsyncTask().execute(0);
				} else {
					refreshOptionBtn();
					Toast.makeText(mContext, "未找到该应用，请重新下载或安装", Toast.LENGTH_SHORT)
							.show();
				}
			}
		}
	}

	private View.OnClickListener onClick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.tabact_main_topbar_back_btn:
				finish();
				break;
			case R.id.tabact_main_topbar_refresh_btn:
				// Re-runs the full detail fetch, which replaces the bean, redraws every section
				// and restarts the image downloads.
				new GetAppInfoAsyncTask().execute();
				break;
			case R.id.appdetail_options_uninstall_btn:
				uninstallAppDlg();
				break;
			case R.id.appdetail_options_remove_btn:
				removeAppDlg();
				break;
			}
		}
	};

	/**
	 * 移除应用
	 */
	private void removeAppDlg() {
		// Confirming disables the app on the server through option type 2. The local uninstall
		// starts only after that call succeeds.
		final HyWarningDialog warningDialog = new HyWarningDialog(mContext,
				false);
		warningDialog.setTitle("停用应用");
		warningDialog
				.setMessage("停用应用后，该应用自动从我的手机上卸载该应用并从我的应用列表中删除");
		warningDialog.getSureBtn().setText("确定");
		warningDialog.getCancelBtn().setText("取消");

		warningDialog.show();

		warningDialog.setSureClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				warningDialog.dismiss();
				new AppOptionsAsyncTask().execute(2, 0);
			}
		});

		warningDialog.setCancelClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				warningDialog.dismiss();
			}
		});
	}

	/**
	 * 卸载应用
	 */
	private void uninstallAppDlg() {
		// Unlike removal, confirming here only starts the system uninstall and makes no server
		// call; onResume later recomputes the button.
		final HyWarningDialog warningDialog = new HyWarningDialog(mContext,
				false);
		warningDialog.setTitle("卸载应用");
		warningDialog.setMessage("确定要卸载" + mAppBean.getName() + "吗？");
		warningDialog.getSureBtn().setText("确定");
		warningDialog.getCancelBtn().setText("取消");

		warningDialog.show();

		warningDialog.setSureClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				warningDialog.dismiss();
				unInstallApk();
			}
		});

		warningDialog.setCancelClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				warningDialog.dismiss();
			}
		});
	}

	/**
	 * 申请应用提示
	 * 
	 * @param textStr
	 */
	private void applyAppDlg(String textStr) {
		// Informational only: the cancel button is hidden, and both listeners just dismiss the
		// dialog.
		final HyWarningDialog warningDialog = new HyWarningDialog(mContext,
				false);
		warningDialog.setTitle("提示");
		warningDialog.setMessage(textStr);
		warningDialog.getSureBtn().setText("关闭");
		warningDialog.getCancelBtn().setVisibility(View.GONE);

		warningDialog.show();

		warningDialog.setSureClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				warningDialog.dismiss();
			}
		});

		warningDialog.setCancelClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				warningDialog.dismiss();
			}
		});
	}

	/**
	 * 增加应用成为我的应用
	 */
	private void addApp2MineList() {
		// Inserts the bean at the head of list 0 of MainAppCenterActivity unless an entry with the
		// same remoteId exists. The list is changed in place; with the app centre closed
		// (MainAppCenterActivity.mInstance null) there is no list to change.
		if (MainAppCenterActivity.mInstance == null) {
			return;
		}
		List<ApplicationBean> list = MainAppCenterActivity.mInstance
				.getData4Show(0);
		if (list != null) {
			if (list.size() == 0) {
				list.add(mAppBean);
			} else {
				ApplicationBean mine = null;
				for (int i = 0; i < list.size(); i++) {
					mine = list.get(i);
					if (mine != null
							&& mine.getRemoteId().equals(mAppBean.getRemoteId())) {
						return;
					}
				}

				list.add(0, mAppBean);

			}
		}
	}

	/**
	 * 从我的应用中删除
	 */
	private void removeApp2MineList() {
		// Removes only the first entry in list 0 whose remote id matches. Lists 1 and 2 keep their
		// entries, though resetAppStatus updates their status.
		if (MainAppCenterActivity.mInstance == null) {
			return;
		}
		List<ApplicationBean> list = MainAppCenterActivity.mInstance
				.getData4Show(0);
		if (list != null && list.size() != 0) {
			ApplicationBean mine = null;
			for (int i = 0; i < list.size(); i++) {
				mine = list.get(i);
				if (mine != null
						&& mine.getRemoteId().equals(mAppBean.getRemoteId())) {
					list.remove(i);
					break;
				}
			}
		}
	}

	/**
	 * 改变应用列表状态
	 */
	private void resetAppStatus(int status) {
		// Sets the new status on the first matching entry in each of lists 0, 1 and 2, changing
		// those beans in place so the lists show the state without a reload.
		if (MainAppCenterActivity.mInstance == null) {
			return;
		}
		List<ApplicationBean> list = MainAppCenterActivity.mInstance
				.getData4Show(0);
		ApplicationBean mine = null;

		if (list != null && list.size() > 0) {
			for (int i = 0; i < list.size(); i++) {
				mine = list.get(i);
				if (mine != null
						&& mine.getRemoteId().equals(mAppBean.getRemoteId())) {
					mine.setStatus(status);
					break;
				}
			}
		}

		list = MainAppCenterActivity.mInstance.getData4Show(1);
		if (list != null && list.size() > 0) {
			for (int i = 0; i < list.size(); i++) {
				mine = list.get(i);
				if (mine != null
						&& mine.getRemoteId().equals(mAppBean.getRemoteId())) {
					mine.setStatus(status);
					break;
				}
			}
		}

		list = MainAppCenterActivity.mInstance.getData4Show(2);
		if (list != null && list.size() > 0) {
			for (int i = 0; i < list.size(); i++) {
				mine = list.get(i);
				if (mine != null
						&& mine.getRemoteId().equals(mAppBean.getRemoteId())) {
					mine.setStatus(status);
					break;
				}
			}
		}
	}

	/**
	 * 启用应用对话框，有版本信息时可选择立即进入或安装使用
	 */
	private void startUseAppDlg() {
		// The checkbox appears only for apps with version info and starts ticked; its label says
		// enter for web apps and install otherwise. The tick state becomes the second argument of
		// the enable task.
		final HyWarningDialog warningDialog = new HyWarningDialog(mContext, true);
		if (mAppBean.getVersionInfo() != null
				&& !mAppBean.getVersionInfo().equals("")) {
			warningDialog.setCheckBoxVisible(true);
			if (mAppBean.getWebUrl() != null
					&& !mAppBean.getWebUrl().equals("")) {
				warningDialog.setCheckMessage("立即进入使用");
			} else {
				warningDialog.setCheckMessage("立即安装使用");
			}
			warningDialog.setChecked(true);
		} else {
			warningDialog.setCheckBoxVisible(false);
		}

		warningDialog.setTitle("启用应用");
		warningDialog.setMessage("启用应用后，该应用自动加入我的应用列表");
		warningDialog.getSureBtn().setText("确定");
		warningDialog.getCancelBtn().setText("取消");

		warningDialog.show();

		warningDialog.setSureClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				warningDialog.dismiss();
				// Flag 1 makes AppOptionsAsyncTask open or download the app right after the enable
				// succeeds; flag 0 only enables it.
				if (warningDialog.isChecked() == false) {
					new AppOptionsAsyncTask().execute(1, 0);
				} else {
					new AppOptionsAsyncTask().execute(1, 1);
				}

			}

		});

		warningDialog.setCancelClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				warningDialog.dismiss();
			}
		});
	}

	/**
	 * 获取应用详情
	 */
	private class GetAppInfoAsyncTask extends AsyncTask<String, String, String> {

		WaitingDialog dlg = null;

		AppCenterApi appCenterApi = new AppCenterApi();

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The waiting dialog is shown on the UI thread before the request and closed in
			// onPostExecute, whatever the outcome.
			dlg = new WaitingDialog(mContext, "正在加载");
			dlg.showDlg();

		}

		@Override
		protected String doInBackground(String... params) {
			return appCenterApi.appInfo(mAppIdBundle);
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			dlg.closeDlg();

			// Only the literal "success" counts; any other string is an error message. The bean is
			// assigned before refreshUI, and loadPhoto runs after it, so the thumbnail views exist
			// when the download broadcasts arrive.
			if (result.equals("success")) {
				mAppBean = appCenterApi.getApplicationBean();
				refreshUI();
				loadPhoto();
			} else if (appCenterApi.getResponseCode() == 5101) {
				Toast.makeText(mContext, result, Toast.LENGTH_SHORT).show();
				AppDetailActivity.this.finish();
			} else {
				TabMainActivity.mInstance.handleResultInfo(mContext, result,
						appCenterApi.getResponseCode());
			}
		}

	}

	/**
	 * 应用操作 0申请 1启用 2停用
	 * 
	 */
	private class AppOptionsAsyncTask extends AsyncTask<Integer, String, String> {

		WaitingDialog dlg = null;
		int optionType = 0;
		int checkStatus = 0;

		AppCenterApi appCenterApi = new AppCenterApi();

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			dlg = new WaitingDialog(mContext, "正在加载");
			dlg.showDlg();
		}

		@Override
		protected String doInBackground(Integer... params) {

			// params[0] is the option type (0 apply, 1 enable, 2 disable) and params[1] the check
			// flag; both are kept in fields for onPostExecute. An unknown type returns an empty
			// string, which is then treated as a failure.
			optionType = params[0];
			checkStatus = params[1];

			String result = "";

			// 应用申请操作
			if (optionType == 0) {
				result = appCenterApi.apply(mAppIdBundle, "");
			}
			// 应用启用
			else if (optionType == 1) {
				result = appCenterApi.appSwitch(mAppIdBundle, true);
			}
			// 应用停用
			else if (optionType == 2) {
				result = appCenterApi.appSwitch(mAppIdBundle, false);
			}

			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			dlg.closeDlg();

			if (result.equals("success")) {

				// 应用申请
				if (optionType == 0) {
					// Uses the server's alert text if there is any, otherwise a fixed success
					// message.
					String alertText = appCenterApi.getAlertText();
					if (alertText == null || alertText.equals("")) {
						alertText = "您已发送申请成功";
					}
					// 申请应用成功
					applyAppDlg(alertText + "");
				}
				// 应用启用
				else if (optionType == 1) {
					// After enabling, the bean becomes status 2, joins the mine list and is marked
					// in all three lists. With the flag set, a web app is opened (token type 1)
					// and any other app is downloaded (token type 2, which reaches the else branch
					// of GetTokenCodeAsyncTask).
					mAppBean.setStatus(2);
					addApp2MineList();
					resetAppStatus(2);
					if (checkStatus == 1) {
						if (mAppBean.getWebUrl() != null
								&& !mAppBean.getWebUrl().equals("")) {
							new GetTokenCodeAsyncTask().execute(1);
						} else {
							new GetTokenCodeAsyncTask().execute(2);
						}

					}
					refreshOptionBtn();

				}
				// 应用停用
				else if (optionType == 2) {
					// 如果有，清除下载进度列表中的任务
					BaseTask task = mTaskManager.getTaskById(mAppBean
							.getAPKId());
					if (task != null) {
						mTaskManager.deleteDownloadTask((DownloadTask) task);
					}

					mAppBean.setStatus(1);
					removeApp2MineList();
					resetAppStatus(1);

					refreshOptionBtn();

					// 卸载应用
					unInstallApk();

				}
			} else {
				TabMainActivity.mInstance.handleResultInfo(mContext, result,
						appCenterApi.getResponseCode());
			}

			super.onPostExecute(result);
		}

	}

	/**
	 * 下载APK文件
	 */
	private void downloadApk() {
		// Without an SD card nothing is queued. Otherwise apkDownloadFile gets the APK id, name
		// and size, and whatever text it returns is shown as a toast.
		if (mCommonUtils.sdCardExist() == false) {
			Toast.makeText(mContext, "SD卡不存在，请检查sd卡状态", Toast.LENGTH_SHORT)
					.show();
			return;
		}

		AppCenterApi appApi = new AppCenterApi();
		String ret = appApi.apkDownloadFile(mAppBean.getAPKId(),
				mAppBean.getApkName(), mAppBean.getSize());

		Toast.makeText(mContext, ret, Toast.LENGTH_SHORT).show();

	}

	/**
	 * 卸载应用
	 */
	private void unInstallApk() {
		// Hands the package name to CommonUtils.uninstallApk. Its outcome is not checked here; the
		// button changes only on a later refresh such as onResume.
		mCommonUtils.uninstallApk(mContext, mAppBean.getPackageName());
			
	}

	/**
	 * 下载应用图标和应用截图
	 */
	private void loadPhoto() {

		// 下载应用ICON
		List<PhotoBean> photoIcons = new ArrayList<PhotoBean>();
		PhotoBean photoBean;

		// The icon is requested as photo type 4 and the screenshots as type 5.
		// PhotoRefreshRecevier looks results up under "4_" plus id and "5_" plus id, matching
		// these types and keys.
		photoBean = new PhotoBean();
		photoBean.setKey(mAppBean.getPhotoId() + "");
		photoBean.setPhotoId(mAppBean.getPhotoId() + "");
		photoBean.setPhotoType(4);
		photoIcons.add(photoBean);

		ZKDownloadAppIconOrPicTask downLoadPhotoIconTask = new ZKDownloadAppIconOrPicTask();
		downLoadPhotoIconTask.setPhotoType(4);
		downLoadPhotoIconTask.execute(photoIcons);

		// 下载应用截图
		List<PhotoBean> photoPics = new ArrayList<PhotoBean>();
		if (mAppBean.getPhotoIdList() != null
				&& mAppBean.getPhotoIdList().size() > 0) {
			List<String> photoIds = mAppBean.getPhotoIdList();
			PhotoBean photo;

			for (int i = 0; i < photoIds.size(); i++) {
				photo = new PhotoBean();
				photo.setKey(photoIds.get(i) + "");
				photo.setPhotoId(photoIds.get(i) + "");
				photo.setPhotoType(5);
				photoPics.add(photo);
			}
		}
		// The screenshot task starts only when there is at least one id, while the icon task
		// always runs.
		if (photoPics.size() > 0) {
			ZKDownloadAppIconOrPicTask downLoadPhotoPicTask = new ZKDownloadAppIconOrPicTask();
			downLoadPhotoPicTask
					.setPhotoType(5);
			downLoadPhotoPicTask.execute(photoPics);
		}

	}

	/**
	 * 接收图片下载后的广播 1.应用图标 2.应用截图
	 */
	public class PhotoRefreshRecevier extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			// Each broadcast repaints the icon and every thumbnail from the shared cache, so it
			// does not matter which download finished. Entries not cached yet get the default
			// image.
			if (mAppBean != null) {
				// 应用ICON
				PhotoBean photoBean = ZKDownloadAppIconOrPicTask.mAppPhotoHm
						.get("4_" + mAppBean.getPhotoId());
				if (photoBean != null) {
					Bitmap bitmap = photoBean.getPhotoBitmap();
					if (bitmap != null) {
						mHeaderIv.setImageBitmap(bitmap);
					} else {
						mHeaderIv.setImageResource(R.drawable.app_logo57);
					}
				} else {
					mHeaderIv.setImageResource(R.drawable.app_logo57);
				}

				/**
				 * 应用截图
				 */
				int mailCount = AppDetailActivity.this.mPicShowLL
						.getChildCount();
				for (int i = 0; i < mailCount; i++) {
					LinearLayout ll = (LinearLayout) AppDetailActivity.this.mPicShowLL
							.getChildAt(i);
					TextView keyTv = (TextView) ll.getChildAt(0);
					ImageView imageView = (ImageView) ll.getChildAt(1);

					String key = keyTv.getText().toString();
					PhotoBean photoBeanPic = ZKDownloadAppIconOrPicTask.mAppPhotoHm
							.get("5_" + key);

					if (photoBeanPic != null) {

						Bitmap bitmap = photoBeanPic.getPhotoBitmap();

						if (bitmap != null) {
							imageView.setImageBitmap(bitmap);
						} else {
							imageView
									.setImageResource(R.drawable.appcenter_picshow_default_bg);
						}
					} else {
						imageView
								.setImageResource(R.drawable.appcenter_picshow_default_bg);
					}
				}
			}
		}
	}

	/**
	 * 获取应用Token
	 * 
	 */
	private class GetTokenCodeAsyncTask extends
			AsyncTask<Integer, String, String> {
		WaitingDialog dlg = null;
		AppCenterApi appCenterApi = null;
		int appType = 0;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			appCenterApi = new AppCenterApi();
			dlg = new WaitingDialog(mContext, "正在打开");
			dlg.showDlg();
		}

		@Override
		protected String doInBackground(Integer... params) {
			// appType selects the follow-up: 0 launches the installed package, 1 opens the web URL
			// in WebViewAppActivity with the token, and any other value downloads the APK.
			appType = params[0];
			return appCenterApi.getTokenCode(mAppBean.getClientId() + "");
		}

		@Override
		protected void onPostExecute(String result) {
			dlg.closeDlg();

			if (result.equals("success")) {

				String tokenCode = appCenterApi.getTokenCode();

				/**
				 * 保存应用的TOKEN
				 */
				CommonUtils.log("i", "GetTokenCodeAsyncTask===>",
						mAppBean.getClientId() + "");

				// The token is stored under the client id before anything is launched, for native
				// and web apps alike.
				CommonUtils commonUtils = new CommonUtils();
				commonUtils
						.saveAppTokenCode(mAppBean.getClientId() + "", tokenCode);

				/**
				 * 启动本地应用
				 */
				if (appType == 0) {

					boolean ret = mCommonUtils.startApp(mAppBean
							.getPackageName());
					// A false result means the package could not be launched, which is reported to
					// the user as not found.
					if (ret == false) {
						Toast.makeText(mContext, "未找到该应用，请重新下载或安装",
								Toast.LENGTH_SHORT).show();
					}
				}
				/**
				 * 启动WEB应用
				 */
				else if (appType == 1) {
					Intent intent = new Intent(mContext,
							WebViewAppActivity.class);
					intent.putExtra("app_url", mAppBean
							.getWebUrl()
							+ "");
					intent.putExtra("app_name", mAppBean
							.getAPKName()
							+ "");
					intent.putExtra("token_code", tokenCode
							+ "");
					mContext.startActivity(intent);
				}
				/**
				 * 下载本地应用
				 */
				else {
					downloadApk();
				}
			} else {
				Toast.makeText(mContext, result, Toast.LENGTH_SHORT).show();
			}

			super.onPostExecute(result);
		}

	}

	/**
	 * Divides p1 by p2 and formats the result with the default locale's percent format and at
	 * least two fraction digits, e.g. 512 and 2048 give "25.00%" in locales that use that style. A
	 * zero total yields "0.00%" instead of dividing.
	 */
	private String percent(double p1, double p2) {
		String percent = "";
		if (p2 == 0) {
			percent = "0.00%";
		} else {
			double p3 = p1 / p2;

			NumberFormat nf = NumberFormat.getPercentInstance();
			nf.setMinimumFractionDigits(2);
			percent = nf.format(p3);

		}
		return percent;
	}

	/**
	 * 接收SERVICE发送的指令动作
	 */
	private class SaveTaskInfoReceiver extends BroadcastReceiver {
		public void onReceive(Context context, Intent intent) {

			if (intent == null || intent.getAction() == null) {
				return;
			}

			// Repaints the right button once from the task status, using the same mapping as
			// refreshOptionBtn. It schedules no polling and leaves the middle buttons alone;
			// without a matching task it changes nothing.
			if (intent.getAction().equals("SAVE_TASKINFO_RECEIVER")) {

				CommonUtils.log("i", "zhikuservice==>",
						"SAVE_TASKINFO_RECEIVER");

				if (mAppBean == null) {
					return;
				}

				BaseTask task = mTaskManager.getTaskById(mAppBean.getAPKId());
				if (task != null) {

					if (task.getStatus() == 0
							|| task.getStatus() == 1) {
						mOptionRightBtn
								.setCompoundDrawablesWithIntrinsicBounds(
										null,
										getResources()
												.getDrawable(
														R.drawable.appcenter_optionbtn_view),
										null, null);
						String percent = percent(task
								.getFinishSize(), mAppBean.getSize());
						mOptionRightBtn.setText(percent + "");

					} else if (task.getStatus() == 2) {
						mOptionRightBtn
								.setCompoundDrawablesWithIntrinsicBounds(
										null,
										getResources()
												.getDrawable(
														R.drawable.appcenter_optionbtn_keep),
										null, null);
						mOptionRightBtn.setText("继续");

					} else if (task.getStatus() == 3) {
						mOptionRightBtn
								.setCompoundDrawablesWithIntrinsicBounds(
										null,
										getResources()
												.getDrawable(
														R.drawable.appcenter_optionbtn_restart),
										null, null);
						mOptionRightBtn.setText("重新下载");

					} else {
						mOptionRightBtn
								.setCompoundDrawablesWithIntrinsicBounds(
										null,
										getResources()
												.getDrawable(
														R.drawable.appcenter_optionbtn_download),
										null, null);
						mOptionRightBtn.setText("下载");
					}
				}

			}
		}

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The receivers and the pending poll are removed so that no callback touches views after
		// destruction.
		if (mPhotoRefreshRecevier != null) {
			unregisterReceiver(mPhotoRefreshRecevier);
		}
		if (mSaveTaskInfoReceiver != null) {
			unregisterReceiver(mSaveTaskInfoReceiver);
		}
		
		handler.removeCallbacks(taskRefreshProgress);
		
		System.gc();
	}

	@Override 
	protected void onResume() {
		super.onResume();
		// Recomputes the button after returning from the installer, the uninstaller, the transfer
		// manager or a launched app, since install or download state may have changed. While
		// mAppBean is still null it only cancels polling and returns.
		refreshOptionBtn();
	}

}
