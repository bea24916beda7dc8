/*
 * Lets the user pick a destination inside a circle: it first lists the circles, then browses the
 * folders of the chosen circle and reports the current circle and folder to the host activity
 * through setSpaceInfo. The first resetBackView call registers the photo-refresh receiver and
 * starts the circle load, so it must come after onCreateView has found the activity's views.
 * Tapping a row starts a file-list task whose success switches the fragment to folder mode and
 * pushes the folder onto a comma-separated id path. The back button pops that path and rebuilds
 * the list from the folder cache without going to the server.
 */
package com.lanvolia.android.zhiku.activity.extshare;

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

public class ChooseSpaceSendContentPrjFragment extends Fragment implements XListView.IXListViewListener{
	
   	private Context mContext;
   	
	private ChooseSpaceListAdapter mSpaceListAdapter;
	private CircleApi mCircleApi = new CircleApi();
	
	//组织空间item的listview
	private XListView mOrgnizeSpaceItemLv = null;
	
	/**
	 * Circles shown while isCircleFlag is true; onDestroy sets all three lists to null, and the
	 * async tasks test for that before touching them.
	 */
	private List<CircleBean> mCircleData4Show = new ArrayList<CircleBean>();
	private List<BaseMyBoxBean> mBoxData4Show = new ArrayList<BaseMyBoxBean>();
	/**
	 * Folder entries from every folder visited so far, tagged with their parent id so that back
	 * navigation can filter them locally; clearCacheData replaces entries with null, so readers
	 * must skip nulls.
	 */
	private List<BaseMyBoxBean> mBoxData4Cache = new ArrayList<BaseMyBoxBean>();
	
	/**
	 * Id of the folder whose contents are shown; "0" stands for the top level, and at a circle's
	 * root it equals the circle id.
	 */
	private String mCurrentParentId = "0";
	/**
	 * Navigation stack of parent ids joined by commas and starting with "0", e.g. "0,C,F1" for
	 * folder F1 inside circle C.
	 */
	private String mCurrentParentIdStr = "0";
	/**
	 * Title path built like mCurrentParentIdStr, appended with each opened folder's name.
	 */
	private String mCurrentParentTitle = "";
	//此变量用于保存从圈子界面传递过来的圈子名称
	private String mCircleTitleBundle = "";
	//此变量用于保存从圈子界面传递过来的圈子id值
	private String mCircleIdBundle = "";
	//标识当前显示的是圈子还是文件列表
	private boolean isCircleFlag = true;
	ChooseSpaceSendActivity mAct;
	
	private LinearLayout mBottomOptionsLL = null;
	private Button mParentBackBtn;
	private PhotoRefreshRecevier mPhotoRefreshRecevier = null;
	/**
	 * Set by the first resetBackView call so later calls only redraw instead of registering the
	 * receiver and loading again.
	 */
	private Boolean mHaveLoaded = false;
	
	 /**
     * 创建方法
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		LinearLayout llSpaceTitle = null;
		// With no container there is nowhere to attach the view, so no view is created and the
		// fields set below stay null.
		if (container == null) {
		    return null;
		} else {
			llSpaceTitle = (LinearLayout)inflater.inflate(R.layout.act_choosespace_content, container,false);
			mContext = container.getContext();
			mAct = (ChooseSpaceSendActivity)getActivity();
			mOrgnizeSpaceItemLv = (XListView)llSpaceTitle.findViewById(R.id.spacelist_mlv);
			// Pull-to-refresh and load-more are both turned off, so onRefresh and onLoadMore below
			// stay empty and data comes only from the tasks this class starts.
			mOrgnizeSpaceItemLv.setOnItemClickListener(onItemClick);
			mOrgnizeSpaceItemLv.setPullLoadEnable(false);
			mOrgnizeSpaceItemLv.setPullRefreshEnable(false);
			mOrgnizeSpaceItemLv.setXListViewListener(this);
			
			// The back button and bottom bar belong to the host activity's layout; the click
			// listener is attached later in resetBackView.
			mParentBackBtn = (Button)mAct.findViewById(R.id.act_topbar_back_btn);

			mBottomOptionsLL = (LinearLayout)mAct.findViewById(R.id.act_choosespace_options_ll);
		}
    	
    	return llSpaceTitle;
    }
    
	/**
	 * Ends any running refresh or load-more animation and stamps the refresh time; both tasks call
	 * it once their request finishes.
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
	
	private void clearCacheData(){
		if (mBoxData4Cache.size() > 0) {
			CommonUtils.log("i", "====>mCurrentParentId", mCurrentParentId);
			// At the top level the whole cache is dropped; otherwise only the children of the
			// folder being reloaded are set to null. Setting null keeps the indices of the loop
			// stable while it walks the list.
			if(mCurrentParentId.equals("0")||mCurrentParentId.equals("-1")) {
				mBoxData4Cache.clear();
			} else {
				for(int i=0;i<mBoxData4Cache.size();i++) {
					BaseMyBoxBean box = mBoxData4Cache.get(i);
					if(box!= null && box.getParentFolderRemoteId().equals(mCurrentParentId)) {
						mBoxData4Cache.set(i, null);
						CommonUtils.log("i", "====>mCurrentParentId", mCurrentParentId);					
					}
				}
			}
		}
	}
	
	/**
	 * Builds a new adapter on every call instead of updating the old one; in folder mode it also
	 * tells the activity the circle id plus the folder id, sending "0" when the circle root is
	 * shown.
	 */
	private void refreshListView() {
		ChooseSpaceListAdapter adapter = null;
		CommonUtils.log("i", "Fragment=>refreshListView", "isCircleFlag==》##" + isCircleFlag);
		if (isCircleFlag) {
			mBottomOptionsLL.setVisibility(View.GONE);
			adapter = new ChooseSpaceListAdapter(mContext, mCircleData4Show, null, isCircleFlag);
		} else {
			CommonUtils.log("i", "Fragment=>refreshListView", mCircleIdBundle + "##" + mCurrentParentId);
			if (mCurrentParentId.equals(mCircleIdBundle)) {
				mAct.setSpaceInfo(mCircleIdBundle, "0",1);
			} else {
				mAct.setSpaceInfo(mCircleIdBundle, mCurrentParentId,1);
			}
			
			mBottomOptionsLL.setVisibility(View.VISIBLE);
			adapter = new ChooseSpaceListAdapter(mContext, null, mBoxData4Show, isCircleFlag);
		}
		this.mSpaceListAdapter = adapter;
		this.mOrgnizeSpaceItemLv.setAdapter(adapter);
	}
	
    /**按父目录id从缓存中筛选出要显示的数据*/
    private void filterDataByParentId(String oldParentId) {
		// Rebuilds the visible list from the cache: after mCurrentParentId changes, only cached
		// entries whose parent id equals it are copied back; an argument of "-1" means the top
		// level and is mapped to "0".
		if (mBoxData4Show != null && mBoxData4Show.size() > 0) {
			mBoxData4Show.clear();
		}
		
		if(mBoxData4Cache.size() != 0){
			CommonUtils.log("i", "Fragment=>filterDataByParentId", "mCurrentParentId==》##" + mCurrentParentId);
			if (oldParentId.equals("-1")) {
				mCurrentParentId = "0";
			}
			for (int i = 0; i < mBoxData4Cache.size(); i++) {
				BaseMyBoxBean bean = mBoxData4Cache.get(i);
				if (bean != null && bean.getParentFolderRemoteId().equals(mCurrentParentId)) {
				 mBoxData4Show.add(bean);
				}
			}
		}
	}
	
    /**
     * Pops the last id off mCurrentParentIdStr and returns the new last id. Example: "0,C,F1,F2"
     * becomes "0,C,F1" and returns "F1"; "0,C,F1" becomes "0,C" and returns "C"; a two-element
     * path resets both fields to "0" and returns "0"; a single element returns "0" unchanged.
     */
    private String generateCurrentParentId() {
    	String[] arr = mCurrentParentIdStr.split(",");
		String s = "0";
		if (arr.length > 1) {
			String newStr = "0";
			if (arr.length == 2) {
				 mCurrentParentId = "0";
				 mCurrentParentIdStr = "0";
			} else if (arr.length > 2) {
				for (int i = 1; i <= arr.length - 1; i++) {
					if (i < arr.length - 1) {
						newStr += "," + arr[i];
					}
				}
				mCurrentParentIdStr = newStr;
			}
			s = arr[arr.length - 2];
		}
		return s;
	}
    
	/**
	 * Pops the title path the same way, using the circle title as the base: "T,A,B" becomes "T,A"
	 * and returns "A", while a path with no comma returns the circle title.
	 */
	private String generateTitleName() {
		String[] arr = mCurrentParentTitle.split(",");
		String s = mCircleTitleBundle;
		if (arr.length > 1) {
			String newStr = mCircleTitleBundle;
			if (arr.length == 2) {
				mCurrentParentTitle = mCircleTitleBundle;
			} else if (arr.length > 2) {
				for (int i = 1; i <= arr.length - 1; i++) {
					if (i < arr.length - 1) {
						newStr += "," + arr[i];
					}
				}
				mCurrentParentTitle = newStr;
			}
			s = arr[arr.length - 2];
		}
		return s;
	}
	
	/**判断是否包含对象,添加对象的时候用*/
	private boolean isContainsObj(BaseMyBoxBean beanOld){
		boolean isContains = false;
		if (mBoxData4Cache != null && mBoxData4Cache.size() > 0) {
			for (int i = 0; i < mBoxData4Cache.size(); i++) {
				BaseMyBoxBean bean = (BaseMyBoxBean) mBoxData4Cache.get(i);
				if (bean != null && bean.getName().equals(beanOld.getName())
						&& bean.getParentFolderRemoteId().equals(beanOld.getParentFolderRemoteId())) {
				 return true;
				}
			}
		}
		return isContains;
	}
	
	/**
	 * Queues an avatar download keyed by each circle's remote id; when the download finishes,
	 * PhotoRefreshRecevier redraws the list.
	 */
	private void loadPhoto(List<CircleBean> beans) {
		if (beans != null) {
			int size = beans.size();
			List<PhotoBean> photos = new ArrayList<PhotoBean>();
			for (int i = 0; i < size; i++) {
				CircleBean bean = (CircleBean) beans.get(i);
				PhotoBean photoBean = new PhotoBean();
				photoBean.setKey("" + bean.getRemoteId());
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

	public void resetBackView() {
    	if ( !mHaveLoaded ) {
    		// The receiver is registered only once per fragment and unregistered in onDestroy.
    		if (mPhotoRefreshRecevier == null) {
    			IntentFilter filter = new IntentFilter("PHOTO_REFURBISH_VIEW");
    			mPhotoRefreshRecevier = new PhotoRefreshRecevier();
    			mContext.registerReceiver(mPhotoRefreshRecevier, filter);
    		}
    		if (isCircleFlag) {
    			mBottomOptionsLL.setVisibility(View.GONE);
    		} else {
    			mBottomOptionsLL.setVisibility(View.VISIBLE);
    		}
    		// Refresh type "0" clears the circle list and refills it from scratch.
    		new GetOrgnizeSpaceListAsyncTask().execute("0");
    		mHaveLoaded = true;
    	} else {
    		if (isCircleFlag) {
    			mBottomOptionsLL.setVisibility(View.GONE);
    		} else {
    			mBottomOptionsLL.setVisibility(View.VISIBLE);
    		}
    		// Later calls skip the network and redraw from the lists already held, in whichever
    		// mode was last active.
    		refreshListView();
    	}
		mParentBackBtn.setOnClickListener(onClick);
    }
    
    /**
     * 刷新圈子列表
     * 刷新类型：
     * 1:在底部加载更多 
     * 2:在头部刷新部分数据 
     * 0:第一次加载数据或点击刷新
     */
	private class GetOrgnizeSpaceListAsyncTask extends AsyncTask<String, String, String>  {
		WaitingDialog dlg = null;
		int refreshType = 0;
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			dlg = new WaitingDialog(getActivity(),"正在加载");
			dlg.showDlg();
		}
		@Override
		protected String doInBackground(String... params) {
			// The refresh type string is parsed here and read later in onPostExecute; a
			// non-numeric value throws NumberFormatException on the background thread.
			refreshType = Integer.valueOf(params[0]);
			return mCircleApi.getCircles(1);
		}
		@Override
		protected void onPostExecute(String result) {
			dlg.closeDlg();
			onLoad();
			// The fragment may have been destroyed while the request ran, so a null list ends the
			// method before anything is drawn.
			if (mCircleData4Show == null) {
				return;
			}
			CircleBean beanNew,beanOld = null;
			// The API reports success as the literal "success"; any other result is passed to the
			// main tab activity's error handler together with the response code, if that activity
			// exists.
			if(result.equals("success")){
				List<CircleBean> beans = mCircleApi.getCircleList();
				switch (refreshType) {
				case 0:
				case 2:
					if(mCircleData4Show.size()>0){
						mCircleData4Show.clear();
					}
					if(beans.size()>0){
						for(int i=0;i<beans.size();i++) {
							mCircleData4Show.add(beans.get(i));
						}
						loadPhoto(mCircleData4Show);
					}
					refreshListView();
					break;
				case 1:
					if (beans.size() > 0) {
						beanNew = beans.get(beans.size() - 1);
						beanOld = mCircleData4Show.get(mCircleData4Show.size() - 1);
						// When the last circle of the new page is the last one already shown, the
						// page is treated as nothing new and the list is left as it is.
						if (beanNew != null && beanOld != null && beanNew.getRemoteId() == beanOld.getRemoteId()) {
						} else {
							for (int i = 0; i < beans.size(); i++) {
								mCircleData4Show.add(beans.get(i));
							}
							loadPhoto(mCircleData4Show);
							refreshListView();
						}
					}
					break;
				default:
					break;
				}
			} else {
				if (TabMainActivity.mInstance != null) {
					TabMainActivity.mInstance.handleResultInfo(mContext, result,mCircleApi.getResponseCode());
				}
			}
			super.onPostExecute(result);
		}
	}

	/**
	 * 获取空间内的文件列表
	 */
	private class GetSpaceFileListAsyncTask extends AsyncTask<String, String, String> {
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
			// The parameters are refresh type, parent folder id ("-1" for a circle root) and the
			// folder name, which is empty for the root.
			refreshType = Integer.valueOf(params[0]);
			parentId = params[1];
			orgName = params[2];
			return mCircleApi.getFsInFolder(mCircleIdBundle, parentId,3,"-1");
		}

		@Override
		protected void onPostExecute(String result) {
			dlg.closeDlg();
			onLoad();
			if (mBoxData4Show == null || mBoxData4Cache == null) {
				return;
			}
			BaseMyBoxBean beanNew, beanOld = null;
			if (result.equals("success")) {
				// Folder mode is entered only after a successful response, so a failed request
				// leaves the circle list in place.
				isCircleFlag = false;
				// 存放title名称
				if (!orgName.equals("")) {
					mCurrentParentTitle += "," + orgName;
				}

				CommonUtils.log("i", "Fragment=>GetSpaceFileListAsyncTask", "parentId==>##1" + parentId);
				CommonUtils.log("i","Fragment=>GetSpaceFileListAsyncTask", "mCurrentParentId==>##1" + mCurrentParentId);

				// parentId为-1时表示圈子的根目录，使用圈子id
				if (parentId.equals("-1")) {
					parentId = mCircleIdBundle;
				}
				// A folder is pushed onto the id path only when it differs from the current one,
				// so reloading the same folder does not add it twice.
				if (!parentId.equals(mCurrentParentId)) {
					mCurrentParentIdStr += "," + parentId;
					mCurrentParentId = parentId;
				}

				CommonUtils.log("i", "Fragment=>GetSpaceFileListAsyncTask","mCurrentParentId==>##2" + mCurrentParentId);
				CommonUtils.log("i", "Fragment=>GetSpaceFileListAsyncTask","mCurrentParentIdStr==>##2" + mCurrentParentIdStr);

				// 获得服务器返回的数据
				List<BaseMyBoxBean> beans = mCircleApi.getFileList();
				switch (refreshType) {
				case 0:
				case 2:
					// 清理UI显示对象集合
					if (mBoxData4Show.size() > 0) {
						mBoxData4Show.clear();
					}
					// This runs after mCurrentParentId has been updated, so the old children of
					// the folder being loaded are removed from the cache before the new ones are
					// added.
					clearCacheData();

					if (beans.size() > 0) {
						for (int i = 0; i < beans.size(); i++) {
							BaseMyBoxBean bean = beans.get(i);
							// Each returned entry is tagged with its parent id here;
							// filterDataByParentId and isContainsObj rely on this tag.
							bean.setParentFolderRemoteId(parentId);
							// 不管缓存里面有没有，都直接显示到 UI 上去
							mBoxData4Show.add(bean);
							// 若没有相同的记录，就保存到缓存里
							if (!isContainsObj(bean)) {
								mBoxData4Cache.add(bean);
							}
						}
					}
					refreshListView();
					break;
				case 1:
					if (beans.size() > 0) {
						beanNew = beans.get(beans.size() - 1);
						beanOld = mBoxData4Show.get(mBoxData4Show.size() - 1);
						if (beanNew != null && beanOld != null && beanNew.getRemoteId().equals(beanOld.getRemoteId())) {
						} else {
							for (int i = 0; i < beans.size(); i++) {
								BaseMyBoxBean bean = beans.get(i);
								bean.setParentFolderRemoteId(parentId);
								mBoxData4Show.add(bean);
								if (!isContainsObj(bean)) {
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
			} else {
				if (TabMainActivity.mInstance != null) {
					TabMainActivity.mInstance.handleResultInfo(mContext, result,mCircleApi.getResponseCode());
				}
			}
			super.onPostExecute(result);
		}
	}
    
	private AdapterView.OnItemClickListener onItemClick = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			if (isCircleFlag) {
				// Positions are shifted by one because the list's header row takes position 0.
				mCircleTitleBundle = mCircleData4Show.get(position - 1).getName();
				mCircleIdBundle = mCircleData4Show.get(position - 1).getRemoteId();
				new GetSpaceFileListAsyncTask().execute("0", "-1", "");
			} else {
				if (mBoxData4Show != null && mBoxData4Show.size() > 0) {
					// The cast assumes every entry shown in folder mode is a FolderBean; any other
					// type throws ClassCastException.
					FolderBean folderBean = (FolderBean) mBoxData4Show.get(position - 1);
					new GetSpaceFileListAsyncTask()
					.execute("0", folderBean.getRemoteId(),folderBean.getName());
				}
			}
		}
	};
	
	private View.OnClickListener onClick = new View.OnClickListener() {		
		@Override
		public void onClick(View v) {
			// Back on the circle list closes the activity, at a circle root it returns to the
			// circle list, and in a deeper folder it pops one level and refills the list from the
			// cache.
			if (isCircleFlag) {
				getActivity().finish();
			} else {
				if (mCurrentParentId.equals(mCircleIdBundle)) {
					isCircleFlag = true;
					refreshListView();
				} else {
					mCurrentParentId = generateCurrentParentId();
					filterDataByParentId(mCurrentParentId);
					refreshListView();
				}
			}
		}
	};
	
    @Override
    public void onDestroy() {
        if(mCircleData4Show != null){
            mCircleData4Show.clear();
            mCircleData4Show = null;
        }
        
        if(mBoxData4Show != null){
        	mBoxData4Show.clear();
        	mBoxData4Show = null;
        }
        
        if(mBoxData4Cache!=null){
        	mBoxData4Cache.clear();
        	mBoxData4Cache = null;
        }
		
        if (mPhotoRefreshRecevier != null) {
			// Unregisters only if resetBackView registered the receiver, which avoids an
			// IllegalArgumentException for an unregistered receiver.
			mContext.unregisterReceiver(mPhotoRefreshRecevier);
        }
		
		System.gc();
        super.onDestroy();
    }
    
	/**
	 * 下载完头像后的刷新，将图片显示出来
	 */
	public class PhotoRefreshRecevier extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (mSpaceListAdapter != null) {
				mSpaceListAdapter.notifyDataSetChanged();
			}
		}
	}
}
