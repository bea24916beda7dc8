/*
 * Base class for screens that pair a TabHost with a ViewPager. The tabs hold only labels and empty
 * content views, and the pages are Fragments served by a PagerAdapter. The class implements both
 * listeners, so a tab change moves the pager and a swipe moves the tab. onCreate here only sets
 * mContext, so a subclass must create the tab host, pager and adapter and register these
 * listeners.
 */
package com.lanvolia.android.zhiku.activity.common;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TabHost;

import java.util.HashMap;
import java.util.Map;

/**
 * TabHost + ViewPager 页面的基类：Tab只做标签，页面内容由ViewPager中的Fragment显示，两者互相同步
 */
public class CommonFragmentActivity extends FragmentActivity implements
		TabHost.OnTabChangeListener, ViewPager.OnPageChangeListener {

	protected Context mContext;
	protected TabHost mTabHost;
	protected ViewPager mViewPager;
	protected PagerAdapter mPagerAdapter;
	/**
	 * Maps each tab tag to its TabInfo.
	 */
	protected Map<String, TabInfo> mMapTabInfo = new HashMap<String, TabInfo>();

	/**
	 * Holds one tab's tag, its fragment class and its arguments.
	 */
	public static class TabInfo {
		public String tag;
		private Class<?> clss;
		private Bundle args;

		public TabInfo(String tag, Class<?> clss, Bundle args) {
			this.tag = tag;
			this.clss = clss;
			this.args = args;
		}
	}

	/**
	 * Tab的内容是一个空的View，真正的页面在ViewPager中
	 */
	public class TabFactory implements TabHost.TabContentFactory {

		private final Context mFactoryContext;

		public TabFactory(Context context) {
			mFactoryContext = context;
		}

		@Override
		public View createTabContent(String tag) {
			return new View(mFactoryContext);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = this;
	}

	// 显示指定的标签页
	public void setCurrentItem(int index) {
		// The index must be valid for both the tab list and the pager adapter.
		mTabHost.setCurrentTab(index);
		mViewPager.setCurrentItem(index);
	}

	// Tab切换时，ViewPager跟着切换。恢复保存的Tab时ViewPager可能还未创建
	@Override
	public void onTabChanged(String tag) {
		if (mViewPager != null) {
			mViewPager.setCurrentItem(mTabHost.getCurrentTab());
		}
	}

	// ViewPager滑动时，Tab跟着切换
	@Override
	public void onPageSelected(int position) {
		// Setting the tab fires onTabChanged, which sets the pager to the position it already has,
		// so the two stop updating each other there.
		mTabHost.setCurrentTab(position);
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}
}
