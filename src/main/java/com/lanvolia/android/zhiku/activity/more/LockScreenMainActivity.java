/*
 * Settings page for the lock screen that treats a non-empty saved gesture as the lock being on.
 * setViews shows the on or off label and shows the reset row only when a gesture exists. The
 * switch leads to LockScreenGestureConfirmActivity with startType 2 when on, or to
 * LockScreenGestureSetActivity when off. The reset row leads to the confirm page with startType 1.
 * onResume reloads the config and reruns setViews, so returning shows the saved state. Each
 * navigation finishes this page; LockScreenGestureSetActivity starts it again when it exits.
 */
package com.lanvolia.android.zhiku.activity.more;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanvolia.android.zhiku.AppContextData;
import com.lanvolia.android.zhiku.R;
import com.lanvolia.android.zhiku.activity.BaseActivity;
import com.lanvolia.android.zhiku.model.ConfigBean;
import com.lanvolia.android.zhiku.model.UserBean;
import com.lanvolia.android.zhiku.utils.UserUtil;

/**
 * 设置锁屏界面
 * 
 */
public class LockScreenMainActivity extends BaseActivity implements
		View.OnClickListener {

	private Context mContext;
	private Button mBackBtn;
	private Button mSwitcherBtn;
	private TextView mSwitcherTv;
	private TextView mResetGestureTv;
	private RelativeLayout mSwitcherRl;
	private RelativeLayout mResetGestureRl;
	private View mLineView; // 分隔线
	private AppContextData mAppContextData;
	private UserBean mUserBean;
	private ConfigBean mConfigBean;
	private UserUtil mUserUtils = AppContextData.getInstance()
			.getUserUtilInstance();
	private String mGestureStr = ""; // 手势

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 无标题栏
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.act_lockscreen_main);
		mContext = this;
		mAppContextData = AppContextData.getInstance();
		mUserBean = mAppContextData.getUserBeanInstance();
		mConfigBean = mUserUtils.getConfigBeanByUserId(mUserBean
				.getRemoteId());
		// Only the first read; onResume reads it again before the page is shown.
		mGestureStr = mConfigBean.getLockScreenGesture();
		findViews();
		setViews();
	}

	/**
	 * 初始化控件
	 */
	private void findViews() {
		mBackBtn = (Button) findViewById(R.id.tabact_main_topbar_back_btn); // 顶部返回按钮
		mSwitcherBtn = (Button) findViewById(R.id.act_ls_main_switcher_btn); // 开启锁定开关
		mSwitcherRl = (RelativeLayout) findViewById(R.id.act_ls_main_switcher_rl); // 开启锁定开关区域
		mResetGestureRl = (RelativeLayout) findViewById(R.id.act_ls_main_reset_rl); // 重设解锁手势区域
		mSwitcherTv = (TextView) findViewById(R.id.act_ls_main_switcher_tv); // 开启锁定显示文字
		mResetGestureTv = (TextView) findViewById(R.id.act_ls_main_reset_tv); // 重设解锁手势显示文字
		mLineView = findViewById(R.id.line01); // 分隔线

	}

	/**
	 * 设置控件属性
	 */
	private void setViews() {
		// Null and empty both count as no gesture set, showing the off state.
		if (mGestureStr != null && !mGestureStr.equals("")) { // 若已设置过手势，显示关闭密码锁定
			mSwitcherTv.setText("关闭密码锁定");
			mSwitcherBtn.setBackgroundResource(R.drawable.lockscreen_open_btn);
			mLineView.setVisibility(View.VISIBLE);
			mResetGestureRl.setVisibility(View.VISIBLE);
			// The reset listener is attached only in this branch; otherwise the row is GONE and
			// cannot be tapped.
			mResetGestureRl.setOnClickListener(this);
		} else {
			mSwitcherTv.setText("开启密码锁定");
			mSwitcherBtn.setBackgroundResource(R.drawable.lockscreen_close_btn);
			mLineView.setVisibility(View.GONE);
			mResetGestureRl.setVisibility(View.GONE);
		}
		mSwitcherBtn.setOnClickListener(this);
		mBackBtn.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tabact_main_topbar_back_btn: // 顶部返回按钮
			finish();
			break;
		case R.id.act_ls_main_switcher_btn: // 开启锁定/关闭密码锁定开关
			// Same test as setViews, so the tap leads to the page matching the state on screen.
			if (mGestureStr != null && !mGestureStr.equals("")) {
				// 进入手势图案输入页面
				Intent intent = new Intent(mContext,
						LockScreenGestureConfirmActivity.class);
				// startType tells the confirm page which control opened it: 2 for the switch here,
				// 1 for the reset row.
				intent.putExtra("startType", 2);
				intent.putExtra("gesture", mGestureStr);
				mContext.startActivity(intent);
			} else {
				// 进入手势图案开启页面
				Intent intent = new Intent(mContext,
						LockScreenGestureSetActivity.class);
				mContext.startActivity(intent);
			}
			// This page is finished rather than kept below the next one, so it is rebuilt from
			// saved config when started again.
			finish();
			break;
		case R.id.act_ls_main_reset_rl: // 重设解锁手势
			Intent intentReset = new Intent(mContext,
					LockScreenGestureConfirmActivity.class);
			intentReset.putExtra("startType", 1);
			intentReset.putExtra("gesture", mGestureStr);
			mContext.startActivity(intentReset);
			finish();
			break;
		default:
			break;
		}
	}

	@Override
	public void onResume() {
		if (mUserBean != null) {
			// Re-fetched so a gesture saved or cleared by another page is picked up.
			mConfigBean = mUserUtils
					.getConfigBeanByUserId(mUserBean.getRemoteId());
			mGestureStr = mConfigBean.getLockScreenGesture();
		}
		// Also runs just after onCreate's call, so the first display is set up twice from the same
		// data.
		setViews();
		super.onResume();
	}

	@Override
	public void onDestroy() {
		System.gc();
		super.onDestroy();
	}

	/**
	 * 重写手机按键监听方法
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back closes the page without starting another and is consumed by returning true.
			finish();
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}
}
