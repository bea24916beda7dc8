/*
 * Lets the user view and change the app server host: the field starts with ConstData.getAppHost(),
 * and submitting a non-empty, changed value saves it through UserUtil and rebuilds
 * ConstData.GENERAL_URL from it before closing.
 */
package com.lanvolia.android.zhiku.activity;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.lanvolia.android.zhiku.AppContextData;
import com.lanvolia.android.zhiku.ConstData;
import com.lanvolia.android.zhiku.R;
import com.lanvolia.android.zhiku.utils.UserUtil;

/**
 * app服务器地址设置
 * 
 */
public class HostSettingActivity extends Activity {
	private Button mBackBtn;
	private Button mSubmitBtn;
	private EditText mInputEt;
	private Context mContext;
	/**
	 * Host in effect when the screen opened; submit compares against it to skip saving an
	 * unchanged value.
	 */
	private String mAppHost = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.act_host_setting);
		mContext = this;
		mAppHost = ConstData.getAppHost();
		findViews();
		setViews();
	}

	private void findViews() {
		mInputEt = (EditText) findViewById(R.id.act_host_setting_host_et);
		mSubmitBtn = (Button) findViewById(R.id.act_host_setting_submit_btn);
		mBackBtn = (Button) findViewById(R.id.act_common_topbar_back_btn);
	}

	private void setViews() {
		if (mAppHost != null && !mAppHost.equals("")) {
			mInputEt.setText(mAppHost);
			mInputEt.setSelection(mAppHost.length());
		}
		mBackBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		mSubmitBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only space characters are removed, anywhere in the text, so " a b " becomes
				// "ab".
				String hostAddr = mInputEt.getText().toString().replaceAll(" ", "");
				if (hostAddr != null && !hostAddr.equals("")) {
					if (!hostAddr.equals(mAppHost)) {
						AppContextData instance = AppContextData.getInstance();
						UserUtil userUtilInstance = instance.getUserUtilInstance();
						userUtilInstance.savePrivateAppHostTmpInfo(hostAddr
								.replaceAll(" ", ""));
						Toast.makeText(mContext, "设置成功", Toast.LENGTH_SHORT)
								.show();
						ConstData.GENERAL_URL = "http://"
								+ hostAddr.replaceAll(" ", "") + "/pda/";
					}
					// An unchanged host also closes the screen, without saving or a toast.
					finish();
				} else {
					Toast.makeText(mContext, "服务器地址不能为空",
							Toast.LENGTH_SHORT).show();
				}

			}
		});
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back simply finishes, the same as the top-bar back button.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
