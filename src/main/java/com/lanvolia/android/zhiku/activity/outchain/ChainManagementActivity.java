/*
 * Lists the user's external links in a pull-to-refresh XListView and keeps the list in step with
 * additions and deletions. onCreate registers a receiver for the add and delete broadcasts, binds
 * an adapter to the shared list mData4Show, and loads the first page. GetChainListAsyncTask
 * fetches one page through ChainApi.chainsGet using an order-id cursor. Its onPostExecute either
 * replaces the list or appends to it, turns pull-up loading on or off depending on whether another
 * page exists, and calls refreshListView to redraw the list and the empty view. A pull-down or an
 * add broadcast reloads from "-1". A pull-up continues from the last item's order id. A delete
 * broadcast removes the matching item locally. Tapping a row opens ChainDetailActivity, but only
 * when the network is available.
 */
package com.lanvolia.android.zhiku.activity.outchain;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvolia.android.zhiku.R;
import com.lanvolia.android.zhiku.activity.BaseActivity;
import com.lanvolia.android.zhiku.activity.TabMainActivity;
import com.lanvolia.android.zhiku.api.ChainApi;
import com.lanvolia.android.zhiku.dialog.WaitingDialog;
import com.lanvolia.android.zhiku.model.ChainBean;
import com.lanvolia.android.zhiku.service.ListenNetState;
import com.lanvolia.android.zhiku.utils.CommonUtils;
import com.lanvolia.android.zhiku.utils.DateUtil;
import com.lanvolia.android.zhiku.view.XListView;

import java.util.ArrayList;
import java.util.List;

/**
 * 外链管理
 * 
 * 
 */
public class ChainManagementActivity extends BaseActivity implements XListView.IXListViewListener{
	
	private final String TAG = "ChainManagementActivity";
	private Button mTopBackBtn;
	private LinearLayout mBottomLL;
	private TextView mTitleTv;
	private XListView mBoxDataLv;
	private RelativeLayout mEmptyContentLL;
	private TextView mEmptyContentTv;
	private ChainManagementAdapter mAdapter = null;
	/**
	 * The adapter shares this same list object, so changes made here show up after
	 * notifyDataSetChanged. It is only changed in onPostExecute and in the receiver, both of which
	 * run on the main thread.
	 */
	private List<ChainBean> mData4Show = new ArrayList<ChainBean>();
	private RefreshUIRecevier mRefreshUIRecevier = null;
	private Context mContext;
	
	@Override  
    public void onCreate(Bundle savedInstanceState) {  
        super.onCreate(savedInstanceState);  
        requestWindowFeature(Window.FEATURE_NO_TITLE);  
        setContentView(R.layout.act_space_disk);  
        mContext = this;
        // The receiver is registered once here and unregistered in onDestroy, so it listens only
        // while this activity exists.
        if (mRefreshUIRecevier == null) {
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction("BROADCAST_CHAIN_ADD_RESULT");
			intentFilter.addAction("BROADCAST_CHAIN_DEL_RESULT");
			mRefreshUIRecevier = new RefreshUIRecevier();
			registerReceiver(mRefreshUIRecevier, intentFilter);
        }
        findViews();  
        setViews();  
        mAdapter = new ChainManagementAdapter(mContext, mData4Show);
        mBoxDataLv.setAdapter(mAdapter);
        // The order id "-1" with mode "0" asks for the first page and replaces whatever is being
        // shown.
        new GetChainListAsyncTask().execute("-1", "0");
    }  
	
	@Override  
    protected void onResume() {  
        if (mAdapter != null) {  
            mAdapter.notifyDataSetChanged();  
        }  
        super.onResume();  
    } 
	
	@Override
	public void onDestroy() {
		CommonUtils.log("i", TAG, "onDestroy");
		if (mRefreshUIRecevier != null) {
			unregisterReceiver(mRefreshUIRecevier);
		}
		mData4Show.clear();
		super.onDestroy();
	}
	
	private void findViews(){
		mTopBackBtn = (Button) findViewById(R.id.act_common_topbar_back_btn);
		mBottomLL = (LinearLayout) findViewById(R.id.act_common_bottombar_ll);
		mTitleTv = (TextView) findViewById(R.id.act_common_topbar_title_tv);
		mBoxDataLv = (XListView) findViewById(R.id.act_space_file_lv);
		mEmptyContentLL = (RelativeLayout) findViewById(R.id.act_fragment_content_ll);
		mEmptyContentTv = (TextView) findViewById(R.id.act_fragment_content_tv);
	}
	
	private void setViews(){
		mBottomLL.setVisibility(View.GONE);
		mTitleTv.setText("外链管理");
		mTopBackBtn.setOnClickListener(onClick);
		mTitleTv.setOnClickListener(onClick);
		// Pull-up loading stays off until a response reports that a next page exists.
		mBoxDataLv.setPullLoadEnable(false);
		mBoxDataLv.setPullRefreshEnable(true);
		mBoxDataLv.setOnItemClickListener(onItemClick);
		mBoxDataLv.setXListViewListener(this);
	}
	
	private OnClickListener onClick = new OnClickListener() {  
		  
        @Override  
        public void onClick(View v) {  
            switch (v.getId()) {  
            case R.id.act_common_topbar_back_btn:// 返回，结束当前activity  
            	ChainManagementActivity.this.finish();
             break;  
            default:  
                break;  
            }  
        }  
    };  
    
    private OnItemClickListener onItemClick = new OnItemClickListener(){
    	@Override
		public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
    		if(ListenNetState.haveInternet()){
    			// 列表第一项为下拉刷新头部，故位置减一
    			ChainBean fileBean = mData4Show.get(arg2-1);
        		if(fileBean != null){
        			Intent intent = new Intent(mContext, ChainDetailActivity.class);
        			intent.putExtra("chain_id", fileBean.getRemoteId());
        			startActivity(intent);
        			
        		}
    		}else{
    			Toast.makeText(mContext, "网络连接失败，请检查网络设置", Toast.LENGTH_SHORT).show();
    		}
    		
    	}
    };
    
    /**
     * Runs after every completed request, whether it succeeded or failed, so the pull-down and
     * pull-up indicators always stop.
     */
    private void onLoad() {
		mBoxDataLv.stopRefresh();
		mBoxDataLv.stopLoadMore();
		mBoxDataLv.setRefreshTime(DateUtil.getCurrentDate());
	}
	
	@Override
	public void onRefresh() {
		new GetChainListAsyncTask().execute("-1", "0");  
	}

	@Override
	public void onLoadMore() {
		if(mData4Show.size() > 0){
			// The last item's order id is the cursor for the next page, and mode "1" appends the
			// results. When the list is empty, no request is made.
			new GetChainListAsyncTask().execute(mData4Show.get(mData4Show.size()-1).getOrderId(), "1");
        }
	}
	
	private void refreshListView(){
		if (mAdapter != null) {
			mAdapter.notifyDataSetChanged();
		}
		if(mData4Show.size() > 0){
			mEmptyContentLL.setVisibility(View.GONE);
		}else{
			mEmptyContentLL.setVisibility(View.VISIBLE);
			mEmptyContentTv.setText("暂无数据");
		}
	}
	
	public class RefreshUIRecevier extends BroadcastReceiver {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("BROADCAST_CHAIN_ADD_RESULT")) {
				// When a link is added elsewhere, the first page is reloaded and replaces the
				// current list.
				new GetChainListAsyncTask().execute("-1", "0");  
			}else if(intent.getAction().equals("BROADCAST_CHAIN_DEL_RESULT")){
				// Removes only the first item whose remote id equals the broadcast "chain_id". The
				// loop breaks right after the removal, so the index shift it causes never matters.
				// With a null id nothing is removed, but the view is still refreshed.
				String remoteId = intent.getStringExtra("chain_id");
				if(mData4Show.size() > 0){
					for (int i = 0; i < mData4Show.size(); i++) {
						ChainBean chainBean = mData4Show.get(i);
						if(chainBean != null){
							if(remoteId != null){
								if(chainBean.getRemoteId().equals(remoteId)){
									mData4Show.remove(i);
									break;
								}
							}
						}
					}
				}
				refreshListView();
			}
		}
	}
    
    /**
     * 外链列表加载
     *
     */
    private class GetChainListAsyncTask extends AsyncTask<String, String, String> {  
    	
    	 ChainApi api = null;
    	 WaitingDialog dlg = null;
    	 /**
    	  * Set from params[1] in doInBackground and read in onPostExecute to choose between
    	  * replacing and appending.
    	  */
    	 int refreshType = 0;	//刷新方式  0-头部刷新，1-底部刷新，2-全量刷新
    	 
		@Override  
        protected void onPreExecute() { 
			super.onPreExecute();
        	dlg = new WaitingDialog(mContext, "正在加载");
        	dlg.showDlg();
        	api = new ChainApi();
        } 
		
		@Override  
        protected String doInBackground(String... params) {  
			// params[0] is the order-id cursor and params[1] is the refresh mode written as text.
			String orderId = params[0];
			refreshType = Integer.valueOf(params[1]);
			String message = api.chainsGet(orderId);
			return message;
        }  
  
        /** 
         * 请求完成后界面显示结果 
         */  
        @Override  
        protected void onPostExecute(String result) {
        	// The dialog is closed before the result is checked, so it also goes away when the
        	// request fails.
        	if(dlg != null) dlg.closeDlg();
        	onLoad();
			if (result.equals("success")) {
				List<ChainBean> beans = api.getChainList();
				switch (refreshType) {
				case 0:	//头部刷新
				case 2: //全量刷新
					// Modes 0 and 2 clear the list first, so it holds exactly the returned page.
					// Mode 1 appends instead: for example, 20 shown items plus a page of 10 gives
					// 30.
					if(mData4Show.size() > 0){
						mData4Show.clear();
					}
					if(beans.size() > 0){
						for (int i = 0; i < beans.size(); i++) {
							mData4Show.add(beans.get(i));
						}
					}
					break;
				case 1:	//底部加载
					if(beans.size() > 0){
						for (int i = 0; i < beans.size(); i++) {
							mData4Show.add(beans.get(i));
						}
					}
					break;
				}
				// Pull-up is allowed only while the server reports another page, so the last page
				// turns it off.
				boolean hasNexrt = api.isHasNextPage();
				if (hasNexrt) {
					mBoxDataLv.setPullLoadEnable(true);
				} else {
					mBoxDataLv.setPullLoadEnable(false);
				}
				refreshListView();
			} else {
				// Any result other than "success" is handed to
				// TabMainActivity.mInstance.handleResultInfo with the response code, and the list
				// is left unchanged.
				TabMainActivity.mInstance.handleResultInfo(mContext, result, api.getResponseCode());
			}
        	super.onPostExecute(result);  
        }  
    }  
}
