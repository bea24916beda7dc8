/*
 * Runs a form search screen. The trimmed text from the edit box goes to FormApi.formSearch on a
 * background task, and the FormBean results are shown in an XListView backed by mData4Show. A
 * submit or pull-refresh replaces the list starting from order id "-1". Load-more passes the
 * remote id of the last shown form and appends the next page, and it stays enabled only while
 * formApi.isHasNextPage() is true. Two receivers registered in onCreate and unregistered in
 * onDestroy keep the shown rows current: read and delete broadcasts mark or drop the matching
 * form, and photo broadcasts redraw.
 */
package com.lanvolia.android.zhiku.activity.flowapp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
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
import com.lanvolia.android.zhiku.api.FormApi;
import com.lanvolia.android.zhiku.dialog.WaitingDialog;
import com.lanvolia.android.zhiku.model.FormBean;
import com.lanvolia.android.zhiku.model.PhotoBean;
import com.lanvolia.android.zhiku.threads.ZKDownLoadPhotoTask;
import com.lanvolia.android.zhiku.utils.CommonUtils;
import com.lanvolia.android.zhiku.utils.DateUtil;
import com.lanvolia.android.zhiku.view.XListView;

import java.util.ArrayList;
import java.util.List;

/**
 * 类描述：这是搜索页面，输入内容用来搜索相应的内容
 */
public class FormSearchActivity extends BaseActivity implements
		XListView.IXListViewListener {

	private Button mBackBtn;

	private XListView mAppItemLv;

	private Context mContext;

	private MainFormListAdapter mAppListAdapter;

	/**
	 * Backing list held by the adapter; it is only changed in place (clear, add, remove) and never
	 * reassigned here, so notifyDataSetChanged is enough to redraw it.
	 */
	private List<FormBean> mData4Show = new ArrayList<FormBean>();
	
	private RelativeLayout mEmptyContentLL;
	
	private TextView mEmptyContentTv;
	
	/** 广播接收 */
	private PhotoRefreshRecevier mPhotoRefreshRecevier = null;
	
	/**
	 * Listens for form read, delete and handle broadcasts so the shown rows follow what the user
	 * did to a form on another screen.
	 */
	private FormRefreshRecevier mFormRefreshRecevier = null;
	
	/**编辑框*/
	private EditText mInputEt;
	
	/**提交按钮*/
	private Button mSubmitBtn;
	
	/**清空编辑框按钮*/
	private Button mClearBtn;
	
	/**编辑框输入的内容*/
	private String mInputStr = "";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView, since Android rejects window feature requests once
		// content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.act_form_search);
		mContext = this;
		
		// 定义广播	
		if (null == mPhotoRefreshRecevier) {
			// Registered once per instance thanks to the null checks, and paired with the
			// unregister calls in onDestroy.
			IntentFilter iFilter = new IntentFilter(
					"PHOTO_REFURBISH_VIEW");
			mPhotoRefreshRecevier = new PhotoRefreshRecevier();
			registerReceiver(mPhotoRefreshRecevier, iFilter);
		}

		if (null == mFormRefreshRecevier) {
			IntentFilter iFilter = new IntentFilter();
			iFilter.addAction("FORM_READ_ACTION");
			iFilter.addAction("FORM_DELETE_ACTION");
			iFilter.addAction("FORM_HANDLE_ACTION");
			mFormRefreshRecevier = new FormRefreshRecevier();
			registerReceiver(mFormRefreshRecevier, iFilter);
		}

		// Views are wired after the receivers exist; a photo broadcast arriving earlier is ignored
		// by the adapter null check.
		findAndSetViews();
	}

	
	
	private void findAndSetViews(){
		mBackBtn = (Button) findViewById(R.id.tabact_main_topbar_back_btn);
		mAppItemLv = (XListView) findViewById(R.id.act_formlist_all_mlv);
		mAppItemLv.setOnItemClickListener(onItemClick);
		// Load-more starts off and is only switched on when a search result reports another page.
		mAppItemLv.setPullLoadEnable(false);
		mAppItemLv.setPullRefreshEnable(true);
		mAppItemLv.setXListViewListener(this);
		mEmptyContentLL = (RelativeLayout)findViewById(R.id.act_form_ll);
		mEmptyContentTv = (TextView)findViewById(R.id.act_form_tv);
		mInputEt = (EditText)findViewById(R.id.act_form_search_input_et);
		
		mSubmitBtn = (Button)findViewById(R.id.act_form_search_submit_btn);
		mClearBtn = (Button)findViewById(R.id.act_form_search_clear_btn);
		
		mAppListAdapter = new MainFormListAdapter(mContext, mData4Show,1);
		mAppItemLv.setAdapter(mAppListAdapter);
		
		mBackBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		mSubmitBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mInputStr = mInputEt.getText().toString().trim();
				// trim() never yields null, so the empty check is what rejects blank input,
				// including a string of only spaces.
				if(mInputStr==null||mInputStr.equals("")){
					Toast.makeText(mContext, "输入内容不能为空", Toast.LENGTH_SHORT).show();
				}else{
					// First page: order id "-1" and refresh type 0, so onPostExecute clears
					// mData4Show before adding the results.
					new GetFormsSearchAsyncTask().execute(new String[] {
							"-1", "0" });
				}
			}
		});
		
		mClearBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mInputEt.setText("");
				mInputEt.setHint("请输入搜索内容");
			}
		});
		// Focus and the soft keyboard are raised at once so typing can start straight away.
		mInputEt.requestFocus();
		InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(mInputEt, 0); 
	}
	
	private AdapterView.OnItemClickListener onItemClick = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
				long arg3) {

			// List positions run one ahead of mData4Show indexes; tapping position 1 opens element
			// 0.
			int indx = arg2 - 1;
			FormBean f = mData4Show.get(indx);
			if (f != null) {
				Intent intent = new Intent(mContext, FormDetailActivity.class);
				intent.putExtra("form_remote_id", f.getRemoteId());
				// The discussion id is passed as a string by concatenating it with an empty
				// string.
				intent.putExtra("form_discussion_id", f.getDiscussionId() + "");
				intent.putExtra("form_name", f.getFormName());
				intent.putExtra("formapp_name", f.getFlowAppName());
				intent.putExtra("has_discussion", f.isHasDiscussion());
				intent.putExtra("owner_id", f.getOwnerId());
				intent.putExtra("owner_name", f.getOwnerName());
				startActivity(intent);
			}

		}
	};

	public class PhotoRefreshRecevier extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (null != mAppListAdapter)
				mAppListAdapter.notifyDataSetChanged();
		}

	}

	public class FormRefreshRecevier extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Read and delete both match form_id against getRemoteId and stop at the first match,
			// so a later entry with the same id is left untouched.
			if (intent.getAction().equals(
					"FORM_READ_ACTION")) {
				String id = intent.getStringExtra("form_id");
				if (mData4Show != null && mData4Show.size() > 0) {
					for (int i = 0; i < mData4Show.size(); i++) {
						if (mData4Show.get(i) != null
								&& mData4Show.get(i).getRemoteId()
										.equals(id)) {
							// Only the in-memory flag changes; the redraw at the end of onReceive
							// makes it visible.
							mData4Show.get(i).setRead(true);
							break;
						}
					}
				}
			} else if (intent.getAction().equals(
					"FORM_DELETE_ACTION")) {
				CommonUtils.log("i", "FormRefreshRecevier===>",
						"FORM_DELETE_ACTION");
				String id = intent.getStringExtra("form_id");
				if (mData4Show != null && mData4Show.size() > 0) {
					for (int i = 0; i < mData4Show.size(); i++) {
						if (mData4Show.get(i) != null
								&& mData4Show.get(i).getRemoteId()
										.equals(id)) {
							// Breaking right after the removal keeps the loop from running on over
							// the shifted indexes.
							mData4Show.remove(i);
							break;
						}
					}
				}
			} else if (intent.getAction().equals(
					"FORM_HANDLE_ACTION")) {
			}
			// Runs for every action, including FORM_HANDLE_ACTION, which changes no data here.
			if (null != mAppListAdapter)
				mAppListAdapter.notifyDataSetChanged();
		}

	}

	/**
	 * 异步任务获取表单内容
	 */
	private class GetFormsSearchAsyncTask extends
			AsyncTask<String, String, String> {

		/** API接口 */
		FormApi formApi = null;
		/**
		 * Created and shown in onPreExecute on the UI thread, and closed in onPostExecute whatever
		 * the result.
		 */
		WaitingDialog dlg = null;
		// 0、2：刷新，1：加载
		// 表示刷新或者时加载模式，默认为刷新
		int refreshType = 0;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			formApi = new FormApi();
			dlg = new WaitingDialog(mContext, "正在加载");
			dlg.showDlg();

		}

		@Override
		protected String doInBackground(String... params) {
			String orderId = params[0];
			// params[1] picks the refresh mode read later in onPostExecute; params[0] is the order
			// id passed through to the search.
			refreshType = Integer.valueOf(params[1]);
			// Trims the shared field itself, so later requests reuse the trimmed value.
			if(mInputStr!=null&&!mInputStr.equals("")){
				mInputStr = mInputStr.trim();
			}
			// Runs off the UI thread; the resulting list is read from formApi afterwards in
			// onPostExecute.
			return formApi.formSearch(mInputStr, orderId);
		}

		@Override
		protected void onPostExecute(String result) {
			dlg.closeDlg();
			// Stops the refresh and load-more indicators before the result is checked, so they
			// stop on failure too.
			onLoad();
			// Any result other than "success" goes to TabMainActivity's handler together with the
			// response code.
			if (result.equals("success")) {
				// 获取返回的表单列表
				List<FormBean> list = formApi.getFormList();
				switch (refreshType) {
				case 0:
				case 2:
					// Modes 0 and 2 replace the list: with 3 old rows and 2 new results,
					// mData4Show ends with just those 2.
					if (mData4Show.size() > 0) {
						mData4Show.clear();
					}
					if (list.size() > 0) {
						for (int i = 0; i < list.size(); i++) {
							mData4Show.add(list.get(i));
						}
					}
					loadPhoto(mData4Show);
					refreshListView();
					break;
				// Mode 1 appends the next page after the rows already shown.
				case 1:
					if (list.size() > 0) {
						for (int i = 0; i < list.size(); i++) {
							mData4Show.add(list.get(i));
						}
					}
					loadPhoto(mData4Show);
					refreshListView();
					break;
				}
				// Load-more follows the server's has-next-page flag after each successful
				// response.
				if (formApi.isHasNextPage()) {
					mAppItemLv.setPullLoadEnable(true);
				} else {
					mAppItemLv.setPullLoadEnable(false);
				}
			} else {
				TabMainActivity.mInstance.handleResultInfo(mContext, result,
						formApi.getResponseCode());
			}
			super.onPostExecute(result);
		}
	}
	
	private void onLoad() {
		// Both indicators are stopped, so whichever gesture started the task is closed.
		mAppItemLv.stopRefresh();
		mAppItemLv.stopLoadMore();
		mAppItemLv.setRefreshTime(DateUtil.getCurrentDate());
	}

	@Override
	public void onRefresh() {
		// Pull-to-refresh reads the edit box again, so it searches the current text; blank text
		// only closes the refresh header and sends no request.
		mInputStr = mInputEt.getText().toString().trim();
		if(mInputStr==null||mInputStr.equals("")){
			onLoad();
		}else{
			new GetFormsSearchAsyncTask().execute(new String[] {
					"-1", "0" });
		}
	}

	@Override
	public void onLoadMore() {
		// The last shown form's remote id is the paging cursor; with no rows there is no cursor
		// and no request is made.
		if (mData4Show.size() > 0) {
			new GetFormsSearchAsyncTask()
					.execute(new String[] {
							mData4Show.get(mData4Show.size() - 1)
									.getRemoteId(), "1" });
		}
	}
	
	/**
	 * 下载图片头像
	 * 
	 * @param data
	 */
	private void loadPhoto(List<FormBean> data) {
		if (data != null) {
			int i = 0;
			int len = data.size();
			List<PhotoBean> dList = new ArrayList<PhotoBean>();
			// Builds one photo request per shown form, keyed by owner id, so an owner with several
			// forms appears several times; in append mode the earlier pages are sent again too.
			for (i = 0; i < len; i++) {
				FormBean o = data.get(i);
				PhotoBean photoBean = new PhotoBean();
				photoBean.setKey(o.getOwnerId() + "");
				photoBean.setPhotoId(o.getOwnerPhotoId());
				photoBean.setPhotoType(1);
				dList.add(photoBean);
			}
			if (dList.size() > 0) {
				ZKDownLoadPhotoTask downLoadPhotoTask = new ZKDownLoadPhotoTask();
				downLoadPhotoTask.setPhotoType(1);
				downLoadPhotoTask.execute(dList);
			}
		}
	}
	
		private void refreshListView() {
			
			if (mAppListAdapter == null) {
				mAppListAdapter = new MainFormListAdapter(mContext, mData4Show,1);
				mAppItemLv.setAdapter(mAppListAdapter);				
			} else {
				mAppListAdapter.notifyDataSetChanged();
			}
			// An empty result swaps the list for the empty-state layout with its no-match message.
			if (mData4Show.size() > 0) {
				mEmptyContentLL.setVisibility(View.GONE);
			} else {
				mEmptyContentLL.setVisibility(View.VISIBLE);
				mEmptyContentTv.setText("没有搜索到符合查询条件的表单");
				
			}
		}
	@Override
	public void onDestroy() {
		// Receivers are unregistered here to match their registration in onCreate.
		if (mData4Show != null)
			mData4Show.clear();
		if (mFormRefreshRecevier != null)
			unregisterReceiver(mFormRefreshRecevier);
		if (mPhotoRefreshRecevier != null)
			unregisterReceiver(mPhotoRefreshRecevier);
		super.onDestroy();
	}

}
