/*
 * Lets the user browse the folders of one circle's space and tick files, then returns the ticked
 * files as a JSON string in the activity result. Each folder fetch runs in
 * GetSpaceFileListAsyncTask. Its onPostExecute replaces mData4Show, adds unseen beans to
 * mData4Cache and extends two SEPARATOR-joined paths, one of folder ids and one of titles. Going
 * back does not refetch: back2LastDir trims those paths, filters mData4Cache by the parent id and
 * rebuilds the adapter. Selections live in mSelectedFiles, a map keyed by remote id that the
 * adapter shares and that persists across folder changes.
 */
package com.lanvolia.android.zhiku.activity.common;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.TextView;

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

public class ChooseSignalSpaceFileActivity extends BaseActivity implements XListView.IXListViewListener {
	
	/**
	 * Joins folder ids in mCurrentParentIdStr and titles in mCurrentParentTitle. It must not occur
	 * inside an id or a title, or the splits in generateCurrentParentId and generateTitleName
	 * would yield extra segments.
	 */
	private final String SEPARATOR = "------";
	
	private Button mTopBackBtn;
	private Button mSubmitBtn;
	private TextView mTitleTv;
	private XListView mBoxDataLv;
	
	/**
	 * Id of the folder now shown. "0" and "-1" both stand for the space root, since onRefresh asks
	 * the API for "-1" there. back2LastDir finishes when the id is either of these or
	 * mParentIdBundle.
	 */
	private String mCurrentParentId = "0";
	/**
	 * Breadcrumb of folder ids from mParentIdBundle down, e.g. "A------B------C" after opening B
	 * and then C; back2LastDir pops its last segment.
	 */
	private String mCurrentParentIdStr = "";
	/**
	 * Breadcrumb of folder titles. It starts empty, so the first successful load makes it
	 * SEPARATOR plus the starting title, which gives a leading empty segment when split.
	 */
	private String mCurrentParentTitle = "";
	private String mParentTitleBundle = "";
	private String mParentIdBundle = "";
	private String mCircleIdBundle = "";
	
	private Context mContext;
	private CircleApi mCircleApi = new CircleApi();
	private ChooseSignalSpaceFileAdapter mMainMyBoxAdapter = null;
	
	/**
	 * Beans of the folder on screen. The adapter holds this same list, but sortDataShowList may
	 * swap in a new list object, after which refreshListView must build a new adapter.
	 */
	private List <BaseMyBoxBean> mData4Show = new ArrayList<BaseMyBoxBean>();
	/**
	 * Every bean fetched in any folder so far, de-duplicated by isContainsObj; back navigation
	 * filters this list instead of calling the API.
	 */
	private List <BaseMyBoxBean> mData4Cache = new ArrayList<BaseMyBoxBean>();
	/**
	 * Ticked items keyed by remote id. The map is passed by reference to the adapter, whose
	 * checkboxes also write to it, and it is not cleared while browsing.
	 */
	private Map <String, BaseMyBoxBean> mSelectedFiles = new HashMap<String, BaseMyBoxBean>();

	private ThumbnailRefreshRecevier mThumbnailRefreshRecevier = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.act_choosefile);
		mContext = this;
		initData();
		findViews();
		setViews();
		
		// Registered here and unregistered in onDestroy. Each THUMBNAIL_FINISH broadcast redraws
		// the rows, so downloaded thumbnails replace the default icons.
		if(mThumbnailRefreshRecevier == null){
			IntentFilter iFilter = new IntentFilter("THUMBNAIL_FINISH");
			mThumbnailRefreshRecevier = new ThumbnailRefreshRecevier();
			mContext.registerReceiver(mThumbnailRefreshRecevier, iFilter);
		}
		
		//初始化拉取
		new GetSpaceFileListAsyncTask().execute("0", mCurrentParentId, mParentTitleBundle);
	}
	
	private void initData(){
		Intent intent = getIntent();
		mParentTitleBundle = intent.getStringExtra("mCircleTitleBundle");
		mCircleIdBundle = intent.getStringExtra("mCircleIdBundle");
		mParentIdBundle = intent.getStringExtra("mCurrentParentId");
		if(mParentTitleBundle == null){
			mParentTitleBundle = "";
		}
		
		// Both the current id and the breadcrumb start at the launching folder, so the first
		// onPostExecute sees parentId equal to mCurrentParentId and adds no path segment.
		mCurrentParentIdStr = mParentIdBundle;
		mCurrentParentId = mParentIdBundle;
	}
	
	private void findViews() {
		mTopBackBtn = (Button)findViewById(R.id.act_common_topbar_back_btn);
		mSubmitBtn = (Button)findViewById(R.id.act_bottombar_submit_btn);
		mTitleTv = (TextView)findViewById(R.id.act_common_topbar_title_tv);
		mBoxDataLv = (XListView)findViewById(R.id.act_choose_file_lv);
	}
	private void setViews() {
		mTopBackBtn.setOnClickListener(onClick);
		mSubmitBtn.setOnClickListener(onClick);
		mTitleTv.setText(mParentTitleBundle);
		mTitleTv.setOnClickListener(onClick);
		mBoxDataLv.setPullLoadEnable(false);
		mBoxDataLv.setPullRefreshEnable(true);
		mBoxDataLv.setOnItemClickListener(onItemClick);
		mBoxDataLv.setXListViewListener(this);
		
	}
	private void onLoad() {
		mBoxDataLv.stopRefresh();
		mBoxDataLv.stopLoadMore();
		mBoxDataLv.setRefreshTime(DateUtil.getCurrentDate());
	}
	
	@Override
	public void onRefresh() {
		// At the root the API is asked for "-1". onPostExecute then stores "-1" as the current id
		// and re-parents newly cached beans to "0", so filterDataByParentId can find them later.
		if(mCurrentParentId.equals("0")){
			new GetSpaceFileListAsyncTask().execute("0", "-1", "");
		}else{
			new GetSpaceFileListAsyncTask().execute("0", mCurrentParentId, "");
		}
	}
	
	@Override
	public void onLoadMore() {
		
	}
	
	/**
	 * Rebuilds mData4Show from mData4Cache using mCurrentParentId, not the argument. The argument
	 * only matters when it is "-1": it is first mapped to "0", because cached root beans carry
	 * parent "0". With an empty cache mData4Show is just cleared.
	 */
	private void filterDataByParentId(String oldParentId) {
		if(mData4Show != null && mData4Show.size() > 0){
			mData4Show.clear();
		}
		if(mData4Cache.size() != 0){
			if(oldParentId.equals("-1")){
				mCurrentParentId = "0";
			}
			for(int i=0; i<mData4Cache.size(); i++){
				BaseMyBoxBean bean = mData4Cache.get(i);
				if(bean != null){
					if(bean.getParentFolderRemoteId().equals(mCurrentParentId)){
						mData4Show.add(bean);
					}
				}
			}
			loadThumbnail(mData4Show);
			sortDataShowList();
		}
	}
	
	/**
	 * 将文件夹放前面
	 */
	private void sortDataShowList() {
		// Two passes put folders first and then files, each group keeping server order. Null beans
		// and beans of any other type are dropped from the result.
		if(mData4Show.size() != 0){
			List <BaseMyBoxBean> list = new ArrayList<BaseMyBoxBean>();
			BaseMyBoxBean box = null;
			for(int i=0; i<mData4Show.size(); i++){
				box = mData4Show.get(i);
				if(box != null){
					if(box.getType().equals("folder")){
						list.add(box);
					}
				}
			}
			for(int i=0; i<mData4Show.size(); i++){
				box = mData4Show.get(i);
				if(box != null){
					if(box.getType().equals("file")){
						list.add(box);
					}
				}
			}
			mData4Show.clear();
			mData4Show = list;
		}
	}
	
	/**
	 * Pops the last id off mCurrentParentIdStr and returns the id before it. For example,
	 * "A------B------C" splits into three parts: the path is rebuilt as mParentIdBundle plus the
	 * middle parts, giving "A------B", and B is returned. With two parts the path collapses to
	 * mParentIdBundle. With one part, mParentIdBundle itself is returned.
	 */
	private String generateCurrentParentId() {
		String[] arr = mCurrentParentIdStr.split(SEPARATOR);
		String parentId = "";
		if(arr.length > 1){
			String newStr = mParentIdBundle;
			if(arr.length == 2){
				mCurrentParentId = mParentIdBundle;
				mCurrentParentIdStr = mParentIdBundle;
			}else if(arr.length > 2){
				for(int i=1; i<arr.length-1; i++){
					newStr = newStr + SEPARATOR + arr[i];
				}
				mCurrentParentIdStr = newStr;
			}
			parentId = arr[arr.length-2];
		}else{
			parentId = mParentIdBundle;
		}
		return parentId;
	}
	
	/**
	 * Applies the same trimming as generateCurrentParentId to mCurrentParentTitle. It returns the
	 * segment before the last one and rebuilds the rest starting from mParentTitleBundle.
	 */
	private String generateTitleName() {
		String[] arr = mCurrentParentTitle.split(SEPARATOR);
		String title = "";
		if(arr.length > 1){
			String newStr = mParentTitleBundle;
			if(arr.length == 2){
				mCurrentParentTitle = mParentTitleBundle;
			}else if(arr.length > 2){
				for(int i=1; i<arr.length-1; i++){
					newStr = newStr + SEPARATOR + arr[i];
				}
				mCurrentParentTitle = newStr;
			}
			title = arr[arr.length-2];
		}else{
			title = mParentTitleBundle;
		}
		return title;
	}
	
	/**
	 * A bean counts as cached only when both its remote id and its parent folder id match, so the
	 * same item reached under two parents is stored twice. The check is a linear scan of the whole
	 * cache.
	 */
	private boolean isContainsObj(BaseMyBoxBean beanOld){
		boolean flag = false;
		if(mData4Cache != null && mData4Cache.size() > 0){
			BaseMyBoxBean bean = null;
			for(int i=0; i<mData4Cache.size(); i++){
				bean = mData4Cache.get(i);
				if(bean != null){
					if(bean.getRemoteId().equals(beanOld.getRemoteId()) 
							&& bean.getParentFolderRemoteId().equals(beanOld.getParentFolderRemoteId())) {
						flag = true;
						break;
					}
				}
			}
		}else{
			flag = false;
		}
		
		return flag;
	}
	
	/**
	 * 刷新列表显示
	 */
	private void refreshListView() {
		// A fresh adapter is needed, rather than notifyDataSetChanged, because mData4Show may now
		// be a different list object.
		mMainMyBoxAdapter = new ChooseSignalSpaceFileAdapter(mContext, mData4Show, mSelectedFiles);
		mBoxDataLv.setAdapter(mMainMyBoxAdapter);
	}
	
	/**
	 * 刷新界面文字显示
	 */
	private void refreshTopView(String titleName) {
		// An empty name falls back to the starting title. For example, a title path of SEPARATOR
		// plus one title splits into an empty first segment, which generateTitleName can return.
		if(titleName.equals("")){
			mTitleTv.setText(mParentTitleBundle);
		}else{
			mTitleTv.setText(titleName);
		}
	}
	
	private void openListItem(BaseMyBoxBean bean, int pos){
		// Tapping a file toggles its selection and redraws. Tapping a folder fetches that folder,
		// and the current id and breadcrumbs move only after that fetch succeeds.
		if(bean.getType().equals("file")){
			if(mSelectedFiles.containsKey(bean.getRemoteId())){
				mSelectedFiles.remove(bean.getRemoteId());
			}else{
				mSelectedFiles.put(bean.getRemoteId(), bean);
			}
			mMainMyBoxAdapter.notifyDataSetChanged();
		}else if(bean.getType().equals("folder")){
			FolderBean folderBean = (FolderBean)bean;
			new GetSpaceFileListAsyncTask().execute("0", folderBean.getRemoteId(), folderBean.getName());
		}
	}
	
	private void back2LastDir(){
		// Exits at the space root ("0" or "-1") or at the folder the activity was opened in.
		// Otherwise it steps up one level from the cache, without a network call.
		if(mCurrentParentId.equals("0") || mCurrentParentId.equals("-1") || mCurrentParentId.equals(mParentIdBundle)){
			//退出
			finish();
		}else{
			// The id path must be trimmed and mCurrentParentId set before filtering, since
			// filterDataByParentId reads the field.
			mCurrentParentId = generateCurrentParentId();
			filterDataByParentId(mCurrentParentId);
			String titleName = generateTitleName();
			refreshTopView(titleName);
			refreshListView();
		}
	}
	
	@Override
	protected void onResume() {
		if(mMainMyBoxAdapter != null){
			mMainMyBoxAdapter.notifyDataSetChanged();
		}
		super.onResume();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	       // The back key walks up the folder tree instead of closing the screen directly.
	       if (keyCode == KeyEvent.KEYCODE_BACK) {
	    	   back2LastDir();
	    	   return true;
	       }
	       return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * Queues thumbnails only for files of file type 1 (images), as PhotoBeans of photo type 2
	 * keyed by remote id. The adapter later reads them from DownLoadThumbnailTask.mFileBitmap
	 * under "2_" plus that id.
	 */
	private void loadThumbnail(List<BaseMyBoxBean> list){
		List <PhotoBean> photos = new ArrayList<PhotoBean>();
		FileBean fileBean = null;
		for(BaseMyBoxBean boxBean : list){
			if(boxBean.getType().equals("file")){
				fileBean = (FileBean)boxBean;
				int fileType = fileBean.getFileType();
				if(fileType == 1){
					//图片文件加入缩略图下载列表
					PhotoBean photoBean = new PhotoBean();
					photoBean.setPhotoType(2);
					photoBean.setPhotoId(fileBean.getRemoteId());
					photoBean.setKey(fileBean.getRemoteId());
					photoBean.setExtType(fileBean.getExtType());
					photoBean.setSize(fileBean.getSize());
					photoBean.setObj(fileBean.getLocalPath());
					photos.add(photoBean);
				}
			}
		}
		if(photos.size()>0){
			CommonUtils.log("i", "rrrrrrrrrrrrrrrrrrrrrrrrrrr", ""+photos.size());
			DownLoadThumbnailTask downLoadThumbnailTask = new DownLoadThumbnailTask();
			downLoadThumbnailTask.setDownType(2);
			downLoadThumbnailTask.execute(photos);
		}
	}
	
	public class ThumbnailRefreshRecevier extends BroadcastReceiver  {
		@Override
		public void onReceive(Context context, Intent intent) {
			if(mMainMyBoxAdapter != null){
				mMainMyBoxAdapter.notifyDataSetChanged();
			}
		}
	 }
	
	@Override
	public void onDestroy() {
		mData4Show.clear();
		mData4Cache.clear();
		if(mThumbnailRefreshRecevier != null){
			mContext.unregisterReceiver(mThumbnailRefreshRecevier);
		}
		System.gc();
		super.onDestroy();
	}
	
	/**
	 * Params are refreshType, folder id and folder title (empty for a refresh). All state changes
	 * happen in onPostExecute on the UI thread. doInBackground only calls the API, whose list is
	 * read afterwards with getFileList.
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
			refreshType = Integer.valueOf(params[0]);
			parentId = params[1];
			orgName = params[2];
			return mCircleApi.getFsInFolder(mCircleIdBundle, parentId, 1, "-1");
		}
		@Override
		protected void onPostExecute(String result) {
			dlg.closeDlg();
			onLoad();
			// Any result other than "success" goes to TabMainActivity's handler with the API
			// response code, leaving the current folder, the paths and the lists untouched.
			if(result.equals("success")){
				if(!orgName.equals("")){
					mCurrentParentTitle = mCurrentParentTitle + SEPARATOR + orgName;
					refreshTopView(orgName);
				}
				// Refreshes ("-1" or the same id) do not lengthen the id path, so the path gains
				// one segment per folder entered.
				if(!parentId.equals("-1") && !parentId.equals(mCurrentParentId)){
					mCurrentParentIdStr = mCurrentParentIdStr + SEPARATOR + parentId;
				}
				mCurrentParentId = parentId;
				List <BaseMyBoxBean> beans = mCircleApi.getFileList();
				switch(refreshType){
				case 0:
				case 2:
					// Types 0 and 2 replace the shown list with the fetched beans, while still
					// adding unseen ones to the cache.
					if(mData4Show.size() > 0){
						mData4Show.clear();
					}
					if(beans.size() > 0){
						//更新mData
						for(int i=0; i<beans.size(); i++){
							mData4Show.add(beans.get(i));
							if(!isContainsObj(beans.get(i))){
								if(mCurrentParentId.equals("-1")){
									beans.get(i).setParentFolderRemoteId("0");
								}
								mData4Cache.add(beans.get(i));
							}
						}
					}
					//刷新列表
					refreshListView();
					loadThumbnail(mData4Show);
					break;
				// Type 1 appends. It skips the whole page when the new last item has the same
				// remote id as the current last one, treating the page as a repeat.
				case 1:
					//追加数据，末项相同时不更新
					BaseMyBoxBean beanNew = null, beanOld = null;
					if(beans.size() > 0){
						beanNew = beans.get(beans.size()-1);
						beanOld = mData4Show.get(mData4Show.size()-1);
						if(beanNew == null || beanOld == null || !beanNew.getRemoteId().equals(beanOld.getRemoteId())){
							//更新mData
							for(int i=0; i<beans.size(); i++){
								mData4Show.add(beans.get(i));
								if(!isContainsObj(beans.get(i))){
									if(mCurrentParentId.equals("-1")){
										beans.get(i).setParentFolderRemoteId("0");
									}
									mData4Cache.add(beans.get(i));
								}
							}
							//刷新列表
							refreshListView();
							loadThumbnail(mData4Show);
						}
					}
					break;
				default:
					break;
				}
			}else{
				TabMainActivity.mInstance.handleResultInfo(mContext, result, mCircleApi.getResponseCode());
			}
			super.onPostExecute(result);
		}
	}
	
	private AdapterView.OnItemClickListener onItemClick = new AdapterView.OnItemClickListener(){
    	@Override
    	public void onItemClick(AdapterView<?> parent, View view, int position,
    			long id) {
    		// List positions are one ahead of mData4Show, because a leading row occupies position
    		// 0, hence position-1.
    		BaseMyBoxBean bean = mData4Show.get(position-1);
    		openListItem(bean, position-1);
    	}
    };
    
    private View.OnClickListener onClick = new View.OnClickListener(){

		@Override
		public void onClick(View v) {
			switch(v.getId()){
			case R.id.act_common_topbar_back_btn:
				back2LastDir();
				break;
			case R.id.act_bottombar_submit_btn:
				// Serialises every selected bean, from all folders visited, into the launching
				// intent under "jsonStr" and returns it with RESULT_OK.
				FcommonJson json = new FcommonJson();
				String jsonStr = json.generateChooseFileStr(mSelectedFiles);
				CommonUtils.log("i", "########", jsonStr);
				Intent intent = getIntent();
				intent.putExtra("jsonStr", jsonStr);
				ChooseSignalSpaceFileActivity.this.setResult(Activity.RESULT_OK, intent);
				finish();
				break;
			default:
				break;
			}
		}
    };
}
