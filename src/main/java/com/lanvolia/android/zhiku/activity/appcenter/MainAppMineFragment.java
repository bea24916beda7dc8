/*
 * Shows the user's own apps in a pull-to-refresh XListView whose rows come from a list shared with
 * the hosting MainAppCenterActivity through getData4Show(0). GetAppsAsyncTask fetches a page
 * through AppCenterApi in the background, then on the UI thread either replaces or extends that
 * list, queues icon downloads and redraws the adapter. A long press opens a QuickAction offering
 * details plus either adding or removing a shortcut. A confirmation from HyWarningDialog then runs
 * AddPushTopAsyncTask or DelPushTopAsyncTask, which rewrite the pushed-top list saved through
 * UserUtil and broadcast the change. The isLoading and hasNextpage flags tie the fetch task to the
 * view methods, and two receivers registered on the first load just redraw the list.
 */
package com.lanvolia.android.zhiku.activity.appcenter;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.lanvolia.android.zhiku.AppContextData;
import com.lanvolia.android.zhiku.R;
import com.lanvolia.android.zhiku.activity.TabMainActivity;
import com.lanvolia.android.zhiku.api.AppCenterApi;
import com.lanvolia.android.zhiku.dialog.HyWarningDialog;
import com.lanvolia.android.zhiku.dialog.WaitingDialog;
import com.lanvolia.android.zhiku.model.ApplicationBean;
import com.lanvolia.android.zhiku.model.PhotoBean;
import com.lanvolia.android.zhiku.threads.ZKDownloadAppIconOrPicTask;
import com.lanvolia.android.zhiku.utils.CommonUtils;
import com.lanvolia.android.zhiku.utils.DateUtil;
import com.lanvolia.android.zhiku.utils.UserUtil;
import com.lanvolia.android.zhiku.view.ActionItem;
import com.lanvolia.android.zhiku.view.QuickAction;
import com.lanvolia.android.zhiku.view.XListView;

import java.util.ArrayList;
import java.util.List;

public class MainAppMineFragment extends Fragment implements XListView.IXListViewListener {
	/**
	 * Order id sent to request the list from its start; onLoadMore sends the last shown item's
	 * order id instead.
	 */
	public final static String DEFAULT_ORDER_ID = "-1";
	MainAppCenterActivity mAct;
	private XListView mAppItemLv;
	private LinearLayout mContentLL;
	private Button mParentRefreshBtn;
	/**
	 * Every task and the adapter work on this same list reference, so clearing or appending to it
	 * changes what the adapter shows.
	 */
	private List<ApplicationBean> mData4Show = null;

	private Context mContext;
	private ActionItem mDelShotcutAi;
	private ActionItem mTohomeAi;
	private ActionItem mViewDetailAi;

	private MainAppListAdapter mAppListAdapter;
	private PhotoRefreshRecevier mPhotoRefreshRecevier = null;
	private SaveTaskInfoReceiver mSaveTaskInfoReceiver = null;
	/**
	 * Fields outlive onDestroyView, so this flag keeps the initial fetch and receiver registration
	 * to the first view creation.
	 */
	private Boolean mHaveLoaded = false;
	/**
	 * True from a fetch's onPreExecute until its onPostExecute; refreshUIView and onResume hold
	 * back while it is set.
	 */
	private boolean isLoading = false;
	/**
	 * Taken from the last successful fetch; refreshListView uses it to switch pull-to-load on or
	 * off.
	 */
	private boolean hasNextpage = false;
	/**
	 * Waiting dialog shown by the first load and by the refresh button; whichever GetAppsAsyncTask
	 * finishes closes it if it is non-null.
	 */
	WaitingDialog dlg = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = null;
		// With no parent container there is nothing to attach to, so no view is built.
		if (container == null) {
			return null;
		}

		v = (LinearLayout) inflater.inflate(R.layout.act_appcenter_content,
				container, false);
		mAct = (MainAppCenterActivity) getActivity();
		mData4Show = mAct.getData4Show(0);
		mParentRefreshBtn = (Button) getActivity().findViewById(
				R.id.act_topbar_refresh_btn);
		mAppItemLv = (XListView) v.findViewById(R.id.applist_mlv);
		mAppItemLv.setOnItemClickListener(this.onItemClick);
		mAppItemLv.setOnItemLongClickListener(this.onItemLongClick);

		// Load-more starts off and is only switched on once a fetch reports a next page.
		mAppItemLv.setPullLoadEnable(false);
		mAppItemLv.setPullRefreshEnable(true);
		mAppItemLv.setXListViewListener(this);

		mContentLL = (LinearLayout) v.findViewById(R.id.appcenter_content_ll);
		mContentLL.setBackgroundColor(Color.parseColor("#f7f7f7"));
		// mContext was set in onCreate, which runs before onCreateView, so it is available here.
		mAppListAdapter = new MainAppListAdapter(mContext, mData4Show, 2);
		mAppItemLv.setAdapter(mAppListAdapter);



		// These items are made once per view and reused by every long press; each press replaces
		// their click listeners.
		mDelShotcutAi = new ActionItem();
		mDelShotcutAi.setTitle("删除快捷方式");
		mDelShotcutAi.setBgResId(R.drawable.options_del);

		mTohomeAi = new ActionItem();
		mTohomeAi.setTitle("添加快捷方式");
		mTohomeAi.setBgResId(R.drawable.options_tohome);

		mViewDetailAi = new ActionItem();
		mViewDetailAi.setTitle("查看详情");
		mViewDetailAi.setBgResId(R.drawable.options_view_white);


		// First creation shows a waiting dialog, fetches the first page and registers receivers; a
		// later recreation only redraws the data already held.
		if (!mHaveLoaded) {
			mParentRefreshBtn.setOnClickListener(onClick);
			dlg = new WaitingDialog(getActivity(), "正在加载");
			dlg.showDlg();
			// Parameters are the order id and the refresh type as a string; type "0" makes
			// onPostExecute replace the list.
			new GetAppsAsyncTask().execute(new String[] { DEFAULT_ORDER_ID, "0" });
			mHaveLoaded = true;
			if (mPhotoRefreshRecevier == null) {
				final IntentFilter f = new IntentFilter("PHOTO_REFURBISH_VIEW");
				mPhotoRefreshRecevier = new PhotoRefreshRecevier();
				// Registered on the activity context; onDestroy unregisters it through
				// getActivity().
				mContext.registerReceiver(mPhotoRefreshRecevier, f);
			}
			if (mSaveTaskInfoReceiver == null) {
				final IntentFilter sf = new IntentFilter(
						"SAVE_TASKINFO_RECEIVER");
				mSaveTaskInfoReceiver = new SaveTaskInfoReceiver();
				mContext.registerReceiver(mSaveTaskInfoReceiver, sf);
			}
		}
		else {
			refreshListView();
		}
		return v;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mAct = (MainAppCenterActivity) getActivity();
		mContext = mAct;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	/**
	 * Runs after every fetch, success or failure, so both the header and footer spinners stop and
	 * the refresh time is stamped.
	 */
	private void onLoad() {
		mAppItemLv.stopRefresh();
		mAppItemLv.stopLoadMore();
		mAppItemLv.setRefreshTime(DateUtil.getCurrentDate());
	}

	@Override
	public void onRefresh() {
		// Same request as the first load, but no waiting dialog is shown because the list header
		// shows progress.
		new GetAppsAsyncTask().execute(new String[] { DEFAULT_ORDER_ID, "0" });
	}

	@Override
	public void onLoadMore() {
		// With an empty list there is no last order id to page from, so nothing is requested.
		int iSize = mData4Show.size();
		if (iSize > 0) {
			// Type "1" makes onPostExecute append the new page after the existing rows.
			new GetAppsAsyncTask().execute(new String[] {
					mData4Show.get(mData4Show.size() - 1).getOrderId(), "1" });
		}
	}

	private AdapterView.OnItemClickListener onItemClick = new AdapterView.OnItemClickListener() {

		public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
				long arg3) {
			// The click position is one ahead of the list index: position 3 reads mData4Show index
			// 2.
			ApplicationBean bean = mData4Show.get(arg2 - 1);
			if (bean != null) {
				Button optionBtn = (Button) arg1
						.findViewById(R.id.appcenter_item_option_btn);
				// The adapter acts on the row button's current label, so a click does whatever
				// that button shows.
				mAppListAdapter.optionsBtnEvent(optionBtn.getText().toString(),
						bean, arg2 - 1);
			}

		}
	};

	private AdapterView.OnItemLongClickListener onItemLongClick = new AdapterView.OnItemLongClickListener() {

		public boolean onItemLongClick(AdapterView<?> arg0, View arg1,
				final int arg2, long arg3) {

			// The bean is read before the null check, so the shifted position must be within the
			// list's range.
			final ApplicationBean bean = mData4Show.get(arg2 - 1);
			final Button optionBtn = (Button) arg1
					.findViewById(R.id.appcenter_item_option_btn);
			if (bean != null) {
				// A new popup is made for each long press; the listeners below capture this bean,
				// its index and this popup.
				final QuickAction qa = new QuickAction(arg1, true);

				mViewDetailAi.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View arg0) {
						Intent intent = new Intent(mAct,
								AppDetailActivity.class);
						intent.putExtra("mAppIdBundle", bean.getRemoteId());
						mAct.startActivity(intent);
						qa.dismiss();
					}
				});
				qa.addActionItem(mViewDetailAi);

				// Only one shortcut item appears beside the detail item: remove when the app is
				// already pushed to top, add otherwise.
				if (bean.isPushTopFlag()) {
					mDelShotcutAi.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View arg0) {
							showWarningDlg(bean, optionBtn.getText().toString(),
									arg2 - 1);
							qa.dismiss();
						}
					});
					qa.addActionItem(mDelShotcutAi);

				} else {
					mTohomeAi.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View arg0) {
							showWarningDlg(bean, optionBtn.getText().toString(),
									arg2 - 1);
							qa.dismiss();
						}
					});
					qa.addActionItem(mTohomeAi);
				}
				qa.show(1);
			}
			// Returning true consumes the long press, so the item's normal click handler does not
			// also fire.
			return true;
		}

	};

	private View.OnClickListener onClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Each press makes a new waiting dialog and overwrites dlg; the fetch that finishes
			// closes whatever dlg then holds.
			dlg = new WaitingDialog(getActivity(), "正在加载");
			dlg.showDlg();
			new GetAppsAsyncTask().execute(new String[] { DEFAULT_ORDER_ID, "0" });
		}

	};

	/**
	 * Leads to one of three dialogs: confirm removal, refuse when the row button reads "无此版本", or
	 * confirm adding; only the confirm buttons start a task.
	 */
	private void showWarningDlg(final ApplicationBean bean, String btnText,
			final int pos) {
		if (bean.isPushTopFlag()) {
			String removeStr = "删除快捷方式";
			final HyWarningDialog warningDialog = new HyWarningDialog(mAct,
					false);
			warningDialog.setTitle(removeStr);
			warningDialog.setMessage("确定" + removeStr + "？");
			warningDialog.getSureBtn().setText("确定");
			warningDialog.getCancelBtn().setText("取消");
			warningDialog.show();

			warningDialog.setSureClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					warningDialog.dismiss();
					// Administrator-set shortcuts are refused after confirmation with a toast, and
					// no task runs.
					if (bean.isShortcutSys()) {
						Toast.makeText(mAct, "管理员设置的应用不能删除，如有疑问，请联系管理员",
								Toast.LENGTH_SHORT).show();
					} else {
						new DelPushTopAsyncTask(bean).execute(pos);
					}

				}
			});

			warningDialog.setCancelClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					warningDialog.dismiss();

				}
			});
		} else {
			// Exact comparison with the row button's label.
			if (btnText.equals("无此版本")) {

				String textStr = "”无此版本“的应用不能创建快捷方式！";
				final HyWarningDialog warningDialog = new HyWarningDialog(mAct,
						false);
				warningDialog.setTitle("提示");
				warningDialog.setMessage(textStr);
				warningDialog.getSureBtn().setText("关闭");
				// Only the close button is shown, because this dialog only reports that the action
				// is not possible.
				warningDialog.getCancelBtn().setVisibility(View.GONE);
				warningDialog.show();

				warningDialog.setSureClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						warningDialog.dismiss();
					}
				});

				warningDialog.setCancelClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						warningDialog.dismiss();

					}
				});

			}
			else {
				String removeStr = "添加快捷方式";
				final HyWarningDialog warningDialog = new HyWarningDialog(mAct,
						false);
				warningDialog.setTitle(removeStr);
				warningDialog.setMessage("确定创建该应用的" + "快捷方式？");
				warningDialog.getSureBtn().setText("确定");
				warningDialog.getCancelBtn().setText("取消");
				warningDialog.show();

				warningDialog.setSureClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						warningDialog.dismiss();
						new AddPushTopAsyncTask(bean).execute(pos);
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

	/**
	 * Appends the selected bean to the saved pushed-top list without checking for an existing
	 * entry; a null saved list starts a new one.
	 */
	private class AddPushTopAsyncTask extends AsyncTask<Integer, String, String> {
		WaitingDialog dlg = null;
		int pos = 0;
		private final ApplicationBean selectedBean;

		AddPushTopAsyncTask(ApplicationBean bean) {
			selectedBean = bean;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			dlg = new WaitingDialog(mContext, "正在加载");
			dlg.showDlg();
		}

		@Override
		protected String doInBackground(Integer... params) {
			pos = params[0];
			UserUtil userUtil = AppContextData.getInstance()
					.getUserUtilInstance();
			List<ApplicationBean> appHm = userUtil.getPushTopAppHm();
			// The bean was taken on the UI thread when the task was created.
			ApplicationBean objBean = selectedBean;
			if (objBean != null) {
				if (appHm == null) {
					appHm = new ArrayList<ApplicationBean>();
				}
				appHm.add(objBean);
				userUtil.savePushTopAppInfo(appHm);
			}
			// Every path returns "success", including a null bean.
			return "success";
		}

		@Override
		protected void onPostExecute(String result) {
			dlg.closeDlg();
			if (result.equals("success")) {
				// Other screens learn of the new shortcut through this broadcast; then the local
				// rows are redrawn.
				Intent intent = new Intent("BROADCAST_CUSTOM_REFRESH_RESULT");
				AppContextData.getInstance().getContext().sendBroadcast(intent);
				mAppListAdapter.notifyDataSetChanged();

			} else {
				TabMainActivity.mInstance.handleResultInfo(mAct, result, 200);
			}
			super.onPostExecute(result);
		}

	}

	/**
	 * Removes every saved pushed-top entry whose remote id equals the selected bean's, then saves
	 * the list.
	 */
	private class DelPushTopAsyncTask extends AsyncTask<Integer, String, String> {
		WaitingDialog dlg = null;
		int pos = 0;
		private final ApplicationBean selectedBean;

		DelPushTopAsyncTask(ApplicationBean bean) {
			selectedBean = bean;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			dlg = new WaitingDialog(mContext, "正在加载");
			dlg.showDlg();
		}

		@Override
		protected String doInBackground(Integer... params) {
			pos = params[0];
			UserUtil userUtil = AppContextData.getInstance()
					.getUserUtilInstance();
			List<ApplicationBean> appHm = userUtil.getPushTopAppHm();
			ApplicationBean objBean = selectedBean;
			if (objBean != null) {
				if (appHm == null) {
					appHm = new ArrayList<ApplicationBean>();
				}
				if (appHm != null && appHm.size() > 0) {
					// Walking backwards keeps unvisited indexes stable while removing: for [A, B,
					// A] removing A, i=2 removes, i=1 keeps B, i=0 removes, leaving [B].
					for (int i = appHm.size() - 1; i >= 0; i--) {
						ApplicationBean bean = appHm.get(i);
						if (bean != null
								&& bean.getRemoteId().equals(
										objBean.getRemoteId())) {
							appHm.remove(i);
						}
					}
				}

				// Saved even when nothing matched, which rewrites the list unchanged.
				userUtil.savePushTopAppInfo(appHm);
			}
			return "success";
		}

		@Override
		protected void onPostExecute(String result) {
			dlg.closeDlg();
			if (result.equals("success")) {
				mAppListAdapter.notifyDataSetChanged();
				Intent intent = new Intent(
						"BROADCAST_CUSTOM_APP_DEL_RESULT");
				// The removed app's remote id goes with the broadcast so receivers know which app
				// to drop.
				intent.putExtra("app_id",
						selectedBean.getRemoteId());
				AppContextData.getInstance().getContext().sendBroadcast(intent);
			} else {
				TabMainActivity.mInstance.handleResultInfo(mAct, result, 200);
			}
			super.onPostExecute(result);
		}

	}

	/**
	 * params[0] is the order id to page from and params[1] the refresh type; the result string is
	 * "success" or is passed on for error handling.
	 */
	private class GetAppsAsyncTask extends AsyncTask<String, String, String> {
		AppCenterApi appCenterApi = null;
		int refreshType = 0;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			isLoading = true;
			appCenterApi = new AppCenterApi();
		}

		@Override
		protected String doInBackground(String... params) {
			String orderId = params[0];
			// Integer.valueOf throws on non-numeric text; callers here pass only "0" or "1".
			refreshType = Integer.valueOf(params[1]);
			return appCenterApi.appList(1, orderId);
		}

		@Override
		protected void onPostExecute(String result) {
			// Cleared before checking the result so a failed fetch also frees refreshUIView and
			// onResume.
			isLoading = false;
			if (dlg != null) {
				dlg.closeDlg();
			}
			onLoad();
			if (result.equals("success")) {
				List<ApplicationBean> beans = appCenterApi.getAppList();
				hasNextpage = appCenterApi.isHasNextPage();
				// 0 and 2 replace the list, 1 appends the next page
				switch (refreshType) {
				case 0:
				case 2:
					// The list is cleared even when the new result is empty, which leaves no rows
					// and shows the no-app background.
					if (mData4Show.size() > 0) {
						mData4Show.clear();
					}
					if (beans != null && beans.size() > 0) {
						for (int i = 0; i < beans.size(); i++) {
							mData4Show.add(beans.get(i));
						}
					}
					if (mData4Show.size() > 0) {
						mContentLL.setBackgroundColor(Color
								.parseColor("#f7f7f7"));
					} else {
						mContentLL.setBackgroundResource(R.drawable.appcenter_noapp_info);
					}
					// Icon downloads are queued for the whole list, not only the rows just
					// fetched.
					loadPhoto(mData4Show);
					refreshListView();
					break;
				case 1:
					if (beans != null && beans.size() > 0) {
						for (int i = 0; i < beans.size(); i++) {
							mData4Show.add(beans.get(i));
						}
					}
					loadPhoto(mData4Show);
					refreshListView();
					break;
				default:
					break;
				}
			} else {
				// On failure the text and the API response code go to TabMainActivity for
				// handling; the list is left as it was.
				TabMainActivity.mInstance.handleResultInfo(mAct, result,
						appCenterApi.getResponseCode());

			}
			super.onPostExecute(result);
		}
	}

	/**
	 * Builds one PhotoBean per app, keyed by its photo id as a string with type 4, and starts one
	 * download task for the batch; an empty list starts none.
	 */
	private void loadPhoto(List<ApplicationBean> beans) {
		if (beans != null) {
			int size = beans.size();
			List<PhotoBean> photos = new ArrayList<PhotoBean>();
			for (int i = 0; i < size; i++) {
				ApplicationBean bean = beans.get(i);
				PhotoBean photoBean = new PhotoBean();
				photoBean.setKey("" + bean.getPhotoId());
				photoBean.setPhotoId(bean.getPhotoId());
				photoBean.setPhotoType(4);
				photos.add(photoBean);
			}
			if (photos.size() > 0) {
				ZKDownloadAppIconOrPicTask downLoadPhotoTask = new ZKDownloadAppIconOrPicTask();
				downLoadPhotoTask.setPhotoType(4);
				downLoadPhotoTask.execute(photos);
			}
		}
	}

	/**
	 * Builds the adapter only if none exists, otherwise redraws it; pull-to-load follows
	 * hasNextpage from the last fetch.
	 */
	private void refreshListView() {
		if (mAppListAdapter == null) {
			mAppListAdapter = new MainAppListAdapter(mContext, mData4Show, 2);
			mAppItemLv.setAdapter(mAppListAdapter);
		} else {
			mAppListAdapter.notifyDataSetChanged();
		}
		if (hasNextpage) {
			mAppItemLv.setPullLoadEnable(true);
		} else {
			mAppItemLv.setPullLoadEnable(false);
		}

	}

	public void refreshUIView() {
		// Skipped while a fetch is running, because its onPostExecute redraws the list anyway.
		if (mAppListAdapter != null && !isLoading) {
			mAppListAdapter.notifyDataSetChanged();
		}
	}

	public void resetView() {

		// The list reference is read again from the activity, and the refresh button is rebound
		// because it belongs to the activity's top bar.
		mData4Show = mAct.getData4Show(0);
		mParentRefreshBtn.setOnClickListener(onClick);
		refreshListView();
		// The background is only switched after the first load has begun, so an unloaded list does
		// not show the no-app image.
		if (mHaveLoaded && mContentLL != null && mData4Show != null) {
			if (mData4Show.size() > 0) {
				mContentLL.setBackgroundColor(Color.parseColor("#f7f7f7"));
			} else {
				mContentLL.setBackgroundResource(R.drawable.appcenter_noapp_info);
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		CommonUtils.log("i", "MainAppMineFragment", "onResume");
		if (mAppListAdapter != null) {
			mAppListAdapter.notifyDataSetChanged();
		}
		// While a fetch is running the background is left alone, so an empty list mid-fetch does
		// not switch to the no-app image.
		if (!isLoading && mContentLL != null && mData4Show != null) {
			if (mData4Show.size() > 0) {
				mContentLL.setBackgroundColor(Color.parseColor("#f7f7f7"));
			} else {
				mContentLL.setBackgroundResource(R.drawable.appcenter_noapp_info);
			}
		}

	}

	@Override
	public void onPause() {
		super.onPause();

		CommonUtils.log("i", "MainAppMineFragment", "onPause");
	}

	@Override
	public void onStop() {
		super.onStop();
		CommonUtils.log("i", "MainAppMineFragment", "onStop");
	}

	@Override
	public void onDestroy() {
		// Clears the list this fragment was given from the activity.
		if (mData4Show != null) {
			mData4Show.clear();
		}
		// Receivers are registered only on the first view creation; the null checks cover a
		// fragment destroyed before that.
		if (mPhotoRefreshRecevier != null) {
			getActivity().unregisterReceiver(mPhotoRefreshRecevier);
		}
		if (mSaveTaskInfoReceiver != null) {
			getActivity().unregisterReceiver(mSaveTaskInfoReceiver);
		}
		super.onDestroy();
	}

	/**
	 * Redraws rows on "PHOTO_REFURBISH_VIEW" so that icons downloaded after the list was shown
	 * appear.
	 */
	public class PhotoRefreshRecevier extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (mAppListAdapter != null) {
				mAppListAdapter.notifyDataSetChanged();
			}
		}
	}

	private class SaveTaskInfoReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The action is checked again even though the filter only admits
			// "SAVE_TASKINFO_RECEIVER".
			if (intent != null && intent.getAction() != null
					&& intent.getAction().equals("SAVE_TASKINFO_RECEIVER")) {
				CommonUtils.log("i", "zhikuservice==>", "SAVE_TASKINFO_RECEIVER");
				if (mAppListAdapter != null) {
					mAppListAdapter.notifyDataSetChanged();
				}
			}
		}
	}

}
