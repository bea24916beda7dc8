/*
 * Lists the users that an object is shared with and lets the user revoke all of those shares in
 * one request. onCreate reads the object id, its type and a list position from the launching
 * intent, then GetShareUserAsyncTask fills mData4Show, queues photo downloads through loadPhoto
 * and rebuilds the adapter. CancelShareAsyncTask sends one unshare call covering every user in
 * mData4Show and empties the list on success. A receiver for the "PHOTO_REFURBISH_VIEW" broadcast
 * redraws the list, and closing through act_commontop_topbar_back_btn hands the position and the
 * remaining user count back to the caller.
 */
package com.lanvolia.android.zhiku.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.Toast;

import com.lanvolia.android.zhiku.AppContextData;
import com.lanvolia.android.zhiku.R;
import com.lanvolia.android.zhiku.adapter.CancelShareAdapter;
import com.lanvolia.android.zhiku.api.FcommonApi;
import com.lanvolia.android.zhiku.dialog.WaitingDialog;
import com.lanvolia.android.zhiku.model.PhotoBean;
import com.lanvolia.android.zhiku.model.UserBean;
import com.lanvolia.android.zhiku.service.ListenNetState;
import com.lanvolia.android.zhiku.threads.ZKDownLoadPhotoTask;
import com.lanvolia.android.zhiku.utils.DateUtil;
import com.lanvolia.android.zhiku.view.XListView;

import java.util.ArrayList;
import java.util.List;

/**
 * 取消分享
 */
public class CancelShareActivity extends BaseActivity implements
		XListView.IXListViewListener {
	private Button mCancelAllBtn;
	private Button mBackBtn;
	private XListView mSharedUserLv;
	private CancelShareAdapter mAdapter = null;

	/**
	 * Filled by GetShareUserAsyncTask, read by CancelShareAsyncTask to build the user-id list, and
	 * cleared on a successful unshare and in onDestroy.
	 */
	private List<UserBean> mData4Show = new ArrayList<UserBean>();

	/**
	 * Object id and type from the extras "remoteId" and "type"; the type decides which argument of
	 * share() carries the id.
	 */
	private String mObjRemoteId;
	private String mObjType;
	private Context mContext;
	AppContextData mAppContextData;

	FcommonApi mFcommonApi = new FcommonApi();

	/**
	 * Position from the extra "pos" (0 if absent), returned unchanged in the activity result.
	 */
	private int mPosition;

	private PhotoRefreshRecevier mPhotoRefreshRecevier = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.act_cancelshare);
		mContext = this;
		mAppContextData = AppContextData.getInstance();
		Intent _intent = getIntent();
		if (_intent != null) {
			mObjRemoteId = _intent.getStringExtra("remoteId");
			mObjType = _intent.getStringExtra("type");
			mPosition = _intent.getIntExtra("pos", 0);
		}
		findAndSetView();
		// The null check keeps a second receiver from being registered; onDestroy unregisters this
		// one.
		if (mPhotoRefreshRecevier == null) {
			IntentFilter filter = new IntentFilter(
					"PHOTO_REFURBISH_VIEW");
			mPhotoRefreshRecevier = new PhotoRefreshRecevier();
			mContext.registerReceiver(mPhotoRefreshRecevier, filter);
		}
		// Without a connection no loading task starts and the list stays empty.
		if (ListenNetState.haveInternet()) {
			new GetShareUserAsyncTask().execute();
		} else {
			Toast.makeText(mContext, "网络连接失败，请检查网络设置", Toast.LENGTH_SHORT)
					.show();
		}
	}

	private void findAndSetView() {
		mCancelAllBtn = (Button) this
				.findViewById(R.id.act_commontop_topbar_back_btn);
		mBackBtn = (Button) this
				.findViewById(R.id.act_commontop_topbar_right_btn);
		mSharedUserLv = (XListView) this.findViewById(R.id.act_shared_users_lv);
		mSharedUserLv.setPullLoadEnable(false);
		mSharedUserLv.setPullRefreshEnable(false);
		mSharedUserLv.setXListViewListener(this);
		mCancelAllBtn.setOnClickListener(onClick);
		mBackBtn.setOnClickListener(onClick);
	}

	private View.OnClickListener onClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			// This id, bound to mCancelAllBtn, ends the activity with a result; shareUsersNum is
			// the current list size, so it is 0 after a successful unshare, and the fallback of 1
			// applies only to a null list.
			case R.id.act_commontop_topbar_back_btn:
				int shareNum = 1;
				if (mData4Show != null) {
					shareNum = mData4Show.size();
				}
				// The launching intent is reused as the result, so its original extras come back
				// with "pos" overwritten and "shareUsersNum" added.
				Intent intent = getIntent();
				intent.putExtra("pos", mPosition);
				intent.putExtra("shareUsersNum", shareNum);
				setResult(Activity.RESULT_OK, intent);
				finish();
				break;
			// This id, bound to mBackBtn, starts the unshare of every listed user.
			case R.id.act_commontop_topbar_right_btn:
				new CancelShareAsyncTask().execute();
				break;
			}
		}
	};

	private void onLoad() {
		mSharedUserLv.stopRefresh();
		mSharedUserLv.stopLoadMore();
		mSharedUserLv.setRefreshTime(DateUtil.getCurrentDate());
	}

	@Override
	public void onRefresh() {
	}

	@Override
	public void onLoadMore() {
	}

	/**
	 * A new adapter is built on each successful load rather than notifying the old one.
	 */
	private void refreshListView() {
		mAdapter = new CancelShareAdapter(mContext, mData4Show, mObjRemoteId,
				mObjType);
		mSharedUserLv.setAdapter(mAdapter);
	}

	private class GetShareUserAsyncTask extends AsyncTask<Integer, String, String> {
		WaitingDialog dlg = null;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			dlg = new WaitingDialog(mContext, "正在加载");
			dlg.showDlg();
		}

		@Override
		protected String doInBackground(Integer... params) {
			return mFcommonApi.getShareUsers(mObjRemoteId, mObjType);
		}

		@Override
		protected void onPostExecute(String result) {
			dlg.closeDlg();
			// Any result other than "success" goes with the response code to
			// TabMainActivity.mInstance for handling, and the list is left as it was.
			if (result.equals("success")) {
				// Clearing first makes a reload replace the list rather than append duplicates.
				mData4Show.clear();
				List<UserBean> _list = mFcommonApi.getUsers();
				// Photos are requested only when at least one user came back, but the adapter is
				// rebuilt even for an empty result.
				if (_list.size() > 0) {
					for (int i = 0; i < _list.size(); i++) {
						UserBean bean = (UserBean) _list.get(i);
						mData4Show.add(bean);
					}
					loadPhoto(mData4Show);
				}
				refreshListView();
			} else {
				TabMainActivity.mInstance
						.handleResultInfo(mContext, result,
								mFcommonApi.getResponseCode());
			}
			super.onPostExecute(result);
		}
	}

	private class CancelShareAsyncTask extends AsyncTask<Integer, String, String> {
		WaitingDialog dlg = null;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			dlg = new WaitingDialog(mContext, "正在取消分享");
			dlg.showDlg();
		}

		@Override
		protected String doInBackground(Integer... params) {
			// Joins the users' remote ids with commas, e.g. ids 3, 7 and 9 give "3,7,9"; an empty
			// list gives an empty string.
			String userIds = "";
			for (int i = 0; i < mData4Show.size(); i++) {
				if (i == 0) {
					userIds = userIds + mData4Show.get(i).getRemoteId();
				} else {
					userIds = userIds + "," + mData4Show.get(i).getRemoteId();
				}
			}
			String ret = "";
			// For type "file" the object id is the third argument of share(), for any other type
			// the fourth; the unused slot gets an empty string.
			if (mObjType.equals("file")) {
				ret = mFcommonApi.share("unshare", userIds, mObjRemoteId, "",
						0);
			} else {
				ret = mFcommonApi.share("unshare", userIds, "", mObjRemoteId, 0);
			}
			return ret;
		}

		@Override
		protected void onPostExecute(String result) {
			dlg.closeDlg();
			// On success the list is emptied and the existing adapter notified; on failure the
			// shown users stay.
			if (result.equals("success")) {
				if (mData4Show != null) {
					mData4Show.clear();
				}
				if (mAdapter != null) {
					mAdapter.notifyDataSetChanged();
				}
			} else {
				TabMainActivity.mInstance
						.handleResultInfo(mContext, result,
								mFcommonApi.getResponseCode());
			}
			super.onPostExecute(result);
		}
	}

	/**
	 * Only users of type 1 get a PhotoBean, keyed by their remote id as a string and carrying
	 * their photo id; for three users of types 1, 2 and 1, two photos go into a single
	 * ZKDownLoadPhotoTask, and no task starts if none qualifies.
	 */
	private void loadPhoto(List<UserBean> list) {
		if (list == null) {
			return;
		}
		int size = list.size();
		List<PhotoBean> photoList = new ArrayList<PhotoBean>();
		for (int i = 0; i < size; i++) {
			UserBean bean = list.get(i);
			int type = bean.getType();
			if (type == 1) {
				PhotoBean picBean = new PhotoBean();
				picBean.setKey(bean.getRemoteId() + "");
				picBean.setPhotoType(1);
				picBean.setPhotoId(bean.getPhotoId());
				photoList.add(picBean);
			}
		}
		if (photoList.size() > 0) {
			ZKDownLoadPhotoTask task = new ZKDownLoadPhotoTask();
			task.setPhotoType(1);
			task.execute(photoList);
		}
	}

	@Override
	protected void onDestroy() {
		if (mData4Show != null) {
			mData4Show.clear();
		}
		// Pairs with the registration in onCreate.
		if (mPhotoRefreshRecevier != null) {
			mContext.unregisterReceiver(mPhotoRefreshRecevier);
		}
		System.gc();
		super.onDestroy();
	}

	public class PhotoRefreshRecevier extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The adapter is null until the first successful load, so broadcasts before that are
			// ignored.
			if (mAdapter != null) {
				mAdapter.notifyDataSetChanged();
			}
		}
	}

}
