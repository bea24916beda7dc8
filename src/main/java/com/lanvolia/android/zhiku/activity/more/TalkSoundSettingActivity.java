/*
 * Lists the user's discussion groups so that message sounds can be set per group. onCreate loads
 * the map of closed group ids from UserUtil and hands it, together with the shared list
 * mData4Show, to TalkSoundSettingAdapter. It then fetches the groups with GetTalkListAsyncTask,
 * and pull-to-refresh runs the same task again. onDestroy saves mClosedTalkHm back through
 * UserUtil.
 */
package com.lanvolia.android.zhiku.activity.more;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanvolia.android.zhiku.R;
import com.lanvolia.android.zhiku.activity.BaseActivity;
import com.lanvolia.android.zhiku.activity.TabMainActivity;
import com.lanvolia.android.zhiku.api.DiscussionApi;
import com.lanvolia.android.zhiku.dialog.WaitingDialog;
import com.lanvolia.android.zhiku.model.DiscussionBean;
import com.lanvolia.android.zhiku.utils.DateUtil;
import com.lanvolia.android.zhiku.utils.UserUtil;
import com.lanvolia.android.zhiku.view.XListView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class TalkSoundSettingActivity extends BaseActivity implements
		XListView.IXListViewListener {
	private Context mContext;
	private Button mBackBtn;
	private XListView mDataLv;
	private RelativeLayout mEmptyContentLL;
	private TextView mEmptyContentTv;
	private TalkSoundSettingAdapter mAdapter;
	private Map<String, String> mClosedTalkHm = null;
	/**
	 * The adapter holds this same list, so results are refilled in place (clear, then add) rather
	 * than by assigning a new list.
	 */
	private List<DiscussionBean> mData4Show = new ArrayList<DiscussionBean>();
	private UserUtil mUserUtil = new UserUtil();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.act_talksound_setting);
		mContext = this;
		// Loaded before setViews because the adapter is built with this map.
		mClosedTalkHm = mUserUtil.getTalkClosedIdsTmp();
		findViews();
		setViews();
		new GetTalkListAsyncTask().execute();
	}

	private void findViews() {
		mBackBtn = (Button) findViewById(R.id.tabact_main_topbar_back_btn);
		mDataLv = (XListView) findViewById(R.id.act_talksoundlist_all_mlv);
		mEmptyContentLL = (RelativeLayout) findViewById(R.id.act_talksound_rl);
		mEmptyContentTv = (TextView) findViewById(R.id.act_talksound_tv);
	}

	private void setViews() {
		mBackBtn.setOnClickListener(onClick);
		mAdapter = new TalkSoundSettingAdapter(mContext, mData4Show,
				mClosedTalkHm);
		mDataLv.setAdapter(mAdapter);
		mDataLv.setPullLoadEnable(false);// 不支持上滑获取更多
		mDataLv.setPullRefreshEnable(true);// 支持下拉刷新
		mDataLv.setXListViewListener(this);
		refreshTopBtn();
	}

	private OnClickListener onClick = new OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.tabact_main_topbar_back_btn:
				finish();
				break;

			default:
				break;
			}
		}
	};

	private void refreshTopBtn() {
		mAdapter.notifyDataSetChanged();
	}

	private void onLoad() {
		// Called after every fetch, whether it succeeds or fails, so the pull-to-refresh header
		// always closes and the refresh time is stamped.
		mDataLv.stopRefresh();
		mDataLv.stopLoadMore();
		mDataLv.setRefreshTime(DateUtil.getCurrentDate());
	}

	@Override
	public void onRefresh() {
		// Each pull starts a new task with its own waiting dialog.
		new GetTalkListAsyncTask().execute();
	}

	@Override
	public void onLoadMore() {
	}

	private class GetTalkListAsyncTask extends AsyncTask<String, String, String> {
		WaitingDialog dlg = null;
		DiscussionApi talkApi = new DiscussionApi();

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			dlg = new WaitingDialog(TalkSoundSettingActivity.this.mContext,
					"正在加载");
			dlg.showDlg();
		}

		@Override
		protected String doInBackground(String... params) {
			// A return of "success" means the groups can be read from this same api object through
			// getDiscussions; any other string goes with the response code to TabMainActivity's
			// handler.
			return talkApi.getDiscussion("-1", "", 100, 3);
		}

		@Override
		protected void onPostExecute(final String result) {
			if (dlg != null) {
				dlg.closeDlg();
			}
			onLoad();
			if (result.equals("success")) {
				List<DiscussionBean> beans = talkApi.getDiscussions();
				// The list is cleared only on success, so a failed refresh keeps the old rows.
				if (mData4Show.size() > 0) {
					mData4Show.clear();
				}
				if (beans.size() > 0) {
					mEmptyContentLL.setVisibility(View.GONE);
				} else {
					mEmptyContentLL.setVisibility(View.VISIBLE);
					mEmptyContentTv.setText("暂无开启的讨论组");
				}
				if (beans.size() > 0) {
					for (int i = 0; i < beans.size(); i++) {
						mData4Show.add(beans.get(i));
					}
				}
				mAdapter.notifyDataSetChanged();
			} else {
				TabMainActivity.mInstance.handleResultInfo(mContext, result,
						talkApi.getResponseCode());
			}
			super.onPostExecute(result);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Saves the closed-id map after the activity has been torn down.
		mUserUtil.saveTalkClosedIdsTmpInfo(mClosedTalkHm);
	}
}
