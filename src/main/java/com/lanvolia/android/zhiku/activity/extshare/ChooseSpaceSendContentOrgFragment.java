/*
 * Lets the user pick where shared content goes: first a server-loaded list of circles, then the
 * folders inside a chosen circle, one level at a time. The host activity must call resetBackView
 * once this fragment's view exists. Its first call registers a thumbnail broadcast receiver,
 * starts the circle download and wires the activity's back button to onClick. Each folder fetch
 * sets isCircleFlag to false, pushes the folder id onto a comma path and stores the entries in a
 * cache tagged with their parent id. Back pops that path and rebuilds the previous level from the
 * cache without a network call, and refreshListView rebinds the adapter and reports the current
 * folder to the activity through setSpaceInfo.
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

public class ChooseSpaceSendContentOrgFragment extends Fragment implements
		XListView.IXListViewListener {
	private Button mParentBackBtn;
	private XListView mOrgnizeSpaceItemLv;
	private ChooseSpaceListAdapter mSpaceListAdapter;
	/**
	 * Gates the one-time setup in resetBackView; it becomes true once the first circle request has
	 * started.
	 */
	private Boolean mHaveLoaded = false;
	private LinearLayout mBottomOptionsLL;
	private CircleApi mCircleApi = new CircleApi();
	private List<CircleBean> mCircleData4Show=new ArrayList<CircleBean>();
	private List<BaseMyBoxBean> mBoxData4Show = new ArrayList<BaseMyBoxBean>();
	/**
	 * Holds entries from every visited folder level, each tagged with its parent folder id, so a
	 * level can be rebuilt on Back; entries may be null after clearCacheData.
	 */
	private List<BaseMyBoxBean> mBoxData4Cache = new ArrayList<BaseMyBoxBean>();
	//文件或文件夹的parent对应id用来辨识逻辑上的主从关系
	private String mCurrentParentId = "0";
	/**
	 * Comma-joined stack of visited parent ids, starting at "0"; for example "0,C,F1" after
	 * opening circle C and then folder F1 inside it.
	 */
	private String mCurrentParentIdStr = "0";
	/**
	 * Comma-joined folder names, built from "" by appending ",name" for each opened folder.
	 */
	private String mCurrentParentTitle = "";
	private String mCircleTitleBundle = "";
	private String mCircleIdBundle = "";
	/**
	 * True while circles are shown and false while folder entries are shown; it selects the
	 * adapter data, the options bar visibility and the Back behaviour.
	 */
	private boolean isCircleFlag = true;
	private PhotoRefreshRecevier mPhotoRefreshRecevier = null;
	//引用activity对象，用来传递数据
	private ChooseSpaceSendActivity mAct;
	private Context mContext;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// A null container means there is nowhere to attach the layout, so no view is created.
		if (container == null) {
			return null;
		}
		LinearLayout layout = (LinearLayout) inflater.inflate(
				R.layout.act_choosespace_content, container, false);
		
		// mAct and mContext are used by the list tasks, refreshListView and the receiver
		// registration, so resetBackView must not run before this.
		mContext = container.getContext();
		mAct = (ChooseSpaceSendActivity)getActivity();
		
		mOrgnizeSpaceItemLv = (XListView) layout
				.findViewById(R.id.spacelist_mlv);
		//设置listview文件项目的点击动作，扔给OnItemClick处理
		mOrgnizeSpaceItemLv.setOnItemClickListener(onItemClick);
		// Pull to refresh and load more are turned off, which is why onRefresh and onLoadMore can
		// stay empty.
		mOrgnizeSpaceItemLv.setPullLoadEnable(false);
		mOrgnizeSpaceItemLv.setPullRefreshEnable(false);
		mOrgnizeSpaceItemLv.setXListViewListener(this);
		
		// The back button and the options bar belong to the activity layout, not to this
		// fragment's layout.
		mParentBackBtn = (Button)mAct.findViewById(R.id.act_topbar_back_btn);
		mBottomOptionsLL = (LinearLayout)mAct.findViewById(R.id.act_choosespace_options_ll);
		
		return layout;
	}


	/**
	 * 停止下刷新和上拉查看功能
	 */
	private void onLoad() {
		// Called at the start of each successful or failed response so the list header and footer
		// stop their loading state.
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
	 * 将列表显示数据绑定到listadapter
	 * 机构、文件夹列表之间切换都使用此函数，依据isCircleFlag决定显示内容
	 * isCircleFlag为false 代表文件列表，为true 代表机构列表
	 */
	private void refreshListView() {
		CommonUtils.log("i", "Fragment=>refreshListView", "isCircleFlag==》##"+isCircleFlag);
		//机构空间
		if(isCircleFlag){
			mBottomOptionsLL.setVisibility(View.GONE);
			mSpaceListAdapter = new ChooseSpaceListAdapter(mContext,
					mCircleData4Show,null,isCircleFlag);
		}else{	//文件夹空间
			CommonUtils.log("i", "Fragment=>refreshListView", mCircleIdBundle+"##"+mCurrentParentId);
			// At the circle root the current parent id equals the circle id, so the activity
			// receives "0" as the folder id; deeper levels send the actual folder id.
			if(mCurrentParentId.equals(mCircleIdBundle)){
				mAct.setSpaceInfo(mCircleIdBundle, "0",0);
			}else{
				mAct.setSpaceInfo(mCircleIdBundle,mCurrentParentId,0);
			}
			mBottomOptionsLL.setVisibility(View.VISIBLE);
			
			// A new adapter is built on every call, so switching levels only needs the backing
			// list to be filled first.
			mSpaceListAdapter = new ChooseSpaceListAdapter(mContext,
					null,mBoxData4Show,isCircleFlag);
		}
		mOrgnizeSpaceItemLv.setAdapter(mSpaceListAdapter);
	}

	/**
	 * listview点击动作
	 */
	private AdapterView.OnItemClickListener onItemClick = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			//圈子空间状态下，获取圈子id，进入获取文件列表
			if(isCircleFlag){
				// Position is shifted by one because the list header occupies position 0; tapping
				// circle 3 at position 3 reads index 2.
				mCircleTitleBundle = mCircleData4Show.get(position-1).getName();
				mCircleIdBundle = mCircleData4Show.get(position-1).getRemoteId();
				// Refresh type 0 replaces the list; parent id "-1" asks for the circle's top level
				// and is later mapped to the circle id; an empty name leaves the title path
				// unchanged.
				new GetSpaceFileListAsyncTask().execute("0", "-1", "");;
			}else{
				//文件夹空间
				if (mBoxData4Show != null && mBoxData4Show.size() > 0) {
					//position要相应减1，因为列表头部占了一个位置
					FolderBean folderBean = (FolderBean) mBoxData4Show.get(position-1);
					// Opens the tapped folder with a full reload, passing its id as the new parent
					// and its name for the title path.
					new GetSpaceFileListAsyncTask().execute("0", folderBean.getRemoteId(), folderBean.getName());
				}
			}
		}
	};
	
	/**
	 * 主标题栏返回按钮点击动作
	 */
	private View.OnClickListener onClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.act_topbar_back_btn:
				CommonUtils.log("i", "Fragment=>onClick", "mCurrentParentId==>##"+mCurrentParentId);
				CommonUtils.log("i", "Fragment=>onClick", "mCurrentParentIdStr==>##"+mCurrentParentIdStr);
				
				// On the circle list Back closes the activity; inside folders it climbs one level.
				if(isCircleFlag){
					getActivity().finish();
				}else{
					//如果从文件列表点击上一步返回圈列表
					if(mCurrentParentId.equals(mCircleIdBundle)){
						isCircleFlag = true;
						refreshListView();
					}else{
						// Pops the last id from the path and shows that folder's cached entries.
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
	

	/**
	 * 请求圈列表数据
	 */
	private class GetOrgnizeSpaceListAsyncTask extends
			AsyncTask<String, String, String> {
		WaitingDialog dlg = null;
		int refreshType = 0;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Shows a blocking wait dialog for the duration of the request.
			dlg = new WaitingDialog(getActivity(), "正在加载");
			dlg.showDlg();
		}

		@Override
		protected String doInBackground(String... params) {
			// The first parameter is the refresh type: 0 and 2 replace the list, 1 appends.
			refreshType = Integer.valueOf(params[0]);
			// Returns "success" or a message that onPostExecute shows in a toast; the parsed
			// circles are read afterwards with getCircleList.
			return mCircleApi.getCircles(0);
		}

		@Override
		protected void onPostExecute(String result) {
			dlg.closeDlg();
			// onDestroy sets this list to null, so a response that arrives after destruction is
			// dropped here.
			if (mCircleData4Show == null) {
				return;
			}
			onLoad();
			if (result.equals("success")) {
				List<CircleBean> beans = mCircleApi.getCircleList();
				switch (refreshType) {
				//重新加载列表
				case 0:
				case 2:
					//清空原有数据
					if (mCircleData4Show.size() > 0) {
						mCircleData4Show.clear();
					}

					if (beans.size() > 0) {
						for (int i = 0; i < beans.size(); i++) {
							mCircleData4Show.add(beans.get(i));
						}
					}

					//统计所有缩略图id，便于后续加载图片
					loadPhoto(mCircleData4Show);
					refreshListView();
					break;
				//在原有列表基础上追加
				case 1:
					if (beans.size() > 0) {
						CircleBean beanNew = beans.get(beans.size() - 1);
						CircleBean beanOld = mCircleData4Show
								.get(mCircleData4Show.size() - 1);
						// 第一次查询列表和第二次相同时不作处理
						if (beanNew == null || beanOld == null
								|| !beanNew.getRemoteId().equals(beanOld.getRemoteId())) {
							for (int i = 0; i < beans.size(); i++) {
								mCircleData4Show.add(beans.get(i));
							}
							refreshListView();
						}

						//统计所有缩略图id，便于后续加载图片
						loadPhoto(mCircleData4Show);
					}
					break;
				default:
					break;
				}
			} else {
				Toast.makeText(mContext, result,
						Toast.LENGTH_SHORT).show();
			}
			super.onPostExecute(result);
		}
	}
	
	/**
	 * 请求圈子下指定文件夹的文件列表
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
			// Parameters are refresh type, parent folder id ("-1" for the circle top level) and
			// the folder name to push onto the title path.
			refreshType = Integer.valueOf(params[0]); // 刷新类型
			parentId = params[1];
			orgName = params[2];
			return mCircleApi.getFsInFolder(mCircleIdBundle, parentId, 3,"-1");
		}

		@Override
		protected void onPostExecute(String result) {
			dlg.closeDlg();
			// Drops responses that arrive after onDestroy has set these lists to null.
			if (mBoxData4Show == null || mBoxData4Cache == null) {
				return;
			}
			onLoad();
			if (result.equals("success")) {
				// The view switches to folder mode only on success, so a failed first request
				// leaves the circle list in place.
				isCircleFlag = false;
				if(!orgName.equals("")){
					mCurrentParentTitle += ","+orgName;
				}
				CommonUtils.log("i", "Fragment=>GetSpaceFileListAsyncTask", "parentId==>##1"+parentId);
				CommonUtils.log("i", "Fragment=>GetSpaceFileListAsyncTask", "mCurrentParentId==>##1"+mCurrentParentId);
				//对于返回一级目录的特殊处理
				if(parentId.equals("-1")){
					// The top level of a circle is stored under the circle id, which is how
					// onClick recognises it as the root.
					parentId = mCircleIdBundle;
				}
				// The id is pushed only when it differs from the current one, so reloading the
				// same folder does not grow the path.
				if(!parentId.equals(mCurrentParentId)){
					mCurrentParentIdStr += ","+parentId;
					mCurrentParentId = parentId;
				}
				CommonUtils.log("i", "Fragment=>GetSpaceFileListAsyncTask", "mCurrentParentId==>##2"+mCurrentParentId);
				CommonUtils.log("i", "Fragment=>GetSpaceFileListAsyncTask", "mCurrentParentIdStr==>##2"+mCurrentParentIdStr);
				
				List<BaseMyBoxBean> beans = mCircleApi.getFileList();

				switch (refreshType) {
				case 0:
				case 2:
					// 清除原先数据
					if (mBoxData4Show.size() > 0) {
						mBoxData4Show.clear();
					}
					//清除缓存里刷新父id对应的节点ids数据，配合传过来的parentid形成对应数据结构
					clearCacheData();
					if (beans.size() > 0) {
						for (int i = 0; i < beans.size(); i++) {
							BaseMyBoxBean bean = beans.get(i);
							// Tags each entry with its parent so filterDataByParentId can later
							// select it from the cache.
							bean.setParentFolderRemoteId(parentId);
							mBoxData4Show.add(bean);
							// Entries with the same name and parent already in the cache are not
							// added again; the entries removed by clearCacheData no longer count.
							if(!isContainsObj(bean)){
								mBoxData4Cache.add(bean);
							}
						}
					}
					refreshListView();
					break;
				case 1:
					if (beans.size() > 0) {
						BaseMyBoxBean beanNew = beans.get(beans.size() - 1);
						BaseMyBoxBean beanOld = mBoxData4Show.get(mBoxData4Show
								.size() - 1);
						if (beanNew != null && beanOld != null
								&& beanNew.getRemoteId().equals(
										beanOld.getRemoteId())) {
							// 第一次查询列表和第二次也相同，不作处理
							break;
						}
						// 数据追加在原有空间里
						for (int i = 0; i < beans.size(); i++) {
							BaseMyBoxBean bean = beans.get(i);
							bean.setParentFolderRemoteId(parentId);
							mBoxData4Show.add(bean);
							if(!isContainsObj(bean)){
								mBoxData4Cache.add(bean);
							}
						}
						refreshListView();
					}
					break;
				default:
					break;
				}
			} else {
				Toast.makeText(mContext, result,
						Toast.LENGTH_SHORT).show();
			}
			super.onPostExecute(result);
		}
	}
	
	/**
	 * 通过parentid过滤展示的文件数据,当返回上一步的时候
	 * @param parentId
	 */
	private void filterDataByParentId(String parentId) {
		//清除显示数据
		if (mBoxData4Show != null && mBoxData4Show.size() > 0) {
			mBoxData4Show.clear();
		}
		//获取父id对应的文件，然后显示
		if(mBoxData4Cache.size()!=0){
			CommonUtils.log("i", "Fragment=>filterDataByParentId", "mCurrentParentId==》##"+mCurrentParentId);
			// The "-1" top-level marker maps to "0"; the filter below compares against
			// mCurrentParentId, which the caller has just set to parentId.
			if(parentId.equals("-1")){
				mCurrentParentId = "0";
			}
			for (int i = 0; i < mBoxData4Cache.size(); i++) {
				BaseMyBoxBean bean = (BaseMyBoxBean) mBoxData4Cache.get(i);
				if (bean != null) {
					if (bean.getParentFolderRemoteId().equals(mCurrentParentId)) {
						mBoxData4Show.add(bean);
					}
				}
			}
		}
	}

	/**
	 * 过滤掉加入缓存中同名的对象,文件名和父id都相同
	 * @param beanOld
	 */
	private boolean isContainsObj(BaseMyBoxBean beanOld) {
		boolean flag = false;
		if (mBoxData4Cache != null && mBoxData4Cache.size() > 0) {
			for (int i = 0; i < mBoxData4Cache.size(); i++) {
				BaseMyBoxBean bean = (BaseMyBoxBean) mBoxData4Cache.get(i);
				if (bean != null) {
					// Two entries count as the same when both their name and their parent id
					// match; null slots are skipped.
					if (bean.getName().equals(beanOld.getName())
							&& bean.getParentFolderRemoteId().equals(
									beanOld.getParentFolderRemoteId())) {
						flag = true;
						break;
					}
				}
			}
		}
		return flag;
	}

	/**
	 * 为圈子列表下载缩略图
	 * 
	 * @param beans
	 */
	private void loadPhoto(List<CircleBean> beans) {
		if (beans == null) {
			return;
		}

		int size = beans.size();
		List<PhotoBean> photos = new ArrayList<PhotoBean>();
		for (int i = 0; i < size; i++) {
			CircleBean bean = beans.get(i);
			PhotoBean photoBean = new PhotoBean();
			// The circle's remote id becomes the photo key; the broadcast sent after download
			// triggers PhotoRefreshRecevier to redraw the list.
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

	/**
	 * 清除缓存中刷新父id对应的数据
	 */
	private void clearCacheData() {
		//根节点下的数据直接清除，保留同层的其他id数据
		if (mBoxData4Cache.size() > 0) {
			CommonUtils.log("i", "====>mCurrentParentId", mCurrentParentId);
			// At the root the whole cache is dropped; otherwise only the entries under the current
			// parent are removed.
			if(mCurrentParentId.equals("0")||mCurrentParentId.equals("-1")){
				mBoxData4Cache.clear();
			}else{
				for (int i = 0; i < mBoxData4Cache.size(); i++) {
					BaseMyBoxBean box = (BaseMyBoxBean) mBoxData4Cache.get(i);
					if (box != null) {
						if (box.getParentFolderRemoteId().equals(mCurrentParentId)) {
							// The slot is set to null instead of being removed, so indices stay
							// valid during the loop; null slots are skipped everywhere the cache
							// is read.
							mBoxData4Cache.set(i, null);
							CommonUtils.log("i", "====>mCurrentParentId", mCurrentParentId);
						}
					}
				}
			}
		}
	}

	/**
	 * 生成新的父节点id，并实现了对全局变量mCurrentParentIdStr的更改
	 */
	private String generateCurrentParentId() {
		// Example: "0,C,F1,F2" has four parts, so the path becomes "0,C,F1" and "F1" is returned;
		// "0,C" resets both fields to "0" and returns "0"; a single part returns "0" with no
		// change.
		String[] arr = mCurrentParentIdStr.split(",");
		String newId = "0";
		if(arr.length>1){
			String newStr = "0";
			if(arr.length==2){
				mCurrentParentId = "0";
				mCurrentParentIdStr = "0";
			}else if(arr.length>2){
				for(int i = 1; i < arr.length-1; i++){
					newStr += ","+arr[i];
				}
				mCurrentParentIdStr = newStr;
			}
			newId = arr[arr.length-2];
		}
		return newId;
	}
	
	/**
	 * 生成上一级的标题，并实现了对全局变量mCurrentParentTitle的更改
	 */
	private String generateTitleName() {
		// Works like generateCurrentParentId on the title path: with three or more parts it drops
		// the last and returns the one before it, with the circle title as the first part; a
		// single part returns the circle title.
		String[] arr = mCurrentParentTitle.split(",");
		String newTitle = mCircleTitleBundle;
		if(arr.length>1){
			String newStr = mCircleTitleBundle;
			if(arr.length==2){
				mCurrentParentTitle = mCircleTitleBundle;
			}else if(arr.length>2){
				for(int i = 1; i < arr.length-1; i++){
					newStr += ","+arr[i];
				}
				mCurrentParentTitle = newStr;
			}
			newTitle = arr[arr.length-2];
		}
		return newTitle;
	}

	/**
	 * 重置已加载fragment的返回事件
	 */
	public void resetBackView(){
		// Runs only on the first call, when the receiver is registered, circles are requested and
		// mHaveLoaded is set.
		if(!mHaveLoaded){
			if(mPhotoRefreshRecevier == null){
				IntentFilter filter = new IntentFilter("PHOTO_REFURBISH_VIEW");
				mPhotoRefreshRecevier = new PhotoRefreshRecevier();
				//缩略图下载后会发出广播，接收到这个消息后刷新组织空间view
				mContext.registerReceiver(mPhotoRefreshRecevier, filter);
			}
			//请求服务器加载数据
			new GetOrgnizeSpaceListAsyncTask().execute("0");
			mHaveLoaded = true;
			if(isCircleFlag){
				mBottomOptionsLL.setVisibility(View.GONE);
			}else{
				mBottomOptionsLL.setVisibility(View.VISIBLE);
			}
			mParentBackBtn.setOnClickListener(onClick);
		}else{
			//再次显示时按当前层级刷新显示形式，有可能是文件夹形式
			if(isCircleFlag){
				mBottomOptionsLL.setVisibility(View.GONE);
			}else{
				mBottomOptionsLL.setVisibility(View.VISIBLE);
			}
			refreshListView();
		}
		if(isCircleFlag){
			mBottomOptionsLL.setVisibility(View.GONE);
		}else{
			mBottomOptionsLL.setVisibility(View.VISIBLE);
		}
		mParentBackBtn.setOnClickListener(onClick);
	}
	
	public class PhotoRefreshRecevier extends BroadcastReceiver {
		public PhotoRefreshRecevier() {
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			// The adapter may not exist yet if a broadcast arrives before the first list is bound.
			if (mSpaceListAdapter != null) {
				mSpaceListAdapter.notifyDataSetChanged();
			}
		}
	}
	
	@Override
	public void onDestroy() {

		// Setting these lists to null makes any pending task's onPostExecute return early.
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

		if (mPhotoRefreshRecevier != null) {
			// The receiver was registered on mContext in resetBackView, so it is unregistered on
			// the same context.
			mContext.unregisterReceiver(mPhotoRefreshRecevier);
		}
			
		System.gc();
		super.onDestroy();
	}
}
