/*
 * Intro page for the lock screen feature that marks itself as shown in the user's config as soon
 * as it is created. The bottom button opens the pattern drawing page when the checkbox is ticked
 * and the lock screen main page otherwise; the back key also goes to the main page. Each route
 * finishes this activity.
 */
package com.lanvolia.android.zhiku.activity.more;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;

import com.lanvolia.android.zhiku.AppContextData;
import com.lanvolia.android.zhiku.R;
import com.lanvolia.android.zhiku.activity.BaseActivity;
import com.lanvolia.android.zhiku.model.ConfigBean;
import com.lanvolia.android.zhiku.model.UserBean;
import com.lanvolia.android.zhiku.utils.UserUtil;

/**
 * 第一次启动锁屏设置引导页面
 * 
 */
public class LockScreenIntroActivity extends BaseActivity {

	private Context mContext;
	private Button mBottomBtn;
	private CheckBox mSetCb;
	float mStartX;
	private AppContextData mAppContextData;
	private UserBean mUserBean;
	private ConfigBean mConfigBean;
	private UserUtil mUserUtils = AppContextData.getInstance()
			.getUserUtilInstance();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 无标题栏
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.act_lockscreen_intro);
		mContext = this;
		mAppContextData = AppContextData.getInstance();
		mUserBean = mAppContextData.getUserBeanInstance();
		mConfigBean = mUserUtils.getConfigBeanByUserId(mUserBean
				.getRemoteId());
		// Saved on creation, before any choice, so leaving by any route still counts as the intro
		// having been seen.
		mConfigBean.setFirstLockScreen(false); // 标识已经启动过此页面
		mUserUtils.saveConfigBean(mConfigBean);

		mBottomBtn = (Button) findViewById(R.id.act_lockscreen_intro_sure_btn);
		mSetCb = (CheckBox) findViewById(R.id.act_lockscreen_intro_set_cb);
		mBottomBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (mSetCb.isChecked()) { // 若已选中立即设置图案勾选框
					// 进入手势图案开启页面
					Intent intent01 = new Intent(LockScreenIntroActivity.this,
							LockScreenGestureSetActivity.class);
					startActivity(intent01);
				} else {
					// 进入锁屏设置主页面
					Intent intent02 = new Intent(LockScreenIntroActivity.this,
							LockScreenMainActivity.class);
					startActivity(intent02);
				}
				// Finishing after either start keeps this intro off the back stack.
				finish();
			}
		});
	}

	/**
	 * 重写手机按键监听方法
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is consumed by returning true after the redirect; other keys go to the superclass.
		boolean result = true;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Intent intent = new Intent(mContext, LockScreenMainActivity.class);
			mContext.startActivity(intent);
			finish();
		} else {
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}
}
