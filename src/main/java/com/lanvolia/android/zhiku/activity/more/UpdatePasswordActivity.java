/*
 * Lets the user change the login password with three fields: old, new and confirm. clickSureBtn
 * checks them locally in order: that none is empty, that the old one equals the password cached in
 * the shared UserBean, that the two new entries match, and that the new one passes
 * isPasswordFormat. Each failure shows its own toast. Only when every check passes does
 * UpdatePwdTask send the new password through UserInfoApi off the main thread. On "success" it
 * writes the password into the cached bean and through UserUtil and closes the screen; any other
 * result goes to TabMainActivity.mInstance.handleResultInfo.
 */
package com.lanvolia.android.zhiku.activity.more;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import com.lanvolia.android.zhiku.AppContextData;
import com.lanvolia.android.zhiku.R;
import com.lanvolia.android.zhiku.activity.BaseActivity;
import com.lanvolia.android.zhiku.activity.TabMainActivity;
import com.lanvolia.android.zhiku.api.UserInfoApi;
import com.lanvolia.android.zhiku.dialog.HyCloudToast;
import com.lanvolia.android.zhiku.dialog.WaitingDialog;
import com.lanvolia.android.zhiku.model.UserBean;
import com.lanvolia.android.zhiku.utils.CommonUtils;
import com.lanvolia.android.zhiku.utils.UserUtil;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class UpdatePasswordActivity extends BaseActivity implements View.OnClickListener {	

	private Button mTopBackBtn;
	private Button mSureBtn;
	private EditText mOldPwdEt;
	private EditText mNewPwdEt;
	private EditText mSurePwdEt;
	
	/**
	 * The shared user bean from AppContextData; the old-password check reads it and a successful
	 * update writes the new password into it.
	 */
	private UserBean mUserBean;
	
	private Context mContext;
	private CommonUtils mCommonUtils = null;
	
		
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.act_update_password);
		
		mUserBean = AppContextData.getInstance().getUserBeanInstance();
		
		mContext=this;
		mCommonUtils = new CommonUtils();
		
		initView();
	}
	
	private void initView(){
		mTopBackBtn = (Button)findViewById(R.id.act_commont_top_back_btn);
		mSureBtn = (Button)findViewById(R.id.act_commont_top_right_btn);
		
		mTopBackBtn.setOnClickListener(this);
		mSureBtn.setOnClickListener(this);
		
		mOldPwdEt = (EditText)findViewById(R.id.act_update_pwd_old_password_et);
		mNewPwdEt = (EditText)findViewById(R.id.act_update_pwd_new_password_et);
		mSurePwdEt = (EditText)findViewById(R.id.act_update_pwd_sure_password_et);
		// Opens the keyboard and puts focus on the old-password field, so typing can start at
		// once.
		mCommonUtils.showKeyBoard(this,true);
		mOldPwdEt.requestFocus();
	}
	
	private void clickSureBtn(){
		// Hides the keyboard before any toast or waiting dialog appears.
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);  
		imm.hideSoftInputFromWindow(mOldPwdEt.getWindowToken(), 0);
		String oldPwd=mOldPwdEt.getText().toString();
		String newPwd=mNewPwdEt.getText().toString();
		String surePwd=mSurePwdEt.getText().toString();
		
		//判断是否为空
		if(oldPwd.equals("")||newPwd.equals("")||surePwd.equals("")){
			new HyCloudToast().show("信息输入不能为空");
		}else{
			//判断输入的旧密码是否正确
			if(oldPwd.equals(mUserBean.getPassWord())){
				//判断两次输入的新密码是否一致
				if(newPwd.equals(surePwd)){
					//判断密码是否合法
					if(isPasswordFormat(newPwd)){
						// The new password goes in as params[0] and is read back in
						// doInBackground.
						new UpdatePwdTask().execute(new String[]{newPwd});	
					}else{
						new HyCloudToast().showLong("6-12位，同时包含数字、字母或特殊字符(空格除外)，字母区分大小写");	
					}
				}else{
					new HyCloudToast().show("两次输入的新密码不一样");	
				}
			}else{
				new HyCloudToast().show("原密码不正确");	
			}
		}
	}
	
	/**
	 * Rejects a password that is empty or blank, that has a space, whose length is outside 6–12,
	 * that is all digits or all ASCII letters, or that has a CJK ideograph. It also rejects one
	 * made of a single repeated character. For example, "abc123" passes every check, while
	 * "!!!!!!" gets through the earlier tests and is refused only by the repeated-character loop.
	 */
	private boolean isPasswordFormat(String password) {
		if (null == password || password.trim().equals("") || password.contains(" ") || password.length() < 6||password.length() >12 || isNumFormat(password)
				|| isCharFormat(password)
				|| isContainChinese(password)) {
			return false;
		}
		// Stays true only if every character equals the first one.
		boolean isSame = true;
		char[] ch = password.toCharArray();

		for (int i = 0; i < ch.length; i++) {
			if (ch[0] != ch[i]) {
				isSame = false;
			}
		}
		if (isSame) {
			return false;
		}
		return true;
	}

	private boolean isNumFormat(String password) {
		// Matches strings made only of digits. Empty input would match too, but isPasswordFormat
		// has already refused it by this point.
		String patternPhone = "^[0-9]*$";
		Pattern pattern = Pattern.compile(patternPhone);
		return pattern.matcher(password).matches();
	}

	private boolean isCharFormat(String password) {
		String patternPhone = "^[a-zA-Z]*$";
		Pattern pattern = Pattern.compile(patternPhone);
		return pattern.matcher(password).matches();
	}

	private boolean isContainChinese(String password) {
		// Covers the CJK Unified Ideographs block U+4E00–U+9FA5, and find() makes a single such
		// character anywhere enough to match.
		String reg_charset = "[\u4E00-\u9FA5]";
		Pattern p = Pattern.compile(reg_charset);
		Matcher m = p.matcher(password);
		return m.find();
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()) {
		case R.id.act_commont_top_back_btn:{
			finish();
			break;
		}
		case R.id.act_commont_top_right_btn:{
			clickSureBtn();
			break;
		}
		}
	}	
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		System.gc();
	}

	/**
	 * onPreExecute shows the waiting dialog on the UI thread, doInBackground calls the server, and
	 * onPostExecute closes the dialog and acts on the result string.
	 */
	class UpdatePwdTask extends AsyncTask<String, String, String>{
		UserInfoApi api = new UserInfoApi();
		WaitingDialog dialog;
		/**
		 * Set in doInBackground so that onPostExecute can store the same value after success.
		 */
		String password;
		@Override
		protected void onPreExecute() {
			dialog = new WaitingDialog(mContext, "正在修改密码");
			dialog.showDlg();
			super.onPreExecute();
		}
	
		@Override
		protected String doInBackground(String... params) {
			password=params[0];
			return api.updatePassword(password);
		}
	
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			dialog.closeDlg();
			if(result.equals ("success")){
				new HyCloudToast().show("修改密码成功");
				mUserBean.setPassWord(password);
				UserUtil userUtil = new UserUtil();
				// Saves the password both as the temporary logon password and inside the saved
				// user info, so later logins use the new value.
				userUtil.saveLogonPasswordTmpInfo(password);
				userUtil.saveUserInfo(mUserBean);
				finish();				
			}else{
				// Passes the error text and the API's response code to the main tab activity,
				// which handles the message.
				TabMainActivity.mInstance.handleResultInfo(mContext,result,api.getResponseCode());
			}			
		}
	}
	
}
