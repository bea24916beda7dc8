package com.lanvolia.android.zhiku.activity;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Window;
import android.widget.TextView;

import com.lanvolia.android.zhiku.AppContextData;
import com.lanvolia.android.zhiku.R;
import com.lanvolia.android.zhiku.api.UserInfoApi;
import com.lanvolia.android.zhiku.model.UserBean;
import com.lanvolia.android.zhiku.service.ListenNetState;
import com.lanvolia.android.zhiku.utils.CommonUtils;
import com.lanvolia.android.zhiku.utils.DateUtil;
import com.lanvolia.android.zhiku.utils.UserUtil;

import java.util.List;

/**
 * APP加载页面
 */
public class LoadAppActivity extends BaseActivity {
	private Context mContext;
	private final int SPLASH_DISPLAY_LENGHT = 600;
	private TextView mCopyrightTv;
	private boolean isExit = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.act_apploading);
		checkNet();
		mContext = this;
		mCopyrightTv = (TextView) this.findViewById(R.id.copyright_tv);
		String currentYearStr = DateUtil.getCurrentYearStr();
		mCopyrightTv.setText(getResources().getString(R.string.copyright_c)
				+ "2011-" + currentYearStr);
		UserUtil mUserUtil = AppContextData.getInstance().getUserUtilInstance();
		isExit = mUserUtil.getLogonIsExitTmp();
		if (!isExit && ListenNetState.haveInternet()) {
			UserBean _bean = AppContextData.getInstance()
					.getUserBeanInstance();
			// The stored remote id is the task parameter and is compared with the id the server
			// returns.
			new LogonAsyncTask().execute(_bean.getRemoteId());
		} else {
			// The for loop sleeps four times for SPLASH_DISPLAY_LENGHT, about 4 × 600 = 2400 ms,
			// and the while loop runs once because flag is cleared first; an interrupt only cuts
			// one sleep short.
			new Thread() {
				public void run() {
					boolean flag = true;
					while (flag) {
						for (int i = 1; i < 5; i++) {
							try {
								sleep(SPLASH_DISPLAY_LENGHT);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}

						flag = false;
						Intent mainIntent = new Intent(LoadAppActivity.this,
								LoginActivity.class);
						mContext.startActivity(mainIntent);
						LoadAppActivity.this.finish();
					}
				}
			}.start();
		}
	}

	private void checkNet() {
		Intent _intent = new Intent(this, ListenNetState.class);
		startService(_intent);
	}

	private void logonSuccess(UserBean bean) {
		CommonUtils commonUtils = new CommonUtils();
		// Formats storage as used/total, e.g. 20 used of 100 gives "20/100", and hands it to
		// CommonUtils before the profile copy and the switch to the main screen.
		String spaceStr = bean.getSpaceUsedSize() + "/"
				+ bean.getSpaceTotalSize();
		commonUtils.setSpace(spaceStr);
		setUserBeanInfo(bean);
		skip2MainAct();
	}

	private class LogonAsyncTask extends AsyncTask<Integer, String, String> {
		UserInfoApi userInfoApi = null;
		int mObjUserId = 0;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(Integer... params) {
			userInfoApi = new UserInfoApi();
			mObjUserId = params[0];
			// Credentials come from the shared UserBean, not from the task parameter.
			return userInfoApi.longin(
					AppContextData.getInstance().getUserBeanInstance()
							.getAccount(),
					AppContextData.getInstance().getUserBeanInstance()
							.getPassWord());
		}

		@Override
		protected void onPostExecute(String result) {
			if (result.equals("success")) {
				UserBean mTmpUserBean = userInfoApi.getUserBean();
				// A different user id, or lock status 1, 2, 3 or 4, opens the login screen instead
				// of reusing the session.
				if (mObjUserId == mTmpUserBean.getRemoteId()) {
					if (mTmpUserBean.getLockStatus() == 1
							|| mTmpUserBean.getLockStatus() == 2
							|| mTmpUserBean.getLockStatus() == 3
							|| mTmpUserBean.getLockStatus() == 4) {
						skip2LogonAct();
					} else {
						logonSuccess(mTmpUserBean);
					}
				} else {
					skip2LogonAct();
				}
			} else if (result.equals("有多公司，请选择")) {
				// For a multi-company reply, the entry with the stored id and a non-null company
				// is used with the same lock check; null entries or ones without a company are
				// skipped, and if none matches the login screen opens.
				boolean hasCompany = false;
				UserBean mTmpUserBean;
				List<UserBean> mTmpUserBeanList = userInfoApi.getmUser();
				if (mTmpUserBeanList != null && mTmpUserBeanList.size() > 0) {
					for (int i = 0; i < mTmpUserBeanList.size(); i++) {
						UserBean bean = mTmpUserBeanList.get(i);
						if (bean == null ||
								bean.getCompanyBean() == null) {
							continue;
						}
						if (mObjUserId == bean.getRemoteId()) {
							mTmpUserBean = bean;
							hasCompany = true;
							if (mTmpUserBean.getLockStatus() == 1
									|| mTmpUserBean.getLockStatus() == 2
									|| mTmpUserBean.getLockStatus() == 3
									|| mTmpUserBean.getLockStatus() == 4) {
								skip2LogonAct();
							} else {
								logonSuccess(mTmpUserBean);
							}
							break;
						}
					}
				}
				if (!hasCompany) {
					skip2LogonAct();
				}
			} else {
				skip2LogonAct();
			}
			super.onPostExecute(result);
		}
	}

	/**
	 * 保存用户信息
	 * 
	 * @param bean
	 */
	private void setUserBeanInfo(UserBean bean) {
		// Copies profile, company, lock status, photo and space fields into the shared UserBean in
		// place; account and password are not among them, so the stored credentials stay.
		UserBean mUserBean = AppContextData.getInstance()
				.getUserBeanInstance();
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

	/**
	 * Both skip methods finish this activity, so back does not return to the splash screen.
	 */
	private void skip2LogonAct() {
		Intent intent = new Intent();
		intent.setClass(this, LoginActivity.class);
		startActivity(intent);
		finish();
	}

	private void skip2MainAct() {
		Intent intent = new Intent();
		intent.setClass(this, TabMainActivity.class);
		startActivity(intent);
		finish();
	}

}
