/*
 * Lets the user pick a circle and then walk down its folder tree, telling the host
 * ChooseSpaceActivity which circle and folder are selected. resetBackView starts things: it
 * registers a receiver for the photo broadcast and runs GetOrgnizeSpaceListAsyncTask to fill the
 * circle list. Tapping a circle or folder runs GetSpaceFileListAsyncTask, which stores the results
 * in mBoxData4Show and mBoxData4Cache and extends the comma-separated id path. The back button
 * pops that path and refilters the cache without a network call. isCircleFlag, mCurrentParentId
 * and mCurrentParentIdStr are shared by all these paths, and resetBackView must run after
 * onCreateView has set mContext, mAct and the views.
 */
package com.lanvolia.android.zhiku.activity.common;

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
import android.widget.Button;
import android.widget.LinearLayout;

import com.lanvolia.android.zhiku.R;
import com.lanvolia.android.zhiku.activity.TabMainActivity;
import com.lanvolia.android.zhiku.api.CircleApi;
import com.lanvolia.android.zhiku.dialog.WaitingDialog;
import com.lanvolia.android.zhiku.model.BaseMyBoxBean;
import com.lanvolia.android.zhiku.model.CircleBean;
import com.lanvolia.android.zhiku.model.FolderBean;
import com.lanvolia.android.zhiku.model.PhotoBean;
import com.lanvolia.android.zhiku.threads.ZKDownLoadPhotoTask;
import com.lanvolia.android.zhiku.utils.CommonUtils;
import com.lanvolia.android.zhiku.utils.DateUtil;
import com.lanvolia.android.zhiku.view.XListView;

import java.util.ArrayList;
import java.util.List;

public class ChooseSpaceContentPrjFragment extends Fragment implements  XListView.IXListViewListener {
	
	private Context mContext;
	
	private XListView mOrgnizeSpaceItemLv;
	
	/** 列表分配器 */
	private ChooseSpaceListAdapter mSpaceListAdapter;
	
	/**
	 * The first resetBackView registers the receiver and fetches circles, and later calls only
	 * redraw the current list.
	 */
	private Boolean mHaveLoaded = false;
	
	/** 网络接口 */
	private CircleApi mCircleApi = new CircleApi();
	
	/** 当前圈子数据源*/
	private List<CircleBean> mCircleData4Show = new ArrayList<CircleBean>();
	
	/** 当前(或某个)文件柜数据源*/
	private List<BaseMyBoxBean> mBoxData4Show = new ArrayList<BaseMyBoxBean>();

	/** 执行刷新或分页时，防止数据重复加载；保存不同父文件夹各自的数据 */
	private List<BaseMyBoxBean> mBoxData4Cache = new ArrayList<BaseMyBoxBean>();
	

	/** 记录当前选中的圈子或文件夹的ID */
	private String mCurrentParentId = "0";
	/**
	 * Comma-separated path of parent ids that starts at "0", for example "0,c7,f2".
	 * GetSpaceFileListAsyncTask appends to it and generateCurrentParentId trims it.
	 */
	private String mCurrentParentIdStr = "0";
	/**
	 * Comma-separated folder names, built by appending ",name", so after two folders it reads
	 * ",A,B". The empty first element is replaced by the circle title in generateTitleName.
	 */
	private String mCurrentParentTitle = "";

	/** 当前圈子的名称 */
	private String mCircleTitleBundle = "";
	/** 当前选中的圈子ID */
	private String mCircleIdBundle = "";
	
	/** 标示选择项为圈子或文件夹 */
	private boolean isCircleFlag = true;
	
	/** 顶部横幅栏的返回按钮 */
	private Button mParentBackBtn;
	private LinearLayout mBottomOptionsLL;
	
	/**
	 * Set in onCreateView and used both for activity-level views and for reporting the selection
	 * through setSpaceInfo.
	 */
	ChooseSpaceActivity mAct;
	
	/** 广播接收器，照片下载后刷新列表 */
	private PhotoRefreshRecevier mPhotoRefreshRecevier = null;
	
	/** 返回当循文件列表的父文件目录 */
	private View.OnClickListener onClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// In circle mode back closes the activity. At a circle's top level (the parent id
			// equals the circle id) it returns to the circle list without refetching. Deeper down
			// it pops one level and rebuilds the list from the cache.
			if (isCircleFlag) {
				getActivity().finish();
			} else {

					if (mCurrentParentId.equals(mCircleIdBundle)) {
						isCircleFlag = true;
						refreshListView();
					} else {
						// generateCurrentParentId also trims mCurrentParentIdStr. Its return value
						// then becomes the parent used for filtering.
						mCurrentParentId = generateCurrentParentId();
						// 从缓存根据新的父节点，筛选数据显示；
						filterDataByParentId(mCurrentParentId);
						refreshListView();
					}
			}

		}
	};

	private AdapterView.OnItemClickListener onItemClick = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> arg0, View v, int position,
				long flag) {
			// 如果是选择圈子列表，点击后表示选中的是圈子，需要重新获取一级文件列表
			if (isCircleFlag) {
					// The list positions are one ahead of the data index, so row 1 maps to element
					// 0.
					mCircleTitleBundle = mCircleData4Show.get(position - 1).getName();
					mCircleIdBundle = mCircleData4Show.get(position - 1).getRemoteId();
					// The arguments are refresh type 0 (replace), parent "-1" for the circle's top
					// level, and an empty name so the title path is not extended.
					new GetSpaceFileListAsyncTask().execute(new String[] { "0",
							"-1", "" });
			} else {
				// 文件夹不为空的情况
				if (mBoxData4Show != null && mBoxData4Show.size() > 0) {
						// In folder mode each shown item is cast to FolderBean. Its id and name
						// become the next request's parent and title entry.
						FolderBean folderBean = (FolderBean) mBoxData4Show
								.get(position - 1);
						new GetSpaceFileListAsyncTask().execute(new String[] {
								"0", folderBean.getRemoteId(),
								folderBean.getName() });
				}
			}

		}
	};
	
	

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = null;
		// With no container no view is created, and the list, button and options fields stay
		// unset.
		if (container == null) {
			return null;
		} else {
			
			v = (LinearLayout) inflater.inflate(R.layout.act_choosespace_content,
					container, false);
		    mContext = container.getContext();
		    mAct = (ChooseSpaceActivity)ChooseSpaceContentPrjFragment.this.getActivity();
			mOrgnizeSpaceItemLv = (XListView) v
					.findViewById(R.id.spacelist_mlv);
			mOrgnizeSpaceItemLv.setOnItemClickListener(onItemClick);
			// Both pull gestures are disabled, so the empty onRefresh and onLoadMore are never
			// needed. Every task call shown passes refresh type "0".
			mOrgnizeSpaceItemLv.setPullLoadEnable(false);
			mOrgnizeSpaceItemLv.setPullRefreshEnable(false);
			mOrgnizeSpaceItemLv.setXListViewListener(this);
			// The back button and the options bar live in the activity layout, not in this
			// fragment's view.
			mParentBackBtn  = (Button) mAct.findViewById(R.id.act_topbar_back_btn);
			mBottomOptionsLL = (LinearLayout) mAct.findViewById(R.id.act_choosespace_options_ll);
			
		}
		return v;
	}
	
	/**
	 * Runs after each task finishes to reset the list's pull header and footer and to stamp the
	 * refresh time.
	 */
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
	 * 根据ParentId清除当前目录下的数据，以便于更新
	 */
	private void clearCacheData(){
		// Parent "0" or "-1" drops the whole cache. For any other parent, entries under the
		// current parent are set to null in place instead of removed, which keeps the loop indices
		// valid. The filter and duplicate checks skip those nulls.
		if (mBoxData4Cache.size() > 0) {
			CommonUtils.log("i", "====>mCurrentParentId", mCurrentParentId);
			if(mCurrentParentId.equals("0") || mCurrentParentId.equals("-1")){
				// 刷新第一级别的根节点文件夹列表
				mBoxData4Cache.clear();
			}else{
				for (int i = 0; i < mBoxData4Cache.size(); i++) {
					BaseMyBoxBean box = mBoxData4Cache.get(i);
					
					if (box != null) {
						if (box.getParentFolderRemoteId().equals(mCurrentParentId)) {
							
								mBoxData4Cache.set(i, null);
								CommonUtils.log("i", "====>mCurrentParentId",
										mCurrentParentId);
						}
					}
				}
			}
		}
			
	}
	
	private void refreshListView() {
		CommonUtils.log("i", "Fragment=>refreshListView", "isCircleFlag==》##"
				+ isCircleFlag);

		// A new adapter is built on every call. Circle mode passes only the circle list and hides
		// the bottom options.
		if (isCircleFlag) {
			mBottomOptionsLL.setVisibility(View.GONE);
			mSpaceListAdapter = new ChooseSpaceListAdapter(mContext, mCircleData4Show, null, isCircleFlag);
		}else{
			CommonUtils.log("i", "Fragment=>refreshListView", mCircleIdBundle + "##" + mCurrentParentId);
			// At the circle's top level the activity is told folder "0". Otherwise it gets the
			// current folder id.
			if(mCurrentParentId.equals(mCircleIdBundle)){
				mAct.setSpaceInfo(mCircleIdBundle, "0", 1);
			}else{
				mAct.setSpaceInfo(mCircleIdBundle, mCurrentParentId, 1);
			}
			mBottomOptionsLL.setVisibility(View.VISIBLE);
			mSpaceListAdapter  = new ChooseSpaceListAdapter(mContext, null, mBoxData4Show, isCircleFlag);
		}

		mOrgnizeSpaceItemLv.setAdapter(mSpaceListAdapter);

	}
	
	/**
	 * The argument is only checked for "-1", which maps the current parent to "0". The filter
	 * itself matches cached items against the field mCurrentParentId. An empty cache leaves the
	 * shown list empty.
	 */
	private void filterDataByParentId(String oldParentId){
		
		if (mBoxData4Show != null && mBoxData4Show.size() > 0){
			mBoxData4Show.clear();
		}
		if (mBoxData4Cache.size() != 0) {
			CommonUtils.log("i", "Fragment=>filterDataByParentId",
					"mCurrentParentId==》##" + mCurrentParentId);
			if(oldParentId.equals("-1")){
				mCurrentParentId = "0";
			}
			
			for (int i = 0; i < mBoxData4Cache.size(); i++) {
				BaseMyBoxBean bean = mBoxData4Cache.get(i);
				if (bean != null) {
					if (bean.getParentFolderRemoteId().equals(
							mCurrentParentId)) {
							mBoxData4Show.add(bean);
					}
				}
			}
		}
	}
	
	/**
	 * 根据选中的当前一级文件夹目录，找出上一级文件夹的ID
	 */
	private String generateCurrentParentId(){
		// Example: "0,c7,f2" splits into 3 parts, the path becomes "0,c7", and "c7" is returned.
		// "0,c7" resets both fields to "0" and returns "0". A single element leaves the fields as
		// they are and returns "0".
		String[] arr = mCurrentParentIdStr.split(",");
		String idValue = "0";

		if(arr.length>1){
			String newStr = "0";
			if(arr.length == 2){
				mCurrentParentId = "0";
				mCurrentParentIdStr = "0";
			}else if(arr.length > 2){
				for(int i = 1; i < arr.length - 1; i++){
					newStr += "," + arr[i];
				}
				mCurrentParentIdStr = newStr;
			}
			idValue = arr[arr.length - 2];
			
		}
		return idValue;
	}
	
	/**
	 * 根据选中的当前一级文件夹目录，找出上一级文件夹的名称
	 */
	private String generateTitleName(){
		// Same trimming as the id path, applied to names. Example: ",A,B" splits into ["", "A",
		// "B"], the path becomes circleTitle + ",A", and "A" is returned.
		String[] arr = mCurrentParentTitle.split(",");
		String title = mCircleTitleBundle;

		if(arr.length>1){
			String newStr = mCircleTitleBundle;
			if(arr.length == 2){
				mCurrentParentTitle = mCircleTitleBundle;
			}else if(arr.length > 2){
				for(int i = 1; i < arr.length - 1; i++){
					newStr += "," + arr[i];
				}
				mCurrentParentTitle = newStr;
			}
			title = arr[arr.length - 2];
			
		}
		return title;
	}


	/**
	 * An item counts as already cached when its name and parent id both match. The remote id is
	 * not compared, and null slots are skipped.
	 */
	private boolean isContainsObj(BaseMyBoxBean beanOld){
		
		boolean isContain = false;
		
		if (mBoxData4Cache != null && mBoxData4Cache.size() > 0) {
			for (int i = 0; i < mBoxData4Cache.size(); i++) {
				BaseMyBoxBean bean = (BaseMyBoxBean) mBoxData4Cache.get(i);
				if (bean != null) {
					if (bean.getName().equals(beanOld.getName())
							&& bean.getParentFolderRemoteId().equals(
									beanOld.getParentFolderRemoteId())) {
					
						isContain = true;
						break;
					}
				}
			}
		}
		
		return isContain;
	}
	
	/**
	 * Builds one photo request per circle, keyed by the circle's remote id with type 2. When a
	 * PHOTO_REFURBISH_VIEW broadcast arrives, PhotoRefreshRecevier redraws the list.
	 */
	private void loadPhoto(List<CircleBean> beans){
		if (beans != null) {
			int size = beans.size();
			List<PhotoBean> photos = new ArrayList<PhotoBean>();
			for (int i = 0; i < size; i++) {
				CircleBean bean = (CircleBean) beans.get(i);
				PhotoBean photoBean = new PhotoBean();
				photoBean.setKey(bean.getRemoteId() + "");
				photoBean.setPhotoType(2);
				photoBean.setPhotoId(bean.getPhotoId());
				photos.add(photoBean);
			}
			if (photos.size() > 0) {
				ZKDownLoadPhotoTask downLoadPhotoTask = new ZKDownLoadPhotoTask();
				downLoadPhotoTask.setPhotoType(2);
				downLoadPhotoTask.execute(photos);
			}
		}
	}


	/**
	 * The back-button listener is rebound on every call, and the options bar is shown only in
	 * folder mode.
	 */
	public void resetBackView(){
		if (!mHaveLoaded) {
			
			if(mPhotoRefreshRecevier == null){
				/** 动态注册广播 */
				IntentFilter filter = new IntentFilter("PHOTO_REFURBISH_VIEW");
				mPhotoRefreshRecevier = new PhotoRefreshRecevier();
				mContext.registerReceiver(mPhotoRefreshRecevier, filter);
			}
			
			if(isCircleFlag){
				mBottomOptionsLL.setVisibility(View.GONE);
			}else{
				mBottomOptionsLL.setVisibility(View.VISIBLE);
			}
			
			new GetOrgnizeSpaceListAsyncTask().execute(new String[] { "0" });
			mHaveLoaded = true;
		} else {
			if(isCircleFlag){
				mBottomOptionsLL.setVisibility(View.GONE);
			}else{
				mBottomOptionsLL.setVisibility(View.VISIBLE);
			}
			
			refreshListView();
		}

		mParentBackBtn.setOnClickListener(onClick);
	}
	

	@Override
	public void onDestroy() {

		// Setting the lists to null makes the onPostExecute of any task still running return early
		// instead of touching the destroyed view. The receiver is unregistered with the same
		// mContext that registered it.
		if (mCircleData4Show != null) {
			mCircleData4Show.clear();
			mCircleData4Show = null;
		}
		if (mBoxData4Show != null) {
			mBoxData4Show.clear();
			mBoxData4Show = null;
		}
		if (mBoxData4Cache != null) {
			mBoxData4Cache.clear();
			mBoxData4Cache = null;
		}

		if (mPhotoRefreshRecevier != null)
			mContext.unregisterReceiver(mPhotoRefreshRecevier);

		System.gc();
		super.onDestroy();
	}
	/**
	 * 获取默认的圈子列表(第一级文件夹列表)
	 * 
	 */
	private class GetOrgnizeSpaceListAsyncTask extends
			AsyncTask<String, String, String> {
		WaitingDialog dlg = null;
		int refreshType = 0;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			dlg = new WaitingDialog(
					ChooseSpaceContentPrjFragment.this.getActivity(), 
					"正在加载");
			dlg.showDlg();
		}

		@Override
		protected String doInBackground(String... params) {

			// refreshType picks the merge strategy used in onPostExecute.
			refreshType = Integer.valueOf(params[0]);
			return mCircleApi.getCircles(1);
		}

		@Override
		protected void onPostExecute(String result) {
			dlg.closeDlg();
			// The list is null only after onDestroy, so the result is dropped.
			if (mCircleData4Show == null) {
				return;
			}
			onLoad();
			// "success" is the only result treated as data. Any other result goes, with the API's
			// response code, to TabMainActivity's handler.
			if (result.equals("success")) {
				List<CircleBean> beans = mCircleApi.getCircleList();
				switch (refreshType) {
				// Types 0 and 2 replace the list. Type 1 appends a page, skipping it when the last
				// new item has the same remote id as the last shown one.
				case 0:
				case 2:
					if (mCircleData4Show.size() > 0) {
						mCircleData4Show.clear();
					}
					if (beans.size() > 0) {
						for (int i = 0; i < beans.size(); i++) {
							mCircleData4Show.add((CircleBean) beans.get(i));
						}
						// 下载当前所属机构的图像
						loadPhoto(mCircleData4Show);
					}
					
					refreshListView();
					break;

				case 1:
					
					if (beans.size() > 0) {
						CircleBean beanNew = (CircleBean) beans.get(beans
								.size() - 1);
						// This reads the last shown circle, so type 1 expects a non-empty list.
						CircleBean beanOld = (CircleBean) mCircleData4Show
								.get(mCircleData4Show.size() - 1);
						if (beanNew != null && beanOld != null) {
							if (beanNew.getRemoteId() == beanOld.getRemoteId()) {
								break;
							}
						}

						for (int i = 0; i < beans.size(); i++) {
							mCircleData4Show.add((CircleBean) beans.get(i));
						}
						
						loadPhoto(mCircleData4Show);
						refreshListView();

					}
					break;
				}
			} else {
				TabMainActivity.mInstance.handleResultInfo(mContext, result, mCircleApi
						.getResponseCode());
			}
			super.onPostExecute(result);
		}
	}
	
	private class GetSpaceFileListAsyncTask extends
			AsyncTask<String, String, String> {
		WaitingDialog dlg = null;
		int refreshType = 0;
		String parentId = "";
		String orgName = "";
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			dlg = new WaitingDialog(
					ChooseSpaceContentPrjFragment.this.mContext, 
					"正在加载");
			dlg.showDlg();
		}

		@Override
		protected String doInBackground(String... params) {

			refreshType = Integer.valueOf(params[0]);
			parentId = params[1];
			orgName = params[2];

			return mCircleApi.getFsInFolder(mCircleIdBundle, parentId,
					3, "-1");
		}

		@Override
		protected void onPostExecute(String result) {
			dlg.closeDlg();
			if (mBoxData4Show == null || mBoxData4Cache == null) {
				return;
			}
			onLoad();
			if (result.equals("success")) {
				// The fragment switches to folder mode only after a successful fetch. A failed
				// fetch keeps the previous mode and path.
				isCircleFlag = false;
				if (!orgName.equals("")) {
					mCurrentParentTitle += "," + orgName;
				}

				CommonUtils.log("i", "Fragment=>GetSpaceFileListAsyncTask",
						"parentId==>##1" + parentId);
				CommonUtils.log("i", "Fragment=>GetSpaceFileListAsyncTask",
						"mCurrentParentId==>##1" + mCurrentParentId);

				// Top-level items are tagged with the circle id instead of "-1". That makes them
				// match the back button's circle-id check and the cache filter.
				if(parentId.equals("-1")){
					parentId = mCircleIdBundle;
				}
				
				// The path grows only when the level changes, so fetching the same folder twice
				// does not add a duplicate segment.
				if (!parentId.equals(mCurrentParentId)) {

						mCurrentParentIdStr += "," + parentId;
					

						mCurrentParentId = parentId;
					
				}
				
				CommonUtils.log("i", "Fragment=>GetSpaceFileListAsyncTask",
						"mCurrentParentId==>##2" + mCurrentParentId);
				CommonUtils.log("i", "Fragment=>GetSpaceFileListAsyncTask",
						"mCurrentParentIdStr==>##2" + mCurrentParentIdStr);

				List<BaseMyBoxBean> beans;

				beans = mCircleApi.getFileList();

				switch (refreshType) {
				case 0:
				case 2:
					if (mBoxData4Show.size() > 0) {
						mBoxData4Show.clear();
					}
					// 清除当前目录下的缓存数据
					clearCacheData();
					if (beans.size() > 0) {
						for (int i = 0; i < beans.size(); i++) {
							BaseMyBoxBean bean = (BaseMyBoxBean) beans.get(i);
								//设置父文件夹ID
								bean.setParentFolderRemoteId(parentId);
								mBoxData4Show.add(bean);
								// 缓存中尚无的数据才加入缓存
								if(!isContainsObj(bean)){
									mBoxData4Cache.add(bean);
								}
						}

					}
					refreshListView();

					break;

				case 1:
					if (beans.size() > 0) {
						BaseMyBoxBean beanNew = (BaseMyBoxBean) beans
								.get(beans.size() - 1);
						// As with circles, type 1 skips a page whose last remote id equals the
						// last shown one, which requires a non-empty shown list.
						BaseMyBoxBean beanOld = (BaseMyBoxBean) mBoxData4Show
								.get(mBoxData4Show.size() - 1);

						if (beanNew != null && beanOld != null) {
							if (beanNew.getRemoteId().equals(
									beanOld.getRemoteId())) {
								break;
							}
						}

						for (int i = 0; i < beans.size(); i++) {
							BaseMyBoxBean bean = (BaseMyBoxBean) beans.get(i);
								bean.setParentFolderRemoteId(parentId);
								mBoxData4Show.add(bean);
								if(!isContainsObj(bean)){
									mBoxData4Cache.add(bean);
								}
						}

						refreshListView();
					
					}
					break;
				}
			} else {
				TabMainActivity.mInstance.handleResultInfo(mContext, result,
						mCircleApi.getResponseCode());
			}
			super.onPostExecute(result);
		}
	}
	
	/**
	 * 接收器，处理下载照片返回后
	 * 
	 */
	public class PhotoRefreshRecevier extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent arg1) {
			// The current adapter is redrawn, whichever list it holds, so newly downloaded photos
			// appear.
			if (mSpaceListAdapter != null)
				mSpaceListAdapter.notifyDataSetChanged();
		}
	}

}
