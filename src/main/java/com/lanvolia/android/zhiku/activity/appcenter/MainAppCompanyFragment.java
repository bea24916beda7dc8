/*
 * Shows the app list from the activity's shared list at index 1 in an XListView with
 * pull-to-refresh and page-by-page loading. The list is filled by GetAppsAsyncTask, which calls
 * AppCenterApi, then either replaces the list or appends to it, requests the icons and redraws.
 * resetView is the entry point: on its first call it shows a waiting dialog, starts the load and
 * registers two broadcast receivers that redraw the list; later calls only redraw. resetView uses
 * views found in onCreateView, so onCreateView must run first.
 */
package com.lanvolia.android.zhiku.activity.appcenter;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;

import com.lanvolia.android.zhiku.AppContextData;
import com.lanvolia.android.zhiku.R;
import com.lanvolia.android.zhiku.activity.TabMainActivity;
import com.lanvolia.android.zhiku.api.AppCenterApi;
import com.lanvolia.android.zhiku.dialog.WaitingDialog;
import com.lanvolia.android.zhiku.model.ApplicationBean;
import com.lanvolia.android.zhiku.model.PhotoBean;
import com.lanvolia.android.zhiku.model.UserBean;
import com.lanvolia.android.zhiku.threads.ZKDownloadAppIconOrPicTask;
import com.lanvolia.android.zhiku.utils.CommonUtils;
import com.lanvolia.android.zhiku.utils.DateUtil;
import com.lanvolia.android.zhiku.view.XListView;

import java.util.ArrayList;
import java.util.List;

public class MainAppCompanyFragment extends Fragment implements XListView.IXListViewListener{
	
	//属性列表
	public static final String DEFAULT_ORDER_ID="-1";
	
	//属性列表
	MainAppCenterActivity mAct;
	private Context mContext;
	private XListView mAppItemLv;
	private LinearLayout mContentLL;
	
	//定义的变量
	private Button mParentRefreshBtn;
	private UserBean mUserBean;
	private MainAppListAdapter mAppListAdapter;
	/**
	 * This is the same list object as the activity's company list, so adding or clearing items
	 * here changes the activity's data too.
	 */
	private List<ApplicationBean> mData4Show=null;
	private PhotoRefreshRecevier mPhotoRefreshRecevier=null; //刷新图片的广播
	private SaveTaskInfoReceiver mSaveTaskInfoReceiver=null; //处理新任务的广播
	/**
	 * Ensures that the first load, the dialog and the receiver registration in resetView happen
	 * only once.
	 */
	private Boolean mHaveLoaded=false;
	/**
	 * True from onPreExecute to onPostExecute of a load; refreshUIView skips redrawing during that
	 * time.
	 */
	private boolean isLoading=false;//标识,是否正在加载新数据
	/**
	 * Records whether the last successful response reported another page; it controls whether
	 * pull-to-load is enabled.
	 */
	private boolean hasNextpage=false;//是否有下一页数据
	
	WaitingDialog dlg=null;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
			// With no container no view is built, and the view fields used later stay null.
			if(container==null){
				return null;
			}
			LinearLayout mCurnView=(LinearLayout)inflater.inflate(R.layout.act_appcenter_content, container, false);
			mContext=container.getContext();
			mAct = (MainAppCenterActivity) this.getActivity();
			mData4Show=mAct.getData4Show(1);//获取数据
			mParentRefreshBtn=(Button)getActivity().findViewById(R.id.act_topbar_refresh_btn);
			mAppItemLv = (XListView)mCurnView.findViewById(R.id.applist_mlv);
			mAppItemLv.setOnItemClickListener(onItemClick);
			// Pull-to-load stays off until a response reports a next page.
			mAppItemLv.setPullLoadEnable(false);
			mAppItemLv.setPullRefreshEnable(true);
			mAppItemLv.setXListViewListener(MainAppCompanyFragment.this);
			mContentLL=(LinearLayout)mCurnView.findViewById(R.id.appcenter_content_ll);
			mContentLL.setBackgroundColor(Color.parseColor("#f7f7f7"));
			mAppListAdapter=new MainAppListAdapter(mContext, mData4Show,1);
			mAppItemLv.setAdapter(mAppListAdapter);
			mUserBean=AppContextData.getInstance().getUserBeanInstance();
		    return mCurnView;
	}
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mAct = (MainAppCenterActivity) this.getActivity();
		mContext=mAct;
		
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}
	
	
	private AdapterView.OnItemClickListener onItemClick=new AdapterView.OnItemClickListener() {
		  @Override
		  public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
			  // The click position is offset by one against mData4Show, so the row at position 1
			  // opens element 0.
			  ApplicationBean appBean=mData4Show.get(arg2-1);
			  if(appBean!=null){
				  Intent intent=new Intent(mAct,AppDetailActivity.class);
				  intent.putExtra("mAppIdBundle",appBean.getRemoteId());
				  mAct.startActivity(intent);
			  }
		  }
	};
	
	/**
	 * 设置OnClick方法
	 */
	private View.OnClickListener onClick=new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			dlg = new WaitingDialog(getActivity(), "正在加载");
			dlg.showDlg();
			// Arguments are an order id of "-1" and refresh type "0", so the whole list is
			// reloaded and replaced.
			new GetAppsAsyncTask().execute(new String[]{DEFAULT_ORDER_ID,"0"});
		}
	};
	
	/**
	 * 结束下拉刷新和加载更多
	 */
	private void onLoad() {
		// Ends both the refresh and load-more indicators and stamps the current time as the
		// refresh time.
		mAppItemLv.stopRefresh();
		mAppItemLv.stopLoadMore();
		mAppItemLv.setRefreshTime(DateUtil.getCurrentDate());
	}
	
	@Override
	public void onRefresh() {
		// A pull-to-refresh reloads from the start and replaces the list, without the waiting
		// dialog.
		new GetAppsAsyncTask().execute(new String[]{DEFAULT_ORDER_ID,"0"});
	}

	@Override
	public void onLoadMore() {
		//进行Model查询
		if(mData4Show.size()>0){
			ApplicationBean applicationBean=mData4Show.get(mData4Show.size()-1);
			new GetAppsAsyncTask().execute(new String[]{applicationBean.getOrderId(),"1"});
		}
	}
	

	/**
	 * 下载应用图标
	 */
	private void loadPhoto(List<ApplicationBean> appBeans) {
		// Builds one PhotoBean per app, keyed by its photo id as text and marked with type 4, and
		// sends them all to a single download task.
		if(appBeans!=null){
			int count=appBeans.size();
			List<PhotoBean> mDownloadList=new ArrayList<PhotoBean>();
			for(int i=0;i<count;i++){
				ApplicationBean appBean=appBeans.get(i);
				PhotoBean photoBean=new PhotoBean();
				photoBean.setKey(appBean.getPhotoId()+"");
				photoBean.setPhotoId(appBean.getPhotoId());
				photoBean.setPhotoType(4);
				mDownloadList.add(photoBean);
			}
			if(mDownloadList.size()>0){
				ZKDownloadAppIconOrPicTask downLoadPhotoTask=new ZKDownloadAppIconOrPicTask();
				downLoadPhotoTask.setPhotoType(4);
				downLoadPhotoTask.execute(mDownloadList);
			}
		}
	}
	
	/**
	 * 刷新数据
	 */
	private void refreshListView(){
		// The adapter is built only if it is missing; otherwise it redraws over the shared list.
		if(mAppListAdapter==null){
			mAppListAdapter=new MainAppListAdapter(mContext, mData4Show,1);
			mAppItemLv.setAdapter(mAppListAdapter);
		}else{
			mAppListAdapter.notifyDataSetChanged();
		}
		if(hasNextpage){
			mAppItemLv.setPullLoadEnable(true);
		}
		else{
			mAppItemLv.setPullLoadEnable(false);
		}
	}
	
	//未在加载时刷新列表显示
    public void refreshUIView(){
    	if(mAppListAdapter!=null&&!isLoading){
    		mAppListAdapter.notifyDataSetChanged();
    	}
    }
    
    /**
     * 刷新
     */
    public void resetView(){
    	// Reads the shared list again so the fragment always uses the activity's current instance.
    	mData4Show=mAct.getData4Show(1);
    	mParentRefreshBtn.setOnClickListener(onClick);
		if(!mHaveLoaded){
			dlg = new WaitingDialog(getActivity(), "正在加载");
			dlg.showDlg();
            new GetAppsAsyncTask().execute(new String[]{DEFAULT_ORDER_ID,"0"});
            //只加载一次
            mHaveLoaded=true;
            if(mPhotoRefreshRecevier==null){
            	IntentFilter filter = new IntentFilter(); 
            	filter.addAction("PHOTO_REFURBISH_VIEW");
            	mPhotoRefreshRecevier=new PhotoRefreshRecevier();
            	// Registered on mContext and unregistered in onDestroy; the null checks stop a
            	// second registration.
            	mContext.registerReceiver(mPhotoRefreshRecevier, filter);
            }
            //处理任务信息的广播
            if(mSaveTaskInfoReceiver==null){
            	IntentFilter filter = new IntentFilter(); 
            	filter.addAction("SAVE_TASKINFO_RECEIVER");
            	mSaveTaskInfoReceiver=new SaveTaskInfoReceiver();
            	mContext.registerReceiver(mSaveTaskInfoReceiver, filter);
            }
		}else{
			// After the first load, a page switch only redraws and shows the empty-list image when
			// there are no apps.
			refreshListView();
			if(mContentLL!=null&&mData4Show!=null){
				if(mData4Show.size()>0){
					mContentLL.setBackgroundColor(Color.parseColor("#f7f7f7"));	
				}else{
					mContentLL.setBackgroundResource(R.drawable.appcenter_noapp_info);
				}
			}
		}
    }
    
    @Override
    public void onResume() { 
        super.onResume(); 
        CommonUtils.log("i", "MainAppCompanyFragment", "onResume"); 
        if(mAppListAdapter!=null){
        	mAppListAdapter.notifyDataSetChanged();
        }
		// The empty-list background is set only after loading has started, so an empty list is not
		// shown as "no apps" before the first request.
		if(mHaveLoaded){
			if(mContentLL!=null&&mData4Show!=null){
				if(mData4Show.size()>0){
					mContentLL.setBackgroundColor(Color.parseColor("#f7f7f7"));	
				}else{
					mContentLL.setBackgroundResource(R.drawable.appcenter_noapp_info);
				}
			}
		}
    }
 
    @Override
    public void onPause() {
        super.onPause(); 
        CommonUtils.log("i", "MainAppCompanyFragment", "onPause"); 
    } 
	
    @Override
    public void onStop() {
    	super.onStop();
        CommonUtils.log("i", "MainAppCompanyFragment", "onStop"); 
    } 
	
	@Override
	public void onDestroy() {
	    //销毁广播
	    if(mData4Show!=null){
	    	// Clears the list shared with the activity before the receivers are removed.
	    	mData4Show.clear();
	    }
	    if(mPhotoRefreshRecevier!=null){
	    	this.getActivity().unregisterReceiver(mPhotoRefreshRecevier);
	    }
	    if(mSaveTaskInfoReceiver!=null){
	    	this.getActivity().unregisterReceiver(mSaveTaskInfoReceiver);
	    }
	    super.onDestroy();
	}
	
	/**
	 * The parameters are the order id and a refresh type: 0 or 2 replaces the list, 1 appends to
	 * it.
	 */
	private class GetAppsAsyncTask extends AsyncTask<String, String, String> {
		
		AppCenterApi appCenterApi=null;
		int refreshType=0;
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			isLoading=true;
			appCenterApi=new AppCenterApi();
		}

		@Override
		protected String doInBackground(String... paras) {
			String orderId=paras[0];
			refreshType=Integer.valueOf(paras[1]);
			// The returned status string is "success" when appCenterApi holds a parsed list and a
			// next-page flag.
			return appCenterApi.appList(2,orderId);
		}

		@Override
		protected void onPostExecute(String result) {
			isLoading=false;
			if(dlg!=null){
				dlg.closeDlg();
			}
			onLoad();
			if(result.equals("success")){
				//处理成功返回的数据
				List<ApplicationBean> appBeans=appCenterApi.getAppList();
				hasNextpage=appCenterApi.isHasNextPage();
				switch (refreshType) {
				case 0:
				case 2:
					// Replace mode, for example: ten items are shown and five arrive, so the list
					// ends with those five and the background shows the list colour.
					if(mData4Show.size()>0){
						mData4Show.clear();
					}
					if(appBeans.size()>0){
						for(int i=0;i<appBeans.size();i++){
							mData4Show.add(appBeans.get(i));
						}
					}
					if(mData4Show.size()>0){
						mContentLL.setBackgroundColor(Color.parseColor("#f7f7f7"));	
					}else{
						mContentLL.setBackgroundResource(R.drawable.appcenter_noapp_info);
					}
					loadPhoto(mData4Show);
					refreshListView();
					break;
				case 1:
					if(appBeans.size()>0){
						for(int i=0;i<appBeans.size();i++){
							mData4Show.add(appBeans.get(i));
						}
					}
					// Icons are requested for the whole list, earlier pages included, not just the
					// items added now.
					loadPhoto(mData4Show);
					refreshListView();
					break;
				default:
					break;
				}
				if(appCenterApi.isHasNextPage()){
					mAppItemLv.setPullLoadEnable(true);
				}else{
					mAppItemLv.setPullLoadEnable(false);
				}
			}else{
				// Any other status goes to TabMainActivity together with the API's response code.
				TabMainActivity.mInstance.handleResultInfo(mAct,result,appCenterApi.getResponseCode());
			}
			super.onPostExecute(result);
		}
		
	}


    /**
     *  监听图片刷新广播
     */
    public class PhotoRefreshRecevier extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            //跟新界面显示
            if(mAppListAdapter!=null){
            	// Redraws rows on a "PHOTO_REFURBISH_VIEW" broadcast so that newly downloaded
            	// icons appear.
            	mAppListAdapter.notifyDataSetChanged();
            }
        }
    }
    
    /**
     * 监听任务信息保存广播
     **/
    private class SaveTaskInfoReceiver extends BroadcastReceiver {					
		@Override
		public void onReceive(Context context, Intent intent) {
			// The action is checked explicitly, so only "SAVE_TASKINFO_RECEIVER" broadcasts cause
			// a redraw.
			if(intent!=null&&intent.getAction()!=null&&intent.getAction().equals("SAVE_TASKINFO_RECEIVER")){
				CommonUtils.log("i","zhikuservice==>","SAVE_TASKINFO_RECEIVER");
				//跟新界面显示
				if(mAppListAdapter!=null){
		    		mAppListAdapter.notifyDataSetChanged();
		    	}
			}
		}	
    }
	 
}
