/*
 * Lets the user browse the folders of their own disk space to pick where to send content. On
 * creation it loads the root listing (parent id "-1") through GetBoxDataTask, which fetches from
 * MyDiskApi in the background. On success it fills a display list and an accumulating cache list,
 * with sync folders placed first. Tapping a folder fetches its children. The host activity's back
 * button walks up using only the cache, with no network call, and finishes the activity at root.
 * Every list rebuild also reports the current parent id to the host activity.
 */
package com.lanvolia.android.zhiku.activity.extshare;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;

import com.lanvolia.android.zhiku.R;
import com.lanvolia.android.zhiku.activity.TabMainActivity;
import com.lanvolia.android.zhiku.api.MyDiskApi;
import com.lanvolia.android.zhiku.dialog.WaitingDialog;
import com.lanvolia.android.zhiku.model.BaseMyBoxBean;
import com.lanvolia.android.zhiku.model.FolderBean;
import com.lanvolia.android.zhiku.utils.CommonUtils;
import com.lanvolia.android.zhiku.utils.DateUtil;
import com.lanvolia.android.zhiku.view.XListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ChooseSpaceSendContentMineFragment extends Fragment implements
		XListView.IXListViewListener {

	private XListView mOrgnizeSpaceItemLv;
	private Context mContext;
	ChooseSpaceSendActivity mAct;
	private LinearLayout mBottomOptionsLL;
	private Button mParentBackBtn;
	private ChooseSpaceListAdapter mSpaceListAdapter;
	private Map<String, String> mParentInfoHm = new HashMap<String, String>();
	private MyDiskApi mMyDiskApi = new MyDiskApi();
	private String mCurrentParentId = DEFAULT_PARENT_ID;
	public static final String DEFAULT_PARENT_ID = "-1";

	/**
	 * mData4Show holds only the entries of the folder on screen, while mData4Cache keeps entries
	 * from every level fetched so far. Cache slots are nulled rather than removed, so every reader
	 * checks for null.
	 */
	private List<BaseMyBoxBean> mData4Show = new ArrayList<BaseMyBoxBean>();
	private List<BaseMyBoxBean> mData4Cache = new ArrayList<BaseMyBoxBean>();
	private AdapterView.OnItemClickListener onItemClick = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
				long arg3) {
			// The tapped position is one ahead of its index in mData4Show, so it is shifted back
			// by one.
			BaseMyBoxBean bean = (BaseMyBoxBean) mData4Show.get(arg2 - 1);
			if (!bean.getType().equals("file")) {
				if (bean.getType().equals("folder")) {// 文件夹
					FolderBean folderBean = (FolderBean) bean;
					new GetBoxDataTask().execute("0", folderBean.getRemoteId(),
							"");
					// This rebuilds with the old folder's data at once. mCurrentParentId changes
					// only when the task succeeds, which rebuilds the list again.
					refreshListView();
				}
			}
		}
	};
	private View.OnClickListener onClick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.act_topbar_back_btn:
				CommonUtils.log("i", "---------------->", "mCurrentParentId="
						+ mCurrentParentId);
				if (mCurrentParentId.equals(DEFAULT_PARENT_ID)) {
					getActivity().finish();
				} else {
					mParentInfoHm.remove(mCurrentParentId);
					// If the current folder is not found in the cache, this falls back to the root
					// id, so back then jumps straight to root.
					mCurrentParentId = getParentFolderId();
					filterDataByParentId();
					refreshListView();
				}
				break;

			default:
				break;
			}
		}

	};

	@Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		View v = null;
		// Without a container no view is built and no data is loaded.
		if (container == null) {
			return v;
		}
		v = (LinearLayout) inflater.inflate(R.layout.act_choosespace_content,
				container, false);
		mContext = container.getContext();
		mAct = (ChooseSpaceSendActivity) getActivity();

		mOrgnizeSpaceItemLv = (XListView) v.findViewById(R.id.spacelist_mlv);
		mOrgnizeSpaceItemLv.setOnItemClickListener(onItemClick);
		mOrgnizeSpaceItemLv.setPullLoadEnable(false);
		mOrgnizeSpaceItemLv.setPullRefreshEnable(false);
		mOrgnizeSpaceItemLv.setXListViewListener(this);

		// The back button and options bar live in the host activity's layout, so that layout must
		// already be set.
		mParentBackBtn = (Button) mAct.findViewById(R.id.act_topbar_back_btn);
		mBottomOptionsLL = (LinearLayout) mAct
				.findViewById(R.id.act_choosespace_options_ll);
		mParentBackBtn.setOnClickListener(onClick);
		mBottomOptionsLL.setVisibility(View.VISIBLE);

		refreshListView();
		new GetBoxDataTask().execute("0", mCurrentParentId, "");

		return v;
	}

	/**
	 * Runs after mCurrentParentId is set to the folder just fetched, so stale children of that
	 * folder are dropped before the fresh ones are appended. Opening the same folder twice
	 * therefore leaves one live copy of its entries.
	 */
	private void clearCacheData() {
		if (this.mData4Cache != null && mData4Cache.size() > 0) {
			for (int i = 0; i < mData4Cache.size(); i++) {
				BaseMyBoxBean bean = this.mData4Cache.get(i);
				if (bean != null
						&& bean.getParentFolderRemoteId().equals(
								mCurrentParentId)) {
					mData4Cache.set(i, null);
				}
			}
		}
	}

	private String getParentFolderId() {
		for (int i = 0; i < mData4Cache.size(); i++) {
			BaseMyBoxBean bean = this.mData4Cache.get(i);
			if (bean != null && bean.getType().equals("folder")
					&& bean.getRemoteId().equals(mCurrentParentId))
				return bean.getParentFolderRemoteId();
		}
		return DEFAULT_PARENT_ID;
	}

	/** * 停止加载 */
	private void onLoad() {
		mOrgnizeSpaceItemLv.stopRefresh();
		mOrgnizeSpaceItemLv.stopLoadMore();
		mOrgnizeSpaceItemLv.setRefreshTime(DateUtil.getCurrentDate());
	}

	@Override
	public void onRefresh() {
	}

	@Override
	public void onLoadMore() {
	}

	/**
	 * params are the refresh type, then the parent folder id; the third value is not read.
	 */
	private class GetBoxDataTask extends AsyncTask<String, String, String> {
		private WaitingDialog dialog;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			dialog = new WaitingDialog(mContext,"正在加载");
			dialog.showDlg();
		}

		int refreshType = 0;
		String parentId = "";

		@Override
		protected String doInBackground(String... params) {
			refreshType = Integer.valueOf(params[0]);
			parentId = params[1];
			return mMyDiskApi.getMyDiskFSList(parentId, "-1");
		}

		@Override
		protected void onPostExecute(String result) {
			onLoad();
			if (dialog != null) {
				dialog.closeDlg();
			}
			if (result.equals("success")) {
				mCurrentParentId = parentId;
				List<BaseMyBoxBean> beans = mMyDiskApi.getFileList();
				// Only refresh types 0 and 2 rebuild the lists; any other type leaves them
				// unchanged.
				switch (refreshType) {
				case 0:
				case 2:
					if (mData4Show.size() > 0) {
						mData4Show.clear();
					}
					clearCacheData();
					if (beans.size() > 0) {
						for (int i = 0; i < beans.size(); i++) {
							// 同步文件夹排在最前
							if (beans.get(i).isSyncFolder().equals("1")) {
								mData4Show.add(0, (BaseMyBoxBean) beans.get(i));
								mData4Cache
										.add(0, (BaseMyBoxBean) beans.get(i));
							} else {
								mData4Show.add((BaseMyBoxBean) beans.get(i));
								mData4Cache.add((BaseMyBoxBean) beans.get(i));
							}
						}
					}
					refreshListView();
					break;
				}
			} else {
				// Failures are passed with the API's response code to the tab activity's static
				// instance, but only if one exists.
				if (TabMainActivity.mInstance != null) {
					TabMainActivity.mInstance.handleResultInfo(mContext, result,
							mMyDiskApi.getResponseCode());
				}
			}
			super.onPostExecute(result);
		}
	}

	/**
	 * 根据当前父目录过滤缓存数据
	 */
	private void filterDataByParentId() {
		if (mData4Show != null && mData4Show.size() > 0) {
			mData4Show.clear();
		}

		if (mData4Cache.size() == 0)
			return;
		for (int i = 0; i < mData4Cache.size(); i++) {
			BaseMyBoxBean bean = mData4Cache.get(i);
			if (bean != null
					&& bean.getParentFolderRemoteId().equals(mCurrentParentId)) {
				mData4Show.add(bean);
			}
		}
	}

	private void refreshListView() {
		mAct.setSpaceInfo("0", mCurrentParentId, 2);
		mBottomOptionsLL.setVisibility(View.VISIBLE);

		// A fresh adapter is built on every refresh over the shared mData4Show list.
		mSpaceListAdapter = new ChooseSpaceListAdapter(mContext, null,
				mData4Show, false);
		mOrgnizeSpaceItemLv.setAdapter(mSpaceListAdapter);
	}

	/**
	 * Takes the activity's shared back button back for this fragment and restores its bottom bar
	 * and list.
	 */
	public void resetBackView() {
		mBottomOptionsLL.setVisibility(View.VISIBLE);
		mParentBackBtn.setOnClickListener(onClick);
		refreshListView();
	}

	@Override
	public void onDestroy() {
		// Both lists are emptied when the fragment is destroyed.
		mData4Show.clear();
		mData4Cache.clear();
		System.gc();
		super.onDestroy();
	}
}
