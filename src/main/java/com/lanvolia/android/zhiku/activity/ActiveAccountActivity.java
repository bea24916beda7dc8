/*
 * Collects company name, mobile number, email and certification number, checks that none is blank,
 * and activates the account in a background task. onCreate also starts a company-list request.
 * findViews must run before setViews, because setViews attaches listeners to the views it looks
 * up. One shared click listener sends the back button to the login screen, the legal-notice text
 * to its own screen and the submit button to validation. On a "success" result the entered email
 * goes to the success screen and this screen closes; any other result string is shown as a toast.
 */
package com.lanvolia.android.zhiku.activity;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvolia.android.zhiku.R;
import com.lanvolia.android.zhiku.api.UserInfoApi;
import com.lanvolia.android.zhiku.dialog.WaitingDialog;

public class ActiveAccountActivity extends BaseActivity {

	private EditText mCerifyNumEt, mMobileEt, mEmailEt;
	private AutoCompleteTextView mCompanyEt;
	private Button mBackBtn, mSubmitBtn;
	private CheckBox mCheckBox;
	private TextView mLawTv;
	private Context mContext;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.act_active);

		mContext = this;

		// The request runs in an AsyncTask, so starting it before the views are found does not
		// hold up building the layout.
		new GetCompanyListAsyncTask().execute();

		findViews();
		setViews();

	}

	private void findViews() {
		mCompanyEt = (AutoCompleteTextView) findViewById(R.id.act_active_account_company_et);
		mMobileEt = (EditText) findViewById(R.id.act_active_account_phone_et);
		mEmailEt = (EditText) findViewById(R.id.act_active_account_mail_et);
		mCerifyNumEt = (EditText) findViewById(R.id.act_active_account_cerifynum_et);

		mCheckBox = (CheckBox) findViewById(R.id.act_active_account_lawinfo_cb);
		mBackBtn = (Button) findViewById(R.id.tabact_main_topbar_back_btn);
		mSubmitBtn = (Button) findViewById(R.id.act_active_account_btn);
		mLawTv = (TextView) findViewById(R.id.act_active_account_lawinfo_tv);
	}

	private void setViews() {

		// Checking or unchecking the legal-notice box turns the submit button's clickability on or
		// off, so an unchecked box stops taps from reaching the submit case.
		mCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				mSubmitBtn.setClickable(isChecked);
			}
		});

		mBackBtn.setOnClickListener(onClick);
		mSubmitBtn.setOnClickListener(onClick);
		mLawTv.setOnClickListener(onClick);

	}

	/**
	 * A single listener serves the back button, the submit button and the legal-notice text, and
	 * branches on the clicked view's id.
	 */
	private View.OnClickListener onClick = new View.OnClickListener() {
		public void onClick(View v) {
			switch (v.getId()) {

			case R.id.tabact_main_topbar_back_btn:
				// 转入登录界面
				Intent intentLogon = new Intent(mContext, LoginActivity.class);
				startActivity(intentLogon);
				// Finishing removes this screen from the back stack, so pressing back on the login
				// screen does not return here.
				finish();
				break;

			case R.id.act_active_account_btn:
				// 根据内容去激活账户
				String companyName = mCompanyEt.getText().toString();
				String mobileNum = mMobileEt.getText().toString();
				String email = mEmailEt.getText().toString();
				String cerifyNum = mCerifyNumEt.getText().toString();

				if (companyName == null || companyName.trim().equals("")) {
					Toast.makeText(mContext, "公司名称不能为空", Toast.LENGTH_SHORT)
							.show();
				} else if (mobileNum == null || mobileNum.trim().equals("")) {
					Toast.makeText(mContext, "手机号码不能为空", Toast.LENGTH_SHORT)
							.show();
				} else if (email == null || email.trim().equals("")) {
					Toast.makeText(mContext, "邮箱不能为空", Toast.LENGTH_SHORT)
							.show();
				} else if (cerifyNum == null || cerifyNum.trim().equals("")) {
					Toast.makeText(mContext, "认证号码不能为空", Toast.LENGTH_SHORT)
							.show();
				} else {
					// 执行激活任务
					new ActiveAccountAsyncTask().execute(companyName, mobileNum,
							cerifyNum, email);
				}

				break;

			case R.id.act_active_account_lawinfo_tv:
				// 转入 法律声明的界面
				Intent intent = new Intent(mContext,
						ActiveLawInfoActivity.class);
				startActivity(intent);
				break;

			default:
				break;
			}
		}
	};

	private class ActiveAccountAsyncTask extends
			AsyncTask<String, String, String> {

		UserInfoApi userInfoApi = new UserInfoApi();
		WaitingDialog dlg = null;
		/**
		 * Holds the email taken from the parameters so onPostExecute can pass it on; AsyncTask
		 * makes fields written in doInBackground visible in onPostExecute.
		 */
		String mail = "";

		@Override
		protected void onPreExecute() {

			// The dialog is shown on the UI thread before the request starts and is closed first
			// in onPostExecute, whatever the result.
			dlg = new WaitingDialog(mContext, "正在提交");
			dlg.showDlg();
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... params) {
			// Parameters arrive in the order given to execute: company, mobile, certification
			// number, then email. Index 2 is therefore the certification number and index 3 the
			// email.
			String companyName = params[0];
			String phoneNum = params[1];
			String cerifyNum = params[2];
			mail = params[3];

			return userInfoApi.activePost(companyName, phoneNum, cerifyNum, mail);
		}

		@Override
		protected void onPostExecute(String result) {

			dlg.closeDlg();

			// Only the exact string "success" counts as activation; every other returned string is
			// shown to the user as a message.
			if (result.equals("success")) {
				Intent intent = new Intent(mContext,ActiveSuccessActivity.class);
				// The success screen reads this "active_email" extra and displays it.
				intent.putExtra("active_email", mail);
				startActivity(intent);
				finish();
			} else {
				Toast.makeText(mContext, result, Toast.LENGTH_SHORT).show();
			}

			super.onPostExecute(result);
		}

	}

	private class GetCompanyListAsyncTask extends
			AsyncTask<String, String, String> {

		UserInfoApi userInfoApi = new UserInfoApi();

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... params) {
			// Runs on the background thread; its return value is handed to onPostExecute on the UI
			// thread.
			return userInfoApi.companyListGet();
		}

		@Override
		protected void onPostExecute(String result) {
			if (result.equals("success")) {

			}
			super.onPostExecute(result);
		}

	}

}
