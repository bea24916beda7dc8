/*
 * Search screen for groups. The submit button runs SearchSpaceAsyncTask with the trimmed query,
 * page key -1 and mode "0". The result fills mData4Show, which MainSpaceAdapter shows in an
 * XListView. Pulling up runs the same task with the last group's id as page key and mode "1", and
 * the new page is appended. Pull-to-load is enabled only when the server reports a next page.
 * After each page the groups' photos are queued for download. A PHOTO_REFURBISH_VIEW broadcast
 * redraws the list, and tapping a joined group opens its disk screen.
 */
package com.lanvolia.android.zhiku.activity.search;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvolia.android.zhiku.R;
import com.lanvolia.android.zhiku.activity.BaseActivity;
import com.lanvolia.android.zhiku.activity.TabMainActivity;
import com.lanvolia.android.zhiku.activity.space.SpaceDiskActivity;
import com.lanvolia.android.zhiku.adapter.MainSpaceAdapter;
import com.lanvolia.android.zhiku.api.CircleApi;
import com.lanvolia.android.zhiku.dialog.WaitingDialog;
import com.lanvolia.android.zhiku.model.CircleBean;
import com.lanvolia.android.zhiku.model.PhotoBean;
import com.lanvolia.android.zhiku.threads.ZKDownLoadPhotoTask;
import com.lanvolia.android.zhiku.utils.DateUtil;
import com.lanvolia.android.zhiku.view.XListView;

import java.util.ArrayList;
import java.util.List;

/**
 * 搜索群组。已加入的群组点击进入群组云盘，未加入的可以点"申请"按钮申请加入
 */
public class SearchSpaceActivity extends BaseActivity implements
		XListView.IXListViewListener {

	/**
	 * Page key for the first page of a search.
	 */
	public static final String DEFAULT_ORDER_ID = "-1";

	private Context mContext = null;

	private EditText mInputEt = null;
	private ImageButton mBackIb = null;
	private Button mSubmitBtn = null;
	private Button mClearBtn = null;

	private XListView mSearchResultLv = null;
	private RelativeLayout mEmptyContentLL = null;
	private TextView mEmptyContentTv = null;

	private MainSpaceAdapter mAdapter = null;
	/**
	 * Changed in place by the task, which calls notifyDataSetChanged after each change.
	 */
	private List<CircleBean> mData4Show = new ArrayList<CircleBean>();

	/**
	 * 上一次搜索的内容，加载更多时使用
	 */
	private String mInputStr = "";

	private PhotoRefreshRecevier mPhotoRefreshRecevier = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.act_searchspace);
		mContext = this;

		mInputEt = (EditText) findViewById(R.id.act_searchspace_topbar_input_et);
		mBackIb = (ImageButton) findViewById(R.id.act_searchspace_topbar_back_ib);
		mSubmitBtn = (Button) findViewById(R.id.act_searchspace_topbar_submit_btn);
		mClearBtn = (Button) findViewById(R.id.act_searchspace_topbar_clear_btn);
		mSearchResultLv = (XListView) findViewById(R.id.act_searchspace_result_mlv);
		mEmptyContentLL = (RelativeLayout) findViewById(R.id.act_fragment_content_ll);
		mEmptyContentTv = (TextView) findViewById(R.id.act_fragment_content_tv);

		mBackIb.setOnClickListener(onClick);
		mSubmitBtn.setOnClickListener(onClick);
		mClearBtn.setOnClickListener(onClick);

		// 只有搜索结果有下一页时才能上拉加载
		mSearchResultLv.setPullLoadEnable(false);
		// Pull-to-refresh is off, so a new search starts only from the submit button.
		mSearchResultLv.setPullRefreshEnable(false);
		mSearchResultLv.setXListViewListener(this);
		mSearchResultLv.setOnItemClickListener(onItemClick);

		mAdapter = new MainSpaceAdapter(mContext, mData4Show, true);
		mSearchResultLv.setAdapter(mAdapter);

		// Registered once here and unregistered in onDestroy.
		if (mPhotoRefreshRecevier == null) {
			IntentFilter filter = new IntentFilter("PHOTO_REFURBISH_VIEW");
			mPhotoRefreshRecevier = new PhotoRefreshRecevier();
			registerReceiver(mPhotoRefreshRecevier, filter);
		}
	}

	private View.OnClickListener onClick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.act_searchspace_topbar_back_ib:
				finish();
				break;
			case R.id.act_searchspace_topbar_submit_btn:
				// Kept so that load-more repeats this query even if the box is edited afterwards.
				mInputStr = mInputEt.getText().toString().trim();
				if (mInputStr.equals("")) {
					Toast.makeText(mContext, "输入内容不能为空", Toast.LENGTH_SHORT).show();
				} else {
					// Mode "0" is a new search, which clears the old results.
					new SearchSpaceAsyncTask().execute(mInputStr, DEFAULT_ORDER_ID, "0");
				}
				break;
			case R.id.act_searchspace_topbar_clear_btn:
				mInputEt.setText("");
				// Clearing resets the text and puts the hint back.
				mInputEt.setHint("请输入搜索内容");
				break;
			default:
				break;
			}
		}
	};

	private AdapterView.OnItemClickListener onItemClick = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
			// 列表带有下拉刷新头部，位置需减一
			CircleBean circle = mData4Show.get(arg2 - 1);
			// Tapping a group the user has not joined does nothing here.
			if (circle.isMember()) {
				Intent intent = new Intent(mContext, SpaceDiskActivity.class);
				intent.putExtra("mCircleTitleBundle", circle.getName());
				intent.putExtra("mCircleIdBundle", circle.getRemoteId());
				intent.putExtra("mCircleGrade", circle.getGrade());
				startActivity(intent);
			}
		}
	};

	/**
	 * Runs after every task result, success or not, so both pull animations always end.
	 */
	private void onLoad() {
		mSearchResultLv.stopRefresh();
		mSearchResultLv.stopLoadMore();
		mSearchResultLv.setRefreshTime(DateUtil.getCurrentDate());
	}

	@Override
	public void onRefresh() {
		// Repeats the saved query from its first page.
		new SearchSpaceAsyncTask().execute(mInputStr, DEFAULT_ORDER_ID, "0");
	}

	/**
	 * Reads the last loaded group, so the list must hold at least one. Pull-load is enabled only
	 * from a task result.
	 */
	@Override
	public void onLoadMore() {
		// 以最后一个群组的ID翻页
		new SearchSpaceAsyncTask().execute(mInputStr,
				mData4Show.get(mData4Show.size() - 1).getRemoteId(), "1");
	}

	/**
	 * Params are the query, the page key and the mode, "0" for new or "1" for more. The search
	 * runs off the UI thread, and all list changes happen in onPostExecute.
	 */
	private class SearchSpaceAsyncTask extends AsyncTask<String, String, String> {
		WaitingDialog dlg = null;
		CircleApi circleApi = null;
		int refreshType = 0;	//1:加载更多; 0:新的搜索

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			circleApi = new CircleApi();
			dlg = new WaitingDialog(mContext, "正在加载");
			dlg.showDlg();
		}

		@Override
		protected String doInBackground(String... params) {
			// Parsed in the background step so that onPostExecute knows whether to clear or
			// append.
			refreshType = Integer.valueOf(params[2]);
			return circleApi.searchCircle(params[0], params[1]);
		}

		@Override
		protected void onPostExecute(String result) {
			dlg.closeDlg();
			onLoad();

			if (result.equals("success")) {
				List<CircleBean> circleList = circleApi.getCircleList();
				// Example: a new search returning 0 groups clears the list and shows the empty
				// notice. A load-more returning 5 appends them after the existing ones and leaves
				// the notice alone.
				if (refreshType == 0) {
					mData4Show.clear();
					if (circleList.size() > 0) {
						mEmptyContentLL.setVisibility(View.GONE);
					} else {
						mEmptyContentLL.setVisibility(View.VISIBLE);
						mEmptyContentTv.setText("没有搜索到符合查询条件的内容");
					}
				}
				mData4Show.addAll(circleList);

				// Updated for every page, so pulling stops once the server reports no next page.
				mSearchResultLv.setPullLoadEnable(circleApi.getHasNext());
				// Only the groups of this page are queued for photo download.
				loadPhoto(circleList);
				mAdapter.notifyDataSetChanged();
			} else {
				// Any other result goes, with the API's response code, to TabMainActivity for
				// handling.
				TabMainActivity.mInstance.handleResultInfo(mContext, result, circleApi.getResponseCode());
			}
			super.onPostExecute(result);
		}
	}

	/**
	 * 载入群组图片
	 */
	private void loadPhoto(List<CircleBean> circleList) {
		// Each request is keyed by the group's remote id as a string, with photo type 2.
		List<PhotoBean> photoList = new ArrayList<PhotoBean>();
		for (CircleBean circle : circleList) {
			PhotoBean bean = new PhotoBean();
			bean.setKey("" + circle.getRemoteId());
			bean.setPhotoType(2);
			bean.setPhotoId(circle.getPhotoId());
			photoList.add(bean);
		}
		// An empty page starts no download task.
		if (photoList.size() > 0) {
			ZKDownLoadPhotoTask downLoadPhotoTask = new ZKDownLoadPhotoTask();
			downLoadPhotoTask.setPhotoType(2);
			downLoadPhotoTask.execute(photoList);
		}
	}

	@Override
	protected void onDestroy() {
		// Null only if onCreate never reached registration.
		if (mPhotoRefreshRecevier != null) {
			unregisterReceiver(mPhotoRefreshRecevier);
		}
		super.onDestroy();
	}

	public class PhotoRefreshRecevier extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Only redraws the list; the data list is left unchanged.
			if (mAdapter != null) {
				mAdapter.notifyDataSetChanged();
			}
		}
	}
}
