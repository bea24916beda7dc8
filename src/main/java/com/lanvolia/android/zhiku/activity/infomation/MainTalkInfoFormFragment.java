/*
 * Shows a paged, pull-to-refresh list of discussion groups fetched through DiscussionApi, and
 * keeps it in step with broadcasts from other screens. Each fetch runs in GetTalkListAsyncTask,
 * which replaces mData4Show on a reload or refresh and appends to it on load-more. refreshListView
 * then redraws the adapter and switches the empty view and pull-up loading from the API's
 * next-page flag. mData4Show is shared by the adapter, the click handler, the receivers and the
 * task, and is always changed in place. The first fetch waits for the first resetView call, which
 * also registers the refresh receivers; onDestroy unregisters every receiver that was registered.
 */
package com.lanvolia.android.zhiku.activity.infomation;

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

/**
 * Implements the XListView listener so the list's pull-down and pull-up gestures call onRefresh
 * and onLoadMore.
 */
public class MainTalkInfoFormFragment extends Fragment implements
		XListView.IXListViewListener {
	private XListView mTalkInfoXlv;
	private TalkInfoAdapter mAdapter;
	private RelativeLayout mEmptyContentLL;
	private TextView mEmptyContentTv;


	/**
	 * Requested page size. It is reset to 10 before each fetch shown here, and after a success it
	 * becomes the list size, for example 20 after two pages of 10, or 10 when the list is empty.
	 */
	private int mPageSize = 10;
	/**
	 * Guards resetView so receiver registration and the initial fetch happen once; later calls
	 * only redraw.
	 */
	private Boolean mHaveLoaded = false;
	// 为false时加载数据会显示“正在加载”对话框
	private boolean isShowToastFlag = true;

	private List<DiscussionBean> mData4Show = new ArrayList<DiscussionBean>();
	MainTalkInfoActivity mAct;
	TabMainActivity mTabMain;

	private UnreadInfomationNumRecevier mUnreadInfomationNumRecevier = null;
	private TalkRefreshRecevier mTalkRefreshRecevier = null;
	private TalkFailRecevier mTalkFailRecevier = null;

	/**
	 * Copied from the API after each successful fetch and read by refreshListView to decide
	 * whether pull-up loading is offered.
	 */
	private boolean hasNextpage=false;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		// With no container no view is built, so setViews does not run and the fail receiver is
		// not registered.
		if (container == null) {
			return null;
		}
		mAct = (MainTalkInfoActivity) getActivity();

		LinearLayout view = (LinearLayout) inflater.inflate(
				R.layout.act_main_talkinfo, container, false);
		
		mTalkInfoXlv = (XListView) view.findViewById(R.id.act_main_talk_all_mlv);
		mEmptyContentLL = (RelativeLayout) view.findViewById(R.id.act_fragment_content_ll);
		mEmptyContentTv = (TextView) view.findViewById(R.id.act_fragment_content_tv);

		setViews();
		return view;
	}

	private void setViews() {
		mTalkInfoXlv.setPullLoadEnable(false);
		mTalkInfoXlv.setPullRefreshEnable(true);
		mTalkInfoXlv.setOnItemClickListener(onItemClick);
		mTalkInfoXlv.setXListViewListener(this);
		
		// The adapter holds this same list object, so tasks and receivers must edit mData4Show in
		// place and then notify rather than assign a new list.
		mAdapter = new TalkInfoAdapter(mAct, mData4Show);
		mTalkInfoXlv.setAdapter(mAdapter);

		// The null check keeps a recreated view from registering a second fail receiver on the
		// activity.
		if (mTalkFailRecevier == null) {
        	IntentFilter filter = new IntentFilter();
    		filter.addAction("LOAD_FAIL_TALK_ITEM");
        	mTalkFailRecevier = new TalkFailRecevier();
        	mAct.registerReceiver(mTalkFailRecevier, filter);
        }
	}
	
	private AdapterView.OnItemClickListener onItemClick = new AdapterView.OnItemClickListener() {

		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// 列表带有下拉刷新头部，位置需减一
			DiscussionBean bean = mData4Show.get(position-1);
			if (bean != null) {
				mAdapter.notifyDataSetChanged();
				mAct.skip2DetailAct(bean.getSubject(), bean.getRemoteId(), null, false, bean.getOwnerId(), bean.getOwnerName(), 2, bean.getCircleId());
			}
		}

	};

	private class GetTalkListAsyncTask extends
			AsyncTask<String, String, String> {

		WaitingDialog dlg = null;
		DiscussionApi talkApi = new DiscussionApi();
		// 重新加载-0；上拉加载-1；下拉刷新-2
		int refreshType = 0;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			
			if (!isShowToastFlag) {
				dlg = new WaitingDialog(mAct, "正在加载");
				dlg.showDlg();
			}
		}

		@Override
		protected String doInBackground(String... params) {
			String result = "";
			// Callers always pass three strings: the load type, an order value and the repeated
			// ids.
			refreshType = Integer.valueOf(params[0]);
			String orderId=params[1];
			String repeateIds=params[2];
			
			// Runs off the UI thread. The beans and next-page flag are read later from this same
			// talkApi instance, so each task needs its own instance.
			result = talkApi.getDiscussion(orderId, repeateIds, mPageSize, 2);

			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			

			if (dlg != null) {
				dlg.closeDlg();
			}
			
			// Reset before the result is handled, so a later fetch that does not clear the flag
			// first, such as the fail receiver's, shows no dialog.
			isShowToastFlag = true;
			// Runs on failure as well, so the header and footer spinners always stop.
			onLoad();
			
			if (result.equals("success")) {
				List<DiscussionBean> beans = talkApi.getDiscussions();
				hasNextpage=talkApi.isHasNextPage();
				switch (refreshType) {
				case 0: // 重新加载
				case 2: // 刷新数据
					// 更新
					if (mData4Show.size() > 0) {
						mData4Show.clear();
					}
					if (beans.size() > 0) {
						for (int i = 0; i < beans.size(); i++) {
							mData4Show.add(beans.get(i));
						}
					}
					refreshListView();
					break;

				case 1: // 上拉加载
					if (beans.size() > 0) {
						// The last item of the new page is compared with the last shown item. If
						// their ids match, the whole page is treated as already shown and dropped;
						// a null on either side means the page is appended.
						DiscussionBean beanNew=beans.get(beans.size()-1);
						DiscussionBean beanOld=mData4Show.isEmpty()?null:mData4Show.get(mData4Show.size()-1);
						if(beanNew==null||beanOld==null
								||!beanNew.getRemoteId().equals(beanOld.getRemoteId())){
							for (int i = 0; i < beans.size(); i++) {
								mData4Show.add(beans.get(i));
							}
						}
					}
					refreshListView();
					break;

				default:
					break;
				}

				mPageSize = mData4Show.size() > 0 ? mData4Show.size() : 10;
			} else {
				// On any other result the list is left unchanged, and the result and response code
				// are passed to the main tab activity.
				TabMainActivity.mInstance.handleResultInfo(mAct, result, talkApi.getResponseCode());
			}
			super.onPostExecute(result);
		}
	}

	private void onLoad() {
		mTalkInfoXlv.stopRefresh();
		mTalkInfoXlv.stopLoadMore();
		mTalkInfoXlv.setRefreshTime(DateUtil.getCurrentDate());
	}
	@Override
	public void onRefresh() {
		isShowToastFlag = false;
		mPageSize = 10;
		GetTalkListAsyncTask getTalkListTask = new GetTalkListAsyncTask();
		// Load type 2 with order value -1 and no repeated ids, so on success the list is replaced.
		getTalkListTask.execute("2","-1","");
	}

	@Override
	public void onLoadMore() {
		// With nothing shown there is no last item to page from, so the footer is closed and
		// pull-up loading is turned off.
		if (mData4Show.isEmpty()) {
			mTalkInfoXlv.stopLoadMore();
			mTalkInfoXlv.setPullLoadEnable(false);
			return;
		}
		isShowToastFlag = false;
		
		// The last item's time, not its id, is sent as the order value for the next page.
		String lastId = mData4Show.get(mData4Show.size() - 1).getTime();
		
		// For example, if the two last items share time T and have ids 7 and 9, the result is
		// ",7,9".
		String repeateIds=generateRepeateIds(lastId);
		
		mPageSize = 10;
		GetTalkListAsyncTask getTalkListTask = new GetTalkListAsyncTask();
		getTalkListTask.execute("1",lastId,repeateIds);
	}
	
	// 拼接与最后一条时间相同的讨论组id，避免翻页时重复
	private String generateRepeateIds(String lastId){
		String repeateIds="";
		int length=mData4Show.size();
		for(int i=0;i<length;i++){
			DiscussionBean discussion=mData4Show.get(i);
			if(discussion!=null && discussion.getTime()!=null && discussion.getTime().equals(lastId)){
				repeateIds+=","+discussion.getRemoteId();
			}
		}
		return repeateIds;
	}

	/**
	 * The first call registers the update receivers and starts the initial fetch with the dialog.
	 * Every later call only asks the adapter to redraw.
	 */
	public void resetView() {
		if (mHaveLoaded == false) {
			mHaveLoaded = true;
			// 当界面加载过来，点击未读按钮，通知该界面更新未读信息
			if (mUnreadInfomationNumRecevier == null) {
				IntentFilter filter = new IntentFilter(
						"REFRESH_UNREADNUM_RECEIVER");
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
			GetTalkListAsyncTask getTalkListTask = new GetTalkListAsyncTask();
			getTalkListTask.execute("2","-1","");
		} else {
			if (mAdapter != null) {
				mAdapter.notifyDataSetChanged();
			}
		}
	}
	
	private class TalkFailRecevier extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Reloads with type 0 without the waiting dialog, replacing the list on success.
			isShowToastFlag = true;
			new GetTalkListAsyncTask().execute("0","-1","");
		}

	}

	public class UnreadInfomationNumRecevier extends
			android.content.BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			
			int unreadTimeLineNum = TabMainInfoActivity.mUnreadNum[4];
		}
	}

	public class TalkRefreshRecevier extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (mData4Show == null)
				return;
			// Changes only the first row whose id matches talk_id: handle_type 1 renames it, 2
			// changes its owner and 3 removes it.
			if (intent.getAction().equals("TALKINFO_REFRESH_RESULT")) {
				String talkId = intent.getStringExtra("talk_id");
				int type = intent.getIntExtra("handle_type", 0);
				String talkName = intent.getStringExtra("talk_name");
				int ownerId = intent.getIntExtra("owner_id", 0);
				String ownerName = intent.getStringExtra("owner_name");

				for (int i = 0; i < mData4Show.size(); i++) {
					DiscussionBean discussion = mData4Show.get(i);
					if (discussion != null) {
						if (discussion.getRemoteId().equals(talkId)) {
							switch (type) {
							case 1:
								discussion.setSubject(talkName);
								break;
							case 2:
								discussion.setOwnerId(ownerId);
								discussion.setOwnerName(ownerName);
								break;
							case 3:
								// Removing inside the loop is followed at once by the break below,
								// so no index is skipped.
								mData4Show.remove(i);
								break;
							default:
								break;
							}
							break;
						}
					}
				}
				if (mAdapter != null) {
					mAdapter.notifyDataSetChanged();
				}
			} else if (intent.getAction().equals(
					"TALKINFO_RELOAD_RESULT")) {
				isShowToastFlag = false;
				mPageSize = 10;
				GetTalkListAsyncTask getTalkListTask = new GetTalkListAsyncTask();
				getTalkListTask.execute("2","-1","");
			} else if (intent.getAction().equals(
					"TALKINFO_REFRESH_UNREAD_RESULT")) {
				int talkId = intent.getIntExtra("talk_type", 0);
				// Only talk_type 2 triggers a full reload, shown with the dialog.
				if (talkId == 2) {
					isShowToastFlag = false;
					mPageSize = 10;
					GetTalkListAsyncTask getTalkListTask = new GetTalkListAsyncTask();
					getTalkListTask.execute("0","-1","");
				}
			} else if(intent.getAction().equals("TALK_RESEND_BROADCAST")) {
				mAdapter.notifyDataSetChanged();
			}
		}
	}
	
	/**
	 * Redraws the rows and then chooses between the list and the empty message. Pull-up loading is
	 * enabled only when rows exist and the last response reported a next page.
	 */
	private void refreshListView(){
		
		if(mAdapter!=null){
			mAdapter.notifyDataSetChanged();
		}
		
		if (mData4Show.size() > 0) {
			// 表示请求成功返回了数据
			mEmptyContentLL.setVisibility(View.GONE);
			if (hasNextpage) {// 还可以上拉加载下一页
				mTalkInfoXlv.setPullLoadEnable(true);
			} else {//没有讯息了
				mTalkInfoXlv.setPullLoadEnable(false);
			}
		} else {// 没有数据

			mEmptyContentLL.setVisibility(View.VISIBLE);
			mEmptyContentTv.setText("没有公文讨论组");
			mTalkInfoXlv.setPullLoadEnable(false);
		}
	
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mAct = (MainTalkInfoActivity) getActivity();
	}
	
	public static MainTalkInfoActivity mInstance;

	@Override
	public void onDestroy() {
		// Receivers are unregistered from mAct, the activity they were registered on.
		if (mData4Show != null) {
			mData4Show.clear();
		}
		if (mUnreadInfomationNumRecevier != null) {
			mAct.unregisterReceiver(mUnreadInfomationNumRecevier);
		}
		if(mTalkRefreshRecevier!=null){
			mAct.unregisterReceiver(mTalkRefreshRecevier);
		}
		if (mTalkFailRecevier != null) {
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

}
