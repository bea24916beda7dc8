package com.lanvolia.android.zhiku.activity.more;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanvolia.android.zhiku.R;
import com.lanvolia.android.zhiku.activity.BaseActivity;
import com.lanvolia.android.zhiku.threads.CheckApp;
import com.lanvolia.android.zhiku.utils.CommonUtils;
import com.lanvolia.android.zhiku.utils.DateUtil;

/**
 * 关于智库
 * 
 * 
 */
public class AboutAppInfoActivity extends BaseActivity {
	private Context mContext;
	private CommonUtils mCommonUtils = new CommonUtils();
	private TextView mVersionCodeTv;
	private TextView mCopyrightTv;
	private Button mBackBtn;

	private RelativeLayout mCheckNewRl; // 检查最新版
	private RelativeLayout mIntroFunctionRl; // 功能介绍
	private RelativeLayout mCodeDownloadRl; // 程序下载

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.act_aboutappinfo);
		mContext = this;

		// findViews must run before the setText calls below, because the view fields stay null
		// until it assigns them.
		findViews();
		mCopyrightTv.setText(getResources().getString(R.string.copyright_c)
				+ DateUtil.getCurrentYearStr() + "  All Rights Reserved");
		// The label is "V" followed by the version name from CommonUtils.
		mVersionCodeTv.setText("V" + mCommonUtils.getVersionName(mContext));

		mCheckNewRl.setOnClickListener(onClick);
		mIntroFunctionRl.setOnClickListener(onClick);
		mCodeDownloadRl.setOnClickListener(onClick);
		mBackBtn.setOnClickListener(onClick);
	}

	/**
	 * One listener serves all four views and tells them apart by view id.
	 */
	private View.OnClickListener onClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.act_common_topbar_back_btn:
				finish();
				break;
			case R.id.act_aboutappinfo_checknew_rl:
				// Sets the shared static flag CheckApp.mNoShow before each manual check. The task
				// itself is created with true as its second argument.
				CheckApp.mNoShow = true;
				new CheckApp(mContext, true).execute();
				break;
			case R.id.act_aboutappinfo_codedownload_rl:
				Intent intentCodeDownload = new Intent(AboutAppInfoActivity.this,
						CodeDownloadActivity.class);
				mContext.startActivity(intentCodeDownload);
				break;
			default:
				break;
			}
		}
	};

	private void findViews() {
		mVersionCodeTv = (TextView) findViewById(R.id.act_aboutapp_versioncode_tv);
		mCopyrightTv = (TextView) findViewById(R.id.act_aboutapp_copyright_tv);
		mBackBtn = (Button) findViewById(R.id.act_common_topbar_back_btn);
		mCheckNewRl = (RelativeLayout) findViewById(R.id.act_aboutappinfo_checknew_rl);
		mIntroFunctionRl = (RelativeLayout) findViewById(R.id.act_aboutappinfo_intro_rl);
		mCodeDownloadRl = (RelativeLayout) findViewById(R.id.act_aboutappinfo_codedownload_rl);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Requests a garbage collection after the screen is destroyed.
		System.gc();
	}
}
