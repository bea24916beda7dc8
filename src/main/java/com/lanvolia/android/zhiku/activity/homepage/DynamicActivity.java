/*
 * Shows a pull-to-refresh feed of dynamics that can be filtered by circle. onCreate registers two
 * receivers, loads the circle list without showing it, and fills the list from the local cache. If
 * the cache is empty it falls through to a network load. Each network load runs a GetDynamicsTask
 * that captures mRefreshType at construction: 0 (initial) and 2 (pull refresh) replace mData4Show,
 * while 1 (load more) appends to it. mData4Show is the single list behind the adapter and is
 * changed by all three tasks before notifyDataSetChanged. onResume can send the user to a
 * lock-screen check and finish this screen.
 */
package com.lanvolia.android.zhiku.activity.homepage;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvolia.android.zhiku.AppContextData;
import com.lanvolia.android.zhiku.ConstData;
import com.lanvolia.android.zhiku.R;
import com.lanvolia.android.zhiku.activity.BaseActivity;
import com.lanvolia.android.zhiku.activity.TabMainActivity;
import com.lanvolia.android.zhiku.activity.index.TabMainInfoActivity;
import com.lanvolia.android.zhiku.activity.more.LockScreenCheckActivity;
import com.lanvolia.android.zhiku.api.CircleApi;
import com.lanvolia.android.zhiku.api.DynamicApi;
import com.lanvolia.android.zhiku.dialog.WaitingDialog;
import com.lanvolia.android.zhiku.model.CircleBean;
import com.lanvolia.android.zhiku.model.ConfigBean;
import com.lanvolia.android.zhiku.model.DynamicBean;
import com.lanvolia.android.zhiku.model.PhotoBean;
import com.lanvolia.android.zhiku.service.ListenNetState;
import com.lanvolia.android.zhiku.service.ZhiKuService;
import com.lanvolia.android.zhiku.threads.ZKDownLoadPhotoTask;
import com.lanvolia.android.zhiku.utils.CommonUtils;
import com.lanvolia.android.zhiku.utils.DateUtil;
import com.lanvolia.android.zhiku.utils.JsonParse;
import com.lanvolia.android.zhiku.utils.UserUtil;
import com.lanvolia.android.zhiku.view.XListView;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class DynamicActivity extends BaseActivity implements XListView.IXListViewListener{
	private TextView mTitleTv = null;
	private RelativeLayout mTitleRL;
	private View mIconView;
	private Button mBackBtn;
	private TextView mNewNumTv;
	
	private XListView mProjectSpaceItemLv;						// 列表
	private DynamicAdapter mAdapter;
	private RelativeLayout mEmptyContentLL;
	private TextView mEmptyContentTv;
	
	/**
	 * The adapter keeps this same list, so every change here appears only after
	 * notifyDataSetChanged.
	 */
	private List<DynamicBean> mData4Show = new ArrayList<DynamicBean>();  // 展示得列表动态数据
	private PhotoRefreshRecevier mPhotoRefreshRecevier = null;		//头像刷新广播	
	private ToastNewTweetRecevier mToastNewTweetRecevier = null;	//吐司动态数广播接收器
	
	/**
	 * "1" is the id of the synthetic "全部" (all) circle that LoadCircles puts first. Only results
	 * for this id are written to the local cache.
	 */
	private String mCurrentCircleId = "1";
	private List<CircleBean> mCircles = new ArrayList<CircleBean>();
	/**
	 * Built in the same order as mCircles, so a picker index selects the matching CircleBean.
	 */
	private String[] mCircleNames = null;
	/**
	 * Set only by onClicks. While it is showing, the back key closes it instead of leaving the
	 * screen.
	 */
	private WaitingDialog mDlg = null;
	private int mRefreshType = 0; //0:初始加载， 1:加载更多,  2：刷新
	private JsonParse mJsonParse = new JsonParse();
	private CommonUtils mCommonUtils = new CommonUtils();
	private Context mContext = null;
	private boolean isBackClick=false;  //是否是返回键退出
	private LoadCircles mLoadCircleTask = null;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.act_dynamic);
		
		// mContext must be set before initData, because initData registers a receiver through it.
		mContext = this;
		CommonUtils.log("i", "====>DynamicActivity", "onCreate");
		initData();
		
		findViews();
		setViews();
		
		mCircles.clear();
		mLoadCircleTask = new LoadCircles();
		// Parameters are (type 2, showOptions 0): the circles are fetched and cached in mCircles
		// but no picker opens.
		mLoadCircleTask.execute(2, 0);
		
		// The cached feed is shown first. GetLocalDynamicsTask starts a network load only if the
		// cache is empty.
		new GetLocalDynamicsTask().execute();
	}

	private void initData() {
		// The null checks stop a second registration. Both receivers are unregistered in
		// onDestroy.
		if(mPhotoRefreshRecevier == null){
			IntentFilter photofilter = new IntentFilter("PHOTO_REFURBISH_VIEW"); 
			mPhotoRefreshRecevier = new PhotoRefreshRecevier();			//头像
			mContext.registerReceiver(mPhotoRefreshRecevier, photofilter);
		}
		
		if(mToastNewTweetRecevier == null){
			IntentFilter filter = new IntentFilter("REFRESH_UNREADNUM_RECEIVER");
			mToastNewTweetRecevier = new ToastNewTweetRecevier();
			registerReceiver(mToastNewTweetRecevier, filter);
		}
	}

	private void findViews(){
		mProjectSpaceItemLv = (XListView)findViewById(R.id.dynamic_list_mlv);
		
		mBackBtn = (Button)findViewById(R.id.tabact_main_topbar_back_btn);
		mTitleTv = (TextView)findViewById(R.id.tabact_main_topbar_title_tv);
		mTitleTv.setText("动态");
		mTitleRL = (RelativeLayout)findViewById(R.id.tabact_main_topbar_title_rl);
		mIconView = findViewById(R.id.tabact_main_topbar_icon_view);
		
		mNewNumTv = (TextView)findViewById(R.id.act_dynamic_content_new_count);
		
		mEmptyContentLL = (RelativeLayout)findViewById(R.id.act_fragment_content_ll);
		mEmptyContentTv = (TextView)findViewById(R.id.act_fragment_content_tv);
		
	}

	private void setViews() {
		// Load more stays off until a result shows more data: hasNextPage from the server, or at
		// least 10 cached items.
		mProjectSpaceItemLv.setPullLoadEnable(false);	//下拉加载更多
		mProjectSpaceItemLv.setPullRefreshEnable(true);	//下拉刷新
		mProjectSpaceItemLv.setXListViewListener(this);
		mAdapter = new DynamicAdapter(mContext, mData4Show);
		mProjectSpaceItemLv.setAdapter(mAdapter);
		mBackBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				finishAct();
			}
		});
		// All three title-bar views open the circle picker through onClicks.
		mTitleRL.setOnClickListener(onClick);
		mIconView.setOnClickListener(onClick);
		mTitleTv.setOnClickListener(onClick);
		refreshUnreadNumView();
	}

	/**
	 * 刷新未读动态数
	 */
	private void refreshUnreadNumView(){
		// Index 7 of the shared unread array holds the dynamic count. A value of 3 shows
		// "有3条新动态,下拉刷新"; 0 or less hides the banner.
		int dynamicNum = TabMainInfoActivity.mUnreadNum[7];
		if(dynamicNum > 0){
			mNewNumTv.setText("有"+dynamicNum+"条新动态,下拉刷新");
			mNewNumTv.setVisibility(View.VISIBLE);
		}else{
			mNewNumTv.setVisibility(View.GONE);
		}
		
	}
	
	/**
	 * Ends both the refresh and load-more animations and stamps the time label. Every task calls
	 * it, whether it succeeds or fails.
	 */
	private void onLoad(String updateTime) {
		mProjectSpaceItemLv.stopRefresh();
		mProjectSpaceItemLv.stopLoadMore();
		mProjectSpaceItemLv.setRefreshTime(updateTime);
	}
	
	@Override
	public void onRefresh() {
		// Must be set before the task is created, because the task copies mRefreshType in a field
		// initializer.
		mRefreshType = 2;
		new GetDynamicsTask().execute();
	}

	@Override
	public void onLoadMore() {
		mRefreshType = 1;
		new GetDynamicsTask().execute();
	}
	
	/**
	 * 动态加载头像
	 */
	private void loadPhoto(List<DynamicBean> dynamics){
		// Builds one type-1 PhotoBean per dynamic, keyed by the poster's user id as a string. A
		// user with several posts gets one entry per post. The download task starts only if at
		// least one bean was built.
		if(dynamics==null){
			return;
		}
		int size = dynamics.size();
		List<PhotoBean> photos = new ArrayList<PhotoBean>();
		for(int i = 0; i< size; i++){
			DynamicBean dynamicBean = dynamics.get(i);
			PhotoBean photoBean = new PhotoBean();
			photoBean.setKey(""+dynamicBean.getUserId());
			photoBean.setPhotoType(1);
			photoBean.setPhotoId(dynamicBean.getUserPhotoId());
			photos.add(photoBean);
		}
		if(photos.size()>0){
			ZKDownLoadPhotoTask downLoadPhotoTask = new ZKDownLoadPhotoTask();
			downLoadPhotoTask.setPhotoType(1);
			downLoadPhotoTask.execute(photos);
		}
	}
	
	private void finishAct(){
		// Sends ACCEPT_ALARM_RECEIVER before clearing both lists and finishing.
		Intent intentBroadcast = new Intent("ACCEPT_ALARM_RECEIVER");
		sendBroadcast(intentBroadcast);
		mCircles.clear();
		mData4Show.clear();
		finish();
	}
	
	
	@Override
	public void onDestroy() {
		if(mPhotoRefreshRecevier != null){
			unregisterReceiver(mPhotoRefreshRecevier);			//注销广播
		}
		if(mToastNewTweetRecevier != null){
			unregisterReceiver(mToastNewTweetRecevier);			//注销广播
		}
		super.onDestroy();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is always reported as handled. It cancels any circle load and then either closes
		// the waiting dialog, keeping the screen, or finishes. All other keys go to the
		// superclass.
		boolean handled = true;
		if(keyCode == KeyEvent.KEYCODE_BACK){
			if(mLoadCircleTask != null){
				mLoadCircleTask.cancel(true);
			}
			if(mDlg != null && mDlg.isShow()){
				mDlg.closeDlg();
			}else{
				finishAct();
			}
			
		}else{
			handled = super.onKeyDown(keyCode, event);
		}
		return handled;
	}
	

	public class PhotoRefreshRecevier extends BroadcastReceiver{			//头像刷新广播
		 
		@Override
		public void onReceive(Context context, Intent intent) {
			if(mAdapter != null){
				// Redraws the rows so the adapter picks up avatars after a photo broadcast.
				mAdapter.notifyDataSetChanged();
			}

		}
	}
	
	/**
	 * 吐司新动态数广播接收器
	 *
	 */
	public class ToastNewTweetRecevier extends BroadcastReceiver{			
		 
		@Override
		public void onReceive(Context context, Intent intent) {
			// Any exception while updating the banner is printed and dropped, so the receiver
			// never throws.
			try {
				refreshUnreadNumView();
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
	}
	
	private View.OnClickListener onClick = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.tabact_main_topbar_title_tv:
			case R.id.tabact_main_topbar_title_rl:
			case R.id.tabact_main_topbar_icon_view:
				
				onClicks();
				break;
			}
		}

		
	};
	
	private void onClicks() {
		// Loads circles only when online. The waiting dialog shown here is closed in
		// LoadCircles.onPostExecute, and showOptions 1 opens the picker after the load.
		if (ListenNetState.haveInternet()) {			
			mDlg = new WaitingDialog(mContext, "正在加载");
			mDlg.showDlg();
			mLoadCircleTask = new LoadCircles();
			mLoadCircleTask.execute(2,1);
		}else{
			Toast.makeText(mContext, "网络连接失败，请检查网络设置", Toast.LENGTH_SHORT).show();
		}
		
	}
	
	private AlertDialog.Builder getBuilder() {
		AlertDialog.Builder builder = null;
	
		// The picker items are mCircleNames and `which` indexes mCircles, which relies on both
		// being built together. Choosing the current circle does nothing. Choosing another
		// switches to it and runs an initial load (mRefreshType 0), which shows a waiting dialog
		// and replaces the list.
		builder = new AlertDialog.Builder(mContext).setTitle("请选择") // 设置标题
		.setItems(mCircleNames, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog,
								int which) {
							CircleBean item = mCircles.get(which);
							if(mCurrentCircleId == null || !mCurrentCircleId.equals(item.getRemoteId())){
								mCurrentCircleId = item.getRemoteId();
								mRefreshType = 0;
								new GetDynamicsTask().execute();
							}
							
						}
					});
				
		return builder;
	}
	
	private class LoadCircles extends AsyncTask<Integer, String, String>{
		CircleApi circleApi = new CircleApi();
		int showOptions = 0;
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
		@Override
		protected String doInBackground(Integer... params) {
			// params[0] is the circle type passed to getCircles; params[1] is the show-picker
			// flag.
			int type = params[0];
			showOptions = params[1];
			String result = circleApi.getCircles(type);
			// If back was pressed during the request, the result is replaced with an empty string.
			if(isCancelled()){
				result = "";
			}
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
            if(mDlg != null){
            	mDlg.closeDlg();
            }
			// Only the exact string "success" counts as success. Any other result is passed with
			// the response code to TabMainActivity for handling.
			if(result.equals("success")){
				List<CircleBean> circles = circleApi.getCircleList();
				int size = circles.size();
				// If the server returns no circles, mCircles and mCircleNames keep their previous
				// contents.
				if(size > 0){
					if(mCircles == null){
						mCircles = new ArrayList<CircleBean>();
					}
					mCircles.clear();
					// Example: the server returns three circles and one is denied, so mCircles
					// becomes "全部" plus the two allowed circles, three entries in all.
					CircleBean tempC = new CircleBean();
					tempC.setRemoteId("1");
					tempC.setName("全部");
					tempC.setGrade(0);
					mCircles.add(tempC);
					
					for(int i = 0; i< size ; i++){
						CircleBean item = circles.get(i);
						if(!item.isDeny()){
							mCircles.add(item);
						}
						
					}
					
					mCircleNames = new String[mCircles.size()];
					for(int i = 0 ; i< mCircles.size() ; i++){
						CircleBean item = mCircles.get(i);
						mCircleNames[i] = item.getName();
					}
					
					
				}
				if(showOptions == 1){
					// isBackClick set to true skips the picker once and resets the flag. Any
					// exception while building or showing the picker is ignored.
					try {
						if(isBackClick==true){
							isBackClick=false;
						}else{
							AlertDialog.Builder builder = getBuilder();
							builder.show();							
						}
					} catch (Exception e) {
						
					}
				}
			}else{
				TabMainActivity.mInstance.handleResultInfo(mContext, result,
						circleApi.getResponseCode());
			}
			super.onPostExecute(result);
		}
		
	}
	
	private class GetDynamicsTask extends AsyncTask<String, String, String>{
		WaitingDialog dlg = null;
		DynamicApi dynamicApi = new DynamicApi();
		/**
		 * Captured once at construction, so a later refresh that changes mRefreshType does not
		 * change how this task merges its result.
		 */
		private final int mTaskRefreshType = mRefreshType;
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Reads the field rather than the captured copy; both match because execute is called
			// right after construction.
			if(mRefreshType == 0){
				dlg = new WaitingDialog(mContext, "正在加载");
				dlg.showDlg();
			}
		}
		@Override
		protected String doInBackground(String... params) {
			// "0" requests the first page. For load more, the last shown item's remote id is the
			// cursor; if it is "1024", the request is (mCurrentCircleId, "1024").
			String orderNum = "0";
			if(mData4Show != null && mData4Show.size() >0 &&mTaskRefreshType == 1){ //加载更多
				DynamicBean last = mData4Show.get(mData4Show.size()-1);
				orderNum = last.getRemoteId();
			}
			return dynamicApi.dynamicListGet(mCurrentCircleId, orderNum);
			
		}

		@Override
		protected void onPostExecute(String result) {
            if(dlg != null){
            	dlg.closeDlg();
            }
            // The refresh animations stop and the time label resets to now, whether or not the
            // request succeeded.
            onLoad(DateUtil.getCurrentDate());
			if(result.equals("success")){
				TabMainInfoActivity.mUnreadNum[7] =0; 	//未读动态数置为0
				List<DynamicBean> dynamics = dynamicApi.getDynamicList();
				switch (mTaskRefreshType) {
				case 0:	//初始
				case 2:	//下拉刷新
					TabMainInfoActivity.mUnreadNum[7] =0; 	//未读动态数置为0
					mNewNumTv.setVisibility(View.GONE);
					mData4Show.clear();
					// An empty first page shows the "no dynamics yet" panel instead of the list.
					if(dynamics.size()>0){
						mEmptyContentLL.setVisibility(View.GONE);
					}else{
						mEmptyContentLL.setVisibility(View.VISIBLE);
						mEmptyContentTv.setText("该组织或群组下还没有最新动态");
					}
					int size = dynamics.size();
					if(size>0){
						for(int i = 0; i<size; i++){
							DynamicBean dynamicBean = dynamics.get(i);
							mData4Show.add(dynamicBean);
						}
					}
					
					// Only the all-circles feed is saved, serialized to JSON, for
					// GetLocalDynamicsTask to read on the next launch. An empty result also
					// overwrites the cache.
					if(mCurrentCircleId.equals("1")){//保存动态 
						String dynamicStr = mJsonParse.generateDynamicInfoJson(dynamics);
						mCommonUtils.saveDynamicInfo(dynamicStr);
					}
					break;
				case 1:	//加载更多
					int size1 = dynamics.size();
					if(size1>0){
						for(int i = 0; i<size1; i++){
							DynamicBean dynamicBean = dynamics.get(i);
							mData4Show.add(dynamicBean);
						}
					}
					break;
				}
				// Load more is enabled only when the server reports another page.
				if(dynamicApi.hasNextPage()){
					mProjectSpaceItemLv.setPullLoadEnable(true);
				}else{
					mProjectSpaceItemLv.setPullLoadEnable(false);
				}
				// Avatars are requested only for the new batch, not for rows already shown.
				loadPhoto(dynamics);
				if(mAdapter != null){
					mAdapter.notifyDataSetChanged();
				}
			}else{
				TabMainActivity.mInstance.handleResultInfo(mContext, result,
						dynamicApi.getResponseCode());
			
			}
			super.onPostExecute(result);
		}
		
	}
	
	private class GetLocalDynamicsTask extends AsyncTask<String, String, String>{
		List<DynamicBean> dynamics = null;
		String lastUpdateTime = "";
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
		@Override
		protected String doInBackground(String... params) {
			// Runs off the UI thread: parses the cached feed and reads the stored last-update
			// time.
			String dynamicsStr = mCommonUtils.getDynamicStr();
			dynamics = mJsonParse.parseDynamicJson(dynamicsStr);
			UserUtil userUtil = new UserUtil();
			lastUpdateTime = userUtil.getDynamicUpdateTimeTmp();
			return "";
		}

		@Override
		protected void onPostExecute(String result) {
			mData4Show.clear();
			// A missing or empty stored time falls back to the current date for the refresh label.
			if(lastUpdateTime == null || lastUpdateTime.equals("")){
				lastUpdateTime = DateUtil.getCurrentDate();
			}
			onLoad(lastUpdateTime);
			if(dynamics !=null && dynamics.size() > 0){
				for(int i = 0; i< dynamics.size() ;i++){
					DynamicBean dys =  dynamics.get(i);
					// Null entries from parsing are skipped so the adapter never receives one.
					if(dys != null){
						mData4Show.add(dys);
					}
				}
			}
			// Example: 12 cached items enable load more; 8 disable it. An empty cache starts a
			// network load while mRefreshType is still 0, so a waiting dialog appears.
			if(mData4Show != null && mData4Show.size()>0){
				if(mData4Show.size() >=10){
					mProjectSpaceItemLv.setPullLoadEnable(true);
				}else{
					mProjectSpaceItemLv.setPullLoadEnable(false);
				}
				loadPhoto(mData4Show);
				if(mAdapter != null){
					mAdapter.notifyDataSetChanged();
				}
			}else{
				//请求网络数据
				new GetDynamicsTask().execute();
			}
			super.onPostExecute(result);
		}
		
	}
	  private void checkScreenLockGesture(){
		  // If the user's config has a non-empty lock gesture, this sets the service's locking
		  // flag, opens LockScreenCheckActivity tagged with this screen's quick-act value, and
		  // finishes this screen. With no gesture it does nothing.
		  UserUtil userUtil = AppContextData.getInstance().getUserUtilInstance();
		  ConfigBean configBean = userUtil.getConfigBeanByUserId(AppContextData.getInstance().getUserBeanInstance().getRemoteId());
		  if(configBean.getLockScreenGesture() != null && !configBean.getLockScreenGesture().equals("")){
			  ZhiKuService.isLockingFlag = true;
			  Intent intentLock = new Intent(mContext, LockScreenCheckActivity.class);
			  intentLock.putExtra("QuickAct",ConstData.LOCK_SCREEN_ACT_DYNAMIC);
			  startActivity(intentLock);
			  finish();
		  }
	  }
 
		@Override
		protected void onResume() {
			// Three checks can redirect to the lock screen: a lock already flagged; an open from a
			// notification after at least a minute in the background; or at least a minute in the
			// background with no lock flagged. Otherwise the app is marked as in the foreground.
			super.onResume();
			CommonUtils.log("i", "TabMainFlowAppActivity==>onResume==>", "on resume 1");
			Intent intent=getIntent();
			if(intent!=null){
				if(ZhiKuService.isLockingFlag){
					CommonUtils.log("i", "TabMainFlowAppActivity==>onResume==>", "on resume 1-1==ZhiKuService.isLockingFlag=true");
					checkScreenLockGesture();
					return ;
				}else{
					CommonUtils.log("i", "TabMainFlowAppActivity==>onResume==>", "on resume 2==");
					boolean switchFromNotificationFlag=intent.getBooleanExtra("notificationFlag", false);
					if(switchFromNotificationFlag){
						CommonUtils.log("i", "TabMainFlowAppActivity==>onResume==>", "on resume 3"+(new Date().getTime()-ZhiKuService.mZkbackTime));
						// 1000*60*1 is 60000 ms. If the app went to the background 90 seconds ago,
						// 90000 >= 60000 and the lock check runs.
						if(ZhiKuService.isForeground==false && (new Date().getTime()-ZhiKuService.mZkbackTime >= 1000*60*1)){ //超过1分钟，需要解锁
							CommonUtils.log("i", "TabMainFlowAppActivity==>onResume==>", "on resume 4");
							checkScreenLockGesture();
							return;
						}
					}
				}
			}
			try{
				if(ZhiKuService.isForeground==false && (new Date().getTime()-ZhiKuService.mZkbackTime >= 1000*60*1)){
					if(!ZhiKuService.isLockingFlag){
						CommonUtils.log("i", "TabMainFlowAppActivity==>onResume==>isHomeMode", "on resume 5");
						checkScreenLockGesture();	
						return;
					}	
				}		
				// Marking the app as foreground makes later resumes skip the time check until the
				// service clears the flag.
				ZhiKuService.isForeground=true;
				CommonUtils.log("i","-----------","=========================前台运行"+(new Date().getTime()-ZhiKuService.mZkbackTime));
			}catch(Exception e){
				e.printStackTrace();
			}
			
			// Clearing these extras stops a later resume from treating the same intent as a new
			// notification open.
			intent.putExtra("switchId", -1);
			intent.putExtra("notificationFlag", false);
			
		}

}
