/*
 * Shows the type 1 form list in a pull-to-refresh XListView and fetches its pages from FormApi.
 * The list object comes from TabMainFlowAppActivity.getDataForm4Show(1) and is given to
 * MainFormListAdapter. GetFormsFinishedAsyncTask edits that list in place and then calls
 * refreshListView to notify the adapter. The first resetView registers the photo receiver, shows a
 * waiting dialog and starts the first fetch; later calls only restore the saved refresh time and
 * redraw. A pull-down reloads from order id -1 and replaces the list, a pull-up sends the last
 * item's remote id and appends, and every fetched page queues owner photo downloads.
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
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvolia.android.zhiku.R;
import com.lanvolia.android.zhiku.activity.TabMainActivity;
import com.lanvolia.android.zhiku.api.FormApi;
import com.lanvolia.android.zhiku.dialog.WaitingDialog;
import com.lanvolia.android.zhiku.model.FormBean;
import com.lanvolia.android.zhiku.model.PhotoBean;
import com.lanvolia.android.zhiku.service.ListenNetState;
import com.lanvolia.android.zhiku.threads.ZKDownLoadPhotoTask;
import com.lanvolia.android.zhiku.utils.DateUtil;
import com.lanvolia.android.zhiku.utils.UserUtil;
import com.lanvolia.android.zhiku.view.XListView;

import java.util.ArrayList;
import java.util.List;

/**
 * 已办Fragment
 */
public class MainFormFinishedFragment extends Fragment implements XListView.IXListViewListener{
	TabMainFlowAppActivity mAct;
	private RelativeLayout mEmptyContentLL;
	private TextView mEmptyContentTv;
	private RelativeLayout mContentInfoLL;
	private List<FormBean> mData4Show = null;
	private XListView mAppItemLv;
	private MainFormListAdapter mAppListAdapter;
	private PhotoRefreshRecevier mPhotoRefreshRecevier = null;
	//时间记录
	private UserUtil mUserUtil = new UserUtil();
	/**
	 * Text of the last refresh time, shown in the list header. It is set after every fetch and
	 * saved through mUserUtil under type 1.
	 */
	private String mUpdateTime = "";
	/**
	 * Set by the first resetView, so the receiver registration and the initial fetch happen once
	 * per fragment instance.
	 */
	private Boolean mHaveLoaded = false;
	private boolean hasNextPage = false;
	/**
	 * Order id sent when the list is reloaded from scratch, as opposed to paging after a given
	 * form.
	 */
	public static final String DEFAULT_ORDER_ID = "-1";

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		// Without a container there is nothing to attach to, so no view is inflated.
		if (container == null) {
			return null;
		}
		LinearLayout layout = (LinearLayout) inflater.inflate(
				R.layout.act_mainform_content, container, false);
		mAct = (TabMainFlowAppActivity) this.getActivity();
		mData4Show = mAct.getDataForm4Show(1);
		mAppItemLv = (XListView) layout.findViewById(R.id.act_formlist_all_mlv);
		mAppItemLv.setOnItemClickListener(onItemClick);
		// Load-more stays off until a fetch reports hasNextPage.
		mAppItemLv.setPullLoadEnable(false);
		mAppItemLv.setPullRefreshEnable(true);
		mAppItemLv.setXListViewListener(this);
		mEmptyContentLL = (RelativeLayout) layout.findViewById(R.id.act_fragment_content_ll);
		mEmptyContentTv = (TextView) layout.findViewById(R.id.act_fragment_content_tv);
		mContentInfoLL = (RelativeLayout) layout.findViewById(R.id.act_fragment_content_info_rl);
		mContentInfoLL.setVisibility(View.GONE);
		// The adapter gets the same list object the task later clears and fills, so a notify is
		// enough to show new data.
		mAppListAdapter = new MainFormListAdapter(mAct, mData4Show,1);
		mAppItemLv.setAdapter(mAppListAdapter);
		return layout;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		mAct = (TabMainFlowAppActivity) this.getActivity();
	}

	@Override
	public void onDestroyView() {
		
		super.onDestroyView();
	}
	
	/**
	 * Ends both the refresh and the load-more indicators and shows the latest time. It is called
	 * after every fetch, successful or not.
	 */
	private void onLoad() {
        mAppItemLv.stopRefresh();
        mAppItemLv.stopLoadMore();
        mAppItemLv.setRefreshTime(mUpdateTime);
    }
	
	@Override
	public void onRefresh() {
		mAppItemLv.setRefreshTime(mUpdateTime);
		// The params are the order id, then the refresh type as text: "-1","0" reloads the whole
		// list.
		new GetFormsFinishedAsyncTask().execute(new String[]{DEFAULT_ORDER_ID,0+""});
	}
	
	@Override
	public void onLoadMore() {
		// An empty list has no last remote id to page from, so nothing is fetched. With 20 items,
		// the 20th item's remote id is sent with type 1 to append.
		if(mData4Show.size()>0){
			new GetFormsFinishedAsyncTask().execute(new String[]{mData4Show.get(mData4Show.size()-1).getRemoteId(),1+""});
		}
	}
	
	/**
	 * @Description: 异步刷新数据的类   0：下拉刷新   1：上拉加载更多
	 */
	private class GetFormsFinishedAsyncTask extends AsyncTask<String, String, String> {
		FormApi formApi = null;
		int refreshType = 0 ;
		
		@Override
		protected void onPreExecute() {
			
			super.onPreExecute();
			formApi = new FormApi();
		}

		@Override
		protected String doInBackground(String... params) {
			
			String orderId = params[0];
			// Type 0 replaces the list, 1 appends, and 2 is handled like 0. The value is kept for
			// onPostExecute.
			refreshType = Integer.valueOf(params[1]);
			// Runs off the main thread and uses type 1, the same type this fragment passes to
			// getDataForm4Show and the adapter.
			return formApi.formList(1, orderId);
		}

		@Override
		protected void onPostExecute(String result) {
			
			// dlg is null until the first resetView creates it.
			if(dlg!=null){
				dlg.closeDlg();
			}
			// 停止刷新
			mUpdateTime = DateUtil.getCurrentDate();
			mUserUtil.saveFormUpdateTimeTmp(1,mUpdateTime);
			onLoad();
			// Any result other than "success" goes to TabMainActivity with the response code, and
			// the list is left unchanged.
			if (result.equals("success")) {
				//更新是否还有下一页
				hasNextPage = formApi.isHasNextPage();
				List<FormBean> beans = formApi.getFormList();
				switch (refreshType) {
				case 0:
				case 2:
					// The list is cleared in place rather than replaced, because the adapter reads
					// this same object.
					if (mData4Show.size() > 0) {
						mData4Show.clear();
					}
					if (beans.size() > 0) {
						for (int i = 0; i < beans.size(); i++) {
							mData4Show.add(beans.get(i));
						}
					}
					loadPhoto(mData4Show);
					refreshListView();
					break;
				case 1:
					if (beans.size() > 0) {
						for (int i = 0; i < beans.size(); i++) {
							mData4Show.add(beans.get(i));
						}
					}
					// Photos are requested for every shown item, not only for the page just added.
					loadPhoto(mData4Show);
					refreshListView();
					break;
				default:
					break;
				}
			} else {
				TabMainActivity.mInstance.handleResultInfo(mAct, result, formApi.getResponseCode());
			}
			super.onPostExecute(result);
		}

	}
	
	/**
	 * Builds one PhotoBean per form, keyed by owner id with photo type 1, and hands them all to a
	 * single ZKDownLoadPhotoTask. A null or empty list starts no task.
	 */
	private void loadPhoto(List<FormBean> beans) {
		if (beans != null) {
			int size = beans.size();
			List<PhotoBean> photos = new ArrayList<PhotoBean>();
			for (int i = 0; i < size; i++) {
				FormBean bean = beans.get(i);
				PhotoBean photoBean = new PhotoBean();
				photoBean.setKey(bean.getOwnerId() + "");
				photoBean.setPhotoId(bean.getOwnerPhotoId());
				photoBean.setPhotoType(1);
				photos.add(photoBean);
			}
			if (photos.size() > 0) {
				ZKDownLoadPhotoTask downLoadPhotoTask = new ZKDownLoadPhotoTask();
				downLoadPhotoTask.setPhotoType(1);
				downLoadPhotoTask.execute(photos);
			}
		}
	}
	
	/**
	 * The empty-state text is only updated when the adapter already exists. The load-more footer
	 * follows hasNextPage either way.
	 */
	private void refreshListView() {
		if (mAppListAdapter == null) {
			mAppListAdapter = new MainFormListAdapter(mAct, mData4Show,1);
			mAppItemLv.setAdapter(mAppListAdapter);
		} else {
			mAppListAdapter.notifyDataSetChanged();
			if(mData4Show.size()>0){
				mEmptyContentLL.setVisibility(View.GONE);
			}else{
				mEmptyContentLL.setVisibility(View.VISIBLE);
				mEmptyContentTv.setText("暂无已办事项");
			}
		}
		if(hasNextPage){
			mAppItemLv.setPullLoadEnable(true);
		}
		else{
			mAppItemLv.setPullLoadEnable(false);
		}
	}
	
	WaitingDialog dlg = null;
	public void resetView() {
		// Re-reads the activity's list on every call before deciding between the first load and a
		// redraw.
		mData4Show = mAct.getDataForm4Show(1);
		if(!mHaveLoaded){
			mHaveLoaded = true;
			if (mPhotoRefreshRecevier == null) {
				IntentFilter filter = new IntentFilter(
						"PHOTO_REFURBISH_VIEW");
				mPhotoRefreshRecevier = new PhotoRefreshRecevier();
				mAct.registerReceiver(mPhotoRefreshRecevier, filter);
			}
			dlg = new WaitingDialog(this.getActivity(), "正在加载");
			dlg.showDlg();
			//首次加载进行数据准备
			new GetFormsFinishedAsyncTask().execute(new String[]{DEFAULT_ORDER_ID,0+""});
		}
		else{
			// 获取部分时间节点并且刷新控件显示
			try {
				// Errors while reading the saved time are swallowed, so the redraw below still
				// runs.
				mUpdateTime = mUserUtil.getFormUpdateTimeTmp(1);
				if (mUpdateTime != null && !mUpdateTime.equals("")) {
					mAppItemLv.setRefreshTime(mUpdateTime);
				}
			} catch (Exception e) {
			}
			//非首次进入直接刷新本地数据
			refreshListView();
		}
	}

	@Override
	public void onResume() {
		
		super.onResume();
		if (mAppListAdapter != null) {
			mAppListAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * @Description 重写onDestroy以清理列表数据
	 */
	@Override
	public void onDestroy() {
		
		// Clears the shown list, which the adapter also reads.
		if (mData4Show != null) {
			mData4Show.clear();
		}
		// Only unregisters when resetView registered the receiver.
		if (mPhotoRefreshRecevier != null)
			this.getActivity().unregisterReceiver(mPhotoRefreshRecevier);
		super.onDestroy();
	}
	
	/**
	 * @Description: 接受异步取人员头像的广播接收器
	 */
	public class PhotoRefreshRecevier extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Each photo broadcast redraws the rows so that getView picks up newly cached bitmaps.
			if (mAppListAdapter != null) {
				mAppListAdapter.notifyDataSetChanged();
			}
		}
	}
	
	/**
	 * item点击响应
	 */
	private AdapterView.OnItemClickListener onItemClick = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
				long arg3) {
			if (!ListenNetState.haveInternet()) {
				Toast.makeText(mAct, "网络连接失败，请检查网络设置",
						Toast.LENGTH_SHORT).show();
				return;
			}
			// Positions include the list's header row, so arg2 = 1 is the first form.
			FormBean bean = mData4Show.get(arg2-1);
			if (bean != null) {
				// 启动新Activity并且保存当前的FormId
				Intent i = new Intent(mAct, FormDetailActivity.class);
				i.putExtra("form_remote_id", bean.getRemoteId());
				i.putExtra("form_discussion_id", bean.getDiscussionId()+"");
				i.putExtra("form_name", bean.getFormName());
				i.putExtra("formapp_name", bean.getFlowAppName());
				i.putExtra("has_discussion", bean.isHasDiscussion());
				i.putExtra("owner_id", bean.getOwnerId());
				i.putExtra("owner_name", bean.getOwnerName());
				mAct.startActivity(i);
			}
		}
	};
}
