/*
 * Browses the personal disk folder tree so a folder can be chosen as the destination.
 * GetBoxDataTask fetches one folder's listing through MyDiskApi. Results go into mData4Cache, a
 * flat cache of every visited level, and the entries under the current parent are copied into
 * mData4Show for the list. Tapping a folder fetches its children, while the activity's shared back
 * button climbs to the cached parent without a network call and finishes the activity at the root.
 * Every list refresh reports the current folder to the activity as space "0" with type 2.
 */
package com.lanvolia.android.zhiku.activity.common;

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
import com.lanvolia.android.zhiku.utils.DateUtil;
import com.lanvolia.android.zhiku.view.XListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

// 选择空间-个人云盘-Fragment
public class ChooseSpaceContentMineFragment extends Fragment implements XListView.IXListViewListener {

	/**
	 * Root parent id; pressing back here closes the activity.
	 */
	public static final String DEFAULT_PARENT_ID = "-1";
	
	private Context mContext;
	private XListView mOrgnizeSpaceItemLv;
	
	private ChooseSpaceListAdapter mSpaceListAdapter;
	
	// 父节点信息
	private Map<String, String> mParentInfoHm = new HashMap<String, String>();
	
	private Button mParentBackBtn;
	private LinearLayout mBottomOptionsLL;
	
	ChooseSpaceActivity mAct;

	// 网络请求
	private MyDiskApi mMyDiskApi = new MyDiskApi();

	/**
	 * Changes only after a successful fetch or a back step.
	 */
	private String mCurrentParentId = DEFAULT_PARENT_ID;

	// 显示在前台的数据
	private List<BaseMyBoxBean> mData4Show = new ArrayList<BaseMyBoxBean>();

	// 缓存数据
	private List<BaseMyBoxBean> mData4Cache = new ArrayList<BaseMyBoxBean>();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// With no container no view is built and no fetch starts.
		if (container == null) {
			return null;
		}
		LinearLayout llLayout = (LinearLayout) inflater.inflate(
				R.layout.act_choosespace_content, container,
				false);
		mContext = container.getContext();
		mAct = (ChooseSpaceActivity) getActivity();

		this.mOrgnizeSpaceItemLv = (XListView) llLayout.findViewById(R.id.spacelist_mlv);
		this.mOrgnizeSpaceItemLv.setOnItemClickListener(onItemClick);
		this.mOrgnizeSpaceItemLv.setPullLoadEnable(false);
		// Pulling is turned off; the onRefresh and onLoadMore callbacks below are empty.
		this.mOrgnizeSpaceItemLv.setPullRefreshEnable(false);
		this.mOrgnizeSpaceItemLv.setXListViewListener(this);
		
		// Both views belong to the activity layout and are shared with the other tabs, so
		// resetBackView rebinds the back listener when this page is selected.
		this.mParentBackBtn = (Button) this.mAct.findViewById(R.id.act_topbar_back_btn);
		this.mBottomOptionsLL = (LinearLayout) this.mAct.findViewById(R.id.act_choosespace_options_ll);

		// Initial load: refresh type 0, root parent, empty folder name.
		new GetBoxDataTask().execute("0", this.mCurrentParentId, "");
		return llLayout;

	}

	
	/**
	 * Sets matching entries to null instead of removing them, which keeps indices fixed during the
	 * loop; every reader of the cache skips nulls.
	 */
	private void clearCacheData() {
		if(this.mData4Cache != null && this.mData4Cache.size() > 0) {
			for(int i=0; i<this.mData4Cache.size(); i++) {
				BaseMyBoxBean bean = this.mData4Cache.get(i);
				if(null != bean && bean.getParentFolderRemoteId().equals(this.mCurrentParentId)) {
					this.mData4Cache.set(i, null);
				}
			}
		}
	}
	
	// 判断缓存列表中是否已经包含了此项（名字和父目录都相同）
	private boolean isContainsObj(BaseMyBoxBean beanOld) {
		if(this.mData4Cache != null && this.mData4Cache.size() > 0) {
			for(int i=0; i<this.mData4Cache.size(); i++) {
				BaseMyBoxBean beanNew = this.mData4Cache.get(i);
				if(null != beanNew) {
					if(beanNew.getName().equals(beanOld.getName()) && 
							beanNew.getParentFolderRemoteId().equals(beanOld.getParentFolderRemoteId())) {
						return true;
					} 
				}
			}
		}
		return false;
	}
	
	// 点了返回按钮后获取父节点ID
	private String getParentFolderId() {
		// Finds the cached folder whose remote id is the current parent and returns its parent,
		// e.g. current "42" with cached folder 42 under "7" gives "7". Falls back to the root "-1"
		// when it is not cached.
		for(int i=0; i<this.mData4Cache.size(); i++) {
			BaseMyBoxBean bean = this.mData4Cache.get(i);
			if(null != bean) {
				if(bean.getType().equals("folder")) {
					if(bean.getRemoteId().equals(this.mCurrentParentId)) {
						return bean.getParentFolderRemoteId();
					}
				}
			}
		}
		
		return "-1";
	}
		
	
	// 停止刷新，并更新其时间
	private void onLoad() {
		this.mOrgnizeSpaceItemLv.stopRefresh();
		this.mOrgnizeSpaceItemLv.stopLoadMore();
		this.mOrgnizeSpaceItemLv.setRefreshTime(DateUtil.getCurrentDate());
	}

	/**
	 * Rebuilds the visible list from cached entries whose parent is the current folder.
	 */
	private void filterDataByParentId() {
		if (null != this.mData4Show && this.mData4Show.size() > 0) {
			this.mData4Show.clear();
		}
		
		if (this.mData4Cache.size() == 0) {
			return;
		}
		// 过滤出显示数据
		for (int i = 0; i < this.mData4Cache.size(); i++) {
			BaseMyBoxBean boxBean = this.mData4Cache.get(i);
			if (null != boxBean) {
				if (boxBean.getParentFolderRemoteId().equals(this.mCurrentParentId)) {
					this.mData4Show.add(boxBean);
				}
			}
		}
	}

	private void refreshListView() {
		mAct.setSpaceInfo("0", this.mCurrentParentId, 2);
		mBottomOptionsLL.setVisibility(View.VISIBLE);
		// A new adapter over mData4Show is created on each refresh.
		this.mSpaceListAdapter = new ChooseSpaceListAdapter(this.mContext, null, this.mData4Show, false);
		this.mOrgnizeSpaceItemLv.setAdapter(this.mSpaceListAdapter); 
	}

	private AdapterView.OnItemClickListener onItemClick = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {

			BaseMyBoxBean bean = mData4Show.get(arg2 - 1); // position减1对应数据下标
			// Taps on files are ignored; only folders navigate.
			if (!bean.getType().equals("file")) {
				if (bean.getType().equals("folder")) {
					FolderBean folderBean = (FolderBean) bean;
					new GetBoxDataTask().execute("0", folderBean.getRemoteId(), folderBean.getName());
				} 
			}
		}

	};

	// 载入网络数据
	private class GetBoxDataTask extends AsyncTask<String, String, String> {
		/**
		 * Only types 0 and 2 rebuild the lists; any other value leaves them unchanged.
		 */
		int refreshType = 0; // 刷新类型
		String parentId = "";
		private WaitingDialog dialog = null;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			this.dialog = new WaitingDialog(mContext, "正在加载");
			this.dialog.showDlg();
		}

		/**
		 * 参数：刷新类型, 父目录id, 目录名字
		 */
		@Override
		protected String doInBackground(String... params) {
			// The first parameter must parse as an integer.
			this.refreshType = Integer.valueOf(params[0]);
			this.parentId = params[1];

			return mMyDiskApi.getMyDiskFSList(this.parentId, "-1");
		}

		@Override
		protected void onPostExecute(String result) {

			// Indicators and the dialog close before the result is checked, so they also clear on
			// failure.
			onLoad();
			if (null != this.dialog) {
				this.dialog.closeDlg();
			}

			if (result.equals("success")) {
				// 更新当前父节点id
				mCurrentParentId = this.parentId;
				List<BaseMyBoxBean> list = mMyDiskApi.getFileList();

				switch (this.refreshType) {
				case 0:
				case 2:
					// 清楚前台显示内容
					if (null != mData4Show && mData4Show.size() > 0) {
						mData4Show.clear();
					}
					
					// 清除父节点的缓存信息
					clearCacheData();
					
					// 重新加入新数据到两个列表
					if (list.size() > 0) {
						for (int i = 0; i < list.size(); i++) {
							// Each sync folder is inserted at index 0, so several of them end up
							// in reverse of server order, e.g. sync A then sync B gives B, A, then
							// the rest.
							if(list.get(i).isSyncFolder().equals("1")) {
								// 同步文件夹放在最前面
								mData4Show.add(0, list.get(i));
								mData4Cache.add(0, list.get(i));
							} else {
								mData4Show.add(list.get(i));
								mData4Cache.add(list.get(i));
							}
						}
					} 
					
					// 刷新ListView
					refreshListView();
					break;
				default:
					break;
				}
			} else {
				// Non-success results go to the main activity instance together with the API
				// response code.
				TabMainActivity.mInstance.handleResultInfo(mContext, result, mMyDiskApi.getResponseCode());
			}
			super.onPostExecute(result);
		}
	}
	
	
	public void resetBackView() {
		// Called by the activity when this page becomes selected.
		mBottomOptionsLL.setVisibility(View.VISIBLE);
		this.mParentBackBtn.setOnClickListener(onClick);
		refreshListView();
	}
	
	// 点击返回按钮，回滚上一个节点
	private View.OnClickListener onClick = new View.OnClickListener() {

		@Override
		public void onClick(View arg0) {
			switch (arg0.getId()) {
			case R.id.act_topbar_back_btn:
				if(mCurrentParentId.equals(DEFAULT_PARENT_ID)) {
					// Finishing without setResult leaves the result as RESULT_CANCELED.
					getActivity().finish();
				} else {
					// 后退一层-->需要清除当前父目录的缓存信息
					mParentInfoHm.remove(mCurrentParentId);
					// 回到父目录
					mCurrentParentId = getParentFolderId();

					// Going back uses only the cache, with no network request.
					filterDataByParentId();
					refreshListView();
				 }
				break;
			default :
				break;
			}
		}
	};
	
	@Override
	public void onDestroy() {
		// Both lists are emptied when the fragment is destroyed.
		this.mData4Show.clear();
		this.mData4Cache.clear();
		System.gc();
		super.onDestroy();
	}

	@Override
	public void onRefresh() {
	}


	@Override
	public void onLoadMore() {
	}

}
