/*
 * Lets the user walk the folder tree of their remote disk and pick a target folder, whose id goes
 * back to the caller. GetBoxDataTask fetches one folder's listing from MyDiskApi in the
 * background, drops that folder's old entries from mData4Cache, and fills mData4Show, the list the
 * adapter draws. Going back does not refetch: the parent is found among cached folder beans, and
 * mParentInfoHm supplies the title. Image files start DownLoadThumbnailTask, and a
 * THUMBNAIL_FINISH broadcast makes the adapter redraw. The confirm button returns the current
 * folder id with RESULT_OK.
 */
package com.lanvolia.android.zhiku.activity.space;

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

import com.lanvolia.android.zhiku.AppContextData;
import com.lanvolia.android.zhiku.R;
import com.lanvolia.android.zhiku.activity.BaseActivity;
import com.lanvolia.android.zhiku.activity.TabMainActivity;
import com.lanvolia.android.zhiku.api.MyDiskApi;
import com.lanvolia.android.zhiku.dialog.WaitingDialog;
import com.lanvolia.android.zhiku.model.BaseMyBoxBean;
import com.lanvolia.android.zhiku.model.FileBean;
import com.lanvolia.android.zhiku.model.FileManager;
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

public class ResaveSpaceDataActivity extends BaseActivity implements
		XListView.IXListViewListener {
	/**
	 * Root id: the first load asks for it, pressing back here closes the screen, and
	 * getParentFolderId falls back to it when no cached folder matches.
	 */
	public static final String DEFAULT_PARENT_ID = "-1";
	public static final String DEFAULT_PARENT_TITLE = "转存到这儿";
	private Context mContext;
	private AppContextData mAppContextData;
	private Button mTopBackBtn;
	private TextView mTitleTv;
	private FileManager mFileManager;// 文件管理类对象
	private XListView mBoxDataLv;
	/**
	 * Folder id to title for the folders loaded so far; an entry is added on each successful load
	 * and removed when backing out of that folder.
	 */
	private Map<String, String> mParentInfoHm = new HashMap<String, String>();
	private Button mSureBtn;
	private MyDiskApi mMyDiskApi = new MyDiskApi();// 小网盘API
	/**
	 * The adapter is given this same list object, so clearing or filling it changes what the rows
	 * show.
	 */
	private List<BaseMyBoxBean> mData4Show = new ArrayList<BaseMyBoxBean>();
	/**
	 * Listings of every visited folder stay here; stale entries are set to null rather than
	 * removed, so each loop over it skips nulls.
	 */
	private List<BaseMyBoxBean> mData4Cache = new ArrayList<BaseMyBoxBean>();
	private ResaveSpaceDataAdapter mResaveSpaceDataAdapter = null;
	private String mCurrentParentId = DEFAULT_PARENT_ID; // 当前目录ID
	private String mCurrentParentTitle = DEFAULT_PARENT_TITLE;// 当前显示的目录标题
	private Button mCancelBtn;
	private ThumbnailRefreshRecevier mThumbnailRefreshRecevier = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.act_resavespacedata);

		mContext = ResaveSpaceDataActivity.this;
		mAppContextData = AppContextData.getInstance();
		mFileManager = new FileManager();
		/**** 注册缩略图完成回调事件 ******/
		if (mThumbnailRefreshRecevier == null) {
			IntentFilter filter = new IntentFilter("THUMBNAIL_FINISH");
			mThumbnailRefreshRecevier = new ThumbnailRefreshRecevier();
			// Registered on the activity context; onDestroy unregisters it.
			mContext.registerReceiver(mThumbnailRefreshRecevier, filter);
		}

		findViews();
		setViews();
		// Binds the still empty list; the root load that follows passes refresh type "0", the root
		// id and the default title as its three params.
		refreshListView();
		/************ 获取个人空间中远程数据 **********/
		new GetBoxDataTask().execute("0", mCurrentParentId, DEFAULT_PARENT_TITLE);
	}

	/******* 判断缓存中是否包含该对象 ******/
	private boolean isContainsObj(BaseMyBoxBean beanOld) {
		// Two beans match when name and parent folder id are equal; type is not compared, so a
		// file and a folder with the same name in one folder count as the same.
		boolean isFlag = false;
		if (mData4Cache != null && mData4Cache.size() > 0) {
			for (int i = 0; i < mData4Cache.size(); i++) {
				BaseMyBoxBean beanNew = (BaseMyBoxBean) mData4Cache.get(i);
				if (beanNew != null) {
					if (beanNew.getName().equals(beanOld.getName())
							&& beanNew.getParentFolderRemoteId().equals(
									beanOld.getParentFolderRemoteId())) {
						isFlag = true;
						break;
					}
				}

			}
		}
		return isFlag;
	}

	/********* 刷新列表 *******/
	private void refreshListView() {
		// A new adapter is built each time, but it wraps the same mData4Show list.
		mResaveSpaceDataAdapter = new ResaveSpaceDataAdapter(mContext, this,
				mData4Show);
		mBoxDataLv.setAdapter(mResaveSpaceDataAdapter);
	}

	/********** 上方栏显示标题 **********/
	private void refreshTopView(String titleName) {
		// An empty title leaves the previous text in place.
		if (!titleName.equals("")) {
			mTitleTv.setText(titleName);
		}
	}

	/********** 查看ListView中的元素 **********/
	private void openListItem(BaseMyBoxBean bean) {
		// 只有文件夹可以打开，加载该目录下内容并显示
		if (bean.getType().equals("folder")) {
			// Nothing changes here until the load succeeds; only then does this folder become
			// current and get its title recorded.
			FolderBean folderBean = (FolderBean) bean;
			new GetBoxDataTask().execute("0", folderBean.getRemoteId(),
					folderBean.getName());
		}
	}

	private AdapterView.OnItemClickListener onItemClick = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, final View view,
				int position, long id) {
			// Click positions are one ahead of mData4Show indexes: position 1 reads index 0.
			BaseMyBoxBean bean = (BaseMyBoxBean) mData4Show.get(position - 1);
			openListItem(bean);
		}
	};

	private View.OnClickListener onClick = new View.OnClickListener() {
		public void onClick(View v) {

			switch (v.getId()) {
			case R.id.act_mybox_topbar_back_btn:
				// 判断当前是否为根目录
				if (mCurrentParentId.equals(DEFAULT_PARENT_ID)) {
					finish();
				} else {
					// 清除最上层数据
					mParentInfoHm.remove(mCurrentParentId);
					// The cached folder bean whose remote id is the current folder gives its
					// parent; e.g. folder "A" listed at root has parent "-1", so back shows the
					// cached root items titled with the root title.
					mCurrentParentId = getParentFolderId();
					// 根据ParentId过滤出当前目录下的文件
					filterDataByParentId();
					// 获取当前父目录标题
					mCurrentParentTitle = mParentInfoHm.get(mCurrentParentId);
					// Title of the parent, stored when that parent was loaded.
					refreshTopView(mCurrentParentTitle);
					refreshListView();
					loadThumbnail(mData4Show);
				}
				break;
			case R.id.act_resave_sure_btn:
				Intent intent = getIntent();
				// At root this returns "-1", the root id.
				intent.putExtra("folderId", mCurrentParentId);
				setResult(RESULT_OK, intent);
				finish();
				break;
			case R.id.act_resave_cancel_btn:
				finish();
				break;
			}
		}
	};

	/*********** 清除缓存中当前目录下的数据 **********/
	private void clearCacheData() {
		// Nulls only entries whose parent is the current folder, so a reload does not duplicate
		// them; entries of deeper folders remain cached.
		if (mData4Cache != null && mData4Cache.size() > 0) {
			for (int i = 0; i < mData4Cache.size(); i++) {
				BaseMyBoxBean bean = mData4Cache.get(i);
				if (bean != null) {
					if (bean.getParentFolderRemoteId().equals(mCurrentParentId)) {
						mData4Cache.set(i, null);
					}
				}

			}
		}
	}

	/********** 获取上层目录Id **********/
	private String getParentFolderId() {
		String parentId = DEFAULT_PARENT_ID;
		// The first folder bean whose remote id equals the current folder wins.
		for (int i = 0; i < mData4Cache.size(); i++) {
			BaseMyBoxBean bean = mData4Cache.get(i);
			if (bean != null) {
				if (bean.getType().equals("folder")
						&& bean.getRemoteId().equals(mCurrentParentId)) {
					parentId = bean.getParentFolderRemoteId();
					break;
				}
			}

		}
		return parentId;
	}

	private void onLoad() {
		mBoxDataLv.stopRefresh();
		mBoxDataLv.stopLoadMore();
		mBoxDataLv.setRefreshTime(DateUtil.getCurrentDate());
	}

	/********* 从服务器拉取数据任务 *********/
	private class GetBoxDataTask extends AsyncTask<String, String, String> {
		/**
		 * Set from the three string params: refresh type, folder id, folder name.
		 */
		int refreshType = 0; // 刷新类型
		String parentId = ""; // 父目录ID
		String folderName = ""; // 文件夹名称

		private WaitingDialog dialog = null;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			dialog = new WaitingDialog(mContext, "正在加载");
			dialog.showDlg();
		}

		@Override
		protected String doInBackground(String... params) {
			// Params arrive as strings, so the type is parsed here; a non-numeric value throws.
			refreshType = Integer.valueOf(params[0]);
			parentId = params[1];
			folderName = params[2];
			// 执行获取小网盘文件列表
			String resultStr = mMyDiskApi.getMyDiskFSList(parentId, "-1");
			// Only the text "success" counts as a good result in onPostExecute.
			return resultStr;
		}

		@Override
		protected void onPostExecute(String result) {
			onLoad();
			if (dialog != null) {
				dialog.closeDlg();
			}
			// Both lists are null after onDestroy, so a task that finishes late stops here.
			if (mData4Show == null || mData4Cache == null) {
				return;
			}

			if (result.equals("success")) {
				// The current folder moves only on success; on failure the user stays where they
				// were.
				mCurrentParentId = parentId;
				mCurrentParentTitle = folderName;
				mParentInfoHm.put(mCurrentParentId, mCurrentParentTitle);
				List<BaseMyBoxBean> beans = mMyDiskApi.getFileList();
				switch (refreshType) {
				// Types 0 and 2 replace the listing; type 1 keeps it but still loads thumbnails
				// below.
				case 0:
				case 2:
					if (mData4Show.size() > 0) {
						mData4Show.clear();
					}
					clearCacheData();
					// 新刷新出来的数据新加入到列表中，同步文件夹置顶
					if (beans.size() > 0) {
						for (int i = 0; i < beans.size(); i++) {
							// Sync folders go to the front one by one, so S1 then S2 ends up as
							// [S2, S1, others].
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
					refreshTopView(folderName);
					break;
				case 1:
					break;
				}
				loadThumbnail(mData4Show);
			} else {
				// 失败获取目录提示
				TabMainActivity.mInstance.handleResultInfo(mContext, result,
						mMyDiskApi.getResponseCode());
			}
			super.onPostExecute(result);
		}
	}

	/******** 装载图片 ********/
	private void loadThumbnail(List<BaseMyBoxBean> list) {
		// Only file beans with file type 1 are queued, keyed by remote id with photo type 1; no
		// task starts when none qualify.
		List<PhotoBean> photos = new ArrayList<PhotoBean>();
		for (BaseMyBoxBean bean : list) {
			if (bean.getType().equals("file")) {
				FileBean fileBean = (FileBean) bean;
				int fileType = fileBean.getFileType();
				/* 只加载图片 */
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
			CommonUtils.log("i", "rrrrrrrrrrrrrrrrrrrrrrrrrrr", ""
					+ photos.size());
			DownLoadThumbnailTask downLoadThumbnailTask = new DownLoadThumbnailTask();
			downLoadThumbnailTask.setDownType(1);
			downLoadThumbnailTask.execute(photos);
		}
	}

	/***** 缩略图刷新回调广播接收器 ******/
	public class ThumbnailRefreshRecevier extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Redrawing lets rows pick up thumbnails stored by the download task.
			if (mResaveSpaceDataAdapter != null) {
				mResaveSpaceDataAdapter.notifyDataSetChanged();
			}
		}
	}

	/******** 查找控件 ********/
	private void findViews() {
		mTopBackBtn = (Button) findViewById(R.id.act_mybox_topbar_back_btn);
		mTitleTv = (TextView) findViewById(R.id.act_mybox_topbar_title_tv);
		mBoxDataLv = (XListView) findViewById(R.id.act_mybox_lv);
		mSureBtn = (Button) findViewById(R.id.act_resave_sure_btn);
		mCancelBtn = (Button) findViewById(R.id.act_resave_cancel_btn);
	}

	/******** 设置控件 ********/
	private void setViews() {
		mTopBackBtn.setOnClickListener(onClick);
		mSureBtn.setOnClickListener(onClick);
		mCancelBtn.setOnClickListener(onClick);
		mTitleTv.setText(DEFAULT_PARENT_TITLE);
		// Pull refresh and load more are off, so onRefresh and onLoadMore stay empty; onLoad still
		// stops the list's indicators after each fetch.
		mBoxDataLv.setPullLoadEnable(false);
		mBoxDataLv.setPullRefreshEnable(false);
		mBoxDataLv.setOnItemClickListener(onItemClick);
		mBoxDataLv.setXListViewListener(this);
	}

	@Override
	protected void onDestroy() {

		// Unregisters before the lists are nulled.
		if (mThumbnailRefreshRecevier != null)
			mContext.unregisterReceiver(mThumbnailRefreshRecevier);
		if (mData4Show != null) {
			mData4Show.clear();
			mData4Show = null;
		}
		if (mData4Cache != null) {
			mData4Cache.clear();
			mData4Cache = null;
		}
		System.gc();
		super.onDestroy();
	}

	@Override
	public void onRefresh() {
	}

	@Override
	public void onLoadMore() {
	}

	/*********** 根据ParentId过滤出当前目录下的文件 **********/
	private void filterDataByParentId() {

		// Rebuilds the display list from the cache alone, with no network call.
		if (mData4Show != null && mData4Show.size() > 0) {
			mData4Show.clear();
		}
		if (mData4Cache.size() != 0) {
			for (int i = 0; i < mData4Cache.size(); i++) {
				BaseMyBoxBean bean = mData4Cache.get(i);
				if (bean != null) {
					if (bean.getParentFolderRemoteId().equals(mCurrentParentId)) {
						mData4Show.add(bean);
					}
				}

			}
			// Runs only when the cache is not empty.
			loadThumbnail(mData4Show);
		}
	}
}
