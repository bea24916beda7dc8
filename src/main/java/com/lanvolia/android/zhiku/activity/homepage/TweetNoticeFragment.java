/*
 * Shows a pull-to-refresh XListView of tweets fetched from TweetApi (request type 3) for the
 * circle held in TabMainInfoActivity.mCircleId, and keeps that list in step with broadcasts from
 * other screens. resetView, onRefresh, onLoadMore and the send-success broadcast set mRefreshType
 * and mOrderId and then start a GetTweetsTask. Its onPostExecute replaces or extends mData4Show,
 * advances the paging cursor, writes the cache and starts avatar and thumbnail downloads.
 * Long-pressing a row opens a QuickAction whose collect and delete tasks report back by broadcast,
 * and RefreshTweetRecevier applies those results to the matching rows. onCreate must run before
 * onCreateView, because onCreateView uses mContext to build the cache and register four receivers,
 * which onDestroy unregisters from the same context.
 */
package com.lanvolia.android.zhiku.activity.homepage;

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

import com.lanvolia.android.zhiku.AppContextData;
import com.lanvolia.android.zhiku.R;
import com.lanvolia.android.zhiku.activity.TabMainActivity;
import com.lanvolia.android.zhiku.activity.index.TabMainInfoActivity;
import com.lanvolia.android.zhiku.activity.sendtweet.SendTweetActivity;
import com.lanvolia.android.zhiku.api.TweetApi;
import com.lanvolia.android.zhiku.dialog.WaitingDialog;
import com.lanvolia.android.zhiku.model.FileBean;
import com.lanvolia.android.zhiku.model.PhotoBean;
import com.lanvolia.android.zhiku.model.TweetBean;
import com.lanvolia.android.zhiku.threads.DownLoadThumbnailTask;
import com.lanvolia.android.zhiku.threads.ZKDownLoadPhotoTask;
import com.lanvolia.android.zhiku.utils.CommonUtils;
import com.lanvolia.android.zhiku.utils.DateUtil;
import com.lanvolia.android.zhiku.utils.JsonParse;
import com.lanvolia.android.zhiku.view.ActionItem;
import com.lanvolia.android.zhiku.view.QuickAction;
import com.lanvolia.android.zhiku.view.XListView;
import com.lanvolia.android.zhiku.view.emoticon.EmoticonTextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 用来展示公告的界面
 */
public class TweetNoticeFragment extends Fragment implements
		XListView.IXListViewListener {

	/**
	 * Created once in onCreateView and reused; every long press reassigns their click listeners,
	 * so each handler acts on the tweet that was pressed most recently.
	 */
	private ActionItem mResaveAi, mDelAi, mCollectAi, mCancelCollectAi;// 转发按钮，删除按钮，收藏按钮，取消收藏按钮
	/**
	 * Rebuilt on every long press; the action handlers dismiss whichever popup this field holds
	 * when they are clicked.
	 */
	private QuickAction qa = null;
	private TextView mEmptyContentTv, mCountTv;// 空内容显示，新条目数
	private XListView mProjectSpaceItemLv;
	private RelativeLayout mEmptyContentLL;
	private Context mContext = null;
	private TweetAdapter mMainProjectSpaceAdapter;
	private RefreshTweetRecevier mRefreshTweetRecevier = null;// 监听是否有刷新消息的广播接收器
	private PhotoRefreshRecevier mPhotoRefreshRecevier = null;// 头像刷新接收器
	private ThumbnailRefreshRecevier mThumbnailRefreshRecevier = null; // 缩略图接收器
	private ToastNewTweetRecevier mToastNewTweetRecevier = null;// 提示有新公告更新的接收器
	/**
	 * Backs the adapter directly, so any change made to this list appears after
	 * notifyDataSetChanged.
	 */
	private List<TweetBean> mData4Show = new ArrayList<TweetBean>();
	/**
	 * Index by remote id, used only to skip tweets already in mData4Show when a page is merged; it
	 * is cleared together with mData4Show on a full or pull refresh.
	 */
	private HashMap<String, TweetBean> mData4Hm = new HashMap<String, TweetBean>();
	/**
	 * mOrderId is the paging cursor: the remote id of the last loaded tweet, or empty to start
	 * from the newest. mAllNoticeId is the first half of the ids string written to the cache.
	 */
	private String mOrderId = "", mAllNoticeId = "";
	private int mRefreshType = 0;// 0表示整个刷新，1表示上拉加载更多，2表示下拉刷新
	private CacheUtil mCacheUtil;
	/**
	 * Reset in onDestroyView and onDestroy so that the next resetView fetches again instead of
	 * only rebinding the adapter.
	 */
	private Boolean mHaveLoaded = false;// 首页是fragmentactivity中的视图，用来判断是否加载过
	/**
	 * Shared by every GetTweetsTask; its getTweets(), getResultJson() and hasNextPage() are read
	 * after the request, and onDestroy reads the json left by the last request.
	 */
	private TweetApi tweetApi = new TweetApi();
	private TabMainHomePageActivity mAct;// 主界面的页面

	/**
	 * 点击进入微博详情界面,带过去微博数据
	 * */
	private AdapterView.OnItemClickListener onItemClick = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// List positions run one ahead of mData4Show indexes, so the tweet at position 1 is
			// mData4Show.get(0).
			TweetBean tweetBean = mData4Show.get(position - 1);
			if (tweetBean != null) {
				Bundle bundle = new Bundle();
				bundle.putInt("tweet_owner_id", tweetBean.getFromUserId());
				bundle.putString("tweet_owner_name",
						tweetBean.getFromUserName());
				bundle.putString("tweet_owner_account",
						tweetBean.getFromUserAccount());
				bundle.putBoolean("is_friend", tweetBean.isFromUserIsFriend());
				bundle.putInt("from_client", tweetBean.getClientType());
				bundle.putString("sign", tweetBean.getFromUserSign());
				bundle.putString("tweet_id", tweetBean.getRemoteId());
				bundle.putString("content", tweetBean.getContent());
				bundle.putString("circle_name", tweetBean.getCircleName());
				bundle.putString("circle_id", tweetBean.getCircleId());
				bundle.putString("time", tweetBean.getTime());
				// For a forwarded tweet this count is overwritten below with the source tweet's
				// count.
				bundle.putInt("tweet_fs_count", tweetBean.getAccCount());

				JsonParse jsonParse = new JsonParse();

				// 判断是否转发
				TweetBean rootTweetBean = tweetBean.getSourceTweetBean();
				// The root_* extras are added only when the tweet forwards another one; the
				// details screen must treat them as optional.
				if (rootTweetBean != null) {
					bundle.putString("root_time", "" + rootTweetBean.getTime());
					bundle.putInt("tweet_fs_count", rootTweetBean.getAccCount());
					bundle.putString("root_content",
							rootTweetBean.getContent());
					bundle.putString("root_tweet_owner_account",
							rootTweetBean.getFromUserAccount());
					bundle.putString("root_tweet_owner_name",
							rootTweetBean.getFromUserName());
					String atUserRootStr = jsonParse
							.generateAtUserJson(rootTweetBean.getAtUserList());
					bundle.putString("at_user_list_root", atUserRootStr);
					bundle.putBoolean("root_is_delete",
							rootTweetBean.isDelete());
					bundle.putString("get_fs_tweet_id",
							rootTweetBean.getRemoteId());
				}

				String atUserStr = jsonParse.generateAtUserJson(tweetBean
						.getAtUserList());
				bundle.putString("at_user_list", atUserStr);
				bundle.putInt("title_type", 0);
				bundle.putInt("type", 0);
				bundle.putInt("resave_num", tweetBean.getRestoreNum());
				bundle.putInt("praise_num", tweetBean.getPraiseNum());
				bundle.putBoolean("is_favorite", tweetBean.isFavorite());
				bundle.putBoolean("is_delete", tweetBean.isDelete());
				Intent intent = new Intent(TabMainActivity.mInstance,
						TweetInfoActivity.class);
				intent.putExtras(bundle);
				TabMainActivity.mInstance.startActivity(intent);
			}
		}
	};

	/**
	 * 长按转发，收藏，删除动作
	 */
	private AdapterView.OnItemLongClickListener onItemLongClick = new AdapterView.OnItemLongClickListener() {

		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view,
				int position, long id) {

			// The same one-row offset as in the click handler applies here.
			final int pos = position - 1;
			final TweetBean tweetBean = mData4Show.get(pos);

			if (tweetBean != null) {
				// Anchors the popup at the row's content text, falling back to the whole row if
				// the lookup, cast or construction throws.
				try {
					EmoticonTextView contentTv = (EmoticonTextView) view
							.findViewById(R.id.act_tweet_list_item_content_tv);
					qa = new QuickAction(contentTv, true);
				} catch (Exception e) {
					qa = new QuickAction(view, true);
				}
				mResaveAi.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						replyMessage(tweetBean);
						qa.dismiss();
					}
				});
				qa.addActionItem(mResaveAi);
				// Only one of collect and cancel-collect is shown. Both start the same
				// CollectionAsyncTask, which chooses the direction from the tweet's favorite flag.
				if (!tweetBean.isFavorite()) {
					mCollectAi.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							new CollectionAsyncTask(tweetBean).execute(pos + "");
							qa.dismiss();
						}
					});
					qa.addActionItem(mCollectAi);
				} else {
					mCancelCollectAi.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							new CollectionAsyncTask(tweetBean).execute(pos + "");
							qa.dismiss();
						}
					});
					qa.addActionItem(mCancelCollectAi);
				}
				// Delete is offered only when the tweet's sender id equals the logged-in user's
				// remote id.
				if (tweetBean.getFromUserId() == AppContextData.getInstance()
						.getUserBeanInstance().getRemoteId()) {
					mDelAi.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							new DeleteTweetTask().execute(tweetBean
									.getRemoteId());
							qa.dismiss();
						}
					});
					qa.addActionItem(mDelAi);
				}
				qa.show(1);
			}
			// Returning true consumes the long press, so the item click does not also open the
			// details screen.
			return true;
		}
	};

	/**
	 * 收藏的异步任务
	 * */
	private class CollectionAsyncTask extends AsyncTask<String, String, String> {
		WaitingDialog dlg = null;
		TweetApi tweetApi = new TweetApi();
		int pos = 0;
		TweetBean tweetBean;
		/**
		 * Snapshot taken at construction: it selects the request and the new value set on success,
		 * even if the bean changes while the task runs.
		 */
		boolean isFavorite;

		CollectionAsyncTask(TweetBean tweetBean) {
			this.tweetBean = tweetBean;
			this.isFavorite = tweetBean.isFavorite();
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			dlg = new WaitingDialog(mContext, "正在加载");
			dlg.showDlg();
		}

		@Override
		protected String doInBackground(String... params) {
			pos = Integer.valueOf(params[0]);
			// Passes 1 when the tweet is already a favorite and 0 otherwise, together with the
			// tweet's own circle id.
			if (isFavorite) {
				return tweetApi.optionTweet(tweetBean.getRemoteId(),
						1, tweetBean.getCircleId());
			} else {
				return tweetApi.optionTweet(tweetBean.getRemoteId(),
						0, tweetBean.getCircleId());
			}
		}

		@Override
		protected void onPostExecute(String result) {
			dlg.closeDlg();
			// optionTweet must return a non-null string, because only "success" counts as done and
			// anything else goes to handleResultInfo.
			if (result.equals("success")) {
				Toast.makeText(mContext, "操作成功", Toast.LENGTH_SHORT).show();
				// Flips the local bean first, then broadcasts the new state so every registered
				// RefreshTweetRecevier marks the same tweet id.
				tweetBean.setFavorite(!isFavorite);
				// 发送广播，更新收藏状态
				Intent intent = new Intent("TWEET_COLLECT_SUCCESS");
				Bundle bundle = new Bundle();
				bundle.putString("tweetId", tweetBean.getRemoteId());
				bundle.putBoolean("is_collect", tweetBean.isFavorite());
				intent.putExtras(bundle);
				TabMainActivity.mInstance.sendBroadcast(intent);//事件驱动
			} else {
				TabMainActivity.mInstance.handleResultInfo(mContext, result,
						tweetApi.getResponseCode());
			}
			super.onPostExecute(result);
		}
	}

	private class GetTweetsTask extends AsyncTask<String, String, String> {
		WaitingDialog dlg = null;
		String isSendFlag = "false";
		/**
		 * Copied when the task is built, so a later change to mRefreshType by another refresh does
		 * not alter how this result is merged.
		 */
		private final int mTaskRefreshType = mRefreshType;

		@Override
		protected void onPreExecute() {// onPreExecute方法用于在执行后台任务前做一些UI操作
			super.onPreExecute();
			if (mRefreshType == 0) {
				dlg = new WaitingDialog(mContext, "正在加载");
				// Showing the dialog can throw; dlg is then nulled so onPostExecute skips closing
				// it.
				try {
					dlg.showDlg();
				} catch (Exception e) {
					dlg = null;
				}
			}
		}

		@Override
		protected String doInBackground(String... params) {// doInBackground方法内部执行后台任务,不可在此方法内修改UI
			// Only "true", sent after the user's own post, counts; callers pass "fasle", which
			// simply fails the equals check below.
			isSendFlag = params[0];
			return tweetApi.getTweets(3, TabMainInfoActivity.mCircleId,
					mOrderId, "");
		}

		@Override
		protected void onPostExecute(String result) {// onPostExecute方法用于在执行完后台任务后更新UI,显示结果

			if (dlg != null) {
				dlg.closeDlg();
			}
			// Stops the header and footer animations on success and failure alike.
			onLoad();

			if (result.equals("success")) {
				List<TweetBean> tweets = tweetApi.getTweets();

				int tweetSize = 0;
				// Case 0 has no break and falls into case 2, so a full reload and a pull refresh
				// share the reset-and-replace path.
				switch (mTaskRefreshType) {
				case 0:
					if (mCountTv != null) {
						mCountTv.setVisibility(View.GONE);
					}
				case 2:
					if (mCountTv != null) {
						mCountTv.setVisibility(View.GONE);
					}
					// Clearing both collections lets the new first page replace the list without
					// being filtered as duplicates.
					mData4Hm.clear();
					mData4Show.clear();
					if (mEmptyContentLL != null && tweets.size() > 0) {
						mEmptyContentLL.setVisibility(View.GONE);
					} else if (mEmptyContentLL != null) {
						mEmptyContentLL.setVisibility(View.VISIBLE);
						mEmptyContentTv.setText("该组织或群组下还没有最新@我的信息");
					}
					tweetSize = tweets.size();
					if (tweetSize > 0) {
						for (int i = 0; i < tweetSize; i++) {
							TweetBean tweetBean = tweets.get(i);
							String remoteId = tweetBean.getRemoteId();
							if (!mData4Hm.containsKey(remoteId)) {
								mData4Show.add(tweetBean);
								mData4Hm.put(remoteId, tweetBean);
							}
						}
						// The next load-more continues after this last id. For example, a page
						// ending with id 57 makes the following request start after 57.
						mOrderId = tweets.get(tweetSize - 1).getRemoteId();
						// In circle "1" the raw json is cached and mAllNoticeId follows the newest
						// tweet. In other circles the top cache is dropped and mAllNoticeId moves
						// only after the user's own send.
						if (TabMainInfoActivity.mCircleId.equals("1")) {
							mCacheUtil.saveTopCach(tweetApi.getResultJson(), 1);
							mAllNoticeId = mData4Show.get(0).getRemoteId();
						} else {
							if (isSendFlag.equals("true")) {
								mAllNoticeId = mData4Show.get(0).getRemoteId();
							}
							mCacheUtil.removeTopCach(1);
						}
						// Stored as "previous,newest". For example, mAllNoticeId "40" with newest
						// "42" gives "40,42", and an empty mAllNoticeId gives ",42".
						mCacheUtil.saveIdsCach(mAllNoticeId + ","
								+ mData4Show.get(0).getRemoteId(), 1);
					} else {
						mCacheUtil.removeTopCach(1);
					}

					if (mCountTv != null) {
						mCountTv.setVisibility(View.GONE);
					}
					// Broadcast after every successful reset-type load, whether or not the page
					// was empty.
					Intent intentBroadcast = new Intent(
							"ACCEPT_ALARM_RECEIVER");
					mContext.sendBroadcast(intentBroadcast);//事件驱动
					break;
				// Load-more appends only unseen ids; an empty page leaves the list and the cursor
				// unchanged.
				case 1:
					tweetSize = tweets.size();
					if (tweetSize > 0) {
						for (int i = 0; i < tweetSize; i++) {
							TweetBean tweetBean = tweets.get(i);
							String remoteId = tweetBean.getRemoteId();
							if (!mData4Hm.containsKey(remoteId)) {
								mData4Show.add(tweetBean);
								mData4Hm.put(remoteId, tweetBean);
							}
						}
						mOrderId = tweets.get(tweets.size() - 1).getRemoteId();
					}
					break;
				default:
					break;
				}
				// The load-more footer stays enabled only while the server reports another page.
				if (mProjectSpaceItemLv != null) {
					if (tweetApi.hasNextPage()) {
						mProjectSpaceItemLv.setPullLoadEnable(true);
					} else {
						mProjectSpaceItemLv.setPullLoadEnable(false);
					}
				}
				// Downloads are started for this page's tweets only, not for the whole list.
				loadPhoto(tweets);
				loadThumbnail(tweets);
				if (mMainProjectSpaceAdapter != null) {
					mMainProjectSpaceAdapter.notifyDataSetChanged();
				} else {
					// Without an adapter yet, refreshListView binds one to the updated mData4Show.
					refreshListView();
				}
			} else {
				TabMainActivity.mInstance.handleResultInfo(mAct, result,
						tweetApi.getResponseCode());
			}
			super.onPostExecute(result);
		}
	}

	private class DeleteTweetTask extends AsyncTask<String, String, String> {
		WaitingDialog dlg;
		TweetApi tweetApi = new TweetApi();
		String remoteId = "";

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			dlg = new WaitingDialog(TabMainActivity.mInstance, "正在删除");
			dlg.showDlg();
		}

		@Override
		protected String doInBackground(String... params) {
			// Kept for onPostExecute, whose broadcast carries this id to the receivers.
			remoteId = params[0];
			return tweetApi.deleteTweet(remoteId);
		}

		@Override
		protected void onPostExecute(String result) {
			if (dlg != null) {
				dlg.closeDlg();
			}

			if (result.equals("success")) {
				// 发送广播，更新主界动态数据
				Intent intent = new Intent("TWEET_DELETE_SUCCESS");
				Bundle bundle = new Bundle();
				bundle.putString("tweetId", remoteId);
				intent.putExtras(bundle);
				// RefreshTweetRecevier handles this action by removing the row with this id.
				TabMainHomePageActivity.mInstance.sendBroadcast(intent);//事件驱动
				Toast.makeText(TabMainHomePageActivity.mInstance, "删除成功",
						Toast.LENGTH_LONG).show();
			} else {
				TabMainActivity.mInstance.handleResultInfo(
						TabMainActivity.mInstance, result,
						tweetApi.getResponseCode());
			}
			super.onPostExecute(result);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// 如果container为空，就证明它没有被附加在父类中
		if (container == null) {
			return null;
		}
		LinearLayout rootv = (LinearLayout) inflater.inflate(
				R.layout.act_tweet_content, container, false);
		mCountTv = (TextView) rootv.findViewById(R.id.act_tweet_content_new_count);
		mEmptyContentLL = (RelativeLayout) rootv
				.findViewById(R.id.act_fragment_content_ll);// 父layout
		mEmptyContentTv = (TextView) rootv
				.findViewById(R.id.act_fragment_content_tv);// 展示没有消息logo字样
		mProjectSpaceItemLv = (XListView) rootv
				.findViewById(R.id.tweetlist_mlv);// 内容listview
		// Needs mCountTv, so it runs after the view lookups.
		initCountTv();
		// Uses the mContext set in onCreate.
		mCacheUtil = new CacheUtil(mContext);
		mAct = (TabMainHomePageActivity) getActivity();
		// Each receiver is registered once per fragment instance on mContext, not on the view, so
		// it survives view recreation until onDestroy.
		if (mThumbnailRefreshRecevier == null) {
			IntentFilter filter = new IntentFilter("THUMBNAIL_FINISH");
			mThumbnailRefreshRecevier = new ThumbnailRefreshRecevier();
			mContext.registerReceiver(mThumbnailRefreshRecevier, filter);
		}
		if (mPhotoRefreshRecevier == null) {
			IntentFilter filter = new IntentFilter("PHOTO_REFURBISH_VIEW");
			mPhotoRefreshRecevier = new PhotoRefreshRecevier();
			mContext.registerReceiver(mPhotoRefreshRecevier, filter);
		}
		if (mRefreshTweetRecevier == null) {
			IntentFilter filter = new IntentFilter();
			filter.addAction("SEND_TWEET_SUCCESS");
			filter.addAction("TWEET_DELETE_SUCCESS");
			filter.addAction("TWEET_COLLECT_SUCCESS");
			filter.addAction("TWEET_PRAISE_SUCCESS");
			mRefreshTweetRecevier = new RefreshTweetRecevier();
			mContext.registerReceiver(mRefreshTweetRecevier, filter);
		}

		if (mToastNewTweetRecevier == null) {
			IntentFilter filter = new IntentFilter("REFRESH_UNREADNUM_RECEIVER");
			mToastNewTweetRecevier = new ToastNewTweetRecevier();
			mContext.registerReceiver(mToastNewTweetRecevier, filter);
		}

		// Load-more stays off until a result reports a next page.
		mProjectSpaceItemLv.setPullLoadEnable(false);
		mProjectSpaceItemLv.setPullRefreshEnable(true);
		mProjectSpaceItemLv.setXListViewListener(this);

		mResaveAi = new ActionItem();
		mResaveAi.setTitle("转发");
		mResaveAi.setBgResId(R.drawable.options_resave);
		mDelAi = new ActionItem();
		mDelAi.setTitle("删除");
		mDelAi.setBgResId(R.drawable.options_del);
		mCollectAi = new ActionItem();
		mCollectAi.setTitle("收藏");
		mCollectAi.setBgResId(R.drawable.options_collect);
		mCancelCollectAi = new ActionItem();
		mCancelCollectAi.setTitle("取消收藏");
		mCancelCollectAi.setBgResId(R.drawable.options_uncollect);
		// Rebinds the existing mData4Show, so rows loaded earlier reappear after the view is
		// recreated without a new request.
		refreshListView();

		return rootv;

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The host activity must be a TabMainHomePageActivity, or this cast throws.
		mContext = (TabMainHomePageActivity) this.getActivity();

	}

	@Override
	public void onDestroyView() { // 视图销毁时调用
		super.onDestroyView();
		// Makes the next resetView fetch the list again.
		mHaveLoaded = false;// 置为false
	}

	private void onLoad() {
		if (mProjectSpaceItemLv != null) {
			mProjectSpaceItemLv.stopRefresh();
			mProjectSpaceItemLv.stopLoadMore();
			mProjectSpaceItemLv.setRefreshTime(DateUtil.getCurrentDate());
		}
	}

	@Override
	public void onRefresh() {// 下拉刷新
		// Clearing the cursor makes the request start from the newest tweet.
		mOrderId = "";
		mRefreshType = 2;
		// Any flag other than "true" keeps mAllNoticeId unchanged outside circle "1".
		new GetTweetsTask().execute("fasle");
	}

	@Override
	public void onLoadMore() {// 上拉加载更多
		// mOrderId is kept, so the request continues after the last loaded tweet.
		mRefreshType = 1;
		new GetTweetsTask().execute("fasle");
	}

	/**
	 * 从网络中抓取缩略图
	 * */
	private void loadThumbnail(List<TweetBean> tweets) {
		List<PhotoBean> photos = new ArrayList<PhotoBean>();
		// Each tweet and its forwarded source are checked separately, so one row can add up to two
		// thumbnails.
		for (int i = 0; i < tweets.size(); i++) {
			TweetBean tweetBean = tweets.get(i);
			FileBean fileBean = new FileBean();
			String extType = tweetBean.getResFileExt();
			fileBean.setExtType(extType);
			int fileType = fileBean.getFileType();
			// A FileBean is built from the extension only, to let getFileType classify it.
			if (fileType == 1) {// 图片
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
				FileBean rootFileBean = new FileBean();
				String rootExtType = rootTweetBean.getResFileExt();
				rootFileBean.setExtType(rootExtType);
				int rootFileType = rootFileBean.getFileType();
				if (rootFileType == 1) {// 图片
					PhotoBean photoBean = new PhotoBean();
					photoBean.setPhotoType(2);
					photoBean.setPhotoId(rootTweetBean.getResFileId());
					photoBean.setKey(rootTweetBean.getResFileId());
					photoBean.setExtType(rootExtType);
					photoBean.setSize(rootFileBean.getSize());
					photoBean.setObj(rootFileBean.getLocalPath());
					photos.add(photoBean);
				}
			}
		}
		// No task is started when the page has no images; ThumbnailRefreshRecevier redraws the
		// list on THUMBNAIL_FINISH.
		if (photos.size() > 0) {
			DownLoadThumbnailTask downLoadThumbnailTask = new DownLoadThumbnailTask();
			downLoadThumbnailTask.setDownType(2);
			downLoadThumbnailTask.execute(photos);
		}
	}

	/**
	 * 初始化内容listview
	 * */
	private void refreshListView() {
		if (mProjectSpaceItemLv != null) {
			// A new adapter wraps the same mData4Show each time, and the click listeners are bound
			// again.
			mMainProjectSpaceAdapter = new TweetAdapter(getActivity(),
					mData4Show, 0);
			mProjectSpaceItemLv.setAdapter(mMainProjectSpaceAdapter);
			mProjectSpaceItemLv.setOnItemClickListener(onItemClick);
			mProjectSpaceItemLv.setOnItemLongClickListener(onItemLongClick);
		}
	}

	/**
	 * 加载头像的任务
	 * */
	private void loadPhoto(List<TweetBean> tweets) {
		if (tweets != null) {
			int size = tweets.size();
			List<PhotoBean> photos = new ArrayList<PhotoBean>();
			// Adds one avatar bean per tweet, so the download starts whenever the page is
			// non-empty.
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

	/**
	 * 回复信息
	 * 
	 * @param tweet
	 */
	private void replyMessage(TweetBean tweet) {
		Intent intent = new Intent(TabMainActivity.mInstance,
				SendTweetActivity.class);
		// is_first is false only when the tweet forwards a source that has content.
		if (tweet.getSourceTweetBean() != null
				&& tweet.getSourceTweetBean().getContent() != null) {
			intent.putExtra("is_first", false);
		} else {
			intent.putExtra("is_first", true);
		}
		// The pressed tweet is passed as the root of the new post, together with its circle.
		String getFsTweetId = tweet.getRemoteId();
		intent.putExtra("root_content", tweet.getContent());
		intent.putExtra("root_tweet_owner_name", tweet.getFromUserName());
		intent.putExtra("root_tweet_owner_account", tweet.getFromUserAccount());
		intent.putExtra("root_tweet_id", getFsTweetId);
		intent.putExtra("circle_id", tweet.getCircleId());
		intent.putExtra("is_reply", true);
		intent.putExtra("circle_name", tweet.getCircleName());
		intent.putExtra("type", 0);
		startActivity(intent);
	}

	/**
	 * 
	 * 动态刷新广播接收器
	 */
	public class RefreshTweetRecevier extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// mOrderId is cleared for every send broadcast, but only type 0 starts a reload.
			if (intent.getAction().equals("SEND_TWEET_SUCCESS")) {
				mOrderId = "";

				int type = intent.getIntExtra("type", 0);
				if (type == 0) {
					// A missing is_send counts as true: a pull-style refresh flagged "true" so
					// mAllNoticeId moves. Otherwise a full reload with the dialog runs.
					if (intent.getBooleanExtra("is_send", true)) {
						mRefreshType = 2;
						new GetTweetsTask().execute("true");
					} else {
						mRefreshType = 0;
						new GetTweetsTask().execute("fasle");
					}
				}
			} else if (intent.getAction().equals("TWEET_DELETE_SUCCESS")) {
				String tweetId = intent.getStringExtra("tweetId");
				CommonUtils.log("i", "deletetweetId===>", tweetId);
				// Removes only the first row whose remote id matches; rows must have a non-null
				// remote id for equals.
				for (int i = 0; i < mData4Show.size(); i++) {
					if (mData4Show.get(i) != null
							&& mData4Show.get(i).getRemoteId().equals(tweetId)) {
						mData4Show.remove(i);
						break;
					}
				}
				if (mMainProjectSpaceAdapter != null) {
					mMainProjectSpaceAdapter.notifyDataSetChanged();
				} else {
					refreshListView();
				}
			} else if (intent.getAction().equals("TWEET_COLLECT_SUCCESS")) {
				String tweetId = intent.getStringExtra("tweetId");
				boolean isCollect = intent.getBooleanExtra("is_collect", false);
				CommonUtils.log("i", "collect tweet Id===>", tweetId);
				// Sets the favorite flag on the first matching row to the broadcast value,
				// defaulting to false when is_collect is missing.
				for (int i = 0; i < mData4Show.size(); i++) {
					if (mData4Show.get(i) != null
							&& mData4Show.get(i).getRemoteId().equals(tweetId)) {
						if (isCollect) {// 收藏
							mData4Show.get(i).setFavorite(true);
						} else {
							mData4Show.get(i).setFavorite(false);
						}
						break;
					}
				}
				mMainProjectSpaceAdapter.notifyDataSetChanged();
			} else if (intent.getAction().equals("CLEAR_TWEET_SUCCESS")) {
				try {
					if (mData4Hm != null) {
						mData4Hm.clear();
					}
					if (mData4Show != null) {
						mData4Show.clear();
					}
					if (mMainProjectSpaceAdapter != null) {
						mMainProjectSpaceAdapter.notifyDataSetChanged();
					}
				} catch (Exception e) {

				}

			} else if (intent.getAction().equals("TWEET_PRAISE_SUCCESS")) {
				String tweetId = intent.getStringExtra("tweetId");
				int praiseNum = intent.getIntExtra("praise_num", 0);
				CommonUtils.log("i", "praise tweet Id===>", tweetId);
				// Copies the broadcast praise count, defaulting to 0, into the first matching row.
				for (int i = 0; i < mData4Show.size(); i++) {
					if (mData4Show.get(i) != null
							&& mData4Show.get(i).getRemoteId().equals(tweetId)) {
						mData4Show.get(i).setPraiseNum(praiseNum);
						break;
					}
				}
				mMainProjectSpaceAdapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * 头像刷新接收器
	 * */
	public class PhotoRefreshRecevier extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Avatar downloads finish outside this class, so the adapter is redrawn to pick them
			// up.
			if (mMainProjectSpaceAdapter != null) {
				mMainProjectSpaceAdapter.notifyDataSetChanged();
			} else {
				refreshListView();
			}
		}
	}

	/**
	 * 缩略图下载完成刷新接收器
	 * */
	public class ThumbnailRefreshRecevier extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (mMainProjectSpaceAdapter != null) {
				mMainProjectSpaceAdapter.notifyDataSetChanged();
			} else {
				refreshListView();
			}
		}
	}

	/**
	 * 引导用户下拉刷新的接收器
	 * */
	public class ToastNewTweetRecevier extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String circleId = intent.getStringExtra("circle_id");
			// Shown when the broadcast's circle matches the current one, or when the current
			// circle is "1" whatever the broadcast says.
			if (TabMainInfoActivity.mCircleId.equals(circleId)
					|| TabMainInfoActivity.mCircleId.equals("1")) {
				// Reads the same slot as initCountTv. For example, 3 gives "有3条新公告,下拉刷新", and 0
				// hides the prompt.
				int count = TabMainInfoActivity.mUnreadNum[1];
				if (count > 0) {
					mCountTv.setText("有" + count + "条新公告,下拉刷新");
					mCountTv.setVisibility(View.VISIBLE);
				} else {
					mCountTv.setVisibility(View.GONE);
				}
			}
		}
	}

	/**
	 * 重新设置视图，未加载过时加载数据，否则刷新列表
	 * */
	public void resetView(Context context) {
		try {
			// Fallbacks for a call made before onCreate or onCreateView have run.
			if (mContext == null) {
				mContext = AppContextData.getInstance().getContext();
			}
			if (mCacheUtil == null) {
				mCacheUtil = new CacheUtil(AppContextData.getInstance()
						.getContext());
			}
			// The first call runs a full reload with the dialog; later calls only rebind the
			// adapter until mHaveLoaded is reset.
			if (mHaveLoaded == false) {// 如果没有加载过--页面是fragment，每次切换到其他页面都会调用oncreateview，为防止重复加载，所以要加上这个判断
				mRefreshType = 0;
				mOrderId = "";
				new GetTweetsTask().execute("fasle");
				mHaveLoaded = true;
			} else {// 防止消息不同步，可以重新加载例如数据
				CommonUtils.log("i", "===>", "oncreateView==>notice");
				refreshListView();
			}
		} catch (Exception e) {
			// Failures are printed and swallowed, so the caller never sees them.
			e.printStackTrace();
		}

	}

	@Override
	public void onDestroy() {// 释放资源
		if (mPhotoRefreshRecevier != null) {
			// Unregisters from the same mContext used in onCreateView; mCacheUtil below must
			// already exist from onCreateView or resetView.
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

		// Unless the last request was a load-more, the cache is written from the json of the last
		// getTweets result held by tweetApi, under the same circle id "1" rule as a reload.
		if (TabMainInfoActivity.mCircleId.equals("1")) {
			if (mRefreshType != 1) {
				mCacheUtil.saveTopCach(tweetApi.getResultJson(), 1);
			}
		} else {
			mCacheUtil.removeTopCach(1);
		}
		// Lets a new view start from a fresh load.
		mHaveLoaded = false;

		super.onDestroy();
	}

	/**
	 * 初次设置新公告提示数
	 * */
	private void initCountTv() {
		// Outside circle "1" the prompt keeps its layout visibility until a matching broadcast
		// arrives.
		if (TabMainInfoActivity.mCircleId.equals("1")) {
			int count = TabMainInfoActivity.mUnreadNum[1];
			if (count > 0) {
				mCountTv.setText("有" + count + "条新公告,下拉刷新");
				mCountTv.setVisibility(View.VISIBLE);
			} else {
				mCountTv.setVisibility(View.GONE);
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
	}
}
