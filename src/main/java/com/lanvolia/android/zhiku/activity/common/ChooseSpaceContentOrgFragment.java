/*
 * A two-level picker inside ChooseSpaceActivity: it first lists circles from CircleApi, and after
 * a circle is tapped it lists that circle's folders, letting the user drill down and step back.
 * Two AsyncTasks fetch data and then call refreshListView, which builds a new adapter for circles
 * or folders depending on isCircleFlag. The current position is kept in mCurrentParentId plus
 * SEPARATOR-joined path strings. Fetched folder entries are cached with their parent id, so
 * stepping back refilters the cache instead of fetching again. A broadcast receiver redraws the
 * list when circle photos finish downloading.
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
import android.widget.Toast;

import com.lanvolia.android.zhiku.R;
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

public class ChooseSpaceContentOrgFragment extends Fragment implements XListView.IXListViewListener{
	
	private Context mContext;
	private ChooseSpaceActivity mAct;
	private XListView mOrgnizeSpaceItemLv;
	private Button mParentBackBtn;
	private LinearLayout mBottomOptionsLL;
	private ChooseSpaceListAdapter mSpaceListAdapter;
	/**
	 * Lets the circle list be fetched and the receiver registered only on the first onCreateView;
	 * later view creations reuse the lists already held by this instance.
	 */
	private Boolean mHaveLoaded = false;
	private CircleApi mCircleApi = new CircleApi();
	
	private List<CircleBean> mCircleData4Show = new ArrayList<CircleBean>();
	
	private List<BaseMyBoxBean> mBoxData4Show = new ArrayList<BaseMyBoxBean>();
	private List<BaseMyBoxBean> mBoxData4Cache = new ArrayList<BaseMyBoxBean>();
	
	/**
	 * Id of the folder whose children are shown; at a circle's root it equals mCircleIdBundle.
	 */
	private String mCurrentParentId = "0";
	/**
	 * Path of parent ids joined by SEPARATOR, always starting with "0"; e.g. opening circle c7 and
	 * then folder f3 gives "0------c7------f3".
	 */
	private String mCurrentParentIdStr = "0";
	/**
	 * Path of opened folder names, starting empty; a circle root adds no segment because its task
	 * is started with an empty name.
	 */
	private String mCurrentParentTitle = "";
	private String mCircleTitleBundle = "";
	private String mCircleIdBundle = "";
	private boolean isCircleFlag = true;
	private PhotoRefreshRecevier mPhotoRefreshRecevier = null;
	private static final String SEPARATOR = "------";

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = null;
		// Without a container there is nothing to inflate into, so no view is returned.
		if (container == null) {
			return null;
		}
		view = (LinearLayout) inflater.inflate(R.layout.act_choosespace_content, container, false);
		mContext = container.getContext();
		mAct = ((ChooseSpaceActivity) getActivity());
		mOrgnizeSpaceItemLv = (XListView)view.findViewById(R.id.spacelist_mlv);
		mOrgnizeSpaceItemLv.setOnItemClickListener(onItemClick);
		mOrgnizeSpaceItemLv.setPullLoadEnable(false);
		mOrgnizeSpaceItemLv.setPullRefreshEnable(false);
		mOrgnizeSpaceItemLv.setXListViewListener(this);
		
		// The back button and the options bar are looked up in the activity's layout, not the
		// fragment's, because the top bar is shared with the activity.
		mParentBackBtn = (Button) mAct.findViewById(R.id.act_topbar_back_btn);
		mBottomOptionsLL =(LinearLayout)mAct.findViewById(R.id.act_choosespace_options_ll);
		if (!mHaveLoaded) {
			// The null check keeps the receiver from being registered twice; it is unregistered
			// with the same mContext in onDestroy.
			if(mPhotoRefreshRecevier == null){
				IntentFilter filter = new IntentFilter(
		        		"PHOTO_REFURBISH_VIEW");
				mPhotoRefreshRecevier = new PhotoRefreshRecevier();
			    mContext.registerReceiver(mPhotoRefreshRecevier, filter);
			}
			// Mode "0" makes the task replace the circle list rather than append to it.
			new GetOrgnizeSpaceListAsyncTask().execute(new String[]{"0"});
			mHaveLoaded = true;
			if(isCircleFlag){
				mBottomOptionsLL.setVisibility(View.GONE);
			}else{
				mBottomOptionsLL.setVisibility(View.VISIBLE);
			}
			mParentBackBtn.setOnClickListener(onClick);
		} else {
			if(isCircleFlag){
				mBottomOptionsLL.setVisibility(View.GONE);
			}else{
				mBottomOptionsLL.setVisibility(View.VISIBLE);
			}
			// Rebuilds the adapter from the lists this instance already holds, with no network
			// call.
			refreshListView();
		}
		return view;
	}
	/**
	 * Ends any pull animation on the list and stamps the refresh time; both tasks call it once
	 * their result arrives.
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
	 * 初始化获取圈子成功，刷新视图
	 */
	private void refreshListView() {
		CommonUtils.log("i", "Fragment=>refreshListView","isCircleFlag==》##"+isCircleFlag);
		// In folder mode the activity is told which circle and folder are chosen, with "0"
		// standing for the circle's root; e.g. mCurrentParentId == mCircleIdBundle == "c7" reports
		// ("c7", "0").
		if(isCircleFlag){
			mBottomOptionsLL.setVisibility(View.GONE);
			mSpaceListAdapter = new ChooseSpaceListAdapter(mContext,mCircleData4Show,null,isCircleFlag);
		}else{
			CommonUtils.log("i", "Fragment=>refreshListView",mCircleIdBundle+"##"+mCurrentParentId);
			if(mCurrentParentId.equals(mCircleIdBundle)){
				mAct.setSpaceInfo(mCircleIdBundle, "0", 0);
			}else{
				mAct.setSpaceInfo(mCircleIdBundle, mCurrentParentId, 0);
			}
			mBottomOptionsLL.setVisibility(View.VISIBLE);
			mSpaceListAdapter = new ChooseSpaceListAdapter(mContext,null,mBoxData4Show,isCircleFlag);
		}
		mOrgnizeSpaceItemLv.setAdapter(mSpaceListAdapter);
	}
	/**
	 * 根据parentId过滤缓存数据
	 * @param parentId
	 */
	private void filterDataByParentId(String parentId){
		if(mBoxData4Show != null && mBoxData4Show.size() > 0){
			mBoxData4Show.clear();
		}
		if(mBoxData4Cache.size() != 0){
			CommonUtils.log("i", "Fragment=>filterDataByParentId","mCurrentParentId==》##"+mCurrentParentId);
			// "-1" resets to the root "0"; otherwise matching uses the field mCurrentParentId,
			// which callers set before calling, not the argument.
			if(parentId.equals("-1")){
				mCurrentParentId = "0";
			}
			for(int i=0;i<mBoxData4Cache.size();i++){
				BaseMyBoxBean bean = mBoxData4Cache.get(i);
				// Null slots left by clearCacheData are skipped here.
				if(bean!= null && bean.getParentFolderRemoteId().equals(mCurrentParentId)){
					mBoxData4Show.add(bean);
				}
			}
		}
	}
	/**
	 * 当前条目的父节点Id
	 */
	private String generateCurrentParentId(){
		String oldParentId = "0";
		// Pops the last id from the path and returns the new last one; e.g. "0------c7------f3"
		// splits into three parts, the path becomes "0------c7" and "c7" is returned. With two
		// parts the path and current id reset to "0" and "0" is returned; with one part nothing
		// changes and "0" is returned.
		String[] strArray = mCurrentParentIdStr.split(SEPARATOR);
		if(strArray.length > 1){
			String newCurrentTitle = "0";
			if(strArray.length == 2){
				mCurrentParentId = "0";
				mCurrentParentIdStr = "0";
			}else if(strArray.length > 2){
				for(int i=1;i<strArray.length-1;i++){
					newCurrentTitle += SEPARATOR + strArray[i];
				}
				mCurrentParentIdStr = newCurrentTitle;
			}
			oldParentId = strArray[strArray.length-2];
		}
		return oldParentId;
	}
	/**
	 * 当前条目的父节点Title
	 */
	private String generateTitleName(){
		String oldCurrentTitle = mCircleTitleBundle;
		String[] strArray = mCurrentParentTitle.split(SEPARATOR);
		if(strArray.length > 1){
			String newCurrentTitle = mCircleTitleBundle;
			if(strArray.length == 2){
				mCurrentParentTitle = mCircleTitleBundle;
			}else if(strArray.length > 2){
				for(int i=1;i<strArray.length-1;i++){
					newCurrentTitle += SEPARATOR + strArray[i];
				}
				mCurrentParentTitle = newCurrentTitle;
			}
			oldCurrentTitle = strArray[strArray.length-2];
		}
		return oldCurrentTitle;
	}
	/**
	 * 获取圈子空间列表
	 */
	private class GetOrgnizeSpaceListAsyncTask extends AsyncTask<String, String, String>{
		WaitingDialog dlg = null;
		int refreshType = 0;
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			dlg = new WaitingDialog(getActivity(), "正在加载");
			dlg.showDlg();
		}

		@Override
		protected String doInBackground(String... params) {
			// params[0] picks the mode: 0 or 2 replaces the list, 1 appends. This fragment only
			// passes "0".
			refreshType = Integer.valueOf(params[0]);
			// The call returns "success" or a message that onPostExecute shows as a Toast; the
			// fetched circles are then read back from mCircleApi.
			return mCircleApi.getCircles(0);
		}

		@Override
		protected void onPostExecute(String result) {
			dlg.closeDlg();
			// onDestroy nulls the lists, so a task finishing after destruction returns here, after
			// closing its dialog.
			if(mCircleData4Show == null){
				return;
			}
			onLoad();
			if(result.equals("success")){
				// 更新视图
				List<CircleBean> beans  = mCircleApi.getCircleList();
				switch (refreshType) {
				case 0:
				case 2:
					if(mCircleData4Show.size() > 0){
						mCircleData4Show.clear();
					}
					if(beans.size() > 0){
						for(int i=0;i<beans.size();i++){
							mCircleData4Show.add(beans.get(i));
						}
					}
					// Photos are requested before the adapter is rebuilt; when they arrive,
					// PhotoRefreshRecevier only has to notify the adapter.
					loadPhoto(mCircleData4Show);
					refreshListView();
					break;
				case 1:
					if(beans.size() > 0){
						CircleBean beanNew =  beans.get(beans.size()-1);
						CircleBean beanOld = mCircleData4Show.get(mCircleData4Show.size()-1);
						if(beanNew == null || beanOld == null || (beanNew.getRemoteId() != beanOld.getRemoteId())){
							for(int i=0;i<beans.size();i++){
								mCircleData4Show.add(beans.get(i));
							}
							refreshListView();
						}
						loadPhoto(mCircleData4Show);
					}
					break;
				default:
					break;
				}
			}else{
	    		Toast.makeText(mContext, result, Toast.LENGTH_SHORT).show();
			}
			super.onPostExecute(result);
		}
	}
	/**
	 * 圈子空间下列表
	 */
	private class GetSpaceFileListAsyncTask extends AsyncTask<String, String, String>{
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
			// Params are mode, parentId and folder name; a parentId of "-1" means the root of the
			// circle in mCircleIdBundle.
			refreshType = Integer.valueOf(params[0]);
			parentId = params[1];
			orgName = params[2];
			return mCircleApi.getFsInFolder(mCircleIdBundle, parentId, 3, "-1");
		}

		@Override
		protected void onPostExecute(String result) {
			dlg.closeDlg();
			if(mBoxData4Show == null || mBoxData4Cache == null){
				return;
			}
			onLoad();
			if(result.equals("success")){
				// The switch to folder mode happens only on success, so a failed request while
				// opening a circle leaves the circle list active.
				isCircleFlag = false;
			}else{
	    		Toast.makeText(mContext, result, Toast.LENGTH_SHORT).show();
			}
			if(result.equals("success")){
				// Only a non-empty name is added to the title path, so opening a circle root adds
				// nothing.
				if(!orgName.equals("")){
					mCurrentParentTitle += SEPARATOR + orgName;
				}
				CommonUtils.log("i", "Fragment=>GetSpaceFileListAsyncTask", "parentId==>##1"+parentId);
				CommonUtils.log("i", "Fragment=>GetSpaceFileListAsyncTask", "mCurrentParentId==>##1"+mCurrentParentId);
				// The circle id stands for its root from here on, so cached entries and
				// mCurrentParentId use the real id rather than "-1".
				if(parentId.equals("-1")){
					parentId = mCircleIdBundle;
				}
				// Reloading the folder already shown does not push a duplicate segment onto the id
				// path.
				if(!parentId.equals(mCurrentParentId)){
					mCurrentParentIdStr += SEPARATOR + parentId;
					mCurrentParentId = parentId;
				}
				CommonUtils.log("i", "Fragment=>GetSpaceFileListAsyncTask", "mCurrentParentId==>##2"+mCurrentParentId);
				CommonUtils.log("i", "Fragment=>GetSpaceFileListAsyncTask", "mCurrentParentIdStr==>##2"+mCurrentParentIdStr);
				List<BaseMyBoxBean> beans = mCircleApi.getFileList();
				switch (refreshType) {
				case 0:
				case 2:
					if(mBoxData4Show.size() > 0){
						mBoxData4Show.clear();
					}
					// mCurrentParentId already names the folder being loaded, so its old cached
					// children are dropped before the fresh ones are added.
					clearCacheData();
					if(beans.size() > 0){
						for(int i=0;i<beans.size();i++){
							BaseMyBoxBean bean = beans.get(i);
							// Each entry is tagged with its parent so filterDataByParentId can
							// find it later; isContainsObj then depends on this tag.
							bean.setParentFolderRemoteId(parentId);
							mBoxData4Show.add(bean);
							if(!isContainsObj(bean)){
								mBoxData4Cache.add(bean);
							}
						}
					}
					refreshListView();
					break;
				case 1:
					if(beans.size() > 0){
						BaseMyBoxBean beanNew =  beans.get(beans.size()-1);
						BaseMyBoxBean beanOld = mBoxData4Show.get(mBoxData4Show.size()-1);
						// For appended pages, the batch is added only if its last id differs from
						// the last shown entry's id, which keeps the same page from being added
						// twice.
						if(beanNew == null || beanOld == null || !(beanNew.getRemoteId().equals(beanOld.getRemoteId()))){
							for(int i=0;i<beans.size();i++){
								BaseMyBoxBean bean = beans.get(i);
								bean.setParentFolderRemoteId(parentId);
								mBoxData4Show.add(bean);
								if(!isContainsObj(bean)){
									mBoxData4Cache.add(bean);
								}
							}
							refreshListView();
						}
					}
					break;
				default:
					break;
				}
			}
			super.onPostExecute(result);
		}
	}
	private View.OnClickListener onClick = new View.OnClickListener() {
		
		@Override
		public void onClick(View arg0) {
			switch (arg0.getId()) {
			case R.id.act_topbar_back_btn:
				CommonUtils.log("i", "Fragment=>onClick","mCurrentParentId==>##"+mCurrentParentId);
				CommonUtils.log("i", "Fragment=>onClick","mCurrentParentIdStr==>##"+mCurrentParentIdStr);
				// Back closes the activity from the circle list, returns to the circle list from a
				// circle's root, and otherwise steps up one folder using only cached data.
				if(isCircleFlag){
					getActivity().finish();
				}else{
					if(mCurrentParentId.equals(mCircleIdBundle)){
						isCircleFlag = true;
						refreshListView();
					}else{
						mCurrentParentId = generateCurrentParentId();
						filterDataByParentId(mCurrentParentId);
						refreshListView();
					}
					
				}
				break;

			default:
				break;
			}
		}
	};
	private AdapterView.OnItemClickListener onItemClick = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
				long arg3) {
				if(isCircleFlag){
					// List positions are offset by one, so row arg2 maps to index arg2-1 in the
					// data lists.
					mCircleTitleBundle = mCircleData4Show.get(arg2-1).getName();
					mCircleIdBundle = mCircleData4Show.get(arg2-1).getRemoteId();
					// Selecting a circle loads its root ("-1") with no name, so the title path
					// stays unchanged.
					new GetSpaceFileListAsyncTask().execute(new String[]{"0","-1",""});
				}else{
					if(mBoxData4Show != null && mBoxData4Show.size() > 0){
						// In folder mode each row is cast to FolderBean; its id and name become
						// the next parentId and title segment.
						FolderBean folderBean = (FolderBean) mBoxData4Show.get(arg2-1);
						new GetSpaceFileListAsyncTask().execute(new String[]{"0",folderBean.getRemoteId(),folderBean.getName()});
					}
				}
		}
	};
	
	/**
	 * 清理缓存数据 
	 */
	private void clearCacheData(){
		if(mBoxData4Cache.size() > 0){
			CommonUtils.log("i", "====>mCurrentParentId",mCurrentParentId);
			// At the root ("0" or "-1") the whole cache is dropped. Otherwise, entries under the
			// current folder are set to null rather than removed, so indexes stay valid during the
			// loop and other folders' entries stay cached; readers skip the nulls.
			if(mCurrentParentId.equals("0") || mCurrentParentId.equals("-1")){
				mBoxData4Cache.clear();
			}else{
				for(int i=0;i<mBoxData4Cache.size();i++){
					BaseMyBoxBean box = mBoxData4Cache.get(i);
					if(box!= null && box.getParentFolderRemoteId().equals(mCurrentParentId)){
						mBoxData4Cache.set(i, null);
						CommonUtils.log("i", "====>mCurrentParentId",mCurrentParentId);
					}
				}
			}
		}
	}
	/**
	 * 是否已经缓存过此对象 
	 * @param beanOld
	 */
	private boolean isContainsObj(BaseMyBoxBean beanOld){
		if(mBoxData4Cache != null && mBoxData4Cache.size() > 0){
			for(int i=0;i<mBoxData4Cache.size();i++){
				BaseMyBoxBean bean = mBoxData4Cache.get(i);
				// Duplicates are judged by name and parent id, not by remote id, so two entries
				// with the same name in one folder are cached only once.
				if(bean!= null && bean.getName().equals(beanOld.getName()) &&
					bean.getParentFolderRemoteId().equals(beanOld.getParentFolderRemoteId())){
					return true;
				}
			}
			return false;
		}else{
			return false;
		}
	}
	/**
	 * 圈子图片加载
	 */
	private void loadPhoto(List<CircleBean> beans){
		if(beans != null){
			int size = beans.size();
			List<PhotoBean> photos = new ArrayList<PhotoBean>();
			for(int i=0;i<size;i++){
				CircleBean bean = beans.get(i);
				PhotoBean photoBean = new PhotoBean();
				// Each circle's remote id becomes the photo key, so a downloaded image can be
				// matched back to its row.
				photoBean.setKey(bean.getRemoteId()+"");
				photoBean.setPhotoType(2);
				photoBean.setPhotoId(bean.getPhotoId());
				photos.add(photoBean);
			}
			if(photos.size()>0){
        		ZKDownLoadPhotoTask downLoadPhotoTask = new ZKDownLoadPhotoTask();
        		downLoadPhotoTask.setPhotoType(2);
        		downLoadPhotoTask.execute(photos);
        	}
		}
		
	}
	/**
	 * 图片加载回调刷新视图
	 */
	public  class PhotoRefreshRecevier extends BroadcastReceiver{
		@Override
		public void onReceive(Context context, Intent intent) {
			// The adapter may still be null if a photo broadcast arrives before the first
			// refreshListView.
			if (mSpaceListAdapter != null) {
				mSpaceListAdapter.notifyDataSetChanged();
			}
		}
	}
	/**
	 * Reapplies the options-bar visibility for the current mode and rebinds the activity's shared
	 * back button to this fragment's handler.
	 */
	public void resetBackView(){
		if(isCircleFlag){
			mBottomOptionsLL.setVisibility(View.GONE);
		}else{
			mBottomOptionsLL.setVisibility(View.VISIBLE);
		}
		mParentBackBtn.setOnClickListener(onClick);
	}
	@Override
	public void onDestroy(){
		// Nulling the lists is what makes a task that finishes later return early in its
		// onPostExecute.
		if(mCircleData4Show != null){
			mCircleData4Show.clear();
			mCircleData4Show = null;
		}
		if(mBoxData4Show != null){
			mBoxData4Show.clear();
			mBoxData4Show = null;
		}
		if(mBoxData4Cache != null){
			mBoxData4Cache.clear();
			mBoxData4Cache = null;
		}
		if(mPhotoRefreshRecevier != null){
			mContext.unregisterReceiver(mPhotoRefreshRecevier);
		}
		
		System.gc();
		super.onDestroy();
	}
}
