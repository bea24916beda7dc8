/*
 * Shows one level of the user's personal cloud-disk folder tree in a pull-to-refresh list and runs
 * file and folder actions on it: open or preview, upload, new folder, rename, cut and paste,
 * delete, share, send to a space, shortcut folders and external links. GetBoxDataTask fetches a
 * folder listing through MyDiskApi and fills two lists: mData4Show, which the adapter draws, and
 * mData4Cache, an app-wide list from AppContextData that keeps beans of visited folders so back
 * navigation can rebuild a level without a request. Each server action runs in an AsyncTask that
 * shows a WaitingDialog, calls an API object in the background and updates the lists on the UI
 * thread. Pickers and other screens report back through onActivityResult, keyed by request codes,
 * and three broadcast receivers registered in onCreate and removed in onDestroy redraw or reload
 * the list.
 */
package com.lanvolia.android.zhiku.activity;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvolia.android.zhiku.ConstData;
import com.lanvolia.android.zhiku.AppContextData;
import com.lanvolia.android.zhiku.R;
import com.lanvolia.android.zhiku.activity.common.ChooseSdcardFileCommonActivity;
import com.lanvolia.android.zhiku.activity.common.ChooseSpaceActivity;
import com.lanvolia.android.zhiku.activity.common.ChooseUserActivity;
import com.lanvolia.android.zhiku.activity.imgpreview.PictureViewActivity;
import com.lanvolia.android.zhiku.activity.index.TabMainInfoActivity;
import com.lanvolia.android.zhiku.activity.more.LockScreenCheckActivity;
import com.lanvolia.android.zhiku.activity.outchain.ChainGenerateActivity;
import com.lanvolia.android.zhiku.activity.photoalbum.PhotoAlbumActivity;
import com.lanvolia.android.zhiku.activity.previewfile.PreviewFileActivity;
import com.lanvolia.android.zhiku.activity.previewfile.PreviewFileWebViewActivity;
import com.lanvolia.android.zhiku.activity.search.SearchFilesActivity;
import com.lanvolia.android.zhiku.activity.space.NewDocumentActivity;
import com.lanvolia.android.zhiku.activity.space.SpaceShortcutActivity;
import com.lanvolia.android.zhiku.adapter.MainMyBoxAdapter;
import com.lanvolia.android.zhiku.api.FcommonApi;
import com.lanvolia.android.zhiku.api.FileApi;
import com.lanvolia.android.zhiku.api.FolderApi;
import com.lanvolia.android.zhiku.api.MyDiskApi;
import com.lanvolia.android.zhiku.api.PreviewApi;
import com.lanvolia.android.zhiku.dialog.HyCloudToast;
import com.lanvolia.android.zhiku.dialog.HyWarningDialog;
import com.lanvolia.android.zhiku.dialog.WaitingDialog;
import com.lanvolia.android.zhiku.json.FcommonJson;
import com.lanvolia.android.zhiku.model.BaseMyBoxBean;
import com.lanvolia.android.zhiku.model.ConfigBean;
import com.lanvolia.android.zhiku.model.ContactsBean;
import com.lanvolia.android.zhiku.model.FileBean;
import com.lanvolia.android.zhiku.model.FolderBean;
import com.lanvolia.android.zhiku.model.PhotoBean;
import com.lanvolia.android.zhiku.service.ListenNetState;
import com.lanvolia.android.zhiku.service.ZhiKuService;
import com.lanvolia.android.zhiku.threads.DownLoadThumbnailTask;
import com.lanvolia.android.zhiku.transmitter.BaseTask;
import com.lanvolia.android.zhiku.transmitter.TaskManager;
import com.lanvolia.android.zhiku.transmitter.UploadTask;
import com.lanvolia.android.zhiku.utils.CommonUtils;
import com.lanvolia.android.zhiku.utils.DateUtil;
import com.lanvolia.android.zhiku.utils.FileUtil;
import com.lanvolia.android.zhiku.utils.FolderUtil;
import com.lanvolia.android.zhiku.utils.UserUtil;
import com.lanvolia.android.zhiku.view.XListView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 功能描述：我的云盘界面
 */

public class MainMyBoxActivity extends BaseActivity implements XListView.IXListViewListener {

	/**
	 * Set to this instance in onCreate; this file never clears it, so it keeps the most recently
	 * created instance even after that instance is destroyed.
	 */
	public static MainMyBoxActivity mInstance = null;

	/**
	 * Request codes for startActivityForResult, dispatched in onActivityResult. IMAGE_RESULT
	 * serves both the album picker and the confirmation screen that follows a camera shot, so both
	 * end in the same upload loop.
	 */
	private final int IMAGE_RESULT = 1;
	private final int CAMERA_RESULT = 2;
	private final int VIDEO_RESULT = 3;
	/**
	 * Full path the camera is told to write to. The camera intent returns no path when
	 * EXTRA_OUTPUT is set, so the CAMERA_RESULT branch reads this field to find the photo.
	 */
	private static String mCameraPicPath = "";
	public static final int SHARE_FRIENDS_RESULT = 4;
	private final int SDCARD_RESULT = 104;
	private final int NEW_DOCUMENT_RESULT = 105;
	private final int SHARE_SPACE_RESULT = 5;
	private final int CANCEL_SHARE_RESULT = 6;

	public static String REFRESH_BOX_LIST = "Refresh_box_list";

	private Context mContext;

	private Button mTopBackBtn;
	private Button mTopAddBtn;
	private Button mTopSearchBtn;
	private Button mTopMoreBtn;
	private View mDividerView;

	private RadioButton mBottom01Btn;
	private RadioButton mBottom02Btn;
	private RadioButton mBottom03Btn;
	private RadioButton mBottom04Btn;
	private ImageView mIndexToastIv;
	private ImageView mTweetToastIv;

	private Button mPasteBtn;
	private Button mCancelPasteBtn;

	private TextView mTitleTv;
	private XListView mBoxDataLv;

	private LinearLayout mPasteLL;
	private RelativeLayout mEmptyContentLL;
	private TextView mEmptyContentTv;

	private AppContextData mAppContextData;

	private MyDiskApi mMyDiskApi = new MyDiskApi();
	private List<BaseMyBoxBean> mData4Show = new ArrayList<BaseMyBoxBean>();
	/**
	 * App-wide list shared through AppContextData; beans of every visited folder accumulate here.
	 * clearCacheData writes null into slots instead of removing them, so every reader must skip
	 * null entries.
	 */
	private List<BaseMyBoxBean> mData4Cache = null;
	private MainMyBoxAdapter mMainMyBoxAdapter = null;

	/**
	 * "-1" stands for the disk root. It changes only when a folder load succeeds or when
	 * back2LastDir steps up a level.
	 */
	private String mCurrentParentId = "-1";
	/**
	 * Folder the activity was opened at; pressing back while at this level closes the activity
	 * instead of moving up.
	 */
	private String mRootParentId = "-1";
	private String mCurrentParentTitleStr = "我的云盘";

	/**
	 * Holds the item chosen by Cut and is also set by Share and Send, because the share and send
	 * tasks read their target from here. Starting a share or send after a cut therefore replaces
	 * the item that Paste will move.
	 */
	private BaseMyBoxBean mPasteObjBean = null;

	/**
	 * Index into mData4Show of the item being shared; Share2FriendsAsyncTask marks that position
	 * as shared on success.
	 */
	private int mItemPos = 0; // 获取ListView下标

	private TaskManager mTaskManager = null;

	/**
	 * Entries of the "more" menu; showMore branches on index 0 (new folder) and 1 (refresh), so
	 * the order must match.
	 */
	private String[] mOptionNames = null;

	/**
	 * Maps each folder id entered by a successful load to its title. back2LastDir removes the
	 * current id and reads the parent's title from here; isSonFolder also tests its keys as the
	 * current navigation path.
	 */
	private Map<String, String> mParentInfoHm = new HashMap<String, String>();

	/**
	 * Labels for the per-item "more" menu. onLongClick identifies the chosen entry by comparing
	 * its text with these fields, so every label must be distinct.
	 */
	protected String mCancelShare = "取消分享";
	protected String mResetName = "重命名";
	protected String mCut = "剪切";
	protected String mDelFile = "删除";
	protected String mSetShortcut = "设置为常用文件夹";
	protected String mDelShortcut = "取消设置常用文件夹";
	protected String mExtraChain = "生成外链";

	private PhotoRefreshRecevier mPhotoRefreshRecevier = null;
	private ThumbnailRefreshRecevier mThumbnailRefreshRecevier = null;
	/**
	 * Reset to "-1" every time the expanded option row is collapsed through the adapter's
	 * initCurrentPosition.
	 */
	public String mLastPosRemoteId = "-1";

	private FinishUploadReceiver mFinishUploadReceiver;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Restored before anything else so that an activity recreated while the camera was in
		// front still knows where the photo was written.
		if (savedInstanceState != null) {
			String savedPicPath = savedInstanceState.getString("camera_pic_path");
			if (savedPicPath != null) {
				mCameraPicPath = savedPicPath;
			}
		}

		// Must run before setContentView, as Android only accepts window features before the
		// content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.act_mybox);
		mContext = this;
		mInstance = this;

		mAppContextData = AppContextData.getInstance();
		mTaskManager = mAppContextData.getTaskManagerInstance();
		// Shared cache instance; onDestroy clears it, so a new instance of this activity starts
		// with an empty cache.
		mData4Cache = mAppContextData.getMyBoxDataInstance();

		// 注册广播
		registerBroadcastEvent();

		// Order matches the which-index branches in showMore: 0 new folder, 1 refresh, 2 cancel
		// (no action).
		mOptionNames = new String[3];
		mOptionNames[0] = "新建文件夹";
		mOptionNames[1] = "刷新";
		mOptionNames[2] = "取消";

		// Extras folderRemoteId and folderName choose the starting folder; a missing or empty id
		// falls back to the root "-1" and a missing title to the default title.
		if (getIntent() != null) {
			mCurrentParentId = getIntent().getStringExtra("folderRemoteId");
			mCurrentParentTitleStr = getIntent().getStringExtra("folderName");

			if (mCurrentParentId == null || mCurrentParentId.equals("")) {
				mCurrentParentId = "-1";
			}

			if (mCurrentParentTitleStr == null || mCurrentParentTitleStr.equals("")) {
				mCurrentParentTitleStr = "我的云盘";
			}

			// The starting folder becomes the back-navigation root, so this activity never walks
			// above the folder it was opened with.
			mRootParentId = mCurrentParentId;

		}

		findViews();
		setViews();

		// 适配器
		mMainMyBoxAdapter = new MainMyBoxAdapter(mContext, this, mData4Show);
		mBoxDataLv.setAdapter(mMainMyBoxAdapter);
		// Parameters for GetBoxDataTask are always, in order: refresh type ("0" rebuilds the
		// lists), folder id to load, and that folder's title.
		new GetBoxDataTask().execute("0", mCurrentParentId, mCurrentParentTitleStr);

	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Pairs with the restore at the top of onCreate so the camera path survives recreation.
		outState.putString("camera_pic_path", mCameraPicPath);
	}

	/**
	 * 注册广播
	 */
	private void registerBroadcastEvent() {
		// Each receiver is created and registered once, guarded by its null check, and
		// unregistered in onDestroy. TASK_FINISH reloads the current folder; the other two only
		// redraw the list.
		if (mFinishUploadReceiver == null) {
			// 上传后刷新数据
			mFinishUploadReceiver = new FinishUploadReceiver();
			IntentFilter filter = new IntentFilter("TASK_FINISH");
			registerReceiver(mFinishUploadReceiver, filter);
		}

		if (mPhotoRefreshRecevier == null) {
			IntentFilter filter = new IntentFilter("PHOTO_REFURBISH_VIEW");
			mPhotoRefreshRecevier = new PhotoRefreshRecevier();
			mContext.registerReceiver(mPhotoRefreshRecevier, filter);
		}

		if (mThumbnailRefreshRecevier == null) {
			IntentFilter filter = new IntentFilter("THUMBNAIL_FINISH");
			mThumbnailRefreshRecevier = new ThumbnailRefreshRecevier();
			mContext.registerReceiver(mThumbnailRefreshRecevier, filter);
		}
	}

	/**
	 * 清除mData4Cache相关数据，防止内存溢出
	 */
	private void clearCacheData() {
		// Nulls every cached bean whose parent is mCurrentParentId, keeping the indices of other
		// entries stable. GetBoxDataTask sets mCurrentParentId to the loaded folder before calling
		// this, so the stale beans of exactly that folder are dropped before the fresh ones are
		// added. Non-null beans must have a non-null parent id.
		if (mData4Cache != null && mData4Cache.size() > 0) {
			for (int i = 0; i < mData4Cache.size(); i++) {
				BaseMyBoxBean box = mData4Cache.get(i);
				if (box != null && box.getParentFolderRemoteId().equals(mCurrentParentId)) {
					mData4Cache.set(i, null);// 不用移除，提高效率
				}
			}
		}
	}

	/**
	 * 刷新ListView
	 */
	private void refreshListView() {
		// Redraws the list, starts thumbnail downloads for picture files on screen, and shows the
		// empty-folder hint when nothing is listed.
		if (mMainMyBoxAdapter != null) {
			mMainMyBoxAdapter.notifyDataSetChanged();
		}

		loadThumbnail(mData4Show);

		if (mData4Show.size() > 0) {
			mEmptyContentLL.setVisibility(View.GONE);
		} else {
			mEmptyContentLL.setVisibility(View.VISIBLE);
			mEmptyContentTv.setText("该目录没有任何文件或文件夹");
		}

	}

	/**
	 * 刷新头部显示
	 * 
	 * @param folderName
	 */
	private void refreshTopView(String folderName) {
		// An empty name leaves the current title as it is; the name must not be null.
		if (!folderName.equals("")) {
			mTitleTv.setText(folderName);
		}

	}

	/**
	 * 打开列表项
	 * 
	 * @param bean
	 * @param pos
	 */
	private void openListItem(BaseMyBoxBean bean, int pos) {
		// Files whose upload state is 0 are refused; other files open through skip2OpenFileAct. A
		// folder is opened by loading it, and the current folder only switches once that load
		// succeeds. Concatenating "" turns a null folder name into the text "null".
		if (bean != null) {
			if (bean.getType().equals("file")) {
				if (isGubbishFile((FileBean) bean)) {
					Toast.makeText(mContext, "该文件为破损文件，无法打开", Toast.LENGTH_SHORT).show();
				} else {
					skip2OpenFileAct((FileBean) bean, 1, pos);
				}
			} else if (bean.getType().equals("folder")) {
				FolderBean folderBean = (FolderBean) bean;
				new GetBoxDataTask().execute("0", folderBean.getRemoteId(), folderBean.getName() + "");
			}
		}
	}

	/**
	 * Used only for isPreviewType, which decides between the web preview and the file viewer.
	 */
	FileUtil fileUtil = new FileUtil();

	/**
	 * 跳转到文件查看处
	 * 
	 * @param fileBean
	 * @param fileSrcType
	 * @param pos
	 */
	private void skip2OpenFileAct(FileBean fileBean, int fileSrcType, int pos) {
		// A task with this file's id that is not a download means the file is still uploading, so
		// it cannot be opened. Preview-type files go to GetPreviewUrlAsyncTask with JSON
		// describing just this file; other files go to PreviewFileActivity with JSON of every
		// operable item in the folder plus the id of the one to show.
		BaseTask task = mTaskManager.getTaskById(fileBean.getRemoteId());
		if (task != null && !task.isDownloadTask()) {
			Toast.makeText(mContext, "该文件正在上传，请稍后", Toast.LENGTH_SHORT).show();
			return;
		}

		if (fileUtil.isPreviewType(fileBean.getExtType())) { // 走预览流程

			List<BaseMyBoxBean> list = new ArrayList<BaseMyBoxBean>();
			list.add(fileBean);

			FcommonJson json = new FcommonJson();
			String dataJson = json.generatePreViewInfoStr(list);

			new GetPreviewUrlAsyncTask().execute(fileBean.getRemoteId(), fileBean.getDisplayName(),
					dataJson);
		} else {

			List<BaseMyBoxBean> dataList = filterData();

			FcommonJson json = new FcommonJson();
			String dataJson = json.generatePreViewInfoStr(dataList);

			Intent intent = new Intent(mContext, PreviewFileActivity.class);
			intent.putExtra("mFileSrcType", fileSrcType);
			intent.putExtra("fileReomteId", fileBean.getRemoteId());
			intent.putExtra("preViewDataJson", dataJson);
			intent.putExtra("mDiskType", 0);
			mContext.startActivity(intent);
		}

	}

	/**
	 * 过滤当前可以操作的数据
	 * 
	 * @return
	 */
	private List<BaseMyBoxBean> filterData() {
		// Keeps the order of mData4Show but drops nulls, broken files (upload state 0) and items
		// with an upload task; items with only a download task stay. Example: [A broken, B
		// uploading, C downloading, D idle] yields [C, D].
		List<BaseMyBoxBean> dataList = new ArrayList<BaseMyBoxBean>();
		for (int i = 0; i < mData4Show.size(); i++) {
			BaseMyBoxBean bean = mData4Show.get(i);

			if (bean != null) {
				if (bean.getType().equals("file") && isGubbishFile((FileBean) bean)) {
					continue;
				}

				/* 过滤正在上传的数据 */
				BaseTask task = mTaskManager.getTaskById(bean.getRemoteId());
				if (task == null) {
					dataList.add(bean);
				} else {
					if (task != null && task.isDownloadTask())// 正在下载的文件仍可操作
					{
						dataList.add(bean);
					}

				}

			}
		}
		return dataList;
	}

	/**
	 * 刷新 选项菜单状态
	 */
	private void refreshOptionView() {
		// Collapses any expanded option row before a menu or another screen opens.
		if (mMainMyBoxAdapter != null) {
			mMainMyBoxAdapter.initCurrentPosition();
			mMainMyBoxAdapter.notifyDataSetChanged();
		}
		mLastPosRemoteId = "-1";
	}

	/**
	 * 处理后退
	 */
	private void back2LastDir() {
		// At the root the activity finishes. Otherwise the level is rebuilt from the cache with no
		// request: e.g. root "-1" → A → B; back at B removes B from mParentInfoHm, finds B's
		// folder bean in the cache whose parent is A, switches to A and takes A's title from the
		// map.
		mLastPosRemoteId = "-1";
		if (mMainMyBoxAdapter != null) {
			mMainMyBoxAdapter.initCurrentPosition();
			mMainMyBoxAdapter.notifyDataSetChanged();
		}

		if (mCurrentParentId.equals(mRootParentId)) {
			finishedActivity();
		} else {
			// Removed before mCurrentParentId is overwritten, since the key is the folder being
			// left.
			mParentInfoHm.remove(mCurrentParentId);
			mCurrentParentId = getParentFolderId(); // 更新父id

			filterDataByParentId(); // 更新要显示的数据

			loadThumbnail(mData4Show);

			mCurrentParentTitleStr = mParentInfoHm.get(mCurrentParentId);
			refreshTopView(mCurrentParentTitleStr);

			if (mData4Show.size() > 0) {
				mEmptyContentLL.setVisibility(View.GONE);
			} else {
				mEmptyContentLL.setVisibility(View.VISIBLE);
				mEmptyContentTv.setText("该目录没有任何文件或文件夹");
			}

			if (mMainMyBoxAdapter != null) {
				mMainMyBoxAdapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * 获取当前目录的父目录id
	 * 
	 * @return
	 */
	private String getParentFolderId() {
		// Finds the cached folder bean whose id is the current folder and returns its parent id.
		// If the bean is absent (cache cleared, or slot nulled by a reload of its parent) the
		// start folder is returned, so back jumps straight to it.
		String parentFolderRemoteId;
		for (int i = 0; i < mData4Cache.size(); i++) {
			BaseMyBoxBean bean = mData4Cache.get(i);
			if (bean != null) {
				if (bean.getType().equals("folder") && bean.getRemoteId().equals(mCurrentParentId)) {
					parentFolderRemoteId = bean.getParentFolderRemoteId();
					return parentFolderRemoteId;
				}
			}
		}

		return mRootParentId;
	}

	/**
	 * 关闭界面
	 */

	private void finishedActivity() {
		finish();
	}

	/**
	 * XListView回调
	 */
	private void onLoad() {
		// Ends both XListView animations and stamps the refresh time; called at the start of every
		// load result and by the upload receiver.
		mBoxDataLv.stopRefresh();
		mBoxDataLv.stopLoadMore();
		mBoxDataLv.setRefreshTime(DateUtil.getCurrentDate());
	}

	/*****
	 * 下拉刷新
	 */
	@Override
	public void onRefresh() {
		// Without a connection no task will call onLoad, so the pull header is stopped here
		// directly.
		if (ListenNetState.haveInternet()) {
			new GetBoxDataTask().execute("0", mCurrentParentId, mCurrentParentTitleStr);
		} else {
			mBoxDataLv.stopRefresh();
			Toast.makeText(getApplicationContext(), "网络连接失败，请检查网络设置", Toast.LENGTH_SHORT).show();
		}

	}

	/***
	 * 上拉加载
	 */
	@Override
	public void onLoadMore() {
		// 暂时无上拉加载
	}

	/**
	 * AsyncTask 获取数据
	 * 
	 */
	private class GetBoxDataTask extends AsyncTask<String, String, String> {

		/**
		 * Filled from the parameters in doInBackground: refresh type, folder id and folder title.
		 * Only types 0 and 2 rebuild the lists; any other value just fetches and requests
		 * thumbnails.
		 */
		int refreshType = 0; // 刷新类型
		String parentId = "";
		String folderName = "";
		WaitingDialog dialog = null;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			dialog = new WaitingDialog(mContext, "正在加载");
			dialog.showDlg();
			// While set, FinishUploadReceiver skips its reload; reset at the end of onPostExecute
			// on both success and failure.
			isLoading = true;
		}

		@Override
		protected String doInBackground(String... params) {
			refreshType = Integer.valueOf(params[0]);
			parentId = params[1];
			folderName = params[2];
			// Returns "success" or a message; on success the beans are read later on the UI thread
			// from the same activity-wide mMyDiskApi object through getFileList.
			String boxUpdateResult = mMyDiskApi.getMyDiskFSList(parentId, "-1");
			return boxUpdateResult;
		}

		@Override
		protected void onPostExecute(String result) {

			// Runs first so the pull-to-refresh header stops whatever the outcome.
			onLoad();
			if (dialog != null) {
				dialog.closeDlg();
			}

			if (result.equals("success")) {
				mLastPosRemoteId = "-1";
				if (mMainMyBoxAdapter != null) {
					mMainMyBoxAdapter.initCurrentPosition();
				}

				// The current folder and its title change only here, on success, so a failed
				// navigation leaves the previous folder and list in place.
				mCurrentParentId = parentId;
				mCurrentParentTitleStr = folderName;
				mParentInfoHm.put(mCurrentParentId, mCurrentParentTitleStr);

				List<BaseMyBoxBean> beans = mMyDiskApi.getFileList();
				switch (refreshType) {
				case 0:// 两种类型都刷新数据和列表控件
				case 2:
					if (mData4Show.size() > 0) {
						mData4Show.clear();
					}

					// Must follow the update of mCurrentParentId above, since clearCacheData
					// removes cached beans of the current folder.
					clearCacheData();

					if (beans.size() > 0)// 重新添加最新的数据
					{
						// Sync folders (isSyncFolder "1") are inserted at index 0, so several of
						// them end up in reverse order ahead of everything else: [S1, X, S2] shows
						// as [S2, S1, X]. The cache receives the same insertions at its head.
						for (int i = 0; i < beans.size(); i++)// 同步文件夹排在最前
						{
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
				default:
					break;
				}

				loadThumbnail(mData4Show);

			} else {
				// Failure text and the API's response code go to TabMainActivity's handler, which
				// needs TabMainActivity.mInstance to be set.
				TabMainActivity.mInstance.handleResultInfo(mContext, result, mMyDiskApi.getResponseCode());
			}
			isLoading = false;
			super.onPostExecute(result);
		}

	}

	/**
	 * Rebuilds mData4Show from the cache for mCurrentParentId: all its folders first, then all its
	 * files, each group in cache order. Example: cache [f1, F1, f2] under the same parent shows as
	 * [F1, f1, f2].
	 */
	private void filterDataByParentId() {

		if (mData4Show != null && mData4Show.size() > 0) {
			mData4Show.clear();
		}

		if (mData4Cache.size() != 0) {
			for (int i = 0; i < mData4Cache.size(); i++) {
				BaseMyBoxBean bean = mData4Cache.get(i);
				if (bean != null) {
					if (bean.getType().equals("folder") && bean.getParentFolderRemoteId().equals(mCurrentParentId)) {
						mData4Show.add(bean);
					}
				}
			}

			for (int i = 0; i < mData4Cache.size(); i++) {
				BaseMyBoxBean bean = mData4Cache.get(i);
				if (bean != null) {
					if (bean.getType().equals("file") && bean.getParentFolderRemoteId().equals(mCurrentParentId)) {
						mData4Show.add(bean);
					}
				}
			}
		}

	}

	/**
	 * 功能描述：初始化所有控件
	 */
	private void findViews() {

		mTopBackBtn = (Button) findViewById(R.id.act_mybox_topbar_back_btn);

		mTopAddBtn = (Button) findViewById(R.id.act_mybox_topbar_left_btn);

		mTopSearchBtn = (Button) findViewById(R.id.act_mybox_topbar_mid_btn);

		mTopMoreBtn = (Button) findViewById(R.id.act_mybox_topbar_right_btn);

		mDividerView = findViewById(R.id.act_mybox_topbar_right_line_view);

		mBottom01Btn = (RadioButton) findViewById(R.id.common_bottom_01);
		mBottom02Btn = (RadioButton) findViewById(R.id.common_bottom_02);
		mBottom03Btn = (RadioButton) findViewById(R.id.common_bottom_03);
		mBottom04Btn = (RadioButton) findViewById(R.id.common_bottom_04);
		mIndexToastIv = (ImageView) findViewById(R.id.common_new_index_iv);
		mTweetToastIv = (ImageView) findViewById(R.id.common_new_tweet_iv);

		mPasteBtn = (Button) findViewById(R.id.act_mybox_float_paster_btn);
		mCancelPasteBtn = (Button) findViewById(R.id.act_mybox_float_cancel_btn);

		mTitleTv = (TextView) findViewById(R.id.act_mybox_topbar_title_tv);

		mBoxDataLv = (XListView) findViewById(R.id.act_mybox_lv);

		mPasteLL = (LinearLayout) findViewById(R.id.act_mybox_float_btn_paster_ll);
		mEmptyContentLL = (RelativeLayout) findViewById(R.id.act_fragment_content_ll);
		mEmptyContentTv = (TextView) findViewById(R.id.act_fragment_content_tv);

	}

	/**
	 * 功能描述：设置显示内容
	 */
	private void setViews() {

		// Highlighting bottom tab 02 in white marks this screen's tab. Pull-to-refresh is on and
		// pull-to-load is off, so onLoadMore is never needed.
		mBottom02Btn.setTextColor(Color.parseColor("#FFFFFF"));
		mDividerView.setVisibility(View.VISIBLE);

		mTopBackBtn.setOnClickListener(onClick);

		mTopAddBtn.setVisibility(View.VISIBLE);
		mTopAddBtn.setOnClickListener(onClick);

		mTopSearchBtn.setVisibility(View.VISIBLE);
		mTopSearchBtn.setOnClickListener(onClick);

		mTopMoreBtn.setVisibility(View.VISIBLE);
		mTopMoreBtn.setOnClickListener(onClick);

		mBottom01Btn.setOnClickListener(onClick);
		mBottom02Btn.setOnClickListener(onClick);
		mBottom03Btn.setOnClickListener(onClick);
		mBottom04Btn.setOnClickListener(onClick);

		mPasteBtn.setOnClickListener(onClick);
		mCancelPasteBtn.setOnClickListener(onClick);

		mTitleTv.setText("我的云盘");

		mPasteLL.setVisibility(View.GONE);

		mBoxDataLv.setPullLoadEnable(false);
		mBoxDataLv.setPullRefreshEnable(true);
		mBoxDataLv.setOnItemClickListener(onItemClick);
		mBoxDataLv.setXListViewListener(this);

		mBoxDataLv.setOnScrollListener(onScrollEvent);

		refreshUnreadNum();// 刷新首页未读消息数
	}

	/**
	 * Shows the two badges from static counters kept by TabMainInfoActivity; any exception is
	 * swallowed and leaves the badges as they were.
	 */
	private void refreshUnreadNum() {
		try {
			if (!(AppContextData.getInstance().getCustomInfoBeanInstance().isModuleClosed(8)) && TabMainInfoActivity.mUnreadNum[8] > 0)// 微消息
			{
				mTweetToastIv.setVisibility(View.VISIBLE);
			} else {
				mTweetToastIv.setVisibility(View.INVISIBLE);
			}

			if (TabMainInfoActivity.mAllInfoNum <= 0)// 未读消息
			{
				mIndexToastIv.setVisibility(View.INVISIBLE);
			} else {
				mIndexToastIv.setVisibility(View.VISIBLE);
			}
		} catch (Exception e) {

		}
	}

	private AdapterView.OnItemClickListener onItemClick = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

			// Collapses open option rows first, then subtracts 1 from the list position to index
			// mData4Show, which the list's positions are offset from by one.
			if (mMainMyBoxAdapter != null) {
				mMainMyBoxAdapter.initCurrentPosition();
				mMainMyBoxAdapter.notifyDataSetChanged();
			}
			mLastPosRemoteId = "-1";
			BaseMyBoxBean bean = mData4Show.get(position - 1);
			openListItem(bean, position - 1);

		}
	};

	private View.OnClickListener onClick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// The top back button behaves exactly like the hardware back key. The four bottom tabs
			// each start TabMainActivity with switchId 0 to 3 and close this screen.
			switch (v.getId()) {

			case R.id.act_mybox_topbar_back_btn: // 返回
				back2LastDir();
				break;

			case R.id.act_mybox_topbar_right_btn: // 更多按钮

				refreshOptionView();
				showMore(mTopMoreBtn);

				break;

			case R.id.act_mybox_topbar_mid_btn: // 搜索按钮
				refreshOptionView();
				Intent intentSearch = new Intent(MainMyBoxActivity.this, SearchFilesActivity.class);
				mContext.startActivity(intentSearch);
				break;

			case R.id.act_mybox_topbar_left_btn: // 上传按钮
				refreshOptionView();

				// The index of the chosen entry goes straight to upLoadChoose, whose cases 0 to 4
				// follow this order; "取消" (cancel) at index 5 falls to its default. The network
				// check runs for every entry, including cancel.
				new AlertDialog.Builder(mContext)
					.setTitle("请选择")
					.setItems(new String[] { "拍照上传", "本地文件上传", "本地照片上传", "本地视频上传", "新建文本文档", "取消" },
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {

										if (ListenNetState.haveInternet()) {
											upLoadChoose(which);
										} else {
											// Duration 0 is Toast.LENGTH_SHORT.
											Toast.makeText(mContext, "网络连接失败，请检查网络设置", 0).show();
										}
									}
								})
					.show();

				break;

			case R.id.act_mybox_float_paster_btn: // 粘贴
				pasteObj();
				break;

			// Hiding the paste bar also drops the cut item, so a later paste reports that nothing
			// was cut.
			case R.id.act_mybox_float_cancel_btn: // 浮动按钮取消
				mPasteLL.setVisibility(View.GONE);
				mPasteObjBean = null;
				break;

			case R.id.common_bottom_01:// 首页
			{
				Intent intentIndex = new Intent(MainMyBoxActivity.this, TabMainActivity.class);
				intentIndex.putExtra("switchId", 0);
				mContext.startActivity(intentIndex);
				finish();
			}
				break;

			case R.id.common_bottom_02:

			{
				Intent intentSpace = new Intent(MainMyBoxActivity.this, TabMainActivity.class);
				intentSpace.putExtra("switchId", 1);
				mContext.startActivity(intentSpace);
				finish();
			}

				break;

			case R.id.common_bottom_03:// 通讯录

			{
				Intent intentContacts = new Intent(MainMyBoxActivity.this, TabMainActivity.class);
				intentContacts.putExtra("switchId", 2);
				mContext.startActivity(intentContacts);
				finish();
			}

				break;

			case R.id.common_bottom_04:
			{
				Intent intentInfo = new Intent(MainMyBoxActivity.this, TabMainActivity.class);
				intentInfo.putExtra("switchId", 3);
				mContext.startActivity(intentInfo);
				finish();
			}
				break;

			default:
				break;

			}
		}
	};

	/**
	 * 判断是否是破损文件
	 * 
	 * @param bean
	 * @return
	 */
	private boolean isGubbishFile(FileBean bean) {
		// Upload state 0 marks an incomplete, broken file; any other value counts as complete.
		if (bean.getUploadState() == 0) {
			return true;
		}
		return false;
	}

	// 单项操作
	public void initActionShow2(View optionLL, final BaseMyBoxBean bean, final int pos) {

		// Broken files get only a delete button. Other items: txt files up to 1 MB turn the open
		// button into "edit"; sync folders stop after that step; the rest get share, send, cut
		// (only when not editable) and more. This method only makes buttons visible and never
		// hides any, so the row must start with them hidden.
		if (bean.getType().equals("file") && isGubbishFile((FileBean) bean)) {
			Button btn01 = (Button) optionLL.findViewById(R.id.act_mybox_list_item_option_del_btn);
			btn01.setVisibility(View.VISIBLE);
			btn01.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					mLastPosRemoteId = "-1";
					if (mMainMyBoxAdapter != null) {
						mMainMyBoxAdapter.initCurrentPosition();
						mMainMyBoxAdapter.notifyDataSetChanged();
					}

					// 移去可能存在的剪切数据
					if (mPasteObjBean != null && mPasteObjBean.getRemoteId().equals(bean.getRemoteId())) {
						mPasteLL.setVisibility(View.GONE);
					}

					// 判断是否是文件夹，且有上传任务未完成
					if (hasUploadTask(bean.getRemoteId())) {
						Toast.makeText(mContext, "该文件夹下有正在上传的任务，无法删除", Toast.LENGTH_SHORT).show();
					} else {
						delItemObjDlg(bean);
					}

				}
			});
		} else {
			Button btn01 = (Button) optionLL.findViewById(R.id.act_mybox_list_item_option_open_btn);

			if (checkIsCanEdit(bean)) {
				btn01.setText("编辑");
				btn01.setVisibility(View.VISIBLE);
				btn01.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						mLastPosRemoteId = "-1";
						if (mMainMyBoxAdapter != null) {
							mMainMyBoxAdapter.initCurrentPosition();
							mMainMyBoxAdapter.notifyDataSetChanged();
						}
						FileBean file = (FileBean) bean;

						// Opens the text editor on the local copy with disk_type 1 and the current
						// folder as parent; it is started without a result.
						Intent intent = new Intent(MainMyBoxActivity.this.mContext, NewDocumentActivity.class);
						intent.putExtra("file_id", file.getRemoteId());
						intent.putExtra("file_path", file.getLocalPath());
						intent.putExtra("file_name", file.getName());
						intent.putExtra("file_ext", file.getExtType());
						intent.putExtra("file_size", file.getSize());
						intent.putExtra("disk_type", 1);
						intent.putExtra("parent_id", mCurrentParentId);

						MainMyBoxActivity.this.startActivity(intent);
					}
				});

			}

			// 过滤同步文件夹
			if (bean.getType().equals("folder") && "1".equals(bean.isSyncFolder())) {
				return;
			}

			// 分享
			Button btn02 = (Button) optionLL.findViewById(R.id.act_mybox_list_item_option_share_btn);
			btn02.setVisibility(View.VISIBLE);
			btn02.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					mLastPosRemoteId = "-1";
					if (mMainMyBoxAdapter != null) {
						mMainMyBoxAdapter.initCurrentPosition();
						mMainMyBoxAdapter.notifyDataSetChanged();
					}
					// Broken files cannot be shared. Otherwise the bean and its index are stored
					// for Share2FriendsAsyncTask, and the user picker (choose_user_type 3) returns
					// through SHARE_FRIENDS_RESULT.
					if (bean.getType().equals("file")) {
						FileBean fileBean = (FileBean) bean;
						if (fileBean.getUploadState() == 0) {
							Toast.makeText(mContext, "该文件不完整，不能分享", Toast.LENGTH_SHORT).show();

						} else {
							mPasteObjBean = bean;
							mItemPos = pos;// 设置下标，得到下标更新视图
							Intent intentUser = new Intent(MainMyBoxActivity.this, ChooseUserActivity.class);
							intentUser.putExtra("choose_user_type", 3);// 3为分享
							intentUser.putExtra("share_flag", true);// 是否显示"分享"字样
							startActivityForResult(intentUser, SHARE_FRIENDS_RESULT);
						}

					} else {
						mPasteObjBean = bean;
						mItemPos = pos;// 设置下标，得到下标更新视图
						Intent intentUser = new Intent(MainMyBoxActivity.this, ChooseUserActivity.class);
						intentUser.putExtra("choose_user_type", 3);// 3为分享
						intentUser.putExtra("share_flag", true);// 是否显示"分享"字样
						startActivityForResult(intentUser, SHARE_FRIENDS_RESULT);
					}
				}
			});

			// 发送
			Button btn03 = (Button) optionLL.findViewById(R.id.act_mybox_list_item_option_send_btn);
			btn03.setVisibility(View.VISIBLE);
			btn03.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					mLastPosRemoteId = "-1";
					if (mMainMyBoxAdapter != null) {
						mMainMyBoxAdapter.initCurrentPosition();
						mMainMyBoxAdapter.notifyDataSetChanged();
					}
					// The space picker's choice returns through SHARE_SPACE_RESULT, and
					// Send2SpaceAsyncTask then reads the item from mPasteObjBean.
					mPasteObjBean = bean;
					mItemPos = pos;// 设置下标，得到下标更新视图
					Intent intentSpace = new Intent(MainMyBoxActivity.this, ChooseSpaceActivity.class);
					startActivityForResult(intentSpace, SHARE_SPACE_RESULT);
				}
			});

			// 剪切
			if (!checkIsCanEdit(bean)) {
				Button btn031 = (Button) optionLL.findViewById(R.id.act_mybox_list_item_option_cut_btn);
				btn031.setVisibility(View.VISIBLE);
				btn031.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						mLastPosRemoteId = "-1";
						if (mMainMyBoxAdapter != null) {
							mMainMyBoxAdapter.initCurrentPosition();
							mMainMyBoxAdapter.notifyDataSetChanged();
						}
						cutItemObj(bean);
					}
				});
			}

			// 更多 (重命名,剪切,取消分享,删除,常用文件夹,生成外链）
			Button btn04 = (Button) optionLL.findViewById(R.id.act_mybox_list_item_option_more_btn);
			btn04.setVisibility(View.VISIBLE);

			btn04.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					mLastPosRemoteId = "-1";
					if (mMainMyBoxAdapter != null) {
						mMainMyBoxAdapter.initCurrentPosition();
						mMainMyBoxAdapter.notifyDataSetChanged();
					}
					// The menu is built from three flags: editable adds Cut, shared adds Cancel
					// share, and a folder adds Set or Remove shortcut depending on whether its id
					// is a key in the app's shortcut map. Rename comes first; Delete and External
					// link are always present. Example: a shared, non-editable folder not in the
					// map gets [Rename, Cancel share, Delete, Set shortcut, External link].
					String[] strArray;
					if (!checkIsCanEdit(bean)) {
						if (bean.isShared()) {
							if (bean.getType().equals("folder")) {
								if (AppContextData.getInstance().getShortcutIdsTempInstance()
										.containsKey(bean.getRemoteId())) {
									strArray = new String[] { mResetName, mCancelShare, mDelFile, mDelShortcut,
											mExtraChain };
								} else {
									strArray = new String[] { mResetName, mCancelShare, mDelFile, mSetShortcut,
											mExtraChain };
								}
							} else {
								strArray = new String[] { mResetName, mCancelShare, mDelFile, mExtraChain };
							}
						} else {
							if (bean.getType().equals("folder")) {
								if (AppContextData.getInstance().getShortcutIdsTempInstance()
										.containsKey(bean.getRemoteId())) {
									strArray = new String[] { mResetName, mDelFile, mDelShortcut, mExtraChain };
								} else {
									strArray = new String[] { mResetName, mDelFile, mSetShortcut, mExtraChain };
								}
							} else {
								strArray = new String[] { mResetName, mDelFile, mExtraChain };
							}
						}
					} else {
						if (bean.isShared()) {
							if (bean.getType().equals("folder")) {
								if (AppContextData.getInstance().getShortcutIdsTempInstance()
										.containsKey(bean.getRemoteId())) {
									strArray = new String[] { mResetName, mCut, mCancelShare, mDelFile, mDelShortcut,
											mExtraChain };
								} else {
									strArray = new String[] { mResetName, mCut, mCancelShare, mDelFile, mSetShortcut,
											mExtraChain };
								}

							} else {
								strArray = new String[] { mResetName, mCut, mCancelShare, mDelFile, mExtraChain };
							}
						} else {
							if (bean.getType().equals("folder")) {
								if (AppContextData.getInstance().getShortcutIdsTempInstance()
										.containsKey(bean.getRemoteId())) {
									strArray = new String[] { mResetName, mCut, mDelFile, mDelShortcut, mExtraChain };
								} else {
									strArray = new String[] { mResetName, mCut, mDelFile, mSetShortcut, mExtraChain };
								}
							} else {
								strArray = new String[] { mResetName, mCut, mDelFile, mExtraChain };
							}
						}
					}
					onLongClick(strArray, bean, pos);

				}
			});
		}

	}

	/**
	 * Dispatches on the chosen label's text. Cancel share opens CancelShareActivity with the row
	 * index, read back in CANCEL_SHARE_RESULT. Shortcut entries pass "0" to add and "1" to remove.
	 * External link uses the display name for files and the plain name for folders, with obj_type
	 * 0 for a file and 1 for a folder.
	 */
	private void onLongClick(final String[] options, final BaseMyBoxBean bean, final int pos) {
		new AlertDialog.Builder(mContext)
				.setTitle("请选择")
				.setItems(options, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						String choose = options[which];
						if (choose.equals(mCancelShare)) {
							if (!ListenNetState.haveInternet()) {
								Toast.makeText(mContext, "网络连接失败，请检查网络设置", Toast.LENGTH_SHORT).show();
							} else {
								Intent intent = new Intent(mContext, CancelShareActivity.class);
								intent.putExtra("remoteId", bean.getRemoteId());
								String type;
								if (bean.getType().equals("file")) {
									type = "file";
								} else {
									type = "folder";
								}
								intent.putExtra("type", type);
								intent.putExtra("pos", pos);
								startActivityForResult(intent, CANCEL_SHARE_RESULT);
							}

						} else if (choose.equals(mResetName)) {
							reNameDlg(bean, pos);
						} else if (choose.equals(mCut)) {
							cutItemObj(bean);

						} else if (choose.equals(mDelFile)) {
							// 移去可能存在的剪切数据
							if (mPasteObjBean != null && mPasteObjBean.getRemoteId().equals(bean.getRemoteId())) {
								mPasteLL.setVisibility(View.GONE);
							}

							// 判断是否是文件夹，且有上传任务未完成
							if (hasUploadTask(bean.getRemoteId())) {
								Toast.makeText(mContext, "该文件夹下有正在上传的任务，无法删除", Toast.LENGTH_SHORT).show();
							} else {
								delItemObjDlg(bean);
							}
						} else if (choose.equals(mSetShortcut)) {
							// 添加
							new ShortcutHandleTask().execute(bean.getRemoteId(), "0", pos + "");
						} else if (choose.equals(mDelShortcut)) {
							// 取消
							new ShortcutHandleTask().execute(bean.getRemoteId(), "1", pos + "");
						} else if (choose.equals(mExtraChain)) {
							String name = bean.getName();
							if (bean.getType().equals("file")) {
								FileBean fileBean = (FileBean) bean;
								name = fileBean.getDisplayName();
							}
							Intent intent = new Intent(mContext, ChainGenerateActivity.class);
							intent.putExtra("obj_name", name);
							intent.putExtra("obj_remote_id", bean.getRemoteId());
							if (bean.getType().equals("file")) {
								intent.putExtra("obj_type", 0);
							} else {
								intent.putExtra("obj_type", 1);
							}
							startActivity(intent);
						}
					}
				})
				.show();
	}

	/**
	 * 判断是否有文件夹上传任务
	 * 
	 * @return
	 */
	private boolean hasUploadTask(String remoteId) {
		// True as soon as one upload task's parent id equals remoteId; tasks with a null or empty
		// parent id are skipped, and an empty task list gives false.
		boolean result = false;
		TaskManager manager = AppContextData.getInstance().getTaskManagerInstance();
		List<UploadTask> taskList = manager.getUploadList();
		if (taskList != null && taskList.size() != 0) {
			for (int i = 0; i < taskList.size(); i++) {
				UploadTask task = taskList.get(i);
				if (task != null) {
					if (task.getParentId() != null && !task.getParentId().equals("")) {
						if (task.getParentId().equals(remoteId)) {
							result = true;
							return result;
						}
					}
				}
			}
		}

		return result;
	}

	/**
	 * 功能描述：重命名
	 * 
	 * @param bean
	 * @param pos
	 */
	private void reNameDlg(final BaseMyBoxBean bean, final int pos) {
		// The entered name is trimmed, then rejected if empty, if it contains any of | ? / \ < > :
		// * ", or if it is longer than ConstData.NAME_MAX_LENTH; on rejection the dialog stays
		// open. A file's field holds its name without the extension, which ResetNameTask appends
		// for its duplicate check.
		final HyWarningDialog warningDialog = new HyWarningDialog(mContext, false, false, true);
		warningDialog.setLines(1);
		warningDialog.setTitle("重命名");

		if (bean.getType().equals("file")) {
			warningDialog.setHint("请输入文件名");
			warningDialog.setText(((FileBean) bean).getName());
		} else {
			warningDialog.setHint("请输入文件夹名");
			warningDialog.setText(((FolderBean) bean).getName());
		}

		warningDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
		warningDialog.setSureClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String text = warningDialog.getMessageEtText().trim();
				if (text == null || text.equals("")) {
					new HyCloudToast().show("名字不能为空");
				} else {
					if (text.contains("|") || text.contains("?") || text.contains("/") ||
							text.contains("\\") || text.contains("<") || text.contains(">") ||
							text.contains(":") || text.contains("*") || text.contains("\"")) {
						new HyCloudToast().show("重命名失败，文件名包含特殊字符");
					} else {
						if (text.length() > ConstData.NAME_MAX_LENTH) {
							new HyCloudToast().show("输入名称长度不能超过200位");
							return;
						}

						// The dialog is dismissed and the soft keyboard hidden before the network
						// check, so without a connection the entered name is lost.
						warningDialog.dismiss();
						WindowManager.LayoutParams params = getWindow().getAttributes();
						getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
						params.softInputMode = WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN;

						if (ListenNetState.haveInternet()) {
							new ResetNameTask().execute(bean, text, pos);
						} else {
							new HyCloudToast().show("网络连接失败，请检查网络设置");
						}
					}
				}
			}
		});

		warningDialog.setCancelClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				InputMethodManager imm =
						(InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

				imm.hideSoftInputFromWindow(MainMyBoxActivity.this.getCurrentFocus().getWindowToken(),
						InputMethodManager.HIDE_NOT_ALWAYS);
				warningDialog.dismiss();
			}
		});

		warningDialog.show();
	}

	/**
	 * 剪切
	 * 
	 * @param bean
	 */
	private void cutItemObj(BaseMyBoxBean bean) {
		// No server call here: the item is only recorded, and PasteTask moves it into whatever
		// folder is current when Paste is pressed.
		mPasteObjBean = bean;
		mPasteLL.setVisibility(View.VISIBLE);
		new HyCloudToast().show("剪切成功,请使用更多菜单里的粘贴功能移动文件或文件夹");
	}

	/**
	 * 获取文档预览信息
	 */
	private class GetPreviewUrlAsyncTask extends AsyncTask<String, String, String> {
		PreviewApi previewApi = null;
		String fileId = "";
		String fileName = "";
		String dataJson = "";
		WaitingDialog dlg = null;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			previewApi = new PreviewApi();
			dlg = new WaitingDialog(mContext, "正在加载");
			dlg.showDlg();
		}

		@Override
		protected String doInBackground(String... params) {
			fileId = params[0];
			fileName = params[1];
			dataJson = params[2];
			return "success";
		}

		@Override
		protected void onPostExecute(String result) {
			dlg.closeDlg();
			if (result.equals("success")) {
				String url = previewApi.getPreviewUrl();
				// Extras for the web preview: disk type 0, source type 1, empty circle and extra
				// ids, and the single-file JSON built by skip2OpenFileAct.
				Intent intent = new Intent(mContext, PreviewFileWebViewActivity.class);
				intent.putExtra("preview_url", url);
				intent.putExtra("file_id", fileId);
				intent.putExtra("mDiskType", 0);
				intent.putExtra("mCircleId", "");
				intent.putExtra("mFileSrcType", 1);
				intent.putExtra("preViewDataJson", dataJson);
				intent.putExtra("is_form", false);
				intent.putExtra("extra_id", "");
				startActivity(intent);
				CommonUtils.log("i", "GetPreviewUrlAsyncTask===>", "GetNewAppAsyncTask successed" + url);
			} else {
				Toast.makeText(mContext, result, Toast.LENGTH_SHORT).show();
				CommonUtils.log("i", "GetPreviewUrlAsyncTask===>", "GetNewAppAsyncTask failed");
			}
			super.onPostExecute(result);
		}
	}

	/************************
	 * PasteTask 类
	 * 功能描述：粘贴
	 */
	private class PasteTask extends AsyncTask<Object, String, String> {

		/**
		 * Parameters are [item to move, target folder id]. responseCode stays 200 when no request
		 * is made.
		 */
		private WaitingDialog dialog = null;
		private String goalParentId = "0";
		int responseCode = 200;

		@Override
		protected void onPreExecute() {
			dialog = new WaitingDialog(mContext, "正在粘贴");
			dialog.showDlg();
			super.onPreExecute();
		}

		@Override
		protected void onPostExecute(String result) {

			dialog.closeDlg();
			// Only the exact text set in doInBackground counts as success. Every other result,
			// such as "文件未移动" (not moved) when the target is the item's own folder, goes to
			// handleResultInfo with the default code 200.
			if (result.equals("粘贴成功")) {
				// The moved bean leaves the cache so its old folder no longer lists it; the
				// current folder is then reloaded to show it at its new place, while
				// refreshListView redraws at once with the current list until the reload returns.
				mData4Cache.remove(mPasteObjBean);// 少了该元素
				// 更新当前目录，并手动刷新
				new GetBoxDataTask().execute("0", mCurrentParentId, mCurrentParentTitleStr);
				refreshListView();
				mPasteLL.setVisibility(View.GONE);
				mPasteObjBean = null;
				new HyCloudToast().show(result);
			} else {
				TabMainActivity.mInstance.handleResultInfo(mContext, result, responseCode);
			}

			super.onPostExecute(result);
		}

		@Override
		protected String doInBackground(Object... params) {
			BaseMyBoxBean box = (BaseMyBoxBean) params[0];
			goalParentId = (String) params[1];

			String type = box.getType();
			String remoteId = box.getRemoteId();

			String updateResult;

			if (type.equals("file")) { // 移动文件

				// Pasting into the item's own parent skips the request.
				if (box.getParentFolderRemoteId().equals(goalParentId)) {
					updateResult = "文件未移动";

				} else {
					FileApi fApi = new FileApi();
					updateResult = fApi.updateFile(remoteId, box.getName(), goalParentId);
					responseCode = fApi.getResponseCode();
					if (updateResult.equals("success")) {
						updateResult = "粘贴成功";
					}
				}
			} else { // 移动文件夹
				FolderBean oldFolder = (FolderBean) box;
				if (oldFolder.getParentFolderRemoteId().equals(goalParentId)) {
					updateResult = "文件夹未移动";
				} else if (isSonFolder(remoteId, goalParentId)) {
					updateResult = "粘贴失败,不能粘贴在自己目录下面";
				} else {
					FolderApi folderApi = new FolderApi();
					updateResult = folderApi.updateFolder(remoteId, box.getName(), goalParentId);
					responseCode = folderApi.getResponseCode();
					if (updateResult.equals("success")) {
						updateResult = "粘贴成功";
					}
				}
			}

			return updateResult;
		}

	}

	/**
	 * A root target ("-1" or "0") is never inside another folder. Otherwise the target counts as
	 * inside when it is the folder itself or when the folder's id is a key of mParentInfoHm, i.e.
	 * a level of the current navigation path. Example: path root → A → B, cut A, paste while in B
	 * gives true. Only the path entered in this activity is checked.
	 */
	private boolean isSonFolder(String remoteId, String goalId) {
		if (goalId.equals("-1") || goalId.equals("0")) {
			return false;
		} else if (remoteId.equals(goalId) || mParentInfoHm.containsKey(remoteId)) {
			return true;
		}
		return false;
	}

	/**
	 * 粘贴事件
	 */
	private void pasteObj() {
		// 使用task来处理请求
		if (mPasteObjBean == null) {
			new HyCloudToast().show("请先剪切一个文件或文件夹");
		} else {
			new PasteTask().execute(mPasteObjBean, mCurrentParentId);
		}
	}

	/**
	 * 删除服务器数据确认框
	 * 
	 * @param bean
	 */
	private void delItemObjDlg(final BaseMyBoxBean bean) {
		// The server delete runs only after the user confirms.
		final HyWarningDialog warningDialog = new HyWarningDialog(mContext);
		warningDialog.show();
		warningDialog.setTitle("删除");
		warningDialog.setMessage("删除服务器的数据");

		warningDialog.setSureClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				new DelServerDataTask().execute(bean);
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

	/**
	 * 常用文件夹弹出
	 * 
	 * @param msg
	 * @param type
	 */
	private void shortHandleDlg(String msg, int type) {
		// Type 0 is information only and hides the confirm button; type 1 offers to open the
		// shortcut-folder screen, which also closes this activity.
		final HyWarningDialog warningDialog = new HyWarningDialog(mContext);
		warningDialog.show();
		warningDialog.setTitle("提示");
		warningDialog.setMessage(msg);

		if (type == 0) {
			warningDialog.getSureBtn().setVisibility(View.GONE);
		} else {
			warningDialog.setSureBtnText("查看常用文件夹");
		}

		warningDialog.setCancelBtnText("关闭");

		warningDialog.setSureClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				warningDialog.dismiss();
				Intent intentShortcut = new Intent(mContext, SpaceShortcutActivity.class);
				startActivity(intentShortcut);
				finish();
			}
		});

		warningDialog.setCancelClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				warningDialog.dismiss();
			}
		});

	}

	/**
	 * 更多选项
	 */
	private void showMore(View view) {
		// Index 0 creates a folder, index 1 reloads the current folder when online, and index 2
		// (cancel) does nothing.
		new AlertDialog.Builder(mContext)
				.setTitle("请选择")
				.setItems(mOptionNames, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (which == 0) {
							createFolder();

						} else if (which == 1) {
							if (ListenNetState.haveInternet()) {
								if (ListenNetState.haveInternet()) {
									new GetBoxDataTask().execute("0", mCurrentParentId, mCurrentParentTitleStr);
								} else {
									mBoxDataLv.stopRefresh();
									Toast.makeText(getApplicationContext(), "网络连接失败，请检查网络设置", Toast.LENGTH_SHORT).show();
								}

							} else {
								Toast.makeText(getApplicationContext(), "网络连接失败，请检查网络设置", Toast.LENGTH_SHORT).show();
							}
						}
					}
				})
				.show();
	}

	/**
	 * 新建文件夹
	 */
	private void createFolder() {
		// Same name checks as rename, plus a refusal when a folder shown in this level has exactly
		// the same name. Once the character and length checks pass, the dialog closes even when
		// the duplicate check refuses. The checkbox "jump into the folder after creating" is
		// passed to CreateFolderTask.
		final HyWarningDialog warningDialog = new HyWarningDialog(mContext, false, true, true);
		warningDialog.setLines(1);
		warningDialog.setTitle("新建文件夹");
		warningDialog.setHint("请输入文件夹名");
		warningDialog.setCheckMessage("创建完跳到该文件夹下");

		warningDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

		warningDialog.setSureClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String text = warningDialog.getMessageEtText().trim();
				if (text == null || text.equals("")) {
					new HyCloudToast().show("名字不能为空");
				} else {

					if (text.contains("|") || text.contains("?") || text.contains("/") ||
							text.contains("\\") || text.contains("<") || text.contains(">") ||
							text.contains(":") || text.contains("*") || text.contains("\"")) {
						new HyCloudToast().show("新建文件夹失败，文件名包含特殊字符");
					} else {
						if (text.length() > ConstData.NAME_MAX_LENTH) {
							new HyCloudToast().show("输入名称长度不能超过200位");
							return;
						}

						if (hasSameFolderNameInFolder(text)) {
							new HyCloudToast().show("同一文件夹下文件夹不能同名");

						} else {

							new CreateFolderTask().execute(text, warningDialog.isChecked());
						}

						warningDialog.dismiss();
						warningDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
					}
				}
			}
		});

		warningDialog.setCancelClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				warningDialog.dismiss();
				warningDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
			}
		});
		warningDialog.show();
	}

	/************************
	 * AsyncTask
	 * 功能:新建文件夹
	 */
	private class CreateFolderTask extends AsyncTask<Object, String, String> {

		/**
		 * Parameters are [name, jump flag]. folderBean is only fetched when the jump flag is set.
		 */
		private WaitingDialog dialog = null;
		private boolean check = false;
		String text = null;
		FolderBean folderBean = null;

		FolderApi folderApi = new FolderApi();

		@Override
		protected void onPreExecute() {
			dialog = new WaitingDialog(mContext, "正在新建文件夹");
			dialog.showDlg();
			super.onPreExecute();
		}

		@Override
		protected void onPostExecute(String result) {
			dialog.closeDlg();
			// On a successful create with jump set, the new folder goes to index 1 when the first
			// item is a sync folder, otherwise to index 0, so it lands right after one leading
			// sync folder. Only the first item is checked.
			if (check && result.equals("新建文件夹成功")) {
				// 大于0,判断第一个是不是系统同步文件夹
				if (mData4Show.size() > 0) {
					if (mData4Show.get(0).isSyncFolder().equals("1")) {
						mData4Show.add(1, folderBean);
						mData4Cache.add(1, folderBean);
					} else {
						mData4Show.add(0, folderBean);
						mData4Cache.add(0, folderBean);
					}
				} else {
					mData4Show.add(0, folderBean);
					mData4Cache.add(0, folderBean);
				}
			}
			refreshListView();

			// With jump set, the new folder is opened by loading it; if creation failed folderBean
			// is null and openListItem does nothing. Without jump the current folder is reloaded
			// instead.
			if (check) {
				openListItem(folderBean, 0);
			} else {
				new GetBoxDataTask().execute("0", mCurrentParentId, mCurrentParentTitleStr);
			}

			// Called on success as well, so the user always sees the result message.
			TabMainActivity.mInstance.handleResultInfo(mContext, result, folderApi.getResponseCode());
			super.onPostExecute(result);
		}

		@Override
		protected String doInBackground(Object... params) {
			text = ((String) params[0]).trim();
			check = (Boolean) params[1];
			String updateResult = folderApi.addFolder(text, mCurrentParentId);

			if (updateResult.equals("success")) {
				if (check) {
					folderBean = folderApi.getFolder();
					// A parent id of "" or "0" is turned into "-1", the root id this activity
					// compares against in its cache filters.
					if (folderBean.getParentFolderRemoteId().equals("") ||
							folderBean.getParentFolderRemoteId().equals("0")) {
						folderBean.setParentFolderRemoteId("-1");
					}
				}

				updateResult = "新建文件夹成功";
			}

			return updateResult;
		}
	}

	/**
	 * Compares the full display names of the files shown; ResetNameTask passes name plus "." plus
	 * extension.
	 */
	private boolean hasSameFileNameInFolder(String fileDisName) {

		for (int i = 0; i < mData4Show.size(); i++) {
			BaseMyBoxBean bean = mData4Show.get(i);

			if (bean != null && bean.getType().equals("file")) {
				FileBean file = (FileBean) bean;
				if (file.getDisplayName().equals(fileDisName)) {
					return true;
				}
			}
		}

		return false;
	}

	/**
	 * Exact, case-sensitive comparison against folder names in the current level only.
	 */
	private boolean hasSameFolderNameInFolder(String folderName) {
		for (int i = 0; i < mData4Show.size(); i++) {
			BaseMyBoxBean bean = mData4Show.get(i);
			if (bean != null && bean.getType().equals("folder")) {
				FolderBean folder = (FolderBean) bean;
				if (folder.getName().equals(folderName)) {
					return true;
				}
			}
		}
		return false;

	}

	/**
	 * 上传选择
	 * 
	 * @param which
	 */
	private void upLoadChoose(int which) {
		Intent intentCamera;
		switch (which) {
		case 0:
			// 照相机
			String strImgPath = FolderUtil.GENERAL_ZHIKU_PATH +
					mAppContextData.getUserBeanInstance().getRemoteId() + "/files/";

			String cameraName = getPhotoFileName();
			// This is static and saved in onSaveInstanceState, so the path is kept if this
			// activity is recreated while the camera app is in front.
			mCameraPicPath = strImgPath + cameraName;

			intentCamera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

			File out = new File(strImgPath);
			if (!out.exists()) {
				out.mkdirs();
			}
			out = new File(out, cameraName);
			Uri uri = Uri.fromFile(out);
			intentCamera.putExtra(MediaStore.EXTRA_OUTPUT, uri);
			startActivityForResult(intentCamera, CAMERA_RESULT);
			break;
		case 1:
			// 本地文件上传
			Intent sdCardIntent = new Intent(mContext, ChooseSdcardFileCommonActivity.class);
			startActivityForResult(sdCardIntent, SDCARD_RESULT);
			break;
		case 2:
			// 本地照片
			Intent intentPic = new Intent(this, PhotoAlbumActivity.class);
			Bundle bundle = new Bundle();
			bundle.putString("btn_title", "上传");
			intentPic.putExtras(bundle);
			startActivityForResult(intentPic, IMAGE_RESULT);
			break;
		case 3:
			// 本地视频
			Intent intentVideo = new Intent(Intent.ACTION_GET_CONTENT);
			intentVideo.setType("video/*");
			startActivityForResult(Intent.createChooser(intentVideo, null), VIDEO_RESULT);
			break;
		case 4:// 新建文档
			Intent intent = new Intent(mContext, NewDocumentActivity.class);
			intent.putExtra("file_id", "-1");
			intent.putExtra("disk_type", 1);
			intent.putExtra("parent_id", mCurrentParentId);
			startActivity(intent);
			break;
		default:
			break;
		}
	}

	/**
	 * 以当前时间命名上传文件
	 * 
	 * @return
	 */
	private String getPhotoFileName() {
		// Pattern 'IMG'_yyyyMMdd_HHmmss plus ".png" gives IMG_, eight date digits, an underscore
		// and six time digits; two shots within the same second get the same name.
		Date date = new Date(System.currentTimeMillis());
		SimpleDateFormat dateFormat = new SimpleDateFormat(
				"'IMG'_yyyyMMdd_HHmmss");
		return dateFormat.format(date) + ".png";
	}

	/**
	 * 功能描述：返回结果
	 * 
	 * @param requestCode
	 * @param resultCode
	 * @param data
	 */

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only RESULT_OK results are handled; cancelled pickers do nothing.
		if (resultCode == RESULT_OK) {
			if (requestCode == VIDEO_RESULT) {
				try {
					Uri thisUri = data.getData();
					String path = "file://";
					if (thisUri.toString().contains(path)) {
						path = thisUri.toString().substring(path.length());
					} else {
						String[] proj = { MediaStore.Images.Media.DATA };
						Cursor cursor = managedQuery(thisUri, proj, null, null, null);
						cursor.moveToFirst();
						int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
						cursor.moveToFirst();
						path = cursor.getString(column_index);

						try {
							if (Integer.parseInt(Build.VERSION.SDK) < 14) {
								if (cursor != null && !cursor.isClosed()) {
									cursor.close();
								}
							}
						} catch (Exception e) {
						}
					}

					File file = new File(path);
					if (file.exists()) {
						FcommonApi fCommonApi = new FcommonApi();
						// The root id "-1" is sent as an empty parent folder; any other current
						// folder id is sent as is.
						if (mCurrentParentId.equals("-1")) {
							fCommonApi.uploadFile("-1", file.getName(), "",
									1, null,
									file.getPath(), "");
						} else {
							fCommonApi.uploadFile("-1", file.getName(), mCurrentParentId,
									1, null,
									file.getPath(), "");
						}

						new HyCloudToast().show("文件已添加到传输管理");
					} else {
						new HyCloudToast().show("文件不存在,请刷新图库");
					}
				} catch (Exception e) {
					e.printStackTrace();
					new HyCloudToast().show("请选择正确格式的文件");
				}
			} else if (requestCode == CAMERA_RESULT) {
				// A captured photo is wrapped as [{"pic_path": path}] and shown in
				// PictureViewActivity for confirmation; the confirmed list comes back as
				// IMAGE_RESULT and is uploaded there.
				if (mCameraPicPath != null && new File(mCameraPicPath).exists()) {
					JSONArray jsonArray = new JSONArray();
					JSONObject jsonObject = new JSONObject();
					try {
						jsonObject.put("pic_path", mCameraPicPath);
						jsonArray.put(jsonObject);
					} catch (JSONException e) {
						e.printStackTrace();
					}

					Intent intent = new Intent(this, PictureViewActivity.class);
					Bundle bundle = new Bundle();
					bundle.putString("pics_json", jsonArray.toString());
					bundle.putString("btn_title", "确定");
					intent.putExtras(bundle);
					startActivityForResult(intent, IMAGE_RESULT);
				}
			} else if (requestCode == IMAGE_RESULT) {
				// pic_data is a JSON array of objects with pic_path; missing files are skipped
				// silently, and the toast appears even if nothing was queued.
				String pic_data = data.getExtras().getString("pic_data");

				try {
					JSONArray jsonArray = new JSONArray(pic_data);
					int len = jsonArray.length();
					for (int i = 0; i < len; i++) {
						JSONObject jsonObject = jsonArray.getJSONObject(i);
						String picPath = jsonObject.getString("pic_path");
						File file = new File(picPath);
						if (file.exists()) {
							FcommonApi fCommonApi = new FcommonApi();
							if (mCurrentParentId.equals("-1")) {
								fCommonApi.uploadFile("-1", file.getName(), "",
										1,
										null, file.getPath(), "");
							} else {
								fCommonApi.uploadFile("-1", file.getName(), mCurrentParentId,
										1,
										null, file.getPath(), "");
							}
						}
					}

					new HyCloudToast().show("文件已添加到传输管理");

				} catch (JSONException e) {
					e.printStackTrace();
				}

			} else if (requestCode == SHARE_FRIENDS_RESULT) {
				// Contact ids are joined with a trailing comma, e.g. contacts 7 and 9 give "7,9,".
				String users = data.getExtras().getString("shareusers");
				int shareType = data.getExtras().getInt("share_type");
				if (users != null && !users.equals("")) {
					FcommonJson json = new FcommonJson();
					List<ContactsBean> beans = json.parseContactsBean(users);
					String ids = "";
					for (int i = 0; i < beans.size(); i++) {
						ids += beans.get(i).getRemoteId() + ",";
					}

					// 分享到联系人
					new Share2FriendsAsyncTask().execute(ids, shareType + "");
				} else {
					new HyCloudToast().show("请选择用户进行分享");
				}

			} else if (requestCode == SHARE_SPACE_RESULT) {
				String spaceId = data.getExtras().getString("spaceId");
				String folderId = data.getExtras().getString("folderId");
				CommonUtils.log("i", "send to space=>", spaceId + "##" + folderId);

				// 发送到空间
				new Send2SpaceAsyncTask().execute(spaceId, folderId);
			} else if (requestCode == CANCEL_SHARE_RESULT) {
				// pos is the row index sent to CancelShareActivity; the shared flag is cleared
				// only when no share users remain.
				int pos = data.getExtras().getInt("pos");
				int shareUsersNum = data.getExtras().getInt("shareUsersNum");
				if (shareUsersNum == 0) {
					mData4Show.get(pos).setShared(false);
					mMainMyBoxAdapter.notifyDataSetChanged();
				}

			} else if (requestCode == SDCARD_RESULT) {
				FcommonJson json = new FcommonJson();
				String fileList = data.getExtras().getString("fileList");
				List<FileBean> files = json.parseSdCardFileBean(fileList);

				// 上传文件
				if (files != null) {
					if (ListenNetState.haveInternet()) {

						if (files.size() > 0) {
							for (int i = 0; i < files.size(); i++) {
								FileBean fb = files.get(i);
								if (fb != null) {
									// 5.24288E08 bytes is 500 × 1024 × 1024, matching the 500 MB
									// message; a larger file is skipped while the others in the
									// list are still queued, each with its own toast.
									if (fb.getSize() > 5.24288E08) {
										new HyCloudToast().show("文件大小超过500MB，不能为您上传");

									} else {
										fb.setParentFolderRemoteId(mCurrentParentId);
										FcommonApi fCommonApi = new FcommonApi();
										if (mCurrentParentId.equals("-1")) {
											fCommonApi.uploadFile("-1", fb.getDisplayName(), "",
													1,
													null, fb.getLocalPath(), "");
										} else {
											fCommonApi.uploadFile("-1", fb.getDisplayName(), mCurrentParentId,
													1,
													null, fb.getLocalPath(), "");
										}
										new HyCloudToast().show("文件已添加到传输管理");
									}
								}

							}
						}
					} else {
						new HyCloudToast().show("网络连接失败，请检查网络设置");
					}

				}
			} else if (requestCode == NEW_DOCUMENT_RESULT) {
				// Uploads the document saved by the editor under the file id it returns.
				String filePath = data.getExtras().getString("file_path");
				String fileId = data.getExtras().getString("file_id");

				CommonUtils.log("i", "NEW_DOCUMENT_RESULT****", filePath);

				File file = new File(filePath);
				if (file.exists()) {
					FcommonApi fCommonApi = new FcommonApi();
					if (mCurrentParentId.equals("-1")) {
						fCommonApi.uploadFile(fileId, file.getName(), "", 1, null,
								filePath, "");
					} else {
						fCommonApi.uploadFile(fileId, file.getName(), mCurrentParentId,
								1, null,
								filePath, "");
					}

					new HyCloudToast().show("文件已添加到传输管理");
				}

			}
		}

	}

	// 分享到联系人
	private class Share2FriendsAsyncTask extends AsyncTask<String, String, String> {
		/**
		 * Reads the item from mPasteObjBean on the background thread; a file id goes in the third
		 * argument and a folder id in the fourth. On success the row at mItemPos, recorded when
		 * sharing began, is marked shared.
		 */
		WaitingDialog dlg = null;
		FcommonApi commonApi = new FcommonApi();

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			dlg = new WaitingDialog(mContext, "正在分享");
			dlg.showDlg();
		}

		@Override
		protected String doInBackground(String... params) {
			String userId = params[0];
			int shareType = Integer.valueOf(params[1]);

			String objType = mPasteObjBean.getType();
			String objRemoteId = mPasteObjBean.getRemoteId();

			String ret;
			if (objType.equals("file")) {
				ret = commonApi.share("share", userId + "", objRemoteId, "", shareType);
			} else {
				ret = commonApi.share("share", userId + "", "", objRemoteId, shareType);
			}
			return ret;
		}

		@Override
		protected void onPostExecute(String result) {
			dlg.closeDlg();
			if (result.equals("success")) {
				mData4Show.get(mItemPos).setShared(true);
				mMainMyBoxAdapter.notifyDataSetChanged();
				Toast.makeText(mContext, "分享成功", Toast.LENGTH_SHORT).show();
			} else {
				TabMainActivity.mInstance.handleResultInfo(mContext, result, commonApi.getResponseCode());
			}

			super.onPostExecute(result);
		}
	}

	/**
	 * Parameters are [space id, folder id]; a folder id of "0" is sent as empty. As with sharing,
	 * the item comes from mPasteObjBean.
	 */
	private class Send2SpaceAsyncTask extends AsyncTask<String, String, String> {
		WaitingDialog dlg = null;
		int pos = 0;
		FcommonApi commonApi = new FcommonApi();

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			dlg = new WaitingDialog(mContext, "正在加载");
			dlg.showDlg();
		}

		@Override
		protected String doInBackground(String... params) {
			String spaceId = params[0];
			String toFolderId = params[1];
			if (toFolderId.equals("0")) {
				toFolderId = "";
			}

			String objType = mPasteObjBean.getType();
			String objRemoteId = mPasteObjBean.getRemoteId();

			String ret;
			if (objType.equals("file")) {
				ret = commonApi.sendFs(objRemoteId, null, toFolderId, spaceId, null);
			} else {
				ret = commonApi.sendFs(null, objRemoteId, toFolderId, spaceId, null);
			}
			return ret;
		}

		@Override
		protected void onPostExecute(String result) {
			dlg.closeDlg();
			if (result.equals("success")) {
				Toast.makeText(mContext, "发送成功", Toast.LENGTH_SHORT).show();
			} else {
				TabMainActivity.mInstance.handleResultInfo(mContext, result, commonApi.getResponseCode());
			}

			super.onPostExecute(result);
		}
	}

	/************************
	 * DelServerDataTask 类
	 * 功能描述：删除在服务器端的数据，
	 */

	private class DelServerDataTask extends AsyncTask<BaseMyBoxBean, String, String> {

		/**
		 * For a file, the server copy is deleted first and then the local copy; a null local path
		 * or a missing file also counts as success. For a folder only the server is called.
		 */
		private WaitingDialog dialog = null;
		int responseCode = 200;
		BaseMyBoxBean bean = null;

		@Override
		protected void onPreExecute() {
			dialog = new WaitingDialog(mContext, "正在删除");
			dialog.showDlg();
			super.onPreExecute();
		}

		@Override
		protected void onPostExecute(String result) {

			dialog.closeDlg();

			// Once the server has deleted it, the bean leaves both lists before the list is
			// redrawn: a file by itself, a folder from the cache by id (only the folder's own bean;
			// beans of its contents stay).
			if (result.equals("删除成功") || result.equals("删除本地物理文件失败")) {
				mData4Show.remove(bean);
				if (bean.getType().equals("file")) {
					mData4Cache.remove(bean);
				} else {
					// 从缓存中移除该文件夹
					for (int i = 0; i < mData4Cache.size(); i++) {
						if (mData4Cache.get(i) != null &&
								mData4Cache.get(i).getRemoteId().equals(bean.getRemoteId())) {
							mData4Cache.remove(i);
						}
					}
				}
			}

			// The result message is always passed on, on success as well as on failure.
			TabMainActivity.mInstance.handleResultInfo(mContext, result, responseCode);
			// Redraw and empty-hint update run for every outcome.
			mMainMyBoxAdapter.notifyDataSetChanged();

			if (mData4Show.size() > 0) {
				mEmptyContentLL.setVisibility(View.GONE);
			} else {
				mEmptyContentLL.setVisibility(View.VISIBLE);
				mEmptyContentTv.setText("该目录没有任何文件或文件夹");
			}
		}

		@Override
		protected String doInBackground(BaseMyBoxBean... params) {
			bean = params[0];
			String type = bean.getType();
			String remoteId = bean.getRemoteId();

			String boxUpdateResult = "删除失败,请重试";

			// 删除在服务器端的数据
			if (type.equals("file")) {
				FileBean file = (FileBean) bean;
				if (file != null) {
					FileApi fApi = new FileApi();
					boxUpdateResult = fApi.deleteFile(remoteId);
					responseCode = fApi.getResponseCode();// 获取错误码

					if (boxUpdateResult.equals("success")) {
						// 删除本地物理文件
						String filePath = file.getLocalPath();
						if (filePath != null) {
							File delfile = new File(filePath);
							if (delfile.exists())
							{
								boolean delRs = delfile.delete();
								if (delRs) {
									boxUpdateResult = "删除成功";
								} else {
									boxUpdateResult = "删除本地物理文件失败";
								}
							} else {
								boxUpdateResult = "删除成功";
							}
						} else {
							boxUpdateResult = "删除成功";
						}
					}
				}
			} else {
				FolderApi folderApi = new FolderApi();
				boxUpdateResult = folderApi.deleteFolder(remoteId);
				responseCode = folderApi.getResponseCode();
				if (boxUpdateResult.equals("success")) {
					boxUpdateResult = "删除成功";
				}
			}

			return boxUpdateResult;
		}

	}

	/**
	 * 装载缩图
	 * 
	 * @param list
	 */

	private void loadThumbnail(List<BaseMyBoxBean> list) {
		// Builds one PhotoBean per file with file type 1, keyed and identified by the remote id
		// and carrying the local path; a single DownLoadThumbnailTask with down type 1 is started
		// only if there is at least one. List entries must not be null.
		List<PhotoBean> photos = new ArrayList<PhotoBean>();

		for (BaseMyBoxBean boxBean : list) {
			if (boxBean.getType().equals("file")) {
				FileBean fileBean = (FileBean) boxBean;
				int fileType = fileBean.getFileType();
				if (fileType == 1) { // 图片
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
			// 异步下载缩略图
			DownLoadThumbnailTask downLoadThumbnailTask = new DownLoadThumbnailTask();
			downLoadThumbnailTask.setDownType(1);
			downLoadThumbnailTask.execute(photos);
		}

	}

	/**
	 * Broadcasts PHOTO_REFURBISH_VIEW and THUMBNAIL_FINISH only redraw the list; neither reloads
	 * data.
	 */
	public class PhotoRefreshRecevier extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			if (mMainMyBoxAdapter != null) {
				mMainMyBoxAdapter.notifyDataSetChanged();
			}

		}
	}

	public class ThumbnailRefreshRecevier extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			if (mMainMyBoxAdapter != null) {
				mMainMyBoxAdapter.notifyDataSetChanged();
			}

		}
	}

	/**
	 * Parameters are [bean, new name, row index]. An unchanged name returns "名字无修改" (no change)
	 * without a request. For a file, the duplicate check uses name plus "." plus extension against
	 * displayed files. On success the bean is renamed in the background and the row at pos again
	 * on the UI thread.
	 */
	private class ResetNameTask extends AsyncTask<Object, String, String> {

		private WaitingDialog dialog = null;
		String text = "";
		int responseCode = 200;
		int pos = 0;

		@Override
		protected void onPreExecute() {
			dialog = new WaitingDialog(mContext, "正在重命名");
			dialog.showDlg();
			super.onPreExecute();
		}

		@Override
		protected void onPostExecute(String result) {

			dialog.closeDlg();
			if (result.equals("success")) {
				new HyCloudToast().show("重命名成功");

				mData4Show.get(pos).setName(text);
				mMainMyBoxAdapter.notifyDataSetChanged();
			} else {
				TabMainActivity.mInstance.handleResultInfo(mContext, result, responseCode);
			}

			super.onPostExecute(result);
		}

		@Override
		protected String doInBackground(Object... params) {
			BaseMyBoxBean box = (BaseMyBoxBean) params[0];
			text = ((String) params[1]).trim();
			pos = (Integer) params[2];

			String type = box.getType();
			String remoteId = box.getRemoteId();

			String updateResult;

			if (type.equals("file")) {
				FileBean file = (FileBean) box;
				if (!text.equals(file.getName())) {
					String name = text + "." + file.getExtType();
					if (hasSameFileNameInFolder(name)) {
						updateResult = "重命名失败,文件有同名";
						return updateResult;
					}

					FileApi fApi = new FileApi();
					updateResult = fApi.updateFile(remoteId, text, file.getParentFolderRemoteId());
					responseCode = fApi.getResponseCode();
					if (updateResult.equals("success")) {
						box.setName(text);
					}
				} else {
					updateResult = "名字无修改";
				}
			} else {
				FolderBean folder = (FolderBean) box;
				if (!text.equals(folder.getName())) {
					if (hasSameFolderNameInFolder(text)) {
						updateResult = "重命名失败,文件夹有同名";
						return updateResult;
					}

					FolderApi folderApi = new FolderApi();
					updateResult = folderApi.updateFolder(remoteId, text, box.getParentFolderRemoteId());
					responseCode = folderApi.getResponseCode();
					if (updateResult.equals("success")) {
						box.setName(text);
					}
				} else {
					updateResult = "名字无修改";
				}
			}

			return updateResult;
		}

	}

	/**
	 * Parameters are [folder id, "0" to add or "1" to remove, row index]. A result containing
	 * "已被设置" (already set) opens an information dialog; one containing "达到最大" (limit reached)
	 * opens a dialog offering the shortcut-folder screen.
	 */
	private class ShortcutHandleTask extends AsyncTask<String, String, String> {

		private WaitingDialog dialog = null;
		String objId = "";
		int type = 0;

		FcommonApi fcommonApi = new FcommonApi();

		@Override
		protected void onPreExecute() {
			dialog = new WaitingDialog(mContext, "正在处理");
			dialog.showDlg();
			super.onPreExecute();
		}

		@Override
		protected void onPostExecute(String result) {

			dialog.closeDlg();

			if (result.equals("success")) {
				if (type == 0) {
					Toast.makeText(mContext, getResources().getString(R.string.shortcut_add_success), 0).show();
				} else {
					Toast.makeText(mContext, getResources().getString(R.string.shortcut_del_success), 0).show();
				}
				mMainMyBoxAdapter.notifyDataSetChanged();
			} else if (result.contains("已被设置")) {
				shortHandleDlg(result, 0);
			} else if (result.contains("达到最大")) {
				shortHandleDlg(result, 1);
			} else {
				TabMainActivity.mInstance.handleResultInfo(mContext, result, fcommonApi.getResponseCode());
			}

		}

		@Override
		protected String doInBackground(String... params) {
			objId = params[0];
			type = Integer.valueOf(params[1]);
			String ret = (type == 0) ? fcommonApi.addShortcut(objId, "folder", 0)
					: fcommonApi.deleteShortcut(objId, "folder", 0);
			return ret;
		}

	}

	/**
	 * Guards against overlapping reloads triggered by FinishUploadReceiver.
	 */
	private boolean isLoading = false;

	/**
	 * Only when the current user's config has a non-empty lock gesture: marks the app as locking,
	 * opens the lock check for this screen and closes this activity. Without a gesture nothing
	 * happens.
	 */
	private void checkScreenLockGesture() {
		UserUtil userUtil = AppContextData.getInstance().getUserUtilInstance();
		ConfigBean configBean = userUtil.getConfigBeanByUserId(AppContextData.getInstance().getUserBeanInstance()
				.getRemoteId());
		if (configBean.getLockScreenGesture() != null && !configBean.getLockScreenGesture().equals("")) {
			ZhiKuService.isLockingFlag = true;

			Intent intentLock = new Intent(mContext, LockScreenCheckActivity.class);
			intentLock.putExtra("QuickAct", ConstData.LOCK_SCREEN_ACT_DISK_MINE);
			startActivity(intentLock);
			MainMyBoxActivity.this.finish(); // 关闭超时的屏幕
		}
	}

	/**
	 * The lock check runs when a lock is already in progress, when the screen is reached from a
	 * notification after at least 60 seconds in the background, or generally after at least 60
	 * seconds in the background since ZhiKuService.mZkbackTime. Example: returning after 90
	 * seconds with a gesture set closes this screen behind the lock check.
	 */
	@Override
	protected void onResume() {
		super.onResume();

		CommonUtils.log("i", "TabMainFlowAppActivity==>onResume==>", "on resume 1");

		Intent intent = getIntent();
		if (intent != null) {
			if (ZhiKuService.isLockingFlag) {
				CommonUtils.log("i", "TabMainFlowAppActivity==>onResume==>",
						"on resume 1-1==ZhiKuService.isLockingFlag=true");
				checkScreenLockGesture();
				return;
			}

			CommonUtils.log("i", "TabMainFlowAppActivity==>onResume==>", "on resume 2==");

			boolean switchFromNotificationFlag = intent.getBooleanExtra("notificationFlag", false);
			if (switchFromNotificationFlag) {
				CommonUtils.log("i", "TabMainFlowAppActivity==>onResume==>",
						"on resume 3" + (new Date().getTime() - ZhiKuService.mZkbackTime));
				if (!ZhiKuService.isForeground) {
					// 60 * 1000 ms is 60 seconds measured from ZhiKuService.mZkbackTime.
					if (new Date().getTime() - ZhiKuService.mZkbackTime >= 60 * 1000) {
						CommonUtils.log("i", "TabMainFlowAppActivity==>onResume==>", "on resume 4");
						checkScreenLockGesture();
						return;
					}
				}
			}
		}

		try {
			if (!ZhiKuService.isForeground) {
				if (new Date().getTime() - ZhiKuService.mZkbackTime >= 60 * 1000) {
					if (!ZhiKuService.isLockingFlag) {
						CommonUtils.log("i", "TabMainFlowAppActivity==>onResume==>isHomeMode", "on resume 5");
						checkScreenLockGesture();
						return;
					}
				}
			}

			// Reached only when no lock check was triggered; marks the app as in the foreground.
			ZhiKuService.isForeground = true;
			CommonUtils.log("i", "-----------", "=========================前台运行" +
					(new Date().getTime() - ZhiKuService.mZkbackTime));
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Resetting the extras keeps a later resume from repeating the notification path.
		intent.putExtra("switchId", -1);
		// 重置通知标记
		intent.putExtra("notificationFlag", false);

		if (mMainMyBoxAdapter != null) {
			mMainMyBoxAdapter.notifyDataSetChanged();
		}
	}

	@Override
	protected void onDestroy() {
		// Clears the shared cache, so beans of visited folders do not outlive this screen; the
		// receivers registered in onCreate are removed here.
		CommonUtils.log("i", "=========>onDestroy", "mData4Cache!=null");
		if (mData4Show != null) {
			mData4Show.clear();
		}

		if (mData4Cache != null) {
			mData4Cache.clear();
			CommonUtils.log("i", "=========>", "mData4Cache!=null");
		}

		if (mFinishUploadReceiver != null)// 上传之后刷新
		{
			unregisterReceiver(mFinishUploadReceiver);
		}

		if (mPhotoRefreshRecevier != null)// 照片刷新
		{
			mContext.unregisterReceiver(mPhotoRefreshRecevier);
		}

		if (mThumbnailRefreshRecevier != null)// 缩略图刷新
		{
			mContext.unregisterReceiver(mThumbnailRefreshRecevier);
		}

		mLastPosRemoteId = "-1";

		System.gc();

		super.onDestroy();
	}

	/************************
	 * FinishUploadReceiver 类
	 * 功能描述：上传广播接收器
	 */

	public class FinishUploadReceiver extends BroadcastReceiver {
		/**
		 * Each TASK_FINISH broadcast reloads the current folder unless a load is already running.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {

			// 正在加载时不重复刷新
			if (!isLoading) {
				onLoad();
				new GetBoxDataTask().execute("0", mCurrentParentId, mCurrentParentTitleStr);
			}

		}
	}

	// 1MB以内的txt文件可以编辑
	private boolean checkIsCanEdit(BaseMyBoxBean bean) {
		// True only for a non-folder with extension txt (any case) and size at most 1024 × 1024
		// bytes: 1,048,576 bytes is editable, 1,048,577 is not. Every non-folder bean is cast to
		// FileBean.
		boolean result = false;

		if (bean != null && !bean.getType().equals("folder")) {
			FileBean fileBean = (FileBean) bean;
			if (fileBean.getExtType().equalsIgnoreCase("txt") && (fileBean.getSize() <= 1024 * 1024)) {
				result = true;
			}
		}
		return result;
	}

	private AbsListView.OnScrollListener onScrollEvent = new AbsListView.OnScrollListener() {

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {

		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

		}
	};

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key is always consumed: it steps up one folder, or closes the activity at the
		// start folder.
		boolean flag = false;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			back2LastDir();
			flag = true;
		} else {
			flag = super.onKeyDown(keyCode, event);
		}
		return flag;
	}

}
