/*
 * Login screen: it checks the typed account and password, signs in on a background task, and then
 * opens the next screen or asks the user to pick a company. When onCreate runs, setViews fills in
 * the account and password saved last time and signs in at once if both are present. The task's
 * result string picks the path: a single user goes to logonSuccess, a company list goes to
 * showChooseCompanyDlg and then logonSuccess, and anything else is shown as a toast. mSendType,
 * read from the starting intent, decides which activity logonSuccess opens.
 */
package com.lanvolia.android.zhiku.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvolia.android.zhiku.AppContextData;
import com.lanvolia.android.zhiku.R;
import com.lanvolia.android.zhiku.activity.extshare.ChooseSpaceSendActivity;
import com.lanvolia.android.zhiku.activity.more.CompanyChangeAdapter;
import com.lanvolia.android.zhiku.activity.sendtweet.SendTweetActivity;
import com.lanvolia.android.zhiku.api.UserInfoApi;
import com.lanvolia.android.zhiku.dialog.WaitingDialog;
import com.lanvolia.android.zhiku.model.CompanyBean;
import com.lanvolia.android.zhiku.model.UserBean;
import com.lanvolia.android.zhiku.utils.CommonUtils;
import com.lanvolia.android.zhiku.utils.DateUtil;
import com.lanvolia.android.zhiku.utils.UserUtil;
import com.lanvolia.android.zhiku.dialog.HyWarningDialog;

import java.util.List;

/**
 * 登录界面
 */
public class LoginActivity extends Activity {

	private EditText mUserNameEt;
	private EditText mPasswordEt;
	private Button mLogonBtn;// 登录
	private Button mClearBtn;
	private Context mContext;
	private AppContextData mAppContextData;
	private CommonUtils mCommonUtils = null;
	private TextView mHostSettingTv;// 主机设置
	private TextView mCopyrightTv;// 版权
	private Dialog mChooseCompanyDlg;
	private List<UserBean> mUserBeanList;
	private UserUtil mUserUtil = AppContextData.getInstance().getUserUtilInstance();
	/**
	 * Read from the "sendType" extra: 100 and 101 send mSendFilePath on to a sharing screen, and
	 * any other value opens the main tabs.
	 */
	private int mSendType = 0;
	/**
	 * Holds whatever "sendFilePath" holds, which can be null when the intent lacks that extra.
	 */
	private String mSendFilePath = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.act_logon);

		mContext = this;
		mAppContextData = AppContextData.getInstance();
		mCommonUtils = new CommonUtils();
		if (getIntent() != null) {
			// Absent extras fall back to 0, which takes the normal path to the main tabs.
			mSendType = getIntent().getIntExtra("sendType", 0);
			mSendFilePath = getIntent().getStringExtra("sendFilePath");
		}
		// 清除我的文件夹中存储的信息
		if (mAppContextData.getMyBoxDataInstance() != null && mAppContextData.getMyBoxDataInstance().size() > 0) {
			// Clears the shared folder cache so data from an earlier session is not shown after
			// this login.
			mAppContextData.getMyBoxDataInstance().clear();
		}

		findViews();
		setViews();
	}

	// 实例化需要用到的对象
	private void findViews() {
		mLogonBtn = (Button) findViewById(R.id.act_logon_submit_btn);
		mClearBtn = (Button) findViewById(R.id.act_logon_clear_btn);
		mUserNameEt = (EditText) findViewById(R.id.act_logon_username_et);
		mPasswordEt = (EditText) findViewById(R.id.act_logon_password_et);

		mHostSettingTv = (TextView) findViewById(R.id.act_logon_host_setting_tv);
		mCopyrightTv = (TextView) findViewById(R.id.act_logon_copyright_tv);

		String copyRightTxt = getResources().getString(R.string.copyright_c) + "2011-"
				+ DateUtil.getCurrentYearStr();
		mCopyrightTv.setText(copyRightTxt);
	}

	// 设置视图
	private void setViews() {
		// 隐藏主机设置
		mHostSettingTv.setVisibility(View.GONE);
		String account = mUserUtil.getLogonAccountTmp();// 上次输入账号
		String password = mUserUtil.getLogonPwdTmp();// 上次输入密码

		// 如果账号存在，需要显示出来；密码也不为空时立即执行登录
		if (account != null && !account.equals("")) {
			mUserNameEt.setText(account);
			// When both saved values exist, login starts straight away without a tap, so a
			// returning user skips this screen.
			if (password != null && !password.equals("")) {
				mPasswordEt.setText(password);
				logonEvent();
			} else {// 密码为空时让帐号输入框获得焦点并弹出键盘
				mUserNameEt.requestFocus();
				mCommonUtils.showKeyBoard(this, true);
			}
		} else {
			mCommonUtils.showKeyBoard(this, true);
		}

		// Listeners are added only after the saved account is filled in. Otherwise
		// setText(account) would fire textWatcherLogon and wipe the restored password.
		mLogonBtn.setOnClickListener(onItemClick);
		mClearBtn.setOnClickListener(onItemClick);
		mUserNameEt.addTextChangedListener(textWatcherLogon);
	}

	// 监听登录操作
	private View.OnClickListener onItemClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.act_logon_clear_btn:
				mUserNameEt.setText("");
				mPasswordEt.setText("");
				mUserNameEt.setHint("请输入帐号");
				mPasswordEt.setHint("请输入密码");
				break;
			case R.id.act_logon_submit_btn:
				logonEvent();
				break;
			// This case only runs if a listener is set on the host-setting view, and setViews
			// hides that view.
			case R.id.act_logon_host_setting_tv:
				Intent intent = new Intent(mContext, HostSettingActivity.class);
				LoginActivity.this.startActivity(intent);
				break;

			default:
				break;
			}
		}
	};

	/**
	 * 登录事件
	 */
	private void logonEvent() {
		String userName = mUserNameEt.getText().toString();
		String password = mPasswordEt.getText().toString();
		// The account is checked and sent trimmed, but the password is sent as typed, so a
		// password of only spaces passes this check.
		if (userName == null || userName.trim().equals("")) {
			Toast.makeText(mContext, "帐号不能为空，请重新输入", Toast.LENGTH_SHORT).show();
		} else if (password == null || password.equals("")) {
			Toast.makeText(mContext, "密码不能为空，请重新输入", Toast.LENGTH_SHORT).show();
		} else {
			new LogonAsyncTask().execute(userName.trim(), password);
		}
	}

	/**
	 * 显示选择公司页面
	 */
	private void showChooseCompanyDlg() {
		try {
			mChooseCompanyDlg = new Dialog(mContext, R.style.MyDialog);
			mChooseCompanyDlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
			mChooseCompanyDlg.setContentView(R.layout.dlg_choose_company);
			mChooseCompanyDlg.setOnDismissListener(new DialogInterface.OnDismissListener() {

				@Override
				public void onDismiss(DialogInterface dialog) {
					// Dismissing clears the shared company list. logonSuccess therefore has to
					// save the list before dismiss() is called.
					if (mUserBeanList != null && mUserBeanList.size() > 0) {
						mUserBeanList.clear();
					}
				}
			});

			ListView mCompanyLv = (ListView) mChooseCompanyDlg.findViewById(R.id.dlg_member_lv);
			CompanyChangeAdapter mAdapter = new CompanyChangeAdapter(mContext, mUserBeanList);
			mCompanyLv.setAdapter(mAdapter);
			mCompanyLv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

					UserBean bean = mUserBeanList.get(position);
					// Lock statuses 1, 2 and 3 and a super-role user all get the same generic
					// message. Status 4 instead shows HyWarningDialog with the company's expiry
					// and contact details.
					if (bean.getLockStatus() == 1) {
						Toast.makeText(mContext, "帐号不存在或密码错误", Toast.LENGTH_SHORT).show();
					} else if (bean.getLockStatus() == 2) {
						Toast.makeText(mContext, "帐号不存在或密码错误", Toast.LENGTH_SHORT).show();
					} else if (bean.getLockStatus() == 3) {
						Toast.makeText(mContext, "帐号不存在或密码错误", Toast.LENGTH_SHORT).show();
					} else if (bean.isSuperRole()) {
						Toast.makeText(mContext, "帐号不存在或密码错误", Toast.LENGTH_SHORT).show();
					} else if (bean.getLockStatus() == 4) {
						CompanyBean companyBean = bean.getCompanyBean();
						if (companyBean != null) {
							HyWarningDialog mToastView = new HyWarningDialog(mContext, companyBean.getExpireInfo(),
									companyBean.getServiceQQ(), companyBean.getServicePhone(),
									companyBean.getServiceMail());
							mToastView.show();
						}
					} else {
						// logonSuccess runs before dismiss, so mUserBeanList is still full when it
						// is saved as the company list.
						logonSuccess(bean, mUserBeanList);
						mChooseCompanyDlg.dismiss();
					}
				}
			});
			mChooseCompanyDlg.show();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// 登录成功时会执行的操作
	private void logonSuccess(UserBean userBean, List<UserBean> userBeanList) {
		boolean isManyCompany = false;
		// A non-empty list means the user came through the company picker. The single-company path
		// passes null, which leaves isManyCompany false.
		if (userBeanList != null && userBeanList.size() > 0) {
			isManyCompany = true;
			mUserUtil.saveCompanyListInfo(userBeanList);
		}
		// Saves the account and password as typed in the fields (the account is not trimmed here),
		// along with the chosen company's remote id. setViews reads these back on the next launch.
		mUserUtil.saveLogonTmpInfo(mUserNameEt.getText().toString(), mPasswordEt.getText().toString(), userBean
				.getCompanyBean().getRemoteId(), false, isManyCompany);

		// The fields are copied into the shared user bean first, so saveUserInfo stores the
		// current user and not stale data.
		setUserBeanInfo(userBean);
		mUserUtil.saveUserInfo(mAppContextData.getUserBeanInstance());
		CommonUtils mCommonUtils = new CommonUtils();
		mCommonUtils.setSpace(userBean.getSpaceUsedSize() + "/" + userBean.getSpaceTotalSize());

		Intent intent = null;
		if (mSendType == 100) {
			intent = new Intent(mContext, ChooseSpaceSendActivity.class);
			intent.putExtra("sendFilePath", mSendFilePath);
			intent.putExtra("sendType", 100);
		} else if (mSendType == 101) {
			intent = new Intent(mContext, SendTweetActivity.class);
			intent.putExtra("sendFilePath", mSendFilePath);
			intent.putExtra("sendType", 101);
		} else {
			intent = new Intent(mContext, TabMainActivity.class);
			intent.putExtra("isFromMain", true);
		}

		if (intent != null) {
			mContext.startActivity(intent);
		}
		// finish removes the login screen, so pressing Back from the next screen does not return
		// here.
		finish();
	}

	// 当登录成功后，需要将当前用户的信息设置至AppContextData
	private void setUserBeanInfo(UserBean bean) {
		// Changes the app-wide UserBean in place field by field instead of replacing it, so code
		// holding that same instance sees the new user.
		UserBean mUserBean = mAppContextData.getUserBeanInstance();
		mUserBean.setRemoteId(bean.getRemoteId());
		mUserBean.setName(bean.getName());
		mUserBean.setEmail(bean.getEmail());
		mUserBean.setAddress(bean.getAddress());
		mUserBean.setDepartment(bean.getDepartment());

		mUserBean.setTitle(bean.getTitle());
		mUserBean.setWorkId(bean.getWorkId());
		mUserBean.setSex(bean.getSex());
		mUserBean.setCellPhone(bean.getCellPhone());
		mUserBean.setMobilePhone(bean.getMobilePhone());

		mUserBean.setNote(bean.getNote());
		mUserBean.setSignature(bean.getSignature());
		mUserBean.setBirthday(bean.getBirthday());
		mUserBean.setFavorite(bean.getFavorite());
		mUserBean.setDepartmentId(bean.getDepartmentId());
		mUserBean.setCompanyBean(bean.getCompanyBean());
		mUserBean.setLockStatus(bean.getLockStatus());
		mUserBean.setPhotoId(bean.getPhotoId());
		mUserBean.setAnnounceRole(bean.isAnnounceRole());
		mUserBean.setUserInfoOtherBeans(bean.getUserInfoOtherBeans());
		mUserBean.setSpaceTotalSize(bean.getSpaceTotalSize());
		mUserBean.setSpaceUsedSize(bean.getSpaceUsedSize());
	}

	@Override
	protected void onDestroy() {
		if (mUserBeanList != null && mUserBeanList.size() > 0) {
			mUserBeanList.clear();
		}
		mChooseCompanyDlg = null;
		// Drops the company list and the dialog reference before the activity is destroyed.
		System.gc();
		super.onDestroy();
	}

	// 登录任务
	private class LogonAsyncTask extends AsyncTask<String, String, String> {

		/**
		 * The waiting dialog opened in onPreExecute and closed in onPostExecute.
		 */
		WaitingDialog dlg = null;
		/**
		 * Kept as a field so onPostExecute can read the user or company list left on the same API
		 * instance by longin.
		 */
		UserInfoApi userInfoApi = null;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			dlg = new WaitingDialog(mContext, "正在登录");
			dlg.showDlg();
		}

		@Override
		protected String doInBackground(String... params) {
			userInfoApi = new UserInfoApi();
			String account = params[0];
			String password = params[1];
			// params[0] is the trimmed account and params[1] the raw password, in the order
			// logonEvent passes them.
			return userInfoApi.longin(account, password);
		}

		@Override
		protected void onPostExecute(String result) {
			dlg.closeDlg();
			// "success" means a single user is held in userInfoApi.getUserBean(). The
			// multi-company string means a list is held in getmUser(). Any other string is an
			// error message and is shown as is.
			if (result.equals("success")) {
				UserBean userBean = userInfoApi.getUserBean();
				// Same status checks as the company picker, except that there is no super-role
				// check on this path.
				if (userBean.getLockStatus() == 1) {
					Toast.makeText(mContext, "帐号不存在或密码错误", Toast.LENGTH_SHORT).show();
				} else if (userBean.getLockStatus() == 2) {
					Toast.makeText(mContext, "帐号不存在或密码错误", Toast.LENGTH_SHORT).show();
				} else if (userBean.getLockStatus() == 3) {
					Toast.makeText(mContext, "帐号不存在或密码错误", Toast.LENGTH_SHORT).show();
				} else if (userBean.getLockStatus() == 4) {
					CompanyBean companyBean = userBean.getCompanyBean();
					if (companyBean != null) {
						HyWarningDialog mToastView = new HyWarningDialog(mContext, companyBean.getExpireInfo(),
								companyBean.getServiceQQ(), companyBean.getServicePhone(), companyBean.getServiceMail());
						mToastView.show();
					}
				} else {
					logonSuccess(userBean, null);
				}
			} else if (result.equals("有多公司，请选择")) {
				mUserBeanList = userInfoApi.getmUser();
				// An empty or null list shows nothing: no dialog and no toast.
				if (mUserBeanList != null && mUserBeanList.size() > 0) {
					showChooseCompanyDlg();
				}
			} else {
				Toast.makeText(mContext, result, Toast.LENGTH_SHORT).show();
			}
			super.onPostExecute(result);
		}
	}

	private TextWatcher textWatcherLogon = new TextWatcher() {
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {

		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {

		}

		@Override
		public void afterTextChanged(Editable s) {
			// Changing the account away from the saved one clears the password field, so a saved
			// password is never sent with a different account.
			if (!s.toString().equals(mUserUtil.getLogonAccountTmp())) {
				mUserNameEt.setHint("请输入帐号");
				mPasswordEt.setHint("请输入密码");
				mPasswordEt.setText("");
			}
		}
	};
}
