/*
 * Hosts a three-tab forms screen where a TabHost (tags Tab1 to Tab3) and a ViewPager of three
 * fragments (waiting, new form, finished) are built in the same order and kept in step by the
 * tab-change and page-change listeners registered on this activity. The activity also keeps lists
 * that other code reaches through the getters, either by holding this activity or via the static
 * mInstance. On each resume it reads static flags and a timestamp on ZhiKuService to decide
 * whether to hand over to the gesture lock screen and finish.
 */
package com.lanvolia.android.zhiku.activity.flowapp;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TabHost;
import android.widget.TextView;

import com.lanvolia.android.zhiku.AppContextData;
import com.lanvolia.android.zhiku.ConstData;
import com.lanvolia.android.zhiku.R;
import com.lanvolia.android.zhiku.activity.common.CommonFragmentActivity;
import com.lanvolia.android.zhiku.activity.common.PagerAdapter;
import com.lanvolia.android.zhiku.activity.more.LockScreenCheckActivity;
import com.lanvolia.android.zhiku.model.ConfigBean;
import com.lanvolia.android.zhiku.model.FormAppBean;
import com.lanvolia.android.zhiku.model.FormBean;
import com.lanvolia.android.zhiku.service.ZhiKuService;
import com.lanvolia.android.zhiku.utils.CommonUtils;
import com.lanvolia.android.zhiku.utils.UserUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Vector;

public class TabMainFlowAppActivity extends CommonFragmentActivity {

	/**
	 * These lists are handed out by reference through the getters below, so changes made by
	 * callers land here; onDestroy clears them.
	 */
	private List<FormBean> mDataForm4Show = new ArrayList<FormBean>();
	private List<FormAppBean> mDataFormApp4Show = new ArrayList<FormAppBean>();
	private List<FormBean> mDataSearch4Show = new ArrayList<FormBean>();

	private Button mParentBackBtn;
	private View mDividerView;
	private Button mParentSearchBtn;

	/**
	 * Static handle set in onCreate to the most recently created instance, so other classes can
	 * reach this activity without being passed a reference.
	 */
	public static TabMainFlowAppActivity mInstance;

	public static final String FORM_DELETE_ACTION = "FORM_DELETE_ACTION";

	public static final String FORM_READ_ACTION = "FORM_READ_ACTION";

	public static final String FORM_HANDLE_ACTION = "FORM_HANDLE_ACTION";

	public static final String FORMDETAIL_REFRESH_ACTION = "FORMDETAIL_REFRESH_ACTION";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 去掉自带的标题
		super.requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.setContentView(R.layout.act_tab_container_form);

		// Save instance
		mInstance = this;

		// Top bar
		mParentBackBtn = (Button) super.findViewById(R.id.act_topbar_back_btn);
		mDividerView = (View) super.findViewById(R.id.act_topbar_line_view);
		mParentBackBtn.setVisibility(View.VISIBLE);
		mDividerView.setVisibility(View.VISIBLE);
		mParentBackBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Sends the same broadcast as the back key in onKeyDown before finishing, so both
				// ways out of the screen behave alike.
				Intent intentBroadcast = new Intent("ACCEPT_ALARM_RECEIVER");
				TabMainFlowAppActivity.this.sendBroadcast(intentBroadcast);
				finish();
			}
		});
		TextView titleTV = (TextView) super.findViewById(R.id.act_topbar_title_tv);
		titleTV.setText("公文审批");

		// The tabs must exist before setCurrentTabByTag can find the saved tag, so the tab host is
		// set up first.
		initialiseTabHost(savedInstanceState);
		if (savedInstanceState != null) {
			mTabHost.setCurrentTabByTag(savedInstanceState.getString("tab"));
		}
		intialiseViewPager();

		// 设置导航栏右侧按钮
		mParentSearchBtn = (Button) super.findViewById(R.id.act_topbar_right_btn);
		mParentSearchBtn.setVisibility(View.VISIBLE);
		mParentSearchBtn.setText("搜索表单");
		mParentSearchBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 转到快速搜索页面
				Intent intent = new Intent(TabMainFlowAppActivity.this, FormSearchActivity.class);
				startActivity(intent);
			}
		});

		// 设置默认显示相应标签页
		setCurrentItem(savedInstanceState != null ? mTabHost.getCurrentTab() : 0);

	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Stores the current tag, such as "Tab2", which onCreate reads back under the same key.
		outState.putString("tab", mTabHost.getCurrentTabTag());
		super.onSaveInstanceState(outState);
	}

	/**
	 * The fragment order here must match the tab order in initialiseTabHost and the position casts
	 * in onPageSelected: 0 waiting, 1 new form, 2 finished.
	 */
	private void intialiseViewPager() {
		List<Fragment> fragments = new Vector<Fragment>();
		fragments.add(Fragment.instantiate(this, MainFormWaitingFragment.class.getName()));
		fragments.add(Fragment.instantiate(this, MainFormAppFragment.class.getName()));
		fragments.add(Fragment.instantiate(this, MainFormFinishedFragment.class.getName()));
		mPagerAdapter = new PagerAdapter(super.getSupportFragmentManager(), fragments);
		mViewPager = (ViewPager) super.findViewById(R.id.viewpager);
		mViewPager.setAdapter(mPagerAdapter);
		// Page changes come back to onPageSelected below.
		mViewPager.setOnPageChangeListener(this);
	}

	private void initialiseTabHost(Bundle args) {
		mTabHost = (TabHost) findViewById(android.R.id.tabhost);
		mTabHost.setup();
		// 自定义标签栏视图
		View viewTab1 = createTabView(mTabHost.getContext(), "待办事项");
		View viewTab2 = createTabView(mTabHost.getContext(), "新建表单");
		View viewTab3 = createTabView(mTabHost.getContext(), "已办事项");

		// tInfo is assigned inside each AddTab call so that the same TabInfo object is then stored
		// in mMapTabInfo under its tag.
		TabInfo tInfo = null;
		// 添加标签
		AddTab(this, this.mTabHost, this.mTabHost.newTabSpec("Tab1").setIndicator(viewTab1),
				(tInfo = new TabInfo("Tab1", MainFormWaitingFragment.class, args)));
		this.mMapTabInfo.put(tInfo.tag, tInfo);
		AddTab(this, this.mTabHost, this.mTabHost.newTabSpec("Tab2").setIndicator(viewTab2),
				(tInfo = new TabInfo("Tab2", MainFormAppFragment.class, args)));
		this.mMapTabInfo.put(tInfo.tag, tInfo);
		AddTab(this, this.mTabHost, this.mTabHost.newTabSpec("Tab3").setIndicator(viewTab3),
				(tInfo = new TabInfo("Tab3", MainFormFinishedFragment.class, args)));
		this.mMapTabInfo.put(tInfo.tag, tInfo);

		mTabHost.setOnTabChangedListener(this);
	}

	private static View createTabView(final Context context, final String text) {
		// Inflated with no parent, so the tab host attaches the view itself when the tab is added.
		View view = LayoutInflater.from(context).inflate(R.layout.act_tab, null);
		TextView tv = (TextView) view.findViewById(R.id.tabsText);
		tv.setText(text);
		return view;
	}

	/**
	 * Each tab's content comes from a TabFactory created on the given activity; the caller is the
	 * one that records the TabInfo in mMapTabInfo.
	 */
	protected static void AddTab(TabMainFlowAppActivity activity, TabHost tabHost, TabHost.TabSpec tabSpec,
			TabInfo tabInfo) {
		// Attach a Tab view factory to the spec
		tabSpec.setContent(activity.new TabFactory(activity));
		tabHost.addTab(tabSpec);
	}

	@Override
	protected void onDestroy() {
		// Clearing the lists empties them for any caller that still holds a reference from the
		// getters.
		if (mDataForm4Show != null) {
			mDataForm4Show.clear();
		}
		if (mDataFormApp4Show != null) {
			mDataFormApp4Show.clear();
		}
		if (mDataSearch4Show != null) {
			mDataSearch4Show.clear();
		}
		System.gc();
		super.onDestroy();
	}

	/**
	 * Type 0 gives the form list, 1 the search list, and any other value null; for example
	 * getDataForm4Show(1) returns mDataSearch4Show, while getDataForm4Show(2) returns null, so
	 * callers must check. A null list is recreated first.
	 */
	public List<FormBean> getDataForm4Show(int type) {
		List<FormBean> inner = null;

		switch (type) {
		case 0:
			if (mDataForm4Show == null) {
				mDataForm4Show = new ArrayList<FormBean>();
			}
			inner = mDataForm4Show;
			break;

		case 1:
			if (mDataSearch4Show == null) {
				mDataSearch4Show = new ArrayList<FormBean>();
			}
			inner = mDataSearch4Show;
			break;

		default:
			inner = null;
			break;
		}
		return inner;
	}

	/**
	 * Recreates the list if it is null, then returns the same instance on every call.
	 */
	public List<FormAppBean> getDataFormApp4Show() {
		if (mDataFormApp4Show == null) {
			mDataFormApp4Show = new ArrayList<FormAppBean>();
		}
		return mDataFormApp4Show;
	}

	/**
	 * Calls resetView on the fragment at the selected position; each cast holds only while
	 * intialiseViewPager adds the fragments in the same order.
	 */
	@Override
	public void onPageSelected(int position) {
		super.onPageSelected(position);
		// 刷新ListView UI
		if (position == 0) {
			MainFormWaitingFragment fragment = (MainFormWaitingFragment) mPagerAdapter
					.getItem(position);
			fragment.resetView();
		} else if (position == 1) {
			MainFormAppFragment fragment = (MainFormAppFragment) mPagerAdapter.getItem(position);
			fragment.resetView();
		} else if (position == 2) {
			MainFormFinishedFragment fragment = (MainFormFinishedFragment) mPagerAdapter
					.getItem(position);
			fragment.resetView();
		}
	}
	
		/**
		 * Loads the config for the current user's remote id; only when a non-empty gesture is
		 * stored does it set the locking flag, open LockScreenCheckActivity with the flow
		 * quick-act flag and finish this activity. Otherwise it does nothing.
		 */
		private void checkScreenLockGesture(){
			//若已设置手势密码，则跳转到手势解锁界面
			UserUtil userUtil = AppContextData.getInstance().getUserUtilInstance();
			ConfigBean cb=userUtil.getConfigBeanByUserId(AppContextData.getInstance().getUserBeanInstance().getRemoteId());
			if(cb.getLockScreenGesture()!=null&&!cb.getLockScreenGesture().equals("")){
				// Set before the lock screen starts, so any later onResume takes the first branch
				// below and checks again.
				ZhiKuService.isLockingFlag=true;
				Intent intentLock=new Intent(this,LockScreenCheckActivity.class);
				intentLock.putExtra("QuickAct", ConstData.LOCK_SCREEN_ACT_FLOW);
				startActivity(intentLock);
				finish();
			}
		}
		
	//onResume中判断是否弹出手势密码验证：离开应用满一分钟后再回来时进行验证
		@Override
		protected void onResume() {
			// Three routes lead to the lock check: the locking flag is already set; the activity
			// was opened from a notification while the app was not in the foreground for at least
			// 60000 ms (1*60*1000); or the same time test holds without the locking flag. Each
			// route returns early and skips the extras reset at the end.
			super.onResume();
			CommonUtils.log("i", "TabMainFlowAppActivity==>onResume==>", "on resume 1");
			Intent intent=getIntent();
			
			if(intent!=null){
				if(ZhiKuService.isLockingFlag){
					CommonUtils.log("i", "TabMainFlowAppActivity==>onResume==>", "on resume 1-1"+"==ZhiKuService.isLockingFlag=true");
					checkScreenLockGesture();
					return;
				}else{
					CommonUtils.log("i", "TabMainFlowAppActivity==>onResume==>", "on resume 2"+"==");
					
					boolean switchFromNotificationFlag=intent.getBooleanExtra("notificationFlag", false);
					if(switchFromNotificationFlag){
						CommonUtils.log("i", "TabMainFlowAppActivity==>onResume==>", "on resume 3"+(new Date().getTime()-ZhiKuService.mZkbackTime));
						if(!ZhiKuService.isForeground&&(new Date().getTime()-ZhiKuService.mZkbackTime)>=1*60*1000){
							CommonUtils.log("i", "TabMainFlowAppActivity==>onResume==>", "on resume 4");
							checkScreenLockGesture();
							return;
						}
					}	
				}
			}
			
			//应用在后台满一分钟后回到前台时进行手势解锁验证
			try {
					// For example, if mZkbackTime was 45000 ms ago, 45000 < 60000, so there is no
					// check and the app is marked as in the foreground.
					if(!ZhiKuService.isForeground&&(new Date().getTime()-ZhiKuService.mZkbackTime)>=1*60*1000&&!ZhiKuService.isLockingFlag){
						CommonUtils.log("i", "TabMainFlowAppActivity==>onResume==>isHomeMode", "on resume 5");
						checkScreenLockGesture();
						return;
					}else{
						// Once marked as in the foreground, later resumes fail the time test until
						// isForeground is cleared again.
						ZhiKuService.isForeground=true;
						CommonUtils.log("i", "-----------", "=========================前台运行"+(new Date().getTime()-ZhiKuService.mZkbackTime));
					}
			} catch (Exception e) {
				e.printStackTrace();
			}
			//防止再次进入Resume时相同逻辑在执行一遍
			intent.putExtra("switchId", -1);
			intent.putExtra("notificationFlag",false);
		}
		
		@Override
		public boolean onKeyDown(int keyCode, KeyEvent event) {
			boolean isBackBtn = false;
			// Back is consumed by returning true after sending the broadcast and finishing; other
			// keys go to the superclass.
			if (keyCode == KeyEvent.KEYCODE_BACK) {
				isBackBtn = true;
				Intent intentBroadcast = new Intent("ACCEPT_ALARM_RECEIVER");
				this.sendBroadcast(intentBroadcast);
				this.finish();
			} else {
				isBackBtn = super.onKeyDown(keyCode, event);
			}

			return isBackBtn;
		}
}
