/*
 * Shows a pull-to-refresh list of fixed discussion groups, fetched page by page through
 * DiscussionApi in a background task. The first fetch and the broadcast receivers are set up by
 * resetView. Refresh, load-more and every broadcast all start a GetTalkListAsyncTask, whose
 * refresh type decides whether the results replace or extend mData4Show. Receivers rename,
 * reassign or remove entries in place, and onDestroy unregisters them. The host activity is cast
 * to MainTalkInfoActivity, so the fragment only works inside one.
 */
package com.lanvolia.android.zhiku.activity.infomation;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanvolia.android.zhiku.R;
import com.lanvolia.android.zhiku.activity.TabMainActivity;
import com.lanvolia.android.zhiku.activity.index.TabMainInfoActivity;
import com.lanvolia.android.zhiku.api.DiscussionApi;
import com.lanvolia.android.zhiku.dialog.WaitingDialog;
import com.lanvolia.android.zhiku.model.DiscussionBean;
import com.lanvolia.android.zhiku.utils.DateUtil;
import com.lanvolia.android.zhiku.view.XListView;

import java.util.ArrayList;
import java.util.List;

public class MainTalkInfoFixedFragment extends Fragment implements
		XListView.IXListViewListener {

	public static MainTalkInfoActivity mInstance = null;
	MainTalkInfoActivity mAct;
	TabMainActivity mTabMain;
	/**
	 * Page size sent with each request. Most callers reset it to 10 before starting a task, and
	 * after a successful load it becomes the number of rows shown.
	 */
	private int mPageSize = 10;
	/**
	 * Makes the receiver registration and first fetch in resetView happen once. Later calls only
	 * redraw the list.
	 */
	private Boolean mHaveLoaded = false;
	/**
	 * When false, the next task shows a waiting dialog. onPostExecute sets it back to true, so
	 * only a caller that clears it first gets a dialog.
	 */
	private boolean isShowToastFlag = true;
	private XListView mTalkInfoXlv;
	private RelativeLayout mEmptyContentLL;
	private TextView mEmptyContentTv;
	private TalkInfoAdapter mAdapter = null;
	private List<DiscussionBean> mData4Show = new ArrayList<DiscussionBean>();
	private UnreadInfomationNumRecevier mUnreadInfomationNumRecevier = null;
	private TalkRefreshRecevier mTalkRefreshRecevier = null;
	private TalkFailRecevier mTalkFailRecevier = null;
	/**
	 * Taken from the last successful response and used by refreshListView to enable or disable
	 * pull-to-load.
	 */
	private boolean hasNextpage = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = null;
		// Without a parent container no view is built, and setViews never runs.
		if (container == null) {
			return null;
		}
		mAct = (MainTalkInfoActivity) this.getActivity();
		view = (LinearLayout) inflater.inflate(R.layout.act_main_talkinfo,
				container, false);
		mTalkInfoXlv = (XListView) view.findViewById(R.id.act_main_talk_all_mlv);
		mEmptyContentLL = (RelativeLayout) view
				.findViewById(R.id.act_fragment_content_ll);
		mEmptyContentTv = (TextView) view
				.findViewById(R.id.act_fragment_content_tv);
		setViews();
		return view;
	}

	private void setViews() {
		// Load-more starts disabled. refreshListView turns it on only once rows exist and the
		// server reports another page.
		mTalkInfoXlv.setPullLoadEnable(false);
		mTalkInfoXlv.setPullRefreshEnable(true);
		mTalkInfoXlv.setOnItemClickListener(onItemClick);
		mTalkInfoXlv.setXListViewListener(this);
		mAdapter = new TalkInfoAdapter(mAct, mData4Show);
		mTalkInfoXlv.setAdapter(mAdapter);
		// The null check stops a second registration of the same receiver if the view is created
		// again.
		if (mTalkFailRecevier == null) {
			IntentFilter intentFilter = new IntentFilter();
			intentFilter
					.addAction("LOAD_FAIL_TALK_ITEM");
			mTalkFailRecevier = new TalkFailRecevier();
			mAct.registerReceiver(mTalkFailRecevier, intentFilter);
		}
	}

	/**
	 * Stops both pull animations whichever one triggered the task, then stamps the refresh time.
	 */
	private void onLoad() {
		mTalkInfoXlv.stopRefresh();
		mTalkInfoXlv.stopLoadMore();
		mTalkInfoXlv.setRefreshTime(DateUtil.getCurrentDate());
	}

	@Override
	public void onRefresh() {
		isShowToastFlag = false;
		mPageSize = 10;
		// Type "2" replaces the list. Order id "-1" with no repeat ids asks for the first page.
		new GetTalkListAsyncTask().execute("2", "-1", "");
	}

	@Override
	public void onLoadMore() {
		// An empty list has no last time to page from, so load-more is stopped and disabled
		// instead.
		if (mData4Show.isEmpty()) {
			mTalkInfoXlv.stopLoadMore();
			mTalkInfoXlv.setPullLoadEnable(false);
			return;
		}
		isShowToastFlag = false;
		// The paging cursor is the time of the last shown row. Every shown row with that same time
		// is listed in repeateIds alongside it.
		String orderId = mData4Show.get(mData4Show.size() - 1).getTime();
		String repeateIds = generateRepeateIds(orderId);
		mPageSize = 10;
		new GetTalkListAsyncTask().execute("1", orderId, repeateIds);
	}

	/**
	 * Example: rows with times t1, t2, t2 and remote ids 5, 7, 9, with orderId t2, give ",7,9",
	 * always with a leading comma.
	 */
	private String generateRepeateIds(String orderId) {
		String repeateIds = "";
		for (int i = 0; i < mData4Show.size(); i++) {
			DiscussionBean discussion = mData4Show.get(i);
			if (discussion != null && discussion.getTime() != null
					&& discussion.getTime().equals(orderId)) {
				repeateIds += ("," + discussion.getRemoteId());
			}
		}
		return repeateIds;
	}

	public void resetView() {
		if (!this.mHaveLoaded) {
			this.mHaveLoaded = true;
			// 首页广播初始化
			if (mUnreadInfomationNumRecevier == null) {
				IntentFilter intentFilter = new IntentFilter(
						"REFRESH_UNREADNUM_RECEIVER");
				mUnreadInfomationNumRecevier = new UnreadInfomationNumRecevier();
				mAct.registerReceiver(mUnreadInfomationNumRecevier,
						intentFilter);
			}
			if (mTalkRefreshRecevier == null) {
				IntentFilter intentFilter = new IntentFilter();
				intentFilter
						.addAction("TALKINFO_REFRESH_RESULT");
				intentFilter
						.addAction("TALKINFO_REFRESH_UNREAD_RESULT");
				intentFilter
						.addAction("TALKINFO_RELOAD_RESULT");
				mTalkRefreshRecevier = new TalkRefreshRecevier();
				mAct.registerReceiver(mTalkRefreshRecevier, intentFilter);
			}
			isShowToastFlag = false;
			mPageSize = 10;
			new GetTalkListAsyncTask().execute("2", "-1", "");
		} else {
			if (mAdapter != null) {
				mAdapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Shows the empty-state text when there are no rows. Pull-to-load is enabled only when rows
	 * exist and hasNextpage is true.
	 */
	private void refreshListView() {
		if (mAdapter != null) {
			mAdapter.notifyDataSetChanged();
		}
		if (mData4Show.size() > 0) {
			mEmptyContentLL.setVisibility(View.GONE);
			if(hasNextpage){
				mTalkInfoXlv.setPullLoadEnable(true);
			}else{
				mTalkInfoXlv.setPullLoadEnable(false);
			}
		} else {
			mEmptyContentLL.setVisibility(View.VISIBLE);
			mEmptyContentTv.setText("没有固定讨论组");
			mTalkInfoXlv.setPullLoadEnable(false);
		}
	}

	private AdapterView.OnItemClickListener onItemClick = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
				long arg3) {
			// The position is shifted by one, so row position 1 maps to mData4Show index 0.
			DiscussionBean bean = mData4Show.get(arg2 - 1);
			if (bean != null) {
				mAdapter.notifyDataSetChanged();
				mAct.skip2DetailAct(bean.getSubject(), bean.getRemoteId(),
						null, false, bean.getOwnerId(),
						bean.getOwnerName(), 1, bean.getCircleId());
			}
		}
	};

	private class GetTalkListAsyncTask extends
			AsyncTask<String, String, String> {

		WaitingDialog dlg = null;
		DiscussionApi talkApi = new DiscussionApi();
		/**
		 * Parsed from params[0] in doInBackground. Types 0 and 2 replace the list, type 1 appends
		 * to it.
		 */
		int refreshType = 0;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if (!isShowToastFlag) {
				dlg = new WaitingDialog(mAct, "正在加载");
				dlg.showDlg();
			}
		}

		@Override
		protected String doInBackground(String... params) {
			refreshType = Integer.valueOf(params[0]);
			String orderId = params[1];
			String repeateIds = params[2];
			// mPageSize is read on the background thread as it stands when the task runs.
			String result = talkApi.getDiscussion(orderId, repeateIds,
					mPageSize, 1);
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			if (dlg != null) {
				dlg.closeDlg();
			}
			isShowToastFlag = true;
			onLoad();
			// On "success" the parsed list and next-page flag are read back from the same
			// DiscussionApi instance. Any other result goes to TabMainActivity's handler with the
			// response code.
			if (result.equals("success")) {
				List<DiscussionBean> beans = talkApi.getDiscussions();
				hasNextpage = talkApi.isHasNextPage();
				switch (refreshType) {
				case 0:
				case 2:
					if (mData4Show.size() > 0) {
						mData4Show.clear();
					}
					if (beans.size() > 0) {
						for (int i = 0; i < beans.size(); i++) {
							mData4Show.add(beans.get(i));
						}
					}
					refreshListView();
					break;
				case 1:
					if (beans.size() > 0) {
						// Guards against a repeated last page. If the new page's last remote id
						// equals the current last row's id, the whole page is dropped. For
						// example, shown ids ending in 42 and a new page ending in 42 add nothing.
						DiscussionBean beanNew = beans.get(beans.size() - 1);
						DiscussionBean beanOld = mData4Show.isEmpty() ? null : mData4Show
								.get(mData4Show.size() - 1);
						if (beanNew != null
								&& beanOld != null
								&& beanNew.getRemoteId().equals(
										beanOld.getRemoteId())) {
							// 避免最后一页重复最后一条数据,则不处理
						} else {
							for (int i = 0; i < beans.size(); i++) {
								mData4Show.add(beans.get(i));
							}
						}
					}
					refreshListView();
					break;
				}
				// With 23 rows shown, a later request that does not reset the size asks for 23 at
				// once. An empty list falls back to 10.
				mPageSize = mData4Show.size() > 0 ? mData4Show.size() : 10;// 每次刷新当前页面的容量。当前面数据被删除时，会加载后面的数据
			} else {
				TabMainActivity.mInstance.handleResultInfo(mAct, result,
						talkApi.getResponseCode());
			}
			super.onPostExecute(result);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mAct = (MainTalkInfoActivity) this.getActivity();
	}

	@Override
	public void onDestroy() {
		// Receivers were registered on mAct, so they are unregistered there too.
		if (mData4Show != null) {
			mData4Show.clear();
		}
		if (mUnreadInfomationNumRecevier != null) {
			mAct.unregisterReceiver(mUnreadInfomationNumRecevier);
		}
		if (mTalkRefreshRecevier != null) {
			mAct.unregisterReceiver(mTalkRefreshRecevier);
		}
		if (mTalkFailRecevier != null) {
			mAct.unregisterReceiver(mTalkFailRecevier);
		}
		System.gc();
		super.onDestroy();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	public class UnreadInfomationNumRecevier extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			int unreadNum = TabMainInfoActivity.mUnreadNum[4];
		}
	}

	/**
	 * Handles three actions. REFRESH edits or removes one row, RELOAD refetches from the start,
	 * and REFRESH_UNREAD refetches only for talk_type 1.
	 */
	public class TalkRefreshRecevier extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (mData4Show != null) {
				if (intent
						.getAction()
						.equals("TALKINFO_REFRESH_RESULT")) {
					String talkId = intent
							.getStringExtra("talk_id");
					int type = intent
							.getIntExtra(
									"handle_type",
									0);
					String talkName = intent
							.getStringExtra("talk_name");
					int ownerId = intent
							.getIntExtra(
									"owner_id",
									0);
					String ownerName = intent
							.getStringExtra("owner_name");
					DiscussionBean bean = null;
					for (int i = 0; i < mData4Show.size(); i++) {
						bean = mData4Show.get(i);
						if (bean != null && bean.getRemoteId().equals(talkId)) {
							// handle_type 1 renames, 2 changes the owner and 3 removes the row.
							// The outer break ends the scan at the first match, so the removal at
							// i is not followed by more indexing.
							switch (type) {
							case 1:
								bean.setSubject(talkName);
								break;
							case 2:
								bean.setOwnerId(ownerId);
								bean.setOwnerName(ownerName);
								break;
							case 3:
								mData4Show.remove(i);
								break;
							}
							break;
						}
					}
					if (mAdapter != null) {
						mAdapter.notifyDataSetChanged();
					}
				} else if (intent
						.getAction()
						.equals("TALKINFO_RELOAD_RESULT")) {
					isShowToastFlag = false;
					mPageSize = 10;
					new GetTalkListAsyncTask().execute("2", "-1", "");
				} else if (intent
						.getAction()
						.equals("TALKINFO_REFRESH_UNREAD_RESULT")) {
					int talkType = intent
							.getIntExtra(
									"talk_type",
									0);
					// Uses type 0, which replaces the list just as type 2 does.
					if (talkType == 1) {
						isShowToastFlag = false;
						mPageSize = 10;
						new GetTalkListAsyncTask().execute("0", "-1", "");
					}
				}
			}
		}
	}

	/**
	 * Reloads on LOAD_FAIL_TALK_ITEM without a dialog. It does not reset mPageSize, so it
	 * refetches as many rows as are currently shown.
	 */
	private class TalkFailRecevier extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			isShowToastFlag = true;
			new GetTalkListAsyncTask().execute("0", "-1", "");
		}
	}
}
