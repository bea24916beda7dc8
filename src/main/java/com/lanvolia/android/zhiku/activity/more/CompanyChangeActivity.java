/*
 * Lets a logged-in user switch to another company under the same account. On create it registers a
 * receiver that refreshes the list on "GET_OTHER_COMPANYUNREADNUM_RECEIVER" broadcasts, then loads
 * the company list in the background. Tapping a row checks that the row is neither the current
 * company nor locked, asks for confirmation, then logs in again with the stored account and
 * password and picks out the entry whose remote id matches the chosen row. On success it
 * broadcasts "CLEAR_TWEET_SUCCESS" and clears shared caches and counters. It then closes the main
 * tab screen, copies the chosen entry's fields into the shared UserBean, saves them and restarts
 * TabMainActivity.
 */
package com.lanvolia.android.zhiku.activity.more;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.Toast;

import com.lanvolia.android.zhiku.AppContextData;
import com.lanvolia.android.zhiku.R;
import com.lanvolia.android.zhiku.activity.BaseActivity;
import com.lanvolia.android.zhiku.activity.TabMainActivity;
import com.lanvolia.android.zhiku.activity.index.TabMainInfoActivity;
import com.lanvolia.android.zhiku.activity.sendtweet.TweetPublishManager;
import com.lanvolia.android.zhiku.api.UserInfoApi;
import com.lanvolia.android.zhiku.db.TaskDBHelper;
import com.lanvolia.android.zhiku.dialog.HyWarningDialog;
import com.lanvolia.android.zhiku.dialog.WaitingDialog;
import com.lanvolia.android.zhiku.model.CompanyBean;
import com.lanvolia.android.zhiku.model.UserBean;
import com.lanvolia.android.zhiku.service.ZhiKuService;
import com.lanvolia.android.zhiku.threads.CheckApp;
import com.lanvolia.android.zhiku.utils.CommonUtils;
import com.lanvolia.android.zhiku.utils.UserUtil;
import com.lanvolia.android.zhiku.view.XListView;

import java.util.ArrayList;
import java.util.List;

/**
 * 切换公司
 * 
 * 
 */
public class CompanyChangeActivity extends BaseActivity {
	private Context mContext;
	private Button mBackBtn; // 返回按钮
	/**
	 * Login helper from the app-wide AppContextData singleton; after a switch it persists the
	 * company list, the logon info and the user info.
	 */
	private UserUtil mUserUtil = AppContextData.getInstance().getUserUtilInstance(); // 登录工具
	private XListView mCompanyLv;
	private CompanyChangeAdapter mAdapter;

	/**
	 * Backing list for the adapter. It is refilled in place, so the adapter keeps the same
	 * reference.
	 */
	private List<UserBean> userBeans = new ArrayList<UserBean>();

	/**
	 * The app-wide current user. After a successful switch, setUserBeanInfo overwrites its fields
	 * in place rather than replacing the object.
	 */
	private UserBean mUserBean = null;

	/**
	 * Entry for the chosen company, set by LogonAsyncTask and read by QuitAppTask when saving.
	 */
	private UserBean mTmpUserBean = null;

	/**
	 * Full list from a multi-company login reply; when it is non-empty, QuitAppTask saves it and
	 * marks the logon as multi-company.
	 */
	private List<UserBean> mTmpUserBeanList = null;
	
	private UnreadUnreadNumRecevier mUnreadUnreadNumRecevier = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.act_companychange);
		mContext = this;
		mUserBean = AppContextData.getInstance().getUserBeanInstance();
		
		// The field is null in a fresh instance, so the receiver is registered once per creation
		// and unregistered in onDestroy.
		if (mUnreadUnreadNumRecevier == null) {
			IntentFilter myIntentFilter = new IntentFilter("GET_OTHER_COMPANYUNREADNUM_RECEIVER");
			mUnreadUnreadNumRecevier = new UnreadUnreadNumRecevier();
			mContext.registerReceiver(mUnreadUnreadNumRecevier, myIntentFilter);
		}
		
		findViews();
		setViews();
		
		new GetCompanyListAsyncTask().execute();
	}

	private void findViews() {
		mBackBtn = (Button) findViewById(R.id.act_common_topbar_back_btn);
		mCompanyLv = (XListView) findViewById(R.id.act_company_change_lv);
	}

	private void setViews() {
		mAdapter = new CompanyChangeAdapter(mContext, userBeans);
		mCompanyLv.setAdapter(mAdapter);
		// Both pull gestures are off, so the list is loaded only once, by GetCompanyListAsyncTask.
		mCompanyLv.setPullLoadEnable(false);
		mCompanyLv.setPullRefreshEnable(false);
		mBackBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		mCompanyLv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					final int position, long id) {
				// Subtracts one to map the clicked row to a userBeans index; for example, position
				// 1 reads userBeans.get(0).
				final UserBean bean = userBeans.get(position - 1);
				if (bean != null && bean.getCompanyBean() != null) {
					// Picking the company already logged into is refused before any network call.
					if (bean.getRemoteId() == mUserBean.getRemoteId()) {
						Toast.makeText(mContext, "不能切换到当前登录的公司", Toast.LENGTH_SHORT).show();
					} else {
						// Lock statuses 1, 2 and 3 show the same message and stop here; any other
						// value, including 4, goes on to the confirmation dialog.
						if (bean.getLockStatus() == 1) {
							Toast.makeText(mContext, "帐号不存在或密码错误", Toast.LENGTH_SHORT).show();
						} else if (bean.getLockStatus() == 2) {
							Toast.makeText(mContext, "帐号不存在或密码错误", Toast.LENGTH_SHORT).show();
						} else if (bean.getLockStatus() == 3) {
							Toast.makeText(mContext, "帐号不存在或密码错误", Toast.LENGTH_SHORT).show();
						} else {
							final HyWarningDialog warningDialog = new HyWarningDialog(
									mContext, false);
							warningDialog.setTitle("提示");
							String warningMsg = "确定切换到所选择的公司？";
							warningDialog.setMessage(warningMsg);
							warningDialog.getSureBtn().setText("确定");
							warningDialog.getCancelBtn().setText("取消");
							warningDialog.show();
							warningDialog.setSureClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									warningDialog.dismiss();
									// The chosen row's remote id is passed in so the login result
									// can be matched against it.
									new LogonAsyncTask().execute(bean.getRemoteId());
								}
							});
							warningDialog.setCancelClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									warningDialog.dismiss();
								}
							});
						}
					}
				}
			}
		});
	}
	
	/**
	 * Fetches the company list off the UI thread behind a waiting dialog. On "success" it replaces
	 * the contents of userBeans with the returned entries.
	 */
	private class GetCompanyListAsyncTask extends AsyncTask<String, String, String> {
		UserInfoApi userInfoApi = null;
		WaitingDialog dlg = null;
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			dlg = new WaitingDialog(mContext, "正在获取信息");
			dlg.showDlg();
		}
		
		@Override
		protected String doInBackground(String... params) {
			userInfoApi = new UserInfoApi();
			return userInfoApi.companyListGet();
		}
		
		@Override
		protected void onPostExecute(String result) {
			if (dlg != null) {
				dlg.closeDlg();
			}
			// Only the string "success" updates the list; any other result leaves it unchanged and
			// shows no message.
			if (result.equals("success")) {
				List<UserBean> companys = userInfoApi.getmUser();
				// A null or empty reply keeps the previous contents rather than clearing them.
				if (companys != null && companys.size() > 0) {
					userBeans.clear();
					for (int i = 0; i < companys.size(); i++) {
						userBeans.add(companys.get(i));
					}
				}
				if (mAdapter != null) {
					mAdapter.notifyDataSetChanged();
				}
			}
			super.onPostExecute(result);
		}
	}
	
	/**
	 * 登录
	 * 
	 * 
	 */
	private class LogonAsyncTask extends AsyncTask<Integer, String, String> {
		WaitingDialog dlg = null;
		UserInfoApi userInfoApi = null;
		
		/**
		 * Target company's user id, taken from the first task parameter; it is 0 until
		 * doInBackground runs.
		 */
		int mObjUserId = 0;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			dlg = new WaitingDialog(mContext, "正在切换");
			dlg.showDlg();
		}

		@Override
		protected String doInBackground(Integer... params) {
			userInfoApi = new UserInfoApi();
			mObjUserId = params[0];
			// Logs in again with the current account and password. The chosen id is not sent; the
			// reply is matched against mObjUserId afterwards.
			return userInfoApi.longin(mUserBean.getAccount(), mUserBean.getPassWord());
		}

		@Override
		protected void onPostExecute(String result) {
			dlg.closeDlg();
			// "success" means a single user entry came back, and it counts only if its remote id
			// equals the chosen one.
			if (result.equals("success")) {
				mTmpUserBean = userInfoApi.getUserBean();
				if (mObjUserId == mTmpUserBean.getRemoteId()) {
					// Statuses 1 to 3 reload user info into the shared user bean and show the
					// error. Status 4 shows a dialog with the company's expiry info and service
					// contacts. Any other status completes the switch.
					if (mTmpUserBean.getLockStatus() == 1) {
						mUserUtil.getUserInfo(AppContextData.getInstance()
								.getUserBeanInstance());
						Toast.makeText(mContext, "帐号不存在或密码错误", Toast.LENGTH_SHORT)
								.show();
					} else if (mTmpUserBean.getLockStatus() == 2) {
						mUserUtil.getUserInfo(AppContextData.getInstance()
								.getUserBeanInstance());
						Toast.makeText(mContext, "帐号不存在或密码错误", Toast.LENGTH_SHORT)
								.show();
					} else if (mTmpUserBean.getLockStatus() == 3) {
						mUserUtil.getUserInfo(AppContextData.getInstance()
								.getUserBeanInstance());
						Toast.makeText(mContext, "帐号不存在或密码错误", Toast.LENGTH_SHORT)
								.show();
					} else if (mTmpUserBean.getLockStatus() == 4) {
						CompanyBean companyBean = mTmpUserBean.getCompanyBean();
						if (companyBean != null) {
							HyWarningDialog mToastView = new HyWarningDialog(
									mContext, companyBean.getExpireInfo(),
									companyBean.getServiceQQ(),
									companyBean.getServicePhone(),
									companyBean.getServiceMail());
							mToastView.show();
						}
					} else {
						logonSuccess();
					}
				} else {
					Toast.makeText(mContext, "帐号不存在或密码错误", Toast.LENGTH_SHORT)
					.show();
				}
			} else if (result.equals("有多公司，请选择")) {
				boolean hasCompany = false;
				mTmpUserBeanList = userInfoApi.getmUser();
				if (mTmpUserBeanList != null && mTmpUserBeanList.size() > 0) {
					for (int i = 0; i < mTmpUserBeanList.size(); i++) {
						UserBean bean = mTmpUserBeanList.get(i);
						if (bean != null && bean.getCompanyBean() != null) {
							if (mObjUserId == bean.getRemoteId()) {
								mTmpUserBean = bean;
								hasCompany = true;
								
								if (mTmpUserBean.getLockStatus() == 1) {
									mUserUtil.getUserInfo(AppContextData.getInstance()
											.getUserBeanInstance());
									Toast.makeText(mContext, "帐号不存在或密码错误", Toast.LENGTH_SHORT)
											.show();
									break;
								} else if (mTmpUserBean.getLockStatus() == 2) {
									mUserUtil.getUserInfo(AppContextData.getInstance()
											.getUserBeanInstance());
									Toast.makeText(mContext, "帐号不存在或密码错误", Toast.LENGTH_SHORT)
											.show();
									break;
								} else if (mTmpUserBean.getLockStatus() == 3) {
									mUserUtil.getUserInfo(AppContextData.getInstance()
											.getUserBeanInstance());
									Toast.makeText(mContext, "帐号不存在或密码错误", Toast.LENGTH_SHORT)
											.show();
									break;
								} else if (mTmpUserBean.getLockStatus() == 4) {
									CompanyBean companyBean = mTmpUserBean.getCompanyBean();
									if (companyBean != null) {
										HyWarningDialog mToastView = new HyWarningDialog(
												mContext, companyBean.getExpireInfo(),
												companyBean.getServiceQQ(),
												companyBean.getServicePhone(),
												companyBean.getServiceMail());
										mToastView.show();
									}
									break;
								} else {
									logonSuccess();
									break;
								}
							}
						}
					}
				}
				// No matching entry with a company means the chosen company was not in the reply.
				if (!hasCompany) {
					Toast.makeText(mContext, "帐号不存在或密码错误", Toast.LENGTH_SHORT)
					.show();
				}
			} else {
				// Any other result string is shown to the user as it is.
				Toast.makeText(mContext, result, Toast.LENGTH_SHORT)
						.show();
			}
			super.onPostExecute(result);
		}
	}
	
	private void logonSuccess() {
		// Sends the broadcast first, then tears down the current session in QuitAppTask.
		Intent intent = new Intent("CLEAR_TWEET_SUCCESS");
		sendBroadcast(intent);
		new QuitAppTask().execute();
	}
	
	/**
	 * Clears the old company's session state on a background thread. On the UI thread it then
	 * closes the main screens, saves the new identity and restarts TabMainActivity.
	 */
	private class QuitAppTask extends AsyncTask<Integer, String, String> {
		TweetPublishManager tweetQueueTask = null;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			tweetQueueTask = AppContextData.getInstance()
					.getTweetQueueTaskInstance();
			// Sets the shared CheckApp.mNoShow flag before the session is torn down.
			CheckApp.mNoShow = true;
		}

		@Override
		protected String doInBackground(Integer... params) {
			// Resets the seven unread counters in the shared static array.
			TabMainInfoActivity.mUnreadNum[0] = 0;
			TabMainInfoActivity.mUnreadNum[1] = 0;
			TabMainInfoActivity.mUnreadNum[2] = 0;
			TabMainInfoActivity.mUnreadNum[3] = 0;
			TabMainInfoActivity.mUnreadNum[4] = 0;
			TabMainInfoActivity.mUnreadNum[5] = 0;
			TabMainInfoActivity.mUnreadNum[6] = 0;
			tweetQueueTask.cancelAllPublish();
			// The task database steps run only when ZhiKuService is not already saving it.
			if (!ZhiKuService.isSavingTaskDB) {
				ZhiKuService.checkDBFile();
				TaskDBHelper taskDBHelper = AppContextData.getInstance()
						.getTaskDBHelperInstance();
				taskDBHelper.updateAllTasks(false);
			}
			if (AppContextData.getInstance().getMyBoxDataInstance() != null
					&& AppContextData.getInstance().getMyBoxDataInstance()
							.size() > 0) {
				AppContextData.getInstance().getMyBoxDataInstance().clear();
			}
			AppContextData.getInstance().getIndexDataInstance().clear();
			// mInstance is null when no main tab screen is alive, so each use of it is guarded.
			if (TabMainActivity.mInstance != null) {
				TabMainActivity.mInstance.cancelAllTask();
			}
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if (TabMainActivity.mInstance != null) {
				TabMainActivity.mInstance.stopZhiKuService();
				TabMainActivity.mInstance.finishActs();
			}
			// Resets the shared circle id to "1" for the next session.
			TabMainInfoActivity.mCircleId = "1";
			if (TabMainActivity.mInstance != null) {
				TabMainActivity.mInstance.finish();
			}
			
			boolean isManyCompany = false;
			// isManyCompany is true only when the multi-company branch filled mTmpUserBeanList.
			if (mTmpUserBeanList != null && mTmpUserBeanList.size() > 0) {
				isManyCompany = true;
				mUserUtil.saveCompanyListInfo(mTmpUserBeanList);
			}
			
			// mTmpUserBean is set here because logonSuccess is reached only after a matching entry
			// was assigned to it.
			mUserUtil
			.saveLogonTmpInfo(mUserBean.getAccount(),
					mUserBean.getPassWord(), mTmpUserBean.getCompanyBean()
							.getRemoteId(), false, isManyCompany);
			// Must run before saveUserInfo and setSpace, because both read mUserBean.
			setUserBeanInfo(mTmpUserBean);
			
			mUserUtil.saveUserInfo(mUserBean);
			// Stores storage as "used/total"; for example, 30 used of 100 gives "30/100".
			new CommonUtils().setSpace(mUserBean.getSpaceUsedSize() + "/"
					+ mUserBean.getSpaceTotalSize());
			
			Intent intent = new Intent(mContext, TabMainActivity.class);
			mContext.startActivity(intent);
			finish();
		}
	}
	
	/**
	 * Copies each profile field from the chosen entry into the shared user bean, so every holder
	 * of that instance sees the new company.
	 */
	private void setUserBeanInfo(UserBean bean) {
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
	 * Refreshes the list whenever the unread-count broadcast arrives; it reads no extras from the
	 * intent.
	 */
	public class UnreadUnreadNumRecevier extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (mAdapter != null) {
				mAdapter.notifyDataSetChanged();
			}
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Unregisters the receiver registered in onCreate.
		if (mUnreadUnreadNumRecevier != null) {
			mContext.unregisterReceiver(mUnreadUnreadNumRecevier);
		}
		// Drops the temporary login results held by this screen.
		mTmpUserBean = null;
		if (mTmpUserBeanList != null && mTmpUserBeanList.size() > 0) {
			mTmpUserBeanList.clear();
		}
	}
}
