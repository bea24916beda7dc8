/*
 * Lets the user browse one circle's folder tree and tick files, then returns the ticked files as a
 * JSON string in the result intent. Opening a folder runs GetSpaceFileListAsyncTask, which
 * replaces mData4Show, adds unseen items to mData4Cache and pushes the folder onto two
 * SEPARATOR-joined history strings, one of ids and one of names. The back button pops both
 * histories and rebuilds mData4Show from mData4Cache without a network request. Ticks live in
 * mDataSelected, a map this activity shares with the list adapter and keys by remote id. A
 * thumbnail broadcast only redraws the list.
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

import com.lanvolia.android.zhiku.AppContextData;
import com.lanvolia.android.zhiku.R;
import com.lanvolia.android.zhiku.activity.BaseActivity;
import com.lanvolia.android.zhiku.activity.TabMainActivity;
import com.lanvolia.android.zhiku.api.CircleApi;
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

/**
 * 公共选择文件界面
 */
public class ChooseSpaceFileCommonActivity extends BaseActivity implements
		XListView.IXListViewListener {

	/** 常量 **/
	private final String SEPARATOR = "------"; // 分隔符

	private Button mTopBackBtn;
	private Button mSubmitBtn;
	private TextView mTitleTv;
	private XListView mBoxDataLv;

	private Context mContext;

	private String mCurrentParentId = "0"; // 文件or文件夹的父目录ID
	private String mCurrentParentIdStr = "0"; // 记录这次进入文件夹树的历史,格式:("0"+SEPARATOR+"12345")
	private String mCurrentParentTitle = ""; // 同上mCurrentParentIdStr，只是这里是记录相应树中相应节点的文件夹名

	private String mCircleTitleBundle = ""; // 最外层树的title
	private String mCircleIdBundle = ""; // 最外层树的文件夹ID

	private AppContextData mAppContextData;

	// Http
	private CircleApi mCircleApi = new CircleApi();

	/**
	 * Built in setViews over the same mData4Show list and mDataSelected map, so any change to them
	 * here appears once notifyDataSetChanged is called.
	 */
	private ChooseSpaceFileCommonListAdapter mChooseFileListAdapter = null;

	private List<BaseMyBoxBean> mData4Show = new ArrayList<BaseMyBoxBean>(); // 展示的数据
	/**
	 * Holds every item fetched from any folder, deduplicated by name plus parent id through
	 * isContainsObj, so the back button can filter it by parent id instead of refetching.
	 */
	private List<BaseMyBoxBean> mData4Cache = new ArrayList<BaseMyBoxBean>(); // 加载过的数据(只是从网络拿到的数据)
	/**
	 * Written both by row clicks here and by the adapter's checkbox listener, and serialized on
	 * submit.
	 */
	private Map<String, BaseMyBoxBean> mDataSelected = new HashMap<String, BaseMyBoxBean>(); // 选择的数据

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE); // 去掉非默认Title
		setContentView(R.layout.act_choosefile);
		mContext = this;
		mAppContextData = AppContextData.getInstance();
		// Registered for the "THUMBNAIL_FINISH" action and unregistered in onDestroy.
		if (mThumbnailRefreshRecevier == null) {
			IntentFilter filter = new IntentFilter("THUMBNAIL_FINISH");
			mThumbnailRefreshRecevier = new ThumbnailRefreshRecevier();
			mContext.registerReceiver(mThumbnailRefreshRecevier, filter);
		}

		initData();
		findViews();
		setViews();

		// Loads the root with refresh type 0, parent "-1" and an empty name, so onPostExecute
		// neither extends the history strings nor changes the title.
		new GetSpaceFileListAsyncTask().execute(new String[] { "0", "-1", "" });
	}

	private void initData() {
		Intent intent = getIntent();
		mCircleTitleBundle = intent.getStringExtra("mCircleTitleBundle");
		mCircleIdBundle = intent.getStringExtra("mCircleIdBundle");
	}

	private void findViews() {
		mTopBackBtn = (Button) findViewById(R.id.act_common_topbar_back_btn);
		mSubmitBtn = (Button) findViewById(R.id.act_bottombar_submit_btn);
		mTitleTv = (TextView) findViewById(R.id.act_common_topbar_title_tv);
		mBoxDataLv = (XListView) findViewById(R.id.act_choose_file_lv);
	}

	private void setViews() {
		mTopBackBtn.setOnClickListener(onClick);
		mSubmitBtn.setOnClickListener(onClick);
		mTitleTv.setText(mCircleTitleBundle);
		mTitleTv.setOnClickListener(onClick);

		mBoxDataLv.setPullLoadEnable(false);
		mBoxDataLv.setPullRefreshEnable(false);
		mBoxDataLv.setOnItemClickListener(onItemClick);
		mBoxDataLv.setXListViewListener(this);

		// Both flags are false: the adapter reads thumbnails under the "2_" key prefix that
		// loadThumbnail's photo type matches, and shows checkboxes on folders unless they are sync
		// folders.
		mChooseFileListAdapter = new ChooseSpaceFileCommonListAdapter(mContext,
				mData4Show, mDataSelected, false, false);
		mBoxDataLv.setAdapter(mChooseFileListAdapter);
	}

	/**
	 * Called after every fetch, successful or not, to stop the list's refresh and load-more
	 * indicators and stamp the refresh time.
	 */
	private void onLoad() {
		mBoxDataLv.stopRefresh();
		mBoxDataLv.stopLoadMore();
		mBoxDataLv.setRefreshTime(DateUtil.getCurrentDate());
	}

	@Override
	public void onRefresh() {
		// Reloads the current folder with an empty name and its own id, so onPostExecute neither
		// grows the histories nor retitles; at the root it uses "-1", as onCreate does.
		if (mCurrentParentId.equals("0")) {
			new GetSpaceFileListAsyncTask()
					.execute(new String[] { "0", "-1", "" });
		} else {
			new GetSpaceFileListAsyncTask().execute(new String[] { "0",
					mCurrentParentId, "" });
		}
	}

	@Override
	public void onLoadMore() {
	}

	private View.OnClickListener onClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.act_common_topbar_back_btn: {
				// At the root the back button closes the screen. Otherwise the parent id must be
				// computed first, because filterDataByParentId filters on the mCurrentParentId
				// field just assigned.
				if (mCurrentParentId.equals("0")) {
					finish();
				} else {
					mCurrentParentId = generateCurrentParentId(); // 先计算当前的父目录ID
					filterDataByParentId(mCurrentParentId);
					String titleName = generateTitleName();
					refreshTopView(titleName); // 然后刷新title
					refreshListView(); // 最后刷新列表
				}
			}
				break;
			case R.id.act_bottombar_submit_btn: {
				// Serializes every ticked item and hands it back through the launching intent with
				// RESULT_OK.
				FcommonJson json = new FcommonJson();
				String jsonStr = json.generateChooseFileStr(mDataSelected);
				CommonUtils.log("i", "########", jsonStr);
				Intent intent = getIntent();
				intent.putExtra("jsonStr", jsonStr);
				setResult(RESULT_OK, intent);
				finish();
			}
				break;
			default:
				break;
			}
		}
	};

	private AdapterView.OnItemClickListener onItemClick = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// Row positions are offset by one, so the row at position 1 maps to mData4Show index
			// 0.
			BaseMyBoxBean bean = mData4Show.get(position - 1);
			if (bean.getType().equals("file")) {
				// 点击的是文件,则选择上或取消选择上
				if (mDataSelected.containsKey(bean.getRemoteId())) {
					mDataSelected.remove(bean.getRemoteId());
				} else {
					mDataSelected.put(bean.getRemoteId(), bean);
				}
				mChooseFileListAdapter.notifyDataSetChanged();
			} else if (bean.getType().equals("folder")) {
				// 点击的是文件夹,展开之
				FolderBean folderBean = (FolderBean) bean;
				// Folders are fetched with refresh type 0, so the list is replaced by the folder's
				// contents and the name goes onto the title history.
				new GetSpaceFileListAsyncTask()
						.execute(new String[] { "0", folderBean
								.getRemoteId(), folderBean.getName() });
			}
		};
	};

	/**
	 * 处理获取文件列表
	 * <br>
	 * 第一个参数为刷新类型: 0或2:重载列表 1:在列表尾部追加数据
	 */
	private class GetSpaceFileListAsyncTask extends
			AsyncTask<String, String, String> {
		WaitingDialog dlg = null;
		int refreshType = 0;
		String parentId = "";
		String orgName = "";

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			dlg = new WaitingDialog(mContext, "正在加载");
			dlg.showDlg();
		}

		@Override
		protected String doInBackground(String... params) {
			// params holds the refresh type (0 or 2 replace, 1 append), the parent folder id ("-1"
			// for the root) and the folder name (empty for none).
			refreshType = Integer.valueOf(params[0]); // 刷新类型
			parentId = params[1];
			orgName = params[2];

			// Returns only a status string; the items themselves are read later from
			// mCircleApi.getFileList() in onPostExecute.
			return mCircleApi.getFsInFolder(mCircleIdBundle, parentId, 1, "-1");
		}

		@Override
		protected void onPostExecute(String result) {
			dlg.closeDlg();
			onLoad();
			// Any status other than "success" is handed to TabMainActivity along with the HTTP
			// response code.
			if (result.equals("success")) {
				/** 如果是根目录的话,不需要标记 **/
				if (orgName.equals("")) {
					// 根目录的标记
				} else {
					// Entering folder "A" from the root turns "" into "------A", which
					// generateTitleName later pops.
					mCurrentParentTitle += SEPARATOR + orgName;
					refreshTopView(orgName);
				}

				/** 如果是根目录的话,不需要再标记 **/
				if (parentId.equals("-1")
						|| parentId.equals(mCurrentParentId)) {
					// 根目录的标记
				} else {
					// For example, opening folder 12 from the root turns "0" into "0------12" and
					// makes 12 the current parent.
					mCurrentParentIdStr += SEPARATOR + parentId; // 存储历史
					mCurrentParentId = parentId; // 当前父目录ID
				}

				List<BaseMyBoxBean> beans = mCircleApi.getFileList();
				switch (refreshType) {
				case 0:
				case 2:
					// Refresh types 0 and 2 replace the shown list with the new page.
					if (mData4Show.size() > 0) {
						mData4Show.clear();
					}

					if (beans.size() > 0) {
						for (int i = 0; i < beans.size(); i++) {
							// 显示
							mData4Show.add(beans.get(i));

							// 缓存
							if (!isContainsObj(beans.get(i))) {
								// Only unseen name and parent-id pairs are cached, so the first
								// copy fetched is kept.
								mData4Cache.add(beans.get(i));
							}
						}

						// 下载缩略图
						loadThumbnail(mData4Show);
					}
					refreshListView();
					break;

				case 1: // 在列表尾部追加数据
					if (beans.size() > 0) {
						// Append is skipped when the new page ends with the same remote id as the
						// shown list. This requires mData4Show to hold at least one item, since
						// its last element is read.
						BaseMyBoxBean beanNew = beans.get(beans.size() - 1);
						BaseMyBoxBean beanOld = mData4Show
								.get(mData4Show.size() - 1);
						if (beanNew == null
								|| beanOld == null
								|| !beanNew.getRemoteId().equals(
										beanOld.getRemoteId())) {
							for (int i = 0; i < beans.size(); i++) {
								// 显示
								mData4Show.add(beans.get(i));

								// 缓存
								if (!isContainsObj(beans.get(i))) {
									mData4Cache.add(beans.get(i));
								}
							}

							// 下载缩略图
							loadThumbnail(mData4Show);

							refreshListView();
						}
					}
					break;
				default:
					break;
				}
			} else {
				TabMainActivity.mInstance.handleResultInfo(mContext, result,
						mCircleApi.getResponseCode());
			}
			super.onPostExecute(result);
		}
	}

	/** 缩略图下载完成时刷新列表 **/
	private ThumbnailRefreshRecevier mThumbnailRefreshRecevier = null;

	/**
	 * Redraws rows so the adapter can pick up thumbnails that have just been stored.
	 */
	public class ThumbnailRefreshRecevier extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (mChooseFileListAdapter != null) {
				mChooseFileListAdapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * 通过父目录ID生成当前需要展示的文件or文件夹
	 */
	private void filterDataByParentId(String oldParentId) {
		// Clears the shown list and rebuilds it from the cache. An empty cache leaves it empty,
		// and a parent of "-1" is treated as the root "0".
		if (mData4Show != null && mData4Show.size() > 0)
			mData4Show.clear();
		if (mData4Cache.size() == 0)
			return;

		if (oldParentId.equals("-1")) { // 到根目录则是0
			mCurrentParentId = "0";
		}
		for (int i = 0; i < mData4Cache.size(); i++) {
			BaseMyBoxBean bean = mData4Cache.get(i);
			if (bean == null)
				continue;
			if (bean.getParentFolderRemoteId().equals(mCurrentParentId)) {
				mData4Show.add(bean);
			}
		}
	}

	/**
	 * 通过mCurrentParentIdStr生成当前的父目录ID
	 */
	private String generateCurrentParentId() {
		// Pops the last id off mCurrentParentIdStr and returns the one before it.
		// "0------12------34" becomes "0------12" and returns "12"; "0------12" resets to "0" and
		// returns "0"; a bare "0" returns "0" unchanged.
		String parentId = "0";
		String[] arr = mCurrentParentIdStr.split(SEPARATOR);
		if (arr.length > 1) {
			if (arr.length == 2) {
				mCurrentParentId = "0";
				mCurrentParentIdStr = "0";
			} else if (arr.length > 2) {
				String newStr = "0";
				for (int i = 1; i < arr.length - 1; i++) {
					newStr += SEPARATOR + arr[i];
				}
				mCurrentParentIdStr = newStr;
			}
			parentId = arr[arr.length - 2];
		}
		return parentId;
	}

	/**
	 * 通过mCurrentParentTitle来拼接当前的title名字
	 */
	private String generateTitleName() {
		// Pops the last folder name the same way. "------A------B" splits into ["", "A", "B"],
		// leaving the circle title plus "------A" and returning "A"; with only "------A" it
		// returns "", which refreshTopView shows as the circle title.
		String parentTitleName = mCircleTitleBundle;
		String[] arr = mCurrentParentTitle.split(SEPARATOR);
		if (arr.length > 1) {
			if (arr.length == 2) {
				mCurrentParentTitle = mCircleTitleBundle;
			} else if (arr.length > 2) {
				String newStr = mCircleTitleBundle;
				for (int i = 1; i < arr.length - 1; i++) {
					newStr += SEPARATOR + arr[i];
				}
				mCurrentParentTitle = newStr;
			}
			parentTitleName = arr[arr.length - 2];
		}

		return parentTitleName;
	}

	/**
	 * 判断对象是否在mData4Cache中存在(名字与父目录ID都相同)
	 */
	private boolean isContainsObj(BaseMyBoxBean beanOld) {
		// Matches on name and parent id, not on remote id, so a refetched item with the same name
		// in the same folder counts as already cached.
		if (mData4Cache == null || mData4Cache.size() <= 0)
			return false;
		for (int i = 0; i < mData4Cache.size(); i++) {
			BaseMyBoxBean bean = mData4Cache.get(i);
			if (bean == null)
				continue;
			if (bean.getName().equals(beanOld.getName())
					&& bean.getParentFolderRemoteId().equals(
							beanOld.getParentFolderRemoteId()))
				return true;
		}
		return false;
	}

	private void refreshListView() {
		if (mChooseFileListAdapter != null)
			mChooseFileListAdapter.notifyDataSetChanged();
	}

	private void refreshTopView(String titleName) {
		// An empty name falls back to the circle title, which happens when popping back to the
		// first level.
		if (titleName.equals("")) {
			mTitleTv.setText(mCircleTitleBundle);
		} else
			mTitleTv.setText(titleName);
	}

	/**
	 * 下载缩略图
	 */
	private void loadThumbnail(List<BaseMyBoxBean> list) {
		// Only files of type 1 (images) are queued, with photo type 2 and the remote id as id and
		// key. The adapter later reads them from DownLoadThumbnailTask.mFileBitmap under "2_" plus
		// the remote id.
		List<PhotoBean> photos = new ArrayList<PhotoBean>();
		for (BaseMyBoxBean boxBean : list) {
			if (!boxBean.getType().equals("file"))
				continue;
			FileBean fileBean = (FileBean) boxBean;
			int fileType = fileBean.getFileType();
			if (fileType == 1) { // 图片
				CommonUtils.log("i", "fileType == FileBean.FILE_IMAGE_TYPE",
						"################");
				PhotoBean photoBean = new PhotoBean();
				photoBean.setPhotoType(2);
				photoBean.setPhotoId(fileBean.getRemoteId());
				photoBean.setKey(fileBean.getRemoteId());
				photoBean.setExtType(fileBean.getExtType());
				photoBean.setSize(fileBean.getSize());
				photoBean.setObj(fileBean.getLocalPath()); // 图片的地址
				photos.add(photoBean);
			}
		}
		if (photos.size() > 0) {
			CommonUtils.log("i", "rrrrrrrrrrrrrrrrrrrrrrrrrrr", photos.size()
					+ "");
			DownLoadThumbnailTask downLoadThumbnailTask = new DownLoadThumbnailTask();
			downLoadThumbnailTask.setDownType(2); // 缩略图下载线程
			downLoadThumbnailTask.execute(photos);
		}
	}

	@Override
	public void onDestroy() {
		// Empties both lists and removes the receiver that onCreate registered before the activity
		// is destroyed.
		mData4Show.clear();
		mData4Cache.clear();
		if (mThumbnailRefreshRecevier != null) {
			mContext.unregisterReceiver(mThumbnailRefreshRecevier);
		}
		System.gc();
		super.onDestroy();
	}
}
