/*
 * Gives a ViewPager a fixed list of Fragments by position. The list is held by reference, so its
 * order and size set the page order and the page count.
 */
package com.lanvolia.android.zhiku.activity.common;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.List;

/**
 * ViewPager的Fragment适配器，页面顺序即Tab顺序
 */
public class PagerAdapter extends FragmentPagerAdapter {

	private List<Fragment> mFragments;

	public PagerAdapter(FragmentManager fm, List<Fragment> fragments) {
		super(fm);
		this.mFragments = fragments;
	}

	@Override
	public Fragment getItem(int position) {
		return this.mFragments.get(position);
	}

	@Override
	public int getCount() {
		return this.mFragments.size();
	}
}
