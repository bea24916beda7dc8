/*
 * Shows the detail screen of one tweet and the list of its resaves. The tweet comes from intent
 * extras and sits at index 0 of mResaveTweetList; resaves fetched from the server are appended
 * after it. onCreate builds that head item, the menu items, the receivers and the views in that
 * order, then starts LoadFsTask for attachments and GetRestoreTweetsTask for resaves and praise
 * users. Each network action is an AsyncTask whose onPostExecute updates the list, the buttons and
 * the adapter on the UI thread, and several of them announce success to other screens by
 * broadcast. mOrderId and mRefreshType hold the paging state, while attachments go to the static
 * mAllBoxs and mClientId.
 */
package com.lanvolia.android.zhiku.activity.homepage;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.ClipboardManager;
import android.text.Html;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvolia.android.zhiku.AppContextData;
import com.lanvolia.android.zhiku.R;
import com.lanvolia.android.zhiku.activity.BaseActivity;
import com.lanvolia.android.zhiku.activity.TabMainActivity;
import com.lanvolia.android.zhiku.activity.index.TabMainInfoActivity;
import com.lanvolia.android.zhiku.activity.sendtweet.SendTweetActivity;
import com.lanvolia.android.zhiku.api.TweetApi;
import com.lanvolia.android.zhiku.dialog.WaitingDialog;
import com.lanvolia.android.zhiku.model.BaseMyBoxBean;
import com.lanvolia.android.zhiku.model.FileBean;
import com.lanvolia.android.zhiku.model.PhotoBean;
import com.lanvolia.android.zhiku.model.TweetBean;
import com.lanvolia.android.zhiku.model.UserBean;
import com.lanvolia.android.zhiku.threads.DownLoadThumbnailTask;
import com.lanvolia.android.zhiku.threads.ZKDownLoadPhotoTask;
import com.lanvolia.android.zhiku.utils.CommonUtils;
import com.lanvolia.android.zhiku.utils.JsonParse;
import com.lanvolia.android.zhiku.utils.URLDecoderUtil;
import com.lanvolia.android.zhiku.view.ActionItem;
import com.lanvolia.android.zhiku.view.QuickAction;
import com.lanvolia.android.zhiku.view.XListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 信息详情
 */
public class TweetInfoActivity extends BaseActivity implements XListView.IXListViewListener {
	/**
	 * registerBroadcast creates and registers each receiver only while its field is still null,
	 * and onDestroy unregisters only the non-null ones, so each is registered at most once per
	 * activity.
	 */
	private ThumbnailRefreshRecevier mThumbnailRefreshRecevier = null;
	private PhotoRefreshRecevier mPhotoRefreshRecevier = null;
	private RefreshTweetRecevier mRefreshTweetRecevier = null;
	private XListView mResaveTweetLv = null;
	private Button mSendBtn = null;
	private Button mDelBtn = null;
	private Button mBackIv = null;
	private Button mCollectionBtn = null;

	private Button mPraiseBtn = null;
	private TextView mTitleTv = null;

	/**
	 * initData sets index 0 to the viewed tweet, and indices from 1 on hold resaves. Many methods
	 * call get(0) without a size check, so the list must never become empty.
	 */
	private List<TweetBean> mResaveTweetList = new ArrayList<TweetBean>();
	private ResaveTweetAdapter mResaveAdapter = null;
	private Context mContext = null;

	
	/**方式下拉刷新、主动刷新*/
	private int mRefreshType = 0;

	/**
	 * Because this is static, every instance of the activity shares it and it outlives each one.
	 * LoadFsTask replaces its contents with the attachments of the tweet or its root, and
	 * onDestroy clears it.
	 */
	public static List<BaseMyBoxBean> mAllBoxs = new ArrayList<BaseMyBoxBean>();

	/**
	 * Static and shared by all instances; in this class it is only cleared, in onDestroy.
	 */
	public static Map<String, ImageView> mImageHm = new HashMap<String, ImageView>();

	/**
	 * LoadFsTask sets this from the server response on success. Being static, it keeps the value
	 * from the last successful load by any instance.
	 */
	public static String mClientId;

	/**当前用户是否赞过*/
	private boolean isPraised = false;

	/**获取转发的分页id*/
	private String mOrderId = "";

	/**快捷菜单， 复制信息、收藏、删除、转发*/
	private ActionItem mCopyInfoAi,  mReplyAi, mCollectAi, mUnCollectAi,  mDelAi;

	/** true 正在加载附件 */
	public static boolean isLoadingFs = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before setContentView, because Android rejects window feature requests once
		// content has been added.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.act_tweet_info);
		this.mContext = this;
		// Must come before setViews, which reads the favorite, owner and deleted state from
		// mResaveTweetList.get(0).
		initData();

		initActionItem();

		// Receivers are registered before the tasks below start, so broadcasts sent while those
		// tasks run can refresh the list.
		registerBroadcast();

		initView();

		setViews();

		//加载圈内附件
		new LoadFsTask().execute();
		
		//获取转发数据
		new GetRestoreTweetsTask().execute();
	}

	/**
	 * All three receivers are registered on this activity itself, so onDestroy must unregister
	 * them or the activity leaks.
	 */
	private void registerBroadcast() {
		if (mThumbnailRefreshRecevier == null) {

			IntentFilter filter = new IntentFilter("THUMBNAIL_FINISH");
			mThumbnailRefreshRecevier = new ThumbnailRefreshRecevier();
			mContext.registerReceiver(mThumbnailRefreshRecevier, filter);
		}

		if (mPhotoRefreshRecevier == null) {

			IntentFilter filter = new IntentFilter(
					"PHOTO_REFURBISH_VIEW");
			mPhotoRefreshRecevier = new PhotoRefreshRecevier();
			mContext.registerReceiver(mPhotoRefreshRecevier, filter);
		}

		if (mRefreshTweetRecevier == null) {

			IntentFilter filter = new IntentFilter();
			filter.addAction("SEND_TWEET_SUCCESS");
			mRefreshTweetRecevier = new RefreshTweetRecevier();
			TweetInfoActivity.this.registerReceiver(mRefreshTweetRecevier,
					filter);
		}
	}

	/**
	 * 创建弹出菜单
	 */
	private void initActionItem() {

		// The five items are created once and reused by every long-press menu; onItemLongClick
		// replaces their click listeners on each press so they act on the pressed item.
		mCopyInfoAi = new ActionItem();

		mCopyInfoAi.setTitle("复制信息");
		mCopyInfoAi.setBgResId(R.drawable.options_copy);

		mReplyAi = new ActionItem();
		mReplyAi.setTitle("转发");
		mReplyAi.setBgResId(R.drawable.options_resave);

		mCollectAi = new ActionItem();
		mCollectAi.setTitle("收藏");
		mCollectAi.setBgResId(R.drawable.options_collect);

		mUnCollectAi = new ActionItem();
		mUnCollectAi.setTitle("取消收藏");
		mUnCollectAi.setBgResId(R.drawable.options_uncollect);

		mDelAi = new ActionItem();
		mDelAi.setTitle("删除");
		mDelAi.setBgResId(R.drawable.options_del);

	}

	/**
	 * 接收intent数据并添加到list中
	 */
	private void initData() {
		// Expects the launching intent to carry extras; getExtras returns null when none were
		// added. If the content cannot be URL-decoded, the raw extra is stored instead.
		TweetBean mTweetBean = new TweetBean();
		Intent intent = getIntent();
		Bundle bundle = intent.getExtras();

		mTweetBean.setFromUserId(bundle.getInt("tweet_owner_id"));
		try {
			mTweetBean.setContent(URLDecoderUtil.decode(bundle
					.getString("content")));
		} catch (Exception e) {
			mTweetBean.setContent(bundle.getString("content"));
		}

		mTweetBean.setFromUserName(bundle.getString("tweet_owner_name"));
		mTweetBean.setFromUserAccount(bundle.getString("tweet_owner_account"));
		mTweetBean.setClientType(bundle.getInt("from_client"));
		mTweetBean.setFromUserSign(bundle.getString("sign"));
		mTweetBean.setRemoteId(bundle.getString("tweet_id"));

		mTweetBean.setCircleName(bundle.getString("circle_name"));
		mTweetBean.setCircleId(bundle.getString("circle_id"));

		mTweetBean.setTime(bundle.getString("time"));
		mTweetBean.setAccCount(bundle.getInt("tweet_fs_count"));
		mTweetBean.setTweetType(0);
		mTweetBean.setRestoreNum(bundle.getInt("resave_num"));
		
		mTweetBean.setPraiseNum(bundle.getInt("praise_num"));
		mTweetBean.setFavorite(bundle.getBoolean("is_favorite"));
		
		mTweetBean.setDelete(bundle.getBoolean("is_delete"));
		
		// The at-user JSON extra is parsed by JsonParse into UserBeans; the same parser instance
		// is reused for the root's list below.
		String atUserJson = bundle.getString("at_user_list");
		CommonUtils.log("i", "========================>", atUserJson + "");
		JsonParse jsonParse = new JsonParse();
		List<UserBean> atUserList = jsonParse.parseAtUsers(atUserJson);
		mTweetBean.setAtUserList(atUserList);

		
		
		// 多级
		String getFsTweetId = bundle.getString("get_fs_tweet_id");

		// 有根节点信息
		if (getFsTweetId != null && !getFsTweetId.equals("")) {
			// Reached only when get_fs_tweet_id is non-empty, meaning the viewed tweet is itself a
			// resave. The root is built from the root_* extras with that id, but it takes its
			// attachment count from the same tweet_fs_count key as the head.
			TweetBean rootTweetBean = new TweetBean();
			rootTweetBean.setTime(bundle.getString("root_time"));
			rootTweetBean.setAccCount(bundle.getInt("tweet_fs_count"));

			rootTweetBean.setContent(URLDecoderUtil.decode(bundle
					.getString("root_content")));
			rootTweetBean.setFromUserName(bundle
					.getString("root_tweet_owner_name"));
			rootTweetBean.setFromUserAccount(bundle
					.getString("root_tweet_owner_account"));
			rootTweetBean.setRemoteId(bundle.getString("get_fs_tweet_id"));
			
			String atUserRootJson = bundle.getString("at_user_list_root");
			rootTweetBean.setDelete(bundle.getBoolean("root_is_delete"));
			List<UserBean> atUserRootList = jsonParse.parseAtUsers(atUserRootJson);
			rootTweetBean.setAtUserList(atUserRootList);
			
			mTweetBean.setSourceTweetBean(rootTweetBean);
		}

		// Clearing first guarantees that the head tweet is the only item and sits at index 0.
		mResaveTweetList.clear();
		mResaveTweetList.add(mTweetBean);
	}

	/**
	 * 初始化view
	 */
	private void initView() {
		mResaveTweetLv = (XListView) findViewById(R.id.act_tweet_info_reply_lv);

		mSendBtn = (Button) findViewById(R.id.act_tweet_info_send_btn);
		mDelBtn = (Button) findViewById(R.id.act_tweet_info_del_btn);
		mBackIv = (Button) findViewById(R.id.act_common_topbar_back_btn);

		mCollectionBtn = (Button) findViewById(R.id.act_tweet_info_collection_btn);

		mPraiseBtn = (Button) findViewById(R.id.act_tweet_info_praise_btn);

		mTitleTv = (TextView) findViewById(R.id.act_common_topbar_title_tv);

	}

	/**
	 * 初始化view信息
	 */
	private void setViews() {

		// The collection button shows collect or uncollect according to the head tweet's favorite
		// flag.
		if (!mResaveTweetList.get(0).isFavorite()) {
			mCollectionBtn.setText("收藏");
			mCollectionBtn.setCompoundDrawablesWithIntrinsicBounds(null,
					getResources().getDrawable(R.drawable.tweet_collect_btn),
					null, null);
		} else {
			mCollectionBtn.setText("取消收藏");
			mCollectionBtn
					.setCompoundDrawablesWithIntrinsicBounds(
							null,
							getResources().getDrawable(
									R.drawable.tweet_uncollect_btn),
							null, null);
		}

		//刷新点赞
		refreshPraiseView();
		
		// The delete button is shown only when the tweet's sender id equals the logged-in user's
		// remote id.
		if (mResaveTweetList.get(0).getFromUserId() == AppContextData
				.getInstance().getUserBeanInstance().getRemoteId()) {
			mDelBtn.setVisibility(View.VISIBLE);
		} else {
			mDelBtn.setVisibility(View.GONE);
		}

		// A deleted tweet hides both send and delete and overrides the owner check above;
		// refreshPraiseView hides the praise button for the same case.
		if(mResaveTweetList.get(0).isDelete()){
			mSendBtn.setVisibility(View.GONE);
			mDelBtn.setVisibility(View.GONE);
		}
		
		// The adapter receives the head tweet's circle id and owner id together with the shared
		// list, so later changes to the list show up after notifyDataSetChanged.
		mResaveAdapter = new ResaveTweetAdapter(mContext, mResaveTweetList,
				mResaveTweetList.get(0).getCircleId(), mResaveTweetList.get(0).getFromUserId());
		mResaveTweetLv.setAdapter(mResaveAdapter);

		// Both pull gestures start disabled; GetRestoreTweetsTask turns load-more on when the
		// server reports another page.
		mResaveTweetLv.setPullLoadEnable(false);
		mResaveTweetLv.setPullRefreshEnable(false);
		mResaveTweetLv.setXListViewListener(this);

		mResaveTweetLv.setOnItemLongClickListener(onItemLongClick);

		mPraiseBtn.setOnClickListener(onClick);
		mCollectionBtn.setOnClickListener(onClick);
		mSendBtn.setOnClickListener(onClick);
		mDelBtn.setOnClickListener(onClick);
		mBackIv.setOnClickListener(onClick);

		mTitleTv.setText("详情");
	}

	/** 刷新赞视图*/
	private void refreshPraiseView(){
		// The label and icon follow isPraised, which handlePraiseResult derives from the server's
		// praise list. This method only ever hides the button and never makes it visible again.
		if (!mResaveTweetList.get(0).isDelete()) {
			if (isPraised) {
				mPraiseBtn.setBackgroundResource(R.drawable.alpha_bg);
				mPraiseBtn
						.setCompoundDrawablesWithIntrinsicBounds(
								null,
								getResources().getDrawable(
										R.drawable.tweet_praise_cancel_btn),
								null, null);
				mPraiseBtn.setText("取消赞");
			} else {
				mPraiseBtn.setBackgroundResource(R.drawable.alpha_bg);
				mPraiseBtn.setCompoundDrawablesWithIntrinsicBounds(null,
						getResources()
								.getDrawable(R.drawable.tweet_praise_btn), null,
						null);
				mPraiseBtn.setText("赞");
			}
		} else {
			mPraiseBtn.setVisibility(View.GONE);
		}
		
	}

	/** 回复信息 */
	private void replyMessage() {
		// Opens SendTweetActivity to resave the head tweet. is_first is false when the head
		// already has a root with content, that is, when it is itself a resave. The root_* extras
		// carry the head tweet's own content, owner and id.
		Intent intent = new Intent(mContext, SendTweetActivity.class);
		if (mResaveTweetList.get(0).getSourceTweetBean() != null
				&& mResaveTweetList.get(0).getSourceTweetBean().getContent() != null) {
			intent.putExtra("is_first", false);
		} else {
			intent.putExtra("is_first", true);
		}

		String getFsTweetId = mResaveTweetList.get(0).getRemoteId();
		intent.putExtra("root_content", mResaveTweetList.get(0).getContent());
		intent.putExtra("root_tweet_owner_account", mResaveTweetList.get(0)
				.getFromUserAccount());
		intent.putExtra("root_tweet_owner_name", mResaveTweetList.get(0)
				.getFromUserName());
		intent.putExtra("root_tweet_id", getFsTweetId);

		intent.putExtra("circle_id", mResaveTweetList.get(0).getCircleId());
		intent.putExtra("is_reply", true);
		intent.putExtra("circle_name", mResaveTweetList.get(0).getCircleName());
		intent.putExtra("type", 0);

		startActivity(intent);
	}

	private class PraiseAsyncTask extends AsyncTask<String, String, String> {
		WaitingDialog dlg = null;
		TweetApi tweetApi = null;

		public PraiseAsyncTask() {
			tweetApi = new TweetApi();
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			dlg = new WaitingDialog(mContext, "正在加载");
			dlg.showDlg();
		}

		@Override
		protected String doInBackground(String... params) {
			int type;
			// Sends 1 while isPraised is true, when the button reads cancel, and 0 otherwise, so
			// each tap flips the user's praise state.
			if (isPraised) {
				type = 1;
			} else {
				type = 0;
			}
			String result = tweetApi.praiseTweet(
					mResaveTweetList.get(0).getRemoteId(), type,
					mResaveTweetList.get(0).getCircleId());
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			dlg.closeDlg();
			if (result.equals("success")) {
				// The response carries the full list of praising users, and handlePraiseResult
				// rebuilds the count, text and isPraised from it instead of adjusting by one.
				List<UserBean> praiseUsers = tweetApi.getUsers();

				handlePraiseResult(praiseUsers);

				// Tells other screens the tweet id and its new praise count; the count is read
				// after handlePraiseResult has updated it.
				Intent intent = new Intent("TWEET_PRAISE_SUCCESS");
				Bundle bundle = new Bundle();
				bundle.putString("tweetId", mResaveTweetList.get(0)
						.getRemoteId());
				bundle.putInt("praise_num", mResaveTweetList.get(0)
						.getPraiseNum());

				intent.putExtras(bundle);

				// 发送广播
				sendBroadcast(intent);

				Toast.makeText(TweetInfoActivity.this, "操作成功",
						Toast.LENGTH_SHORT).show();
			} else {
				// All failures are handed to TabMainActivity.mInstance to report, together with
				// the API's response code.
				TabMainActivity.mInstance.handleResultInfo(mContext, result,
						tweetApi.getResponseCode());
			}
			super.onPostExecute(result);
		}
	}
	
	/** 处理赞的结果*/
	private void handlePraiseResult(List<UserBean> praiseUsers){
		// isPraised is recomputed from scratch, so it stays false unless the current user appears
		// in the new list.
		isPraised = false;
		mResaveTweetList.get(0).setPraiseNum(praiseUsers.size());
		mResaveTweetList.get(0).setPraiseUsers(praiseUsers);

		if (praiseUsers != null && praiseUsers.size() > 0) {
			String pariseInfo = "";
			// The first ten names are joined with commas, and a comma follows every name except
			// the last user in the whole list. With 3 users this gives "A,B,C". With 12 users it
			// gives ten names each followed by a comma, then the suffix below, as in
			// "A,…,J,等12人觉得很赞".
			for (int i = 0; i < praiseUsers.size(); i++) {
				// 设置显示赞用户信息， 固定显示10个赞
				if (i <= 9) {
					pariseInfo += praiseUsers.get(i).getName();
					if (i != (praiseUsers.size() - 1)) {
						pariseInfo += ",";
					}
				}
				// 如果赞人中有用户自己
				if (AppContextData.getInstance().getUserBeanInstance()
						.getRemoteId() == praiseUsers.get(i).getRemoteId()) {
					// This check runs for every index, not only the first ten, so the user counts
					// as having praised even when listed eleventh or later.
					isPraised = true;
				}
			}
			// Only lists longer than ten get the total count appended after the shortened names.
			if (praiseUsers.size() > 10) {
				pariseInfo += "等" + praiseUsers.size() + "人觉得很赞";
			}
			mResaveAdapter.setPraiseInfo(pariseInfo);
		} else {
			mResaveAdapter.setPraiseInfo("");
		}
		
		refreshPraiseView();

		if (mResaveAdapter != null) {

			mResaveAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * 获取转发信息
	 */
	private class GetRestoreTweetsTask extends
			AsyncTask<String, String, String> {
		WaitingDialog dlg = null;
		TweetApi tweetApi = null;
		/**
		 * The refresh type is captured when the task object is created. A later change by
		 * onRefresh, onLoadMore or the receiver therefore does not change how this task merges its
		 * result.
		 */
		private final int mTaskRefreshType = mRefreshType;

		public GetRestoreTweetsTask() {
			tweetApi = new TweetApi();
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			dlg = new WaitingDialog(mContext, "正在加载");
			dlg.showDlg();
		}

		@Override
		protected String doInBackground(String... params) {
			// mOrderId is the paging cursor: empty for the first page, otherwise the id of the
			// last resave appended. The circle id comes from TabMainInfoActivity's static field,
			// not from the head tweet.
			String result = tweetApi.getTweets(4,
					TabMainInfoActivity.mCircleId, mOrderId, mResaveTweetList
							.get(0).getRemoteId());
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			if (dlg != null) {
				dlg.closeDlg();
			}

			// Called before the result is checked, so the pull indicators stop on failure as well.
			onLoad();
			if (result.equals("success")) {
				List<TweetBean> tweetList = tweetApi.getTweets();

				// 转发数量
				int resaveNum = tweetApi.getResaveNum();
				// A reported count of zero falls back to the size of this page; for example, 0
				// reported with 5 resaves returned shows 5.
				if (resaveNum == 0) {
					resaveNum = tweetList.size();
				}
				mResaveTweetList.get(0).setRestoreNum(resaveNum);
				
				//设置赞信息
				List<UserBean> praiseUsers = tweetApi.getUsers();
				//处理赞信息
				handlePraiseResult(praiseUsers);
				
				
				// Types 0 (first load) and 2 (reload) replace the existing resaves, while type 1
				// (load more) appends to them.
				switch (mTaskRefreshType) {
				case 0:
				case 2:
					int size = tweetList.size();
					if (size > 0) {
						// 删除原有信息
						if (mResaveTweetList.size() > 1) {
							// Removes from the end down to index 1, so the head at index 0 stays
							// and no index shifts while the loop runs. An empty page skips this
							// and leaves the old resaves in place.
							for (int i = mResaveTweetList.size() - 1; i > 0; i--) {
								mResaveTweetList.remove(i);
							}
						}
						// mOrderId ends as the id of the last tweet in the page, which the next
						// load-more request uses as its cursor.
						for (int i = 0; i < size; i++) {
							TweetBean tweetBean = tweetList.get(i);
							mResaveTweetList.add(tweetBean);
							// 设置最后一个id
							mOrderId = tweetBean.getRemoteId();
						}
					}

					break;

				case 1:
					int size1 = tweetList.size();
					if (size1 > 0) {
						for (int i = 0; i < size1; i++) {
							TweetBean tweetBean = tweetList.get(i);
							mResaveTweetList.add(tweetBean);
							// 设置最后一个id
							mOrderId = tweetBean.getRemoteId();
						}
					}
					break;
				}

				// Load-more follows the server's next-page flag, so the last page disables the
				// gesture.
				if (tweetApi.hasNextPage()) {
					mResaveTweetLv.setPullLoadEnable(true);
				} else {
					mResaveTweetLv.setPullLoadEnable(false);
				}

				// Preview downloads are requested only for the tweets in this page, not for the
				// whole list.
				loadPhoto(tweetList);

				CommonUtils.log("i", "==============>GetRestoreTweetsTask",
						mResaveTweetList.size() + "num");

				mResaveAdapter.notifyDataSetChanged();

			} else {
				TabMainActivity.mInstance.handleResultInfo(mContext, result,
						tweetApi.getResponseCode());
			}
			super.onPostExecute(result);
		}
	}

	/** 加载圈内附件*/
	private class LoadFsTask extends AsyncTask<String, String, String> {
		TweetApi tweetApi = null;

		public LoadFsTask() {
			tweetApi = new TweetApi();
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... params) {
			// Attachments are fetched for the root tweet when the head is a resave with a
			// non-empty root id, and otherwise for the head tweet itself.
			String getFsTweetId = mResaveTweetList.get(0).getRemoteId();
			TweetBean sourceBean = mResaveTweetList.get(0).getSourceTweetBean();
			if ((sourceBean != null && sourceBean.getRemoteId() != null && !sourceBean
					.getRemoteId().equals(""))) {
				getFsTweetId = sourceBean.getRemoteId();
			}
			String result = tweetApi.getTweetInfo(getFsTweetId);
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			// Cleared whether the request succeeded or failed.
			isLoadingFs = false;
			if (result.equals("success")) {
				mClientId = tweetApi.getClientId();
				List<BaseMyBoxBean> boxs = tweetApi.getBoxs();

				// 所有圈内附件数据
				mAllBoxs.clear();
				// mAllBoxs was already cleared above, so an empty result leaves no attachments
				// from an earlier load.
				if (boxs.size() > 0) {
					mAllBoxs.addAll(boxs);
				}
				loadThumbnail(boxs);
			} else {
				TabMainActivity.mInstance.handleResultInfo(mContext, result,
						tweetApi.getResponseCode());
			}

			// Runs in both branches, so the adapter redraws once loading has finished even on
			// failure.
			mResaveAdapter.notifyDataSetChanged();

			super.onPostExecute(result);
		}
	}

	/**
	 * @param boxs
	 *            加载缩略图
	 */
	private void loadThumbnail(List<BaseMyBoxBean> boxs) {

		// Only boxes whose type is "file" and whose file type equals 1 become thumbnail requests.
		// Each request uses the file's remote id as both photo id and key and carries the file's
		// local path as its object.
		List<PhotoBean> photos = new ArrayList<PhotoBean>();
		for (BaseMyBoxBean box : boxs) {
			if (box.getType().equals("file")) {
				FileBean fileBean = (FileBean) box;

				int fileType = fileBean.getFileType();
				if (fileType != 0 && fileType == 1) {
					PhotoBean photoBean = new PhotoBean();
					photoBean.setPhotoType(2);// 缩略图
					photoBean.setPhotoId(fileBean.getRemoteId());
					photoBean.setKey(fileBean.getRemoteId());
					photoBean.setExtType(fileBean.getExtType());
					photoBean.setSize(fileBean.getSize());
					photoBean.setObj(fileBean.getLocalPath());
					photos.add(photoBean);
				}
			}
		}
		if (photos.size() > 0) {
			// The download task starts only when at least one request exists.
			// ThumbnailRefreshRecevier redraws the list whenever a THUMBNAIL_FINISH broadcast
			// arrives.
			DownLoadThumbnailTask downLoadThumbnailTask = new DownLoadThumbnailTask();
			downLoadThumbnailTask.setDownType(2);
			downLoadThumbnailTask.execute(photos);
		}
	}

	public class ThumbnailRefreshRecevier extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Registered for THUMBNAIL_FINISH; it redraws the whole list so new thumbnails appear.
			mResaveAdapter.notifyDataSetChanged();
		}

	}

	public class PhotoRefreshRecevier extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Registered for PHOTO_REFURBISH_VIEW; the null check skips the redraw while no
			// adapter exists.
			if (mResaveAdapter != null) {
				mResaveAdapter.notifyDataSetChanged();
			}

		}

	}

	public class RefreshTweetRecevier extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			// Only the type 0 case reloads (type defaults to 0). Within it, is_send defaults to
			// true, so a broadcast without that extra also reloads.
			if (action.equals("SEND_TWEET_SUCCESS")) {
				// 获取数据类型
				int type = intent.getIntExtra("type", 0);

				// 如果是回复类型
				if (type == 0) {
					// 如果是发送类型,刷新视图
					boolean isSend = intent.getBooleanExtra("is_send", true);
					if (isSend) {
						// These must be reset before the task is created, because the task reads
						// mRefreshType in its field initializer and mOrderId in doInBackground.
						// The reset reloads resaves from the first page and replaces the old ones.
						mOrderId = "";
						mRefreshType = 2;
						new GetRestoreTweetsTask().execute();
					}
				}
			}
		}
	}

	private AdapterView.OnItemLongClickListener onItemLongClick = new AdapterView.OnItemLongClickListener() {

		@Override
		public boolean onItemLongClick(AdapterView<?> arg0, View view,
				int position, long id) {
			// 列表头占一个位置
			final int pos = position - 1;

			// pos becomes the index into mResaveTweetList, and the head tweet at index 0 gets no
			// menu from this listener.
			if (pos != 0) {
				final TweetBean tweet = mResaveTweetList.get(pos);

				// A new QuickAction is built for each press, and the shared action items are
				// attached to it with listeners that capture this tweet and pos.
				final QuickAction qa = new QuickAction(view, true);
				
				//转发动作事件
				mReplyAi.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// The circle name is the literal "转发" rather than the tweet's circle name.
						// When the pressed tweet has no root content, is_first is true and
						// content, account and name are blanked, so only root_tweet_id is passed
						// on.
						Intent intent = new Intent(mContext,
								SendTweetActivity.class);

						Bundle bundle = new Bundle();
						bundle.putInt("type", 0);
						bundle.putString("circle_id", tweet.getCircleId());
						bundle.putString("circle_name", "转发");

						String content = tweet.getContent();
						String fromUserAccount = tweet.getFromUserAccount();
						String fromUserName = tweet.getFromUserName();

						if (pos == 0) {
							if (tweet.getSourceTweetBean() != null
									&& tweet.getSourceTweetBean().getContent() != null
									&& !tweet.getSourceTweetBean().getContent()
											.equals("")) {
								bundle.putBoolean("is_first", false);
							} else {
								bundle.putBoolean("is_first", true);
								// 清空数据
								content = "";
								fromUserAccount = "";
								fromUserName = "";
							}
						} else {
							if (tweet.getSourceTweetBean() != null
									&& tweet.getSourceTweetBean().getContent() != null
									&& !tweet.getSourceTweetBean().getContent()
											.equals("")) {
								bundle.putBoolean("is_first", false);
							} else {
								bundle.putBoolean("is_first", true);
								// 清空数据
								content = "";
								fromUserAccount = "";
								fromUserName = "";
							}
						}

						String getFsTweetId = tweet.getRemoteId();
						bundle.putString("root_content", content);
						bundle.putString("root_tweet_owner_account",
								fromUserAccount);
						bundle.putString("root_tweet_owner_name", fromUserName);
						bundle.putString("root_tweet_id", getFsTweetId);
						bundle.putBoolean("is_reply", true);

						intent.putExtras(bundle);
						startActivity(intent);
						qa.dismiss();
					}
				});
				qa.addActionItem(mReplyAi);
				
				// The menu offers either uncollect or collect according to the item's favorite
				// flag. ResaveCollectionAsyncTask receives "1" for uncollect and "0" for collect,
				// plus pos so that its result toggles the right entry.
				if (tweet.isFavorite()) {
					mUnCollectAi.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							// 如果是第一层转发
							if (pos == 0) {
								new CollectionAsyncTask().execute();
							} else {
								new ResaveCollectionAsyncTask()
										.execute(
												tweet.getRemoteId(),
												"1",
												pos + "");
							}
							qa.dismiss();
						}
					});
					qa.addActionItem(mUnCollectAi);
				} else {
					mCollectAi.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							// 如果是第一层转发
							if (pos == 0) {
								new CollectionAsyncTask().execute();
							} else {
								new ResaveCollectionAsyncTask()
										.execute(
												tweet.getRemoteId(),
												"0",
												pos + "");
							}
							qa.dismiss();
						}
					});
					qa.addActionItem(mCollectAi);
				}

				// 删除
				if (tweet.getFromUserId() == AppContextData.getInstance()
						.getUserBeanInstance().getRemoteId()) {
					// Delete is added only when the pressed resave was sent by the current user;
					// the task receives pos so that it can remove that entry.
					mDelAi.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							// 如果是第一层转发
							if (pos == 0) {
								new DeleteTweetTask().execute();
							} else {
								new ResaveDeleteTweetTask().execute(
										tweet.getRemoteId(), pos + "");
							}
							qa.dismiss();
						}
					});
					qa.addActionItem(mDelAi);
				}
				
				// The content passes through Html.fromHtml, so its markup is rendered into styled
				// text before it reaches the clipboard.
				mCopyInfoAi.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// 得到剪贴板管理器
						ClipboardManager cmb = (ClipboardManager) TweetInfoActivity.this.getSystemService(Context.CLIPBOARD_SERVICE);
						cmb.setText(Html.fromHtml(tweet.getContent()+""));  
						qa.dismiss();
					}
				});
				qa.addActionItem(mCopyInfoAi);

				qa.show(1);
			}
			// Returning false reports the long click as not consumed.
			return false;
		}
	};

	/** 加载预览图 */
	private void loadPhoto(List<TweetBean> tweetList) {
		// The list is copied before iterating, and each tweet contributes its PhotoBean. So any
		// non-empty page starts one ZKDownLoadPhotoTask, and PhotoRefreshRecevier then redraws the
		// list.
		if (tweetList != null) {
			List<TweetBean> tweets = new ArrayList<TweetBean>();
			tweets.addAll(tweetList);
			int size = tweets.size();
			List<PhotoBean> photos = new ArrayList<PhotoBean>();

			for (int i = 0; i < size; i++) {
				TweetBean tweetBean = tweets.get(i);
				photos.add(tweetBean.getPhotoBean());
			}
			if (photos.size() > 0) {
				ZKDownLoadPhotoTask downLoadPhotoTask = new ZKDownLoadPhotoTask();
				downLoadPhotoTask.setPhotoType(1);
				downLoadPhotoTask.execute(photos);
			}
		}
	}

	private void onLoad() {
		// Stops both pull indicators; GetRestoreTweetsTask calls this on every result.
		mResaveTweetLv.stopRefresh();
		mResaveTweetLv.stopLoadMore();
	}

	@Override
	public void onRefresh() {
		// Only prepares a replacing reload: a GetRestoreTweetsTask created after this call
		// captures type 2 and starts from the first page.
		mRefreshType = 2;
		mOrderId = "";
	}

	@Override
	public void onLoadMore() {
		// The task created here captures type 1 and uses the current mOrderId, so its page is
		// appended after the last loaded resave.
		mRefreshType = 1;
		new GetRestoreTweetsTask().execute();
	}

	@Override
	protected void onDestroy() {
		// All three receivers were registered on this activity, so they are unregistered here
		// before super.onDestroy.
		if (mThumbnailRefreshRecevier != null) {
			mContext.unregisterReceiver(mThumbnailRefreshRecevier);
		}

		if (mPhotoRefreshRecevier != null) {
			mContext.unregisterReceiver(mPhotoRefreshRecevier);
		}

		if (mRefreshTweetRecevier != null) {
			mContext.unregisterReceiver(mRefreshTweetRecevier);
		}
		// These fields are static, so clearing them also empties them for any other live instance
		// of this activity.
		mAllBoxs.clear();
		mImageHm.clear();
		// mResaveTweetList is kept, because tasks still running after destroy read it by index.
		System.gc();
		super.onDestroy();
	}

	/* 收藏信息 */
	private class CollectionAsyncTask extends
			AsyncTask<String, String, String> {
		WaitingDialog dlg = null;
		TweetApi tweetApi = null;

		public CollectionAsyncTask() {
			tweetApi = new TweetApi();
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			dlg = new WaitingDialog(mContext, "正在加载");
			dlg.showDlg();
		}

		@Override
		protected String doInBackground(String... params) {
			String result;
			// Sends 1 when the head tweet is already a favorite and 0 otherwise, so each tap flips
			// the favorite state.
			if (mResaveTweetList.get(0).isFavorite()) {
				result = tweetApi.optionTweet(mResaveTweetList.get(0)
						.getRemoteId(),
						1,
						mResaveTweetList.get(0).getCircleId());
			} else {
				result = tweetApi.optionTweet(mResaveTweetList.get(0)
						.getRemoteId(),
						0,
						mResaveTweetList.get(0).getCircleId());
			}
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			dlg.closeDlg();
			if (result.equals("success")) {

				Toast.makeText(mContext, "操作成功", Toast.LENGTH_SHORT).show();

				// The local flag flips only after the server reports success, and the button label
				// and icon are then redrawn from it.
				mResaveTweetList.get(0).setFavorite(!mResaveTweetList.get(0).isFavorite());

				if (!mResaveTweetList.get(0).isFavorite()) {
					mCollectionBtn.setText("收藏");
					mCollectionBtn
							.setCompoundDrawablesWithIntrinsicBounds(
									null,
									getResources()
											.getDrawable(
													R.drawable.tweet_collect_btn),
									null, null);
				} else {
					mCollectionBtn.setText("取消收藏");
					mCollectionBtn
							.setCompoundDrawablesWithIntrinsicBounds(
									null,
									getResources()
											.getDrawable(
													R.drawable.tweet_uncollect_btn),
									null, null);
				}

				// 如果数据不为空
				if (mResaveAdapter != null) {
					mResaveAdapter.notifyDataSetChanged();
				}

				// Tells other screens the tweet id and its new favorite state.
				Intent intent = new Intent("TWEET_COLLECT_SUCCESS");
				Bundle bundle = new Bundle();
				bundle.putString("tweetId", mResaveTweetList.get(0)
						.getRemoteId());
				bundle.putBoolean("is_collect", mResaveTweetList.get(0)
						.isFavorite());
				intent.putExtras(bundle);
				// 发送广播
				sendBroadcast(intent);
			} else {
				TabMainActivity.mInstance.handleResultInfo(mContext, result,
						tweetApi.getResponseCode());
			}
			super.onPostExecute(result);
		}
	}

	/* 删除信息 */
	private class DeleteTweetTask extends AsyncTask<String, String, String> {
		WaitingDialog dlg;
		TweetApi tweetApi;

		public DeleteTweetTask() {
			tweetApi = new TweetApi();
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			dlg = new WaitingDialog(mContext, "正在删除");
			dlg.showDlg();
		}

		@Override
		protected String doInBackground(String... params) {
			String result = tweetApi
					.deleteTweet(mResaveTweetList.get(0).getRemoteId());
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			if (dlg != null) {
				dlg.closeDlg();
			}

			// On success the deletion is broadcast with the tweet id, and this screen then closes.
			if (result.equals("success")) {
				// 发送广播
				Intent intent = new Intent("TWEET_DELETE_SUCCESS");
				Bundle bundle = new Bundle();
				bundle.putString("tweetId", mResaveTweetList.get(0)
						.getRemoteId());
				intent.putExtras(bundle);
				sendBroadcast(intent);

				Toast.makeText(mContext, "删除成功", Toast.LENGTH_LONG).show();
				TweetInfoActivity.this.finish();
			} else {
				TabMainActivity.mInstance.handleResultInfo(mContext, result,
						tweetApi.getResponseCode());
			}
			super.onPostExecute(result);
		}
	}

	/** 删除转发信息 */
	private class ResaveDeleteTweetTask extends
			AsyncTask<String, String, String> {
		WaitingDialog dlg;
		TweetApi tweetApi;
		int pos = 0;

		public ResaveDeleteTweetTask() {
			tweetApi = new TweetApi();
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			dlg = new WaitingDialog(mContext, "正在删除");
			dlg.showDlg();
		}

		@Override
		protected String doInBackground(String... params) {
			String tweetId = params[0];
			// pos is set in doInBackground and read in onPostExecute; AsyncTask makes such field
			// writes visible to the UI-thread callback.
			pos = Integer.valueOf(params[1]);

			String result = tweetApi.deleteTweet(tweetId);
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			if (dlg != null) {
				dlg.closeDlg();
			}

			if (result.equals("success")) {
				// On success the head tweet's resave count drops by one and the entry at pos is
				// removed, shifting the later resaves down by one.
				mResaveTweetList.get(0).setRestoreNum(
						mResaveTweetList.get(0).getRestoreNum() - 1);
				// 移除
				mResaveTweetList.remove(pos);
				mResaveAdapter.notifyDataSetChanged();

				Toast.makeText(mContext, "删除成功", Toast.LENGTH_LONG).show();
			} else {
				TabMainActivity.mInstance.handleResultInfo(mContext, result,
						tweetApi.getResponseCode());
			}
			super.onPostExecute(result);
		}
	}

	/* 收藏信息 */
	private class ResaveCollectionAsyncTask extends
			AsyncTask<String, String, String> {
		WaitingDialog dlg = null;
		TweetApi tweetApi = null;
		int pos = 0;

		public ResaveCollectionAsyncTask() {
			tweetApi = new TweetApi();
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			dlg = new WaitingDialog(mContext, "正在加载");
			dlg.showDlg();
		}

		@Override
		protected String doInBackground(String... params) {
			String tweetId = params[0];
			// params are the tweet id, the operation type ("0" or "1") and the list position, all
			// passed as strings by the long-press menu.
			int type = Integer.valueOf(params[1]);
			pos = Integer.valueOf(params[2]);

			String result = tweetApi.optionTweet(tweetId, type,
					mResaveTweetList.get(0).getCircleId());

			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			dlg.closeDlg();
			if (result.equals("success")) {

				// On success only the favorite flag of the entry at pos is flipped locally.
				mResaveTweetList.get(pos).setFavorite(
						!mResaveTweetList.get(pos).isFavorite());
				Toast.makeText(mContext, "操作成功", Toast.LENGTH_SHORT).show();

			} else {
				TabMainActivity.mInstance.handleResultInfo(mContext, result,
						tweetApi.getResponseCode());
			}
			super.onPostExecute(result);
		}
	}

	/**
	 * 点击按钮事件
	 */
	private View.OnClickListener onClick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Dispatches by view id. Praise, collect and delete act on the head tweet at index 0,
			// send opens the resave screen for it, and back closes the activity.
			switch (v.getId()) {
			case R.id.act_tweet_info_praise_btn:
				new PraiseAsyncTask().execute();
				break;

			case R.id.act_tweet_info_send_btn:
				replyMessage();
				break;

			case R.id.act_tweet_info_collection_btn:
				new CollectionAsyncTask().execute();
				break;

			case R.id.act_tweet_info_del_btn:
				new DeleteTweetTask().execute();
				break;

			case R.id.act_common_topbar_back_btn:
				finish();
				break;
			}
		}
	};
}
