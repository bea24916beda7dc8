/*
 * Shows the user's system notices in a pull-to-refresh list and opens a detail screen for a tapped
 * notice. Loading runs in GetNoticeListAsyncTask, which calls NoticeApi off the UI thread and then
 * replaces or extends mData4Show, the same list NoticeInfoAdapter holds, before asking the adapter
 * to redraw. After each load the circle avatars are fetched through ZKDownLoadPhotoTask, and a
 * registered broadcast receiver redraws the rows when photos arrive. onResume sends the user to
 * the gesture lock screen when the app returns after at least a minute in the background, or when
 * a lock is already pending.
 */
package com.lanvolia.android.zhiku.activity.infomation;

import android.app.Activity;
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
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanvolia.android.zhiku.AppContextData;
import com.lanvolia.android.zhiku.ConstData;
import com.lanvolia.android.zhiku.R;
import com.lanvolia.android.zhiku.activity.BaseActivity;
import com.lanvolia.android.zhiku.activity.TabMainActivity;
import com.lanvolia.android.zhiku.activity.more.LockScreenCheckActivity;
import com.lanvolia.android.zhiku.api.NoticeApi;
import com.lanvolia.android.zhiku.dialog.WaitingDialog;
import com.lanvolia.android.zhiku.model.ConfigBean;
import com.lanvolia.android.zhiku.model.NoticeBean;
import com.lanvolia.android.zhiku.model.PhotoBean;
import com.lanvolia.android.zhiku.service.GetMessageInfoTask;
import com.lanvolia.android.zhiku.service.ZhiKuService;
import com.lanvolia.android.zhiku.threads.ZKDownLoadPhotoTask;
import com.lanvolia.android.zhiku.utils.CommonUtils;
import com.lanvolia.android.zhiku.utils.DateUtil;
import com.lanvolia.android.zhiku.utils.UserUtil;
import com.lanvolia.android.zhiku.view.XListView;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class NoticeInfoActivity extends BaseActivity implements
		XListView.IXListViewListener {
	/**
	 * Request code for the detail screen; onActivityResult applies a result only when it comes
	 * back with this code.
	 */
	private final int HANDLE_NOTICE_RESULT = 1;

	private Context mContext;

	/**
	 * Set by resetView so that creating the adapter, the first load and registering the receiver
	 * happen once per instance.
	 */
	private Boolean mHaveLoaded = false;

	private XListView mNoticeInfoXlv;

	private Button mBackBtn;

	private RelativeLayout mEmptyContentLL;
	private TextView mEmptyContentTv;

	private NoticeInfoAdapter mAdapter = null;

	/**
	 * Shared by reference with mAdapter; every load changes this list in place and then notifies
	 * the adapter.
	 */
	private List<NoticeBean> mData4Show = new ArrayList<NoticeBean>();

	/**
	 * Registered in resetView and unregistered in onDestroy; null means it was never registered.
	 */
	private PhotoRefreshRecevier mPhotoRefreshRecevier = null;

	/**
	 * True shows a waiting dialog during a load; pull gestures clear it so they load without the
	 * dialog, and each finished load sets it back to true.
	 */
	private boolean isShowToastFlag = true;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.act_main_noticeinfo);

		mContext = this;

		mNoticeInfoXlv = (XListView) findViewById(R.id.act_noticeinfo_lv);
		mBackBtn = (Button) findViewById(R.id.act_common_topbar_back_btn);
		mEmptyContentLL = (RelativeLayout) findViewById(R.id.act_fragment_content_ll);
		mEmptyContentTv = (TextView) findViewById(R.id.act_fragment_content_tv);

		setViews();

		// Must run after the views are looked up and setViews has run, because it binds the
		// adapter to mNoticeInfoXlv and starts the first load.
		resetView();
	}

	private void setViews() {
		// Load-more starts off and is turned on only after a load reports another page.
		mNoticeInfoXlv.setPullLoadEnable(false);
		mNoticeInfoXlv.setPullRefreshEnable(true);

		mNoticeInfoXlv.setOnItemClickListener(onItemClick);
		mNoticeInfoXlv.setXListViewListener(this);

		mBackBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	/** 列表加载完数据 */
	private void onLoad() {
		// Called after every load, whether it succeeded or failed, so the pull header and footer
		// stop their progress state.
		mNoticeInfoXlv.stopRefresh();
		mNoticeInfoXlv.stopLoadMore();
		mNoticeInfoXlv.setRefreshTime(DateUtil.getCurrentDate());
	}

	@Override
	public void onRefresh() {
		isShowToastFlag = false;

		// Type "2" replaces the whole list, and "-1" as the order id asks for the first page, as
		// the initial load does.
		new GetNoticeListAsyncTask().execute(new String[] { "2", "-1" });
	}

	@Override
	public void onLoadMore() {
		isShowToastFlag = false;

		// Type "1" appends a page, and the remote id of the last shown notice tells the server
		// where to continue.
		new GetNoticeListAsyncTask().execute(new String[] {
				"1",
				mData4Show.get(mData4Show.size() - 1).getRemoteId() });
	}

	private AdapterView.OnItemClickListener onItemClick = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// Click positions are one higher than list indices, so position 1 maps to mData4Show
			// index 0; that index is also passed on so the returned result can update the same
			// item.
			skip2DetailAct(mData4Show.get(position - 1), position - 1);
		}
	};

	/** 跳转到系统通知信息详细页 */
	private void skip2DetailAct(NoticeBean bean, int pos) {
		if (bean != null) {
			Intent intent = new Intent(mContext,
					NoticeInfoDetailActivity.class);
			intent.putExtra("mNoticeRemoteIdStr", bean.getRemoteId());
			intent.putExtra("mCircleIdStr", bean.getCircleId());
			intent.putExtra("mCircleNameStr", bean.getCircleName());
			intent.putExtra("mCircleTypeStr", bean.getCircleType());
			intent.putExtra("mNoticeContentStr", bean.getNoticeContent());
			intent.putExtra("mNoticeOperate", bean.getNoticeOperate());
			intent.putExtra("isReadFlag", bean.IsRead());
			intent.putExtra("isHandleFlag", bean.isTransact());
			intent.putExtra("mNoticeReason", bean.getReason());
			intent.putExtra("mNoticeRefuseReason", bean.getRefuseReason());
			CommonUtils.log("i", "reson====>11", "" + bean.getReason());

			intent.putExtra("mItemPos", pos);
			intent.putExtra("mNoticeTime", bean.getCreateTime());
			startActivityForResult(intent, HANDLE_NOTICE_RESULT);
		}
	}

	private void refreshListView() {
		if (mAdapter != null) {
			mAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == Activity.RESULT_OK
				&& requestCode == HANDLE_NOTICE_RESULT) {
			// itemPos is the index handed out as mItemPos; the read state is copied back as given,
			// while the handled flag is only ever switched on, never cleared.
			int itemPos = data.getExtras().getInt("itemPos");
			boolean isHandle = data.getBooleanExtra("isHandle", false);
			boolean isRead = data.getBooleanExtra("isRead", false);

			CommonUtils.log("i", "on activityresult==》itemPos", itemPos + "");
			mData4Show.get(itemPos).setIsRead(isRead);
			if (isHandle) {
				mData4Show.get(itemPos).setTransact(true);
			}
			mAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Takes a refresh type ("0" initial, "1" load more, "2" pull refresh) and an order id;
	 * refreshType is kept for onPostExecute.
	 */
	private class GetNoticeListAsyncTask extends AsyncTask<String, String, String> {
		WaitingDialog dlg = null;
		NoticeApi noticeApi = new NoticeApi();
		int refreshType = 0; // 0=init;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			if (isShowToastFlag) {
				dlg = new WaitingDialog(mContext, "正在加载");
				dlg.showDlg();
			}
		}

		@Override
		protected String doInBackground(String... params) {
			refreshType = Integer.valueOf(params[0]);
			final String orderId = params[1];
			// Runs on a worker thread; the returned status string decides in onPostExecute whether
			// noticeApi.getNotices() holds a fetched page.
			return noticeApi.getNotices(orderId);
		}

		@Override
		protected void onPostExecute(String result) {
			if (isShowToastFlag) {
				if (dlg != null) {
					dlg.closeDlg();
				}
			}

			// Reset so the next load that does not come from a pull gesture shows the dialog
			// again.
			isShowToastFlag = true;

			/** 停止加载 */
			onLoad();

			if (result.equals("success")) {
				List<NoticeBean> beans = noticeApi.getNotices();
				// Types 0 and 2 replace the list and type 1 appends; any other type leaves the
				// list unchanged but still updates load-more.
				switch (refreshType) {
				case 0:
				case 2:
					if (mData4Show != null) {
						if (mData4Show.size() > 0) {
							// Cleared before adding so a refresh replaces rather than duplicates;
							// an empty result shows the empty-message panel instead of rows.
							mData4Show.clear();
						}

						if (beans.size() > 0) {
							mEmptyContentLL.setVisibility(View.GONE);
						} else {
							mEmptyContentLL.setVisibility(View.VISIBLE);
							mEmptyContentTv.setText("您目前还没有收到任何系统消息");
						}
						
						if (beans.size() > 0) {
							for (int i = 0; i < beans.size(); i++) {
								mData4Show.add(beans.get(i));
							}
						}
						refreshListView();
						loadPhoto(mData4Show);
					} else {
						return;
					}
					break;

				case 1:
					if (mData4Show != null) {
						if (beans.size() > 0) {
							// Duplicate-page guard: if the last notice of the new page has the
							// same remote id as the last one shown, the page is dropped. Example:
							// the list ends at id 57 and the fetched page also ends at 57, so
							// nothing is appended and nothing is redrawn.
							NoticeBean beanNew = beans.get(beans.size() - 1);
							NoticeBean beanOld = mData4Show.get(mData4Show.size() - 1);

							if (beanNew != null && beanOld != null && beanNew.getRemoteId().equals(beanOld.getRemoteId())) {
							} else {
								for (int i = 0; i < beans.size(); i++) {
									mData4Show.add(beans.get(i));
								}

								refreshListView();
								loadPhoto(mData4Show);
							}
						}
					} else {
						return;
					}
					break;
				default:
					break;
				}

				// After any successful load, load-more stays enabled only while the API reports a
				// further page.
				if (noticeApi.isHasNextPage()) {
					mNoticeInfoXlv.setPullLoadEnable(true);
				} else {
					mNoticeInfoXlv.setPullLoadEnable(false);
				}
			} else {
				// On failure the tab host handles the status string together with the API's
				// response code.
				TabMainActivity.mInstance.handleResultInfo(mContext, result,
						noticeApi.getResponseCode());
			}
			super.onPostExecute(result);
		}
	}

	/**
	 * 从网络加载图片
	 * */
	private void loadPhoto(List<NoticeBean> beans) {
		if (beans == null) {
			return;
		}

		// Builds one photo request per notice with a non-empty circle id, keyed by that id with
		// photo type 2; notices without a circle get no request, and no task starts when none
		// qualify.
		int size = beans.size();
		List<PhotoBean> photos = new ArrayList<PhotoBean>();
		for (int i = 0; i < size; i++) {
			NoticeBean bean = beans.get(i);
			if (bean != null) {
				if (bean.getCircleId() != null && !bean.getCircleId().equals("")) {
					PhotoBean photoBean = new PhotoBean();
					photoBean.setKey("" + bean.getCircleId());
					photoBean.setPhotoType(2);
					photoBean.setPhotoId(bean.getPhotoId());
					photos.add(photoBean);
				}
			}
		}

		if (photos.size() > 0) {
			// The adapter later reads results from ZKDownLoadPhotoTask.mPhotoHm under "2_" plus
			// the circle id.
			ZKDownLoadPhotoTask downLoadPhotoTask = new ZKDownLoadPhotoTask();
			downLoadPhotoTask.setPhotoType(2);
			downLoadPhotoTask.execute(photos);
		}
	}

	/**
	 * Redraws the list whenever a "PHOTO_REFURBISH_VIEW" broadcast arrives, so rows pick up
	 * avatars that have finished downloading.
	 */
	public class PhotoRefreshRecevier extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (mAdapter != null) {
				mAdapter.notifyDataSetChanged();
			}
		}
	}

	@Override
	public void onDestroy() {
		// mData4Show is set to null here, and the load callbacks check for null before they change
		// it.
		if (mData4Show != null) {
			mData4Show.clear();
			mData4Show = null;
		}
		if (mPhotoRefreshRecevier != null) {
			unregisterReceiver(mPhotoRefreshRecevier);
		}

		new GetMessageInfoTask().execute(new String[] { "3" });

		System.gc();
		super.onDestroy();
	}

	public void resetView() {
		CommonUtils.log("i", "reset view=>notice", "notice");

		// The first call creates the adapter over mData4Show, starts the type 0 load and registers
		// the photo receiver; later calls only redraw.
		if (!mHaveLoaded) {
			mAdapter = new NoticeInfoAdapter(mContext, mData4Show);
			mNoticeInfoXlv.setAdapter(mAdapter);

			new GetNoticeListAsyncTask().execute(new String[] { "0", "-1" });
			mHaveLoaded = true;

			if (mPhotoRefreshRecevier == null) {
				IntentFilter filter = new IntentFilter("PHOTO_REFURBISH_VIEW");
				mPhotoRefreshRecevier = new PhotoRefreshRecevier();
				// mContext is this activity, so this registration pairs with the
				// unregisterReceiver call in onDestroy.
				mContext.registerReceiver(mPhotoRefreshRecevier, filter);
			}
		} else {
			// 已加载过，只刷新列表
			CommonUtils.log("i", "===>", "oncreateView==>friends");
			refreshListView();
		}
	}


	/**
	 * 检查是否有锁屏手势
	 * 
	 */
	private void checkScreenLockGesture() {
		UserUtil userUtil = AppContextData.getInstance().getUserUtilInstance();

		ConfigBean configBean = userUtil.getConfigBeanByUserId(AppContextData.getInstance().getUserBeanInstance()
				.getRemoteId());

		// With no lock gesture in the current user's config this does nothing; otherwise it marks
		// a lock as pending, opens LockScreenCheckActivity tagged with this screen, and finishes
		// this activity.
		if (configBean.getLockScreenGesture() == null
				|| configBean.getLockScreenGesture().equals("")) {
		} else {
			ZhiKuService.isLockingFlag = true;
			Intent intentLock = new Intent(mContext,
					LockScreenCheckActivity.class);
			intentLock.putExtra("QuickAct", ConstData.LOCK_SCREEN_ACT_NOTICE);
			startActivity(intentLock);

			finish();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		CommonUtils.log("i", "TabMainFlowAppActivity==>onResume==>",
				"on resume 1");
		Intent intent = getIntent();
		if (intent != null) {
			// A pending lock takes precedence over every other check and ends onResume here.
			if (ZhiKuService.isLockingFlag) {
				// 如果已设置锁屏图案
				// 跳转到锁屏界面
				CommonUtils.log("i", "TabMainFlowAppActivity==>onResume==>",
						"on resume 1-1==ZhiKuService.isLockingFlag=true");

				checkScreenLockGesture();
				return;
			}

			CommonUtils.log("i", "TabMainFlowAppActivity==>onResume==>",
					"on resume 2==");
			boolean switchFromNotificationFlag = intent.getBooleanExtra(
					"notificationFlag", false);
			if (switchFromNotificationFlag) {
				CommonUtils.log("i", "TabMainFlowAppActivity==>onResume==>",
						"on resume 3"
								+ (new Date().getTime() - ZhiKuService.mZkbackTime));
				// Example: the app went to the background 90 s ago, so the elapsed 90000 ms meets
				// the 60000 ms limit, and while the app is not in the foreground the lock check
				// runs.
				if (!ZhiKuService.isForeground
						&& (new Date().getTime() - ZhiKuService.mZkbackTime) >= (60 * 1000)) {
					CommonUtils.log("i", "TabMainFlowAppActivity==>onResume==>",
							"on resume 4");

					// 1分钟前程序切换到后台，现在切换到前台
					// 检测是否设置有锁屏图案
					// 如果已设置锁屏图案
					// 跳转到锁屏界面
					checkScreenLockGesture();
					return;
				}
			}
		}

		try {
			// The same one-minute test also covers a resume that does not come from a
			// notification, and it is skipped when a lock is already pending.
			if (!ZhiKuService.isForeground
					&& (new Date().getTime() - ZhiKuService.mZkbackTime) >= (60 * 1000)
					&& !ZhiKuService.isLockingFlag) {
				CommonUtils.log("i", "TabMainFlowAppActivity==>onResume==>isHomeMode",
						"on resume 5");

				// 1分钟前程序切换到后台，现在切换到前台
				// 检测是否设置有锁屏图案
				// 如果已设置锁屏图案
				// 跳转到锁屏界面

				checkScreenLockGesture();
				return;
			}

			// Reached only when no lock check ran; marking the app as foreground makes later
			// resumes skip the timeout test.
			ZhiKuService.isForeground = true;
			CommonUtils.log("i", "-----------", "=========================前台运行"
					+ (new Date().getTime() - ZhiKuService.mZkbackTime));
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Clears the notification extras so a later resume with this same intent is not treated as
		// coming from a notification again.
		intent.putExtra("switchId", -1);
		intent.putExtra("notificationFlag", false);
	}
}
