/*
 * Hosts a two-tab screen: TweetMsgFragment as "Tab1" and TweetNoticeFragment as "Tab2". Each tab
 * is paired with a ViewPager page through the handlers in CommonFragmentActivity. The LoadCircles
 * task fetches the user's circles, puts a synthetic circle with id "1" in front of them, and fills
 * the static mCircles list and the parallel mCircleNames array. The picker dialog built from that
 * array writes the chosen id into the static TabMainInfoActivity.mCircleId and broadcasts
 * "SEND_TWEET_SUCCESS" so listeners reload. onCreate must run initView before starting the load,
 * and must set up the TabHost before the ViewPager. onResume may hand control to the lock-screen
 * activity based on static ZhiKuService timing flags.
 */
package com.lanvolia.android.zhiku.activity.homepage;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvolia.android.zhiku.AppContextData;
import com.lanvolia.android.zhiku.ConstData;
import com.lanvolia.android.zhiku.R;
import com.lanvolia.android.zhiku.activity.TabMainActivity;
import com.lanvolia.android.zhiku.activity.common.CommonFragmentActivity;
import com.lanvolia.android.zhiku.activity.common.PagerAdapter;
import com.lanvolia.android.zhiku.activity.index.TabMainInfoActivity;
import com.lanvolia.android.zhiku.activity.more.LockScreenCheckActivity;
import com.lanvolia.android.zhiku.activity.sendtweet.SendTweetActivity;
import com.lanvolia.android.zhiku.api.CircleApi;
import com.lanvolia.android.zhiku.dialog.WaitingDialog;
import com.lanvolia.android.zhiku.json.FcommonJson;
import com.lanvolia.android.zhiku.model.CircleBean;
import com.lanvolia.android.zhiku.model.CompanyBean;
import com.lanvolia.android.zhiku.model.ConfigBean;
import com.lanvolia.android.zhiku.model.CustomInfoBean;
import com.lanvolia.android.zhiku.model.OpenModuleBean;
import com.lanvolia.android.zhiku.model.PermissionBean;
import com.lanvolia.android.zhiku.model.UserBean;
import com.lanvolia.android.zhiku.service.ListenNetState;
import com.lanvolia.android.zhiku.service.ZhiKuService;
import com.lanvolia.android.zhiku.utils.CommonUtils;
import com.lanvolia.android.zhiku.utils.UserUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public class TabMainHomePageActivity extends CommonFragmentActivity{
	
	private Button mBackBtn;
	/**
	 * Set to the newest instance in each onCreate, so static callers reach the most recently
	 * created screen.
	 */
	public static TabMainHomePageActivity mInstance;
	public static final String CIRCLE_REFRESH = "CIRCLE_REFRESH";
	public static final String REMOVE_CIRCLE = "REMOVE_CIRCLE";
	/**
	 * Sent as "type" in broadcasts and SendTweetActivity extras. This class only ever assigns 0,
	 * so the mShowType == 1 branch in getBuilder is reached only if another value is set
	 * elsewhere.
	 */
	private int mShowType = 0;
	private TextView mTitle;
	private RelativeLayout mTitleLeftRl;
	private Button mSendBtn;
	/**
	 * After a successful load, index 0 holds the synthetic id "1" circle and index i+1 holds
	 * server circle i. Positions therefore match mCircleNames and the dialog's `which` index.
	 */
	public static List<CircleBean> mCircles = new ArrayList<CircleBean>();
	/**
	 * Stays null until a load returns at least one circle.
	 */
	private String[] mCircleNames = null;
	private UserBean mUserBean;
	public static final String CLEAR_TWEET_SUCCESS = "CLEAR_TWEET_SUCCESS";
	public static final String TWEET_PRAISE_SUCCESS = "TWEET_PRAISE_SUCCESS";
	public static final String TWEET_COLLECT_SUCCESS = "TWEET_COLLECT_SUCCESS";
	public static final String TWEET_DELETE_SUCCESS = "TWEET_DELETE_SUCCESS";
	/**
	 * Circle id that onPageSelected last broadcast for. It starts at "1" to match the synthetic
	 * entry, so no broadcast is sent until the selected circle differs.
	 */
	private String mTempCircleId = "1";
	private Map<String,OpenModuleBean> mOpenModuleBean;
	/**
	 * Tab index selected at the end of onCreate. Nothing in this class changes it from 0.
	 */
	private int mCurrentPos = 0;
	private RemoteCircleRecevier mRemoteCircleRecevier = null;
	private CompanyBean mCompany = null;
	WaitingDialog mDlg = null;
	private RefreshTweetRecevier mRefreshTweetRecevier = null;
	private TabTitleRefreshRecevier mTabTitleRefreshRecevier = null;

	private View mTriIcon;
	
	/**
	 * The title, the left title area and the triangle icon share this listener, so tapping any of
	 * them reloads the circles and then opens the picker.
	 */
	private View.OnClickListener onClick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.title:
			case R.id.act_tweet_title_left_rl:
			case R.id.tri_icon:
				onClicks();
				break;
			}
		}
		
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView; Android rejects the request
		// once content has been added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.act_tweet_tab_container);
		mInstance = this;

		mUserBean = AppContextData.getInstance().getUserBeanInstance();
		// If there is no company, mOpenModuleBean stays null and the first load below uses type 0.
		mCompany = mUserBean.getCompanyBean();
		if(mCompany != null){
			mOpenModuleBean = mCompany.getOpenModuleHm();
		}
		
		
		// The fields are new for each instance, so each onCreate registers these receivers once;
		// onDestroy unregisters them.
		if(mRefreshTweetRecevier == null){
			IntentFilter filter = new IntentFilter();
			filter.addAction(CIRCLE_REFRESH);
			mRefreshTweetRecevier = new RefreshTweetRecevier();
			registerReceiver(mRefreshTweetRecevier, filter);
		}
		if(mTabTitleRefreshRecevier ==null){
			// Only the label of the first tab reacts to this action, through refreshTabItemName.
			IntentFilter filter = new IntentFilter("BROADCAST_CUSTOM_REFRESH_RESULT");
			mTabTitleRefreshRecevier = new TabTitleRefreshRecevier();
			registerReceiver(mTabTitleRefreshRecevier, filter);
		}
		
		
		// Empties the static list left over from any earlier instance, so no stale circles are
		// seen before the load finishes.
		mCircles.clear();
		
		mTitle = (TextView) findViewById(R.id.title);
		mTriIcon  = findViewById(R.id.tri_icon);
		mTitleLeftRl = (RelativeLayout)findViewById(R.id.act_tweet_title_left_rl);
		
		mBackBtn = (Button) findViewById(R.id.act_commont_top_back_btn);
		mBackBtn.setOnClickListener(new View.OnClickListener() {
					
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		// Must run before LoadCircles can finish and before any page callback, because those paths
		// use mSendBtn, which initView looks up.
		initView();
		// Requests type 2 when the company has the "group_space" module, otherwise type 0. The
		// second argument 0 means the picker is not shown after this load.
		if(mOpenModuleBean != null && mOpenModuleBean.containsKey("group_space")){
			new LoadCircles().execute(2,0);
		}else{
			new LoadCircles().execute(0,0);
		}
		
		
		// Restores the selected tab from the "tab" key written in onSaveInstanceState.
		initialiseTabHost(savedInstanceState);
		if (savedInstanceState != null) {
			if (mTabHost != null) {
				mTabHost.setCurrentTabByTag(savedInstanceState.getString("tab")); 
			}
		}else{
			CommonUtils.log("i", "CommonFragmentActivity", "savedInstanceState == null");
		}
		
		intialiseViewPager();
		((RelativeLayout)findViewById(R.id.tabact_main_topbar_rl)).setVisibility(View.GONE);
		CommonUtils.log("i", "TabMainHomePageActivity", "setCurrentTab"+mCurrentPos);
		// Runs after the restore above, so the tab at mCurrentPos (0) is the one finally shown.
		mTabHost.setCurrentTab(mCurrentPos);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putString("tab", mTabHost.getCurrentTabTag()); //save the tab selected
	    super.onSaveInstanceState(outState);
	}

	
	/**
	 * Initialise ViewPager
	 */
	private void intialiseViewPager() {
		// Page order matches the tab order Tab1/Tab2, so a page index equals a tab index.
		// onPageSelected relies on page 1 being a TweetNoticeFragment when it casts.
		List<Fragment> fragments = new Vector<Fragment>();
		fragments.add(Fragment.instantiate(this,
				TweetMsgFragment.class.getName()));
		fragments.add(Fragment.instantiate(this,
				TweetNoticeFragment.class.getName()));

		this.mPagerAdapter = new PagerAdapter(
				super.getSupportFragmentManager(), fragments);
		this.mViewPager = (ViewPager) super.findViewById(R.id.viewpager);
		this.mViewPager.setAdapter(this.mPagerAdapter);
		// Page changes reach this activity's onPageSelected override below.
		this.mViewPager.setOnPageChangeListener(this);

	}

	/**
	 * Initialise the Tab Host
	 */
	private void initialiseTabHost(Bundle args) {
	    
		CustomInfoBean customInfo = AppContextData.getInstance().getCustomInfoBeanInstance();
	    
		// A TabHost found by android.R.id.tabhost outside a TabActivity must have setup() called
		// before tabs are added.
		this.mTabHost = (TabHost) findViewById(android.R.id.tabhost);
		this.mTabHost.setup();
		
		// The first label comes from CustomInfoBean and can change later through
		// TabTitleRefreshRecevier. The second label is fixed.
		View tabView1 = createTabView(this.mTabHost.getContext(),customInfo.getTweetMsgName());
		View tabView2 = createTabView(this.mTabHost.getContext(),"@我的");
		
		TabInfo tabInfo = null;
		TabHost.TabSpec tabSpec = this.mTabHost.newTabSpec("Tab1")
				.setIndicator(tabView1);
		TabMainHomePageActivity.addTab(this, this.mTabHost, tabSpec,
				(tabInfo = new TabInfo("Tab1",
						TweetMsgFragment.class, args)));
		this.mMapTabInfo.put(tabInfo.tag, tabInfo);

		tabSpec = this.mTabHost.newTabSpec("Tab2").setIndicator(tabView2);
		TabMainHomePageActivity.addTab(this, this.mTabHost, tabSpec,
				(tabInfo = new TabInfo("Tab2",
						TweetNoticeFragment.class, args)));
		this.mMapTabInfo.put(tabInfo.tag, tabInfo);

		this.mTabHost.setOnTabChangedListener(this);

	}

	/**
	 * Creates the indicator view of a tab showing the given text
	 * @param context the view context
	 * @param text the text to be shown
	 * @return the inflated tab indicator view
	 */
	private static View createTabView(final Context context,final String text) {
		// Inflated without a parent because setIndicator attaches the view to the tab widget.
		View view = LayoutInflater.from(context).inflate(R.layout.act_tab, null);
		TextView tv = (TextView) view.findViewById(R.id.tabsText);
		tv.setText(text);
		return view;
	}

	
	protected static void addTab(TabMainHomePageActivity activity, TabHost tabHost, TabHost.TabSpec tabSpec,
			TabInfo tabInfo) {
		// Every tab gets its content from a TabFactory bound to the activity. The fragments
		// themselves are shown by the ViewPager built in intialiseViewPager.
		tabSpec.setContent(activity.new TabFactory(activity));
		tabHost.addTab(tabSpec);
	}
	
	//检测屏幕手势
	private void checkScreenLockGesture(){
		// If the user's config holds a non-empty gesture, this sets the locking flag, opens
		// LockScreenCheckActivity with the tweet quick-act code, and finishes this screen. With no
		// gesture set, nothing happens and the screen stays open.
		UserUtil mUserUtil = AppContextData.getInstance().getUserUtilInstance();
		ConfigBean mConfigBean = mUserUtil.getConfigBeanByUserId(AppContextData.getInstance().getUserBeanInstance().getRemoteId());
		if(mConfigBean.getLockScreenGesture() != null && ! mConfigBean.getLockScreenGesture().equals("")){
			ZhiKuService.isLockingFlag = true;
			
			Intent intentLock = new Intent(mContext, LockScreenCheckActivity.class);
			intentLock.putExtra("QuickAct", ConstData.LOCK_SCREEN_ACT_TWEET);
			startActivity(intentLock);
			TabMainHomePageActivity.this.finish();
			
		}
	}
	@Override
	protected void onResume(){
		super.onResume();
		CommonUtils.log("i", "TabMainFlowAppActivity==>onResume==>", "on resume 1");
		Intent intent = getIntent();
		if(intent != null){
			// Once a lock is pending, every resume goes back to the gesture check until the flag
			// is cleared elsewhere.
			if(ZhiKuService.isLockingFlag){
				CommonUtils.log("i", "TabMainFlowAppActivity==>onResume==>", "on resume 1-1==ZhiKuService.isLockingFlag=true");
				checkScreenLockGesture();
				return;
			}else{
				CommonUtils.log("i", "TabMainFlowAppActivity==>onResume==>", "on resume 2==");
				boolean switchFromNotificationFlag = intent.getBooleanExtra("notificationFlag", false);

				// Example: mZkbackTime at 10:00:00 and a resume from a notification at 10:01:05
				// gives 65,000 ms, which is at least 60,000 ms, so the lock check runs if the app
				// was not marked foreground.
				if(switchFromNotificationFlag){
					CommonUtils.log("i", "TabMainFlowAppActivity==>onResume==>", "on resume 3"+(new Date().getTime() - ZhiKuService.mZkbackTime));
					//需要锁屏
					if(!ZhiKuService.isForeground && (new Date().getTime() - ZhiKuService.mZkbackTime) >= 60*1000){
						CommonUtils.log("i", "TabMainFlowAppActivity==>onResume==>", "on resume 4");
						//检测屏幕手势===
						checkScreenLockGesture();
						return;
					}
				}
			}
		}
		try {
			// Applies the same 60-second rule to non-notification resumes. If the rule does not
			// trigger, the app is marked as being in the foreground.
			if(!ZhiKuService.isForeground && (new Date().getTime() - ZhiKuService.mZkbackTime) >= 60*1000 && !ZhiKuService.isLockingFlag){
				CommonUtils.log("i", "TabMainFlowAppActivity==>onResume==>isHomeMode", "on resume 5");
				
				//检测屏幕手势===
				checkScreenLockGesture();
				return;
			}
			
			ZhiKuService.isForeground = true;
			CommonUtils.log("i", "-----------", "=========================前台运行"+(new Date().getTime() - ZhiKuService.mZkbackTime));
			
		} catch (Exception e) {
			e.printStackTrace();
		}


		
		// Clears the launch extras on the activity's intent, so a later resume is not treated as
		// coming from a notification again.
		intent.putExtra("switchId", -1);
		intent.putExtra("notificationFlag", false);
	}
	
	
	@Override
	public void onPageSelected(int position) {
		super.onPageSelected(position);
		
		try { 
			
			// Page 1 is the notice page. The current circle's grade and its "send_tweet"
			// permission are looked up by TabMainInfoActivity.mCircleId, and then the notice
			// fragment resets its view.
			if(position == 1){
				mShowType = 0;
				int grade = 0;
				boolean allowSendNotice = false;
				for(CircleBean circleBean: mCircles){
					if(circleBean.getRemoteId().equals(TabMainInfoActivity.mCircleId)){
						grade = circleBean.getGrade();
						allowSendNotice = checkPermissionByCode(circleBean.getPermissionList(),"send_tweet");
						break;
					}
				}
				if(grade > 0 && allowSendNotice){
					mSendBtn.setText("我要说");
					mSendBtn.setVisibility(View.VISIBLE);
				}else{
					mSendBtn.setText("我要说");
					mSendBtn.setVisibility(View.VISIBLE);
				}
				
				CommonUtils.log("i", "TweetNoticeFragment", "onPageSelected"+position);
				// getItem returns the fragment from the adapter's list; the cast depends on the
				// order used in intialiseViewPager.
				TweetNoticeFragment tweetNoticeFragment = (TweetNoticeFragment) mPagerAdapter.getItem(position);
				tweetNoticeFragment.resetView(mContext);
			}else if(position == 0){
				mShowType = 0;
				// For a real circle, this checks whether that circle's permission list holds the
				// "tweets" code.
				if(!TabMainInfoActivity.mCircleId.equals("1")){

					boolean allowSendMsg = false;
					for(CircleBean circleBean: mCircles){
						if(circleBean.getRemoteId().equals(TabMainInfoActivity.mCircleId)){
							allowSendMsg = checkPermissionByCode(circleBean.getPermissionList(),"tweets");
							break;
						}
					}
					
					if(allowSendMsg){
						mSendBtn.setText("我要说");
						mSendBtn.setVisibility(View.VISIBLE);
					}else{
						mSendBtn.setText("我要说");
						mSendBtn.setVisibility(View.VISIBLE);
					}
				}else{
					mSendBtn.setText("我要说");
					mSendBtn.setVisibility(View.VISIBLE);
				}
			}
			
			// Broadcasts only when the circle differs from the last one sent, so swiping pages
			// without changing the circle does not reload. Example: mTempCircleId "1" with id "37"
			// picked in the dialog sends once and then stores "37".
			if(!mTempCircleId.equals(TabMainInfoActivity.mCircleId)){
				mTempCircleId = TabMainInfoActivity.mCircleId;
				Intent intent = new Intent("SEND_TWEET_SUCCESS");
				Bundle bundle = new Bundle();
				bundle.putInt("type", mShowType);
				bundle.putString("circle_id", TabMainInfoActivity.mCircleId);
				bundle.putBoolean("is_send", false);
				intent.putExtras(bundle);
				sendBroadcast(intent);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
	
	private void refreshTabItemName() {
		CustomInfoBean customInfo = AppContextData.getInstance().getCustomInfoBeanInstance();
		// Child 0 is Tab1's indicator inflated by createTabView, which contains tabsText.
		TextView tvTweet = (TextView) mTabHost.getTabWidget().getChildAt(0).findViewById(R.id.tabsText);
		tvTweet.setText(customInfo.getTweetMsgName());
		
	}
	
	@Override
	protected void onDestroy() {

		// Each receiver is unregistered only if its field was set, which matches how it was
		// registered.
		if(mRemoteCircleRecevier != null){
			unregisterReceiver(mRemoteCircleRecevier);
		}
		if(mRefreshTweetRecevier != null){
			unregisterReceiver(mRefreshTweetRecevier);
		}
		
		if(mTabTitleRefreshRecevier != null){
			unregisterReceiver(mTabTitleRefreshRecevier);
		}
		
		super.onDestroy();
		
		System.gc();
	}
	
	public class TabTitleRefreshRecevier extends BroadcastReceiver{

		@Override
		public void onReceive(Context context, Intent intent) {
			CommonUtils.log("i", "TabTitleRefreshRecevier", "TabTitleRefreshRecevier===>");
			refreshTabItemName();
		}
		
	}
	
	private void onClicks() {
			// The picker needs fresh data, so offline taps only show a toast and nothing loads.
			if(ListenNetState.haveInternet()){
				mDlg = new WaitingDialog(TabMainHomePageActivity.this, "正在加载");
				mDlg.showDlg();
				// Type 2 with showOptions 1 makes onPostExecute close the waiting dialog and then
				// open the picker.
				new LoadCircles().execute(2,1);
			}else{
				Toast.makeText(TabMainHomePageActivity.this, "网络连接失败，请检查网络设置", Toast.LENGTH_SHORT).show();
			}
	}
	
	/**
	 * The dialog lists mCircleNames, and `which` indexes mCircles directly because the two are
	 * kept parallel.
	 */
	private AlertDialog.Builder getBuilder(){
		return new AlertDialog.Builder(TabMainHomePageActivity.this).setTitle("请选择")
				.setItems(mCircleNames,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
									CircleBean circleBean = mCircles.get(which);
									// Picking the circle that is already selected changes nothing
									// and sends no broadcast.
									if(!circleBean.getRemoteId().equals(TabMainInfoActivity.mCircleId)){
										int grade = circleBean.getGrade();
										if(mShowType == 1){
											boolean allowSendNotice = checkPermissionByCode(circleBean.getPermissionList(),"send_tweet");
											if(grade > 0 && allowSendNotice){
												mSendBtn.setText("我要说");
												mSendBtn.setVisibility(View.VISIBLE);
											}else{
												mSendBtn.setText("我要说");
												mSendBtn.setVisibility(View.VISIBLE);
											}
										}
										if(mShowType == 0){
											// Index 0 is the synthetic id "1" entry.
											if(which == 0){
												mSendBtn.setText("我要说");
												mSendBtn.setVisibility(View.VISIBLE);
											}else{
												boolean allowSendMsg = checkPermissionByCode(circleBean.getPermissionList(),"tweets");
												if(grade >= 0 && allowSendMsg){
													mSendBtn.setText("我要说");
													mSendBtn.setVisibility(View.VISIBLE);
												}else{
													mSendBtn.setText("我要说");
													mSendBtn.setVisibility(View.VISIBLE);
												}
											}
										}
										
										mTitle.setText(circleBean.getName() + "");
										// Updates the shared circle id, which is later read by
										// onPageSelected, the send button and
										// genrateCurrentSpacePermission.
										TabMainInfoActivity.mCircleId = circleBean.getRemoteId();
										// Unread counts come from this activity's launch intent
										// and default to 0.
										int msgUnreadNum = getIntent().getIntExtra("msg_count", 0);
										int noticeUnreadNum = getIntent().getIntExtra("notice_count", 0);
										Intent intent = new Intent("SEND_TWEET_SUCCESS");
										Bundle bundle = new Bundle();
										bundle.putInt("type", mShowType);
										bundle.putInt("msg_count", msgUnreadNum);
										bundle.putInt("notice_count", noticeUnreadNum);
										bundle.putString("circle_id", TabMainInfoActivity.mCircleId);
										// is_send false marks this broadcast as a circle switch
										// rather than a sent tweet.
										bundle.putBoolean("is_send", false);
										intent.putExtras(bundle);
										sendBroadcast(intent);
									}
								}
						});
	}
	
	private void initView(){
		mTitleLeftRl.setOnClickListener(onClick);
		mTriIcon.setOnClickListener(onClick);
		mTitle.setOnClickListener(onClick);
		
		mSendBtn = (Button) findViewById(R.id.act_tweet_content_send_new);
		
		mSendBtn.setText("我要说");
		mSendBtn.setVisibility(View.VISIBLE);
		mSendBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// The permission string is built when the button is tapped, so it follows the
				// circle selected at that moment.
				String permissionStr = genrateCurrentSpacePermission();
				Intent intent = new Intent(TabMainHomePageActivity.this,SendTweetActivity.class);
				Bundle bundle = new Bundle();
				bundle.putInt("type", mShowType);
				bundle.putString("circle_id", TabMainInfoActivity.mCircleId);
				bundle.putString("circle_name", mTitle.getText().toString());
				bundle.putBoolean("is_first", true);
				intent.putExtra("is_reply", false);
				intent.putExtra("permission", permissionStr); 
				intent.putExtras(bundle);
				startActivity(intent);
				
				
			}
		});
		
		if(mShowType == 0){
			mSendBtn.setText("我要说");
			mSendBtn.setVisibility(View.VISIBLE);
		}else{
			mSendBtn.setText("我要说");
			mSendBtn.setVisibility(View.VISIBLE);
		}
		
	}
	
	
	/**
	 * 生成权限树
	 * @return 权限树数据
	 */
	public String genrateCurrentSpacePermission(){
		
		String permission = null;
		FcommonJson fcommonJson = new FcommonJson (); // 生成权限数据对象
		// For a real circle, this uses that circle's permission list; if the id is not in
		// mCircles, the result stays null. For the synthetic id "1", it uses index 1, the first
		// server circle after the synthetic entry.
		if(!TabMainInfoActivity.mCircleId.equals("1")){
			for(CircleBean circleBean : mCircles){
				if(circleBean.getRemoteId().equals(TabMainInfoActivity.mCircleId)){
					permission = fcommonJson.generateRootPermissionStr(circleBean.getPermissionList());
					break;
				}
			}
		}else{
			
			if(mCircles != null && mCircles.size() != 0){
				CircleBean firstCircle = mCircles.get(1);
				CommonUtils.log("i", "===================。", firstCircle.getName() + "");
				permission = fcommonJson.generateRootPermissionStr(firstCircle.getPermissionList());
			}
				
		}
			
		return permission;
		
	}
	
	
	/**
	 * Returns false for a null or empty list, and otherwise true at the first non-null entry whose
	 * code matches. Example: codes ["tweets", "send_tweet"] with code "send_tweet" returns true at
	 * index 1.
	 */
	private boolean checkPermissionByCode(List<PermissionBean> permissionBeanList,String code){
		
		boolean isAvailable = false;
		if(permissionBeanList == null || permissionBeanList.size() <= 0){
			return isAvailable;
		}
		for(int i = 0; i < permissionBeanList.size(); i++){
			PermissionBean permissionBean = permissionBeanList.get(i);
			if(permissionBean != null && permissionBean.getCode().equals(code)){
				return true;
			}
		}
		return isAvailable;
	}
	
	
	/**
	 * The first parameter is the type passed to CircleApi.getCircles. The second is showOptions,
	 * where 1 opens the picker after success. A result of "success" means circleApi.getCircleList
	 * holds the fetched circles.
	 */
	private class LoadCircles extends AsyncTask<Integer, String, String>{
		CircleApi circleApi = new CircleApi();
		int showOptions = 0;
		
		@Override
		protected void onPreExecute() {
			// Runs on the UI thread before the fetch. Until the fetch finishes, lookups in
			// mCircles find nothing.
			if(mCircles != null){
				mCircles.clear();
			}else{
				mCircles = new ArrayList<CircleBean>();
			}
			super.onPreExecute();
		}
		
		@Override
		protected String doInBackground(Integer... params) {
			int type = params[0];
			showOptions = params[1];
			String result = circleApi.getCircles(type);
			return result;
		}
		
		@Override
		protected void onPostExecute(String result) {
			if(mDlg != null){
				mDlg.closeDlg();
			}
			
			if(result.equals("success")){
				
				List<CircleBean> circles = circleApi.getCircleList();
				// Cleared again so the list holds only this result, even if another load added
				// entries after this task's onPreExecute.
				mCircles.clear();
				int size = circles.size();
				if(size > 0){
					// One extra slot is kept for the synthetic entry. Example: 3 server circles
					// give 4 names, with the synthetic name at index 0 and server names at indexes
					// 1 to 3.
					mCircleNames = new String[size + 1];
					CircleBean basicCircleBean = new CircleBean();
					basicCircleBean.setRemoteId("1");
					basicCircleBean.setName("全部");
					basicCircleBean.setGrade(0);
					mCircleNames[0] = "全部";
					mCircles.add(basicCircleBean);
					
					for(int i = 0; i < size; i++){
						CircleBean bean = circles.get(i);
						mCircles.add(bean);
						String circleName = "";
						// Names may contain HTML markup, and fromHtml turns them into plain text.
						// If conversion throws, the raw name is used.
						try {
							circleName = Html.fromHtml(bean.getName())
									.toString();
						} catch (Exception e) {
							circleName = bean.getName();
						}
						mCircleNames[i+1] = circleName;
					}
				}else{
					// A successful load with no circles closes this screen.
					TabMainHomePageActivity.this.finish();
				}
				// The picker opens only for user-triggered loads that returned circles.
				if(showOptions == 1 && size > 0){
					getBuilder().show();
				}
				
				
			}else{
				// Failures are handled by TabMainActivity's shared result handler, which receives
				// the API response code.
				TabMainActivity.mInstance.handleResultInfo(TabMainHomePageActivity.this, result, circleApi.getResponseCode());
			}
			super.onPostExecute(result);
		}
	}
	
	public class RefreshTweetRecevier extends BroadcastReceiver{

		@Override
		public void onReceive(Context context, android.content.Intent intent) {
			if(intent.getAction().equals(CIRCLE_REFRESH)){
				// Reloads with type 2 and without opening the picker.
				new LoadCircles().execute(2,0);
			}
		}
		
	}
	
	
	
	public class RemoteCircleRecevier extends BroadcastReceiver{

		@Override
		public void onReceive(Context context, Intent intent) {
			//从圈子列表中删除对应项目
			String removeCircleId = intent.getStringExtra("circle_id");
			// A request to remove the synthetic id "1" skips everything except building the
			// dialog.
			if(!removeCircleId.equals("1")){
				if(mCircles == null){
					return;
				}
				CircleBean removeCircle = null;
				for(CircleBean circleBean : mCircles){
					
					if(circleBean.getRemoteId().equals(removeCircleId)){
						removeCircle = circleBean;
						break;
					}
				}
				
				if(removeCircle == null){
					return;
				}
				
				// Removes only the first circle whose id matches; an unknown id returns early
				// without touching the selection.
				mCircles.remove(removeCircle);
				int size = mCircles.size();
				mCircleNames = null;
				if(size > 0){
					mCircleNames = new String[size + 1];
					for(int i = 0; i < size; i++){
						CircleBean bean = mCircles.get(i);
						mCircleNames[i+1] = bean.getName();
					}
					
					if(mShowType == 0){
						mSendBtn.setText("我要说");
						mSendBtn.setVisibility(View.VISIBLE);
					}else{
						mSendBtn.setText("我要说");
						mSendBtn.setVisibility(View.VISIBLE);
					}
				}
				
				// After a removal, the selection falls back to the synthetic circle, and both the
				// shared id and mTempCircleId are reset so the next page change does not
				// broadcast.
				TabMainInfoActivity.mCircleId = "1";
				mTempCircleId = "1";
				mTitle.setText("全部");
			}
			getBuilder();
		}
		
	}
}
