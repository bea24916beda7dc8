/*
 * Lets the user browse their network disk folder by folder, pick files, and return the picks as a
 * JSON string extra. Each folder load runs GetBoxDataTask, which fetches the listing through
 * MyDiskApi, replaces mData4Show and appends to mData4Cache. Going back rebuilds the visible list
 * from that cache without a new request, and takes the title from mParentInfoHm. Selections live
 * in mDataSelected, keyed by remote id, and survive folder changes because every new adapter is
 * built around the same map. A broadcast receiver redraws the list when thumbnails finish.
 */
package com.lanvolia.android.zhiku.activity.common;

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
import android.widget.TextView;

import com.lanvolia.android.zhiku.R;
import com.lanvolia.android.zhiku.activity.BaseActivity;
import com.lanvolia.android.zhiku.activity.TabMainActivity;
import com.lanvolia.android.zhiku.api.MyDiskApi;
import com.lanvolia.android.zhiku.dialog.WaitingDialog;
import com.lanvolia.android.zhiku.json.FcommonJson;
import com.lanvolia.android.zhiku.model.BaseMyBoxBean;
import com.lanvolia.android.zhiku.model.FileBean;
import com.lanvolia.android.zhiku.model.FolderBean;
import com.lanvolia.android.zhiku.model.PhotoBean;
import com.lanvolia.android.zhiku.threads.DownLoadThumbnailTask;
import com.lanvolia.android.zhiku.utils.CommonUtils;
import com.lanvolia.android.zhiku.utils.DateUtil;
import com.lanvolia.android.zhiku.view.XListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ChooseSpaceFileMineCommonActivity extends BaseActivity
		implements XListView.IXListViewListener {
	private boolean isChooseFile = false; // 是否只能选择文件,true-只能选择文件，false-可选择文件夹
	public static final String DEFAULT_PARENT_ID = "-1";
	/**
	 * "-1" marks the top level, where the back button closes the activity instead of moving up a
	 * folder.
	 */
	private String mCurrentParentId = DEFAULT_PARENT_ID;
	private String mCurrentParentTitle = "选择文件";
	private Context mContext;
	private Button mTopBackBtn;
	private Button mSubmitBtn;
	private TextView mTitleTv;
	private XListView mBoxDataLv;
	private ChooseSpaceFileCommonListAdapter mAdapter = null;
	/**
	 * Holds only the rows of the folder now shown, and is rebuilt on each load or back step.
	 */
	private List<BaseMyBoxBean> mData4Show = new ArrayList<BaseMyBoxBean>();
	/**
	 * Accumulates entries from every folder loaded so far. Entries are set to null rather than
	 * removed, so every reader must skip nulls.
	 */
	private List<BaseMyBoxBean> mData4Cache = new ArrayList<BaseMyBoxBean>();
	private ThumbnailRefreshRecevier mThumbnailRefreshRecevier = null;
	/** 已选中的文件 */
	private Map<String, BaseMyBoxBean> mDataSelected = new HashMap<String, BaseMyBoxBean>();
	/**
	 * Maps a folder id to its title; filled on each successful load and read when going back.
	 */
	private Map<String, String> mParentInfoHm = new HashMap<String, String>();
	private MyDiskApi mMyDiskApi = new MyDiskApi();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.act_choosefile);
		mContext = this;
		String btnText = "发送";
		if (getIntent() != null) {
			String extraText = getIntent().getStringExtra("btnText");
			if (extraText != null) {
				btnText = extraText;
			}
			isChooseFile = getIntent().getBooleanExtra("choose_file_only",
					false);
		}
		findViews();
		setViews(btnText);
		// Registered once here and unregistered in onDestroy; the null check keeps a second
		// receiver from being registered.
		if (mThumbnailRefreshRecevier == null) {// 生成缩略图过程中的实时刷新
			IntentFilter filter = new IntentFilter("THUMBNAIL_FINISH");
			mThumbnailRefreshRecevier = new ThumbnailRefreshRecevier();
			mContext.registerReceiver(mThumbnailRefreshRecevier, filter);
		}
		// Attaches an adapter over the still-empty list so the list view is usable while the first
		// fetch runs.
		refreshListView();// 先刷新,在加载
		// Arguments are the refresh type, the folder id and the title; type "0" selects the
		// first-load branch in onPostExecute.
		new GetBoxDataTask().execute(
				new String[] { "0", mCurrentParentId, mCurrentParentTitle });
	}

	private void findViews() {
		mTopBackBtn = (Button) findViewById(R.id.act_common_topbar_back_btn);
		mSubmitBtn = (Button) findViewById(R.id.act_bottombar_submit_btn);
		mTitleTv = (TextView) findViewById(R.id.act_common_topbar_title_tv);
		mBoxDataLv = (XListView) findViewById(R.id.act_choose_file_lv);
	}

	private void setViews(String btnText) {
		mTopBackBtn.setOnClickListener(onClick);
		mSubmitBtn.setOnClickListener(onClick);
		mSubmitBtn.setText(btnText);
		mTitleTv.setText("选择文件");
		mTitleTv.setOnClickListener(onClick);
		// Pull gestures are disabled, which matches the empty onRefresh and onLoadMore callbacks.
		mBoxDataLv.setPullLoadEnable(false);
		mBoxDataLv.setPullRefreshEnable(false);
		mBoxDataLv.setOnItemClickListener(onItemClick);
		mBoxDataLv.setXListViewListener(this);
	}

	/**
	 * 清空缓存数据
	 */
	private void clearCacheData() {
		if (mData4Cache != null && mData4Cache.size() > 0) {
			for (int i = 0; i < mData4Cache.size(); i++) {
				BaseMyBoxBean box = mData4Cache.get(i);
				if (box != null
						&& box.getParentFolderRemoteId().equals(mCurrentParentId)) {
					// Removing by index inside this loop would shift the next entry into slot i
					// and skip it, so entries are nulled instead; the cache keeps growing with
					// null slots on each reload.
					mData4Cache.set(i, null);// 不能使用remove
				}
			}
		}
	}

	/**
	 * 下载缩略图
	 * 
	 * @param list
	 */
	private void loadThumbnail(List<BaseMyBoxBean> list) {
		List<PhotoBean> photos = new ArrayList<PhotoBean>();
		for (BaseMyBoxBean boxBean : list) {
			// A "file" entry is cast to FileBean, and only files whose fileType is 1 are queued
			// for thumbnail download.
			if (boxBean.getType().equals("file")) {
				FileBean fileBean = (FileBean) boxBean;
				int fileType = fileBean.getFileType();
				if (fileType == 1) {
					PhotoBean photoBean = new PhotoBean();
					photoBean.setPhotoType(1);
					photoBean.setPhotoId(fileBean.getRemoteId());
					photoBean.setKey(fileBean.getRemoteId());
					photoBean.setExtType(fileBean.getExtType());
					photoBean.setSize(fileBean.getSize());
					photoBean.setObj(fileBean.getLocalPath());
					photos.add(photoBean);
				}
			}
		}

		if (photos.size() > 0) {
			CommonUtils.log("i", "rrrrrrrrrrrrrrrrrrrrrrrrrrr",
					photos.size() + "");
			DownLoadThumbnailTask downLoadThumbnailTask = new DownLoadThumbnailTask();
			downLoadThumbnailTask.setDownType(1);
			downLoadThumbnailTask.execute(photos);
		}
	}

	private void refreshTopView(String titleName) {
		// 设置当前顶部名称为当前父空间名称
		if (!titleName.equals("")) {
			mTitleTv.setText(titleName);
		}
	}

	/**
	 * 获取当前父空间的父空间ID
	 */
	private String getParentFolderId() {
		// Searches the cache for the folder entry whose id is the current folder and returns that
		// folder's parent. Example: current "A" with a cached folder A whose parent is "-1" gives
		// "-1". If no entry is found, it returns "-1".
		String parentId = DEFAULT_PARENT_ID;
		String parentFolderId = "";
		for (int i = 0; i < mData4Cache.size(); i++) {
			BaseMyBoxBean box = mData4Cache.get(i);
			if (box != null
					&& box.getType().equals("folder")
					&& box.getRemoteId().equals(mCurrentParentId)) {
				parentFolderId = box.getParentFolderRemoteId();
				parentId = parentFolderId;
				break;
			}
		}
		return parentId;
	}

	private AdapterView.OnItemClickListener onItemClick = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
				long arg3) {
			// 点击了某个文件和文件夹
			BaseMyBoxBean bean = mData4Show.get(arg2 - 1);
			// Only file rows toggle selection; folder rows open that folder with a fresh fetch.
			if (bean.getType().equals("file")) {
				if (mDataSelected.containsKey(bean.getRemoteId()))
					mDataSelected.remove(bean.getRemoteId());
				else
					mDataSelected.put(bean.getRemoteId(), bean);
				mAdapter.notifyDataSetChanged();
			} else if (bean.getType().equals("folder")) {
				FolderBean folderBean = (FolderBean) bean;
				new GetBoxDataTask().execute(new String[] { "0",
						folderBean.getRemoteId(), folderBean.getName() });
			}
		};
	};
	private View.OnClickListener onClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.act_common_topbar_back_btn:
				if (mCurrentParentId.equals(DEFAULT_PARENT_ID)) {
					finish();
				} else {
					// 点击完返回，删除保留在mParentsInfo的信息，然后重新获取此父空间的数据信息，最后刷新列表
					mParentInfoHm.remove(mCurrentParentId);
					mCurrentParentId = getParentFolderId(); // 获取ID
					filterDataByParentId();// 过滤
					// 获取父空间名称
					mCurrentParentTitle = mParentInfoHm.get(mCurrentParentId);
					refreshTopView(mCurrentParentTitle);// 设置标题名称
					refreshListView();
				}
				break;
			case R.id.act_bottombar_submit_btn:
				FcommonJson json = new FcommonJson();
				// Every selected bean from any folder visited goes into the JSON, which returns to
				// the caller under "jsonStr" with RESULT_OK.
				String jsonStr = json.generateChooseFileStr(mDataSelected);
				CommonUtils.log("i", "########", jsonStr);
				Intent intent = getIntent();
				intent.putExtra("jsonStr", jsonStr);
				setResult(RESULT_OK, intent);
				finish();
				break;
			}
		}
	};

	/**
	 * IO类型的耗时操作：获取我的网盘文件列表
	 */
	private class GetBoxDataTask extends AsyncTask<String, String, String> {
		/**
		 * Only types 0 and 2 rebuild the rows in onPostExecute; any other value still updates the
		 * current folder and requests thumbnails.
		 */
		int refreshType = 0;
		String parentId = "", folderName = "";// 顶部属性

		private WaitingDialog dialog = null;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			dialog = new WaitingDialog(mContext, "正在加载");
			dialog.showDlg();
		}

		@Override
		protected String doInBackground(String... params) {
			refreshType = Integer.valueOf(params[0]);
			parentId = params[1];
			folderName = params[2];
			// The returned string only signals the outcome ("success" or an error); the beans are
			// read afterwards through getFileList on the UI thread.
			return mMyDiskApi.getMyDiskFSList(parentId, "-1");
		}

		@Override
		protected void onPostExecute(String result) {
			// Stops the list's refresh and load-more indicators whatever the result.
			onLoad();
			if (dialog != null) {
				dialog.closeDlg();
			}
			if (result.equals("success")) {
				// The current folder changes only on success, so a failed open leaves the user in
				// the folder they were in.
				mCurrentParentId = parentId;// 当前父空间Id
				mCurrentParentTitle = folderName;// 当前父空间名称不存在更新逻辑,主要在顶部做保留作用
				// 保留当前父空间信息
				mParentInfoHm.put(mCurrentParentId, mCurrentParentTitle);
				List<BaseMyBoxBean> beans = mMyDiskApi.getFileList();
				switch (refreshType) {
				case 0:// 首次装载
				case 2:// 手动刷新
					if (mData4Show.size() > 0) {
						mData4Show.clear();
					}
					// 清除当前父空间下的缓存数据
					clearCacheData();
					if (beans.size() > 0) {
						for (int i = 0; i < beans.size(); i++) {
							// Sync folders ("1") are inserted at the front of both lists, which
							// reverses their order among themselves. For example, [a, s1, b, s2]
							// becomes [s2, s1, a, b].
							if (beans.get(i).isSyncFolder().equals("1")) {
								mData4Show.add(0, beans.get(i));
								mData4Cache.add(0, beans.get(i));
							} else {
								mData4Show.add(beans.get(i));
								mData4Cache.add(beans.get(i));
							}
						}
					}
					refreshListView();
					refreshTopView(mCurrentParentTitle);
					break;
				}
				loadThumbnail(mData4Show);// 下载缩略图
			} else {
				// Failures are passed to the main tab activity's shared instance together with the
				// API's response code.
				TabMainActivity.mInstance.handleResultInfo(mContext, result,
						mMyDiskApi.getResponseCode());
			}
			super.onPostExecute(result);
		}
	}

	/******************************************* 上拉顶部刷新事件处理类 *******************************************/

	private void onLoad() {
		mBoxDataLv.stopRefresh(); // 停止刷新样式
		mBoxDataLv.stopLoadMore(); // 停止加载更多
		mBoxDataLv.setRefreshTime(DateUtil.getCurrentDate()); // 设置上次刷新时间
	}

	@Override
	public void onRefresh() {
	}

	@Override
	public void onLoadMore() {
	}

	/**
	 * 过滤出来当前父空间下的数据列表
	 */
	private void filterDataByParentId() {
		// Rebuilds the visible rows from non-null cache entries whose parent is the current
		// folder, keeping their cache order.
		if (mData4Show != null && mData4Show.size() > 0) {
			mData4Show.clear();
		}
		if (mData4Cache.size() == 0) {
			return;
		}
		for (int i = 0; i < mData4Cache.size(); i++) {
			BaseMyBoxBean box = mData4Cache.get(i);
			if (box != null
					&& box.getParentFolderRemoteId().equals(mCurrentParentId)) {
				// 抽取项是同一个目录下的数据
				mData4Show.add(box);
			}
		}
	}

	private void refreshListView() {
		// A new adapter is built on each call, but it wraps the same lists and selection map, so
		// marks persist across folders.
		mAdapter = new ChooseSpaceFileCommonListAdapter(mContext, mData4Show,
				mDataSelected, true, isChooseFile);
		mBoxDataLv.setAdapter(mAdapter);
		mAdapter.notifyDataSetChanged();
	}

	@Override
	public void onDestroy() {
		mData4Show.clear();
		mData4Cache.clear();
		if (mThumbnailRefreshRecevier != null) {
			mContext.unregisterReceiver(mThumbnailRefreshRecevier);
		}
		System.gc();
		super.onDestroy();
	}

	/**
	 * 接收刷新广播(下载完成触发)，注意：这里是全局刷新
	 */
	public class ThumbnailRefreshRecevier extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Redraws every visible row of the current adapter.
			if (mAdapter != null)
				mAdapter.notifyDataSetChanged();
		}

	}
}
