/*
 * Shows the project circle list with a search button, an empty-state message and pull-to-refresh,
 * and opens a circle's disk screen on tap. onCreateView only wires the views; loading starts when
 * resetView is called, which runs the first fetch and registers PhotoRefreshRecevier.
 * GetProjectSpaceListAsyncTask fills mData4Show, toggles the empty message, rebuilds the adapter
 * and starts photo downloads. onDestroy nulls mData4Show and unregisters the receiver, and a task
 * finishing afterwards drops its result.
 */
package com.lanvolia.android.zhiku.activity.space;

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
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanvolia.android.zhiku.AppContextData;
import com.lanvolia.android.zhiku.R;
import com.lanvolia.android.zhiku.activity.TabMainActivity;
import com.lanvolia.android.zhiku.activity.search.SearchSpaceActivity;
import com.lanvolia.android.zhiku.adapter.MainSpaceAdapter;
import com.lanvolia.android.zhiku.api.CircleApi;
import com.lanvolia.android.zhiku.dialog.WaitingDialog;
import com.lanvolia.android.zhiku.model.CircleBean;
import com.lanvolia.android.zhiku.model.PhotoBean;
import com.lanvolia.android.zhiku.threads.ZKDownLoadPhotoTask;
import com.lanvolia.android.zhiku.utils.CommonUtils;
import com.lanvolia.android.zhiku.utils.DateUtil;
import com.lanvolia.android.zhiku.view.XListView;

import java.util.ArrayList;
import java.util.List;

public class MainSpaceProjectFragment extends Fragment implements XListView.IXListViewListener{
	
	private Context mContext;
	private Button mSearchBtn;
	private RelativeLayout mEmptyContentLL;
	private TextView mEmptyContentTv;
	TabMainSpaceActivity mTabMainAct;
	private List<CircleBean> mData4Show;
	private XListView mProjectSpaceItemLv;
	private MainSpaceAdapter mMainProjectSpaceAdapter;
	private Boolean mHaveLoaded = false;
	private PhotoRefreshRecevier mPhotoRefreshRecevier = null;
	public MainSpaceProjectFragment() {
		mData4Show = new ArrayList<CircleBean>();
	}
	
	/**
	 * Only the search button is handled; it opens SearchSpaceActivity, and clicks from any other
	 * view fall through.
	 */
	private View.OnClickListener onClick=new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.act_main_projectspace_search_btn:
				Intent intent=new Intent(getActivity(),SearchSpaceActivity.class);
				mContext.startActivity(intent);
				break;
			default:
				break;
			}
		}
	};
	
	/**
	 * A tap at position p reads mData4Show.get(p - 1), so position 1 is the first circle. That
	 * circle's name, remote ID and grade are passed to SpaceDiskActivity.
	 */
	private AdapterView.OnItemClickListener onItemClick=new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
				long arg3) {
			Intent intent=new Intent(getActivity(),SpaceDiskActivity.class);
			intent.putExtra("mCircleTitleBundle",mData4Show.get(arg2-1).getName());
			intent.putExtra("mCircleIdBundle",mData4Show.get(arg2-1).getRemoteId());
			intent.putExtra("mCircleGrade", mData4Show.get(arg2-1).getGrade());
			CommonUtils.log("i", "prj fragment==>", "mCircleGrade="+mData4Show.get(arg2-1).getGrade());
			getActivity().startActivity(intent);
		}};
		
	/**
	 * Wires the list and the search button but loads no data. resetView has to be called
	 * afterwards, because refreshListView and the empty-state update rely on the fields set here.
	 */
	public View onCreateView(LayoutInflater mInflater, ViewGroup container,
			Bundle savedInstanceState) {

		LinearLayout view = null;
		if (container == null) {
			return null;
		} else {
			view = (LinearLayout) mInflater.inflate(R.layout.act_main_projectspace, container, false);
			mTabMainAct = (TabMainSpaceActivity) getActivity();
			mSearchBtn=(Button) view.findViewById(R.id.act_main_projectspace_search_btn);
			mEmptyContentLL=(RelativeLayout)view.findViewById(R.id.act_fragment_content_ll);
			mEmptyContentTv=(TextView)view.findViewById(R.id.act_fragment_content_tv);
			
			mSearchBtn.setOnClickListener(onClick);
			
			mProjectSpaceItemLv=(XListView) view.findViewById(R.id.act_main_projectspace_all_mlv);
			mProjectSpaceItemLv.setOnItemClickListener(onItemClick);
			mProjectSpaceItemLv.setPullLoadEnable(false);
			mProjectSpaceItemLv.setPullRefreshEnable(true);
			mProjectSpaceItemLv.setXListViewListener(this);
			
			return view;		
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = (TabMainSpaceActivity) getActivity();
		
	}
	
	/**
	 * Clearing the flag makes the next resetView fetch again. The receiver stays registered,
	 * because it is created only while null.
	 */
	public void onDestroyView() {
		super.onDestroyView();
		mHaveLoaded = false;
	}
	
	//停止下拉刷新动作
	private void onLoad() {
		// Any exception, such as a null list view before onCreateView has run, is ignored so
		// onPostExecute can go on.
		try{
			getListView().stopRefresh();
			getListView().stopLoadMore();
			getListView().setRefreshTime(DateUtil.getCurrentDate());
		} catch(Exception e){
			
		}
	}
	
	/**
	 *下拉加载最新记录
	 */
	@Override
	public void onRefresh(){
		
		//下拉
		new GetProjectSpaceListAsyncTask().execute("0");
	}

	/**
	 * Pull-to-load is disabled in onCreateView, so this callback does nothing.
	 */
	@Override
	public void onLoadMore(){
		
		//上拉
	}
	
	/**
	 * 载入圈子图片
	 * @param circleList
	 */
	private void loadPhoto(List<CircleBean> circleList){
		// Builds one PhotoBean per circle, keyed by the remote ID as text (remote ID 7 gives "7")
		// with photo type 2, and sends them all to one ZKDownLoadPhotoTask. No task starts for a
		// null or empty list.
		if(circleList != null){
			int size = circleList.size();
			List<PhotoBean> photoList = new ArrayList<PhotoBean>();
			
			for(int i =0;i< size;i++){
				CircleBean circle = circleList.get(i);
				PhotoBean bean =new PhotoBean();
				bean.setKey(""+circle.getRemoteId());
				bean.setPhotoType(2);
				bean.setPhotoId(circle.getPhotoId());
				
				photoList.add(bean);
			}
			if(photoList.size() > 0){
				ZKDownLoadPhotoTask downLoadPhotoTask =new ZKDownLoadPhotoTask();
				downLoadPhotoTask.setPhotoType(2);
				downLoadPhotoTask.execute(photoList);
			}
		}
	}
	/**
	 * Follows the same flow as the organization task, but it fetches with argument 1, and a
	 * "success" result with no circles shows the empty-state message. "0" or "2" replaces the
	 * list; "1" appends unless the last remote IDs match.
	 */
	private class GetProjectSpaceListAsyncTask  extends AsyncTask<String, String, String> {
		WaitingDialog dlg=null;
		private CircleApi circleApi;
		int refreshType =0;

		public GetProjectSpaceListAsyncTask() {
			super();
			circleApi =new CircleApi();
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Builds the dialog on mContext. If showing it throws, dlg is set to null so
			// onPostExecute skips closing it.
			dlg=new WaitingDialog(mContext, "正在加载");
			try{
				dlg.showDlg();
			}catch(Exception exp){
				exp.printStackTrace();
				dlg = null;
			}
		}

		@Override
		protected String doInBackground(String... params) {
			refreshType = Integer.valueOf(params[0]);
			// Returns the CircleApi status string; the parsed list is read from circleApi only
			// when it equals "success".
			return circleApi.getCircles(1);
		}

		protected void onPostExecute(String result) {
			if(dlg != null){
				dlg.closeDlg();
			}
			onLoad();
			if(mData4Show == null){
				// The fragment was destroyed while the fetch was running.
				return;
			}
			// Any other status leaves mData4Show as it was and is passed, with the response code,
			// to TabMainActivity.mInstance.handleResultInfo.
			if(result.equals("success")){
				List<CircleBean> circleList = circleApi.getCircleList();

				switch(refreshType){
				case 0:
				case 2:
					if(mData4Show.size()>0){
						mData4Show.clear();
					}
					
					// Visibility depends only on the fetched count: 0 circles shows the message,
					// and 1 or more hides it.
					if(circleList.size() > 0){
						mEmptyContentLL.setVisibility(View.GONE);
					}
					else{
						mEmptyContentLL.setVisibility(View.VISIBLE);
						mEmptyContentTv.setText("目前还没有群组云盘,请点击‘申请群组’,新建群组");
					}
					
					if(circleList.size() > 0){
						for(int i =0;i< circleList.size();i++){
							mData4Show.add(circleList.get(i));
						}
					}
					refreshListView();
					loadPhoto(mData4Show);
					
					break;
				// Appends the fetched circles only when the last fetched remote ID differs from
				// the last shown one. It then rebuilds the adapter and requests photos for every
				// shown circle, including ones already loaded.
				case 1:
					if(circleList.size() > 0){
						CircleBean boxNew = circleList.get(circleList.size()-1);
						CircleBean boxOld = mData4Show.get(mData4Show.size()-1);
						if(boxNew!= null && boxOld != null){
							if(boxNew.getRemoteId() == boxOld.getRemoteId()){
								break;
							}
						}
						
						for(int i =0;i< circleList.size();i++){
							mData4Show.add(circleList.get(i));
						}
						refreshListView();
						loadPhoto(mData4Show);
					}
					break;
				}
			}
			else {
				//获取不到信息
				TabMainActivity.mInstance.handleResultInfo(mContext, result, circleApi.getResponseCode());
			}
			super.onPostExecute(result);
		}
	}
	/**
	 * Replaces the adapter on each call. getListView returns null before onCreateView, so calling
	 * this earlier throws.
	 */
	private void refreshListView() {
		
		mMainProjectSpaceAdapter = new MainSpaceAdapter(mContext,mData4Show,false);
		getListView().setAdapter(mMainProjectSpaceAdapter);
	
	}
	/**
	 * When onCreate has not yet set mContext, it falls back to the context from AppContextData,
	 * and the receiver is then registered on that context. The first call per view fetches and
	 * registers; later calls only rebuild the adapter, without the network check the organization
	 * fragment makes.
	 */
	public void resetView(Context context) {
		if(mContext == null){
			mContext = AppContextData.getInstance().getContext(); //解决mContext为null的问题
		}
		if (!mHaveLoaded) {
			
				new GetProjectSpaceListAsyncTask().execute("0");
			
			mHaveLoaded = true;
			//注册广播
			if(mPhotoRefreshRecevier == null){
				IntentFilter filter=new IntentFilter("PHOTO_REFURBISH_VIEW");
				mPhotoRefreshRecevier = new  PhotoRefreshRecevier();
				mContext.registerReceiver(mPhotoRefreshRecevier, filter);
			}
		} 
		else {
			refreshListView();
		}
	}
	private XListView getListView(){
		return mProjectSpaceItemLv;
	}
	
	/**
	 * Redraws the current rows on each "PHOTO_REFURBISH_VIEW" broadcast; before the first adapter
	 * exists it does nothing.
	 */
	public class PhotoRefreshRecevier extends BroadcastReceiver {
		public PhotoRefreshRecevier() {
			
		}
		@Override
		public void onReceive(Context context, Intent intent) {
			if (mMainProjectSpaceAdapter != null) {
				mMainProjectSpaceAdapter.notifyDataSetChanged();
			}
		}
	}
	/**
	 * Nulls the shared list so a running task's onPostExecute returns early, then unregisters the
	 * receiver from mContext, printing and ignoring any exception.
	 */
	public void onDestroy() {
		if (mData4Show != null) {
			mData4Show.clear();
			mData4Show = null;
		}
		if (mPhotoRefreshRecevier != null) {
			try{
				mContext.unregisterReceiver(mPhotoRefreshRecevier);
			} catch (Exception e){
				e.printStackTrace();
			}
			
		}
		System.gc();
		super.onDestroy();
	}
}
