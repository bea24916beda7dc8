/*
 * Shows introduction pages in a ViewPager whose adapter receives this activity, its context and a
 * list of page indices. Pressing back leaves the intro by opening the main tab screen and
 * finishing this one.
 */
package com.lanvolia.android.zhiku.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.Window;

import com.lanvolia.android.zhiku.AppContextData;
import com.lanvolia.android.zhiku.R;
import com.lanvolia.android.zhiku.adapter.AppIntroAdapter;

import java.util.ArrayList;
import java.util.List;

public class AppIntroActivity extends BaseActivity {
	private ViewPager mViewPager = null;
	private AppIntroAdapter mAdapter = null;
	private List<Integer> mList = new ArrayList<Integer>();

	private Context mContext;
	private AppContextData mAppContextData;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.act_appintro);

		mContext = this;

		initList();

		mAppContextData = AppContextData.getInstance();

		mViewPager = (ViewPager) findViewById(R.id.act_appintro_vpager);
		// initList has already run, so the adapter is built with the filled list.
		mAdapter = new AppIntroAdapter(this, mContext, mList);
		mViewPager.setAdapter(mAdapter);
		mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int arg0) {

			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {

			}

			@Override
			public void onPageScrollStateChanged(int arg0) {

			}
		});
	}

	private void initList() {
		// Fills the list with 0 and 1, the entries handed to the adapter.
		for (int i = 0; i < 2; i++) {
			mList.add(i);
		}

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Returning true consumes the back key, so the default handling, which would only close
		// this screen, does not run; the main tab screen is opened instead.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// 退出并转到主界面
			Intent intent = new Intent(mContext, TabMainActivity.class);
			mContext.startActivity(intent);
			finish();
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}

	}
}
