/*
 * Shows one tab of announcements in a pull-to-refresh list. The data lives in a static list in
 * MainAnnouncementActivity, so it outlives this fragment's views. onCreateView connects the list
 * and the adapter, then fetches the first page or only redraws the cached data, depending on
 * hasLoaded. onRefresh and onLoadMore both start GetAnnounceListAsyncTask and record in
 * mRefreshType whether the result replaces or extends the list. The task's onPostExecute stops the
 * spinners, merges the page, enables paging from the server's next-page flag and updates the empty
 * placeholder. A subclass changes the list, type, empty text and hasLoaded to reuse the same flow.
 */
package com.lanvolia.android.zhiku.activity.announcement;

import android.content.Context;
import android.content.Intent;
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
import com.lanvolia.android.zhiku.api.AnnounceApi;
import com.lanvolia.android.zhiku.dialog.WaitingDialog;
import com.lanvolia.android.zhiku.model.AnnounceBean;
import com.lanvolia.android.zhiku.utils.DateUtil;
import com.lanvolia.android.zhiku.view.XListView;

import java.util.List;

/**
 * 已读公告标签页。数据保存在MainAnnouncementActivity.mDataRead4Show中，只在第一次显示时加载
 */
public class AnnouncementReadFragment extends Fragment implements
		XListView.IXListViewListener {

	private Context mContext = null;

	private XListView mAnnounceLv = null;

	private AnnouncementAdapter mAdapter = null;

	/**
	 * This is a shared reference, not a copy, so clear and addAll here change
	 * MainAnnouncementActivity's list directly.
	 */
	protected List<AnnounceBean> mData4Show = MainAnnouncementActivity.mDataRead4Show;

	/** 公告类型及空列表提示，AnnouncementUnreadFragment改为未读 */
	protected int mType = AnnounceBean.GET_ANNOUNCE_TYPE_READ;
	protected String mEmptyText = "目前没有已读公告";

	private RelativeLayout mEmptyContentLL = null;
	private TextView mEmptyContentTv = null;

	/**
	 * Set just before each task starts and read only in onPostExecute.
	 */
	private int mRefreshType = 0;	//1:加载更多; 0:下拉刷新

	private AdapterView.OnItemClickListener onItemClick = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
			// 列表带有下拉刷新头部，位置需减一
			AnnounceBean bean = mData4Show.get(arg2 - 1);
			Intent intent = new Intent(mContext, AnnounceInfoActivity.class);
			intent.putExtra("mAnnonceId", bean.getRemoteId());
			intent.putExtra("isManager", 0);
			startActivity(intent);
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// With no container there is no parent to attach to, so no view is created.
		if (container == null) {
			return null;
		}
		LinearLayout holder = (LinearLayout) inflater.inflate(R.layout.act_mainannuonce, container, false);
		mContext = container.getContext();

		mEmptyContentLL = (RelativeLayout) holder.findViewById(R.id.act_fragment_content_ll);
		mEmptyContentTv = (TextView) holder.findViewById(R.id.act_fragment_content_tv);

		mAnnounceLv = (XListView) holder.findViewById(R.id.act_announce_mlv);
		mAnnounceLv.setOnItemClickListener(onItemClick);
		// Paging stays off until a response reports a next page; onPostExecute updates this.
		mAnnounceLv.setPullLoadEnable(false);
		mAnnounceLv.setPullRefreshEnable(true);
		mAnnounceLv.setXListViewListener(this);

		mAdapter = new AnnouncementAdapter(mContext, mData4Show, mType);
		mAnnounceLv.setAdapter(mAdapter);

		// The first visit loads from the server. Later visits reuse the static list and only
		// redraw the adapter and the placeholder.
		if (!hasLoaded()) {
			onRefresh();
		} else {
			refreshListView();
		}
		return holder;
	}

	/** 已读公告只在第一次显示时加载 */
	protected boolean hasLoaded() {
		return MainAnnouncementActivity.mReadActHaveLoad;
	}

	private void refreshListView() {
		// The placeholder shows only for an empty list, using the text set for this tab.
		if (mData4Show.size() > 0) {
			mEmptyContentLL.setVisibility(View.GONE);
		} else {
			mEmptyContentLL.setVisibility(View.VISIBLE);
			mEmptyContentTv.setText(mEmptyText);
		}
		mAdapter.notifyDataSetChanged();
	}

	/**
	 * Runs after every task, whether it succeeded or failed, so the header and footer spinners
	 * always stop.
	 */
	private void onLoad() {
		mAnnounceLv.stopRefresh();
		mAnnounceLv.stopLoadMore();
		mAnnounceLv.setRefreshTime(DateUtil.getCurrentDate());
	}

	@Override
	public void onRefresh() {
		mRefreshType = 0;
		// Passes an empty paging id, whereas onLoadMore passes the last item's remote id.
		new GetAnnounceListAsyncTask().execute("");
	}

	@Override
	public void onLoadMore() {
		mRefreshType = 1;
		// 以最后一条公告的id翻页，只有返回有下一页后才能上拉
		new GetAnnounceListAsyncTask().execute(mData4Show.get(mData4Show.size() - 1).getRemoteId());
	}

	private class GetAnnounceListAsyncTask extends AsyncTask<String, String, String> {
		WaitingDialog dlg = null;
		AnnounceApi announceApi = null;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// A new api object is made for each task, so the list, the next-page flag and the
			// response code are read from this request only.
			announceApi = new AnnounceApi();
			dlg = new WaitingDialog(mContext, "正在加载");
			dlg.showDlg();
		}

		@Override
		protected String doInBackground(String... params) {
			return announceApi.announceList(mType, params[0]);
		}

		@Override
		protected void onPostExecute(String result) {
			dlg.closeDlg();
			onLoad();
			if (result.equals("success")) {
				List<AnnounceBean> beans = announceApi.getAnnoucesList();
				if (mRefreshType == 0) {
					mData4Show.clear();
				}
				mData4Show.addAll(beans);
				// Only the read tab marks itself as loaded. The unread subclass overrides
				// hasLoaded and ignores this flag.
				if (mType == AnnounceBean.GET_ANNOUNCE_TYPE_READ) {
					MainAnnouncementActivity.mReadActHaveLoad = true;
				}
				mAnnounceLv.setPullLoadEnable(announceApi.hasNextPage());
				refreshListView();
			} else {
				// On failure the list is left unchanged, and the result and response code go to
				// the main tab activity's handler.
				TabMainActivity.mInstance.handleResultInfo(mContext, result, announceApi.getResponseCode());
			}
			super.onPostExecute(result);
		}
	}
}
