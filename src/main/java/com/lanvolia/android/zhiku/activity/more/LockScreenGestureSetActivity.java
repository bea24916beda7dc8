/*
 * Walks the user through drawing an unlock pattern twice and saves it to the current user's config
 * only after the second drawing matches the first. The pattern view's completion callback records
 * each drawing in mGestureStrNew and, depending on isNextMode, either offers Continue or checks
 * the drawing against mGestureStrFirst. The click handler reads the button labels as its state:
 * Continue stores the first drawing and enters confirm mode, Confirm saves, and Retry resets.
 * Every exit goes through back2FinishAct, which returns to the tab page when launched with
 * isFromMain and to the lock screen main page otherwise.
 */
package com.lanvolia.android.zhiku.activity.more;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.lanvolia.android.zhiku.AppContextData;
import com.lanvolia.android.zhiku.R;
import com.lanvolia.android.zhiku.activity.BaseActivity;
import com.lanvolia.android.zhiku.activity.TabMainActivity;
import com.lanvolia.android.zhiku.model.ConfigBean;
import com.lanvolia.android.zhiku.model.UserBean;
import com.lanvolia.android.zhiku.utils.UserUtil;
import com.lanvolia.android.zhiku.zhikulock.ZhikuLockView;

/**
 * 解锁图案设置页面
 * 
 */
public class LockScreenGestureSetActivity extends BaseActivity {

	private Context mContext;
	private ZhikuLockView mLockPatternView;
	private Button mCancelBtn;
	private Button mNextBtn;
	private Button mBackBtn;
	private TextView mTopText;
	private AppContextData mAppContextData;
	private UserBean mUserBean;
	private ConfigBean mConfigBean;
	/**
	 * Empty means no first drawing is held; the Continue click sets it and the Retry and Confirm
	 * clicks clear it.
	 */
	private String mGestureStrFirst = ""; // 第一次输入的解锁手势
	private String mGestureStrNew = ""; // 手势
	private UserUtil mUserUtils = AppContextData.getInstance()
			.getUserUtilInstance();
	/**
	 * False while drawing the first pattern, true while drawing it again to confirm.
	 */
	private boolean isNextMode = false; // 继续状态标识符
	private boolean isFromMain = false; // 是否是从主页面进入功能

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 无标题栏
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.act_lockscreen_gesture_set);

		mContext = this;
		mAppContextData = AppContextData.getInstance();
		mUserBean = mAppContextData.getUserBeanInstance();
		mConfigBean = mUserUtils.getConfigBeanByUserId(mUserBean
				.getRemoteId());
		// 接受外部传参
		if (getIntent() != null) {
			// Defaults to false when the extra is absent, so exits then go to
			// LockScreenMainActivity.
			isFromMain = getIntent().getBooleanExtra("isFromMain", false);
		}
		findViews();
		setViews();
	}

	/**
	 * 初始化控件
	 */
	private void findViews() {
		mCancelBtn = (Button) findViewById(R.id.act_ls_cancel_btn);
		mNextBtn = (Button) findViewById(R.id.act_ls_next_btn);
		mBackBtn = (Button) findViewById(R.id.act_common_topbar_back_btn);
		mTopText = (TextView) findViewById(R.id.act_ls_toptext_tv);
		// 手势解锁控件
		mLockPatternView = (ZhikuLockView) findViewById(R.id.act_ls_lockpatternview);

	}

	/**
	 * 设置控件属性
	 */
	private void setViews() {
		mCancelBtn.setOnClickListener(onClick);
		mNextBtn.setOnClickListener(onClick);
		mBackBtn.setOnClickListener(onClick);
		mTopText.setText("绘制解锁图案");
		mCancelBtn.setText("取消");
		mCancelBtn.setBackgroundResource(R.drawable.lockscreen_bottom_btn_cancel);
		mNextBtn.setText("继续");
		mNextBtn
				.setBackgroundResource(R.drawable.lockscreen_bottom_btn_continue_gray);
		// Continue starts out unclickable and only becomes clickable after a non-empty drawing
		// completes.
		mNextBtn.setClickable(false); // 未绘制一个手势完成前，不可点击该按钮

		/**
		 * 设置监听器，监听手势图案绘制开始(onPatternStart，无参数)和
		 * 绘制完成(onComplete，参数为用户绘制完成的手势的文本串)的回调
		 */
		mLockPatternView
				.setOnCompleteListener(new ZhikuLockView.OnPatternListener() {

					@Override
					public void onPatternStart() {
						mTopText.setText("密码太短，至少连续四个点");
					}

					@Override
					public void onComplete(String password) {
						// Overwritten on every completed drawing, so the Confirm click saves the
						// latest one, which the match check has made equal to the first.
						mGestureStrNew = password;
						// A null or empty result is handled as a rejected drawing in the else
						// branch.
						if (mGestureStrNew != null
								&& !mGestureStrNew.equals("")) {
							if (isNextMode) {
								// In confirm mode the label already reads 确认, so a match only
								// makes it clickable and a mismatch leaves it unclickable until a
								// redraw matches.
								if (mGestureStrNew.equals(mGestureStrFirst)) {
									mTopText.setText("您的新解锁图案");
									mNextBtn.setClickable(true);
									mNextBtn.setText("确认");
									mNextBtn
											.setBackgroundResource(R.drawable.lockscreen_bottom_btn_sure);
								} else {
									mLockPatternView.markError();
									mNextBtn.setClickable(false);
									mNextBtn
											.setBackgroundResource(R.drawable.lockscreen_bottom_btn_continue_gray);
									mTopText.setText("错误");
								}
							} else {
								mTopText.setText("图案已记录");
								mCancelBtn.setText("重试");
								mCancelBtn
										.setBackgroundResource(R.drawable.lockscreen_bottom_btn_retry);
								mNextBtn.setText("继续");
								mNextBtn
										.setBackgroundResource(R.drawable.lockscreen_bottom_btn_continue);
								mNextBtn.setClickable(true);
							}
						} else {
							mLockPatternView.markError();
							mNextBtn.setClickable(false);
							mNextBtn
									.setBackgroundResource(R.drawable.lockscreen_bottom_btn_continue_gray);
							mTopText.setText("密码太短，至少连续四个点");
						}
					}
				});
	}

	private View.OnClickListener onClick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.act_common_topbar_back_btn: // 顶部返回按钮
				back2FinishAct();
				break;
			case R.id.act_ls_cancel_btn: // 取消/重试按钮
				// The label doubles as a state flag, so these strings must match the setText calls
				// exactly.
				String cancelBtnText = mCancelBtn.getText().toString();
				if (cancelBtnText.equals("取消")) {
					back2FinishAct();
				} else if (cancelBtnText.equals("重试")) {
					mGestureStrFirst = "";
					isNextMode = false;
					// 恢复初始界面
					mTopText.setText("绘制解锁图案");
					mLockPatternView.clearPassword();
					mCancelBtn.setText("取消");
					mCancelBtn
							.setBackgroundResource(R.drawable.lockscreen_bottom_btn_cancel);
					mNextBtn.setText("继续");
					mNextBtn
							.setBackgroundResource(R.drawable.lockscreen_bottom_btn_continue_gray);
					mNextBtn.setClickable(false);
				}
				break;
			case R.id.act_ls_next_btn: // 继续/确认按钮
				String btnText = mNextBtn.getText().toString();
				if (btnText.equals("继续")) { // 未确认时
					// Continue is only clickable after a non-empty drawing, so this copies a real
					// pattern.
					mGestureStrFirst = mGestureStrNew; // 记录第一次绘制的手势
					isNextMode = true;
					mTopText.setText("重新绘制图案以确认");
					mLockPatternView.clearPassword();
					mNextBtn.setText("确认");
					mNextBtn
							.setBackgroundResource(R.drawable.lockscreen_bottom_btn_continue_gray);
					// Confirm mode shows Cancel rather than Retry, so the cancel button exits the
					// page here instead of restarting.
					mCancelBtn.setText("取消");
					mCancelBtn
							.setBackgroundResource(R.drawable.lockscreen_bottom_btn_cancel);
					mNextBtn.setClickable(false);
				} else if (btnText.equals("确认")) { // 确定时
					mGestureStrFirst = "";
					isNextMode = false;
					mTopText.setText("绘制解锁图案");
					// 该处设置密码
					mConfigBean.setLockScreenGesture(mGestureStrNew);
					mUserUtils.saveConfigBean(mConfigBean); // 保存配置
					back2FinishAct();
				}
				break;
			default:
				break;
			}
		}
	};

	/**
	 * 结束此页面跳转
	 */
	private void back2FinishAct() {
		// Starting the target before finish keeps a page on screen: the tab page gets isFromMain
		// back.
		Intent intent=null;
		if(isFromMain){
			intent = new Intent(mContext,TabMainActivity.class);
			intent.putExtra("isFromMain", isFromMain);
		}else{
			 intent = new Intent(mContext,
					LockScreenMainActivity.class);
		}
		
		mContext.startActivity(intent);
		finish();
	}

	/**
	 * 重写手机按键监听方法
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// The redirect runs, then the key event still goes to the superclass.
			back2FinishAct();
		}
		return super.onKeyDown(keyCode, event);
	}
}
