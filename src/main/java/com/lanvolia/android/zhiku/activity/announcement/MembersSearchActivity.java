/*
 * Searches the members of one announcement by keyword and lists them with avatars, paging by the
 * last member's id. A submit click stores the trimmed keyword in mInputStr and starts
 * SearchMembersAsyncTask for the first page. Pull-down and load-more reuse that stored keyword, so
 * they repeat the last submitted search, not the current text box. Each result replaces or extends
 * mData4Show, turns load-more on or off from the next-page flag, and queues avatar downloads for
 * the new members. A receiver for "PHOTO_REFURBISH_VIEW" redraws the list and is unregistered in
 * onDestroy.
 */
package com.lanvolia.android.zhiku.activity.announcement;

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

/**
 * 搜索公告的查看成员，公告ID由MainMembersActivity以"announceId"传入
 */
public class MembersSearchActivity extends BaseActivity implements
		XListView.IXListViewListener {

	/**
	 * Static reference to the most recently created instance, assigned in onCreate.
	 */
	public static MembersSearchActivity mInstance = null;

	private Context mContext = null;

	/**
	 * The announcement whose members are searched; every request sends it.
	 */
	private String mAnnounceId = null;

	private EditText mInputEt = null;
	private ImageButton mBackIb = null;
	private Button mSubmitBtn = null;
	private Button mClearBtn = null;

	private XListView mSearchResultLv = null;
	private RelativeLayout mEmptyContentLL = null;
	private TextView mEmptyContentTv = null;

	private MembersAdapter mAdapter = null;
	/**
	 * The adapter reads this list directly. It is only cleared and appended to, never reassigned,
	 * so the adapter keeps seeing the same object.
	 */
	private List<ContactsBean> mData4Show = new ArrayList<ContactsBean>();

	/**
	 * 上一次搜索的内容，下拉刷新和加载更多都用它
	 */
	private String mInputStr = "";

	private PhotoRefreshRecevier mPhotoRefreshRecevier = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.act_announce_member_search);

		mContext = this;
		mInstance = this;
		mAnnounceId = getIntent().getStringExtra("announceId");

		mInputEt = (EditText) findViewById(R.id.act_searchfriends_topbar_input_et);
		mBackIb = (ImageButton) findViewById(R.id.act_searchfriends_topbar_back_ib);
		mSubmitBtn = (Button) findViewById(R.id.act_searchfriends_topbar_submit_btn);
		mClearBtn = (Button) findViewById(R.id.act_searchfriends_topbar_clear_btn);
		mSearchResultLv = (XListView) findViewById(R.id.act_searchfriends_result_mlv);
		mEmptyContentLL = (RelativeLayout) findViewById(R.id.act_fragment_content_ll);
		mEmptyContentTv = (TextView) findViewById(R.id.act_fragment_content_tv);

		mBackIb.setOnClickListener(onClick);
		mSubmitBtn.setOnClickListener(onClick);
		mClearBtn.setOnClickListener(onClick);

		// 搜索之前没有内容可刷新，有下一页时才打开加载更多
		mSearchResultLv.setPullLoadEnable(false);
		mSearchResultLv.setPullRefreshEnable(false);
		mSearchResultLv.setXListViewListener(this);
		mSearchResultLv.setOnItemClickListener(onItemClick);

		mAdapter = new MembersAdapter(mContext, mData4Show);
		mSearchResultLv.setAdapter(mAdapter);

		// The receiver is registered once per instance, and onDestroy unregisters it under the
		// same non-null check.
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
			case R.id.act_searchfriends_topbar_back_ib:
				finish();
				break;
			case R.id.act_searchfriends_topbar_submit_btn:
				// Trimming makes input of only spaces count as empty. The stored value is what
				// later refreshes and pages reuse.
				mInputStr = mInputEt.getText().toString().trim();
				if (mInputStr.equals("")) {
					Toast.makeText(mContext, "输入内容不能为空", Toast.LENGTH_SHORT).show();
				} else {
					// 空的排序ID表示从第一页开始，刷新类型0表示替换当前列表
					new SearchMembersAsyncTask().execute(mInputStr, "", "0");
				}
				break;
			case R.id.act_searchfriends_topbar_clear_btn:
				mInputEt.setText("");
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
			ContactsBean bean = mData4Show.get(arg2 - 1);
			// A member with an id of zero or less has no profile to open.
			if (bean.getRemoteId() <= 0) {
				Toast.makeText(mContext, "该用户的资料不存在", Toast.LENGTH_SHORT).show();
			} else {
				Intent intent = new Intent(mContext, PersonalCardActivity.class);
				intent.putExtra("friendId", bean.getRemoteId());
				startActivity(intent);
			}
		}
	};

	private void onLoad() {
		mSearchResultLv.stopRefresh();
		mSearchResultLv.stopLoadMore();
		mSearchResultLv.setRefreshTime(DateUtil.getCurrentDate());
	}

	@Override
	public void onRefresh() {
		// Runs the last submitted keyword again from the first page and replaces the list.
		new SearchMembersAsyncTask().execute(mInputStr, "", "0");
	}

	/**
	 * The third argument "1" makes onPostExecute append instead of replace. The id is turned into
	 * a string because all task parameters are strings.
	 */
	@Override
	public void onLoadMore() {
		// 以最后一个成员的ID翻页
		new SearchMembersAsyncTask().execute(mInputStr,
				mData4Show.get(mData4Show.size() - 1).getRemoteId() + "", "1");
	}

	private class SearchMembersAsyncTask extends AsyncTask<String, String, String> {
		WaitingDialog dlg = null;
		AnnounceApi announceApi = null;
		int refreshType = 0;	//1:加载更多; 0:新的搜索

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			announceApi = new AnnounceApi();
			dlg = new WaitingDialog(mContext, "正在加载");
			dlg.showDlg();
		}

		@Override
		protected String doInBackground(String... params) {
			// AsyncTask takes a single parameter type, so the refresh type arrives as a string. It
			// is set in the background step, which AsyncTask finishes before onPostExecute reads
			// it.
			refreshType = Integer.valueOf(params[2]);
			return announceApi.searchMembers(mAnnounceId, params[0], params[1]);
		}

		@Override
		protected void onPostExecute(String result) {
			dlg.closeDlg();
			onLoad();

			if (result.equals("success")) {
				List<ContactsBean> beans = announceApi.getMemberList();
				// The placeholder is decided only for a new search; an appended page leaves it as
				// it was. For example, a new search that returns 0 members shows the no-results
				// text over an empty list.
				if (refreshType == 0) {
					mData4Show.clear();
					if (beans.size() > 0) {
						mEmptyContentLL.setVisibility(View.GONE);
					} else {
						mEmptyContentLL.setVisibility(View.VISIBLE);
						mEmptyContentTv.setText("没有搜索到符合查询条件的内容");
					}
				}
				mData4Show.addAll(beans);

				mSearchResultLv.setPullLoadEnable(announceApi.hasNextPage());
				// Only the members just returned are queued for download, not the whole list.
				loadPhoto(beans);
				mAdapter.notifyDataSetChanged();
			} else {
				TabMainActivity.mInstance.handleResultInfo(mContext, result, announceApi.getResponseCode());
			}
			super.onPostExecute(result);
		}
	}

	/**
	 * 预加载用户头像
	 */
	private void loadPhoto(List<ContactsBean> beans) {
		// Each avatar is keyed by the member's remote id as a string, with photo type 1. An empty
		// page starts no download task.
		List<PhotoBean> photos = new ArrayList<PhotoBean>();
		for (ContactsBean bean : beans) {
			PhotoBean photoBean = new PhotoBean();
			photoBean.setKey("" + bean.getRemoteId());
			photoBean.setPhotoType(1);
			photoBean.setPhotoId(bean.getPhotoId());
			photos.add(photoBean);
		}
		if (photos.size() > 0) {
			ZKDownLoadPhotoTask downLoadPhotoTask = new ZKDownLoadPhotoTask();
			downLoadPhotoTask.setPhotoType(1);
			downLoadPhotoTask.execute(photos);
		}
	}

	@Override
	protected void onDestroy() {
		if (mPhotoRefreshRecevier != null) {
			unregisterReceiver(mPhotoRefreshRecevier);
		}
		super.onDestroy();
	}

	//刷新头像
	public class PhotoRefreshRecevier extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// mAdapter is null only before onCreate sets it. Redrawing rebinds every visible row.
			if (mAdapter != null) {
				mAdapter.notifyDataSetChanged();
			}
		}
	}
}
