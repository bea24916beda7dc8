/*
 * Shows a pull-to-refresh list of discussions held in mData4Show and keeps it in step with
 * broadcasts from elsewhere in the app. Every fetch goes through GetTalkListAsyncTask, whose first
 * argument picks the merge rule: 0 and 2 replace the list, 1 appends a further page. After each
 * change, refreshListView updates the adapter, the empty-state panel and whether pull-to-load-more
 * is offered. Receivers are registered on the host activity once per fragment instance and
 * unregistered in onDestroy, so view recreation does not register them again.
 */
package com.lanvolia.android.zhiku.activity.infomation;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanvolia.android.zhiku.R;
import com.lanvolia.android.zhiku.activity.TabMainActivity;
import com.lanvolia.android.zhiku.activity.index.TabMainInfoActivity;
import com.lanvolia.android.zhiku.api.DiscussionApi;
import com.lanvolia.android.zhiku.dialog.WaitingDialog;
import com.lanvolia.android.zhiku.model.DiscussionBean;
import com.lanvolia.android.zhiku.utils.DateUtil;
import com.lanvolia.android.zhiku.view.XListView;

import java.util.ArrayList;
import java.util.List;

public class MainTalkInfoTmpFragment extends Fragment implements XListView.IXListViewListener{
	private XListView mTalkInfoXlv; 

	private RelativeLayout mEmptyContentLL;
	private TextView mEmptyContentTv;
	
	/**
	 * Request size sent with every fetch. Fetches started here reset it to 10, and each successful
	 * load sets it to the shown count (10 if none). A type "0" reload from TalkFailRecevier
	 * therefore refetches everything shown: after two load-mores of 10 that is 30.
	 */
	private int mPageSize = 10;
	
	/**
	 * Set on the first onCreateView so receiver registration and the first fetch happen once;
	 * later view recreations only redraw the list already held.
	 */
	private Boolean mHaveLoaded = false;
	MainTalkInfoActivity mAct;
	TabMainActivity mTabMain;
	/**
	 * False means the next fetch shows a waiting dialog. onPostExecute sets it back to true, so a
	 * background reload from TalkFailRecevier runs without a dialog.
	 */
	private boolean isShowToastFlag = true;
	
	
	private TalkInfoAdapter mAdapter = null;

	/**
	 * The list the adapter reads directly. Every change to it must be followed by
	 * notifyDataSetChanged or refreshListView.
	 */
	private List<DiscussionBean> mData4Show = new ArrayList<DiscussionBean>(); 
	
	public static MainTalkInfoActivity mInstance = null;
	
	private UnreadInfomationNumRecevier mUnreadInfomationNumRecevier = null;
	
	private TalkRefreshRecevier mTalkRefreshRecevier = null;
	
	private TalkFailRecevier mTalkFailRecevier = null;
	
	/**
	 * Copied from the API after each successful fetch. Pull-to-load-more is enabled only when this
	 * is true and the list is not empty.
	 */
	private boolean hasNextpage = false;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = null;
		// With no parent to attach to, no view is built and nothing is registered or fetched.
		if (container == null) {
			return null;
		}
		mAct = (MainTalkInfoActivity)this.getActivity();
		v = (LinearLayout)inflater.inflate(R.layout.act_main_talkinfo, container, false);
		mTalkInfoXlv = (XListView)v.findViewById(R.id.act_main_talk_all_mlv);
		
		mEmptyContentLL = (RelativeLayout)v.findViewById(R.id.act_fragment_content_ll);
		mEmptyContentTv = (TextView)v.findViewById(R.id.act_fragment_content_tv);
		setViews();
		
		// First creation registers the unread and refresh receivers, then starts a full refresh
		// (type 2, orderId -1, no repeat ids).
		if (!mHaveLoaded) {
			mHaveLoaded = true;
			
			if(mUnreadInfomationNumRecevier == null) {
	    		IntentFilter filter = new IntentFilter("REFRESH_UNREADNUM_RECEIVER");   
	    		mUnreadInfomationNumRecevier = new UnreadInfomationNumRecevier();
	    		mAct.registerReceiver(mUnreadInfomationNumRecevier, filter);  
	    	}
			
			if (mTalkRefreshRecevier == null) {
				IntentFilter filter = new IntentFilter();
			    filter.addAction("TALKINFO_REFRESH_RESULT");
			    filter.addAction("TALKINFO_REFRESH_UNREAD_RESULT");
			    filter.addAction("TALKINFO_RELOAD_RESULT");
				mTalkRefreshRecevier = new TalkRefreshRecevier();
				mAct.registerReceiver(mTalkRefreshRecevier, filter);
			}
			isShowToastFlag = false;
			mPageSize = 10;
			new GetTalkListAsyncTask().execute("2","-1","");
		}
		else {
			refreshListView();
		}
		
		return v;
	}
	
	private void setViews() {
		// Load-more starts disabled. refreshListView turns it on only once a fetch reports a next
		// page.
		mTalkInfoXlv.setPullLoadEnable(false);
		mTalkInfoXlv.setPullRefreshEnable(true);
		mTalkInfoXlv.setOnItemClickListener(onItemClick);
		mTalkInfoXlv.setXListViewListener(this);
		mAdapter = new TalkInfoAdapter(mAct, mData4Show);
		mTalkInfoXlv.setAdapter(mAdapter);
		
		// The null check keeps repeated setViews calls from recreating views from registering this
		// receiver a second time.
		if (mTalkFailRecevier == null) {
			IntentFilter filter = new IntentFilter();
			filter.addAction("LOAD_FAIL_TALK_ITEM");
			mTalkFailRecevier = new TalkFailRecevier();
			mAct.registerReceiver(mTalkFailRecevier, filter);
		}
		
	}
	
	/**
	 * Ends both pull animations, whichever one started the fetch, and stamps the refresh time.
	 */
	private void onLoad() {
		mTalkInfoXlv.stopRefresh();
		mTalkInfoXlv.stopLoadMore();
		mTalkInfoXlv.setRefreshTime(DateUtil.getCurrentDate());
	}

	@Override
	public void onRefresh() {
		isShowToastFlag = false;
		mPageSize = 10;
		new GetTalkListAsyncTask().execute("2","-1","");
	}

	@Override
	public void onLoadMore() {	
		isShowToastFlag = false;
		// Paging is keyed on the time of the last shown item. This is only reachable with a
		// non-empty list, because load-more is disabled when the list is empty.
		String orderId = mData4Show.get(mData4Show.size()-1).getTime();
		// Items sharing that time are listed so the server can skip them. For example, if the last
		// two items have time T and ids 5 and 7, the result is ",5,7".
		String repeateIds = generateRepeateIds(orderId);
		mPageSize = 10;
		new GetTalkListAsyncTask().execute("1",orderId,repeateIds);
	}
	
	
	private class GetTalkListAsyncTask extends AsyncTask<String, String, String> {
		WaitingDialog dlg = null;
		DiscussionApi talkApi = new DiscussionApi();
		/**
		 * Parsed from params[0] in doInBackground and read again in onPostExecute to choose how
		 * results merge.
		 */
		int refreshType = 0;//0,inital,1,onLoadmore,2,onRefresh
		
        @Override
        protected void onPreExecute() {
        	super.onPreExecute();
        	if (!isShowToastFlag) {
				dlg = new WaitingDialog(mAct, "\u6B63\u5728\u52A0\u8F7D");//正在加载
				dlg.showDlg();
			}
        }
        
		@Override
		protected String doInBackground(String... params) {
			refreshType = Integer.valueOf(params[0]);
			String orderId = params[1];
			String repeateIds = params[2];
			// Runs off the UI thread. The result string and the API object's stored discussions
			// are read back on the UI thread in onPostExecute.
			return talkApi.getDiscussion(orderId,repeateIds,mPageSize,0);
		}
		
		@Override
		protected void onPostExecute(final String result) {
			if (dlg != null)
				dlg.closeDlg();
			isShowToastFlag = true;
			onLoad();
			// Only "success" touches the list. Any other result is handed to the tab activity's
			// result handler with the API's response code.
			if (result.equals("success")) {
				List<DiscussionBean> beans = talkApi.getDiscussions();
				hasNextpage = talkApi.isHasNextPage();
				
				switch(refreshType)
				{
				case 0:
				case 2:
					// Initial load and pull-to-refresh replace the whole list, so an empty
					// response clears the screen and shows the empty panel.
					if (mData4Show.size() > 0) {
						mData4Show.clear();
					}
					if (beans.size() > 0) {
						mEmptyContentLL. setVisibility(View.GONE);
					}
					else {
						mEmptyContentLL. setVisibility(View.VISIBLE);
						mEmptyContentTv.setText("\u76EE\u524D\u8FD8\u6CA1\u6709\u8BA8\u8BBA\u7EC4\u54E6\uFF0C\u8BD5\u4E0B“\u521B\u5EFA\u8BA8\u8BBA\u7EC4”\u5427");//目前还没有讨论组哦，试下“创建讨论组”吧
					}
					if (beans.size() > 0) {
						for (int i =0; i<beans.size(); i++) {
							mData4Show.add(beans.get(i));
						}
					}
					refreshListView();
					break;
				case 1:
					if (beans.size() > 0) {
						DiscussionBean beanNew = beans.get(beans.size() - 1);
						DiscussionBean beanOld = mData4Show.isEmpty() ? null : mData4Show.get(mData4Show.size() - 1);
						
						// If the new page ends with the same remoteId as the list already does,
						// the page is treated as a repeat and dropped whole. This stops a second
						// load-more with the same key from duplicating rows.
						if (beanNew == null || beanOld == null || !beanNew.getRemoteId().equals(beanOld.getRemoteId())) {
							for (int i =0; i<beans.size(); i++) {
								mData4Show.add(beans.get(i));
							}
						}
					}
					refreshListView();
					break;
				}
				// Records how many rows are shown, so a later type 0 reload can ask for all of
				// them in one request.
				mPageSize = mData4Show.size() > 0 ? mData4Show.size() : 10;
			} 
			else {
				TabMainActivity.mInstance.handleResultInfo(mAct, result, talkApi.getResponseCode());
			}
			super.onPostExecute(result);
		}
	}
	
	private AdapterView.OnItemClickListener onItemClick = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
			// Row positions are offset by one from list indices, so position 1 opens the first
			// item.
			DiscussionBean bean = mData4Show.get(arg2 - 1);
			if (bean != null) {
				mAdapter.notifyDataSetChanged();
				mAct.skip2DetailAct(bean.getSubject(), bean.getRemoteId(), null, false, bean.getOwnerId(), bean.getOwnerName(), 0, bean.getCircleId());
			}
		}
	};
	
	/**
	 * Builds the repeat-id string by scanning the whole list, not just its tail. Null items and
	 * items with a null time are skipped, and an empty string means no item matched.
	 */
	private String generateRepeateIds(String orderId) {
		String repeateIds = "";
		for(int i = 0; i< mData4Show.size();i++) {
			DiscussionBean discussion = mData4Show.get(i);
			if (discussion != null && discussion.getTime() != null && discussion.getTime().equals(orderId)) {
				repeateIds += "," + discussion.getRemoteId();
			}
		}
		return repeateIds;
	}
	
	private void refreshListView() {
		if (mAdapter != null) {
			mAdapter.notifyDataSetChanged();
		}
		// The empty panel and load-more are decided from the list itself, not from the last
		// response. This keeps them right after a type 3 removal too.
		if (mData4Show.size() > 0) {
			mEmptyContentLL.setVisibility(View.GONE);
			if (hasNextpage) {
				mTalkInfoXlv.setPullLoadEnable(true);
			}
			else {
				mTalkInfoXlv.setPullLoadEnable(false);
			}
			
		}
		else {
			mTalkInfoXlv.setPullLoadEnable(false);
			mEmptyContentLL.setVisibility(View.VISIBLE);
			mEmptyContentTv.setText("\u76EE\u524D\u8FD8\u6CA1\u6709\u8BA8\u8BBA\u7EC4\u54E6\uFF0C\u8BD5\u4E0B“\u521B\u5EFA\u8BA8\u8BBA\u7EC4”\u5427");//目前还没有讨论组哦，试下“创建讨论组”吧
		}
	}
	
	/**
	 * Lets the host activity redraw the list and empty panel without starting a fetch.
	 */
	public void resetView() {
		refreshListView();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mAct = (MainTalkInfoActivity)this.getActivity();
	}
		
	@Override
	public void onDestroy() {
		// All three receivers were registered on mAct, so they must be unregistered on the same
		// activity.
		if (mData4Show != null) {
			mData4Show.clear();
		}
		
		if (mUnreadInfomationNumRecevier != null) {
			mAct.unregisterReceiver(mUnreadInfomationNumRecevier);
		}
		
		if(mTalkRefreshRecevier != null) {
			mAct.unregisterReceiver(mTalkRefreshRecevier);
		}
		
		if(mTalkFailRecevier != null) {
			mAct.unregisterReceiver(mTalkFailRecevier);
		}
		
		System.gc();
		super.onDestroy();
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}
	
	@Override  
    public void onDestroyView() {  
        super.onDestroyView();  
    }
	
	private class TalkFailRecevier extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			Log.i("============================================", "++++++++++++++++++++++++++++++++++++++0");
			isShowToastFlag = true;
			// Reloads as type 0, which replaces the list. mPageSize is left as the last shown
			// count, so the reload covers every row the user had loaded.
			new GetTalkListAsyncTask().execute("0","-1","");
		}
	}
	
	public class TalkRefreshRecevier extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			
			if (mData4Show != null) {
				if(intent.getAction().equals("TALKINFO_REFRESH_RESULT"))
	    		{
					String talkId = intent.getStringExtra("talk_id");
					int type = intent.getIntExtra("handle_type", 0);
					String talkName = intent.getStringExtra("talk_name");
					int ownerId = intent.getIntExtra("owner_id", 0);
					String ownerName = intent.getStringExtra("owner_name");
					
					// Finds the first item whose id matches talk_id. Handle type 1 renames it, 2
					// changes its owner, and 3 removes it. The inner break stops the scan after
					// that match, which also keeps removal from skipping an index.
					for(int i = 0; i < mData4Show.size(); i++) {
						DiscussionBean discussion = mData4Show.get(i);
						if (discussion != null && discussion.getRemoteId().equals(talkId)) {
							switch(type)
							{
							case 1:
								discussion.setSubject(talkName);
								break;
							case 2:
								discussion.setOwnerId(ownerId);
								discussion.setOwnerName(ownerName);
								break;
							case 3:
								mData4Show.remove(i);
								refreshListView();
								break;
							}
							break;
						}
					}
					if (mAdapter != null) {
						mAdapter.notifyDataSetChanged();
					}
					return;
	    		}
				
				// A full reload with a dialog, the same as pull-to-refresh.
				if(intent.getAction().equals("TALKINFO_RELOAD_RESULT"))
	    		{
					isShowToastFlag = false;
					mPageSize = 10;
					new GetTalkListAsyncTask().execute("2","-1","");
					
	    		}
				
				if(intent.getAction().equals("TALKINFO_REFRESH_UNREAD_RESULT"))
	    		{
					int dis_type = intent.getIntExtra("talk_type", 0);
					// Only talk_type 0 triggers a reload. It uses type 0, replace mode, with the
					// page size reset to 10.
					if (dis_type == 0) {
						isShowToastFlag = false;
						mPageSize = 10;
						new GetTalkListAsyncTask().execute("0","-1","");
					}
	    		}
				if (intent.getAction().equals("TALK_RESEND_BROADCAST")) {
					mAdapter.notifyDataSetChanged();
				}
			}
			
		}
	}
	
	public class UnreadInfomationNumRecevier extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Reads slot 4 of the shared unread-count array kept by TabMainInfoActivity.
			int unreadNum = TabMainInfoActivity.mUnreadNum[4];
		}
	}
}
