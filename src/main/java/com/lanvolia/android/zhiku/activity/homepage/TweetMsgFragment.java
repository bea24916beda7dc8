/*
 * Shows the tweets of the currently selected circle in a pull-to-refresh XListView, loads pages
 * through a shared TweetApi on a background task, and keeps the list in step with broadcasts from
 * other screens. GetTweetsTask is the one path that fills mData4Show: the refresh mode set just
 * before it runs decides whether the result replaces the list or is appended, and mOrderId carries
 * the last loaded id as the paging cursor. Row clicks open a detail screen, and long presses offer
 * forward, favorite and delete actions whose tasks broadcast their outcome back to this fragment's
 * receivers. After each page, image downloads are started and their completion broadcasts trigger
 * redraws. onDestroy unregisters the receivers, caches or drops the first page for circle "1", and
 * resets the selected circle.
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
import com.lanvolia.android.zhiku.ConstData;
import com.lanvolia.android.zhiku.R;
import com.lanvolia.android.zhiku.activity.TabMainActivity;
import com.lanvolia.android.zhiku.activity.index.TabMainInfoActivity;
import com.lanvolia.android.zhiku.activity.sendtweet.SendTweetActivity;
import com.lanvolia.android.zhiku.api.TweetApi;
import com.lanvolia.android.zhiku.dialog.WaitingDialog;
import com.lanvolia.android.zhiku.json.MessageBoxJson;
import com.lanvolia.android.zhiku.model.CustomInfoBean;
import com.lanvolia.android.zhiku.model.FileBean;
import com.lanvolia.android.zhiku.model.IndexItemBean;
import com.lanvolia.android.zhiku.model.PhotoBean;
import com.lanvolia.android.zhiku.model.TweetBean;
import com.lanvolia.android.zhiku.threads.DownLoadThumbnailTask;
import com.lanvolia.android.zhiku.threads.ZKDownLoadPhotoTask;
import com.lanvolia.android.zhiku.utils.CommonUtils;
import com.lanvolia.android.zhiku.utils.DateUtil;
import com.lanvolia.android.zhiku.utils.JsonParse;
import com.lanvolia.android.zhiku.utils.UserUtil;
import com.lanvolia.android.zhiku.view.ActionItem;
import com.lanvolia.android.zhiku.view.QuickAction;
import com.lanvolia.android.zhiku.view.XListView;
import com.lanvolia.android.zhiku.view.emoticon.EmoticonTextView;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class TweetMsgFragment extends Fragment implements XListView.IXListViewListener 
{
	private Context mContext;
	private RelativeLayout mEmptyContentLL;// 信息内容列表为空入口
	private TextView mEmptyContentTv;
	
	/**
	 * Backing list for the adapter, in display order; the adapter is built over this same list
	 * object, so changes show after notifyDataSetChanged.
	 */
	private List<TweetBean> mData4Show = new ArrayList<TweetBean>();
	/**
	 * Index of the tweets by remote id, used while merging a page so that a tweet already shown is
	 * not added a second time.
	 */
	private HashMap<String, TweetBean> mData4Hm = new HashMap<String, TweetBean>();
	
	private XListView mProjectSpaceItemLv;// 信息内容列表
	private TweetAdapter mMainProjectSpaceAdapter;
	private TabMainHomePageActivity mAct;
	/**
	 * Paging cursor passed to getTweets: the remote id of the last tweet of the latest page, or
	 * empty to fetch from the newest tweet.
	 */
	private String mOrderId = "";	
	/**
	 * Holds one of the REFRESH_ constants below and must be set before a GetTweetsTask is created,
	 * because the task copies it at construction.
	 */
	private int mRefreshType = 0;// 刷新数据类型
	private static final int REFRESH_DEFAULT = 0;
	private static final int REFRESH_MORE = 1;
	private static final int REFRESH_PULL = 2;

	private PhotoRefreshRecevier mPhotoRefreshRecevier = null;
	private ThumbnailRefreshRecevier mThumbnailRefreshRecevier = null;
	private RefreshTweetRecevier mRefreshTweetRecevier = null;
	private ToastNewTweetRecevier mToastNewTweetRecevier = null;
	
	/**
	 * Shared by every GetTweetsTask and read again in onCreateView and onDestroy for its paging
	 * flag and last JSON result.
	 */
	private TweetApi tweetApi = new TweetApi();
	private UserUtil userUtils = new UserUtil();
	/**
	 * Survives view re-creation while the fragment instance lives, so returning to the tab reuses
	 * mData4Show instead of fetching again; onDestroy resets it.
	 */
	private Boolean mHaveLoaded = false;
	private TextView mCountTv = null;
	
	private CacheUtil mCacheUtil = null;
	private QuickAction qa = null;// 长按弹出项
	private ActionItem mResaveAi, mDelAi, mCollectAi, mCancelCollectAi;// 转发/回复//删除//收藏/取消收藏
	
	/**
	 * Remote id of the newest tweet in the "1" circle, written into the ids cache together with
	 * the first shown id.
	 */
	private String mAllMsgId = "";
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState)
	{
		// Returns no view when there is no container to attach to.
		View mContentView = null;
		if (container == null)
		{
			return null;
		}
		mContentView = (LinearLayout) inflater.inflate(
				R.layout.act_tweet_content, container, false);
		
		mCountTv = (TextView)mContentView.findViewById(R.id.act_tweet_content_new_count);
		mEmptyContentLL = (RelativeLayout) mContentView.findViewById(
				R.id.act_fragment_content_ll);
		mEmptyContentTv = (TextView) mContentView.findViewById(
				R.id.act_fragment_content_tv);

		// mContext is already set here because the fragment's onCreate runs before onCreateView.
		mCacheUtil = new CacheUtil(mContext);
		mAct = (TabMainHomePageActivity) getActivity();

		// Each receiver is registered on TabMainActivity.mInstance only while its field is still
		// null, so a view re-creation does not register it twice; onDestroy unregisters them.
		if (mThumbnailRefreshRecevier == null) {
			IntentFilter filter = new IntentFilter(
					"THUMBNAIL_FINISH");
			mThumbnailRefreshRecevier = new ThumbnailRefreshRecevier();
			TabMainActivity.mInstance.registerReceiver(
					mThumbnailRefreshRecevier, filter);
		}

		if (mPhotoRefreshRecevier == null) {
			IntentFilter filter = new IntentFilter(
					"PHOTO_REFURBISH_VIEW");
			mPhotoRefreshRecevier = new PhotoRefreshRecevier();
			TabMainActivity.mInstance.registerReceiver(mPhotoRefreshRecevier,
					filter);
		}
		
		if ( mRefreshTweetRecevier == null )
		{
			IntentFilter filter = new IntentFilter();
			filter.addAction( "SEND_TWEET_SUCCESS" );   //发送成功后的广播监听;
			filter.addAction( "TWEET_DELETE_SUCCESS" ); //删除操作后广播监听;
			filter.addAction( "TWEET_COLLECT_SUCCESS" ); //收藏操作后广播监听;
			filter.addAction( "TWEET_PRAISE_SUCCESS" ); //赞成功;
			filter.addAction( "CIRCLE_REFRESH" ); //刷新;
			mRefreshTweetRecevier = new RefreshTweetRecevier();   //重新获取数据的广播接收器;
			TabMainActivity.mInstance.registerReceiver( mRefreshTweetRecevier,filter );
		}
		
		if ( mToastNewTweetRecevier == null )
		{
			IntentFilter filter = new IntentFilter( "REFRESH_UNREADNUM_RECEIVER" );
			mToastNewTweetRecevier = new ToastNewTweetRecevier();   //新数据提示的广播接收器;
			TabMainActivity.mInstance.registerReceiver( mToastNewTweetRecevier,filter );
		}

		
		mProjectSpaceItemLv = (XListView) mContentView.findViewById(R.id.tweetlist_mlv);
		// Load-more stays off until a fetched page reports that another page exists.
		mProjectSpaceItemLv.setPullLoadEnable(false); // 加载更多
		mProjectSpaceItemLv.setPullRefreshEnable(true); // 刷新
		mProjectSpaceItemLv.setXListViewListener(this);
		
		// First creation shows an empty list and starts the initial fetch with the waiting dialog,
		// since mRefreshType is still REFRESH_DEFAULT here.
		if ( ! mHaveLoaded )
		{
			refreshListView();
			new GetTweetsTask().execute( "false" ); // false:表示不是发布的信息;true:表示发布的信息
			mHaveLoaded = true;
		}
		else
		{
			CommonUtils.log("i", "===>", "oncreateView==>msg");
			// Already loaded: a new adapter is bound to the retained data and load-more is
			// restored from the API's last paging state without a network call.
			refreshListView();
			mProjectSpaceItemLv.setPullLoadEnable( tweetApi.hasNextPage() );
		}
		
		// 初始化条目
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
		
		return mContentView;
	}
	
	@Override
	public void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );
		// Kept as a Context and passed to CacheUtil, the waiting dialogs and the toasts.
		mContext=(TabMainHomePageActivity) getActivity();
	}
	
	@Override
	public void onDestroyView()
	{
		super.onDestroyView();
	}

	/**
	 * Shows the unread banner only when the "1" circle is selected, taking the count from the
	 * first slot of the shared unread array; any count of zero or less hides it.
	 */
	private void initCountTv()
	{
		int count = 0;
		if ( TabMainInfoActivity.mCircleId.equals("1") )
		{
			count = TabMainInfoActivity.mUnreadNum[0];
		}
		
		if ( count > 0 )
		{
			mCountTv.setText("有" + count + "条新信息,下拉刷新");
			mCountTv.setVisibility(View.VISIBLE);
		}
		else
		{
			mCountTv.setVisibility(View.GONE);
		}
	}
	
	//this method is to do something when the list loads completely
	private void onLoad() 
	{
		// Ends whichever header or footer animation is running, since this runs after every fetch
		// whatever started it.
		mProjectSpaceItemLv.stopRefresh();
		mProjectSpaceItemLv.stopLoadMore();
		mProjectSpaceItemLv.setRefreshTime(DateUtil.getCurrentDate());
	}

	/**
	 * 下拉刷新
	 */
	@Override
	public void onRefresh() 
	{
		// Clearing the cursor makes the request start at the newest tweet, and REFRESH_PULL makes
		// the result replace the list without a waiting dialog. Any flag other than "true" counts
		// as not following a send.
		mOrderId = "";
		mRefreshType = REFRESH_PULL;
		new GetTweetsTask().execute( "fasle" );
	}

	/**
	 * 上拉加载更多
	 */
	@Override
	public void onLoadMore() 
	{
		// mOrderId is left as the last loaded id so the next page continues after it, and the
		// result is appended.
		mRefreshType = REFRESH_MORE;
		new GetTweetsTask().execute( "fasle" );
	}

	@Override
	public void onResume() 
	{
		super.onResume();
	}
	
	/**
	 * 子线程加载缩略图
	 * 
	 * @param lists
	 */
	private void loadThumbnail(List<TweetBean> lists) 
	{
		// Works on a copy so the loop is not affected by later changes to the passed list.
		List<TweetBean> list = new ArrayList<TweetBean>();
		list.addAll(lists);

		List<PhotoBean> photos = new ArrayList<PhotoBean>();
		for (TweetBean tweetBean : list) 
		{
			FileBean fileBean = new FileBean();
			String extType = tweetBean.getResFileExt();
			fileBean.setExtType(extType);
			// The file type is derived from the extension alone; only type 1 queues a download,
			// other types are skipped.
			int fileType = fileBean.getFileType();
			if (fileType == 0) 
			{

			} 
			else if (fileType == 1) 
			{ // 加载Photo
				PhotoBean photoBean = new PhotoBean();
				// Queued with photo type 2 and both id and key set to the attachment's file id, so
				// the thumbnail task can match the result to the row.
				photoBean.setPhotoType(2);
				photoBean.setPhotoId(tweetBean.getResFileId());
				photoBean.setKey(tweetBean.getResFileId());
				photoBean.setExtType(extType);
				photoBean.setSize(fileBean.getSize());
				photoBean.setObj(fileBean.getLocalPath());
				photos.add(photoBean);
				CommonUtils.log("i", "======>loadThumbnail","loadThumbnail==============");
			}

			// A forwarded tweet's source tweet may carry its own attachment, which is queued the
			// same way.
			TweetBean rootTweetBean = tweetBean.getSourceTweetBean();
			if (rootTweetBean != null) 
			{
				fileBean = new FileBean();
				extType = rootTweetBean.getResFileExt();
				fileBean.setExtType(extType);
				fileType = fileBean.getFileType();
				if (fileType == 0) 
				{

				} 
				else if (fileType == 1) 
				{ // 加载Photo
					PhotoBean photoBean = new PhotoBean();
					photoBean.setPhotoType(2);
					photoBean.setPhotoId(rootTweetBean.getResFileId());
					photoBean.setKey(rootTweetBean.getResFileId());
					photoBean.setExtType(extType);
					photoBean.setSize(fileBean.getSize());
					photoBean.setObj(fileBean.getLocalPath());
					photos.add(photoBean);
				}
			}
		}
		// No task is started when the page has no image attachments.
		if ( photos.size() > 0 )
		{
			DownLoadThumbnailTask downLoadThumbnailTask = new DownLoadThumbnailTask();
			downLoadThumbnailTask.setDownType( 2 );
			downLoadThumbnailTask.execute( photos );
		}
	}

	/**
	 * 子线程加载原图
	 * 
	 * @param tweetList
	 */
	private void loadPhoto(List<TweetBean> tweetList) 
	{
		// Queues the photo bean of every tweet in the page, one per tweet, for download with photo
		// type 1.
		if( tweetList == null ){
			return;
		}
		List<TweetBean> tweets = new ArrayList<TweetBean>();
		tweets.addAll(tweetList);

		int size = tweets.size();

		List<PhotoBean> photos = new ArrayList<PhotoBean>();
		for (int i = 0; i < size; i++) 
		{
			TweetBean tweetBean = (TweetBean) tweets.get(i);
			photos.add(tweetBean.getPhotoBean());
		}

		if (photos.size() > 0) 
		{
			ZKDownLoadPhotoTask downLoadPhotoTask = new ZKDownLoadPhotoTask();
			downLoadPhotoTask.setPhotoType( 1 );
			downLoadPhotoTask.execute(photos);
		}
	}

	/**
	 * 信息的转发/回复
	 * 
	 * @param tweet
	 */
	private void replyMessage(TweetBean tweet) 
	{
		Intent intent = new Intent(TabMainActivity.mInstance,
				SendTweetActivity.class);
		// The reply is marked as a root message when there is no source tweet or the source has no
		// content.
		if (tweet.getSourceTweetBean() == null
				|| tweet.getSourceTweetBean().getContent() == null) 
		{
			intent.putExtra("is_first", true); // 是否是根消息
		} 
		else 
		{
			intent.putExtra("is_first", false); // 是否是根消息
		}
		String getFsTweetId = tweet.getRemoteId();
		intent.putExtra("root_content", tweet.getContent()); // content
		intent.putExtra("root_tweet_owner_name", tweet.getFromUserName()); // name
		intent.putExtra("root_tweet_owner_account", tweet.getFromUserAccount()); // acc
		intent.putExtra("root_tweet_id", getFsTweetId);
		intent.putExtra("circle_id", tweet.getCircleId());
		intent.putExtra("is_reply", true);
		intent.putExtra("circle_name", tweet.getCircleName());
		// The tweet's own id, text, author and circle are passed as the root of the forward/reply
		// being composed.
		intent.putExtra("type", 0);

		startActivity(intent);
	}

	private void refreshListView() 
	{
		// A new adapter is created over the same mData4Show list each time, so the rebuilt view
		// shows data already loaded.
		mMainProjectSpaceAdapter = new TweetAdapter(getActivity(), mData4Show, 0);
		mProjectSpaceItemLv.setAdapter(mMainProjectSpaceAdapter);
		mProjectSpaceItemLv.setOnItemClickListener(onItemClick);
		mProjectSpaceItemLv.setOnItemLongClickListener(onItemLongClick);
	}

	@Override
	public void onDestroy()
	{
		// Clears both collections together so the duplicate index never refers to tweets no longer
		// shown.
		if( mData4Hm != null )
		{
			mData4Hm.clear();
		}
		if( mData4Show != null )
		{
			mData4Show.clear();
		}
		//信息图片下载完成，刷新UI
		if ( mPhotoRefreshRecevier != null ) 
		{
			TabMainActivity.mInstance.unregisterReceiver(mPhotoRefreshRecevier);
		}
		//信息缩略图下载完成，刷新UI
		if ( mThumbnailRefreshRecevier != null )
		{
			TabMainActivity.mInstance.unregisterReceiver( mThumbnailRefreshRecevier );
		}
		//信息发、删、收藏、赞操作广播监听
		if ( mRefreshTweetRecevier != null )
		{
			TabMainActivity.mInstance.unregisterReceiver( mRefreshTweetRecevier );
		}
		if ( mToastNewTweetRecevier != null )
		{
			TabMainActivity.mInstance.unregisterReceiver( mToastNewTweetRecevier );
		}
		
		// For circle "1" the last result JSON is cached as the top page unless the last fetch was
		// a load-more; any other circle drops that cache.
		if ( TabMainInfoActivity.mCircleId.equals( "1" ) )
		{
			if ( mRefreshType != REFRESH_MORE )
			{
				mCacheUtil.saveTopCach(tweetApi.getResultJson(), 0);
			}
		}
		else
		{
			mCacheUtil.removeTopCach(0);
		}
		
		mHaveLoaded = false;
		//再次进入信息,从全部信息显示;
		TabMainInfoActivity.mCircleId = "1";
		
		super.onDestroy();
	}
	
	//list item 点击监听
	private AdapterView.OnItemClickListener onItemClick = new AdapterView.OnItemClickListener() 
	{
		@Override
		public void onItemClick( AdapterView<?> parent, View view, int position, long id ) 
		{
			// The adapter row index is the list position minus one; position 1 maps to mData4Show
			// index 0.
			TweetBean tweetBean = mData4Show.get(position - 1);
			
			if ( tweetBean != null )
			{
				Bundle bundle = new Bundle();
				//data which from selected tweet bean.
				bundle.putInt( "tweet_owner_id", tweetBean.getFromUserId() );
				bundle.putString( "tweet_owner_name", tweetBean.getFromUserName() );
				bundle.putString( "tweet_owner_account", tweetBean.getFromUserAccount() );
				bundle.putBoolean( "is_friend", tweetBean.isFromUserIsFriend() );
				bundle.putInt( "from_client", tweetBean.getClientType() );
				bundle.putString( "sign", tweetBean.getFromUserSign() );
				bundle.putString( "tweet_id", tweetBean.getRemoteId() ); //tweet id
				
				bundle.putString( "content", tweetBean.getContent() );  //tweet content;
				bundle.putString( "circle_name", tweetBean.getCircleName() );
				bundle.putString( "circle_id", tweetBean.getCircleId() );
				bundle.putString( "time", tweetBean.getTime() );
				// tweet_fs_count starts as this tweet's count and is overwritten by the source
				// tweet's count when a source tweet exists.
				bundle.putInt( "tweet_fs_count", tweetBean.getAccCount() );
				
				JsonParse jsonParse = new JsonParse();
				TweetBean rootTweetBean = tweetBean.getSourceTweetBean();
				if( rootTweetBean != null )
				{
					// Source tweet fields are added only for forwarded tweets, with the @-user
					// list serialized to JSON by JsonParse.
					bundle.putString( "root_time", "" + rootTweetBean.getTime() );
					bundle.putInt("tweet_fs_count", rootTweetBean.getAccCount() );
					bundle.putString( "root_content", rootTweetBean.getContent() );
					bundle.putString( "root_tweet_owner_account", rootTweetBean.getFromUserAccount() );
					bundle.putString( "root_tweet_owner_name", rootTweetBean.getFromUserName() );
					String atUserRootStr = jsonParse.generateAtUserJson( rootTweetBean.getAtUserList() );
					bundle.putString("at_user_list_root", atUserRootStr );
					bundle.putBoolean("root_is_delete", rootTweetBean.isDelete() );
					bundle.putString("get_fs_tweet_id", rootTweetBean.getRemoteId() );
				}
				bundle.putInt( "title_type", 0 );   //信息标题栏显示类型
				bundle.putInt("type", 0 );    //TweetInfo Activity 显示的类型
				bundle.putInt( "resave_num" , tweetBean.getRestoreNum() );
				bundle.putInt( "praise_num", tweetBean.getPraiseNum() );
				bundle.putBoolean( "is_favorite", tweetBean.isFavorite() );
				bundle.putBoolean( "is_delete",tweetBean.isDelete() );
				
				String atUserStr = jsonParse.generateAtUserJson( tweetBean.getAtUserList() );
				bundle.putString("at_user_list", atUserStr);
				
				Intent intent = new Intent( TabMainActivity.mInstance, TweetInfoActivity.class );
				intent.putExtras( bundle );
				TabMainActivity.mInstance.startActivity( intent );
				
			}
		}
	};
	
	//list item 长按监听
	private AdapterView.OnItemLongClickListener onItemLongClick = new AdapterView.OnItemLongClickListener() 
	{
		@Override
		public boolean onItemLongClick( AdapterView<?> parent, View view, final int position, long id ) 
		{
			// Same one-row offset as the click listener; pos is also passed to the favorite task.
			final int pos = position - 1;
			final TweetBean tweetBean = mData4Show.get(pos);
			if ( tweetBean != null )
			{
				try
				{
					// Anchors the popup to the text view of the row, and falls back to the whole
					// row view if that lookup or cast throws.
					EmoticonTextView contentTv = (EmoticonTextView)view.findViewById( R.id.act_tweet_list_item_content_tv );
					qa = new QuickAction( contentTv, true );
				}
				catch ( Exception e )
				{
					qa = new QuickAction( view, true );
				}
				
				// 转发/回复
				mResaveAi.setOnClickListener(new View.OnClickListener() 
				{
					@Override
					public void onClick(View v) 
					{
						replyMessage(tweetBean);
						qa.dismiss();
					}
				});

				qa.addActionItem(mResaveAi);

				// 收藏/取消收藏
				if ( ! tweetBean.isFavorite() ) 
				{
					mCollectAi.setOnClickListener(new View.OnClickListener() 
					{
						@Override
						public void onClick(View v) 
						{
							new CollectionAsyncTask( tweetBean ).execute(pos + "");
							qa.dismiss();
						}
					});

					qa.addActionItem(mCollectAi);
				} 
				else 
				{
					mCancelCollectAi.setOnClickListener(new View.OnClickListener() 
					{
						@Override
						public void onClick(View v)
						{
							new CollectionAsyncTask( tweetBean ).execute(pos + "");
							qa.dismiss();
						}
					});
					qa.addActionItem(mCancelCollectAi);
				}
				
				// 删除条目
				if ( tweetBean.getFromUserId() == AppContextData.getInstance().getUserBeanInstance().getRemoteId() ) // 自己
				{
					mDelAi.setOnClickListener(new View.OnClickListener() 
					{
						@Override
						public void onClick(View arg0)
						{
							new DeleteTweetTask().execute( tweetBean.getRemoteId() );
							qa.dismiss();
						}
					});
					qa.addActionItem(mDelAi); 
				}
				qa.show(1);
			}

			// Returning true consumes the long press, so the item click does not also fire.
			return true;
		}
	};
	
	private class GetTweetsTask extends AsyncTask<String, String, String> 
	{
		WaitingDialog dlg = null;
		String isSendFlag = "false"; // 是否是发布的信息;
		/**
		 * Copied when the task is created, so onPostExecute branches on the mode in force at
		 * creation even if mRefreshType changes meanwhile; onPreExecute still reads the field.
		 */
		private final int mTaskRefreshType = mRefreshType;
		@Override
		protected void onPreExecute() 
		{
			super.onPreExecute();
			// The blocking dialog appears only for a default load; pull and load-more rely on the
			// list's own indicator.
			if ( mRefreshType == REFRESH_DEFAULT )
			{
				dlg = new WaitingDialog(getActivity(), "正在加载");
				dlg.showDlg();
			}
			
		}

		@Override
		protected String doInBackground( String... params ) 
		{
			// "true" marks a fetch following the user's own send; any other value counts as false.
			isSendFlag = params[0];
			return tweetApi.getTweets( 0, TabMainInfoActivity.mCircleId, mOrderId, "" );
		}

		@Override
		protected void onPostExecute(String result) 
		{
			if ( dlg != null ) 
			{
				dlg.closeDlg();
			}
			
			onLoad();
			// On any result other than "success" the list is left untouched and the result and
			// response code go to handleResultInfo.
			if ( result.equals( "success" ) ) 
			{
				List<TweetBean> beans = tweetApi.getTweets();
				switch ( mTaskRefreshType )
				{
					// This case has no break, so a default load continues into the REFRESH_PULL
					// branch and also replaces the whole list.
					case REFRESH_DEFAULT:{
						mCountTv.setVisibility(View.GONE);
					}
					case REFRESH_PULL:{
						mCountTv.setVisibility(View.GONE);
						mData4Hm.clear();
						mData4Show.clear();
						
						// An empty first page shows the empty-state prompt in place of the list.
						if ( beans.size() > 0 )
						{
							mEmptyContentLL.setVisibility(View.GONE);
						}
						else
						{
							mEmptyContentLL.setVisibility(View.VISIBLE);
							mEmptyContentTv.setText("该组织或群组下还没有任何的信息，请点击‘我要说’，做第一个发布的人吧" );
						}
						
						int size = beans.size();
						if ( size > 0 )
						{
							for (int i = 0; i < size; i++) 
							{
								TweetBean tweetBean = (TweetBean) beans.get(i);
								String remoteId = tweetBean.getRemoteId();
								// Tweets whose remote id is already in mData4Hm are skipped, so a
								// repeated id in one page is shown once.
								if (!mData4Hm.containsKey(remoteId)) 
								{
									mData4Show.add(tweetBean);
									mData4Hm.put(remoteId, tweetBean);
								}
							}
	
							// Example: a page of ids ending in "t20" sets the cursor to "t20", and
							// the next load-more asks for tweets after it.
							mOrderId = beans.get(size - 1).getRemoteId();
							
							if ( TabMainInfoActivity.mCircleId.equals( "1" ) )
							{
								// For circle "1" the result JSON is cached as the top page, and
								// the newest id becomes mAllMsgId.
								mCacheUtil.saveTopCach( tweetApi.getResultJson(), 0 );
								mAllMsgId = mData4Show.get(0).getRemoteId();
								
								String lastTweetId = userUtils.getLastTweetIdTmp();
								// When the newest id differs from the stored last id, that id is
								// stored and a home index item for the newest tweet is broadcast
								// with its time, a new count of zero and URL-encoded content.
								if ( lastTweetId != null && ! lastTweetId.equals( mAllMsgId ) )
								{
									CommonUtils.log("i", "----------------------->>>>>", "lastTweetId!=null && !lastTweetId.equals(mAllMsgId)");
									userUtils.saveLastTweetTmpInfo( mAllMsgId );
									
									CustomInfoBean customInfo = AppContextData.getInstance().getCustomInfoBeanInstance();
									TweetBean tweet = mData4Show.get( 0 );
									IndexItemBean item = new IndexItemBean();
									item.setCreateTime( tweet.getTime() );
									item.setItemType( ConstData.TYPE_INDEX_WEIBO );
									item.setNewCount( 0 );
									item.setTitle( customInfo.getTweetMsgName() );
									item.setContent( URLEncoder.encode( tweet.getContent() ) );

									MessageBoxJson json = new MessageBoxJson();
									String jsonStr = json.generateItemStr(item);

									Intent intent = new Intent(
											"BROADCAST_INDEX_ADD_RESULT");
									intent.putExtra( "item_json", jsonStr );
									AppContextData.getInstance().sendBroadcast(intent);
								}
							}
							else
							{
								// In another circle mAllMsgId is moved to this circle's newest id
								// only after the user's own send, and the top-page cache is
								// dropped.
								if ( isSendFlag.equals( "true" ) )
								{
									mAllMsgId = mData4Show.get(0).getRemoteId();
								}								
								mCacheUtil.removeTopCach(0);
							}
							// Stores both ids as one comma-joined string; with mAllMsgId "a" and
							// newest shown id "b" it saves "a,b".
							mCacheUtil.saveIdsCach(mAllMsgId + "," + mData4Show.get(0).getRemoteId(), 0);
						}
						else
						{
							mCacheUtil.removeTopCach(0);
						}
						
						// Sent after every successful default or pull refresh, including an empty
						// one.
						Intent intentBroadcast = new Intent("ACCEPT_ALARM_RECEIVER");
						TabMainActivity.mInstance.sendBroadcast(intentBroadcast);
						break;
					}
					case REFRESH_MORE:
					{
						// Load-more appends new tweets after the current ones and moves the
						// cursor, but leaves the caches and the empty-state view alone.
						int size = beans.size();
						if ( size > 0 )
						{
							for (int i = 0; i < size; i++) 
							{
								TweetBean tweetBean = (TweetBean) beans.get(i);
								String remoteId = tweetBean.getRemoteId();
								if ( ! mData4Hm.containsKey(remoteId) ) 
								{
									mData4Show.add(tweetBean);
									mData4Hm.put(remoteId, tweetBean);
								}
							}
	
							mOrderId = beans.get(size - 1).getRemoteId();
						}
						break;
					}
				}
				
				// Load-more is enabled for any refresh mode only while the API says another page
				// exists.
				if( tweetApi.hasNextPage() )
				{
					mProjectSpaceItemLv.setPullLoadEnable(true);
				}
				else
				{
					mProjectSpaceItemLv.setPullLoadEnable(false);
				}
	
				// Image downloads cover only the tweets of this page, and their receivers redraw
				// the list as files arrive.
				loadThumbnail(beans); // 加载缩略图
				loadPhoto(beans); // 加载大图
				mMainProjectSpaceAdapter.notifyDataSetChanged();
			} 
			else 
			{
				TabMainActivity.mInstance.handleResultInfo( mAct, result, tweetApi.getResponseCode() );
			}

			super.onPostExecute( result );
		}
	}

	/**
	 * 删除信息
	 * 
	 **/
	private class DeleteTweetTask extends AsyncTask<String, String, String> 
	{
		WaitingDialog dlg;
		/**
		 * Uses its own TweetApi, so the response code read after failure comes from the delete
		 * call and the shared list API keeps its paging state.
		 */
		TweetApi tweetApi = new TweetApi();
		String remoteId = "";

		@Override
		protected void onPreExecute() 
		{
			super.onPreExecute();
			dlg = new WaitingDialog(TabMainActivity.mInstance, "正在删除");
			dlg.showDlg();
		}

		@Override
		protected String doInBackground( String... params ) 
		{
			remoteId = params[0];
			return tweetApi.deleteTweet(remoteId);
		}

		@Override
		protected void onPostExecute( String result ) 
		{
			if ( dlg != null ) 
			{
				dlg.closeDlg();
			}
			if ( result.equals("success") ) 
			{
				// Success is announced by broadcast; this fragment's own receiver then removes the
				// row, as would any other screen listening for it.
				Intent intent = new Intent( "TWEET_DELETE_SUCCESS" );
				Bundle bundle = new Bundle();
				bundle.putString( "tweetId", remoteId );
				intent.putExtras( bundle );
				TabMainHomePageActivity.mInstance.sendBroadcast( intent );
				
				Toast.makeText( TabMainHomePageActivity.mInstance, "删除成功", Toast.LENGTH_LONG).show();
			} 
			else 
			{
				TabMainActivity.mInstance.handleResultInfo( TabMainActivity.mInstance, result, tweetApi.getResponseCode() );
			}
			super.onPostExecute( result );
		}
	}
	
	/**
	 * 收藏/取消收藏信息
	 * 
	 **/
	private class CollectionAsyncTask extends AsyncTask<String, String, String> 
	{
		WaitingDialog dlg = null;
		TweetApi tweetApi = new TweetApi();
		int pos = 0;
		TweetBean tweet = null;

		CollectionAsyncTask( TweetBean tweet )
		{
			this.tweet = tweet;
		}

		@Override
		protected void onPreExecute() 
		{
			super.onPreExecute();
			dlg = new WaitingDialog(mContext, "正在加载");
			dlg.showDlg();
		}

		@Override
		protected String doInBackground(String... params) 
		{
			// The position string is parsed back to an int and kept in pos.
			pos = Integer.valueOf( params[0] );
			
			// Option 1 is sent for a tweet already marked favorite and option 0 otherwise, so the
			// same task both favorites and unfavorites.
			if ( tweet.isFavorite() ) 
			{
				return tweetApi.optionTweet(tweet.getRemoteId(),
						1,
						tweet.getCircleId() );
			} 
			else 
			{
				return tweetApi.optionTweet(tweet.getRemoteId(),
						0,
						tweet.getCircleId() );
			}
		}

		@Override
		protected void onPostExecute( String result ) 
		{
			dlg.closeDlg();
			if ( result.equals("success") ) 
			{
				Toast.makeText(mContext, "操作成功", Toast.LENGTH_SHORT).show();
				// The local flag flips only after the server reports success, and the broadcast
				// carries the new state under is_collect.
				tweet.setFavorite( ! tweet.isFavorite() );
				
				Intent intent = new Intent( "TWEET_COLLECT_SUCCESS" );
				Bundle bundle = new Bundle();
				bundle.putString( "tweetId", tweet.getRemoteId() );
				bundle.putBoolean( "is_collect", tweet.isFavorite() );
				intent.putExtras( bundle );
				
				TabMainActivity.mInstance.sendBroadcast( intent );
			} 
			else 
			{
				TabMainActivity.mInstance.handleResultInfo( mContext, result, tweetApi.getResponseCode() );
			}
			super.onPostExecute(result);
		}
	}
	
	public class PhotoRefreshRecevier extends BroadcastReceiver 
	{
		@Override
		public void onReceive(Context arg0, Intent arg1)
		{
			// Rebinds the rows when a full image finishes, so the downloaded file is shown.
			mMainProjectSpaceAdapter.notifyDataSetChanged();
		}
	}
	
	public class ThumbnailRefreshRecevier extends BroadcastReceiver 
	{
		@Override
		public void onReceive(Context arg0, Intent arg1)
		{
			// Rebinds the rows when a thumbnail finishes downloading.
			mMainProjectSpaceAdapter.notifyDataSetChanged();
			CommonUtils.log("i", "ThumbnailRefreshRecevier=========", "ThumbnailRefreshRecevier=================");
		}
	}
	
	public class RefreshTweetRecevier extends BroadcastReceiver 
	{
		@Override
		public void onReceive(Context arg0, Intent arg1) 
		{
			{
				// Only type 0 sends trigger a refresh; is_send, defaulting to true, chooses a pull
				// refresh with the "true" flag, otherwise a default refresh with the waiting
				// dialog.
				if ( arg1.getAction().equals( "SEND_TWEET_SUCCESS" ) ) 
				{
					mOrderId = "";
					int type = arg1.getIntExtra( "type", 0 );
					if( type == 0 )
					{
						String isSendFlag = "false";
						if ( arg1.getBooleanExtra("is_send", true) ) 
						{
							isSendFlag = "true";
							mRefreshType = REFRESH_PULL;
						} 
						else 
						{
							mRefreshType = REFRESH_DEFAULT;
						}
						
						new GetTweetsTask().execute( isSendFlag );
					}
				}
				else if ( arg1.getAction().equals( "TWEET_DELETE_SUCCESS" ) )
				{
					String tweetId = arg1.getStringExtra("tweetId");
					CommonUtils.log("i", "deletetweetId===>", tweetId);
					// Removes only the first row whose remote id matches, then redraws.
					for ( int i = 0; i < mData4Show.size(); i++ )
					{
						if( mData4Show.get(i) != null && mData4Show.get(i).getRemoteId().equals(tweetId) )
						{
							mData4Show.remove(i);
							break;
						}
					}
					
					mMainProjectSpaceAdapter.notifyDataSetChanged();
					return;
				}
				else if ( arg1.getAction().equals( "TWEET_COLLECT_SUCCESS" ) )
				{
					String tweetId = arg1.getStringExtra("tweetId");
					boolean isCollect = arg1.getBooleanExtra("is_collect", false );
					CommonUtils.log("i", "collect tweet Id===>", tweetId);
					// Sets the favorite flag of the first matching row to the broadcast's
					// is_collect value, which defaults to false.
					for ( int i = 0; i < mData4Show.size(); i++ )
					{
						if( mData4Show.get(i) != null && mData4Show.get(i).getRemoteId().equals(tweetId) )
						{
							if ( isCollect )
							{
								mData4Show.get(i).setFavorite( true );
							}
							else
							{
								mData4Show.get(i).setFavorite( false );
							}
							break;
						}
					}
					
					mMainProjectSpaceAdapter.notifyDataSetChanged();
					return;
					
				}
				else if ( arg1.getAction().equals( "CLEAR_TWEET_SUCCESS" ) )
				{
					// Empties both collections and redraws when an adapter exists; any exception
					// raised in doing so is ignored.
					try
					{
						if( mData4Hm != null )
						{
							mData4Hm.clear();
						}
						if( mData4Show != null )
						{
							mData4Show.clear();
						}
						if ( mMainProjectSpaceAdapter != null )
						{
							mMainProjectSpaceAdapter.notifyDataSetChanged();
						}
					}
					catch ( Exception e )
					{
						
					}
				}
				else if ( arg1.getAction().equals( "TWEET_PRAISE_SUCCESS" ) )
				{
					String tweetId = arg1.getStringExtra("tweetId");
					int praiseNum = arg1.getIntExtra( "praise_num", 0 );
					CommonUtils.log("i", "praise tweet Id===>", tweetId);
					// Copies the broadcast praise count, default 0, into the first matching row.
					for ( int i = 0; i < mData4Show.size(); i++ )
					{
						if( mData4Show.get(i) != null && mData4Show.get(i).getRemoteId().equals(tweetId) )
						{
							mData4Show.get(i).setPraiseNum( praiseNum );
							break;
						}
					}
					
					mMainProjectSpaceAdapter.notifyDataSetChanged();
					return;
				}
			}
		}
	}
	
	public class ToastNewTweetRecevier extends BroadcastReceiver
	{
		@Override
		public void onReceive( Context context,Intent intent )
		{
			String circleId = intent.getStringExtra( "circle_id" );
			// Reacts when the broadcast's circle is the selected one or when the "1" circle is
			// selected, always showing the first slot of the unread array.
			if ( TabMainInfoActivity.mCircleId.equals( circleId )
					|| TabMainInfoActivity.mCircleId.equals( "1" ) )
			{
				int count = TabMainInfoActivity.mUnreadNum[0];
				
				if ( count > 0 )
				{
					mCountTv.setText("有" + count + "条新信息,下拉刷新");
					mCountTv.setVisibility(View.VISIBLE);
				}
				else
				{
					mCountTv.setVisibility(View.GONE);
				}
			}
		}
	}
}
