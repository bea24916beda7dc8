/*
 * Second step of setting or removing a lock gesture: it receives the first-drawn pattern as the
 * "gesture" extra, asks for it again and compares the two strings. On a match, startType 1 opens
 * LockScreenGestureSetActivity, 2 clears the stored gesture and opens LockScreenMainActivity, and
 * any other value only finishes. The back button and the back key both go to
 * LockScreenMainActivity.
 */
package com.lanvolia.android.zhiku.activity.more;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanvolia.android.zhiku.AppContextData;
import com.lanvolia.android.zhiku.R;
import com.lanvolia.android.zhiku.activity.BaseActivity;
import com.lanvolia.android.zhiku.model.ConfigBean;
import com.lanvolia.android.zhiku.model.UserBean;
import com.lanvolia.android.zhiku.utils.UserUtil;
import com.lanvolia.android.zhiku.zhikulock.ZhikuLockView;

/**
 * 确认手势密码页面
 */
public class LockScreenGestureConfirmActivity extends BaseActivity {
	
	private Context mContext;
	
	private Button mBackBtn;
	private LinearLayout mBottomBtnLL;
	private TextView mTitleText,mTopText;
	private ZhikuLockView mLockPatternView;
	
	/**
	 * Replaced in onCreate by the "gesture" extra; onComplete calls equals on it, so callers must
	 * pass that extra.
	 */
	private String mGestureStrBundle = "";
	
	/**
	 * The default 0 matches neither branch of startActByType, so a correct pattern only closes
	 * this screen.
	 */
	private int mStartTypeBundle = 0;
	
	private UserUtil mUserUtils;
	private ConfigBean mConfigBean;
	private AppContextData mAppContextData;
	private UserBean mUserBean;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);//去标题栏
		setContentView(R.layout.act_lockscreen_gesture_set);
		mContext = this;
		mUserUtils = AppContextData.getInstance().getUserUtilInstance();
		mAppContextData = AppContextData.getInstance();
		mUserBean = mAppContextData.getUserBeanInstance();
		// Loaded once at creation and written back only for startType 2.
		mConfigBean = mUserUtils.getConfigBeanByUserId(mUserBean.getRemoteId());
		mGestureStrBundle = getIntent().getStringExtra("gesture");
		mStartTypeBundle = getIntent().getIntExtra("startType",0);
		findViews();
		setViews();
	}
	private void findViews(){
		mBackBtn = (Button)findViewById(R.id.act_common_topbar_back_btn);
		mBottomBtnLL = (LinearLayout)findViewById(R.id.act_ls_bottom_btn_ll);
		mTopText = (TextView)findViewById(R.id.act_ls_toptext_tv);
		mTitleText = (TextView)findViewById(R.id.act_common_topbar_title_tv);
		mLockPatternView = (ZhikuLockView)findViewById(R.id.act_ls_lockpatternview);
	}
	
	private void setViews(){
		// The bottom button row is hidden, leaving the pattern view and the back button as the
		// only inputs.
		mBottomBtnLL.setVisibility(View.GONE);
		mBackBtn.setOnClickListener(onClick);
		mTopText.setText("输入您的图案");
		mTitleText.setText("确认您的图案");
		mLockPatternView.setOnCompleteListener(new ZhikuLockView.OnPatternListener() {
			
			@Override
			public void onPatternStart() {
				// Restores the prompt when a new drawing begins after an error message.
				mTopText.setText("输入您的图案");
			}

			@Override
			public void onComplete(String password) {
				if (password != null && !password.equals("")) {
					// Exact string equality with the first pattern; any difference keeps the user
					// here with the error marked.
					if (mGestureStrBundle.equals(password)) {
						startActByType();
					} else {
						mTopText.setText("输入密码错误，请重新输入");
						mLockPatternView.markError();
					}
				}else{
					mTopText.setText("请重试");
					mLockPatternView.markError();
				}
			}
		});
		
	}
	/**
	 * 根据启动的类型启动对应的Activity
	 */
	private void startActByType(){
		Intent intent = null;
		// Example: startType 1 moves on to LockScreenGestureSetActivity; startType 2 first saves
		// an empty gesture, then opens LockScreenMainActivity.
		if(mStartTypeBundle==1){
			intent = new Intent(mContext,LockScreenGestureSetActivity.class);
		}
		else if(mStartTypeBundle==2){
			mConfigBean.setLockScreenGesture("");
			mUserUtils.saveConfigBean(mConfigBean);
			intent = new Intent(mContext,LockScreenMainActivity.class);
		}
		if(intent!=null){
			mContext.startActivity(intent);
		}
		// Finishes in every branch, so this screen never stays on the back stack after a match.
		finish();
	}
	private View.OnClickListener onClick = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			switch (view.getId()) {
			case R.id.act_common_topbar_back_btn:
				back2FinishAct();
				break;
			}
		}
		
	};
	private void back2FinishAct(){
		// The back button and the back key both land on LockScreenMainActivity instead of simply
		// returning to the previous screen.
		Intent intent = new Intent(mContext,LockScreenMainActivity.class);
		mContext.startActivity(intent);
		finish();
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(keyCode==KeyEvent.KEYCODE_BACK){
			back2FinishAct();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

}
