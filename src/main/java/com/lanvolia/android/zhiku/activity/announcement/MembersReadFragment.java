/*
 * Lists the members of the host MainMembersActivity's announcement, filtered by mOption, in an
 * XListView with pull-to-refresh and paged load-more. resetView starts the first load and relies
 * on onCreateView having already run. Each GetMemberListAsyncTask fetches a page off the UI
 * thread. On success it clears mData4Show for a refresh or keeps it for load-more, appends the
 * page, turns load-more on or off from hasNextPage, sends the member count to the activity, queues
 * avatar downloads and redraws the adapter that shares mData4Show.
 */
package com.lanvolia.android.zhiku.activity.announcement;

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
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvolia.android.zhiku.R;
import com.lanvolia.android.zhiku.activity.PersonalCardActivity;
import com.lanvolia.android.zhiku.activity.TabMainActivity;
import com.lanvolia.android.zhiku.api.AnnounceApi;
import com.lanvolia.android.zhiku.dialog.WaitingDialog;
import com.lanvolia.android.zhiku.model.ContactsBean;
import com.lanvolia.android.zhiku.model.PhotoBean;
import com.lanvolia.android.zhiku.threads.ZKDownLoadPhotoTask;
import com.lanvolia.android.zhiku.utils.DateUtil;
import com.lanvolia.android.zhiku.view.XListView;

import java.util.ArrayList;
import java.util.List;

public class MembersReadFragment extends Fragment implements
		XListView.IXListViewListener {
	
	private Context mContext = null;
	MainMembersActivity mAct = null;

	private XListView mAnnouceLv = null;
	
	private MembersAdapter mAdapter = null;
	
	private Boolean mHaveLoaded = false;
	
	private List<ContactsBean> mData4Show = new ArrayList<ContactsBean>();
	
	private PhotoRefreshRecevier mPhotoRefreshRecevier = null;
	
	private RelativeLayout mSearchEaraRl = null;
	
	private RelativeLayout mEmptyContentLL = null;
	private TextView mEmptyContentTv = null;
	
	/**
	 * Set just before each task starts and read in onPostExecute, so it decides whether a result
	 * replaces the list or extends it.
	 */
	private int mRefreshType = 0;	//1:加载更多; 0:下拉刷新
	
	/** 成员类型：1已查阅，0未查阅（MembersUnreadFragment） */
	protected int mOption = 1;
	/**
	 * Shown in the empty panel when a refresh returns no members.
	 */
	protected String mEmptyText = "所需查看该公告的成员估计都较忙，目前还没有人进行查阅";
	
	private AdapterView.OnItemClickListener onItemClick = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> arg0, final View arg1, int arg2, long arg3) {
			// The click position is shifted down by one to index mData4Show, so position 1 maps to
			// the first member.
			ContactsBean bean = mData4Show.get(arg2-1);
			// A non-positive remote id means there is no profile to open.
			if(bean.getRemoteId()<=0){
				Toast.makeText(mContext, "该用户的资料不存在", Toast.LENGTH_SHORT).show();
			}else{
				Intent intent = new Intent(mAct, PersonalCardActivity.class);
				intent.putExtra("friendId", bean.getRemoteId());
				startActivity(intent);
			}
		}
	};
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		// With no container, no view is created.
		if (container == null) {
			return null;
		}
		
		LinearLayout holder = (LinearLayout) inflater.inflate(R.layout.act_chooseuser_content, container, false);
		
		mContext = container.getContext();
		mAct = (MainMembersActivity) this.getActivity();
		
		mSearchEaraRl = (RelativeLayout) holder.findViewById(R.id.act_searchfriends_topbar_rl);
		mEmptyContentLL = (RelativeLayout)holder.findViewById(R.id.act_fragment_content_ll);
		mEmptyContentTv = (TextView)holder.findViewById(R.id.act_fragment_content_tv);
		
		//隐藏无用的搜索框
		mSearchEaraRl.setVisibility(View.GONE);
		
		mAnnouceLv = (XListView) holder.findViewById(R.id.userlist_mlv);
		mAnnouceLv.setOnItemClickListener(onItemClick);
		// Load-more stays off until a response reports a next page.
		mAnnouceLv.setPullLoadEnable(false);
		mAnnouceLv.setPullRefreshEnable(true);
		mAnnouceLv.setXListViewListener(this);
		
		mAdapter = new MembersAdapter(mContext, mData4Show);
		mAnnouceLv.setAdapter(mAdapter);
		
		return holder;
	}
	
	private void onLoad() {
		mAnnouceLv.stopRefresh();
		mAnnouceLv.stopLoadMore();
		mAnnouceLv.setRefreshTime(DateUtil.getCurrentDate());
	}
	
	@Override
	public void onRefresh() {
		mRefreshType = 0;
		// An empty order id requests the first page.
		new GetMemberListAsyncTask().execute("");
	}

	@Override
	public void onLoadMore() {
		mRefreshType = 1;
		// Sends the last shown member's remote id as the order id, so the next page starts after
		// it; mData4Show is expected to be non-empty here.
		new GetMemberListAsyncTask().execute(
				mData4Show.get(mData4Show.size()-1).getRemoteId()+"");
	}
	
	private class GetMemberListAsyncTask extends AsyncTask<String, String, String> {
		WaitingDialog dlg = null;
		AnnounceApi announceApi = null;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			
			announceApi = new AnnounceApi();
			dlg = new WaitingDialog(getActivity(), "正在加载");
			dlg.showDlg();
		}

		@Override
		protected String doInBackground(String... params) {
			String orderId = params[0];
			// The announcement id comes from the host activity, and mOption selects which set of
			// members is returned.
			return announceApi.getMembers(mAct.getAnnounceId(), mOption, orderId);
		}

		@Override
		protected void onPostExecute(String result) {
			// The dialog and XListView's refresh and load-more indicators are stopped before the
			// result is checked, so they also stop on failure.
			dlg.closeDlg();
			onLoad();
			
			if (result.equals("success")) {
				List<ContactsBean> beans = announceApi.getMemberList();
				
				// Case 1 (load-more) keeps the existing rows so the new page is appended. Cases 0
				// and 2 clear the list first and show the empty panel when the page has no
				// members.
				switch (mRefreshType) {
				case 1:
					
					break;
				case 0:
				case 2:
					//下拉刷新
					if(mData4Show.size()>0){
						mData4Show.clear();
					}
					
					if(beans.size() > 0){
						mEmptyContentLL.setVisibility(View.GONE);
					}else{
						mEmptyContentLL.setVisibility(View.VISIBLE);
						mEmptyContentTv.setText(mEmptyText);
					}
					
					break;
				}
				
				if(beans.size() > 0){
					for(int i=0; i<beans.size(); i++){
						mData4Show.add(beans.get(i));
					}
				}
				
				// Load-more is enabled only while the server reports another page.
				boolean hasNextPage = announceApi.hasNextPage();
				mAnnouceLv.setPullLoadEnable(hasNextPage);
				
				// The member count is passed to the activity to update the tab label.
				String numStr = announceApi.getMemberNum();
				
				//刷新tab
				mAct.refreshUnreadNum(numStr);
				
				//预加载头像
				loadPhoto(mData4Show);
				//刷新列表
				refreshListView();
				
			} else {
				// Non-success results go to TabMainActivity's shared handler together with the API
				// response code.
				TabMainActivity.mInstance.handleResultInfo(mContext, result, announceApi.getResponseCode());
			}
			
			super.onPostExecute(result);
		}
		
	}
	
	/**
	 * 预加载用户头像
	 * @param beans
	 */
	private void loadPhoto(List<ContactsBean> beans){
		
		if(beans != null){
			
			int size = beans.size();
			PhotoBean photoBean = null;
			ContactsBean bean = null;
			
			List<PhotoBean> photos = new ArrayList<PhotoBean>();
			
			// Every member now in mData4Show is queued for download, including members loaded on
			// earlier pages.
			for(int i=0;i<size;i++){
				bean = beans.get(i);
				photoBean = new PhotoBean();
				photoBean.setKey(""+bean.getRemoteId());
				photoBean.setPhotoType(1);
				photoBean.setPhotoId(bean.getPhotoId());
				
				photos.add(photoBean);
			}
			
			if(photos.size()>0){
				ZKDownLoadPhotoTask downLoadPhotoTask = new ZKDownLoadPhotoTask();
				downLoadPhotoTask.setPhotoType(1);
				downLoadPhotoTask.execute(photos);
			}
		}
	}
	
	private void refreshListView(){
		if(mAdapter != null)
			mAdapter.notifyDataSetChanged();
	}
	
	/**
	 * 监听页面切换
	 */
	public void resetView(){
		
		// Only the first call registers the photo receiver and starts the initial load; later
		// calls just redraw.
		if (!mHaveLoaded) {
			if (mPhotoRefreshRecevier == null) {
				IntentFilter filter = new IntentFilter(
						"PHOTO_REFURBISH_VIEW");
				mPhotoRefreshRecevier = new PhotoRefreshRecevier();
				
				mAct.registerReceiver(mPhotoRefreshRecevier, filter);
			}
			
			mRefreshType = 0;
			new GetMemberListAsyncTask().execute("");

			mHaveLoaded = true;
		} else {
			refreshListView();
		}

		// The click listener is re-attached and the list redrawn on every call.
		mAnnouceLv.setOnItemClickListener(onItemClick);
		refreshListView();
	}
	
	@Override
	public void onDestroy() {
		mData4Show.clear();
		// The receiver exists only if resetView ran, so it is unregistered only in that case.
		if (mPhotoRefreshRecevier != null) {
			mAct.unregisterReceiver(mPhotoRefreshRecevier);
		}
		super.onDestroy();
	}
	
	//刷新头像
	public class PhotoRefreshRecevier extends BroadcastReceiver {

		@Override
		public void onReceive(Context arg0, Intent arg1) {
			// Any PHOTO_REFURBISH_VIEW broadcast redraws all rows, so the adapter reads the photo
			// cache again.
			if (mAdapter != null) {
				mAdapter.notifyDataSetChanged();
			}
		}
	}
	
}
