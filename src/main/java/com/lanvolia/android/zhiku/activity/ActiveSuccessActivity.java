/*
 * Confirms a finished activation by showing the email from the "active_email" extra, and offers
 * three exits: back to a fresh activation form, on to the login screen, or just closing. findViews
 * must run before setViews, which attaches the shared listener and fills in the email text.
 */
package com.lanvolia.android.zhiku.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.lanvolia.android.zhiku.R;

public class ActiveSuccessActivity extends BaseActivity {

	private Button mBackBtn, mSubmitBtn;
	private TextView mMailTv, mMailShowTv;
	private Context mContext;
	private String mEmailStr = "";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.act_active_success);

		mContext = this;
		// Replaces the empty default; the value is null when the starting intent carries no such
		// extra.
		mEmailStr = getIntent().getStringExtra("active_email");

		findViews();
		setViews();

	}

	private void findViews() {

		mBackBtn = (Button) findViewById(R.id.tabact_main_topbar_back_btn);
		mSubmitBtn = (Button) findViewById(R.id.act_active_success_submit_btn);
		mMailTv = (TextView) findViewById(R.id.act_active_success_03_tv);
		mMailShowTv = (TextView) findViewById(R.id.act_active_success_02_tv);
	}

	private void setViews() {
		mBackBtn.setOnClickListener(onClick);
		mSubmitBtn.setOnClickListener(onClick);
		mMailTv.setOnClickListener(onClick);

		// Appending "" always gives setText a String, so a null email is displayed as the text
		// "null".
		mMailShowTv.setText(mEmailStr + "");

	}

	private View.OnClickListener onClick = new View.OnClickListener() {
		public void onClick(View v) {
			switch (v.getId()) {

			case R.id.tabact_main_topbar_back_btn:
				// 转入激活账户的界面
				Intent intentActive = new Intent(mContext,
						ActiveAccountActivity.class);
				// A new activation screen is started because the earlier one called finish on
				// success and is no longer on the back stack.
				startActivity(intentActive);
				finish();
				break;

			case R.id.act_active_success_submit_btn:
				// 回到登录界面
				Intent intentLogon = new Intent(mContext, LoginActivity.class);
				startActivity(intentLogon);
				finish();
				break;

			case R.id.act_active_success_03_tv:
				// 关闭当前界面
				finish();
				break;

			default:
				break;
			}
		}
	};
}
