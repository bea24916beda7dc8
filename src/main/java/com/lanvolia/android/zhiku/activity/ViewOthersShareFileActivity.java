/*
 * Shows the files and folders that another user has shared, lets the viewer go down into folders
 * and back up, open or preview files, and copy an item into their own space. Each folder is
 * fetched by GetSharedSourceAsyncTask from ReceivedApi. On success, its items are tagged with the
 * folder id and owner, placed in mData4Show for the list and merged into mDataSource4Cache. Going
 * down appends the folder id and title to SEPARATOR-joined path strings, while the back button
 * trims those paths and rebuilds the list from the cache without fetching again. A resave opens a
 * folder picker for result and then calls FcommonApi.copyFs with the chosen folder. Thumbnails are
 * downloaded in the background, and a THUMBNAIL_FINISH broadcast repaints the list.
 */
package com.lanvolia.android.zhiku.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvolia.android.zhiku.AppContextData;
import com.lanvolia.android.zhiku.R;
import com.lanvolia.android.zhiku.activity.previewfile.PreviewFileActivity;
import com.lanvolia.android.zhiku.activity.previewfile.PreviewFileWebViewActivity;
import com.lanvolia.android.zhiku.activity.space.ResaveSpaceDataActivity;
import com.lanvolia.android.zhiku.api.FcommonApi;
import com.lanvolia.android.zhiku.api.PreviewApi;
import com.lanvolia.android.zhiku.api.ReceivedApi;
import com.lanvolia.android.zhiku.dialog.WaitingDialog;
import com.lanvolia.android.zhiku.json.FcommonJson;
import com.lanvolia.android.zhiku.model.BaseMyBoxBean;
import com.lanvolia.android.zhiku.model.FileBean;
import com.lanvolia.android.zhiku.model.PhotoBean;
import com.lanvolia.android.zhiku.threads.DownLoadThumbnailTask;
import com.lanvolia.android.zhiku.utils.CommonUtils;
import com.lanvolia.android.zhiku.utils.DateUtil;
import com.lanvolia.android.zhiku.utils.FileUtil;
import com.lanvolia.android.zhiku.view.XListView;

import java.util.ArrayList;
import java.util.List;

public class ViewOthersShareFileActivity extends BaseActivity implements
		XListView.IXListViewListener {
	/**
	 * Set to this activity in onCreate so other classes can reach the running instance.
	 */
	public static ViewOthersShareFileActivity mInstance;

	private Context mContext;
	/**
	 * Request code for the resave folder picker; onActivityResult matches it to start the copy.
	 */
	private final int RESAVE_RESULT = 4;
	/**
	 * Joins the segments of the id and title paths. String.split reads it as a regex, which
	 * matches it literally because hyphens outside brackets are plain characters.
	 */
	private static final String SEPARATOR = "------";
	private AppContextData mAppContextData;
	private Button mTopBackBtn;
	private TextView mEmptyContentTv;
	private RelativeLayout mEmptyContentLL;
	private LinearLayout mBottomLL;
	private TextView mTitleTv;
	private XListView mBoxDataLv;

	/**
	 * Items of the folder now shown. Each refreshListView builds a new adapter over this same
	 * list, so it is refilled in place rather than replaced.
	 */
	private List<BaseMyBoxBean> mData4Show = new ArrayList<BaseMyBoxBean>();// 用来显示在每一层中
	/**
	 * Every item loaded in this session from any folder, each tagged with its parent id; the back
	 * button rebuilds mData4Show from it.
	 */
	private List<BaseMyBoxBean> mDataSource4Cache = new ArrayList<BaseMyBoxBean>();// 历史文件，主要用于缓存
	private ViewOthersShareAdapter mMainMyBoxAdapter = null;

	/**
	 * Starting folder id from the intent; when the current folder equals it again, the back button
	 * finishes the activity.
	 */
	private String mCurrentParentIdBundle = "";// 上一页传过来的值
	private String mCurrentParentTitleBundle = "";// 上一页传过来的值

	private String mCurrentParentId ="";// 当前目录的id
	/**
	 * For example "B------F1------F2" for starting folder B, then F1, then F2. It grows in
	 * GetSharedSourceAsyncTask and shrinks in generateCurrentParentId.
	 */
	private String mCurrentParentIdStr = "";// 当前"目录的id-目录的id-目录的id"字符串
	private String mCurrentParentTitle = "";// 当前目录的name
	private String mCurrentParentTitleStr ="";//当前"目录的name-目录的name-目录的name"字符串
	private int mCurrentUserId = 0;//当前用户id（用于区分文件或目录来自于哪个用户）
	private String mUserName = "";//当前用户name（用于区分文件或目录来自于哪个用户）

	/**
	 * Id of a file to highlight, passed from the dynamics page; locateObjPosition uses it once and
	 * then clears it.
	 */
	private String mDynamicObjId = "";

	/**
	 * Item picked for resave; it is set before the picker opens, read by ResaveDataAsyncTask after
	 * the result and cleared when the copy finishes.
	 */
	private BaseMyBoxBean mResaveBoxObj = null;
	private ThumbnailRefreshRecevier mThumbnailRefreshRecevier =null;// 监听缩略图下载完成的广播
	/**
	 * Reset to "-1" whenever item options are closed or the listing reloads.
	 */
	public String mLastPosRemoteId = "-1";

	FileUtil fileUtil = new FileUtil();
	private FileBean mFileTmpBean = null;
	private WaitingDialog dialog = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.act_others_share);

		mContext = this;
		mInstance = this;
		mAppContextData = AppContextData.getInstance();

		// 绑定广播和监听器
		if (mThumbnailRefreshRecevier == null) {
			// Registered before the first load so thumbnail broadcasts from that load are caught;
			// onDestroy unregisters it.
			IntentFilter systemFilter = new IntentFilter("THUMBNAIL_FINISH");
			mThumbnailRefreshRecevier = new ThumbnailRefreshRecevier();
			mContext.registerReceiver(mThumbnailRefreshRecevier, systemFilter);
		}

		// The starting folder id must be present, because the back button calls equals on
		// mCurrentParentId, which is copied from it.
		mCurrentParentIdBundle = getIntent().getStringExtra("folderRemoteId");
		mCurrentParentTitleBundle = getIntent().getStringExtra("folderName");
		mCurrentUserId = getIntent().getIntExtra("userId", 0);
		mUserName = getIntent().getStringExtra("userName");

		mDynamicObjId = getIntent().getStringExtra("obj_id");
		CommonUtils.log("i", "mUserName====>", mUserName + "");

		mCurrentParentId = mCurrentParentIdBundle;
		mCurrentParentTitle = mCurrentParentTitleBundle;
		// The id path starts as the starting folder alone, so its first segment is always
		// mCurrentParentIdBundle, which generateCurrentParentId relies on when rebuilding it.
		mCurrentParentIdStr = mCurrentParentId;

		findViews();
		setViews();
		initActionItem();

		// This dialog field is shared: the fetch task closes whichever dialog it points to when it
		// finishes.
		dialog = new WaitingDialog(mContext, "正在加载");
		dialog.showDlg();
		// Requests the starting folder, which already equals mCurrentParentId, so the id path is
		// not extended; refresh type "0" replaces the listing.
		new GetSharedSourceAsyncTask().execute(mCurrentUserId + "",
				mCurrentParentId, mCurrentParentTitle, "0");
	}

	private void initActionItem() {

	}

	// 初始化视图控件
	private void findViews() {
		mTopBackBtn = (Button) findViewById(R.id.act_mybox_topbar_back_btn);
		mBottomLL = (LinearLayout) findViewById(R.id.act_mybox_bottombar_ll);
		mTitleTv = (TextView) findViewById(R.id.act_mybox_topbar_title_tv);
		mBoxDataLv = (XListView) findViewById(R.id.act_mybox_lv);
		mEmptyContentLL = (RelativeLayout) findViewById(R.id.act_fragment_content_ll);
		mEmptyContentTv = (TextView) findViewById(R.id.act_fragment_content_tv);
	}

	// 给控件设置数据
	private void setViews() {

		mTopBackBtn.setOnClickListener(onClick);
		mBottomLL.setVisibility(View.GONE);

		mTitleTv.setText(mCurrentParentTitleBundle);

		// 设置列表的下拉刷新及点击、滚动监听
		mBoxDataLv.setPullLoadEnable(false);
		// Only pull-to-refresh is enabled: onRefresh reloads the current folder and onLoadMore
		// does nothing.
		mBoxDataLv.setPullRefreshEnable(true);
		mBoxDataLv.setOnItemClickListener(onItemClick);
		mBoxDataLv.setXListViewListener(this);
		mBoxDataLv.setOnScrollListener(onScrollEvent);

	}

	// 刷新页面选项
	private void refreshOptionView() {
		if (mMainMyBoxAdapter != null) {
			// Resets the adapter's current position so any open item options close on the redraw.
			mMainMyBoxAdapter.initCurrentPosition();
			mMainMyBoxAdapter.notifyDataSetChanged();
		}
		mLastPosRemoteId = "-1";
	}

	/** 停止加载或刷新 */
	private void onLoad() {
		// Called after every fetch result, success or failure, so the pull header stops and shows
		// the refresh time.
		mBoxDataLv.stopRefresh();
		mBoxDataLv.stopLoadMore();
		mBoxDataLv.setRefreshTime(DateUtil.getCurrentDate());
	}

	/**
	 * Reloads the folder already shown, with refresh type "0", replacing the listing with fresh
	 * data from the server.
	 */
	@Override
	public void onRefresh() {
		// 刷新取得文件列表信息
		new GetSharedSourceAsyncTask().execute(mCurrentUserId + "",
				mCurrentParentId, mCurrentParentTitle, "0");
	}

	@Override
	public void onLoadMore() {

	}

	/**
	 * Receives an item's option row and shows only its restore button, which starts a resave here.
	 * A click closes the options, keeps the bean in mResaveBoxObj and opens
	 * ResaveSpaceDataActivity for result; the copy itself starts in onActivityResult.
	 */
	public void optionLLShow(View optionLL, final BaseMyBoxBean bean, int pos) {
		Button btn02 = (Button) optionLL
				.findViewById(R.id.act_mybox_list_item_option_restore_btn);

		btn02.setVisibility(View.VISIBLE);

		btn02.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mLastPosRemoteId = "-1";
				if (mMainMyBoxAdapter != null) {
					mMainMyBoxAdapter.initCurrentPosition();
					mMainMyBoxAdapter.notifyDataSetChanged();
				}
				mResaveBoxObj = bean;

				Intent intent = new Intent(mContext,
						ResaveSpaceDataActivity.class);
				ViewOthersShareFileActivity.this.startActivityForResult(intent,
						RESAVE_RESULT);
			}
		});
	}

	// 列表项单击事件
	private AdapterView.OnItemClickListener onItemClick = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			refreshOptionView();
			// XListView's header row takes position 0, so the data index is the position minus
			// one.
			BaseMyBoxBean bean = mData4Show.get(position - 1);
			openListItem(bean, position - 1);
			// Clears any highlight left by locateObjPosition once the item is opened.
			mMainMyBoxAdapter.setSelectedPos(-1);
			mMainMyBoxAdapter.notifyDataSetChanged();
		}
	};

	// 列表项滚动事件
	private AbsListView.OnScrollListener onScrollEvent = new AbsListView.OnScrollListener() {
		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
		}
	};

	// 事件监听
	private View.OnClickListener onClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {

			case R.id.act_mybox_topbar_back_btn:
				// Going up: generateCurrentParentId also trims mCurrentParentIdStr, and
				// filterDataByParentId matches on the mCurrentParentId field, so the new id must
				// be assigned before filtering. The list is rebuilt from the cache with no fetch,
				// and generateTitleName then trims the title path the same way.
				mLastPosRemoteId = "-1";
				// 如果是当前"目录的id"是第一次进来的"目录的id"，即父目录里就finish本页
				if (mCurrentParentId.equals(mCurrentParentIdBundle)) {
					finish();
					// 否则，父目录的id和当前目录的id不一样
				} else {
					// 取得上一级目录的id
					mCurrentParentId = generateCurrentParentId();
					// 根据父目录的id重新读取数据
					filterDataByParentId(mCurrentParentId);
					// 重新设置listview
					refreshListView();
					// 得到新的标题
					String titleName = generateTitleName();
					// 更新顶部标题
					refreshTopView(titleName);
				}
				break;
			}
		}
	};

	/**
	 * Builds a new adapter on each call instead of notifying the old one, which also drops any
	 * selection; locateObjPosition then reapplies a pending highlight.
	 */
	private void refreshListView() {
		mMainMyBoxAdapter = new ViewOthersShareAdapter(mContext, this,
				mData4Show);
		mBoxDataLv.setAdapter(mMainMyBoxAdapter);
		if (mData4Show.size() > 0) {
			mEmptyContentLL.setVisibility(View.GONE);
		} else {
			mEmptyContentLL.setVisibility(View.VISIBLE);
			mEmptyContentTv.setText("该目录没有任何文件或文件夹");
		}

		locateObjPosition();
	}

	// 动态页点击某个文件传过来的文件ID,要用这个方法定位文件在list中的位置
	private void locateObjPosition() {
		// Only file items are compared. The id is cleared after the first search, even when
		// nothing is found, so later reloads neither select the item again nor repeat the toast.
		if (mDynamicObjId != null && !mDynamicObjId.equals("")) {
			// 设置选中的列表项
			boolean isExist = false;

			if (mData4Show != null && mData4Show.size() > 0) {
				for (int i = 0; i < mData4Show.size(); i++) {
					BaseMyBoxBean box = mData4Show.get(i);
					if (box != null && "file".equals(box.getType())) {
						FileBean file = (FileBean) box;
						if (file.getRemoteId().equals(mDynamicObjId)) {
							mBoxDataLv.setSelection(i);
							mMainMyBoxAdapter.setSelectedPos(i);
							mMainMyBoxAdapter.notifyDataSetChanged();
							isExist = true;
							break;
						}
					}
				}
				mDynamicObjId = "";
			} else {
				mDynamicObjId = "";
			}

			// Also reached when the listing is empty, since isExist stays false.
			if (!isExist) {
				Toast.makeText(mContext, "该文件已不存在", Toast.LENGTH_SHORT).show();
			}
		}
	}

	private void refreshTopView(String titleName) {
		mTitleTv.setText(titleName);
	}

	private void openListItem(BaseMyBoxBean bean, int pos) {
		// Folders are fetched from the server rather than taken from the cache; the task's success
		// branch then extends both paths and makes the folder current. Items of other types do
		// nothing.
		if (bean.getType().equals("file")) {
			// 跳转到打开/预览文件界面
			skip2OpenFileAct((FileBean) bean, 1, pos);
		} else if (bean.getType().equals("folder")) {
			dialog = new WaitingDialog(mContext, "正在加载");
			dialog.showDlg();
			new GetSharedSourceAsyncTask().execute(mCurrentUserId + "",
					bean.getRemoteId(), bean.getName(), "0");
		}
	}

	/**
	 * 打开或预览文件
	 * 
	 * @param fileBean
	 * @param fileSrcType
	 *            文件来源类型
	 * @param pos
	 */
	private void skip2OpenFileAct(FileBean fileBean, int fileSrcType, int pos) {

		// Types that FileUtil reports as previewable get a JSON for this file alone and go through
		// GetPreviewUrlAsyncTask to the web-view preview. Other types open PreviewFileActivity
		// with a JSON of the whole current folder plus this file's id.
		if (fileUtil.isPreviewType(fileBean.getExtType())) {
			List<BaseMyBoxBean> list = new ArrayList<BaseMyBoxBean>();
			list.add(fileBean);
			FcommonJson json = new FcommonJson();
			String dataJson = json.generatePreViewInfoStrForInfo(list,
					mUserName);

			mFileTmpBean = fileBean;
			new GetPreviewUrlAsyncTask().execute(fileBean.getRemoteId(),
					fileBean.getDisplayName(), dataJson);

		} else {
			FcommonJson json = new FcommonJson();
			String dataJson = json.generatePreViewInfoStrForInfo(mData4Show,
					mUserName);
			Intent intent = new Intent(mContext, PreviewFileActivity.class);
			intent.putExtra("mFileSrcType", fileSrcType);
			intent.putExtra("fileReomteId", fileBean.getRemoteId());
			intent.putExtra("preViewDataJson", dataJson);
			intent.putExtra("mDiskType", 1);
			mContext.startActivity(intent);
		}
	}

	/**
	 * Matches on both remote id and parent folder id, so reloading a folder does not cache its
	 * items twice. This is a linear scan, so caching a folder of n items costs about n times the
	 * cache size.
	 */
	private boolean isContainsObj(BaseMyBoxBean beanOld) {
		boolean contains = false;
		if (mDataSource4Cache != null && mDataSource4Cache.size() > 0) {
			for (int i = 0; i < mDataSource4Cache.size(); i++) {
				BaseMyBoxBean bean = mDataSource4Cache.get(i);
				if (bean != null
						&& bean.getRemoteId()
								.equals(beanOld.getRemoteId())
						&& bean.getParentFolderRemoteId().equals(
								beanOld.getParentFolderRemoteId())) {
					contains = true;
					break;
				}
			}
		}
		return contains;
	}

	/**
	 * 从mDataSource4Cache缓存中取出当前目录下的数据,目录在前,文件在后
	 * 
	 * @param oldParentId
	 */
	private void filterDataByParentId(String oldParentId) {
		// 先清空显示列表,再获取数据
		if (mData4Show != null && mData4Show.size() > 0) {
			mData4Show.clear();
		}

		int i;
		// With an empty cache, mData4Show stays empty and refreshListView shows the empty-folder
		// message.
		if (mDataSource4Cache.size() != 0) {
			// 取出数据--目录
			for (i = 0; i < mDataSource4Cache.size(); i++) {
				BaseMyBoxBean bean = mDataSource4Cache.get(i);
				if (bean != null
						&& bean.getType().equals("folder")
						&& bean.getParentFolderRemoteId().equals(
								mCurrentParentId)) {
					mData4Show.add(bean);
				}
			}
			// 取出数据--文件
			for (i = 0; i < mDataSource4Cache.size(); i++) {
				BaseMyBoxBean bean = mDataSource4Cache.get(i);
				if (bean != null
						&& bean.getType().equals("file")
						&& bean.getParentFolderRemoteId().equals(
								mCurrentParentId)) {
					mData4Show.add(bean);
				}
			}
		}
	}

	/**
	 * 产生父目录的id,用于返回上一级目录
	 */
	private String generateCurrentParentId() {
		// 用上级的目录id-子目录的id形式记数
		String[] arr = mCurrentParentIdStr.split(SEPARATOR);
		// Example: "B------F1------F2" splits into B, F1 and F2, so the path becomes "B------F1"
		// and F1 is returned. "B------F1" splits into two parts, which resets both the path and
		// the current id to B and returns B.
		String s = "";
		if (arr.length > 1) {
			String newStr = mCurrentParentIdBundle;
			if (arr.length == 2) {
				// 去掉最后一个"------"后的字符串赋值给mCurrentParentIdStr
				mCurrentParentId = mCurrentParentIdBundle;
				mCurrentParentIdStr = mCurrentParentIdBundle;
			} else if (arr.length > 2) {
				for (int i = 1; i < arr.length - 1; i++) { // 从第1个元素开始拼接,去掉最后一个元素
					newStr += SEPARATOR + arr[i];
				}
				// 赋值给mCurrentParentIdStr
				mCurrentParentIdStr = newStr;
			}
			// The segment before the last is the parent being returned to.
			s = arr[arr.length - 2];
		} else {
			s = mCurrentParentIdBundle;
		}
		return s;
	}

	/**
	 * 产生父目录的名字,用于返回上一级目录
	 * 
	 * @return
	 */
	private String generateTitleName() {
		// Applies the same trimming to the title path. mCurrentParentTitleStr starts empty and
		// each load of a new folder appends SEPARATOR plus the title, so the string begins with the separator and
		// split yields an empty first segment. For example, "------T0------T1" splits into "",
		// "T0", "T1" and "T0" is returned.
		String[] arr = mCurrentParentTitleStr.split(SEPARATOR);
		String s = "";
		if (arr.length > 1) {
			String newStr = mCurrentParentTitleBundle;
			if (arr.length == 2) {
				mCurrentParentTitleStr = mCurrentParentTitleBundle;
			} else if (arr.length > 2) {
				for (int i = 1; i < arr.length - 1; i++) { // 从第1个元素开始拼接,去掉最后一个元素
					newStr += SEPARATOR + arr[i];
				}
				mCurrentParentTitleStr = newStr;
			}
			// As with ids, the segment before the last is the title returned, and the trimmed path
			// is rebuilt starting from the bundle title.
			s = arr[arr.length - 2];
		} else {
			s = mCurrentParentTitleBundle;
		}

		return s;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only RESULT_OK starts a copy, and it expects a "folderId" extra. A cancel leaves
		// mResaveBoxObj set until the next resave replaces it.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case RESAVE_RESULT:
				String parentFolderId = data.getExtras().getString("folderId");
				CommonUtils.log("i", "resave****", parentFolderId);
				new ResaveDataAsyncTask().execute(parentFolderId);
				break;
			default:
				break;
			}
		}
	}

	@Override
	protected void onDestroy() {
		mLastPosRemoteId = "-1";

		if (mData4Show != null) {
			mData4Show.clear();
			// Setting this list to null is what the fetch task checks in onPostExecute, so a
			// result arriving after destruction does not touch the views.
			mData4Show = null;
		}

		if (mDataSource4Cache != null) {
			mDataSource4Cache.clear();
			mDataSource4Cache = null;
		}

		if (mThumbnailRefreshRecevier != null) {
			unregisterReceiver(mThumbnailRefreshRecevier);
		}
		System.gc();

		super.onDestroy();
	}

	/**
	 * The background step only copies its three arguments and returns "success". onPostExecute
	 * closes the dialog, reads the URL from previewApi and passes it with the file id and the
	 * single-file JSON to PreviewFileWebViewActivity.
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
				Intent intent = new Intent(mContext,
						PreviewFileWebViewActivity.class);
				intent.putExtra("preview_url", url);
				intent.putExtra("file_id", fileId);
				intent.putExtra("mDiskType", 1);
				intent.putExtra("mCircleId", "");
				intent.putExtra("mFileSrcType", 1);
				intent.putExtra("preViewDataJson", dataJson);
				intent.putExtra("is_form", false);
				intent.putExtra("extra_id", "");
				startActivity(intent);
				CommonUtils.log("i", "GetPreviewUrlAsyncTask===>",
						"GetNewAppAsyncTask successed" + url);
			} else {
				Toast.makeText(mContext, result, Toast.LENGTH_SHORT).show();
				CommonUtils.log("i", "GetPreviewUrlAsyncTask===>",
						"GetNewAppAsyncTask failed");
			}

			super.onPostExecute(result);
		}

	}

	// 获取我接收的朋友的共享文件列表
	private class GetSharedSourceAsyncTask extends
			AsyncTask<String, String, String> {
		ReceivedApi mReceivedApi = new ReceivedApi();
		int userId = 0;
		String folderRemoteId = "";
		String title = "";
		int refreshType = 0;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... params) {
			// Arguments arrive as strings in order: user id, folder id, title and refresh type.
			// The two numbers are parsed back with Integer.valueOf, which throws on non-numeric
			// text.
			userId = Integer.valueOf(params[0]);
			folderRemoteId = params[1];
			title = params[2];
			refreshType = Integer.valueOf(params[3]);
			return mReceivedApi.getShareFs(userId, folderRemoteId, "-1", "-1");
		}

		@Override
		protected void onPostExecute(String result) {
			// Closes the shared dialog whether the fetch succeeded or failed.
			if (dialog != null) {
				dialog.closeDlg();
			}
			if (mData4Show == null) {
				return;
			}
			onLoad();
			if (result.equals("success")) {
				mLastPosRemoteId = "-1";
				// The owner id is adopted only on success and then stamped on every loaded item.
				mCurrentUserId = userId;
				// The paths grow only on a successful load, so a failed load leaves navigation
				// where it was. The id and title are appended only when the id differs from the
				// current folder (the title also on the first load), so refreshing the current
				// folder does not deepen either path.
				if (!title.equals("")) {
					if (!folderRemoteId.equals(mCurrentParentId)
							|| mCurrentParentTitleStr.equals("")) {
						mCurrentParentTitleStr += SEPARATOR + title;
					}
					mCurrentParentTitle = title;
					refreshTopView(title);
				}

				if (!folderRemoteId.equals(mCurrentParentId)) {
					mCurrentParentIdStr += SEPARATOR + folderRemoteId;
					mCurrentParentId = folderRemoteId;
				}

				List<BaseMyBoxBean> beans = mReceivedApi.getUsers();
				switch (refreshType) {
				// Types 0 and 2 replace the listing. Every item is tagged with this folder id and
				// the owner before it is shown and, if new, cached, so going back can find it by
				// parent id.
				case 0:
				case 2:
					if (mData4Show.size() > 0) {
						mData4Show.clear();
					}
					if (beans.size() > 0) {
						for (int i = 0; i < beans.size(); i++) {
							BaseMyBoxBean box = beans.get(i);
							if (box != null) {
								box.setParentFolderRemoteId(folderRemoteId);
								box.setOwnerId(mCurrentUserId);
								box.setOwnerName(mUserName);
								mData4Show.add(box);
								if (!isContainsObj(box)) {
									mDataSource4Cache.add(box);
								}
							}
						}
					}
					refreshListView();
					break;
				// Type 1 appends the fetched items after the current ones. It skips the whole
				// batch when its last item matches the last shown one, and it reads the last shown
				// item, so the listing must not be empty. No call in this class passes 1.
				case 1:
					if (beans.size() > 0) {
						BaseMyBoxBean beanNew = beans.get(beans.size() - 1);
						BaseMyBoxBean beanOld = mData4Show.get(mData4Show
								.size() - 1);
						if (beanNew != null
								&& beanOld != null
								&& beanNew.getRemoteId() == beanOld
										.getRemoteId()) {
						} else {
							for (int i = 0; i < beans.size(); i++) {
								BaseMyBoxBean box = beans.get(i);
								if (box != null) {
									box.setParentFolderRemoteId(folderRemoteId);
									box.setOwnerId(mCurrentUserId);
									box.setOwnerName(mUserName);
									mData4Show.add(box);
									if (!isContainsObj(box)) {
										mDataSource4Cache.add(box);
									}
								}
							}
							refreshListView();
						}
					}
					break;
				}

				// Requests thumbnails for the whole current listing after every successful load.
				loadThumbnail(mData4Show);
			} else {
				// Failures are handed to the tab host with the API's response code for user
				// messaging.
				TabMainActivity.mInstance.handleResultInfo(mContext, result,
						mReceivedApi.getResponseCode());
			}
			super.onPostExecute(result);
		}
	}

	/**
	 * Copies mResaveBoxObj into the chosen folder with "share_file" for files and "share_folder"
	 * for any other type. The field is read in the background, so it must be set before execute.
	 */
	private class ResaveDataAsyncTask extends AsyncTask<String, String, String> {
		WaitingDialog dlg = null;
		String parentFolderId = "";
		FcommonApi fcommonApi = new FcommonApi();

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			dlg = new WaitingDialog(mContext, "正在加载");
			dlg.showDlg();
		}

		@Override
		protected String doInBackground(String... params) {
			String ret = "";
			parentFolderId = params[0];
			if (mResaveBoxObj.getType().equals("file")) {
				ret = fcommonApi.copyFs("share_file",
						mResaveBoxObj.getRemoteId(), parentFolderId);
			} else {
				ret = fcommonApi.copyFs("share_folder",
						mResaveBoxObj.getRemoteId(), parentFolderId);
			}
			return ret;
		}

		@Override
		protected void onPostExecute(String result) {
			dlg.closeDlg();
			// Cleared whatever the result, so a failed copy needs a new pick from the options.
			mResaveBoxObj = null;
			if (result.equals("success")) {
				Toast.makeText(mContext, "转存成功", Toast.LENGTH_SHORT).show();
			} else {
				TabMainActivity.mInstance.handleResultInfo(mContext, result,
						fcommonApi.getResponseCode());
			}
			super.onPostExecute(result);
		}

	}

	/**
	 * Repaints the current list whenever a THUMBNAIL_FINISH broadcast arrives, so the adapter can
	 * show newly fetched thumbnails.
	 */
	public class ThumbnailRefreshRecevier extends BroadcastReceiver {

		public ThumbnailRefreshRecevier() {
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			if (mMainMyBoxAdapter != null) {
				mMainMyBoxAdapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Only file items whose file type is 1 become PhotoBeans, keyed by remote id and carrying
	 * extension, size and local path. They are handed to DownLoadThumbnailTask with download type
	 * 1, and no task starts when none qualify.
	 */
	private void loadThumbnail(List<BaseMyBoxBean> list) {
		List<PhotoBean> photos = new ArrayList<PhotoBean>();
		for (BaseMyBoxBean box : list) {
			if (box.getType().equals("file")) {
				FileBean fileBean = (FileBean) box;
				int fileType = fileBean.getFileType();
				if (fileType != 0) {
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
		}
		if (photos.size() > 0) {
			CommonUtils.log("i", "rrrrrrrrrrrrrrrrrrrrrrrrrrr", photos.size() + "");
			DownLoadThumbnailTask downLoadThumbnailTask = new DownLoadThumbnailTask();
			downLoadThumbnailTask.setDownType(1);
			downLoadThumbnailTask.execute(photos);
		}
	}
}
