/*
 * Shows the app-market list in the app center and fetches its pages from the server in the
 * background. The row list comes from the hosting activity and is handed to the list adapter. A
 * pull-to-refresh reloads from the first order id, and pulling for more appends the page after the
 * last row's order id. The first resetView call starts the initial fetch and registers two
 * broadcast receivers that only redraw the list; later calls redisplay what is held. onDestroy
 * clears the list and unregisters those receivers.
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

import com.lanvolia.android.zhiku.AppContextData;
import com.lanvolia.android.zhiku.R;
import com.lanvolia.android.zhiku.activity.TabMainActivity;
import com.lanvolia.android.zhiku.api.AppCenterApi;
import com.lanvolia.android.zhiku.dialog.WaitingDialog;
import com.lanvolia.android.zhiku.model.ApplicationBean;
import com.lanvolia.android.zhiku.model.PhotoBean;
import com.lanvolia.android.zhiku.model.UserBean;
import com.lanvolia.android.zhiku.threads.ZKDownloadAppIconOrPicTask;
import com.lanvolia.android.zhiku.utils.CommonUtils;
import com.lanvolia.android.zhiku.utils.DateUtil;
import com.lanvolia.android.zhiku.view.XListView;

import java.util.ArrayList;
import java.util.List;

/**
 * 应用市场
 */
public class MainAppMarketFragment extends Fragment implements
		XListView.IXListViewListener {

	/**
	 * Order id sent for a fresh load from the start; onLoadMore sends the last row's order id
	 * instead.
	 */
	public static final String DEFAULT_ORDER_ID = "-1";
	private Context mContext;
	MainAppCenterActivity mAct;
	private UserBean mUserBean;
	private List<ApplicationBean> mData4Show = null;
	private Button mParentRefreshBtn;
	private XListView mAppItemLv;
	private MainAppListAdapter mAppListAdapter;
	private LinearLayout mContentLL;
	private PhotoRefreshRecevier mPhotoRefreshRecevier = null;
	private SaveTaskInfoReceiver mSaveTaskInfoReceiver = null;
	/**
	 * Set on the first resetView call, so the initial fetch and receiver registration happen once
	 * per fragment instance.
	 */
	private Boolean mHaveLoaded = false;
	/**
	 * True from a fetch's onPreExecute until its onPostExecute; refreshUIView skips redrawing in
	 * that window.
	 */
	private boolean isLoading = false;
	/**
	 * Next-page flag from the last successful fetch; refreshListView turns load-more on or off
	 * from it.
	 */
	private boolean hasNextpage = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		LinearLayout v = null;

		// Without a parent container no view is built, and the list, adapter and content layout
		// fields stay null.
		if (container == null) {
			return null;
		}

		v = (LinearLayout) inflater.inflate(
				R.layout.act_appcenter_content, container, false);

		// 获取上下文参数
		mContext = container.getContext();
		mAct = (MainAppCenterActivity) getActivity();
		// 从父activity中获取数据
		this.mData4Show = mAct.getData4Show(2);

		mParentRefreshBtn = (Button) getActivity().findViewById(
				R.id.act_topbar_refresh_btn);

		mAppItemLv = (XListView) v.findViewById(R.id.applist_mlv);
		mAppItemLv.setOnItemClickListener(onItemClick);// 单击点击监听

		// Load-more stays off until a fetch reports a next page.
		mAppItemLv.setPullLoadEnable(false);// 不上拉加载
		mAppItemLv.setPullRefreshEnable(true);
		mAppItemLv.setXListViewListener(this);

		mContentLL = (LinearLayout) v.findViewById(R.id.appcenter_content_ll);
		mContentLL.setBackgroundColor(Color.parseColor("#f7f7f7"));

		mAppListAdapter = new MainAppListAdapter(mContext, mData4Show, 0);
		mAppItemLv.setAdapter(mAppListAdapter);
		// 获取当前用户
		mUserBean = AppContextData.getInstance().getUserBeanInstance();
		return v;

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mAct = (MainAppCenterActivity) getActivity();
		this.mContext = mAct;

	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();

	}

	/**
	 * 刷新/加载完成
	 */
	private void onLoad() {
		// Called after every fetch, success or not, so both pull indicators are stopped whatever
		// the result.
		mAppItemLv.stopRefresh();
		mAppItemLv.stopLoadMore();
		mAppItemLv.setRefreshTime(DateUtil.getCurrentDate());
	}

	/**
	 * 刷新（第一页）
	 */
	@Override
	public void onRefresh() {
		// Type "0" replaces the list with the first page.
		new GetAppsAsyncTask().execute(DEFAULT_ORDER_ID, "0");
	}

	/**
	 * 加载后一页
	 */
	@Override
	public void onLoadMore() {
		// On an empty list nothing is requested, as there is no last order id to page from;
		// otherwise that id is the cursor and type "1" appends.
		if (mData4Show.size() > 0) {
			new GetAppsAsyncTask().execute(mData4Show.get(mData4Show.size() - 1)
					.getOrderId(), "1");
		}

	}

	// 应用详情
	private AdapterView.OnItemClickListener onItemClick = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {

			// Reads the row at position - 1, so a click on position 1 opens the first app; only
			// its remote id goes to the detail screen.
			ApplicationBean bundleBean = mData4Show.get(position - 1);
			if (bundleBean != null) {
				Intent intent = new Intent(mAct, AppDetailActivity.class);
				intent.putExtra("mAppIdBundle", bundleBean.getRemoteId());
				mAct.startActivity(intent);
			}

		}
	};

	private View.OnClickListener onClick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			// Bound to the top bar refresh button in resetView; the same first-page reload as a
			// pull-to-refresh.
			new GetAppsAsyncTask().execute(DEFAULT_ORDER_ID, "0");

		}
	};

	// 下载应用图标
	private void loadPhoto(List<ApplicationBean> data) {
		int len;
		ApplicationBean bean;
		List<PhotoBean> downloadPhotoList;
		PhotoBean photo;
		List<ApplicationBean> showApplistItems;
		// A null list starts nothing. Each app yields one photo request keyed by its photo id as
		// text, with photo type 4; three apps give three requests to a single task.
		if (data != null) {
			showApplistItems = data;
			len = showApplistItems.size();
			downloadPhotoList = new ArrayList<PhotoBean>();
			for (int i = 0; i < len; i++) {
				bean = showApplistItems.get(i);
				photo = new PhotoBean();
				photo.setKey(bean.getPhotoId() + "");
				photo.setPhotoId(bean.getPhotoId());
				photo.setPhotoType(4);

				// 添加到下载列表
				downloadPhotoList.add(photo);
			}

			// 开始下载应用图标
			if (downloadPhotoList.size() > 0) {

				ZKDownloadAppIconOrPicTask downLoadPhotoTask = new ZKDownloadAppIconOrPicTask();
				downLoadPhotoTask.setPhotoType(4);
				downLoadPhotoTask.execute(downloadPhotoList);
			}
		}
	}

	/**
	 * 用于获取后台服务器返回的应用市场数据
	 * 参数：起始orderId，刷新类型（0 刷新，1 加载更多）
	 */
	private class GetAppsAsyncTask extends AsyncTask<String, String, String> {

		/**
		 * Created in each run's onPreExecute; it returns the status text and afterwards supplies
		 * the parsed apps, next-page flag and response code.
		 */
		AppCenterApi appCenterApi = null;
		WaitingDialog dlg = null;
		/**
		 * Parsed from the second parameter: 0 and 2 replace the list, 1 appends, and any other
		 * value changes only the load-more state.
		 */
		int refreshType = 0;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			isLoading = true;
			appCenterApi = new AppCenterApi();
			dlg = new WaitingDialog(getActivity(), "正在加载");
			dlg.showDlg();
		}

		@Override
		protected String doInBackground(String... params) {
			String orderId = params[0];
			refreshType = Integer.valueOf(params[1]);
			// Runs off the main thread and only returns the status text; the list is changed later
			// on the main thread.
			return appCenterApi.appList(3, orderId);
		}

		@Override
		protected void onPostExecute(String result) {
			// Cleared and the dialog closed before the outcome is checked, so a failed fetch also
			// re-enables refreshUIView.
			isLoading = false;
			dlg.closeDlg();
			onLoad();

			if (result.equals("success")) {
				List<ApplicationBean> beans = appCenterApi.getAppList();
				hasNextpage = appCenterApi.isHasNextPage();
				switch (refreshType) {
				case 0:
				case 2:
					// Clears and refills the list in place rather than assigning a new one; an
					// empty page leaves it empty and shows the no-apps background.
					if (mData4Show.size() > 0) {
						mData4Show.clear();
					}
					if (beans.size() > 0) {
						for (int i = 0; i < beans.size(); i++) {
							mData4Show.add(beans.get(i));
						}
					}
					if (mData4Show.size() > 0) {
						mContentLL.setBackgroundColor(Color
								.parseColor("#f7f7f7"));
					} else {
						mContentLL
								.setBackgroundResource(R.drawable.appcenter_noapp_info);
					}
					loadPhoto(mData4Show);
					refreshListView();
					break;
				case 1:
					if (beans.size() > 0) {
						for (int i = 0; i < beans.size(); i++) {
							mData4Show.add(beans.get(i));
						}
					}
					// Icon downloads are requested for the whole list, not just the new page, so
					// ten appended to ten queue twenty.
					loadPhoto(mData4Show);
					refreshListView();
					break;
				}

				// Repeats the load-more switch refreshListView already set from hasNextpage.
				if (appCenterApi.isHasNextPage()) {
					mAppItemLv.setPullLoadEnable(true);
				} else {

					mAppItemLv.setPullLoadEnable(false);
				}
			} else {
				// Any non-success status goes with the response code to the main tab activity's
				// result handler; the list stays as it was.
				TabMainActivity.mInstance.handleResultInfo(mAct, result,
						appCenterApi.getResponseCode());
			}

			super.onPostExecute(result);
		}

	}

	private void refreshListView() {
		// The adapter is null only if onCreateView has not built it; otherwise the existing one
		// just redraws.
		if (mAppListAdapter == null) {
			mAppListAdapter = new MainAppListAdapter(mContext, mData4Show, 0);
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

	// 更新视图
	public void refreshUIView() {
		// Redraw requests during a fetch are dropped; the fetch's completion redraws the list
		// itself.
		if (null != mAppListAdapter && !isLoading) {
			mAppListAdapter.notifyDataSetChanged();
		}

	}

	// 动态从父activity获取数据并刷新视图
	public void resetView() {
		// Re-reads the activity's list each time and rebinds the top bar refresh button to this
		// fragment's reload.
		mData4Show = mAct.getData4Show(2);
		mParentRefreshBtn.setOnClickListener(onClick);
		// First visit fetches the first page and registers both receivers once; later visits only
		// redisplay held rows.
		if (!mHaveLoaded) {
			new GetAppsAsyncTask().execute(DEFAULT_ORDER_ID, "0");
			mHaveLoaded = true;
			// 第一次注册监听请求刷新本地应用图标广播

			if (mPhotoRefreshRecevier == null) {
				IntentFilter filter = new IntentFilter(
						"PHOTO_REFURBISH_VIEW");
				mPhotoRefreshRecevier = new PhotoRefreshRecevier();
				mContext.registerReceiver(mPhotoRefreshRecevier, filter);
			}

			if (mSaveTaskInfoReceiver == null) {
				// 下载后任务状态保存广播
				IntentFilter filter = new IntentFilter(
						"SAVE_TASKINFO_RECEIVER");
				mSaveTaskInfoReceiver = new SaveTaskInfoReceiver();
				mContext.registerReceiver(mSaveTaskInfoReceiver, filter);

			}
		} else {
			// 已经查询过，直接展示数据
			refreshListView();
			// Same background choice as after a fetch: light grey when rows exist, the no-apps
			// image when empty.
			if (mHaveLoaded && mContentLL != null && mData4Show != null) {

				if (mData4Show.size() > 0) {
					mContentLL.setBackgroundColor(Color.parseColor("#f7f7f7"));
				} else {
					mContentLL
							.setBackgroundResource(R.drawable.appcenter_noapp_info);
				}
			}

		}
	}

	public class PhotoRefreshRecevier extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			// Any matching broadcast just redraws the rows; before the adapter exists it is
			// ignored.
			if (mAppListAdapter != null) {
				mAppListAdapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * 下载时任务状态保存广播接收器
	 */
	private class SaveTaskInfoReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// A null intent or action is ignored; only this exact action triggers the redraw.
			if (intent != null && null != intent.getAction()
					&& intent.getAction().equals("SAVE_TASKINFO_RECEIVER")) {

				CommonUtils.log("i", "zhikuservice==>", "SAVE_TASKINFO_RECEIVER");
				if (mAppListAdapter != null) {
					mAppListAdapter.notifyDataSetChanged();
				}
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		CommonUtils.log("i", "MainAppMarketFragment", "onResume");
		if (mAppListAdapter != null) {
			mAppListAdapter.notifyDataSetChanged();
		}
		// Once a load has happened, restores the background that matches whether the list has
		// rows.
		if (mHaveLoaded && mContentLL != null && mData4Show != null) {

			if (mData4Show.size() > 0) {
				mContentLL.setBackgroundColor(Color.parseColor("#f7f7f7"));
			} else {
				mContentLL
						.setBackgroundResource(R.drawable.appcenter_noapp_info);
			}
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		CommonUtils.log("i", "MainAppMarketFragment", "onPause");
	}

	@Override
	public void onStop() {
		super.onStop();
		CommonUtils.log("i", "MainAppMarketFragment", "onStop");
	}

	@Override
	public void onDestroy() {
		// Clears the list shared with the activity, then unregisters only receivers that resetView
		// registered.
		if (mData4Show != null) {
			mData4Show.clear();
		}
		if (mPhotoRefreshRecevier != null) {
			getActivity().unregisterReceiver(mPhotoRefreshRecevier);
		}

		if (mSaveTaskInfoReceiver != null) {
			getActivity().unregisterReceiver(mSaveTaskInfoReceiver);
		}

		super.onDestroy();
	}

}
