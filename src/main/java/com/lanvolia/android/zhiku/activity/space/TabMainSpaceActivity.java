/*
 * Shows three cloud-disk tabs inside a parent TabMainActivity, using a TabHost for the labels and
 * a ViewPager whose three fragments are in the same order as the tabs. onCreate reads the last tab
 * position from the parent and registers a title-refresh receiver on the parent. It then builds
 * the tabs before the pager and selects the tab. Page changes write the position back to the
 * parent and reset the organization or project fragment, and later resumes read it back. The
 * top-right buttons open popup menus that start other screens, and the user chooser's results open
 * a private message or a new discussion.
 */
package com.lanvolia.android.zhiku.activity.space;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvolia.android.zhiku.AppContextData;
import com.lanvolia.android.zhiku.R;
import com.lanvolia.android.zhiku.activity.ApplyNewProjectActivity;
import com.lanvolia.android.zhiku.activity.TabMainActivity;
import com.lanvolia.android.zhiku.activity.backup.MessageDetailActivity;
import com.lanvolia.android.zhiku.activity.backup.TalkDetailActivity;
import com.lanvolia.android.zhiku.activity.common.ChooseUserActivity;
import com.lanvolia.android.zhiku.activity.common.CommonFragmentActivity;
import com.lanvolia.android.zhiku.activity.common.PagerAdapter;
import com.lanvolia.android.zhiku.activity.infomation.MessageInfoActivity;
import com.lanvolia.android.zhiku.activity.infomation.TalkInfoActivity;
import com.lanvolia.android.zhiku.activity.more.PersonalInfoActivity;
import com.lanvolia.android.zhiku.activity.more.TabMainMoreActivity;
import com.lanvolia.android.zhiku.activity.sendtweet.SendTweetActivity;
import com.lanvolia.android.zhiku.dialog.HyCloudToast;
import com.lanvolia.android.zhiku.model.CompanyBean;
import com.lanvolia.android.zhiku.model.CustomInfoBean;
import com.lanvolia.android.zhiku.model.UserBean;
import com.lanvolia.android.zhiku.service.ListenNetState;
import com.lanvolia.android.zhiku.utils.CommonUtils;
import com.lanvolia.android.zhiku.view.CustomPopIndexAddDialog;
import com.lanvolia.android.zhiku.view.CustomPopIndexMoreDialog;

import java.util.List;
import java.util.Vector;

public class TabMainSpaceActivity extends CommonFragmentActivity {

	private AppContextData mAppContextData;
	private UserBean mUserBean;

	private Button mParentBackBtn;
	private LinearLayout mTopRightLL;
	private Button mTopRightMoreBtn;
	private Button mTopRightAddBtn;

	/**
	 * Parent activity, cast in onCreate; it stores the selected tab position so that it survives
	 * this activity being recreated, and it is the context the receiver is registered on.
	 */
	TabMainActivity mTabMainAct;

	// 激活哪一个具体的Tab页卡
	private int mCurrentPos = 0;
	/**
	 * True only until the first onResume, so that resume does not repeat the tab selection
	 * onCreate has just made.
	 */
	private boolean mFirstFlag = true;
	private CompanyBean mCompany = null;
	/**
	 * Registered on the parent in onCreate and unregistered there in onDestroy; both calls must
	 * use the same parent context.
	 */
	private TabTitleRefreshRecevier mTabTitleRefreshRecevier = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_tab_container);
		// getParent only works when this activity is embedded in a TabMainActivity; standalone it
		// returns null and the next line throws.
		mTabMainAct = (TabMainActivity) this.getParent();
		mCurrentPos = mTabMainAct.getItemSpaceActPos();
		if (mTabTitleRefreshRecevier == null) {
			IntentFilter filterStart = new IntentFilter(
					"BROADCAST_CUSTOM_REFRESH_RESULT");
			mTabTitleRefreshRecevier = new TabTitleRefreshRecevier();
			// Registering on the parent rather than on this activity ties the receiver's lifetime
			// to the parent's context, so onDestroy must unregister it from the same object.
			mTabMainAct.registerReceiver(mTabTitleRefreshRecevier, filterStart);
		}
		mAppContextData = AppContextData.getInstance();
		mUserBean = mAppContextData.getUserBeanInstance();
		mCompany = mUserBean.getCompanyBean();
		// Set Activity Title
		TextView titleTV = (TextView) this.findViewById(R.id.act_topbar_title_tv);
		titleTV.setText("云盘");
		// Tabs must exist before the saved tag is restored below and before setCurrentTab at the
		// end of this method.
		initialiseTabHost(savedInstanceState);
		// The saved value is one of the tags "Tab1" to "Tab3" written by onSaveInstanceState.
		if (savedInstanceState != null) {
			mTabHost.setCurrentTabByTag(savedInstanceState.getString("tab")); // set the tab as per the saved state
		}
		// add Pager Adapter to switch between Different Tab Fragments
		intialiseViewPager();

		mParentBackBtn = (Button) this.findViewById(R.id.act_topbar_back_btn);
		mParentBackBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// On the first tab (index 0) the back button does nothing; on tabs 1 and 2 it
				// closes this activity.
				if(mTabHost.getCurrentTab()!=0){
					TabMainSpaceActivity.this.finish();
				}
			}
		});

		// 设置顶部右侧按钮
		mTopRightLL = (LinearLayout) this.findViewById(R.id.act_index_topbar_ll);
		mTopRightAddBtn = (Button) this.findViewById(R.id.act_index_topbar_mid_btn);
		mTopRightMoreBtn = (Button) this.findViewById(R.id.act_index_topbar_right_btn);

		mTopRightLL.setVisibility(View.VISIBLE);
		mTopRightAddBtn.setOnClickListener(onClick);
		mTopRightMoreBtn.setOnClickListener(onClick);

		CommonUtils.log("i", "TabMainSpaceActivity", "setCurrentTab" + mCurrentPos);
		// This runs after the saved-state tag restore, so the position kept by the parent wins: a
		// saved "Tab1" with a parent position of 2 ends on the third tab.
		mTabHost.setCurrentTab(mCurrentPos);
	}

	/**
	 * 顶部按钮响应函数
	 */
	private View.OnClickListener onClick = new View.OnClickListener() {
		public void onClick(View v) {
			// Only the two top-right button ids open menus; clicks from any other view are
			// ignored.
			switch (v.getId()) {
			case R.id.act_index_topbar_mid_btn:
				showAddDialg();
				break;
			case R.id.act_index_topbar_right_btn:
				showMoreDialg();
				break;
			}
		}
	};

	// Save Current Tab on Orientation Chnage
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putString("tab", mTabHost.getCurrentTabTag()); // save the tab
																// selected
		super.onSaveInstanceState(outState);
	}

	// Inflate layout and add Pager Adapter to Fragments
	private void intialiseViewPager() {

		// List order must match the tab order, because onPageSelected uses the page position as
		// the tab index and casts the page at index 1 or 2 to a specific fragment class.
		List<Fragment> fragments = new Vector<Fragment>();
		fragments.add(Fragment.instantiate(this, MainSpacePersonalFragment.class.getName()));
		fragments.add(Fragment.instantiate(this, MainSpaceOrgnizeFragment.class.getName()));
		fragments.add(Fragment.instantiate(this, MainSpaceProjectFragment.class.getName()));
		this.mPagerAdapter = new PagerAdapter(super.getSupportFragmentManager(), fragments);
		this.mViewPager = (ViewPager) super.findViewById(R.id.viewpager);
		this.mViewPager.setAdapter(this.mPagerAdapter);
		this.mViewPager.setOnPageChangeListener(this);
	}

	private void initialiseTabHost(Bundle args) {
		// The TabHost is found by the platform id, and setup() must run before addTab because the
		// host is not inside a TabActivity.
		mTabHost = (TabHost) findViewById(android.R.id.tabhost);
		mTabHost.setup();

		AppContextData customContextData = AppContextData.getInstance();
		CustomInfoBean customInfo = customContextData.getCustomInfoBeanInstance();
		// Labels come from the custom info names; refreshTabItemName rewrites them when the
		// refresh broadcast arrives.
		View tabview1 = createTabView(mTabHost.getContext(), customInfo.getDiskMineName());
		TabHost.TabSpec tabSpec = mTabHost.newTabSpec("Tab1").setIndicator(tabview1);
		TabInfo tabInfo = new TabInfo("Tab1", MainSpacePersonalFragment.class, args);
		AddTab(this, this.mTabHost, tabSpec, tabInfo);
		// The tab info is keyed by tag, which matches the tag given to newTabSpec.
		this.mMapTabInfo.put(tabInfo.tag, tabInfo);

		View tabview2 = createTabView(mTabHost.getContext(), customInfo.getDiskOrgName());
		tabSpec = mTabHost.newTabSpec("Tab2").setIndicator(tabview2);
		tabInfo = new TabInfo("Tab2", MainSpaceOrgnizeFragment.class, args);
		AddTab(this, this.mTabHost, tabSpec, tabInfo);
		this.mMapTabInfo.put(tabInfo.tag, tabInfo);

		View tabview3 = createTabView(mTabHost.getContext(), customInfo.getDiskGroupName());
		tabSpec = mTabHost.newTabSpec("Tab3").setIndicator(tabview3);
		tabInfo = new TabInfo("Tab3", MainSpaceProjectFragment.class, args);
		AddTab(this, this.mTabHost, tabSpec, tabInfo);
		this.mMapTabInfo.put(tabInfo.tag, tabInfo);

		// Both the tab-change and page-change listeners are this activity's inherited handlers,
		// which are what tie tab clicks and swipes together.
		mTabHost.setOnTabChangedListener(this);
	}

	private static View createTabView(final Context context, final String text) {
		View view = LayoutInflater.from(context).inflate(R.layout.act_tab, null);
		TextView tv = (TextView) view.findViewById(R.id.tabsText);
		tv.setText(text);
		return view;
	}

	/**
	 * Static, so the inner TabFactory has to be created through the qualified form activity.new
	 * with an explicit outer instance.
	 */
	protected static void AddTab(TabMainSpaceActivity activity, TabHost tabHost, TabHost.TabSpec tabSpec,
			TabInfo tabInfo) {
		// Attach a Tab view factory to the spec
		tabSpec.setContent(activity.new TabFactory(activity));
		tabHost.addTab(tabSpec);
	}

	@Override
	public void onPageSelected(int position) {
		super.onPageSelected(position);
		TextView tabWidgetText;
		try {
			// If position has no tab child, getChildAt returns null and the NullPointerException
			// is swallowed by the catch below.
			tabWidgetText = (TextView) mTabHost.getTabWidget().getChildAt(position).findViewById(R.id.tabsText);
			if (position == 0) {
				// The position is stored before any fragment reset, so it is kept even if the
				// reset throws.
				mTabMainAct.setItemSpaceActPos(0);
			} else if (position == 1) {
				mTabMainAct.setItemSpaceActPos(1);
				// This cast holds only while index 1 of the fragment list is a
				// MainSpaceOrgnizeFragment.
				MainSpaceOrgnizeFragment fragment = (MainSpaceOrgnizeFragment) mPagerAdapter.getItem(position);
				fragment.resetView();
				CommonUtils.log("i", "TabMainSpaceActivity", "onPageSelected" + position);
			} else if (position == 2) {
				mTabMainAct.setItemSpaceActPos(2);
				if (tabWidgetText != null) {
					String name = tabWidgetText.getText().toString();
					AppContextData customContextData = AppContextData.getInstance();
					CustomInfoBean customInfo = customContextData.getCustomInfoBeanInstance();
					// The project fragment is reset only when the tab label equals the current
					// group name; if the label is empty or out of date, for example before a
					// refresh broadcast has arrived, no reset happens.
					if (name != null && !name.equals("")) {
						if (name.equals(customInfo.getDiskGroupName())) {
							MainSpaceProjectFragment fragment = (MainSpaceProjectFragment) mPagerAdapter
									.getItem(position);
							fragment.resetView(mContext);
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	@Override
	protected void onResume() {
		super.onResume();
		if (!mFirstFlag) {
			CommonUtils.log("i", "TabMainSpaceActivity", "onRestart" + mCurrentPos);
			// If the user swiped to page 2 and then left, the parent holds 2, so on return the
			// third tab is selected again.
			mCurrentPos = mTabMainAct.getItemSpaceActPos();
			mTabHost.setCurrentTab(mCurrentPos);

		}
		mFirstFlag = false;
	}

	/**
	 * Assumes the tab widget has exactly three children in creation order; it is called from the
	 * broadcast receiver on each refresh broadcast.
	 */
	private void refreshTabItemName() {
		AppContextData customContextData = AppContextData.getInstance();
		CustomInfoBean customInfo = customContextData.getCustomInfoBeanInstance();
		TextView tvMine = (TextView) mTabHost.getTabWidget().getChildAt(0).findViewById(R.id.tabsText);
		tvMine.setText(customInfo.getDiskMineName());
		TextView tvOrg = (TextView) mTabHost.getTabWidget().getChildAt(1).findViewById(R.id.tabsText);
		tvOrg.setText(customInfo.getDiskOrgName());
		TextView tvGroup = (TextView) mTabHost.getTabWidget().getChildAt(2).findViewById(R.id.tabsText);
		tvGroup.setText(customInfo.getDiskGroupName());
	}

	/**
	 * 显示添加功能菜单
	 */
	private void showAddDialg() {

		CustomPopIndexAddDialog menuWindow = new CustomPopIndexAddDialog(this);
		// Both menus drop down from the right-hand button, even though this menu is opened by the
		// middle button.
		View view = this.findViewById(R.id.act_index_topbar_right_btn);// 下拉式
		menuWindow.getOption01LL().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if (ListenNetState.haveInternet()) {

					Intent intentUser = new Intent(TabMainSpaceActivity.this, ChooseUserActivity.class);
					// Request code 4 is handled in onActivityResult, which opens a private message
					// with the chosen single user.
					intentUser.putExtra("choose_user_type", 1); // 新建单点会话
					TabMainSpaceActivity.this.startActivityForResult(intentUser, 4); // 创建私信
				} else {
					Toast.makeText(TabMainSpaceActivity.this, "网络连接失败，请检查网络设置", Toast.LENGTH_SHORT).show();
				}
				menuWindow.dismiss();
			}
		});
		menuWindow.getOption02LL().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if (ListenNetState.haveInternet()) {

					Intent intentUser = new Intent(TabMainSpaceActivity.this, ChooseUserActivity.class);// 新建多点交谈
					// Request code 6, sent without a chooser type, returns a list of users for a
					// new discussion.
					TabMainSpaceActivity.this.startActivityForResult(intentUser, 6);
				} else {
					Toast.makeText(TabMainSpaceActivity.this, "网络连接失败，请检查网络设置", Toast.LENGTH_SHORT).show();
				}
				menuWindow.dismiss();
			}
		});

		menuWindow.getOption03LL().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if (ListenNetState.haveInternet()) {

					Intent intent = new Intent(TabMainSpaceActivity.this, SendTweetActivity.class);// 创建笔记
					Bundle bundle = new Bundle();
					// An empty circle id plus is_first true opens the tweet screen in create mode,
					// with is_reply false.
					bundle.putString("circle_id", "");// 传递空的圈ID
					bundle.putBoolean("is_first", true);
					intent.putExtra("is_reply", false);
					intent.putExtras(bundle);
					TabMainSpaceActivity.this.startActivity(intent);
				} else {
					Toast.makeText(TabMainSpaceActivity.this, "网络连接失败，请检查网络设置", Toast.LENGTH_SHORT).show();
				}
				menuWindow.dismiss();
			}
		});

		menuWindow.getOption04LL().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if (ListenNetState.haveInternet()) {

					Intent intent = new Intent(TabMainSpaceActivity.this, ApplyNewProjectActivity.class);
					TabMainSpaceActivity.this.startActivity(intent);
				} else {
					Toast.makeText(TabMainSpaceActivity.this, "网络连接失败，请检查网络设置", Toast.LENGTH_SHORT).show();
				}
				menuWindow.dismiss();
			}
		});

		// The negative y offset of 12 pulls the popup up so that it overlaps the bottom of the
		// anchor.
		menuWindow.showAsDropDown(view, 0, -12);
	}

	/**
	 * 显示附加功能菜单
	 */
	private void showMoreDialg() {

		CustomPopIndexMoreDialog menuWindow = new CustomPopIndexMoreDialog(this);
		View view = this.findViewById(R.id.act_index_topbar_right_btn);// 下拉式

		menuWindow.getOption01LL().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if (ListenNetState.haveInternet()) {

					Intent intent = new Intent(TabMainSpaceActivity.this, TalkInfoActivity.class);
					TabMainSpaceActivity.this.startActivity(intent);
				} else {
					Toast.makeText(TabMainSpaceActivity.this, "网络连接失败，请检查网络设置", Toast.LENGTH_SHORT).show();
				}
				menuWindow.dismiss();
			}
		});
		menuWindow.getOption02LL().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if (ListenNetState.haveInternet()) {

					Intent intent = new Intent(TabMainSpaceActivity.this, MessageInfoActivity.class);
					TabMainSpaceActivity.this.startActivity(intent);

				} else {
					Toast.makeText(TabMainSpaceActivity.this, "网络连接失败，请检查网络设置", Toast.LENGTH_SHORT).show();
				}
				menuWindow.dismiss();
			}
		});
		menuWindow.getOption03LL().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if (ListenNetState.haveInternet()) {
					Intent intentSetting = new Intent(TabMainSpaceActivity.this, PersonalInfoActivity.class);
					TabMainSpaceActivity.this.startActivity(intentSetting);

				} else {
					Toast.makeText(TabMainSpaceActivity.this, "网络连接失败，请检查网络设置", Toast.LENGTH_SHORT).show();
				}
				menuWindow.dismiss();
			}
		});
		menuWindow.getOption04LL().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Unlike the other menu options, this one opens its screen without checking the
				// network.
				Intent intentSetting = new Intent(TabMainSpaceActivity.this, TabMainMoreActivity.class);
				TabMainSpaceActivity.this.startActivity(intentSetting);
				menuWindow.dismiss();
			}
		});

		menuWindow.showAsDropDown(view, 0, -12);
	}

	/*
	 * 处理选择用户后返回的结果
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Cancelled results are ignored; for OK results the data intent is assumed to carry
		// extras.
		if (resultCode == RESULT_OK) {
			if (requestCode == 4) {
				int userId = data.getExtras().getInt("ChooseUserId");
				String userName = data.getExtras().getString("ChooseUserName");
				CommonUtils.log("i", "create new message==>", userName);
				// A user id of zero or below means nothing was chosen in the chooser.
				if (userId <= 0) {
					new HyCloudToast().show("没有选择用户");
				} else {
					new HyCloudToast().show("正在创建私信");
					Intent intentMsg = new Intent(this, MessageDetailActivity.class);
					intentMsg.putExtra("userId", userId);
					intentMsg.putExtra("userName", userName);
					startActivity(intentMsg);
				}
			} else if (requestCode == 6) {
				String users = data.getExtras().getString("shareusers");
				CommonUtils.log("i", "create new talk==>", users);
				// Null and empty user lists both count as no selection.
				if (users != null && !users.equals("")) {
					new HyCloudToast().show("正在创建讨论组");
					UserBean user = AppContextData.getInstance().getUserBeanInstance();
					// A new discussion is started with the placeholder topic name, remote id "-1",
					// type 0 and an empty circle id, and the current user is the owner.
					skip2DetailAct("无主题", "-1", users, true, user.getRemoteId(), user.getName(), 0, "");

				} else {
					new HyCloudToast().show("没有选择用户");
				}
			}
		}

	}

	/**
	 * 跳转到TalkDetailActivity
	 * 
	 * @param talkName
	 *            讨论组名称
	 * @param talkRemoteId
	 *            讨论组在业务端ID
	 * @param chooseUsers
	 *            @ 的用户id列表
	 * @param isNewFlag
	 *            是否新建讨论
	 */
	private void skip2DetailAct(String talkName, String talkRemoteId, String chooseUsers, boolean isNewFlag,
			int ownerId, String ownerName, int type, String circleId) {
		// The circle id is sent under both formId and circle_id, and talkName also serves as
		// circle_name.
		Intent intent = new Intent(this, TalkDetailActivity.class);
		intent.putExtra("talkName", talkName);
		intent.putExtra("dissionId", talkRemoteId);
		intent.putExtra("ownerId", ownerId);
		intent.putExtra("ownerName", ownerName);
		intent.putExtra("formId", circleId);
		intent.putExtra("type", type);
		intent.putExtra("circle_id", circleId);
		intent.putExtra("circle_name", talkName);
		intent.putExtra("users", chooseUsers);
		intent.putExtra("isNewFlag", isNewFlag);
		startActivity(intent);
	}

	/**
	 * Non-static inner class, so each broadcast refreshes this activity's tab labels.
	 */
	public class TabTitleRefreshRecevier extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			CommonUtils.log("i", "TabTitleRefreshRecevier", "TabTitleRefreshRecevier===>");
			refreshTabItemName();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// This matches the registration on the parent in onCreate; unregistering from a different
		// context would throw.
		mTabMainAct.unregisterReceiver(mTabTitleRefreshRecevier);
		System.gc();
	}

	/**
	 * 事件监听<br>
	 * keyCode 按键 event 事件<br>
	 * 
	 * 返回true，Android中就不会再往页面上的控件派发事件（捕捉事件）<br>
	 * 返回false，Android将事件传递到其他控件
	 * 
	 * @param keyCode
	 *            ，KeyEvent
	 * @return boolean true，false
	 * */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		boolean isExit = false;

		switch (keyCode) {

		// press Back button event
		case KeyEvent.KEYCODE_BACK:
			// Back is always consumed here and passed to the parent's homeEvent, so this activity
			// is not finished by the back key; other keys go to the default handling.
			mTabMainAct.homeEvent();
			isExit = true;
			break;

		}

		return isExit ? true : super.onKeyDown(keyCode, event);
	}
}
