/*
 * Shows the form template list in a pull-to-refresh XListView and opens a new-form screen for the
 * tapped template. The list object comes from the hosting TabMainFlowAppActivity and is filled in
 * place by a background task that calls FormApi.formAppList and copies getFormAppList into it. The
 * first onCreateView shows a waiting dialog, starts that load and registers a photo-refresh
 * receiver; later view rebuilds reuse the loaded data and only redraw. After each successful load,
 * icons are requested for templates with a photo id, and an info banner is hidden five seconds
 * later.
 */
package com.lanvolia.android.zhiku.activity.flowapp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvolia.android.zhiku.R;
import com.lanvolia.android.zhiku.activity.TabMainActivity;
import com.lanvolia.android.zhiku.api.FormApi;
import com.lanvolia.android.zhiku.dialog.WaitingDialog;
import com.lanvolia.android.zhiku.model.FormAppBean;
import com.lanvolia.android.zhiku.model.PhotoBean;
import com.lanvolia.android.zhiku.service.ListenNetState;
import com.lanvolia.android.zhiku.threads.ZKDownloadAppIconOrPicTask;
import com.lanvolia.android.zhiku.utils.DateUtil;
import com.lanvolia.android.zhiku.view.XListView;

import java.util.ArrayList;
import java.util.List;

/**
 * 类描述：获取模板
 */
public class MainFormAppFragment extends Fragment implements
		XListView.IXListViewListener {

	TabMainFlowAppActivity mAct;
	/** 默认的请求参数orderId */
	public static final String DEFAULT_ORDER_ID = "-1";

	private XListView mAppItemLv;

	private Context mContext;

	private MainFormAppListAdapter mAppListAdapter;

	private RelativeLayout mEmptyContentLL;
	
	private TextView mEmptyContentTv;
	
	/**
	 * Taken from the host activity in onCreateView rather than created here, so it stays null
	 * until the view is first built.
	 */
	private List<FormAppBean> mData4Show = null;
	
	/** 头像刷新广播接收 */
	private PhotoRefreshRecevier mPhotoRefreshRecevier = null;
	
	/** 已经加载标记 */
	private Boolean mHaveLoaded = false; 
	
	/**
	 * Created only for the first load in onCreateView; the task closes it when it is not null.
	 */
	WaitingDialog dlg = null ;
	
	/**提示信息布局，加载成功5秒后隐藏*/
	private RelativeLayout mContentInfoLL;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// With no container there is nothing to attach to, so no view is built.
		if (container == null) {
			return null;
		}
		LinearLayout layout = (LinearLayout) inflater.inflate(
				R.layout.act_mainform_content, container, false);
		mContext = container.getContext();
		mAct = (TabMainFlowAppActivity)getActivity();
		mData4Show = mAct.getDataFormApp4Show();
		mAppItemLv = (XListView) layout.findViewById(R.id.act_formlist_all_mlv);
		mAppItemLv.setOnItemClickListener(onItemClick);
		mAppItemLv.setPullLoadEnable(false);
		mAppItemLv.setPullRefreshEnable(true);
		mAppItemLv.setXListViewListener(this);
		mEmptyContentLL = (RelativeLayout) layout.findViewById(R.id.act_fragment_content_ll);
		mEmptyContentTv = (TextView) layout.findViewById(R.id.act_fragment_content_tv);
		mContentInfoLL = (RelativeLayout)layout.findViewById(R.id.act_fragment_content_info_rl);
		// The info banner starts visible and is hidden by the delayed runnable after a successful
		// load, or at once when the list is empty.
		mContentInfoLL.setVisibility(View.VISIBLE);
		
		mAppListAdapter = new MainFormAppListAdapter(mAct, mData4Show);
		mAppItemLv.setAdapter(mAppListAdapter);
		
		// mHaveLoaded belongs to the fragment instance, so when only the view is rebuilt the
		// network load and receiver registration are skipped and the existing data is redrawn.
		if(!this.mHaveLoaded){
			dlg = new WaitingDialog(getActivity(), "正在加载");
			dlg.showDlg();
			// Refresh type 0 replaces the whole list.
			new GetFormAppsAsyncTask().execute(new String[] { "0" });
			mHaveLoaded =true;
			// 定义广播
			if (null == mPhotoRefreshRecevier) {
				IntentFilter iFilter = new IntentFilter(
						"PHOTO_REFURBISH_VIEW");
				mPhotoRefreshRecevier = new PhotoRefreshRecevier();
				mAct.registerReceiver(mPhotoRefreshRecevier, iFilter);
			}
		}else{
			refreshListView();
			InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
			// Hides the soft keyboard for this window when the view is rebuilt from already loaded
			// data.
			imm.hideSoftInputFromWindow(mAppItemLv.getWindowToken(), 0);
		}
		return layout;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mAct = (TabMainFlowAppActivity)getActivity();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}
	
	/**列表项点击监听器*/
	private AdapterView.OnItemClickListener onItemClick = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> arg0, View arg1,
				int indx, long arg3) {
			// Taps are refused without a network connection, and a toast explains why.
			if(!ListenNetState.haveInternet()){
				Toast.makeText(mAct,"网络连接失败，请检查网络设置", Toast.LENGTH_SHORT).show();
			}else{
				// Positions run one ahead of list indexes; position 1 opens element 0.
				FormAppBean f = mData4Show.get(indx-1);
				if (f != null) {
					Intent intent = new Intent(mAct,FormAppNewActivity.class);
					intent.putExtra("form_app_id",f.getRemoteId());
					intent.putExtra("form_app_name",f.getName());
					mAct.startActivity(intent);
				}
			}
		}
	};
	
	private void onLoad() {
		mAppItemLv.stopRefresh();
		mAppItemLv.stopLoadMore();
		mAppItemLv.setRefreshTime(DateUtil.getCurrentDate());
	}

	@Override
	public void onRefresh() {
		// Each pull-refresh reloads the whole template list; onLoadMore does nothing, and
		// load-more is never enabled here.
		new GetFormAppsAsyncTask().execute(new String[] { "0" });
	}

	@Override
	public void onLoadMore() {
	}
	
	/**
	 * 下载模板图标
	 * 
	 * @param data
	 */
	private void loadPhoto(List<FormAppBean> data) {
		if (data != null) {
			int i = 0;
			int len = data.size();
			List<PhotoBean> dList = new ArrayList<PhotoBean>();
			for (i = 0; i < len; i++) {
				FormAppBean o = data.get(i);
				// Templates without a photo id are skipped, and the photo id itself serves as the
				// key.
				if (o.getPhotoId() != null && !o.getPhotoId().equals("")) {
					PhotoBean photoBean = new PhotoBean();
					photoBean.setKey(o.getPhotoId() + "");
					photoBean.setPhotoId(o.getPhotoId());
					photoBean.setPhotoType(4);
					dList.add(photoBean);
				}
			}
			if (dList.size() > 0) {
				ZKDownloadAppIconOrPicTask downLoadPhotoTask = new ZKDownloadAppIconOrPicTask();
				downLoadPhotoTask.setPhotoType(4);
				downLoadPhotoTask.execute(dList);
			}
		}
	}

	private void refreshListView() {
		if (mAppListAdapter == null) {
			mAppListAdapter = new MainFormAppListAdapter(mAct, mData4Show);
			mAppItemLv.setAdapter(mAppListAdapter);
		} else {
			
			mAppListAdapter.notifyDataSetChanged();
		}
		try {
			if (mData4Show.size() > 0) {
				mEmptyContentLL.setVisibility(View.GONE);
			} else {
				mEmptyContentLL.setVisibility(View.VISIBLE);
				mEmptyContentTv.setText("暂无模板");
				// An empty list hides the info banner at once instead of waiting for the timer.
				mContentInfoLL.setVisibility(View.GONE);
			}
		} catch (Exception e) {

		}
	}
	
	Handler handler = new Handler();
	/**
	 * Posted five seconds after each successful load; onDestroy removes any pending post.
	 */
	Runnable runnable = new Runnable() {
		@Override
		public void run() {
			mContentInfoLL.setVisibility(View.GONE);
		}
	};
	
	public void resetView(){
		if (mAppListAdapter != null)
			mAppListAdapter.notifyDataSetChanged();
		
	}
	
	@Override
	public void onResume(){
		super.onResume();
		// Redraws on return so icons downloaded while the fragment was paused show up.
		if (mAppListAdapter != null)
			mAppListAdapter.notifyDataSetChanged();
	}
	
	@Override
	public void onDestroy() {
		// Drops any pending banner-hide callback before teardown.
		handler.removeCallbacks(runnable);
		mData4Show.clear();
		if (mPhotoRefreshRecevier != null)
			getActivity().unregisterReceiver(mPhotoRefreshRecevier);
		super.onDestroy();
	}
	
	/**
	 * 广播接收
	 */
	public class PhotoRefreshRecevier extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (null != mAppListAdapter)
				mAppListAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * 异步任务获取模板列表
	 * 
	 */
	private class GetFormAppsAsyncTask extends
			AsyncTask<String, String, String> {
		// 0：刷新，1：加载模式
		int refreshType = 0;
		FormApi formApi = null;
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			formApi = new FormApi();
		}

		@Override
		protected String doInBackground(String... params) {
			// Only the refresh mode is read from params; formAppList takes no paging argument.
			refreshType = Integer.valueOf(params[0]);
			return formApi.formAppList();
		}

		@Override
		protected void onPostExecute(String result) {
			if (dlg!= null)
				dlg.closeDlg();
			onLoad();
			if (result.equals("success")) {
				// Starts the five-second timer that hides the info banner.
				handler.postDelayed(runnable, 5000);
				// 模板列表
				List<FormAppBean> list = formApi.getFormAppList();
				switch (refreshType) {
				case 0:
				case 2:
					if (mData4Show.size() > 0) {
						mData4Show.clear();
					}
					// An empty result leaves mData4Show empty, which refreshListView turns into
					// the no-templates message.
					for (int i = 0; i < list.size(); i++) {
						mData4Show.add(list.get(i));
					}
					loadPhoto(mData4Show);
					refreshListView();
					break;
				// Mode 1 appends, though both calls shown here pass "0".
				case 1:
					for (int i = 0; i < list.size(); i++) {
						mData4Show.add(list.get(i));
					}
					loadPhoto(mData4Show);
					refreshListView();
					break;
				}
			}else {
				TabMainActivity.mInstance.handleResultInfo(mAct, result,
						formApi.getResponseCode());
			}
			super.onPostExecute(result);
		}
	}

}
