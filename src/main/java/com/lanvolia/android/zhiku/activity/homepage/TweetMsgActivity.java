/*
 * Shows the post feed of the circle whose id is held in TabMainInfoActivity.mCircleId, where id
 * "1" is a synthetic all-circles view. On create it registers four broadcast receivers, loads the
 * circle list with LoadCircles, and fills the list either from cached JSON (GetLocalTweetsTask) or
 * from the server (GetTweetsTask). Server pages are merged into mData4Show, with mData4Hm keyed by
 * remote id to drop duplicates and mOrderId holding the last shown id as the paging cursor.
 * mRefreshType selects first load, append or replace, and each GetTweetsTask copies it when
 * created. Picking a circle in the title dialog broadcasts SEND_TWEET_SUCCESS, which this
 * activity's own receiver turns into a reload.
 */
package com.lanvolia.android.zhiku.activity.homepage;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvolia.android.zhiku.AppContextData;
import com.lanvolia.android.zhiku.R;
import com.lanvolia.android.zhiku.activity.BaseActivity;
import com.lanvolia.android.zhiku.activity.TabMainActivity;
import com.lanvolia.android.zhiku.activity.index.TabMainInfoActivity;
import com.lanvolia.android.zhiku.activity.sendtweet.SendTweetActivity;
import com.lanvolia.android.zhiku.api.CircleApi;
import com.lanvolia.android.zhiku.api.TweetApi;
import com.lanvolia.android.zhiku.dialog.HyCloudToast;
import com.lanvolia.android.zhiku.dialog.WaitingDialog;
import com.lanvolia.android.zhiku.json.FcommonJson;
import com.lanvolia.android.zhiku.json.TweetJson;
import com.lanvolia.android.zhiku.model.CircleBean;
import com.lanvolia.android.zhiku.model.CompanyBean;
import com.lanvolia.android.zhiku.model.FileBean;
import com.lanvolia.android.zhiku.model.OpenModuleBean;
import com.lanvolia.android.zhiku.model.PermissionBean;
import com.lanvolia.android.zhiku.model.PhotoBean;
import com.lanvolia.android.zhiku.model.TweetBean;
import com.lanvolia.android.zhiku.model.UserBean;
import com.lanvolia.android.zhiku.service.ListenNetState;
import com.lanvolia.android.zhiku.threads.DownLoadThumbnailTask;
import com.lanvolia.android.zhiku.threads.ZKDownLoadPhotoTask;
import com.lanvolia.android.zhiku.utils.CommonUtils;
import com.lanvolia.android.zhiku.utils.DateUtil;
import com.lanvolia.android.zhiku.view.XListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TweetMsgActivity extends BaseActivity implements
		XListView.IXListViewListener {
	/**
	 * Static, so it is shared by every instance. After a successful LoadCircles, index 0 is the
	 * synthetic "全部" entry with remote id "1" and index i+1 is server circle i, matching
	 * mCircleNames slot for slot.
	 */
	public static List<CircleBean> mCircles = new ArrayList<CircleBean>(); // 用来保存生成Spacemenu的数据（包括固定非固定的）
	public static final String SEND_TWEET_SUCCESS = "SEND_TWEET_SUCCESS"; // 微博发送成功
	public static final String TWEET_DELETE_SUCCESS = "TWEET_DELETE_SUCCESS"; // 微博删除成功
	public static final String CIRCLE_REFRESH = "CIRCLE_REFRESH"; // 圈子刷新
	public static final String REMOVE_CIRCLE = "REMOVE_CIRCLE"; // 移除空间

	TabMainActivity mTabMainAct;
	private String[] mCircleNames = null; // 用来保存制生成dialog的（可以修改的）
	/**
	 * Set in initData to 2 when the company's open modules contain "group_space" and to 0
	 * otherwise, including when the user has no company.
	 */
	private int mCircleType = 2; // 圈子类型
	private TextView mCountTv = null;
	private XListView mProjectSpaceItemLv; // 显示集合控件
	private Button mSendBtn; // 发动态按钮
	private TextView mTitleTv = null;
	private WaitingDialog mDlg = null;
	private TweetAdapter mMainProjectSpaceAdapter; // 显示集合适配器
	/**
	 * This same list instance is handed to the adapter, so changes here followed by
	 * notifyDataSetChanged are what redraw the list.
	 */
	private List<TweetBean> mData4Show = new ArrayList<TweetBean>(); // 显示集合
	/**
	 * Remote id to tweet; a tweet whose id is already here is skipped when merging, so a repeated
	 * id appears only once.
	 */
	private HashMap<String, TweetBean> mData4Hm = new HashMap<String, TweetBean>(); // 保存
	/**
	 * Remote id of the last tweet merged, passed to getTweets as the cursor; it is reset to empty
	 * before any full reload.
	 */
	private String mOrderId = ""; // 排序ID
	private PhotoRefreshRecevier mPhotoRefreshRecevier = null;
	private ThumbnailRefreshRecevier mThumbnailRefreshRecevier = null;
	private RefreshTweetRecevier mRefreshTweetRecevier = null;
	private ToastNewTweetRecevier mToastNewTweetRecevier = null;
	private CacheUtil mCacheUtil = null;
	private TweetApi tweetApi = new TweetApi();
	/**
	 * 0 = first load with a waiting dialog, 1 = append the next page, 2 = replace the list without
	 * a dialog; also read by onDestroy to decide caching.
	 */
	private int mRefreshType = 0;
	private Context mContext = null;
	/**
	 * Remote id of the first tweet in the latest all-circle list; written with the current first
	 * id into the ids cache as "a,b".
	 */
	private String mAllMsgId = ""; // 动态备份ID

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.act_tweetmsg);
		mContext = this;
		// The activity is hosted inside TabMainActivity; the parent serves as the waiting dialog's
		// context and handles the back key.
		mTabMainAct = (TabMainActivity) getParent();
		initData();
		findViews();
		setViews();
		// Cache slot 0 holds the raw JSON of the last all-circle response; when present it is
		// parsed locally and no request is made, otherwise the server is asked with mRefreshType 0
		// so the waiting dialog shows.
		String json = mCacheUtil.getTopCach(0); // 获得缓存数据
		if (json != null && !json.equals("")) {
			new GetLocalTweetsTask().execute(json);
		} else {
			new GetTweetsTask().execute("false");
		}
	}

	private void initData() {
		// Must run before onCreate reads the cache, which is why initData precedes the cache
		// lookup.
		mCacheUtil = new CacheUtil(mContext);
		// 注册广播 缩略图加载
		if (mThumbnailRefreshRecevier == null) {
			IntentFilter filter = new IntentFilter("THUMBNAIL_FINISH");
			mThumbnailRefreshRecevier = new ThumbnailRefreshRecevier();
			mContext.registerReceiver(mThumbnailRefreshRecevier, filter);
		}
		// 注册广播 原图加载
		if (mPhotoRefreshRecevier == null) {
			IntentFilter filter = new IntentFilter("PHOTO_REFURBISH_VIEW");
			mPhotoRefreshRecevier = new PhotoRefreshRecevier();
			mContext.registerReceiver(mPhotoRefreshRecevier, filter);
		}
		// 注册广播 发送微博成功，删除微博，圈子刷新
		if (mRefreshTweetRecevier == null) {
			IntentFilter filter = new IntentFilter();
			filter.addAction(SEND_TWEET_SUCCESS);
			filter.addAction(TWEET_DELETE_SUCCESS);
			filter.addAction(CIRCLE_REFRESH);
			mRefreshTweetRecevier = new RefreshTweetRecevier();
			mContext.registerReceiver(mRefreshTweetRecevier, filter);
		}
		// 注册广播 接收新微博消息
		if (mToastNewTweetRecevier == null) {
			IntentFilter filter = new IntentFilter("REFRESH_UNREADNUM_RECEIVER");
			mToastNewTweetRecevier = new ToastNewTweetRecevier();
			mContext.registerReceiver(mToastNewTweetRecevier, filter);
		}

		// 根据是否开启空间模块确定圈子类型
		UserBean mUserBean = AppContextData.getInstance().getUserBeanInstance();
		CompanyBean mCompany = mUserBean.getCompanyBean();
		Map<String, OpenModuleBean> mOpenModuleBean = null;
		if (mCompany != null) {
			mOpenModuleBean = mCompany.getOpenModuleHm();
		}
		// The shared circle list is emptied before the async reload; until it completes, the send
		// button treats circles as not loaded.
		mCircles.clear();
		boolean isOpen = false;
		if (mOpenModuleBean != null) {
			isOpen = mOpenModuleBean.containsKey("group_space");
			if (isOpen) {
				mCircleType = 2;
			} else {
				mCircleType = 0;
			}
		} else {
			mCircleType = 0;
		}
		// Arguments are the circle type sent to getCircles and showOptions 0, so no picker dialog
		// opens after this load.
		new LoadCircles().execute(2, 0);
	}

	// 初始化控件
	private void findViews() {
		mProjectSpaceItemLv = (XListView) findViewById(R.id.tweetmsg_list_mlv);
		mSendBtn = (Button) findViewById(R.id.tabact_main_topbar_submit_btn);
		mTitleTv = (TextView) findViewById(R.id.tabact_main_topbar_title_tv);
		mCountTv = (TextView) findViewById(R.id.act_tweet_content_new_count);
	}

	private void setViews() {
		// Load-more starts off and is enabled once ten or more cached tweets are shown or the
		// server reports a next page.
		mProjectSpaceItemLv.setPullLoadEnable(false); // 设置是否下一页
		mProjectSpaceItemLv.setPullRefreshEnable(true); // 设置是否有刷新
		mProjectSpaceItemLv.setXListViewListener(this); // 注册刷新监听器

		mMainProjectSpaceAdapter = new TweetAdapter(mContext, mData4Show, 0);
		mProjectSpaceItemLv.setAdapter(mMainProjectSpaceAdapter);
		mProjectSpaceItemLv.setOnItemClickListener(onItemClick);

		refreshCountTv();

		mTitleTv.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onClicks();
			}
		});
		mSendBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// An empty list means the circles have not loaded or failed; the load is retried
				// and the composer is not opened.
				int size = mCircles.size();
				if (size < 1) {
					// 重新加载数据
					new LoadCircles().execute(2, 0);
					new HyCloudToast().show("数据初始化失败");
				} else {
					// Permission string of the selected circle, or of the first real circle in the
					// all view; may be null if no circle matches.
					String permissionStr = genrateCurrentSpacePermission();
					Intent intent = new Intent(mContext, SendTweetActivity.class);
					Bundle bundle = new Bundle();
					bundle.putInt("type", 0);
					bundle.putString("circle_id", TabMainInfoActivity.mCircleId);
					bundle.putString("circle_name", mTitleTv.getText().toString());
					bundle.putBoolean("is_first", true);
					intent.putExtra("permission", permissionStr);
					intent.putExtras(bundle);
					startActivity(intent);
				}
			}
		});

	}

	// 刷新新说说条数
	private void refreshCountTv() {
		int count = 0;
		// Only the all view shows the banner, and mUnreadNum[0] is the tweet counter; with a count
		// of 3 the text reads "有3条新消息,下拉刷新".
		if (TabMainInfoActivity.mCircleId.equals("1")) {
			count = TabMainInfoActivity.mUnreadNum[0]; // 动态消息的数量
		}
		if (count > 0) {
			mCountTv.setText("有" + count + "条新消息,下拉刷新");
			mCountTv.setVisibility(View.VISIBLE);
		} else {
			mCountTv.setVisibility(View.GONE);
		}
	}

	/**
	 * Ends both pull animations; GetTweetsTask calls it for every result, success or failure, so
	 * the header never stays spinning.
	 */
	private void onLoad() {
		mProjectSpaceItemLv.stopRefresh();
		mProjectSpaceItemLv.stopLoadMore();
		mProjectSpaceItemLv.setRefreshTime(DateUtil.getCurrentDate());
	}

	// 下拉刷新
	@Override
	public void onRefresh() {
		// Clearing the cursor makes the request start from the newest tweets; mode 2 replaces the
		// list with no dialog. Any argument other than exactly "true" counts as not-sent in
		// GetTweetsTask.
		mOrderId = "";
		mRefreshType = 2;
		new GetTweetsTask().execute("fasle");
	}

	// 点击加载更多
	@Override
	public void onLoadMore() {
		// The cursor is kept, so the request continues after the last shown tweet and mode 1
		// appends.
		mRefreshType = 1;
		new GetTweetsTask().execute("fasle");
	}

	/** 缩略图缓存 **/
	private void loadThumbnail(List<TweetBean> lists) {
		// Works on a copy of the given list; for each tweet and for its forwarded source tweet, an
		// attachment whose FileBean type is 1 becomes a PhotoBean keyed by its resource file id.
		List<TweetBean> list = new ArrayList<TweetBean>();
		list.addAll(lists);
		List<PhotoBean> photos = new ArrayList<PhotoBean>();
		for (TweetBean tweetBean : list) {
			FileBean fileBean = new FileBean();
			String extType = tweetBean.getResFileExt();
			fileBean.setExtType(extType);
			int fileType = fileBean.getFileType();
			if (fileType == 1) {
				PhotoBean photoBean = new PhotoBean();
				photoBean.setPhotoType(2);
				photoBean.setPhotoId(tweetBean.getResFileId());
				photoBean.setKey(tweetBean.getResFileId());
				photoBean.setExtType(extType);
				photoBean.setSize(fileBean.getSize());
				photoBean.setObj(fileBean.getLocalPath());
				photos.add(photoBean);
			}

			TweetBean rootTweetBean = tweetBean.getSourceTweetBean();
			if (rootTweetBean != null) {
				// 处理根信息
				FileBean fileBean2 = new FileBean();
				String extType2 = rootTweetBean.getResFileExt();
				fileBean2.setExtType(extType2);
				int fileType2 = fileBean2.getFileType();
				if (fileType2 == 0) {
					continue;
				}
				if (fileType2 == 1) {
					PhotoBean photoBean = new PhotoBean();
					photoBean.setPhotoType(2);
					photoBean.setPhotoId(rootTweetBean.getResFileId());
					photoBean.setKey(rootTweetBean.getResFileId());
					photoBean.setExtType(extType2);
					photoBean.setSize(fileBean2.getSize());
					photoBean.setObj(fileBean2.getLocalPath());
					photos.add(photoBean);
				}
			}

		}
		// All collected photos go to a single download task; for two tweets where one has an image
		// and forwards an image, the task receives two entries.
		if (photos.size() > 0) {
			DownLoadThumbnailTask downLoadThumbnailTask = new DownLoadThumbnailTask();
			downLoadThumbnailTask.setDownType(2);
			downLoadThumbnailTask.execute(photos);
		}
	}

	/**
	 * 原始图片缓存
	 * 
	 * @param tweetList
	 **/
	private void loadPhoto(List<TweetBean> tweetList) {
		// Each tweet's PhotoBean is added as returned, with no filtering, so the photo list has
		// one entry per tweet and the task runs whenever the list is non-empty.
		if (tweetList == null) {
			return;
		}
		List<TweetBean> tweets = new ArrayList<TweetBean>();
		tweets.addAll(tweetList);
		int size = tweets.size();
		List<PhotoBean> photos = new ArrayList<PhotoBean>();
		for (int i = 0; i < size; i++) {
			TweetBean tweetBean = tweets.get(i);
			PhotoBean photoBean = tweetBean.getPhotoBean();
			photos.add(photoBean);
		}
		if (photos.size() > 0) {
			// 缓存图片
			ZKDownLoadPhotoTask downLoadPhotoTask = new ZKDownLoadPhotoTask();
			downLoadPhotoTask.setPhotoType(1);
			downLoadPhotoTask.execute(photos);
		}
	}

	/**
	 * Redraws the list when a full photo finishes; the null check covers broadcasts arriving
	 * before setViews creates the adapter, since registration happens in initData.
	 */
	public class PhotoRefreshRecevier extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (mMainProjectSpaceAdapter != null) {
				mMainProjectSpaceAdapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Same redraw for thumbnail completion broadcasts.
	 */
	public class ThumbnailRefreshRecevier extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (mMainProjectSpaceAdapter != null) {
				mMainProjectSpaceAdapter.notifyDataSetChanged();
			}
		}
	}

	// 1发送微博成功,刷新 2微博删除成功刷新 3圈子刷新，重新加载圈子
	public class RefreshTweetRecevier extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Only type 0 is handled. is_send defaults to true, giving flag "true" and mode 2; a
			// circle switch from the picker sends false, giving mode 0 and the waiting dialog.
			if (intent.getAction().equals(SEND_TWEET_SUCCESS)) {
				mOrderId = ""; // 置空，计算最新
				int type = intent.getIntExtra("type", 0);
				if (type == 0) {
					String isSendFlag = "false";
					boolean isSend = intent.getBooleanExtra("is_send", true);
					if (isSend) {
						isSendFlag = "true";
						mRefreshType = 2;
					} else {
						mRefreshType = 0;
					}
					new GetTweetsTask().execute(isSendFlag);
				}
			} else if (intent.getAction().equals(TWEET_DELETE_SUCCESS)) { // 微博删除成功
				// Removes the first shown tweet with the matching remote id, then redraws.
				String tweetId = intent.getStringExtra("tweetId");
				CommonUtils.log("i", "deletetweetId===>", tweetId);
				for (int i = 0; i < mData4Show.size(); i++) {
					if (mData4Show.get(i) != null
							&& mData4Show.get(i).getRemoteId().equals(tweetId)) {
						mData4Show.remove(i);
						break;
					}
				}
				mMainProjectSpaceAdapter.notifyDataSetChanged(); // 更新原始数据
			} else if (intent.getAction().equals(CIRCLE_REFRESH)) {
				// Reloads circles with showOptions 0, so the picker does not open.
				new LoadCircles().execute(2, 0);
			}
		}
	}

	/**
	 * 接收微博新消息的刷新
	 */
	public class ToastNewTweetRecevier extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String circleId = intent.getStringExtra("circle_id");
			// Runs when the broadcast circle is the current one or the all view is shown; the
			// banner always uses the tweet counter mUnreadNum[0].
			if (TabMainInfoActivity.mCircleId.equals(circleId)
					|| TabMainInfoActivity.mCircleId.equals("1")) {
				int count = 0;
				count = TabMainInfoActivity.mUnreadNum[0];
				if (count > 0) {
					mCountTv.setText("有" + count + "条新信息,下拉刷新");
					mCountTv.setVisibility(View.VISIBLE);
				} else {
					mCountTv.setVisibility(View.GONE);
				}
			} else {
				return;
			}
		}

	}

	/* 当移出公共圈空间后，自动切换到全部空间 */
	public class RemoteCircleRecevier extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String circleId = intent.getStringExtra("circle_id");
			// For a circle other than "1", finds it in mCircles by remote id and stops if absent;
			// otherwise removes it, rebuilds mCircleNames, and switches the selection and title to
			// the all view.
			if (!circleId.equals("1")) {
				if (mCircles == null) {
					return;
				}
				CircleBean circleBean = null;
				for (CircleBean bean : mCircles) {
					if (bean.getRemoteId().equals(circleId)) {
						circleBean = bean;
						break;
					}
				}
				if (circleBean == null) {
					return;
				}
				mCircles.remove(circleBean); // 从总数中移除
				int size = mCircles.size();
				mCircleNames = null;
				if (size > 0) {
					mCircleNames = new String[size + 1];
					for (int i = 0; i < size; i++) {
						CircleBean circle = mCircles.get(i);
						mCircleNames[i + 1] = circle.getName();
					}
				}
				TabMainInfoActivity.mCircleId = "1";
				mTitleTv.setText("全部");
			}
			getBuilder();
		}
	}

	// 获取空间
	private class LoadCircles extends AsyncTask<Integer, String, String> {
		/**
		 * params[0] is the circle type passed to the API, params[1] is showOptions (1 opens the
		 * picker after loading).
		 */
		CircleApi circleApi = new CircleApi();
		int showOptions = 0; // 0不显示，1显示

		protected void onPreExecute() {
			// Emptying the shared list here makes the send button see zero circles while the
			// request runs.
			if (mCircles != null) {
				mCircles.clear();
			} else {
				mCircles = new ArrayList<CircleBean>();
			}
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(Integer... params) {
			int type = params[0];
			showOptions = params[1];
			String result = circleApi.getCircles(type);
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			// Closes the dialog opened by onClicks, if any.
			if (mDlg != null) {
				mDlg.closeDlg();
			}
			// On success, server circles [A, B] yield mCircles [全部, A, B] and mCircleNames ["全部",
			// "A", "B"], so picker row 2 maps to B. An empty server list finishes the activity.
			if (result.equals("success")) {
				List<CircleBean> circleList = circleApi.getCircleList();
				mCircles.clear();
				int size = circleList.size();
				if (size > 0) {
					// 用在生成dialog上，显示使用
					mCircleNames = new String[size + 1]; // 空间名称
					// 固定空间
					CircleBean circleBean = new CircleBean();
					circleBean.setRemoteId("1"); // 将circle_id设置为1， 检测动态列表用到
					circleBean.setName("全部");
					circleBean.setGrade(0);
					mCircleNames[0] = "全部"; // "全部空间"为第一栏
					mCircles.add(circleBean);

					for (int i = 0; i < size; i++) {
						CircleBean circle = circleList.get(i);
						mCircles.add(circle);
						mCircleNames[i + 1] = circle.getName();
					}
				} else {
					finish();
				}
				if (showOptions == 1 && size > 0) {
					getBuilder().show();
				}
			} else {
				// Non-success result codes are handled by the tab host.
				TabMainActivity.mInstance.handleResultInfo(mContext, result,
						circleApi.getResponseCode());
			}
			super.onPostExecute(result);
		}
	}

	// 获取本地微博
	private class GetLocalTweetsTask extends
			AsyncTask<String, String, List<TweetBean>> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected List<TweetBean> doInBackground(String... params) {
			// Parses the cached JSON into tweets; the parsed users list is discarded.
			TweetJson tweetJson = new TweetJson();
			List<TweetBean> list = new ArrayList<TweetBean>();
			List<UserBean> users = new ArrayList<UserBean>();
			tweetJson.getTweetsJson(list, users, params[0]);
			return list;
		}

		@Override
		protected void onPostExecute(List<TweetBean> list) {
			// Replaces the shown list with the cached one, skipping repeated ids; the last id
			// becomes the cursor and the first becomes mAllMsgId. For 12 cached tweets with one
			// repeated id, 11 are shown and load-more is enabled.
			mData4Show.clear();
			mData4Hm.clear();
			int size = list.size();
			if (size > 0) {
				for (int i = 0; i < size; i++) {
					TweetBean tweetBean = list.get(i);
					String remoteId = tweetBean.getRemoteId();
					if (!mData4Hm.containsKey(remoteId)) {
						mData4Show.add(tweetBean);
						mData4Hm.put(remoteId, tweetBean);
					}
				}
				mOrderId = list.get(list.size() - 1).getRemoteId();
				mAllMsgId = list.get(0).getRemoteId();
			}
			if (mProjectSpaceItemLv != null && mData4Show.size() >= 10) {
				mProjectSpaceItemLv.setPullLoadEnable(true);
			}
			// Starts image downloads for the cached tweets.
			loadThumbnail(list);
			loadPhoto(list);
			mMainProjectSpaceAdapter.notifyDataSetChanged();
		}
	}

	// 获取微博数据类
	private class GetTweetsTask extends AsyncTask<String, String, String> {
		WaitingDialog dlg = null;
		String isSendFlag = "false";
		/**
		 * Captured when the task is constructed, so a later change of mRefreshType by another
		 * refresh does not alter how this result is merged.
		 */
		private final int mTaskRefreshType = mRefreshType;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Reads the live value, which equals the captured one because tasks are executed right
			// after construction.
			if (mRefreshType == 0) {
				dlg = new WaitingDialog(mTabMainAct, "正在加载");
				dlg.showDlg();
			}
		}

		@Override
		protected String doInBackground(String... params) {
			isSendFlag = params[0];
			// Network call on the background thread, using the selected circle and the current
			// cursor.
			return tweetApi.getTweets(0,
					TabMainInfoActivity.mCircleId, mOrderId, "");
		}

		@Override
		protected void onPostExecute(String result) {
			if (dlg != null) {
				dlg.closeDlg();
			}
			onLoad();
			if (result.equals("success")) {
				List<TweetBean> beans = tweetApi.getTweets();
				switch (mTaskRefreshType) {
				// Appends only unseen ids; the cursor moves to the last returned id even when
				// every returned tweet was already shown.
				case 1: // 点击加载更多 添加
					int size = beans.size();
					if (size > 0) {
						for (int i = 0; i < size; i++) {
							TweetBean tweetBean = beans.get(i);
							String remoteId = tweetBean.getRemoteId();
							if (mData4Hm.containsKey(remoteId)) {
								continue;
							}
							mData4Show.add(tweetBean);
							mData4Hm.put(remoteId, tweetBean);
						}
						mOrderId = beans.get(size - 1).getRemoteId();
					}
					break;
				// No break: mode 0 falls through to mode 2, so both hide the banner and rebuild
				// the list from scratch.
				case 0: // 首次加载
					mCountTv.setVisibility(View.GONE);
				case 2: // 新鲜出炉的数据下来
					mCountTv.setVisibility(View.GONE);
					mData4Hm.clear();
					mData4Show.clear();
					size = beans.size();
					if (size > 0) {
						for (int i = 0; i < size; i++) {
							TweetBean tweetBean = beans.get(i);
							String remoteId = tweetBean.getRemoteId();
							if (mData4Hm.containsKey(remoteId)) {
								continue;
							}
							mData4Show.add(tweetBean);
							mData4Hm.put(remoteId, tweetBean);
						}
						mOrderId = beans.get(size - 1).getRemoteId();
						// Raw JSON is cached only for the all view and removed for any other
						// circle, so the startup cache holds all-view data only.
						if (TabMainInfoActivity.mCircleId.equals("1")) {
							// 只有全部空间的动态才缓存
							mCacheUtil.saveTopCach(tweetApi.getResultJson(), 0);
							mAllMsgId = mData4Show.get(0).getRemoteId();
						} else {
							// In a specific circle, mAllMsgId is updated only when the reload came
							// from a successful send; otherwise it keeps the all view's value.
							if (isSendFlag.equals("true")) { // 如果是点击过发送微博成功进入动态，就更新AllMsgid
								mAllMsgId = mData4Show.get(0).getRemoteId();
							}
							mCacheUtil.removeTopCach(0);
						}
						// With mAllMsgId "105" and first shown id "105", this stores "105,105".
						mCacheUtil.saveIdsCach(mAllMsgId + ","
								+ mData4Show.get(0).getRemoteId(), 0);
					} else {
						mCacheUtil.removeTopCach(0);
					}
					// 通知主界面接收最新通知
					Intent intentBroadcast = new Intent(
							"ACCEPT_ALARM_RECEIVER");
					// Sent after every mode 0 or 2 result, including empty ones.
					mContext.sendBroadcast(intentBroadcast);
					break;
				default:
					break;
				}
				// The server's paging flag decides whether pull-to-load-more stays enabled.
				if (tweetApi.hasNextPage()) {
					mProjectSpaceItemLv.setPullLoadEnable(true);
				} else {
					mProjectSpaceItemLv.setPullLoadEnable(false);
				}
				// Images are fetched for the newly returned tweets only, not the whole shown list.
				loadThumbnail(beans);
				loadPhoto(beans);
				mMainProjectSpaceAdapter.notifyDataSetChanged();
			} else {
				// 数据更新失败
				TabMainActivity.mInstance.handleResultInfo(mContext,
						result, tweetApi.getResponseCode());
			}
			super.onPostExecute(result);
		}
	}

	/*
	 * 动态列表点击，进入详情
	 */
	private AdapterView.OnItemClickListener onItemClick = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// The mData4Show index is position minus one; tapping position 1 opens the first
			// tweet.
			TweetBean tweetBean = mData4Show.get(position - 1);
			if (tweetBean != null) {
				Bundle bundle = new Bundle();
				bundle.putInt("tweet_owner_id", tweetBean.getFromUserId());
				bundle.putString("tweet_owner_name", tweetBean.getFromUserName());
				bundle.putString("tweet_owner_account", tweetBean.getFromUserAccount());
				bundle.putBoolean("is_friend", tweetBean.isFromUserIsFriend());
				bundle.putInt("from_client", tweetBean.getClientType());
				bundle.putString("sign", tweetBean.getFromUserSign());
				bundle.putString("tweet_id", tweetBean.getRemoteId());
				bundle.putString("content", tweetBean.getContent());
				bundle.putString("circle_name", tweetBean.getCircleName());
				bundle.putString("circle_id", tweetBean.getCircleId());
				bundle.putString("time", tweetBean.getTime());
				bundle.putInt("tweet_fs_count", tweetBean.getAccCount());
				TweetBean rootTweetBean = tweetBean.getSourceTweetBean();
				if (rootTweetBean != null) {
					// For a forwarded tweet, the source's details are added and tweet_fs_count is
					// overwritten with the source's count.
					bundle.putString("root_time", "" + rootTweetBean.getTime());
					bundle.putInt("tweet_fs_count", rootTweetBean.getAccCount());
					bundle.putString("root_content", rootTweetBean.getContent());
					bundle.putString("root_tweet_owner_account", rootTweetBean
							.getFromUserAccount());
					bundle.putString("root_tweet_owner_name",
							rootTweetBean.getFromUserName());
					bundle.putString("get_fs_tweet_id", rootTweetBean.getRemoteId());
				}

				bundle.putInt("title_type", 0);
				bundle.putInt("type", 0);
				bundle.putInt("resave_num", tweetBean.getRestoreNum());
				bundle.putInt("praise_num", tweetBean.getPraiseNum());
				bundle.putBoolean("is_favorite", tweetBean.isFavorite());
				bundle.putBoolean("is_delete", tweetBean.isDelete());

				Intent intent = new Intent(mContext, TweetInfoActivity.class);
				intent.putExtras(bundle);
				mContext.startActivity(intent);
			}
		}
	};

	/**
	 * 释放相关资源
	 */
	@Override
	public void onDestroy() {
		// Each receiver registered in initData is unregistered here.
		if (mPhotoRefreshRecevier != null) {
			mContext.unregisterReceiver(mPhotoRefreshRecevier);
		}
		if (mThumbnailRefreshRecevier != null) {
			mContext.unregisterReceiver(mThumbnailRefreshRecevier);
		}
		if (mRefreshTweetRecevier != null) {
			mContext.unregisterReceiver(mRefreshTweetRecevier);
		}
		if (mToastNewTweetRecevier != null) {
			mContext.unregisterReceiver(mToastNewTweetRecevier);
		}
		// On close, the last response is cached only in the all view (not after a load-more);
		// otherwise the cache is cleared.
		if (TabMainInfoActivity.mCircleId.equals("1")) {
			// A load-more response holds only a later page, so it is not cached; otherwise the
			// next start would show that page as the top of the feed.
			if (mRefreshType != 1) {
				mCacheUtil.saveTopCach(tweetApi.getResultJson(), 0);
			}
		} else {
			mCacheUtil.removeTopCach(0);
		}
		mData4Show.clear();
		super.onDestroy();
	}

	/*
	 * 项目空间名称dialog监听回调方法
	 */
	private void onClicks() {
		// The picker is only offered with connectivity; LoadCircles is run with showOptions 1 and
		// closes mDlg when it finishes.
		if (ListenNetState.haveInternet()) {
			mDlg = new WaitingDialog(mContext, "正在加载");
			mDlg.showDlg();
			new LoadCircles().execute(2, 1);
		} else {
			Toast.makeText(mContext, "网络连接失败，请检查网络设置", Toast.LENGTH_SHORT).show();
		}
	}

	/*
	 * 项目空间名称dialog显示方法
	 */
	private AlertDialog.Builder getBuilder() {
		// Rows are mCircleNames, and the tapped index is looked up in mCircles, which LoadCircles
		// keeps in the same order. Picking the already selected circle does nothing.
		return new AlertDialog.Builder(mContext).setTitle("请选择").setItems(
				mCircleNames, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						CircleBean circleBean = mCircles.get(which);
						if (!TabMainInfoActivity.mCircleId.equals(circleBean.getRemoteId())) {
							mSendBtn.setText("我要说");
							mSendBtn.setVisibility(View.VISIBLE);
							mTitleTv.setText(circleBean.getName() + "");
							// The selection is stored in the static field first, because the
							// reload triggered by the broadcast below reads it.
							TabMainInfoActivity.mCircleId = circleBean.getRemoteId();
							int msgUnreadNum = getIntent().getIntExtra(
									"msg_count", 0);
							int noticeUnreadNum = getIntent().getIntExtra(
									"notice_count", 0);
							// Reuses SEND_TWEET_SUCCESS with is_send false so this activity's
							// receiver resets the cursor and reloads with the waiting dialog;
							// unread counts from the launching intent are passed along.
							Intent intent = new Intent(SEND_TWEET_SUCCESS);
							Bundle bundle = new Bundle();
							bundle.putInt("type", 0);
							bundle.putInt("msg_count", msgUnreadNum);
							bundle.putInt("notice_count", noticeUnreadNum);
							bundle.putString("circle_id",
									TabMainInfoActivity.mCircleId);
							bundle.putBoolean("is_send", false);
							intent.putExtras(bundle);
							sendBroadcast(intent);
						}
					}
				});
	}

	// 生成圈子权限点
	public String genrateCurrentSpacePermission() {
		String permissions = null;
		FcommonJson json = new FcommonJson();
		// For a specific circle, returns the permissions of the entry with that remote id, or null
		// if none matches.
		if (!TabMainInfoActivity.mCircleId.equals("1")) {
			for (CircleBean circleBean : mCircles) {
				if (circleBean.getRemoteId().equals(TabMainInfoActivity.mCircleId)) {
					permissions = json.generateRootPermissionStr(
							circleBean.getPermissionList());
					break;
				}
			}
		} else { // 全部圈权限
			if (mCircles != null && mCircles.size() != 0) {
				// Index 0 is the synthetic all entry, so index 1 is the first server circle; after
				// a successful LoadCircles the list holds at least two entries.
				CircleBean sourceCircles = mCircles.get(1);
				CommonUtils.log("i", "===================。", sourceCircles
						.getName()
						+ "");
				permissions = json.generateRootPermissionStr(
						sourceCircles.getPermissionList());
			}
		}
		return permissions;
	}

	@SuppressWarnings("unused")
	private boolean checkPermissionByCode(List<PermissionBean> beans,
			String code) {
		// Returns true as soon as a non-null bean's code equals code; a null or empty list gives
		// false.
		boolean isOwn = false;
		if (beans != null && beans.size() > 0) {
			int size = beans.size();
			for (int i = 0; i < size; i++) {
				PermissionBean bean = beans.get(i);
				if (bean != null && bean.getCode().equals(code)) {
					return true;
				}
			}
		}
		return isOwn;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean isDeal = false;
		switch (keyCode) {
		// Back is always consumed and forwarded to the tab host's homeEvent; other keys go to the
		// default handling.
		case KeyEvent.KEYCODE_BACK:
			isDeal = true;
			if (mTabMainAct != null) {
				mTabMainAct.homeEvent();
			}
			break;
		}
		if (!isDeal) {
			isDeal = super.onKeyDown(keyCode, event);
		}
		return isDeal;
	}

}
