/*
 * Lists the discussion messages of the current form on the activity's discussion page. Its list is
 * the activity's shared discussion list, and nothing loads until resetView is first called. That
 * first call fetches messages and registers two broadcast receivers that redraw the list when
 * photo or thumbnail downloads finish. Pull-to-refresh, load-more and the first load all run
 * GetMessageChatListAsyncTask. The task queries DiscussionApi with the static discussion id, adds
 * each returned page in reverse order and starts avatar and thumbnail downloads. onDestroy
 * unregisters the receivers and clears the list.
 */
package com.lanvolia.android.zhiku.activity.flowapp;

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
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanvolia.android.zhiku.R;
import com.lanvolia.android.zhiku.activity.TabMainActivity;
import com.lanvolia.android.zhiku.activity.backup.TalkDetailAdapter;
import com.lanvolia.android.zhiku.api.DiscussionApi;
import com.lanvolia.android.zhiku.dialog.WaitingDialog;
import com.lanvolia.android.zhiku.model.BaseMyBoxBean;
import com.lanvolia.android.zhiku.model.FileBean;
import com.lanvolia.android.zhiku.model.PhotoBean;
import com.lanvolia.android.zhiku.model.TalkBean;
import com.lanvolia.android.zhiku.threads.DownLoadThumbnailTask;
import com.lanvolia.android.zhiku.threads.ZKDownLoadPhotoTask;
import com.lanvolia.android.zhiku.utils.DateUtil;
import com.lanvolia.android.zhiku.view.XListView;

import java.util.ArrayList;
import java.util.List;

public class FormDetailDiscussionFragment extends Fragment implements XListView.IXListViewListener{

	/**
	 * Assigned in onCreate and again in onCreateView.
	 */
	FormDetailActivity mAct ;
	private List<TalkBean> mData4Show=null;
	private TalkDetailAdapter mAdapter;
	private XListView mDiscussionLv;
	private TextView mEmptyContentTv;
	private RelativeLayout mEmptyContentLL;
	private PhotoRefreshRecevier mPhotoRefreshRecevier=null;
	private ThumbnailRefreshRecevier mThumbnailRefreshRecevier=null;
	/**
	 * False until the first resetView, which then loads data and registers receivers exactly once.
	 */
	private Boolean mHaveLoaded=false;
	
	@Override
	public View onCreateView(final LayoutInflater inflater,
			final ViewGroup container, final Bundle savedInstanceState) {
		View v = null;
		if (container == null) {
			return v;
		}
		v = (LinearLayout) inflater
				.inflate(R.layout.formdetail_discussion_content, container, false);
		mAct=(FormDetailActivity)getActivity();
		// Same instance the activity holds, so clearing it in either place empties the list shown
		// here.
		mData4Show=mAct.getDataDiscussion4Show();
	    
		mDiscussionLv=(XListView)v.findViewById(R.id.formdetail_discussion_mlv);
		// Load-more stays off until a fetch reports that another page exists.
		mDiscussionLv.setPullLoadEnable(false);
		mDiscussionLv.setPullRefreshEnable(true);
		mDiscussionLv.setXListViewListener(this);
		
		mEmptyContentLL=(RelativeLayout)v.findViewById(R.id.act_fragment_content_ll);
		mEmptyContentTv=(TextView)v.findViewById(R.id.act_fragment_content_tv);
		mAdapter=new TalkDetailAdapter(mAct, mData4Show, FormDetailActivity.mFormRemoteId, 2);
		mDiscussionLv.setAdapter(mAdapter);
		
		return v;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mAct=(FormDetailActivity)getActivity();
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}
	
	private void onLoad() {
		mDiscussionLv.stopRefresh();
		mDiscussionLv.stopLoadMore();
		mDiscussionLv.setRefreshTime(DateUtil.getCurrentDate());
	}

	@Override
	public void onRefresh() {
		// Type "0" clears and replaces the list; "-1" goes to the API as the order id.
		new GetMessageChatListAsyncTask().execute("0","-1");
	}

	@Override
	public void onLoadMore() {
		// Pages onward from the last shown message's remote id. Nothing happens when the list is
		// empty, since there is no id to continue from.
		if(mData4Show.size()>0){
			new GetMessageChatListAsyncTask().execute("1",mData4Show.get(mData4Show.size()-1).getRemoteId());
		}
	}
	
	private class GetMessageChatListAsyncTask extends AsyncTask<String, String, String>{
		/**
		 * Type 0 or 2 replaces the list, type 1 appends to it.
		 */
		int refreshType=0;//0刷新，1加载，2刷新
		DiscussionApi mDiscussionApi=null;
		WaitingDialog mWaitingDlg=null;
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			mDiscussionApi=new DiscussionApi();
			mWaitingDlg=new WaitingDialog(mAct,"正在加载");
			mWaitingDlg.showDlg();
		}

		@Override
		protected String doInBackground(String... params) {
			// Parsed on the background thread; onPostExecute reads it after this returns.
			refreshType=Integer.valueOf(params[0]);
			String orderId=params[1];
			
			return mDiscussionApi.getDiscussionChat(FormDetailActivity.mFormDiscussionId, orderId,null, 2);
		}

		@Override
		protected void onPostExecute(String result) {
			// Stops the refresh and load-more indicators before the result is checked, so they
			// reset on failure too.
			FormDetailDiscussionFragment.this.onLoad();
			mWaitingDlg.closeDlg();
			
			if(result.equals("success")){
				List<TalkBean> beans=mDiscussionApi.getTalks();
				switch (refreshType) {
				case 0:
				case 2:
					mData4Show.clear();
					if(beans.size()>0){
						// The page is added in reverse: returned [A, B, C] becomes [C, B, A]. Each
						// message with attached files also queues a thumbnail download.
						for(int i=beans.size()-1;i>=0;i--){
							mData4Show.add(beans.get(i));
							if(beans.get(i).getMyFiles()!=null && beans.get(i).getMyFiles().size()>0){
								loadThumbnail(beans.get(i).getMyFiles());
							}
						}
						refreshListView();
						// Avatars are requested for the whole list, not only the new page.
						loadPhoto(mData4Show);
					}else{
						refreshListView();
					}
					break;
				case 1:
					if(beans.size()>0){
						// Appends in reverse after the existing items: [C, B, A] plus a page [D,
						// E] gives [C, B, A, E, D].
						for(int i=beans.size()-1;i>-1;i--){
							mData4Show.add(beans.get(i));
							if(beans.get(i).getMyFiles()!=null && beans.get(i).getMyFiles().size()>0){
								loadThumbnail(beans.get(i).getMyFiles());
							}
						}
						refreshListView();
						loadPhoto(mData4Show);
					}
					break;

				default:
					break;
				}
				
				// Re-evaluated after every successful fetch, so load-more turns off once the API
				// reports no next page.
				if(mDiscussionApi.isHasNextPage()){
					mDiscussionLv.setPullLoadEnable(true);
				}else{
					mDiscussionLv.setPullLoadEnable(false);
				}
				// The beans were already added to mData4Show, so clearing this list does not
				// remove them from the display.
				beans.clear();
			}else{
				// Any result other than "success" is passed to the main activity's shared handler,
				// along with the API response code.
				TabMainActivity.mInstance.handleResultInfo(mAct,result, mDiscussionApi.getResponseCode());
			}
			super.onPostExecute(result);
		}
	}
	
	/**
	 * Builds one avatar request per message with a nonzero sender id, keyed by that sender id.
	 * Several messages from one sender therefore give several requests with the same key.
	 */
	private void loadPhoto(List<TalkBean> beans) {
		if(beans==null){
			return;
		}
		int size=beans.size();

		List<PhotoBean> photos = new ArrayList<PhotoBean>();
		for(int i=0;i<size;i++){
			TalkBean bean=beans.get(i);
			if(bean==null || bean.getFromId()==0)
				continue;
			PhotoBean photoBean=new PhotoBean();
			photoBean.setKey(bean.getFromId()+"");
			photoBean.setPhotoType(1);
			photoBean.setPhotoId(bean.getPhotoId());
			photos.add(photoBean);
		}
		if(photos.size()>0){
			ZKDownLoadPhotoTask downLoadPhotoTask=new ZKDownLoadPhotoTask();
			downLoadPhotoTask.setPhotoType(1);
			downLoadPhotoTask.execute(photos);
		}
	}
	
	/**
	 * Only entries whose type is "file" and whose file type is 1 produce a thumbnail request. File
	 * type 0 is skipped, as the inline comment marks it a folder.
	 */
	private void loadThumbnail(List<FileBean> list) {
		List<PhotoBean> photos=new ArrayList<PhotoBean>();
		for(BaseMyBoxBean boxBean:list){
			if(boxBean.getType().equals("file")){
				FileBean fileBean=(FileBean)boxBean;
				if(fileBean.getFileType()!=0){
					//非文件夹
					if(fileBean.getFileType()==1){
						PhotoBean photoBean=new PhotoBean();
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
		}
		if(photos.size()>0){
			DownLoadThumbnailTask downLoadThumbnailTask=new DownLoadThumbnailTask();
			downLoadThumbnailTask.setDownType(2);
			downLoadThumbnailTask.execute(photos);
		}
	}

	/**
	 * The broadcast payload is ignored; any matching broadcast just redraws rows so newly
	 * downloaded images appear.
	 */
	public class PhotoRefreshRecevier extends BroadcastReceiver{
		@Override
		public void onReceive(Context context, Intent intent) {
			if(mAdapter!=null){
				mAdapter.notifyDataSetChanged();
			}
		}
	}
	
	public class ThumbnailRefreshRecevier extends BroadcastReceiver{
		@Override
		public void onReceive(Context context, Intent intent) {
			if(mAdapter!=null){
				mAdapter.notifyDataSetChanged();
			}
		}
	}
	
	/**
	 * Creates the adapter if it is missing, else redraws. It then shows the empty-state view with
	 * its message when the list is empty, and any exception while toggling it is swallowed.
	 */
	private void refreshListView(){
		if(mAdapter==null){
			mAdapter=new TalkDetailAdapter(mAct, mData4Show, FormDetailActivity.mFormRemoteId, 2);
			mDiscussionLv.setAdapter(mAdapter);
		}else{
			mAdapter.notifyDataSetChanged();
		}
		try{
			if (mData4Show.size()>0){
				mEmptyContentLL.setVisibility(View.GONE);
			}else{
				mEmptyContentLL.setVisibility(View.VISIBLE);
				mEmptyContentTv.setText("暂无讨论记录，赶快去讨论组窗口发起对该表单的讨论吧。");
			}
		}catch(Exception e){}
	}
	
	/**
	 * The first call fetches the newest messages and registers the receivers for the
	 * download-finished broadcasts. Later calls only redraw from the data already loaded.
	 */
	public void resetView(){
		if(!mHaveLoaded){
			new GetMessageChatListAsyncTask().execute("0","-1");
			mHaveLoaded=true;
			if(mPhotoRefreshRecevier==null){
				IntentFilter filter = new IntentFilter("PHOTO_REFURBISH_VIEW");
				mPhotoRefreshRecevier=new PhotoRefreshRecevier();
				mAct.registerReceiver(mPhotoRefreshRecevier, filter);
			}
			if(mThumbnailRefreshRecevier==null){
				IntentFilter filter = new IntentFilter("THUMBNAIL_FINISH");
				mThumbnailRefreshRecevier=new ThumbnailRefreshRecevier();
				mAct.registerReceiver(mThumbnailRefreshRecevier, filter);
			}
		}else{
			refreshListView();
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		if(mAdapter!=null){
			mAdapter.notifyDataSetChanged();
		}
	}
	
	@Override
	public void onDestroy() {
		if(mData4Show!=null){
			mData4Show.clear();
		}
		// Each receiver is unregistered only if resetView registered it, so a page that was never
		// shown has nothing to undo.
		if(mPhotoRefreshRecevier!=null){
			getActivity().unregisterReceiver(mPhotoRefreshRecevier);
		}
		if(mThumbnailRefreshRecevier!=null){
			getActivity().unregisterReceiver(mThumbnailRefreshRecevier);
		}
		super.onDestroy();
	}
}
