/*
 * Shows three discussion-group lists in a TabHost paired with a ViewPager, using the tab and pager
 * fields inherited from CommonFragmentActivity. onCreate builds the tabs, restores the saved tab
 * tag, and then creates the pager with the three fragments in the same order. The activity listens
 * to both tab changes and page changes. Selecting a page calls that fragment's resetView. The
 * static mInstance holds the live activity while it exists, and skip2DetailAct opens
 * TalkDetailActivity for a chosen group.
 */
package com.lanvolia.android.zhiku.activity.infomation;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TabHost;
import android.widget.TextView;

import com.lanvolia.android.zhiku.R;
import com.lanvolia.android.zhiku.activity.backup.TalkDetailActivity;
import com.lanvolia.android.zhiku.activity.common.CommonFragmentActivity;
import com.lanvolia.android.zhiku.activity.common.PagerAdapter;

import java.util.List;
import java.util.Vector;

/**
 * 分类讨论组列表：临时(page 0)、固定(page 1)、公文(page 2)，与讨论组的type 0/1/2对应
 */
public class MainTalkInfoActivity extends CommonFragmentActivity {

	public static MainTalkInfoActivity mInstance = null;

	private Button mParentBackBtn = null;
	private View mDividerView = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.act_tab_container);
		// This static reference is cleared again in onDestroy.
		mInstance = this;

		// The tabs must exist before the saved tag is restored, or setCurrentTabByTag would find
		// no matching tab.
		initialiseTabHost(savedInstanceState);
		if (savedInstanceState != null) {
			mTabHost.setCurrentTabByTag(savedInstanceState.getString("tab"));
		}
		intialiseViewPager();

		TextView titleTv = (TextView) findViewById(R.id.act_topbar_title_tv);
		titleTv.setText("讨论组");

		mParentBackBtn = (Button) findViewById(R.id.act_topbar_back_btn);
		mDividerView = findViewById(R.id.act_topbar_line_view);
		mParentBackBtn.setVisibility(View.VISIBLE);
		mDividerView.setVisibility(View.VISIBLE);
		mParentBackBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// The tag is saved under the "tab" key, which onCreate reads back.
		outState.putString("tab", mTabHost.getCurrentTabTag());
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onDestroy() {
		// A newer instance may already have replaced the static reference, so it is cleared only
		// if it still points to this activity.
		if (mInstance == this) {
			mInstance = null;
		}
		super.onDestroy();
	}

	/**
	 * 页面顺序必须与标签顺序一致，onPageSelected按位置转换
	 */
	private void intialiseViewPager() {
		List<Fragment> fragments = new Vector<Fragment>();
		fragments.add(Fragment.instantiate(this, MainTalkInfoTmpFragment.class.getName()));
		fragments.add(Fragment.instantiate(this, MainTalkInfoFixedFragment.class.getName()));
		fragments.add(Fragment.instantiate(this, MainTalkInfoFormFragment.class.getName()));
		// The adapter uses the support fragment manager with the fixed list, so pager position i
		// shows list element i.
		mPagerAdapter = new PagerAdapter(super.getSupportFragmentManager(), fragments);
		mViewPager = (ViewPager) super.findViewById(R.id.viewpager);
		mViewPager.setAdapter(mPagerAdapter);
		// The activity is the page listener, so page changes reach onPageSelected below.
		mViewPager.setOnPageChangeListener(this);
	}

	private void initialiseTabHost(Bundle args) {
		mTabHost = (TabHost) findViewById(android.R.id.tabhost);
		mTabHost.setup();
		TabInfo tabInfo = null;
		// The tags Tab1 to Tab3 are the values saved and restored through "tab". Each TabInfo is
		// also stored in mMapTabInfo under the same tag.
		AddTab(this, mTabHost, mTabHost.newTabSpec("Tab1").setIndicator(createTabView(mTabHost.getContext(), "临时讨论组")),
				(tabInfo = new TabInfo("Tab1", MainTalkInfoTmpFragment.class, args)));
		mMapTabInfo.put(tabInfo.tag, tabInfo);
		AddTab(this, mTabHost, mTabHost.newTabSpec("Tab2").setIndicator(createTabView(mTabHost.getContext(), "固定讨论组")),
				(tabInfo = new TabInfo("Tab2", MainTalkInfoFixedFragment.class, args)));
		mMapTabInfo.put(tabInfo.tag, tabInfo);
		AddTab(this, mTabHost, mTabHost.newTabSpec("Tab3").setIndicator(createTabView(mTabHost.getContext(), "公文讨论组")),
				(tabInfo = new TabInfo("Tab3", MainTalkInfoFormFragment.class, args)));
		mMapTabInfo.put(tabInfo.tag, tabInfo);
		mTabHost.setOnTabChangedListener(this);
	}

	private static View createTabView(final Context context, final String text) {
		// The view is inflated with no parent because TabHost attaches the indicator view when the
		// tab is added.
		View view = LayoutInflater.from(context).inflate(R.layout.act_tab, null);
		TextView tv = (TextView) view.findViewById(R.id.tabsText);
		tv.setText(text);
		return view;
	}

	protected static void AddTab(MainTalkInfoActivity activity, TabHost tabHost, TabHost.TabSpec tabSpec, TabInfo tabInfo) {
		// Every tab gets its content from a TabFactory, while the visible pages are the
		// ViewPager's fragments.
		tabSpec.setContent(activity.new TabFactory(activity));
		tabHost.addTab(tabSpec);
	}

	/**
	 * 临时讨论组在创建视图时加载，固定和公文讨论组在第一次选中时加载
	 */
	@Override
	public void onPageSelected(int position) {
		super.onPageSelected(position);
		// Each position is cast to a specific fragment class, which only holds while
		// intialiseViewPager adds the pages in this order.
		if (position == 0) {
			((MainTalkInfoTmpFragment) mPagerAdapter.getItem(position)).resetView();
		} else if (position == 1) {
			((MainTalkInfoFixedFragment) mPagerAdapter.getItem(position)).resetView();
		} else if (position == 2) {
			((MainTalkInfoFormFragment) mPagerAdapter.getItem(position)).resetView();
		}
	}

	/**
	 * 从讨论组列表打开讨论
	 */
	public void skip2DetailAct(String talkName, String talkRemoteId, String chooseUsers, boolean isNewFlag,
			int ownerId, String ownerName, int type, String formId) {
		// talkName is passed under both "talkName" and "circle_name", and formId under both
		// "formId" and "circle_id". The group's remote id goes under "dissionId".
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
		startActivity(intent);
	}
}
