/*
 * Runs the contacts section of a tabbed main screen with three tabs: organization, frequent
 * contacts and search. Each tab is backed by a fragment in a ViewPager, and the TabHost and pager
 * report changes back to this activity through listeners. onCreate must populate the TabHost
 * before it restores the saved tab tag, and before it builds the pager. The top bar's add and more
 * buttons open drop-down menus whose entries launch other activities. Two of those entries start a
 * user chooser for a result, which onActivityResult turns into a private message or a new
 * discussion group. A static instance reference and an app-wide map of selected contacts are tied
 * to this activity's lifetime.
 */
package com.lanvolia.android.zhiku.activity.contacts;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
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
import com.lanvolia.android.zhiku.model.UserBean;
import com.lanvolia.android.zhiku.service.ListenNetState;
import com.lanvolia.android.zhiku.utils.CommonUtils;
import com.lanvolia.android.zhiku.view.CustomPopIndexAddDialog;
import com.lanvolia.android.zhiku.view.CustomPopIndexMoreDialog;

import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * Fields such as mTabHost, mViewPager, mPagerAdapter and mMapTabInfo, and the TabInfo and
 * TabFactory types, are not declared here and come from CommonFragmentActivity. This activity also
 * passes itself as the tab-change and page-change listener.
 */
public class TabMainContactsActivity extends CommonFragmentActivity {

	/**
	 * Holds the most recently created instance; it is set in onCreate and cleared in onDestroy.
	 */
	public static TabMainContactsActivity mInstance = null;

	/**
	 * Set from getParent() in onCreate, so this activity must be hosted inside a TabMainActivity
	 * or the cast fails; used on the back key when the third tab is showing.
	 */
	TabMainActivity mTabMain = null; 				//main tab column page

	private View mDividerView;

	TextView mParentTitleTv;

	private Button mParentBackBtn;
	private Button mParentRefreshBtn ;

	private Button mTopRightMoreBtn;
	private Button mTopRightAddBtn;
	private LinearLayout mTopRightLL;

	/**
	 * The instance is only needed for showKeyBoard; logging goes through the static
	 * CommonUtils.log.
	 */
	private CommonUtils mCommonUtils = new CommonUtils();

	/**
	 * Public, so it can be read and written outside this class; within this class it is only ever
	 * set to -1, once on every page selection.
	 */
	public int mLastPosRemoteId = -1; 

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_tab_container);

		//get parent tabhost action for callback function
		mTabMain = (TabMainActivity) getParent();
		// Published so other classes can reach the live activity through the static field;
		// onDestroy clears it only if it still points here.
		mInstance = this;

		// The tabs must exist before setCurrentTabByTag runs, otherwise the saved tag ("Tab1" to
		// "Tab3", stored under "tab") matches nothing.
		this.initialiseTabHost(savedInstanceState);
		if (savedInstanceState != null) {
			mTabHost.setCurrentTabByTag(savedInstanceState.getString("tab"));
		}
		intialiseViewPager();

		mParentTitleTv = (TextView)findViewById(R.id.act_topbar_title_tv);
		mParentTitleTv.setText("联系人");

		mDividerView = findViewById(R.id.act_topbar_line_view);
		
		mParentRefreshBtn = (Button) findViewById(R.id.act_topbar_refresh_btn);
		// This section has no refresh action, so the shared top-bar refresh button is hidden.
		mParentRefreshBtn.setVisibility(View.GONE);

		mParentBackBtn = (Button) findViewById(R.id.act_topbar_back_btn);
		mParentBackBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// On the first tab (organization) the back button does nothing; on any other tab
				// it finishes the activity.
				if(mTabHost.getCurrentTab() != 0)
				{
					finish();
				}
			}
		});   

		mTopRightLL = (LinearLayout) findViewById(R.id.act_index_topbar_ll);
		mTopRightAddBtn = (Button) findViewById(R.id.act_index_topbar_mid_btn);
		mTopRightMoreBtn = (Button) findViewById(R.id.act_index_topbar_right_btn);
		// The right-hand container holding the add and more buttons is shown; both buttons share
		// the onClick field, which dispatches on the view id.
		mTopRightLL.setVisibility(View.VISIBLE);
		mTopRightAddBtn.setOnClickListener(onClick) ;
		mTopRightMoreBtn.setOnClickListener(onClick) ;
	}

	@Override   
	protected void onSaveInstanceState(Bundle outState) {
		// The tag is stored before super runs so onCreate can restore the same tab after
		// recreation.
		outState.putString("tab", mTabHost.getCurrentTabTag()); 
		super.onSaveInstanceState(outState);
	}

	/**
	 * The order here (0 organization, 1 friends, 2 search) must match the tab order in
	 * initialiseTabHost and the index casts in onPageSelected, refreshOptionView and onKeyDown;
	 * reordering would throw ClassCastException or reset the wrong fragment.
	 */
	private void intialiseViewPager() {
		List<Fragment> fragments = new Vector<Fragment>();
		fragments.add(Fragment.instantiate(this, MainContactsOrgnizeFragment.class.getName()));
		fragments.add(Fragment.instantiate(this, MainContactsFriendsFragment.class.getName()));
		fragments.add(Fragment.instantiate(this, MainContactsSearchFragment.class.getName()));  
		mPagerAdapter = new PagerAdapter(
				TabMainContactsActivity.super.getSupportFragmentManager(), fragments);
		mViewPager = (ViewPager) TabMainContactsActivity.super.findViewById(R.id.viewpager);
		mViewPager.setAdapter(mPagerAdapter);
		mViewPager.setOnPageChangeListener(this);
	}

	/**
	 * Builds three tabs tagged Tab1 to Tab3, each with an inflated text indicator, and records
	 * each TabInfo in mMapTabInfo keyed by its tag; args is the saved-state bundle and may be
	 * null.
	 */
	private void initialiseTabHost(Bundle args) {
		mTabHost = (TabHost) findViewById(android.R.id.tabhost);
		mTabHost.setup();
		TabInfo tabInfo = null;
		View tabview = createTabView(mTabHost.getContext(), "组织架构");
		View tabview2 = createTabView(mTabHost.getContext(), "常用联系人"); 
		View tabview5 = createTabView(mTabHost.getContext(), "找人"); 

		// The assignment inside the call lets the next line store the same TabInfo under its tag.
		TabMainContactsActivity.AddTab(this, this.mTabHost,mTabHost.newTabSpec("Tab1").setIndicator(tabview),
				( tabInfo = new TabInfo("Tab1", MainContactsOrgnizeFragment.class, args)));
		this.mMapTabInfo.put(tabInfo.tag, tabInfo);

		TabMainContactsActivity.AddTab(this, this.mTabHost, mTabHost.newTabSpec("Tab2").setIndicator(tabview2),
				(tabInfo = new TabInfo("Tab2", MainContactsFriendsFragment.class, args)));
		this.mMapTabInfo.put(tabInfo.tag, tabInfo);

		TabMainContactsActivity.AddTab(this, this.mTabHost, mTabHost.newTabSpec("Tab3").setIndicator(tabview5),
				(tabInfo = new TabInfo("Tab3", MainContactsSearchFragment.class, args)));
		this.mMapTabInfo.put(tabInfo.tag, tabInfo);

		mTabHost.setOnTabChangedListener(this);
	}

	/**
	 * Inflates with a null parent, so the indicator's root view gets no layout params from a
	 * parent at inflation time.
	 */
	private static View createTabView(final Context context, final String text) { 
		View view = LayoutInflater.from(context).inflate(R.layout.act_tab, null); 
		TextView tv = (TextView) view.findViewById(R.id.tabsText);
		tv.setText(text);
		return view; 
	} 

	/**
	 * Tab content comes from a new TabFactory inner instance bound to the activity; the caller,
	 * not this method, records tabInfo in the map.
	 */
	protected static void AddTab(TabMainContactsActivity activity, TabHost tabHost, TabHost.TabSpec tabSpec, TabInfo tabInfo)
	{
		// Attach a Tab view factory to the spec
		tabSpec.setContent(activity.new TabFactory(activity));
		tabHost.addTab(tabSpec);
	}

	/**
	 * get selected users from memory.
	 * */
	public Map<Integer, Object> getSelectedUsers()
	{
		// Keys are Integer and values Object; the same map returned by this getter is cleared in
		// onDestroy.
		return AppContextData.getInstance().getContactUserTempInstance();
	}

	@Override
	public void onPageSelected(int position) {
		super.onPageSelected(position);
		// Any exception, including a failed fragment cast, is caught and printed, so a page swipe
		// cannot crash the activity.
		try{
			if(position == 0)
			{
				mLastPosRemoteId = -1;
				// The soft keyboard is hidden only when switching to the organization page.
				mCommonUtils.showKeyBoard(this, false);
				CommonUtils.log("i", "MainContactsOrgnizeFragment", "onPageSelected" + position);

				((MainContactsOrgnizeFragment)mPagerAdapter.getItem(position)).resetView();

			}else if(position == 1)
			{
				mLastPosRemoteId = -1;
				CommonUtils.log("i", "MainContactsFriendsFragment", "onPageSelected" + position);

				((MainContactsFriendsFragment)mPagerAdapter.getItem(position)).resetView();

			}
			else if(position == 2)
			{
				mLastPosRemoteId = -1;
				CommonUtils.log("i", "MainContactsSearchFragment", "onPageSelected" + position);

				((MainContactsSearchFragment)mPagerAdapter.getItem(position)).resetView();

			}
		}catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	public int getCurrentTab()
	{
		return mTabHost.getCurrentTab();
	}

	/**
	 * cooperation selects the fragment index (0, 1 or 2) and any other value is ignored; e.g.
	 * refreshOptionView(15, 1) calls refreshOptionMenu(15) on the friends fragment.
	 */
	public void refreshOptionView(int remoteId,int cooperation)
	{
		switch(cooperation){

		case 0:
			((MainContactsOrgnizeFragment)mPagerAdapter.getItem(0)).refreshOptionMenu(remoteId);
			break;
		case 1:
			((MainContactsFriendsFragment)mPagerAdapter.getItem(1)).refreshOptionMenu(remoteId);
			break;
		case 2:
			((MainContactsSearchFragment)mPagerAdapter.getItem(2)).refreshOptionMenu(remoteId);
			break;
		}
	}

	//Listener For Btn
	private OnClickListener onClick = new OnClickListener() {
		@Override
		public void onClick(View v)
		{
			switch (v.getId())
			{
			case R.id.act_index_topbar_mid_btn://添加的按钮 ---显示添加的下拉框
				showAddDialg();
				break;
			case R.id.act_index_topbar_right_btn://更多的按钮 ---显示更多的下拉框                  
				showMoreDialg();
				break;
			default: 
				break;
			}
		}
	};

	//添加：私信、讨论组、发布动态、申请项目
	private void showAddDialg() { 
		// Every entry below follows one pattern: check the network, launch or show a toast, then
		// dismiss the menu either way.
		final CustomPopIndexAddDialog menuWindow = new CustomPopIndexAddDialog(this);
		View view = (View) findViewById(R.id.act_index_topbar_right_btn);
		menuWindow.getOption01LL().setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View arg0) {
				if(ListenNetState.haveInternet())
				{
					Intent intentUser = new Intent(TabMainContactsActivity.this, ChooseUserActivity.class);
					// Type 1 with request code 4 asks the chooser for a single user;
					// onActivityResult reads ChooseUserId and ChooseUserName for this code.
					intentUser.putExtra("choose_user_type", 1);
					startActivityForResult(intentUser, 4);
				}else{
					Toast.makeText(TabMainContactsActivity.this, "网络连接失败，请检查网络设置", Toast.LENGTH_SHORT).show();
				} 

				menuWindow.dismiss();
			}

		});

		menuWindow.getOption02LL().setOnClickListener(new OnClickListener(){ 
			@Override
			public void onClick(View arg0) {
				if(ListenNetState.haveInternet())
				{
					Intent intentUser = new Intent(TabMainContactsActivity.this, ChooseUserActivity.class);
					// Request code 6 sends no type extra; its result is read from the shareusers
					// string.
					startActivityForResult(intentUser, 6);
				}else{
					Toast.makeText(TabMainContactsActivity.this, "网络连接失败，请检查网络设置", Toast.LENGTH_SHORT).show();
				} 
				
				menuWindow.dismiss();
			}
		});

		menuWindow.getOption03LL().setOnClickListener(new OnClickListener(){ 
			@Override
			public void onClick(View arg0) { 
				if(ListenNetState.haveInternet())
				{  
					Intent intent = null;
					Bundle bundle = null;
					intent = new Intent(TabMainContactsActivity.this,SendTweetActivity.class);
					bundle = new Bundle();
					// An empty circle_id and is_first true mark a fresh post; is_reply is put
					// directly on the intent, outside the bundle.
					bundle.putString("circle_id", "");
					bundle.putBoolean("is_first",true);
					intent.putExtra("is_reply", false);
					intent.putExtras(bundle);
					TabMainContactsActivity.this.startActivity(intent); 
				}else{
					Toast.makeText(TabMainContactsActivity.this, "网络连接失败，请检查网络设置", Toast.LENGTH_SHORT).show();
				}
				menuWindow.dismiss();
			}
		});

		menuWindow.getOption04LL().setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View arg0) {
				if(ListenNetState.haveInternet())
				{
					Intent intent = new Intent(TabMainContactsActivity.this, ApplyNewProjectActivity.class);
					startActivity(intent);
				}else{
					Toast.makeText(TabMainContactsActivity.this, "网络连接失败，请检查网络设置", Toast.LENGTH_SHORT).show();
				} 
				menuWindow.dismiss();
			}

		});  
		// This menu and the more menu both drop down from the right (more) button with offsets 0
		// and -12, even though this one is opened by the add button.
		menuWindow.showAsDropDown(view, 0, -12); 
	}

	//更多：讨论、消息、个人信息、更多设置
	private void showMoreDialg() {
		final CustomPopIndexMoreDialog menuWindow = new CustomPopIndexMoreDialog(this);
		View view = (View) findViewById(R.id.act_index_topbar_right_btn);
		menuWindow.getOption01LL().setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View arg0) { 
				if(ListenNetState.haveInternet())
				{
					Intent intent = new Intent(TabMainContactsActivity.this,TalkInfoActivity.class); 
					startActivity(intent);
				}else{
					Toast.makeText(TabMainContactsActivity.this, "网络连接失败，请检查网络设置", Toast.LENGTH_SHORT).show();
				} 
				menuWindow.dismiss();
			}

		});

		menuWindow.getOption02LL().setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View arg0) { 
				if(ListenNetState.haveInternet())
				{
					Intent intent = new Intent(TabMainContactsActivity.this,MessageInfoActivity.class); 
					startActivity(intent);
				}else{
					Toast.makeText(TabMainContactsActivity.this, "网络连接失败，请检查网络设置", Toast.LENGTH_SHORT).show();
				} 
				menuWindow.dismiss();
			}

		});

		menuWindow.getOption03LL().setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View arg0) {
				if(ListenNetState.haveInternet())
				{
					Intent intentSetting = new Intent(TabMainContactsActivity.this, PersonalInfoActivity.class);
					startActivity(intentSetting); 
				}else{
					Toast.makeText(TabMainContactsActivity.this, "网络连接失败，请检查网络设置", Toast.LENGTH_SHORT).show();
				} 
				menuWindow.dismiss();
			}

		});

		menuWindow.getOption04LL().setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View arg0) {

				// Unlike the other three entries, this one launches without a network check.
				Intent intentSetting = new Intent(TabMainContactsActivity.this, TabMainMoreActivity.class);
				startActivity(intentSetting); 

				menuWindow.dismiss();
			}

		});  
		menuWindow.showAsDropDown(view, 0, -12); 

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only RESULT_OK is handled, so a cancelled chooser does nothing; data and its extras are
		// assumed non-null.
		if(resultCode == RESULT_OK)
		{

			String chooseUsers;
			if(requestCode == 4)
			{
				// create new message list 

				int userId = data.getExtras().getInt("ChooseUserId"); 
				String userName = data.getExtras().getString("ChooseUserName");
				CommonUtils.log("i", "create new message==>", userName);
				// A user id of 0 or less counts as no selection; e.g. a missing ChooseUserId extra
				// reads as Bundle.getInt's default 0 and shows the toast.
				if(userId <= 0)
				{
					(new HyCloudToast()).show("没有选择用户");
				}
				else
				{
					(new HyCloudToast()).show("正在创建私信");
					Intent intentMsg = new Intent(this, MessageDetailActivity.class);
					intentMsg.putExtra("userId", userId);
					intentMsg.putExtra("userName", userName);
					this.startActivity(intentMsg);
				}
			}else  if(requestCode == 6)
			{
				chooseUsers = data.getExtras().getString("shareusers");
				CommonUtils.log("i", "create new talk==>", chooseUsers);
				// Both null and the empty string mean nobody was chosen.
				if(chooseUsers != null && !chooseUsers.equals(""))
				{
					(new HyCloudToast()).show("正在创建讨论组");
					UserBean bean = AppContextData.getInstance().getUserBeanInstance();
					// A new group gets a fixed placeholder name, remote id "-1", the current user
					// as owner, type 0, an empty form id and isNewFlag true.
					skip2DetailAct("无主题", "-1", chooseUsers, true, bean.getRemoteId(), bean.getName(), 0, "");
				}
				else
				{
					(new HyCloudToast()).show("没有选择用户");
				}
			}
		}

	}

	/**
	 * talkName is sent as both talkName and circle_name, and formId as both formId and circle_id,
	 * so the detail screen can read either key.
	 */
	private void skip2DetailAct(String talkName, String talkRemoteId, String chooseUsers, boolean isNewFlag,
			int ownerId, String ownerName, int type, String formId)
	{
		Intent intent = new Intent(this, TalkDetailActivity.class);
		intent.putExtra("talkName", talkName);
		intent.putExtra("dissionId", talkRemoteId);
		intent.putExtra("ownerId", ownerId);
		intent.putExtra("ownerName", ownerName);
		intent.putExtra("formId", formId);
		intent.putExtra("type", type);
		intent.putExtra("circle_id", formId);
		intent.putExtra("circle_name", talkName);
		intent.putExtra("users", chooseUsers);
		intent.putExtra("isNewFlag", isNewFlag);
		this.startActivity(intent);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Clearing the shared selection map lets the next contacts screen start with no users
		// selected.
		AppContextData.getInstance().getContactUserTempInstance().clear();
		// The identity check keeps a newer instance, created before this one is destroyed, from
		// losing its static reference.
		if (mInstance == this) {
			mInstance = null;
		}
	}

	@Override
	protected void onResume() {
		super.onResume(); 
	} 

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) { 

		boolean prevent = false; 
		// The back key is always consumed. On tab 0 or 1 the fragment steps back one directory
		// level; on any other tab the parent's homeEvent runs. All other keys go to the
		// superclass.
		if (keyCode == KeyEvent.KEYCODE_BACK) { 
			prevent = true;
			if(mTabHost.getCurrentTab() == 0)
			{
				((MainContactsOrgnizeFragment)mPagerAdapter.getItem(0)).back2LastDir4Act();
			}
			else if(mTabHost.getCurrentTab() == 1)
			{
				((MainContactsFriendsFragment)mPagerAdapter.getItem(1)).back2LastDir4Act();
			}
			else
			{ 
				mTabMain.homeEvent(); 
			}
		} 
		else 
		{
			prevent = super.onKeyDown(keyCode, event);
		}
		return prevent;
	}
}
