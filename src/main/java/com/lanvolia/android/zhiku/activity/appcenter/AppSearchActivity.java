/*
 * Searches the app center by name and lists the results with their icons. The search button starts
 * GetAppsAsyncTask with the text, order id -1 and type 0, which replaces the list. Pulling up
 * starts it with the last item's remote id and type 1, which appends; this pull is enabled only
 * while the last load reported a next page. After each successful load the icons for the whole
 * list are requested with photo type 4. Both the PHOTO_REFURBISH_VIEW receiver and a timer running
 * between onResume and onPause redraw the list, and the timer skips its turn while isLoading is
 * true.
 */
package com.lanvolia.android.zhiku.activity.appcenter;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvolia.android.zhiku.R;
import com.lanvolia.android.zhiku.activity.BaseActivity;
import com.lanvolia.android.zhiku.activity.TabMainActivity;
import com.lanvolia.android.zhiku.api.AppCenterApi;
import com.lanvolia.android.zhiku.dialog.WaitingDialog;
import com.lanvolia.android.zhiku.model.ApplicationBean;
import com.lanvolia.android.zhiku.model.PhotoBean;
import com.lanvolia.android.zhiku.threads.ZKDownloadAppIconOrPicTask;
import com.lanvolia.android.zhiku.utils.CommonUtils;
import com.lanvolia.android.zhiku.utils.DateUtil;
import com.lanvolia.android.zhiku.view.XListView;

import java.util.ArrayList;
import java.util.List;

public class AppSearchActivity extends BaseActivity implements XListView.IXListViewListener {
	private Context mContext;
    private Button mBackIb,mSubmitBtn;
    private XListView mSearchResultLv;
    private EditText mInputEt;
    private List<ApplicationBean> mData4Show = new ArrayList<ApplicationBean>();
	/**
	 * Trimmed query of the last search; it is set in the background step and reused by onRefresh
	 * and onLoadMore, so later pages ask for the same text.
	 */
	private String mInputStr = "";
	private MainAppListAdapter mAdapter;
	/**
	 * Order id sent when the first page is wanted; later pages send the last shown item's remote
	 * id instead.
	 */
	public static final String DEFAULT_ORDER_ID = "-1";
	
	private RelativeLayout mEmptyContentLL;
	private TextView mEmptyContentTv;
	
	private PhotoRefreshRecevier mPhotoRefreshRecevier = null;
	/**
	 * True from onPreExecute until onPostExecute of a load; the timer skips its redraw while it is
	 * set.
	 */
	private boolean isLoading = false;
    private AdapterView.OnItemClickListener onItemClick  = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent,
				View view, int position,
				long id) {
			// List positions are one ahead of mData4Show here, so position 1 opens the first
			// result.
			ApplicationBean bean = mData4Show.get(position - 1);
			if (bean != null) {
				Intent intent = new Intent(mContext, AppDetailActivity.class);
				intent.putExtra("mAppIdBundle", bean.getRemoteId());
				startActivity(intent);
			}
		}
	};
	
	private android.view.View.OnClickListener onClick = new View.OnClickListener() {
		
		public void onClick(View v) {
			switch(v.getId()) {
			case R.id.act_common_topbar_back_btn:
				finish();
				break;
			case R.id.act_searchapp_topbar_search_btn:
				String inputText = mInputEt.getText().toString();
				// Text made only of spaces counts as empty and shows a toast; otherwise the raw
				// text is sent, and doInBackground trims it.
				if (inputText != null && !inputText.trim().equals("")) {
					new GetAppsAsyncTask().execute(inputText, DEFAULT_ORDER_ID, "0");
				} else {
					Toast.makeText(mContext, "输入内容不能为空", Toast.LENGTH_SHORT).show();
				}
				break;
			}
		}
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.act_appsearch);
		mContext = this;
		findAndSetView();
		//--注册广播接收器--
		if (mPhotoRefreshRecevier == null) {
			//广播接收动作
			IntentFilter filter = new IntentFilter("PHOTO_REFURBISH_VIEW");
			mPhotoRefreshRecevier = new PhotoRefreshRecevier();
			mContext.registerReceiver(mPhotoRefreshRecevier, filter);
		}
	}
	
	private void findAndSetView() {
		mInputEt = (EditText)this.findViewById(R.id.act_searchapp_topbar_input_et);
		mBackIb = (Button)this.findViewById(R.id.act_common_topbar_back_btn);
		mSubmitBtn = (Button)this.findViewById(R.id.act_searchapp_topbar_search_btn);
		mEmptyContentLL = (RelativeLayout)findViewById(R.id.act_form_ll);
		mEmptyContentTv = (TextView)findViewById(R.id.act_form_tv);
		
		mSearchResultLv = (XListView)findViewById(R.id.act_searchapp_result_mlv);
		mSearchResultLv.setOnItemClickListener(onItemClick);
		// Both pulls start disabled; pull-to-load is switched on only after a load reports a next
		// page.
		mSearchResultLv.setPullLoadEnable(false);
		mSearchResultLv.setPullRefreshEnable(false);
		mSearchResultLv.setXListViewListener(this);
		
		mBackIb.setOnClickListener(onClick);
		mSubmitBtn.setOnClickListener(onClick);
		mInputEt.requestFocus();
		InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(mInputEt, 0);
		mAdapter = new MainAppListAdapter(mContext, mData4Show, 3);
		mSearchResultLv.setAdapter(mAdapter);
	}
	
	/**
	 * 下载APP展示图Icon
	 */
	private void loadPhoto(List<ApplicationBean> data4Show) {
		if (data4Show != null) {
			int size = data4Show.size();
			ApplicationBean bean;
			List<PhotoBean> photoPics = new ArrayList<PhotoBean>();
			// Every bean in the list is requested again, including those from earlier pages, each
			// keyed by its photo id with type 4.
			for(int i = 0; i < size; i++) {
				bean = data4Show.get(i);
				PhotoBean photoBean = new PhotoBean();
				photoBean.setKey("" + bean.getPhotoId());
				photoBean.setPhotoId(bean.getPhotoId());
				photoBean.setPhotoType(4);
				photoPics.add(photoBean);
			}
			if (photoPics.size() > 0) {
				ZKDownloadAppIconOrPicTask downLoadPhotoTask = new ZKDownloadAppIconOrPicTask();
				downLoadPhotoTask.setPhotoType(4);
				downLoadPhotoTask.execute(photoPics);
			}
		} else {
			return;
		}
	}
	
	private void refreshListView() {
		// With no results, the empty panel and its message are shown in place of the list.
		if (mData4Show.size() > 0) {
			mEmptyContentLL.setVisibility(View.GONE);
		} else {
			mEmptyContentLL.setVisibility(View.VISIBLE);
			mEmptyContentTv.setText("没有搜索到符合条件的应用");
		}
		if (mAdapter != null) {
			mAdapter.notifyDataSetChanged();
		}
	}
	
	 /**
     * onLoad 把listview的加载状态进行还原
     * 在新加载完数据后进行调用，否则无法重新加载
     */
    private void onLoad() {
    	// Called at the start of every onPostExecute, success or not, so the list leaves its
    	// loading state.
    	mSearchResultLv.stopRefresh();
    	mSearchResultLv.stopLoadMore();
		mSearchResultLv.setRefreshTime(DateUtil.getCurrentDate());
		
    }
	/**
     * 下拉刷新
     */
	public void onRefresh() {
		// Repeats the last query from the first page, replacing the list.
		new GetAppsAsyncTask().execute(mInputStr, DEFAULT_ORDER_ID, "0");
	}
	/**
     * 上拉加载
     */
	public void onLoadMore() {
		// Nothing is requested while the list is empty, since there is no last item to page from;
		// with 20 shown items, the 20th item's remote id becomes the order id for the next page.
		if (mData4Show.size() > 0) {
			new GetAppsAsyncTask().execute(mInputStr, mData4Show.get(mData4Show.size() - 1).getRemoteId(), "1");
		}
		
	}
	
	private class GetAppsAsyncTask extends AsyncTask<String, String, String> {
		WaitingDialog dlg = null;
		int refreshType = 0;
		AppCenterApi appCenterApi = null;
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			isLoading = true;
			appCenterApi = new AppCenterApi();
	    	dlg = new WaitingDialog(mContext, "正在加载");
	    	dlg.showDlg();
		}
		@Override
		protected String doInBackground(String... params) {
			// The params hold the query, the order id and the load type, in that order; the
			// trimmed query is kept in mInputStr for later pages.
			mInputStr = trimInnerSpaceStr(params[0]);
			refreshType = Integer.valueOf(params[2]);
			String orderId = params[1];
			return appCenterApi.appList(mInputStr, orderId);
		}
		
		@Override
		protected void onPostExecute(String result) {
			isLoading = false;
			dlg.closeDlg();
			onLoad();
			// Any result other than success is handed, with the response code, to
			// TabMainActivity's handler and leaves the list as it was.
			if (result.equals("success")) {
		       	List<ApplicationBean> beans = appCenterApi
						.getAppList();
		       	switch(refreshType) {
		       	// Types 0 and 2 replace the list and type 1 appends; with 10 shown items and 10
		       	// returned, a type 1 load leaves 20 and a type 0 load leaves 10.
		       	case 0:
		       	case 2:
		       		if (mData4Show.size() > 0) {
						mData4Show.clear();
					}
		       		if (beans.size() > 0) {
		       			for(int i = 0; i < beans.size(); i++) {
		       				mData4Show.add(beans.get(i));
		       			}
		       		}
		       		refreshListView();
		       		break;
		       	case 1:
		       		if (beans.size() > 0) {
		       			for(int i = 0; i < beans.size(); i++) {
		       				mData4Show.add(beans.get(i));
		       			}
		       		}
		       		refreshListView();
		       		break;
		       	}
		       	loadPhoto(mData4Show);
		       	
		       	// Pull-to-load is switched on or off after each successful load, following the
		       	// next-page flag of that response.
		       	if (appCenterApi.isHasNextPage()) {
		       		mSearchResultLv.setPullLoadEnable(true);
		       	} else {
		       		mSearchResultLv.setPullLoadEnable(false);
		       	}
			} else {
				TabMainActivity.mInstance.handleResultInfo(mContext, result, appCenterApi.getResponseCode());
			}
			super.onPostExecute(result);
		}
	}
	
	/**
	 * 刷新RefreshViewRecevier
	 * 接收到刷新信息的处理
	 *
	 */
	public class PhotoRefreshRecevier extends BroadcastReceiver {
		public void onReceive(Context context, Intent intent) {
			// Only redraws the rows from the current data; the list contents are not changed.
			if (mAdapter != null) {
				mAdapter.notifyDataSetChanged();
			}
		}
	}
	/**
     * 定时刷新列表，加载数据时不刷新
     */
    private Handler handler = new Handler(); 
    private Runnable taskRefreshProgress = new Runnable() {
		public void run() {
			// Re-posting first keeps the 2-second cycle going even on turns that skip the redraw;
			// only the removeCallbacks in onPause stops it.
			handler.postDelayed(this, 2000);
			if (mAdapter != null) {
				if (!isLoading) {
					mAdapter.notifyDataSetChanged();
				}
			}
		}
	};
    
    @Override
	public void onResume() {
		super.onResume();
		CommonUtils.log("i", "MainAppCenterActivity", "onResume");
		// The first redraw comes 5 seconds after resuming, then one every 2 seconds.
		handler.postDelayed(taskRefreshProgress, 5000);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		CommonUtils.log("i", "MainAppCenterActivity", "onPause");
		// Without this, the runnable would keep re-posting itself after the activity leaves the
		// screen.
		handler.removeCallbacks(taskRefreshProgress);
	}
	
	@Override
	public void onStop() {
		super.onStop();
		CommonUtils.log("i", "MainAppCenterActivity", "onStop");
	}
	
	@Override
	protected void onDestroy() {
		if (mPhotoRefreshRecevier != null) {
			// The unregister is wrapped so that a failure there does not stop the rest of
			// onDestroy.
			try {
				mContext.unregisterReceiver(mPhotoRefreshRecevier);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		mData4Show.clear();
		super.onDestroy();
		System.gc();
	}
	
	private String trimInnerSpaceStr(String str) {
		// Only the ends are trimmed and inner spaces stay, so "  chess  game " becomes "chess
		// game".
		str = str.trim();
		while(str.startsWith(" ")) {
			str = str.substring(1, str.length()).trim();
		}
		while(str.endsWith(" ")) {
			str = str.substring(0,str.length() - 1).trim();
		}
		return str;
	}
}
