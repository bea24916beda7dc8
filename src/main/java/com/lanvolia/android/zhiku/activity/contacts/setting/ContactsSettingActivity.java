/*
 * Lets the user choose how open their contact details are: 0 fully open, 1 partly open, 2 fully
 * blocked. The current type is loaded from ContactApi in a background task behind a waiting
 * dialog, then refreshUI draws it. Taps on the "all" or "part" row or button change mSettingType
 * only locally. The org and person rows open ContactsSettingViewActivity with mViewType 0 or 1.
 * Nothing is uploaded until onDestroy, which starts an update task only when the type differs from
 * the loaded value.
 */
package com.lanvolia.android.zhiku.activity.contacts.setting;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvolia.android.zhiku.AppContextData;
import com.lanvolia.android.zhiku.R;
import com.lanvolia.android.zhiku.activity.BaseActivity;
import com.lanvolia.android.zhiku.activity.TabMainActivity;
import com.lanvolia.android.zhiku.api.ContactApi;
import com.lanvolia.android.zhiku.dialog.WaitingDialog;
import com.lanvolia.android.zhiku.utils.CommonUtils;

public class ContactsSettingActivity extends BaseActivity {

	/**
	 * Set to the most recently created instance in onCreate; this class never clears it.
	 */
	public static ContactsSettingActivity mInstance = null;

	private Button mBackBtn = null;

	private Button mSettingAllBtn = null;
	private Button mSettingPartBtn = null;

	private RelativeLayout mSettingAllRl = null;
	private RelativeLayout mSettingPartRl = null;
	private RelativeLayout mBottomRl = null;
	private RelativeLayout mPartOrgRl = null;
	private RelativeLayout mPartContactRl = null;

	private TextView mTipsTv = null;

	// 完全开放--0,部分开放--1,完全屏蔽--2
	private int mSettingType = 0;
	/**
	 * The type as loaded from the server; onDestroy compares it with mSettingType to decide
	 * whether an upload is needed.
	 */
	private int mSettingTypeTemp = 0;

	private Context mContext = null;

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.act_contacts_setting);

		mContext = this;

		mInstance = this;

		// The load starts before the views are looked up. This works because onPostExecute runs on
		// the main thread only after onCreate has returned and findViews has filled the fields
		// that refreshUI uses.
		initData();

		findViews();

		setViews();
	}

	/**
	 * 初始化数据。
	 */
	private void initData() {
		new GetSettingTypeAsyncTask().execute();
	}

	/**
	 * 查找资源。
	 */
	private void findViews() {
		mBackBtn = (Button) findViewById(R.id.act_common_topbar_back_btn);

		mSettingAllBtn = (Button) findViewById(R.id.act_contacts_setting_all_btn);
		mSettingPartBtn = (Button) findViewById(R.id.act_contacts_setting_part_btn);

		mSettingAllRl = (RelativeLayout) findViewById(R.id.act_contacts_setting_all_rl);
		mSettingPartRl = (RelativeLayout) findViewById(R.id.act_contacts_setting_part_rl);

		mTipsTv = (TextView) findViewById(R.id.act_contacts_setting_intro_tv);

		mBottomRl = (RelativeLayout) findViewById(R.id.act_contacts_setting_bottom_rl);
		mPartOrgRl = (RelativeLayout) findViewById(R.id.act_contacts_setting_part_org_rl);
		mPartContactRl = (RelativeLayout) findViewById(R.id.act_contacts_setting_part_person_rl);
	}

	/**
	 * 初始化视图数据。
	 */
	private void setViews() {
		mBackBtn.setOnClickListener(onClick);

		mSettingAllBtn.setOnClickListener(onClick);
		mSettingPartBtn.setOnClickListener(onClick);

		mSettingAllRl.setOnClickListener(onClick);
		mSettingPartRl.setOnClickListener(onClick);

		mPartOrgRl.setOnClickListener(onClick);
		mPartContactRl.setOnClickListener(onClick);
	}

	private OnClickListener onClick = new OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.act_common_topbar_back_btn:

				finish();
				break;

			case R.id.act_contacts_setting_all_rl:
			case R.id.act_contacts_setting_all_btn:

				// 如果设置类型不为“完全开放”，则重新设置
				if (mSettingType != 0) {
					mSettingType = 0;
					refreshUI();
				}

				break;

			case R.id.act_contacts_setting_part_rl:
			case R.id.act_contacts_setting_part_btn:

				// 如果设置类型不为“部分开放”，则重新设置
				if (mSettingType != 1) {
					mSettingType = 1;
					refreshUI();
				}

				break;

			case R.id.act_contacts_setting_part_org_rl:
				Intent intent1 = new Intent(mContext,
						ContactsSettingViewActivity.class);
				// Position 0 of mViewType matches the organization row, and 1 matches the person
				// row.
				intent1.putExtra("mViewType", 0);
				mContext.startActivity(intent1);
				break;

			case R.id.act_contacts_setting_part_person_rl:
				Intent intent2 = new Intent(mContext,
						ContactsSettingViewActivity.class);
				intent2.putExtra("mViewType", 1);
				mContext.startActivity(intent2);

				break;

			}
		}
	};

	private void refreshUI() {

		// Only type 1 shows the bottom bar holding the org and person rows. Type 2 draws the
		// "forced" check and disables every choice. Any other value leaves the views unchanged.
		switch (mSettingType) {
		// 完全开放
		case 0:
			mSettingAllBtn.setBackgroundResource(R.drawable.check_style01_focused);
			mSettingPartBtn.setBackgroundResource(R.drawable.check_style01_normal);

			mSettingAllBtn.setClickable(true);
			mSettingPartBtn.setClickable(true);

			mSettingAllRl.setClickable(true);
			mSettingPartRl.setClickable(true);

			mBottomRl.setVisibility(View.GONE);

			mTipsTv.setText("温馨提示：您在这里可设置您的联系方式对哪些人开放");

			break;

		// 部分开放
		case 1:
			mSettingAllBtn.setBackgroundResource(R.drawable.check_style01_normal);
			mSettingPartBtn.setBackgroundResource(R.drawable.check_style01_focused);

			mSettingAllBtn.setClickable(true);
			mSettingPartBtn.setClickable(true);

			mSettingAllRl.setClickable(true);
			mSettingPartRl.setClickable(true);

			mBottomRl.setVisibility(View.VISIBLE);

			mTipsTv.setText("温馨提示：您在这里可设置您的联系方式对哪些人开放");

			break;

		// 完全屏蔽
		case 2:
			mSettingAllBtn.setBackgroundResource(R.drawable.check_style01_forced);
			mSettingPartBtn.setBackgroundResource(R.drawable.check_style01_normal);

			mSettingAllBtn.setClickable(false);
			mSettingPartBtn.setClickable(false);

			mSettingAllRl.setClickable(false);
			mSettingPartRl.setClickable(false);

			mBottomRl.setVisibility(View.GONE);

			mTipsTv.setText("温馨提示：您在这里不可进行任何设置，所有人都可见您的联系方式");

			break;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// For example, if the server returned 0 and the user picked 1, the values differ and an
		// update with 1 is sent. If the user switched back to 0 before leaving, nothing is sent.
		if (mSettingTypeTemp != mSettingType) {
			CommonUtils.log("i", "==============>onPause", "SettingAsyncTask");
			// The task outlives the activity, which is why its success toast uses the application
			// context instead of this activity.
			new SettingAsyncTask().execute();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	private class SettingAsyncTask extends AsyncTask<String, String, String> {

		ContactApi contactApi = new ContactApi();

		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... params) {
			// Sends mSettingType as it is when the background work runs, which is after the
			// activity has been destroyed.
			return contactApi.updateContactSettingType(mSettingType, null);
		}

		@Override
		protected void onPostExecute(String result) {

			// Any result other than "success" is passed, together with the HTTP response code, to
			// TabMainActivity's shared handler.
			if (result.equals("success")) {
				Toast.makeText(AppContextData.getInstance().getApplicationContext(), "已修改设置", Toast.LENGTH_SHORT).show();
			} else {
				TabMainActivity.mInstance.handleResultInfo(mContext, result,
						contactApi.getResponseCode());
			}

			super.onPostExecute(result);
		}
	}

	private class GetSettingTypeAsyncTask extends
			AsyncTask<Integer, String, String> {

		ContactApi contactApi = new ContactApi();

		WaitingDialog dlg = null;

		protected void onPreExecute() {

			dlg = new WaitingDialog(mContext, "正在加载");
			dlg.showDlg();

			super.onPreExecute();
		}

		@Override
		protected String doInBackground(Integer... params) {
			return contactApi.getContactsSettingType();
		}

		@Override
		protected void onPostExecute(String result) {

			// The dialog is closed before branching, so it goes away on both success and failure.
			dlg.closeDlg();

			if (result.equals("success")) {

				// Both fields take the same value, so an unchanged choice triggers no upload in
				// onDestroy. On failure they keep their initial 0, and refreshUI draws the
				// fully-open state.
				mSettingTypeTemp = contactApi.getSettingType();
				mSettingType = mSettingTypeTemp;
			} else {
				TabMainActivity.mInstance.handleResultInfo(mContext, result,
						contactApi.getResponseCode());
			}

			refreshUI();

			super.onPostExecute(result);
		}
	}
}
