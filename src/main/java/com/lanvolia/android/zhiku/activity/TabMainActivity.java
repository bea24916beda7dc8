/*
 * Acts as the signed-in shell of the app: on creation it starts the background services, downloads
 * the user's own photo, reports the login for the current company and builds four tabs whose
 * selection is driven by a RadioGroup through switchActivity. It also keeps a draggable system
 * overlay that, while a call rings, shows the caller's name, department and photo, looked up first
 * in a local phone-call database and then over the network, and refreshed again after hang-up.
 * Screen-lock checks run on creation, on resume and on a broadcast, using static foreground flags
 * and the background timestamp held in ZhiKuService. Logout, quit and several server error codes
 * all end in QuitAppTask, which saves state, stops services and then either exits or returns to
 * LoginActivity.
 */
package com.lanvolia.android.zhiku.activity;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.TabActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RadioGroup.OnCheckedChangeListener;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TabHost.OnTabChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvolia.android.zhiku.AppContextData;
import com.lanvolia.android.zhiku.ConstData;
import com.lanvolia.android.zhiku.R;
import com.lanvolia.android.zhiku.activity.announcement.AnnounceInfoActivity;
import com.lanvolia.android.zhiku.activity.announcement.MainAnnouncementActivity;
import com.lanvolia.android.zhiku.activity.announcement.MainMembersActivity;
import com.lanvolia.android.zhiku.activity.announcement.MembersSearchActivity;
import com.lanvolia.android.zhiku.activity.appcenter.AppDetailActivity;
import com.lanvolia.android.zhiku.activity.appcenter.MainAppCenterActivity;
import com.lanvolia.android.zhiku.activity.appcenter.TabMainAppActivity;
import com.lanvolia.android.zhiku.activity.backup.DiscussionSendManager;
import com.lanvolia.android.zhiku.activity.backup.MessageDetailActivity;
import com.lanvolia.android.zhiku.activity.backup.MessageSendManager;
import com.lanvolia.android.zhiku.activity.backup.TalkDetailActivity;
import com.lanvolia.android.zhiku.activity.contacts.TabMainContactsActivity;
import com.lanvolia.android.zhiku.activity.contacts.setting.ContactsSettingActivity;
import com.lanvolia.android.zhiku.activity.contacts.setting.ContactsSettingViewActivity;
import com.lanvolia.android.zhiku.activity.flowapp.FormDetailActivity;
import com.lanvolia.android.zhiku.activity.flowapp.TabMainFlowAppActivity;
import com.lanvolia.android.zhiku.activity.index.TabMainInfoActivity;
import com.lanvolia.android.zhiku.activity.infomation.MainTalkInfoActivity;
import com.lanvolia.android.zhiku.activity.infomation.MessageInfoActivity;
import com.lanvolia.android.zhiku.activity.more.LockScreenCheckActivity;
import com.lanvolia.android.zhiku.activity.more.SettingActivity;
import com.lanvolia.android.zhiku.activity.more.TabMainMoreActivity;
import com.lanvolia.android.zhiku.activity.previewfile.PreviewFileActivity;
import com.lanvolia.android.zhiku.activity.search.SearchFilesActivity;
import com.lanvolia.android.zhiku.activity.sendtweet.TweetPublishManager;
import com.lanvolia.android.zhiku.activity.space.SpaceDiskActivity;
import com.lanvolia.android.zhiku.activity.space.TabMainSpaceActivity;
import com.lanvolia.android.zhiku.api.PhoneCallApi;
import com.lanvolia.android.zhiku.api.UserInfoApi;
import com.lanvolia.android.zhiku.db.MessageInfoDBHelper;
import com.lanvolia.android.zhiku.db.PhoneCallDBHelper;
import com.lanvolia.android.zhiku.db.TaskDBHelper;
import com.lanvolia.android.zhiku.dialog.HyWarningDialog;
import com.lanvolia.android.zhiku.model.CompanyBean;
import com.lanvolia.android.zhiku.model.ConfigBean;
import com.lanvolia.android.zhiku.model.ContactsBean;
import com.lanvolia.android.zhiku.model.FileBean;
import com.lanvolia.android.zhiku.model.OpenModuleBean;
import com.lanvolia.android.zhiku.model.PhotoBean;
import com.lanvolia.android.zhiku.model.UserBean;
import com.lanvolia.android.zhiku.mqtt.ZhiKuPushService;
import com.lanvolia.android.zhiku.service.GetCustomInfoTask;
import com.lanvolia.android.zhiku.service.ListenNetState;
import com.lanvolia.android.zhiku.service.ZhiKuService;
import com.lanvolia.android.zhiku.threads.CheckApp;
import com.lanvolia.android.zhiku.threads.ExitTask;
import com.lanvolia.android.zhiku.threads.ZKDownLoadPhotoTask;
import com.lanvolia.android.zhiku.transmitter.BaseTask;
import com.lanvolia.android.zhiku.transmitter.TaskManager;
import com.lanvolia.android.zhiku.utils.CommonUtils;
import com.lanvolia.android.zhiku.utils.UserUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class TabMainActivity extends TabActivity {

	/**
	 * Set in onCreate to the most recently created instance; QuitAppTask uses it as the context
	 * for the LoginActivity intent, so it must be assigned before any logout can run.
	 */
	public static TabMainActivity mInstance;
	
	public static final String SHOW_NEW_SOFTWARE = "Software";//显示新版本
	public static final String LOCK_SCREEN_RECIVER = "LOCK_SCREEN_RECIVER";//锁屏广播接收过滤器名称
	public static final String PHONE_CALL = "d";
	/**
	 * The four tab indices follow the order in which onCreate adds tabs A to D and also the child
	 * order of the RadioGroup, because switchActivity uses one index for both.
	 */
	public static final int TAB_MAIN_01_ID = 0;
	public static final int TAB_MAIN_02_ID = 1;
	public static final int TAB_MAIN_03_ID = 2;
	public static final int TAB_MAIN_04_ID = 3;
	
	Context mContext;
	CommonUtils commonUtils = new CommonUtils();//公共类
	UserUtil mUserUtil = AppContextData.getInstance().getUserUtilInstance();
	/**
	 * Last raw screen coordinates seen by mOnContactsTouch; they are overwritten on every touch
	 * event of the call overlay.
	 */
	int x = 0;
	int y = 0;
	TabHost tab;
	RadioGroup rg;
	private ActivityManager mActivityManager;
	private String mPackageName;
	private LockScreenRecevier mLockScreenRecevier;
	private UserBean mUserBean;//当前用户
	private Map<String, OpenModuleBean> mOpenModuleBean;
	private LinearLayout mGuideLL;
	public final String DATA_CACHE_FOR_REFRESH = "DATA_CACHE_FOR_REFRESH";
	int[] mNum;
	/**
	 * True while a ShowPhoneDialogTask is running; the RINGING branch sets it and the task's
	 * onPostExecute clears it, so repeated ringing callbacks start at most one lookup at a time.
	 */
	private boolean mCallPhoneSync = false;	//是否正在提醒
	/**
	 * Decides whether hang-up starts an OffPhoneTask. It is written from
	 * ShowPhoneDialogTask.doInBackground on a worker thread and read by the call listener on the
	 * main thread, hence volatile: true when the caller was already cached, false after a fresh
	 * network fetch or once OffPhoneTask has started.
	 */
	private volatile boolean mOffPhoneSync=true;//是否挂断电话
	String mSpaceName = "组织云盘";//组织云盘
	/**
	 * Position stored for other screens through setItemSpaceActPos and read back with
	 * getItemSpaceActPos; this class never uses it itself.
	 */
	int mItemSpaceActPos = 0;
	
	/**
	 * Read from the launching intent's "isFromMain" extra; when true, onCreate skips the initial
	 * lock-gesture check.
	 */
	private boolean isFromMain = false;//是否从主界面进来的

	private CompanyBean mCompany = null;//当前组织

	/**
	 * Set when a re-login or expiry dialog is shown so that further error responses handled by
	 * handleResultInfo do not stack more dialogs; only a cancel click resets it.
	 */
	public boolean isShowWarningDlg = false;

	/** 接打电话 **/
	WindowManager mWm = null;
	/**
	 * Shared by phoneAlertView, which replaces it with configured parameters, and by the touch
	 * listener, which moves the overlay by editing x and y in place.
	 */
	WindowManager.LayoutParams mParams = new WindowManager.LayoutParams();
	/**
	 * Static, so it is shared by every instance; each call to phoneAlertView replaces it with a
	 * newly inflated overlay.
	 */
	private static RelativeLayout mCallPhoneView = null;
	private ImageView mPhoneIv;
	private TextView mNameTv;
	private TextView mDepTv;
	/**
	 * Caller number captured in the RINGING state and read later by both ShowPhoneDialogTask and
	 * OffPhoneTask on their worker threads.
	 */
	private String phoneNumber = null;
	private PhoneReceiver mPhoneReceiver = null;
	private PhoneCallPhotoRecevier mPhoneCallPhotoRecevier = null;
	/**
	 * Counts guide taps. Starting at 1, taps with values 1, 2 and 3 show guide_b, guide_c and
	 * guide_d; the fourth tap (value 4) matches no case, exceeds 3, hides the guide and saves
	 * guide mode.
	 */
	private int mGuideNum = 1;


	// 当前Activity渲染函数
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The window feature must be requested before setContentView, or the platform throws.
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.tab_main);

		mContext = TabMainActivity.this;
		mInstance = TabMainActivity.this;
		// mUserBean must be set before logonSuccessInit, because loadPhoto reads its remote id.
		mUserBean = AppContextData.getInstance().getUserBeanInstance();
		// The index message list starts empty here; onStop and QuitAppTask write its contents to
		// the database later.
		AppContextData.getInstance().getIndexDataInstance().clear();	//清空消息列表

		logonSuccessInit();
		
		/** 接打电话提示 **/
		phoneAlertView();
		
		/** 注册广播接收器 **/
		if(mPhoneCallPhotoRecevier==null) {
			// The photo receiver writes into mPhoneIv, which phoneAlertView creates just above, so
			// the overlay has to exist before this registration.
			IntentFilter localIntentFilter = new IntentFilter("PHOTO_REFURBISH_VIEW");
			mPhoneCallPhotoRecevier = new PhoneCallPhotoRecevier();
			mContext.registerReceiver(mPhoneCallPhotoRecevier, localIntentFilter);
		}	
		
		/** 接打电话提示 **/	
		if(mPhoneReceiver==null) {
			// Both actions reach PhoneReceiver, but only the non-outgoing one makes it attach the
			// call-state listener.
			IntentFilter intentFilter = new IntentFilter();
			// 过滤固定格式，来电为：android.intent.action.PHONE_STATE
			intentFilter.addAction("android.intent.action.PHONE_STATE");
			// 外拨电话为：android.intent.action.NEW_OUTGOING_CALL
			intentFilter.addAction("android.intent.action.NEW_OUTGOING_CALL");
			mPhoneReceiver = new PhoneReceiver();
			mContext.registerReceiver(mPhoneReceiver, intentFilter);
		}
		
		// While guide mode is on, the guide layer is visible and tab switching is disabled by the
		// RadioGroup listener below.
		mGuideLL = (LinearLayout) findViewById(R.id.tab_main_guide_ll);
		if(AppContextData.getInstance().getUserUtilInstance().isGuideMode()) {
			mGuideLL.setVisibility(View.VISIBLE);
			mGuideLL.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// The background shown on a tap depends on the count before it is incremented,
					// so each tap advances one guide image.
					switch (mGuideNum) {
					case 0:
						mGuideLL.setBackgroundResource(R.drawable.guide_a);
						break;
					case 1:
						mGuideLL.setBackgroundResource(R.drawable.guide_b);
						break;
					case 2:
						mGuideLL.setBackgroundResource(R.drawable.guide_c);
						break;
					case 3:
						mGuideLL.setBackgroundResource(R.drawable.guide_d);
						break;
					default:
						break;
					}
					if(mGuideNum>3) {
						mGuideLL.setVisibility(View.GONE);
						// Hides the guide and persists the choice after the last image has been
						// shown.
						AppContextData.getInstance().getUserUtilInstance().saveGuideMode();
					}
					mGuideNum++;
				}
			});
		}else {
			mGuideLL.setVisibility(View.GONE);
		}
		
		
		tab = this.getTabHost();
		mActivityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
		mPackageName = getPackageName();
		mCompany = mUserBean.getCompanyBean();
		// Without a company bean, mOpenModuleBean stays null and no login report is sent.
		if(mCompany!=null) {
			mOpenModuleBean = mCompany.getOpenModuleHm();
			/** 登录上报 **/
			new LogonPostAsyncTask().execute(mCompany.getRemoteId());
		}
		/** 获取配置信息 **/
		new GetCustomInfoTask().execute();
		
		/** 注册屏幕接受者 **/
		if(mLockScreenRecevier==null) {
			// Any broadcast carrying LOCK_SCREEN_RECIVER, from anywhere in the app, triggers the
			// lock-gesture check.
			IntentFilter localIntentFilter = new IntentFilter(LOCK_SCREEN_RECIVER);
			mLockScreenRecevier = new LockScreenRecevier();
			mContext.registerReceiver(mLockScreenRecevier, localIntentFilter);
		}

		// Tabs are added in the order A, B, C, D, which fixes their indices at 0 to 3 for
		// switchActivity and the TAB_MAIN constants.
		tab.addTab(tab.newTabSpec("A")
				.setIndicator("A")
				.setContent(
						new Intent(mContext,TabMainInfoActivity.class)));//信息
		tab.addTab(tab.newTabSpec("B")
				.setIndicator("B")
				.setContent(
						new Intent(mContext,TabMainSpaceActivity.class)));//共享
		tab.addTab(tab.newTabSpec("C")
				.setIndicator("C")
				.setContent(
						new Intent(mContext,TabMainAppActivity.class)));//应用
		tab.addTab(tab.newTabSpec("D")
				.setIndicator("D")
				.setContent(
						new Intent(mContext,TabMainContactsActivity.class)));//接声
		rg = (RadioGroup) this.findViewById(R.id.rg);
		// Converts the checked radio id into a tab index and switches to that tab.
		rg.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// While guide mode is active, checked changes are ignored, so the tab and the
				// button styles stay as they were.
				if(!AppContextData.getInstance().getUserUtilInstance().isGuideMode()) {
					int idx = -1;
					if(checkedId == R.id.rb01) {
						idx = TAB_MAIN_01_ID;
					}else if(checkedId == R.id.rb02) {
						idx = TAB_MAIN_02_ID;
					}else if(checkedId == R.id.rb03) {
						idx = TAB_MAIN_03_ID;
					}else if(checkedId == R.id.rb04) {
						idx = TAB_MAIN_04_ID;
					}
	
					// When called from here the button is already checked, so setChecked inside
					// switchActivity does not fire this listener again.
					switchActivity(idx);
				}
			}

		});
		this.tab.setOnTabChangedListener(new OnTabChangeListener() {

			@Override
			public void onTabChanged(String tabId) {
			}
		});
		

		// Gives only the first button its focused icon and white text at startup; the other
		// buttons keep the styling set in the layout until switchActivity restyles them.
		RadioButton rbtn0 = (RadioButton) rg.getChildAt(0);
		rbtn0.setCompoundDrawablesWithIntrinsicBounds(
				null, 
				getResources().getDrawable(R.drawable.act_tabmain_info_focused), 
				null, 
				null);
		rbtn0.setTextColor(Color.parseColor("#FFFFFF"));
		
		/** 判断是否锁屏 **/
		isFromMain = getIntent().getBooleanExtra("isFromMain", false);
		// When not launched from the main screen, the lock gesture is checked as soon as the
		// activity is created.
		if(!isFromMain) {
			checkScreenLockGesture();	
		}
	}
	
	private void logonSuccessInit() {
		// Each service start has its own try block, so a failure in one is logged and the
		// remaining services still start.
		try {
			/** 启动zhiku_service **/
			Intent intentService = new Intent(this,ZhiKuService.class);
			startService(intentService);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		try {
			/** 开启监听网络状态的服务 **/
			Intent intentNet =  new Intent(this,ListenNetState.class);
			startService(intentNet);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		try {
			// The push service starts only when a non-empty MQTT host is configured.
			if (ConstData.getMqttHost() != null
					&& !ConstData.getMqttHost().equals("")) {
				CommonUtils.log("i", "topices", "准备启动推送服务");
				/** 启动MQTT服务 **/
				Intent mqttService = new Intent(mContext,
						ZhiKuPushService.class);
				startService(mqttService);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		loadPhoto();
	}
	
	/**
	 * 下载个人头像
	 */
	private void loadPhoto() {
		// Builds a one-element request for the signed-in user's photo, using the remote id both as
		// key and as photo id; the download runs asynchronously.
		List<PhotoBean> photos = new ArrayList<PhotoBean>();
		PhotoBean photoBean = new PhotoBean();
		photoBean.setKey(mUserBean.getRemoteId() + "");
		photoBean.setPhotoType(1);
		photoBean.setPhotoId(mUserBean.getRemoteId() + "");	//使用userid，确保刷新的是用户头像
		photos.add(photoBean);
		if (photos.size() > 0) {
			ZKDownLoadPhotoTask downLoadPhotoTask = new ZKDownLoadPhotoTask();
			downLoadPhotoTask.setPhotoType(1);
			downLoadPhotoTask.execute(photos);
		}
	}
	
	/**
	 * Masks the input into a shape with corner radius half its width: an opaque rounded rectangle
	 * is drawn first, then SRC_IN keeps source pixels only where that shape is. A 100x100 bitmap
	 * gets radius 50 and becomes a circle; the width is divided as an integer, so 101 also gives
	 * 50.
	 */
	public Bitmap getRoundedCornerBitmap(Bitmap bitmap) {
		Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Config.ARGB_8888);
		Canvas canvas = new Canvas(output);

		// Only the alpha of this colour matters, since SRC_IN replaces the colour with the source
		// bitmap's pixels.
		final int color = 0xff424242;
		final Paint paint = new Paint();
		final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
		final RectF rectF = new RectF(rect);
		final float roundPx = bitmap.getWidth()/2;

		paint.setAntiAlias(true);
		// Clears the output to fully transparent so pixels outside the rounded shape stay empty.
		canvas.drawARGB(0, 0, 0, 0);
		paint.setColor(color);
		canvas.drawRoundRect(rectF, roundPx, roundPx, paint);

		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, rect, rect, paint);

		return output;
	}
	
	private void phoneAlertView() {
		// Builds the caller-info overlay and attaches it to the window manager hidden; the call
		// listener later only toggles its visibility.
		mCallPhoneView = (RelativeLayout) LayoutInflater.from(this)
				.inflate(R.layout.phone_call_alert, null);
		mWm = (WindowManager) getApplicationContext().getSystemService(
				Context.WINDOW_SERVICE);
		mParams = new WindowManager.LayoutParams();
		mParams.width = LayoutParams.WRAP_CONTENT; // 定义布局的宽度
		mParams.height = LayoutParams.WRAP_CONTENT;// 定义布局的高度
		mParams.gravity = Gravity.TOP | Gravity.LEFT;
		// A phone-type window floats above other apps, so the card stays visible during a call.
		mParams.type = WindowManager.LayoutParams.TYPE_PHONE; // 电话的type 不需要获取焦点的话，就不能响应返回键，影响用户操作
		mParams.format = PixelFormat.RGBA_8888; // 定义图片格式
		// Not focusable and not touch-modal, so key events and touches outside the card still
		// reach whatever is underneath.
		mParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
				| WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL; // 这个flag的作用是不需要获取焦点，不然不能响应home键

		DisplayMetrics dm = new DisplayMetrics(); // 获取手机的分辨率
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        // The start position comes from commonUtils.getPhoneAlert, which is given the keys the
        // drag handler saves and fallbacks derived from the screen size; the x fallback is half
        // the screen height minus 180 dp.
        mParams.x=commonUtils.getPhoneAlert("phone_x", (dm.heightPixels/2-dip2px(180)));
        mParams.y=commonUtils.getPhoneAlert("phone_y", dm.widthPixels/2);

		mPhoneIv = (ImageView) mCallPhoneView.findViewById(R.id.phone_call_alert_photo_iv);
		mNameTv = (TextView) mCallPhoneView.findViewById(R.id.phone_call_alert_name_tv);
		mDepTv = (TextView) mCallPhoneView.findViewById(R.id.phone_call_alert_dep_tv);
		
		mCallPhoneView.setVisibility(View.INVISIBLE);
		mWm.addView(mCallPhoneView, mParams);
		mCallPhoneView.setOnTouchListener(mOnContactsTouch);
	}
	/**
	 * Converts dp to whole pixels with rounding: at density 2.0, 180 dp gives 360 + 0.5, truncated
	 * to 360; at density 1.5, 55 dp gives 82.5 + 0.5 = 83.
	 */
	public int dip2px(float dpValue) {
		final float scale = getResources().getDisplayMetrics().density;
		return (int) (dpValue * scale + 0.5f);
	}
	
	/**
	 * Drags the overlay so that its top-left corner stays 170 dp to the left and 55 dp above the
	 * finger; it returns true to consume every event, so the MOVE events keep arriving.
	 */
	private OnTouchListener mOnContactsTouch = new OnTouchListener() {
        int goX=170;
        int goY=55;
		@Override
			public boolean onTouch(View v, MotionEvent event) {
				int action = event.getAction();
				x = (int) event.getRawX();
				y = (int) event.getRawY();
				// mParams is updated on every event, but only ACTION_MOVE applies it to the
				// window, while ACTION_UP stores the final position for phoneAlertView to restore.
				mParams.x = x-dip2px(goX);
				mParams.y = y-dip2px(goY);
				// 更新悬浮控件位置
				switch (action) {
				case MotionEvent.ACTION_DOWN:
					break;
				case MotionEvent.ACTION_MOVE:
					// 更新浮动窗口位置参数
					mParams.x = x-dip2px(goX); // 相对于屏幕左上角的x坐标
					mParams.y = y-dip2px(goY); // 相对于屏幕左上角的y坐标
					mWm.updateViewLayout(mCallPhoneView, mParams); // 刷新
					break;
				case MotionEvent.ACTION_UP:
					commonUtils.savePhoneAlertXY(mParams.x, mParams.y);
					break;
				}
				return true;
			}
		};

	/**
	 * Expects an index from 0 to 3 that matches both the tab order and the RadioGroup child order.
	 * Each branch restyles all four buttons: the chosen one gets the choosed background, its
	 * focused icon and white text, and the rest get alpha_bg, their normal icon and grey #6a7074.
	 */
	public void switchActivity(int idx) {
		tab.setCurrentTab(idx);
		/** 设置按钮 **/
		RadioButton rb = (RadioButton) rg.getChildAt(idx);
		rb.setChecked(true);
		if(idx == 0) {
			RadioButton rbtn0 = (RadioButton) rg.getChildAt(0);
			rbtn0.setBackgroundResource(R.drawable.act_tabmain_item_choosed);
			rbtn0.setCompoundDrawablesWithIntrinsicBounds(
					null, 
					getResources().getDrawable(R.drawable.act_tabmain_info_focused), 
					null, 
					null);
			rbtn0.setTextColor(Color.parseColor("#FFFFFF"));
			
			RadioButton rbtn1 = (RadioButton) rg.getChildAt(1);
			rbtn1.setBackgroundResource(R.drawable.alpha_bg);
			rbtn1.setCompoundDrawablesWithIntrinsicBounds(
					null, 
					getResources().getDrawable(R.drawable.act_tabmain_space_normal), 
					null, 
					null);
			rbtn1.setTextColor(Color.parseColor("#6a7074"));
			
			RadioButton rbtn2 = (RadioButton) rg.getChildAt(2);
			rbtn2.setBackgroundResource(R.drawable.alpha_bg);
			rbtn2.setCompoundDrawablesWithIntrinsicBounds(
					null, 
					getResources().getDrawable(R.drawable.act_tabmain_app_normal), 
					null, 
					null);
			rbtn2.setTextColor(Color.parseColor("#6a7074"));
			
			RadioButton rbtn3 = (RadioButton) rg.getChildAt(3);
			rbtn3.setBackgroundResource(R.drawable.alpha_bg);
			rbtn3.setCompoundDrawablesWithIntrinsicBounds(
					null, 
					getResources().getDrawable(R.drawable.act_tabmain_contacts_normal), 
					null, 
					null);
			rbtn3.setTextColor(Color.parseColor("#6a7074"));
		}else if(idx == 1) {
			RadioButton rbtn0 = (RadioButton) rg.getChildAt(0);
			rbtn0.setBackgroundResource(R.drawable.alpha_bg);
			rbtn0.setCompoundDrawablesWithIntrinsicBounds(
					null, 
					getResources().getDrawable(R.drawable.act_tabmain_info_normal), 
					null, 
					null);
			rbtn0.setTextColor(Color.parseColor("#6a7074"));
			
			RadioButton rbtn1 = (RadioButton) rg.getChildAt(1);
			rbtn1.setBackgroundResource(R.drawable.act_tabmain_item_choosed);
			rbtn1.setCompoundDrawablesWithIntrinsicBounds(
					null, 
					getResources().getDrawable(R.drawable.act_tabmain_space_focused), 
					null, 
					null);
			rbtn1.setTextColor(Color.parseColor("#FFFFFF"));
			
			RadioButton rbtn2 = (RadioButton) rg.getChildAt(2);
			rbtn2.setBackgroundResource(R.drawable.alpha_bg);
			rbtn2.setCompoundDrawablesWithIntrinsicBounds(
					null, 
					getResources().getDrawable(R.drawable.act_tabmain_app_normal), 
					null, 
					null);
			rbtn2.setTextColor(Color.parseColor("#6a7074"));
			
			RadioButton rbtn3 = (RadioButton) rg.getChildAt(3);
			rbtn3.setBackgroundResource(R.drawable.alpha_bg);
			rbtn3.setCompoundDrawablesWithIntrinsicBounds(
					null, 
					getResources().getDrawable(R.drawable.act_tabmain_contacts_normal), 
					null, 
					null);
			rbtn3.setTextColor(Color.parseColor("#6a7074"));
		}else if(idx == 2) {
			RadioButton rbtn0 = (RadioButton) rg.getChildAt(0);
			rbtn0.setBackgroundResource(R.drawable.alpha_bg);
			rbtn0.setCompoundDrawablesWithIntrinsicBounds(
					null, 
					getResources().getDrawable(R.drawable.act_tabmain_info_normal), 
					null, 
					null);
			rbtn0.setTextColor(Color.parseColor("#6a7074"));
			
			RadioButton rbtn1 = (RadioButton) rg.getChildAt(1);
			rbtn1.setBackgroundResource(R.drawable.alpha_bg);
			rbtn1.setCompoundDrawablesWithIntrinsicBounds(
					null, 
					getResources().getDrawable(R.drawable.act_tabmain_space_normal), 
					null, 
					null);
			rbtn1.setTextColor(Color.parseColor("#6a7074"));
			
			RadioButton rbtn2 = (RadioButton) rg.getChildAt(2);
			rbtn2.setBackgroundResource(R.drawable.act_tabmain_item_choosed);
			rbtn2.setCompoundDrawablesWithIntrinsicBounds(
					null, 
					getResources().getDrawable(R.drawable.act_tabmain_app_focused), 
					null, 
					null);
			rbtn2.setTextColor(Color.parseColor("#FFFFFF"));
			
			RadioButton rbtn3 = (RadioButton) rg.getChildAt(3);
			rbtn3.setBackgroundResource(R.drawable.alpha_bg);
			rbtn3.setCompoundDrawablesWithIntrinsicBounds(
					null, 
					getResources().getDrawable(R.drawable.act_tabmain_contacts_normal), 
					null, 
					null);
			rbtn3.setTextColor(Color.parseColor("#6a7074"));
		}else if(idx == 3) {
			RadioButton rbtn0 = (RadioButton) rg.getChildAt(0);
			rbtn0.setBackgroundResource(R.drawable.alpha_bg);
			rbtn0.setCompoundDrawablesWithIntrinsicBounds(
					null, 
					getResources().getDrawable(R.drawable.act_tabmain_info_normal), 
					null, 
					null);
			rbtn0.setTextColor(Color.parseColor("#6a7074"));
			
			RadioButton rbtn1 = (RadioButton) rg.getChildAt(1);
			rbtn1.setBackgroundResource(R.drawable.alpha_bg);
			rbtn1.setCompoundDrawablesWithIntrinsicBounds(
					null, 
					getResources().getDrawable(R.drawable.act_tabmain_space_normal), 
					null, 
					null);
			rbtn1.setTextColor(Color.parseColor("#6a7074"));
			
			RadioButton rbtn2 = (RadioButton) rg.getChildAt(2);
			rbtn2.setBackgroundResource(R.drawable.alpha_bg);
			rbtn2.setCompoundDrawablesWithIntrinsicBounds(
					null, 
					getResources().getDrawable(R.drawable.act_tabmain_app_normal), 
					null, 
					null);
			rbtn2.setTextColor(Color.parseColor("#6a7074"));
			
			RadioButton rbtn3 = (RadioButton) rg.getChildAt(3);
			rbtn3.setBackgroundResource(R.drawable.act_tabmain_item_choosed);
			rbtn3.setCompoundDrawablesWithIntrinsicBounds(
					null, 
					getResources().getDrawable(R.drawable.act_tabmain_contacts_focused), 
					null, 
					null);
			rbtn3.setTextColor(Color.parseColor("#FFFFFF"));
		}
	}
	
	/**
	 * Simple keyed store kept for other screens: put takes contact lists, get returns an untyped
	 * Object that callers must cast.
	 */
	private Map<String, Object> data = new HashMap<String, Object>();  
	public void put(String key, List<ContactsBean> value) {  
	    data.put(key, value);  
	}  
	public Object get(String key) {  
	    return data.get(key);  
	}
	

	/**
	 * Returns the fixed space name set at field initialisation.
	 */
	private String getTitleStr() {
		return mSpaceName;
	}
	

	public void setItemSpaceActPos(int pos) {
		mItemSpaceActPos = pos;
	}
	public int getItemSpaceActPos() {
		return mItemSpaceActPos;
	}

	@Override
	protected void onResume() {
		super.onResume();
		CommonUtils.log("i", "TabMain==>onResume==>", "on resume 1");
		// Checks run in a fixed order: a pending lock first, then a notification launch after a
		// long absence, then a tab switch request, then the general background-time check.
		Intent intent = getIntent();
		if(intent != null) {
			// When a lock is already pending, the lock screen is shown again and no tab switch is
			// applied.
			if(ZhiKuService.isLockingFlag) {
				CommonUtils.log("i", "TabMain==>onResume==>", "on resume 1-1==ZhiKuService.isLockingFlag=true");
				checkScreenLockGesture();
				return;
			}
			CommonUtils.log("i", "TabMain==>onResume==>", "on resume 2==");
			// A value of -1, the default, means no tab switch was requested.
			int switchId = intent.getIntExtra("switchId", -1);
			boolean switchFromNotificationFlag = intent.getBooleanExtra("notificationFlag", false);
			if(switchFromNotificationFlag) {
				CommonUtils.log("i", "TabMain==>onResume==>", "on resume 3" + (new Date().getTime() - ZhiKuService.mZkbackTime));
				// Example: if the app went to the background 90 s ago, 90000 >= 60000 and the lock
				// check runs before any tab switch.
				if(!ZhiKuService.isLockingFlag&&new Date().getTime() - ZhiKuService.mZkbackTime >= 60 * 1000) {
					CommonUtils.log("i", "TabMain==>onResume==>", "on resume 4");
					checkScreenLockGesture();
					return;
				}
			}
			if (switchId != -1) {
				switchActivity(switchId);
			}
		}
		
		try {			
			// mZkbackTime is set by AppOnForeground when the app leaves the foreground; returning
			// after at least 60 s with isForeground false requires the gesture again, and
			// otherwise the app is marked as in the foreground.
			if(!ZhiKuService.isForeground&&new Date().getTime() - ZhiKuService.mZkbackTime>=60*1000&&!ZhiKuService.isLockingFlag) {
				CommonUtils.log("i", "TabMain==>onResume==>isHomeMode", "on resume 5");
				checkScreenLockGesture();
				return;
			}else {
				ZhiKuService.isForeground = true;
				CommonUtils.log("i", "-----------", "=========================前台运行" + (new Date().getTime() - ZhiKuService.mZkbackTime));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// Resets the extras so that a later resume without a new intent does not switch tabs
		// again; the early returns above skip this reset.
		intent.putExtra("switchId", -1);	//重置
		intent.putExtra("notificationFlag", false);		
	}
	
	@Override
	protected void onRestart() {
		super.onRestart();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		/** 保存显示对象 **/
		try {
			// The stored list is deleted and then rewritten from memory, so the database holds
			// exactly the current index list.
			MessageInfoDBHelper dbHelper = AppContextData.getInstance().getMessageInfoDBHelperInstance();
			dbHelper.deleteAllItems();
			dbHelper.updateItemsCommon(AppContextData.getInstance().getIndexDataInstance());
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// Foreground status is checked one second later in AppOnForeground, not here.
		new AppOnForeground().execute();
	}
	
	/**
	 * The one-second pause lets another activity of the app come to the front first, so moving
	 * between the app's own screens does not count as leaving the app.
	 */
	class AppOnForeground extends AsyncTask<String, String, String> {

		@Override
		protected String doInBackground(String... arg0) {
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			// Only when no app process is in the foreground is the background time recorded for
			// onResume's 60-second lock rule.
			if(!isAppOnForeground()) {
				ZhiKuService.isForeground = false;
				ZhiKuService.mZkbackTime = new Date().getTime();
				CommonUtils.log("i","onStop==================================","========================");
			}
			super.onPostExecute(result);
		}
	}
	
	/**
	 * Returns true only when a running process whose name equals the package name has importance
	 * 100, the platform's foreground value; a null process list or no such process gives false.
	 */
	private boolean isAppOnForeground() {
		boolean z = false;
		List<RunningAppProcessInfo> appProcesses = mActivityManager.getRunningAppProcesses();
		if (appProcesses != null) {
			Iterator<ActivityManager.RunningAppProcessInfo> iterator = appProcesses.iterator();
			ActivityManager.RunningAppProcessInfo appProcess;
			do {
				if (!iterator.hasNext()) {
					return z;
				}
				appProcess = iterator.next();
			} while (!appProcess.processName.equals(mPackageName) || appProcess.importance != 100);
			z = true;
		}
		return z;
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		CommonUtils.log("i", "onNewIntent==>isHomeMode============", "000000000000");
		if(intent != null) {
			int switchId = intent.getIntExtra("switchId", -1);
			// This reads the notification flag but ignores the value.
			intent.getBooleanExtra("notificationFlag", false);
			if (switchId != -1) {
				switchActivity(switchId);
			}else {
				CommonUtils.log("i", "zhikuservice==>", "intent == null777");
			}
		}
	}

	@Override
	protected void onDestroy() {
		
		/** 销毁操作 **/
		if(AppContextData.getInstance().getMyBoxDataInstance()!=null &&
				AppContextData.getInstance().getMyBoxDataInstance().size()>0) {
			// Clears the shared box cache before the activity goes away.
			AppContextData.getInstance().getMyBoxDataInstance().clear();
		}
		if(mLockScreenRecevier != null) {
			// Each receiver was registered once in onCreate, so each unregister here is guarded by
			// the matching null check.
			unregisterReceiver(mLockScreenRecevier);
		}
		//反注册来电广播接收者
		if (mPhoneReceiver != null) {
			mContext.unregisterReceiver(mPhoneReceiver);
		}
		
		//反注册来电头像广播接收者
		if (mPhoneCallPhotoRecevier != null) {
			mContext.unregisterReceiver(mPhoneCallPhotoRecevier);
		}
		
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (tm != null) {
			// Detaches the call listener from both telephony services, the default one and the one
			// looked up by "phone2", mirroring what PhoneReceiver attached.
			tm.listen(listener, PhoneStateListener.LISTEN_NONE);
		}
		TelephonyManager tm2 = (TelephonyManager) getSystemService("phone2");
		if (tm2 != null) {
			tm2.listen(listener, PhoneStateListener.LISTEN_NONE);
		}
		
		// mPhoneIv belongs to this instance's overlay, whose root is the view added in phoneAlertView.
		if (mWm != null && mPhoneIv != null) {
			mWm.removeView(mPhoneIv.getRootView());
		}
		
		ZhiKuService.isAppOnForeground(this);	//判断是否为前台程序		

		super.onDestroy();
		System.gc();
	}

	/**
	 * Receives the app's LOCK_SCREEN_RECIVER broadcast and runs the same lock check as startup and
	 * resume.
	 */
	public class LockScreenRecevier extends BroadcastReceiver {
		public LockScreenRecevier() {
		}

		@Override
		public void onReceive(Context paramContext, Intent paramIntent) {
			checkScreenLockGesture();
		}
	}

	private void checkScreenLockGesture() {
		// Marks the app as in the foreground first, so the background timer in onResume does not
		// trigger a second check.
		ZhiKuService.isForeground = true;
		ConfigBean configBean = mUserUtil.getConfigBeanByUserId(mUserBean.getRemoteId());
		// The lock activity opens only when the user's config holds a non-empty gesture; in that
		// case isLockingFlag is set, and this class only ever sets it to true.
		if (configBean.getLockScreenGesture() != null
				&& !configBean.getLockScreenGesture().equals("")) {
			ZhiKuService.isLockingFlag = true;
			Intent intentLock = new Intent(this,
					LockScreenCheckActivity.class);
			startActivity(intentLock);
		}
	}
	
	/**
	 * 退出当前登录账号
	 */
	public void logout(Context context) {
		if(context==null) {
			context = this;
		}
		final HyWarningDialog warningDialog = new HyWarningDialog(context, false);
		warningDialog.setTitle("退出登录");
		String warningMsg = "您真的要退出应用程序吗?";	
		TweetPublishManager tweetQueueTask = AppContextData.getInstance().getTweetQueueTaskInstance();
		if(tweetQueueTask.getAddTweets().size()>0) {
			warningMsg = "发布队列中还有进行中的任务，退出程序将全部丢失，您真的要注销应用程序吗?";
		}
		warningDialog.setMessage(warningMsg);
		warningDialog.getSureBtn().setText("退出");
		warningDialog.getCancelBtn().setText("取消");
		warningDialog.show();
		warningDialog.setSureClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				warningDialog.dismiss();
				new QuitAppTask().execute(1);
			}
		});
		warningDialog.setCancelClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				warningDialog.dismiss();
			}
		});
	}
	
	/**
	 * 退出程序
	 */
	public void quitZhikuApp(Context context) {
		if(context==null) {
			context = this;
		}
		final HyWarningDialog warningDialog = new HyWarningDialog(context, false);
		warningDialog.setTitle("关闭");
		String warningMsg = "关闭后你将不会收到新的消息";	
		warningDialog.setMessage(warningMsg);
		warningDialog.getSureBtn().setText("关闭");
		warningDialog.getCancelBtn().setText("取消");
		warningDialog.show();
		warningDialog.setSureClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				warningDialog.dismiss();
				new QuitAppTask().execute(3);
			}
		});
		warningDialog.setCancelClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				warningDialog.dismiss();
			}
		});
	}
	
	/**
	 * 处理返回数据
	 * @param result
	 */
	public void handleResultInfo(Context context,String result,int responseCode) {
		try {
			switch(responseCode) {
				case 4003:
					if(!isShowWarningDlg) {
						reLoginApp(context,true,"帐号不存在或密码错误");
					}
					break;
				case 4004:
					if(!isShowWarningDlg) {
						reLoginApp(context,true,"帐号不存在或密码错误");
					}
					break;
				case 4005:
					if(!isShowWarningDlg) {
						reLoginApp(context,true,result);
					}
					break;
				case 4009:
					if(!isShowWarningDlg) {
						reLoginApp4Expire(context,result);
					}
					break;
				case 4010:
					if(!isShowWarningDlg) {
						reLoginApp(context,true,result);
					}
					break;
				default:
					if(!ListenNetState.haveInternet()) {
						Toast.makeText(context, "网络连接失败，请检查网络设置", Toast.LENGTH_SHORT).show();
					}else {						
						Toast.makeText(context, result, Toast.LENGTH_SHORT).show();
					}
					break;			
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * The dialog shows the company's service QQ, phone and mail with the expiry text; with cancel
	 * hidden and back-dismiss disabled, its only exit is the confirm button, which logs out with
	 * type 1.
	 */
	private void reLoginApp4Expire(Context context,String expireInfo) {			
		if(context==null) {
			context = this;
		}
		isShowWarningDlg = true;
		CompanyBean companyBean = mUserBean.getCompanyBean();
		final HyWarningDialog warningDialog = new HyWarningDialog(context, expireInfo,
				companyBean.getServiceQQ(),companyBean.getServicePhone(),companyBean.getServiceMail());
		warningDialog.setTitle("温馨提示");
		warningDialog.getSureBtn().setText("确定");
		warningDialog.getCancelBtn().setVisibility(View.GONE);
		warningDialog.setCancelable(false);
		warningDialog.show();
		warningDialog.setSureClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				warningDialog.dismiss();
				new QuitAppTask().execute(1);
			}
		});
		warningDialog.setCancelClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				isShowWarningDlg = false;
				warningDialog.dismiss();
			}
		});
	}
	
	/**
	 * With isForceExit true, as every caller here passes, the cancel button is hidden and the
	 * dialog cannot be dismissed, so the user must confirm the logout.
	 */
	private void reLoginApp(Context context,boolean isForceExit,String msg) {
		if(context==null) {
			context = this;
		}
		isShowWarningDlg = true;
		final HyWarningDialog warningDialog = new HyWarningDialog(context, false);
		warningDialog.setTitle("提示");
		String warningMsg = msg;
		warningDialog.setMessage(warningMsg);
		warningDialog.getSureBtn().setText("确定");
		Button cancleBtn = warningDialog.getCancelBtn();
		cancleBtn.setText("取消");
		if(isForceExit) {
			cancleBtn.setVisibility(View.GONE);
			warningDialog.setCancelable(false);
		}
		warningDialog.show();
		warningDialog.setSureClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				warningDialog.dismiss();
				new QuitAppTask().execute(1);
			}
		});
		warningDialog.setCancelClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				isShowWarningDlg = false;
				warningDialog.dismiss();
			}
		});
	}
	
	/**
	 * 退出注销处理
	 */
	private class QuitAppTask extends AsyncTask<Integer, String, String> {
		TweetPublishManager tweetQueueTask = null;
		int type = 0;
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			tweetQueueTask = AppContextData.getInstance().getTweetQueueTaskInstance();		
			// Suppresses the update-check dialog so it cannot appear during shutdown.
			CheckApp.mNoShow = true; //屏蔽检查更新对话框
		}

		@Override
		protected String doInBackground(Integer... params) {
			type = params[0];
			// Pending tweet publishes are cancelled before anything is saved, so they are not
			// kept.
			tweetQueueTask.cancelAllPublish();
			/** 保存任务列表 **/
			if(!ZhiKuService.isSavingTaskDB) {
				ZhiKuService.checkDBFile();
				TaskDBHelper taskDBHelper = AppContextData.getInstance().getTaskDBHelperInstance();
				taskDBHelper.updateAllTasks(false);
			}
			
			/** 保存显示对象 **/
			MessageInfoDBHelper dbHelper = AppContextData.getInstance().getMessageInfoDBHelperInstance();
			// The index list is persisted here, before onPostExecute clears it from memory.
			dbHelper.deleteAllItems();
			dbHelper.updateItemsCommon(AppContextData.getInstance().getIndexDataInstance());
			
			/** 清空私有云缓存数据 **/
			if(AppContextData.getInstance().getMyBoxDataInstance()!=null &&
					AppContextData.getInstance().getMyBoxDataInstance().size()>0) {
				AppContextData.getInstance().getMyBoxDataInstance().clear();
			}
			return null;
		}
	
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// Transfers and publishes are paused before the services stop, then the in-memory
			// index list is emptied.
			puasedAllTask();
			stopZhiKuService();
			AppContextData.getInstance().getIndexDataInstance().clear();
			if(type==0) {
				mUserUtil.saveLogonTmpInfo(mUserBean.getAccount(),mUserBean.getPassWord(),
						mUserBean.getCompanyBean().getRemoteId(), false,false);	
				new ExitTask().execute();
			}else if(type==1||type==2) {
				mUserUtil.saveCompanyListInfo(null);
				mUserUtil.saveUserInfo(null);
				// Keeps the account but stores an empty password, so the login screen shows the
				// account without signing in automatically.
				mUserUtil.saveLogonTmpInfo(mUserBean.getAccount(), "", 0, true, false);
				finishActs();
				// Resets shared state in memory so a following login does not see the previous
				// user's circle or remote id.
				TabMainInfoActivity.mCircleId = "1";
				mUserBean.setRemoteId(0);
				Intent intentLogin = new Intent(TabMainActivity.mInstance,LoginActivity.class);
				startActivity(intentLogin);
				finish();
			}else if(type==3) {
				new ExitTask().execute();
			}
		}
	}
	
	/**
	 * finish所有Activity
	 */
	public void finishActs() {
		if(MainMyBoxActivity.mInstance!=null) {
			MainMyBoxActivity.mInstance.finish();
		}
		if(PreviewFileActivity.mInstance!=null) {
			PreviewFileActivity.mInstance.finish();
		}	
		if(SearchFilesActivity.mInstance!=null) {
			SearchFilesActivity.mInstance.finish();
		}
		if(TabMainMoreActivity.mInstance!=null) {
			TabMainMoreActivity.mInstance.finish();
		}
		if(SpaceDiskActivity.mInstance!=null) {
			SpaceDiskActivity.mInstance.finish();
		}
		if(MainOthersShareActivity.mInstance!=null) {
			MainOthersShareActivity.mInstance.finish();
		}
		if(ViewOthersShareFileActivity.mInstance!=null) {
			ViewOthersShareFileActivity.mInstance.finish();
		}
		if(MessageInfoActivity.mInstance!=null) {
			MessageInfoActivity.mInstance.finish();
		}
		if(MainTalkInfoActivity.mInstance!=null) {
			MainTalkInfoActivity.mInstance.finish();
		}
		if(TalkDetailActivity.mInstance!=null) {
			TalkDetailActivity.mInstance.finish();
		}		
		if(MessageDetailActivity.mInstance!=null) {
			MessageDetailActivity.mInstance.finish();
		}	
		if(AppDetailActivity.mInstance!=null) {
			AppDetailActivity.mInstance.finish();
		}
		if(MainAppCenterActivity.mInstance!=null) {
			MainAppCenterActivity.mInstance.finish();
		}
		if(MainAnnouncementActivity.mInstance!=null) {
			MainAnnouncementActivity.mInstance.finish();
		}
		if(MainMembersActivity.mInstance!=null) {
			MainMembersActivity.mInstance.finish();
		}
		if(AnnounceInfoActivity.mInstance!=null) {
			AnnounceInfoActivity.mInstance.finish();
		}
		if(MembersSearchActivity.mInstance!=null) {
			MembersSearchActivity.mInstance.finish();
		}
		if(ContactsSettingActivity.mInstance!=null) {
			ContactsSettingActivity.mInstance.finish();
		}
		if(ContactsSettingViewActivity.mInstance!=null) {
			ContactsSettingViewActivity.mInstance.finish();
		}
		if(SettingActivity.mInstance!=null) {
			SettingActivity.mInstance.finish();
		}
		if(TabMainFlowAppActivity.mInstance!=null) {
			TabMainFlowAppActivity.mInstance.finish();
		}
		if(FormDetailActivity.mInstance!=null) {
			FormDetailActivity.mInstance.finish();
		}
	}
	
	/**
	 * 取消所有传输任务
	 */
	public void cancelAllTask() {
		TaskManager mTaskManager = AppContextData.getInstance().getTaskManagerInstance();
		List<BaseTask> tasks = mTaskManager.getAllTask();
		if(tasks!=null&&tasks.size()>0) {
			for (int i = 0; i < tasks.size(); i++) {
				BaseTask task = tasks.get(i);
				if(task!=null) {
					FileBean fileBean = task.getFileBean();
					// Removes each task by its file's remote id. A download whose local file
					// length differs from the expected size has its file deleted.
					mTaskManager.removeTaskById(fileBean.getRemoteId());
					if (task.isDownloadTask()) {
						String localFilePath = fileBean.getLocalPath(); 
						if(localFilePath!=null && !localFilePath.equals("")){
							File file = new File(localFilePath);
							if(file.exists() && file.length()!= fileBean.getSize()){
								file.delete();
							}
						}
					}
				}
			}
		}
	}

	/**
	 * 暂停所有传输任务
	 */
	public void puasedAllTask() {
		// Transfer tasks are paused outside the try block, so an exception from the message or
		// discussion managers cannot stop them from pausing.
		TaskManager mTaskManager = AppContextData.getInstance().getTaskManagerInstance();
		mTaskManager.puasedAllTasks();
		try {
			MessageSendManager msgManager = AppContextData.getInstance().getMessageSendManagerInstance();
			msgManager.pauseAllPublish();
			DiscussionSendManager talkManager = AppContextData.getInstance().getDiscussionSendManagerInstance();
			talkManager.pauseAllPublish();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 退到后台
	 */
	public void homeEvent() {
		// Opens the launcher home screen, putting the app in the background without finishing any
		// activity.
		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.addCategory(Intent.CATEGORY_HOME);
		startActivity(intent);		
	}
	
	public void stopZhiKuService() {
		/** 关闭zhiku_service **/
		Intent intentZhikuService = new Intent(this, ZhiKuService.class);
		mContext.stopService(intentZhikuService);
		/** 关闭mqtt_service **/		
		try {
			Intent intentMQTTService = new Intent(this,ZhiKuPushService.class);
			mContext.stopService(intentMQTTService);
		} catch (Exception e) {}
	}
	
	/**
	 * Runs after a call ends and refreshes the cached contact for phoneNumber: a cached contact is
	 * re-fetched and updated, or deleted when the fetch does not return "success", and an uncached
	 * one is added after a successful fetch.
	 */
	class OffPhoneTask extends AsyncTask<String, String, String> {
		PhoneCallApi phoneCallApi = new PhoneCallApi();
		PhoneCallDBHelper phoneCallDBHelper = new PhoneCallDBHelper(AppContextData.getInstance().getApplicationContext());
		UserBean userBean = null;

		@Override
		protected void onPreExecute() {
			CommonUtils.log("i","phone","电话挂断后获取数据");
			// Clears the flag so later hang-ups do not start another refresh until a ringing
			// lookup finds a cached contact again.
			mOffPhoneSync=false;
			super.onPreExecute();
		}
		
		@Override
		protected String doInBackground(String... params) {
			try {
				// Waits five seconds after hang-up before any lookup.
				Thread.sleep(5000);
			} catch (InterruptedException e) { e.printStackTrace(); }

			CompanyBean companyBean = mUserBean.getCompanyBean();
			/** 查数据库 **/
			userBean = phoneCallDBHelper.findUserBeanByPhone(phoneNumber, companyBean.getRemoteId() + "");
			if (userBean != null) {
				/** 查网络 **/
				if (phoneCallApi.getUserInfo(phoneNumber).equals("success")) {
					userBean = phoneCallApi.getUserBean();
					userBean.setCompanyBean(companyBean);					
					/** 更新数据库 **/
					phoneCallDBHelper.updateUser(userBean);
				}else {
					/** 删除数据库 **/
					phoneCallDBHelper.deleteUserById(phoneNumber, companyBean.getRemoteId() + "");
				}
			}else {
				/** 查网络 **/
				if (phoneCallApi.getUserInfo(phoneNumber).equals("success")) {
					userBean = phoneCallApi.getUserBean();
					userBean.setCompanyBean(companyBean);
					/** 插入数据库 **/
					phoneCallDBHelper.addUser(userBean);
				}
			}

			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
		}
	}
	
	/**
	 * Looks up the ringing number, database first and network second, and returns "success" only
	 * when a contact was found; an empty result leaves the overlay hidden.
	 */
	class ShowPhoneDialogTask extends AsyncTask<String, String, String> {
		PhoneCallApi phoneCallApi = new PhoneCallApi();
		PhoneCallDBHelper phoneCallDBHelper = new PhoneCallDBHelper(AppContextData.getInstance().getApplicationContext());
		UserBean userBean = null;

		@Override
		protected String doInBackground(String... params) {
			CompanyBean companyBean = mUserBean.getCompanyBean();
			/** 查数据库 **/
			userBean = phoneCallDBHelper.findUserBeanByPhone(phoneNumber, companyBean.getRemoteId() + "");
			if (userBean == null) {
				CommonUtils.log("i","phone","电话正在进行中获取数据");
				/** 查网络 **/
				if (phoneCallApi.getUserInfo(phoneNumber).equals("success")) {
					userBean = phoneCallApi.getUserBean();
					userBean.setCompanyBean(companyBean);
					/** 插入数据库 **/
					phoneCallDBHelper.addUser(userBean);
					// A freshly fetched contact needs no refresh after hang-up, so the flag is
					// cleared.
					mOffPhoneSync=false;
				}else {
					return "";
				}
			}else {
				// A cached contact may be out of date, so hang-up is allowed to refresh it.
				mOffPhoneSync=true;
			}

			return "success";
		}

		@Override
		protected void onPostExecute(String result) {
			if(result.equals("success")) {
				showPhoneDialog(userBean);
			}
			// Cleared after every lookup, whatever the result, so the next ringing state can start
			// another.
			mCallPhoneSync = false;
			super.onPostExecute(result);
		}
	}
	
	/**
	 * Starts the photo download and shows the name and department at once; the photo arrives later
	 * through PhoneCallPhotoRecevier.
	 */
	private void showPhoneDialog(UserBean userBean) {
        loadPhoto(userBean);
        mNameTv.setText(userBean.getName());
        mDepTv.setText(userBean.getDepartment());
        mCallPhoneView.setVisibility(View.VISIBLE);
	}
	
	/**
	 * The owner tag "call_phone" plus the user's own remote id is what PhoneCallPhotoRecevier
	 * checks before it accepts a downloaded photo for the overlay; here the photo id is the
	 * caller's photo id, not a remote id.
	 */
	private void loadPhoto(UserBean userBean) {
		List<PhotoBean> photos = new ArrayList<PhotoBean>();
		PhotoBean mPhotoBean = new PhotoBean();
		mPhotoBean.setKey(userBean.getRemoteId() + "");
		mPhotoBean.setPhotoType(1);
		mPhotoBean.setExtType("png");
		mPhotoBean.setPhotoId(userBean.getPhotoId());
		photos.add(mPhotoBean);
		if (photos.size() > 0) {
			ZKDownLoadPhotoTask downLoadPhotoTask = new ZKDownLoadPhotoTask();
			downLoadPhotoTask.setmTempOwner("call_phone" +mUserBean.getRemoteId());
			downLoadPhotoTask.setPhotoType(1);
			downLoadPhotoTask.execute(photos);
		}
	}
	
	public class PhoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context arg0, Intent intent) {
			// Any broadcast other than an outgoing call attaches the shared listener to both
			// telephony services; the same listener object is passed on each broadcast.
			if (!intent.getAction().equals(Intent.ACTION_NEW_OUTGOING_CALL)) {
				// 获取手机通讯服务
				TelephonyManager tm = (TelephonyManager) arg0
						.getSystemService(Context.TELEPHONY_SERVICE);		
				if (tm != null) {
					// 注册一个电话监听器
					// 监听电话状态
					tm.listen(listener, PhoneStateListener.LISTEN_CALL_STATE);
				}
				
				TelephonyManager tm2 = (TelephonyManager) arg0.getSystemService("phone2");
				if (tm2 != null) {
					tm2.listen(listener, PhoneStateListener.LISTEN_CALL_STATE);
				}
			}
		}
	}
	 
	// 定义一个内部的电话监听器
	PhoneStateListener listener = new PhoneStateListener() {
		// Reacts to call states: IDLE may start the hang-up refresh and always hides the overlay,
		// OFFHOOK only prints, and RINGING stores the number and starts at most one caller lookup.
		@Override
		public void onCallStateChanged(int state, String incomingNumber) {
			super.onCallStateChanged(state, incomingNumber);
			switch (state) {
			// 挂断
			case TelephonyManager.CALL_STATE_IDLE:
				System.out.println("挂断");
				// The refresh needs the flag, a non-empty number and call alerts enabled in
				// commonUtils.
				if (mOffPhoneSync&&phoneNumber != null && !phoneNumber.equals("")&&commonUtils.getCallPhoneAlert()) {
					CommonUtils.log("i","电话挂断","5秒钟后重新获取数据");
					new OffPhoneTask().execute();
				}				
				// 隐藏
				mCallPhoneView.setVisibility(View.INVISIBLE);
				break;
			// 摘机
			case TelephonyManager.CALL_STATE_OFFHOOK:
				System.out.println("接听");
				break;
			// 响铃 并且引用的是当前类的phonenumber
			case TelephonyManager.CALL_STATE_RINGING:
				System.out.println("响铃:来电号码==" + incomingNumber);
				phoneNumber = incomingNumber;
				if (phoneNumber != null && !phoneNumber.equals("")&&commonUtils.getCallPhoneAlert()) {
					if(!mCallPhoneSync){
						mCallPhoneSync=true;
						new ShowPhoneDialogTask().execute();
					}
				}
				break;
			}
		}
	};
	
	/**
	 * Sets the overlay photo, rounded by getRoundedCornerBitmap, only while call alerts are
	 * enabled. The downloaded bitmap is used only when the owner matches this user's call-phone
	 * tag, photo_type is 1 and ZKDownLoadPhotoTask.mPhotoHm holds a bitmap under obj_key; every
	 * other case shows default_header.
	 */
	public class PhoneCallPhotoRecevier extends BroadcastReceiver {
		@Override
		public void onReceive(Context paramContext, Intent intent) {
			if (commonUtils.getCallPhoneAlert()) {
				Bundle bundle = intent.getExtras();
				if (bundle == null) {
					Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.default_header);
					mPhoneIv.setBackgroundDrawable(new BitmapDrawable(getRoundedCornerBitmap(bitmap)));
				} else {
					String owner = bundle.getString("owner");
					if (owner != null && owner.equals("call_phone" + mUserBean.getRemoteId())) {
						int photoType = bundle.getInt("photo_type");
						if (photoType != 1) {
							Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.default_header);
							mPhoneIv.setBackgroundDrawable(new BitmapDrawable(getRoundedCornerBitmap(bitmap)));
						}else {
							String objkey = bundle.getString("obj_key");
							PhotoBean photo = ZKDownLoadPhotoTask.mPhotoHm.get(objkey);
							if (photo != null) {
								Bitmap srcBitmap = photo.getPhotoBitmap();
								if (srcBitmap != null) {
									mPhoneIv.setBackgroundDrawable(new BitmapDrawable(getRoundedCornerBitmap(srcBitmap)));
								}else {
									Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.default_header);
									mPhoneIv.setBackgroundDrawable(new BitmapDrawable(getRoundedCornerBitmap(bitmap)));
								}
							}else {
								Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.default_header);
								mPhoneIv.setBackgroundDrawable(new BitmapDrawable(getRoundedCornerBitmap(bitmap)));
							}
						}
					}else {
						Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.default_header);
						mPhoneIv.setBackgroundDrawable(new BitmapDrawable(getRoundedCornerBitmap(bitmap)));
					}
				}
			}
		}
	}
	
	/**
	 * 登录上报
	 */
	private class LogonPostAsyncTask extends AsyncTask<Integer, String, String> {
		UserInfoApi userInfoApi = null;
			
		@Override
		protected void onPreExecute() {  
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(Integer... params) {
			userInfoApi = new UserInfoApi();
			return userInfoApi.longinPost(params[0]);
		}

		@Override
		protected void onPostExecute(String result) { 	
			if(result.equals("success")) {
				CommonUtils.log("i", "LogonPostAsyncTask===>", "login report add successed");
			}else {
				CommonUtils.log("i", "LogonPostAsyncTask===>", "login report add failed");
			}
			super.onPostExecute(result);
		}
		
	}
}
