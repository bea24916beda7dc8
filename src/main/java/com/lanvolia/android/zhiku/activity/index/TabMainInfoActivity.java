/*
 * Runs the home tab of the app, which is hosted inside TabMainActivity and shows a swipeable list
 * of index items: tweet, announcement, notice, private letter and discussion entries. The list
 * data lives in a shared cache from AppContextData. InitDataAsyncTask sorts that cache newest
 * first, copies it into mData4Show, and refreshListView redraws the list and updates the unread
 * dots. Broadcast receivers registered in onCreate and unregistered in onDestroy drive most
 * updates. They handle refresh, failure, delete and add results, resends, unread counts, photo
 * downloads, and send or transfer failures that become status bar notifications. The top bar
 * buttons open popup menus that start the other screens.
 */
package com.lanvolia.android.zhiku.activity.index;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvolia.android.zhiku.AppContextData;
import com.lanvolia.android.zhiku.ConstData;
import com.lanvolia.android.zhiku.R;
import com.lanvolia.android.zhiku.activity.ApplyNewProjectActivity;
import com.lanvolia.android.zhiku.activity.BaseActivity;
import com.lanvolia.android.zhiku.activity.TabMainActivity;
import com.lanvolia.android.zhiku.activity.announcement.MainAnnouncementActivity;
import com.lanvolia.android.zhiku.activity.backup.MessageDetailActivity;
import com.lanvolia.android.zhiku.activity.backup.TalkDetailActivity;
import com.lanvolia.android.zhiku.activity.common.ChooseUserActivity;
import com.lanvolia.android.zhiku.activity.homepage.TabMainHomePageActivity;
import com.lanvolia.android.zhiku.activity.infomation.MessageInfoActivity;
import com.lanvolia.android.zhiku.activity.infomation.NoticeInfoActivity;
import com.lanvolia.android.zhiku.activity.infomation.TalkInfoActivity;
import com.lanvolia.android.zhiku.activity.more.PersonalInfoActivity;
import com.lanvolia.android.zhiku.activity.more.TabMainMoreActivity;
import com.lanvolia.android.zhiku.activity.sendtweet.SendTweetActivity;
import com.lanvolia.android.zhiku.activity.sendtweet.TweetQueueActivity;
import com.lanvolia.android.zhiku.activity.transmite.manager.TransmiteManagerTabActivity;
import com.lanvolia.android.zhiku.api.AppCenterApi;
import com.lanvolia.android.zhiku.db.MessageInfoDBHelper;
import com.lanvolia.android.zhiku.dialog.HyCloudToast;
import com.lanvolia.android.zhiku.json.MessageBoxJson;
import com.lanvolia.android.zhiku.model.CustomInfoBean;
import com.lanvolia.android.zhiku.model.DiscussionBean;
import com.lanvolia.android.zhiku.model.IndexItemBean;
import com.lanvolia.android.zhiku.model.MessageBean;
import com.lanvolia.android.zhiku.model.PhotoBean;
import com.lanvolia.android.zhiku.model.TalkBean;
import com.lanvolia.android.zhiku.model.UserBean;
import com.lanvolia.android.zhiku.service.GetMessageInfoTask;
import com.lanvolia.android.zhiku.service.ListenNetState;
import com.lanvolia.android.zhiku.threads.CheckApp;
import com.lanvolia.android.zhiku.threads.ZKDownLoadPhotoTask;
import com.lanvolia.android.zhiku.utils.CommonUtils;
import com.lanvolia.android.zhiku.utils.DateUtil;
import com.lanvolia.android.zhiku.view.CustomPopIndexAddDialog;
import com.lanvolia.android.zhiku.view.CustomPopIndexMoreDialog;
import com.lanvolia.android.zhiku.view.SwipeListView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 首页
 */
public class TabMainInfoActivity extends BaseActivity 
{
	/**
	 * Request code for ChooseUserActivity when starting a new private letter; onActivityResult
	 * matches on it.
	 */
	public static final int 		NEW_MESSAGE_RESULT				= 4;
	/**
	 * Request code for ChooseUserActivity when starting a new discussion; onActivityResult matches
	 * on it.
	 */
	public static final int 		NEW_TALK_RESULT					= 6;
	/**
	 * Action that refreshListView sends after each redraw. This activity's own
	 * UnreadUnreadNumRecevier receives it and re-evaluates both parent tab dots.
	 */
	public static final String		REFRESH_UNREADNUM_RECEIVER		= "REFRESH_UNREADNUM_RECEIVER";
	public static final String		GET_OTHER_COMPANYUNREADNUM_RECEIVER = "GET_OTHER_COMPANYUNREADNUM_RECEIVER";
	
	private Context					mContext						= null;
	private TabMainActivity 		mTabMain;
	private Button 					mTopMoreBtn;							// 顶部更多按钮
	private Button					mTopAddBtn;
	private RelativeLayout 			mEmptyContentLL;							// 没有信息时展现内容的布局
	private ImageView 				mEmptyContentIv;							// 没有信息时展现内容的图片
	private TextView 				mEmptyContentTv;							// 没有信息时展现内容的文字
	private SwipeListView 			mSlidelv;									// 信息列表控件
	private TabMainInfoAdapter 		mAdapter;									// 信息话题列表适配器
	/**
	 * Holds one discussion message per discussion, keyed "fail_" plus the discussion id.
	 * InitDataAsyncTask rebuilds it while holding this map's lock. Because it is static, every
	 * instance shares it.
	 */
	public  static HashMap<String, TalkBean>	mFailHm 					= new HashMap<String, TalkBean>();
	/**
	 * Holds one private message per recipient, keyed "fail_" plus the recipient uid. It is rebuilt
	 * the same way as mFailHm and is also static.
	 */
	public  static HashMap<String, MessageBean>	failHm 						= new HashMap<String, MessageBean>();
	/**
	 * Set from the result of GetNewAppAsyncTask. It is static, so other classes can read it.
	 */
	public  static boolean 			isHaveNewApp						= false;
	/**
	 * Reset to false, together with pushNumInChatDetail, whenever this activity resumes or
	 * receives a new intent.
	 */
	public  static boolean 			isInChatDetail						= false;
	public  static int				pushNumInChatDetail					= 0;
	private PhotoRefreshRecevier 	mPhotoRefreshRecevier 				= null;
	/**
	 * Static value that onDestroy resets to "1".
	 */
	public  static String 			mCircleId 							= "1";
	private MessageInfoRefreshRecevier	mMessageInfoRefreshRecevier		= null;
	private CommonUtils				mCommonUtils						= new CommonUtils();
	/**
	 * Dot on the parent tab bar, found through TabMainActivity rather than this layout. It is
	 * shown while the sum of unread counts in mData4Show is above zero.
	 */
	private	ImageView 				mParentIndexDotIv 					= null;
	/**
	 * Second dot on the parent tab bar. UnreadUnreadNumRecevier shows it only when module 8 is not
	 * closed and mUnreadNum[8] is above zero.
	 */
	private ImageView 				mParentTweetDotIv 					= null;
	/**
	 * Static array of 12 unread counters; this class only reads index 8.
	 */
	public  static int[] 			mUnreadNum							= new int[12];
	/**
	 * Sum of getNewCount over mData4Show, recomputed by refreshListView and read by
	 * UnreadUnreadNumRecevier.
	 */
	public  static int				mAllInfoNum							= 0;
	private UnreadUnreadNumRecevier	mUnreadUnreadNumRecevier			= null;
	/**
	 * Fixed notification id, so each new send failure replaces the previous notification instead
	 * of stacking.
	 */
	public	static final int 		TWEET_NOTIF_ID 						= 10015;
	public  static String 			TWEET_FAILURE 						= "TWEET_FAILURE";
	private TweetFailureRecevier 	mTweetFailureRecevier 				= null;
	/**
	 * Upload and download failures use separate ids, so one of each can be shown at the same time.
	 */
	public static final int 		TR_NOTIF_UPLOAD_ID 					= 10016;
	public static final int 		TR_NOTIF_DOWNLOAD_ID 				= 10017;
	public	static String			TR_FAILURE							= "TR_FAILURE";	
	private	TranFailureRecevier		tranFailureRecevier					= null;
	public  static final String REFRESH_BANNER_RECEIVER = "REFRESH_BANNER_RECEIVER";
	
	/**
	 * The rows the adapter displays. It is always cleared and refilled from the sorted shared
	 * cache, so its positions match the cache's positions.
	 */
	private List<IndexItemBean> 	mData4Show							= new ArrayList<IndexItemBean>();							// 信息话题数据
	
	/**
	 * 页面创建事件
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		// The no-title feature must be requested before setContentView, or the window rejects it.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.tab_mainact_info);
		mContext			= this;
		
		new CheckApp(mContext, false).execute();
		// The cast requires this activity to run inside a TabMainActivity. The two dot views are
		// taken from the parent because they live on its tab bar.
		mTabMain 				= (TabMainActivity) getParent();
		mParentIndexDotIv 		= (ImageView) mTabMain.findViewById(R.id.common_new_index_iv);
		mParentTweetDotIv 		= (ImageView) mTabMain.findViewById(R.id.common_new_tweet_iv);
		
		// Registered before any task starts, so results broadcast by those tasks are not missed.
		initBroadcastReceiver();
		
		MessageInfoDBHelper messageInfoDBHelper = AppContextData.getInstance().getMessageInfoDBHelperInstance();
		// Called before the tasks below start; InitDataAsyncTask reads the shared index cache and
		// the chat database.
		messageInfoDBHelper.initAllItemsByUserId();
		// findViews must run before setViews, which attaches listeners and the adapter to the
		// views found here.
		findViews();
		setViews();
		new GetNewAppAsyncTask().execute();
		// Builds the list from whatever is already cached, while GetMessageInfoTask fetches all
		// index types.
		new InitDataAsyncTask().execute();
		new GetMessageInfoTask().execute(ConstData.TYPE_INDEX_ALL);
	}
	
	/**
	 * Each receiver is created and registered only while its field is still null, so one instance
	 * never registers the same receiver twice. onDestroy unregisters exactly the non-null ones.
	 */
	private void initBroadcastReceiver()
	{
		if(mUnreadUnreadNumRecevier == null) 
		{
			IntentFilter intentFilter 		= new IntentFilter(REFRESH_UNREADNUM_RECEIVER);
			mUnreadUnreadNumRecevier 		= new UnreadUnreadNumRecevier();
			this.registerReceiver(mUnreadUnreadNumRecevier, intentFilter);
		}
		if(mPhotoRefreshRecevier == null) 
		{
			IntentFilter intentFilter 		= new IntentFilter("PHOTO_REFURBISH_VIEW");
			mPhotoRefreshRecevier 			= new PhotoRefreshRecevier();
			this.registerReceiver(mPhotoRefreshRecevier, intentFilter);
		}
		if(mTweetFailureRecevier == null)
		{
			IntentFilter intentFilter 		= new IntentFilter(TWEET_FAILURE);
			mTweetFailureRecevier 			= new TweetFailureRecevier();
			this.registerReceiver(mTweetFailureRecevier, intentFilter);
		}
		if(tranFailureRecevier == null)
		{
			IntentFilter intentFilter = new IntentFilter(TR_FAILURE);
			tranFailureRecevier = new TranFailureRecevier();
			this.registerReceiver(tranFailureRecevier, intentFilter);
		}
		if(mMessageInfoRefreshRecevier == null)
		{
			// One filter covers seven actions, and MessageInfoRefreshRecevier tells them apart by
			// comparing the action string.
			IntentFilter intentFilter 		= new IntentFilter();
			intentFilter.addAction("BROADCAST_INDEX_REFRESH_RESULT");
			intentFilter.addAction("BROADCAST_INDEX_FAILURE_RESULT");
			
			intentFilter.addAction("BROADCAST_INDEX_DELETE_RESULT");
			intentFilter.addAction("BROADCAST_INDEX_ADD_RESULT");
			//重发话题&重发消息通知刷新页面数据
			intentFilter.addAction("TALK_RESEND_BROADCAST");
			intentFilter.addAction("MESSAGE_RESEND_BROADCAST");
			//发布成功刷新数据
			intentFilter.addAction("SEND_TWEET_SUCCESS");
			mMessageInfoRefreshRecevier 	= new MessageInfoRefreshRecevier();
			this.registerReceiver(mMessageInfoRefreshRecevier, intentFilter);
		}
	}
	
	/**
	 * 实例化页面元素
	 */
	private void findViews() 
	{
		mTopMoreBtn 		= (Button) 				findViewById(R.id.act_index_topbar_right_btn);
		mTopAddBtn			= (Button) 				findViewById(R.id.act_index_topbar_mid_btn);
		mEmptyContentLL 	= (RelativeLayout) 			findViewById(R.id.act_fragment_content_ll);
		mEmptyContentIv 	= (ImageView) 			findViewById(R.id.act_fragment_content_iv);
		mEmptyContentTv 	= (TextView) 			findViewById(R.id.act_fragment_content_tv);
		mSlidelv 			= (SwipeListView) 			findViewById(R.id.slidedel_slv);
		// A ColorDrawable with color 0 is fully transparent, so pressed rows show no selector
		// highlight.
		mSlidelv.setSelector(new ColorDrawable(0));
	}
	/**
	 * 页面元素添加事件
	 */
	private void setViews() 
	{
		mTopMoreBtn.setOnClickListener(onClick);
		mTopAddBtn.setOnClickListener(onClick);
		// The adapter holds the same mData4Show list object, so changes to that list show up after
		// notifyDataSetChanged.
		mAdapter			= new TabMainInfoAdapter(mContext, mData4Show, mSlidelv.getRightViewWidth());
		mSlidelv.setAdapter(mAdapter);
		mSlidelv.setOnItemClickListener(onItemClick);
		// Swiping a row and tapping its right-side view removes it at the same position from both
		// mData4Show and the shared cache. This works because mData4Show is a copy of the sorted
		// cache. The cache is only touched when it is non-empty.
		mAdapter.setOnRightItemClickListener(new TabMainInfoAdapter.onRightItemClickListener() 
		{
			@Override
			public void onRightItemClick(View v, int position) 
			{
				mData4Show.remove(position);
				List<IndexItemBean> indexDataCache = AppContextData.getInstance().getIndexDataInstance();
				if(indexDataCache.size() > 0)
				{
					indexDataCache.remove(position);
				}
				refreshListView();
			}
		});
		mSlidelv.setAdapter(mAdapter);
	}
	
	/* 添加点击事件 */
	private View.OnClickListener onClick = new View.OnClickListener() 
	{
		@Override
		public void onClick(View v) 
		{
			switch (v.getId()) 
			{
    		    // 更多按钮
    		    case R.id.act_index_topbar_right_btn:
    		    	// The empty branch means taps on this button do nothing in guide mode.
    		    	if(AppContextData.getInstance().getUserUtilInstance().isGuideMode())
    				{
    					
    				}
    				else
    				{
    					showMoreDialg();
    				}
    		        break;
    		    case R.id.act_index_topbar_mid_btn:
    		    	if(AppContextData.getInstance().getUserUtilInstance().isGuideMode())
    				{
    					
    				}
    				else
    				{
    					showAddDialg();
    				}
    		        break;
    		    default:
    		        break;
			}
		}
	};
	
	
	/* 信息栏点击事件 */
	private AdapterView.OnItemClickListener onItemClick = new AdapterView.OnItemClickListener() 
	{
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
		{
			if(AppContextData.getInstance().getUserUtilInstance().isGuideMode())
			{
				
			}
			else
			{
				// Called before branching, so the list redraws even when the click only shows the
				// offline toast.
				mAdapter.notifyDataSetChanged();
				if(!ListenNetState.haveInternet())
				{
					Toast.makeText(mContext, "网络连接失败，请检查网络设置", Toast.LENGTH_SHORT).show();
				}
				else
				{
					List<IndexItemBean> indexDataCache 	= AppContextData.getInstance().getIndexDataInstance();
					IndexItemBean itemBean = mData4Show.get(position);
					switch(itemBean.getItemType())
					{
						case ConstData.TYPE_INDEX_WEIBO:
							Intent intent = new Intent(mContext, TabMainHomePageActivity.class);
							mContext.startActivity(intent);
							break;
						case ConstData.TYPE_INDEX_ANNOUNCE:
							Intent intent2 = new Intent(mContext, MainAnnouncementActivity.class);
							mContext.startActivity(intent2);
							break;
						case ConstData.TYPE_INDEX_NOTICE:
							Intent intent3 = new Intent(mContext, NoticeInfoActivity.class);
							mContext.startActivity(intent3);
							break;
						case ConstData.TYPE_INDEX_LETTER:
							// Sets the unread count to zero in both the cache and the shown list
							// before opening the letter. Any exception, such as a position the
							// cache does not have, is swallowed so navigation still goes ahead.
							try
							{
								indexDataCache.get(position).setNewCount(0);
								mData4Show.get(position).setNewCount(0);
							}
							catch(Exception ee){}
							Intent intent2_1 			= new Intent(mContext, MessageDetailActivity.class);
							intent2_1.putExtra("userId", itemBean.getFromUserId());
							intent2_1.putExtra("userName", itemBean.getTitle());
							mContext.startActivity(intent2_1);
							break;
						case ConstData.TYPE_INDEX_TALK:
							try
							{
								indexDataCache.get(position).setNewCount(0);
								mData4Show.get(position).setNewCount(0);
							}
							catch(Exception ee){}
							// The extras for TalkDetailActivity come from the item's
							// DiscussionBean, and its title is sent as both talkName and
							// circle_name.
							DiscussionBean discussion 	= itemBean.getTalkBean();
							Intent intent2_2 			= new Intent(mContext, TalkDetailActivity.class);
							intent2_2.putExtra("talkName", itemBean.getTitle());
							intent2_2.putExtra("dissionId", discussion.getRemoteId());
							intent2_2.putExtra("ownerId", discussion.getOwnerId());
							intent2_2.putExtra("ownerName", discussion.getOwnerName());
							intent2_2.putExtra("type", discussion.getType());
							intent2_2.putExtra("circle_id", discussion.getCircleId());
							intent2_2.putExtra("circle_name", itemBean.getTitle());
							mContext.startActivity(intent2_2);
							break;
						default:
							break;
					}
				}
			}
		}
	};
	
	/**
	 * 显示下拉菜单
	 */
	private void showAddDialg() 
	{
		CustomPopIndexAddDialog menuWindow = new CustomPopIndexAddDialog(this);
		View view = findViewById(R.id.act_index_topbar_right_btn);
		menuWindow.getOption01LL().setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View arg0) 
			{
				if(ListenNetState.haveInternet())
				{
					Intent intentUser = new Intent(mContext, ChooseUserActivity.class);
					// choose_user_type 1 is sent only for the letter flow. Its result comes back
					// to onActivityResult under NEW_MESSAGE_RESULT.
					intentUser.putExtra("choose_user_type", 1);
					startActivityForResult(intentUser, NEW_MESSAGE_RESULT);
				}
				else
				{
					Toast.makeText(mContext, "网络连接失败，请检查网络设置", Toast.LENGTH_SHORT).show();
				}
				menuWindow.dismiss();
			}
		});
		menuWindow.getOption02LL().setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View arg0) 
			{
				if(ListenNetState.haveInternet())
				{
					Intent intentUser = new Intent(mContext, ChooseUserActivity.class);
					startActivityForResult(intentUser, NEW_TALK_RESULT);
				}
				else
				{
					Toast.makeText(mContext, "网络连接失败，请检查网络设置", Toast.LENGTH_SHORT).show();
				}
				menuWindow.dismiss();
			}
		});
		menuWindow.getOption03LL().setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View arg0) 
			{
				if(ListenNetState.haveInternet())
				{
					Intent intent 									= new Intent(mContext, SendTweetActivity.class);
					Bundle bundle 									= new Bundle();
					// Opens SendTweetActivity with an empty circle_id and is_first set to true in
					// a bundle, and is_reply set to false as a plain extra.
					bundle.putString("circle_id", "");
					bundle.putBoolean("is_first", true);
					intent.putExtra("is_reply", false);
					intent.putExtras(bundle);
					startActivity(intent);
				}
				else
				{
					Toast.makeText(mContext, "网络连接失败，请检查网络设置", Toast.LENGTH_SHORT).show();
				}
				menuWindow.dismiss();
			}
		});
		menuWindow.getOption04LL().setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View arg0) 
			{
				if(ListenNetState.haveInternet())
				{
					Intent intent = new Intent(mContext, ApplyNewProjectActivity.class);
					startActivity(intent);
				}
				else
				{
					Toast.makeText(mContext, "网络连接失败，请检查网络设置", Toast.LENGTH_SHORT).show();
				}
				menuWindow.dismiss();
			}
		});

		// 显示窗口
		menuWindow.showAsDropDown(view, 0, -12); // 设置弹出效果
	}
	
	/**
	 * 显示下拉菜单
	 */
	private void showMoreDialg() 
	{
		CustomPopIndexMoreDialog menuWindow = new CustomPopIndexMoreDialog(this);
		View view = findViewById(R.id.act_index_topbar_right_btn);
		menuWindow.getOption01LL().setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View arg0) 
			{
				if(ListenNetState.haveInternet())
				{
					Intent intent = new Intent(mContext, TalkInfoActivity.class);
					mContext.startActivity(intent);
				}
				else
				{
					Toast.makeText(mContext, "网络连接失败，请检查网络设置", Toast.LENGTH_SHORT).show();
				}
				menuWindow.dismiss();
			}
		});
		menuWindow.getOption02LL().setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View arg0) 
			{
				if(ListenNetState.haveInternet())
				{
					Intent intent = new Intent(mContext, MessageInfoActivity.class);
					mContext.startActivity(intent);
				}
				else
				{
					Toast.makeText(mContext, "网络连接失败，请检查网络设置", Toast.LENGTH_SHORT).show();
				}
				menuWindow.dismiss();
			}
		});
		menuWindow.getOption03LL().setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View arg0) 
			{
				if(ListenNetState.haveInternet())
				{
					Intent intentSetting = new Intent(mContext, PersonalInfoActivity.class);
					startActivity(intentSetting);
				}
				else
				{
					Toast.makeText(mContext, "网络连接失败，请检查网络设置", Toast.LENGTH_SHORT).show();
				}
				menuWindow.dismiss();
			}
		});
		menuWindow.getOption04LL().setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View arg0) 
			{
				Intent intentSetting = new Intent(mContext, TabMainMoreActivity.class);
				startActivity(intentSetting);
				menuWindow.dismiss();
			}
		});

		// 显示窗口
		menuWindow.showAsDropDown(view, 0, -12); // 设置弹出效果
	}
	
	/**
	 * 子页面返回结果
	 * 创建新信息
	 * 创建新话题
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == Activity.RESULT_OK) 
		{
			if (requestCode == NEW_MESSAGE_RESULT) 
			{
				int userId 				= data.getExtras().getInt("ChooseUserId");
				String userName 		= data.getExtras().getString("ChooseUserName");
				CommonUtils.log("i", "create new message==>", userName);
				
				// A userId of zero or below, including the 0 that getInt returns for a missing
				// extra, means no user was picked.
				if(userId <= 0)
				{
					new HyCloudToast().show("没有选择用户");
				}
				else
				{
					new HyCloudToast().show("正在创建私信");
					
					Intent intentMsg 	= new Intent(mContext, MessageDetailActivity.class);
					intentMsg.putExtra("userId", userId);
					intentMsg.putExtra("userName", userName);
					startActivity(intentMsg);
				}
			}
			// 新建话题
			else if (requestCode == NEW_TALK_RESULT) 
			{
				String users 			= data.getExtras().getString("shareusers");
				CommonUtils.log("i", "create new talk==>", users);
				
				// shareusers that is null or empty means no members were chosen.
				if(users == null || users.equals(""))
				{
					new HyCloudToast().show("没有选择用户");
				}
				else
				{
					new HyCloudToast().show("正在创建讨论组");
					
					UserBean bean 		= AppContextData.getInstance().getUserBeanInstance();
					// Opens a new discussion with the current user as owner. The title is "无主题",
					// the remote id is "-1", isNewFlag is true, type is 0 and the circle id is
					// empty.
					skip2DetailAct("无主题", "-1", users, true, bean.getRemoteId(), bean.getName(), 0, "");
				}
			}
		}
	}
	
	/** 
	 * 跳转到讨论组详情页面
	 * @param talkName
	 * @param talkRemoteId
	 * @param chooseUsers
	 * @param isNewFlag
	 * @param ownerId
	 * @param ownerName
	 * @param type
	 * @param circleId
	 */
	private void skip2DetailAct(String talkName, String talkRemoteId, String chooseUsers, boolean isNewFlag, int ownerId, String ownerName, int type, String circleId) 
	{
		Intent intent 	= new Intent(mContext, TalkDetailActivity.class);
		intent.putExtra("talkName", talkName);
		intent.putExtra("dissionId", talkRemoteId);
		intent.putExtra("ownerId", ownerId);
		intent.putExtra("ownerName", ownerName);
		intent.putExtra("formId", circleId);
		intent.putExtra("type", type);
		intent.putExtra("circle_id", circleId);
		intent.putExtra("circle_name", talkName);
		intent.putExtra("users", chooseUsers);
		intent.putExtra("isNewFlag", isNewFlag);
		startActivity(intent);
	}

	/**
	 * 加载私信用户头像
	 */
	private void loadPhoto(List<IndexItemBean> itemList) 
	{
		if(itemList != null)
		{
			int size = itemList.size();
			IndexItemBean itemBean = null;
			List<PhotoBean> photos = new ArrayList<PhotoBean>();
			for (int i = 0; i < size; i++) 
			{
				itemBean = itemList.get(i);
				if (itemBean != null && itemBean.getItemType() == ConstData.TYPE_INDEX_LETTER) {
					PhotoBean photoBean = new PhotoBean();
					photoBean.setKey(itemBean.getFromUserId() + "");
					photoBean.setPhotoType(1);
					photoBean.setPhotoId(itemBean.getFromUserPhoto());
					photos.add(photoBean);
				}
			}
			if (photos.size() > 0) 
			{
				ZKDownLoadPhotoTask downLoadPhotoTask 		= new ZKDownLoadPhotoTask();
				downLoadPhotoTask.setPhotoType(1);
				downLoadPhotoTask.execute(photos);
			}
		}
	}
	
	/**
	 * 刷新列表界面
	 */
	private void refreshListView() 
	{
		try
		{
			if (mData4Show.size() == 0) 
			{
				mEmptyContentLL.setVisibility(View.VISIBLE);
				// When the list is empty, only the text is shown and the empty-state image is
				// hidden.
				mEmptyContentIv.setVisibility(View.GONE);
				mEmptyContentTv.setText("暂时无新消息");
			}
			else 
			{
				mEmptyContentLL.setVisibility(View.GONE);
			}
			if (mAdapter != null) 
			{
				mAdapter.notifyDataSetChanged();
			}
			// Recomputed from scratch on every call. For example, unread counts 2, 0 and 3 give 5,
			// and the dot becomes visible.
			mAllInfoNum = 0;
			if(mData4Show.size() > 0)
			{
				for(int i = 0; i < mData4Show.size(); i++)
				{
					mAllInfoNum += mData4Show.get(i).getNewCount();
				}
			}
			if(mAllInfoNum <= 0)
			{
				mParentIndexDotIv.setVisibility(View.INVISIBLE);
			}
			else
			{
				mParentIndexDotIv.setVisibility(View.VISIBLE);
			}
			Intent intent = new Intent(REFRESH_UNREADNUM_RECEIVER);
	        sendBroadcast(intent);
		}
		catch (Exception e) 
		{
			e.printStackTrace();
		}
	}
	
	/* (non-Javadoc)
	 * Called when the activity will start interacting with the user.
	 * @see android.app.Activity#onResume()
	 */
	@Override
	protected void onResume()
	{
		super.onResume();
		isInChatDetail 			= false;
		pushNumInChatDetail 	= 0;
		// Each time this tab comes to the foreground it sends an ACCEPT_ALARM_RECEIVER broadcast.
		Intent intentBroadcast 	= new Intent("ACCEPT_ALARM_RECEIVER");
		sendBroadcast(intentBroadcast);
	}
	
	@Override
    protected void onNewIntent(Intent intent) 
    {
    	super.onNewIntent(intent);
    	isInChatDetail 			= false;
    	pushNumInChatDetail 	= 0;
    }
	
	/**
	 * 回到首页
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{
		// 判断是否是返回键
		if (keyCode == KeyEvent.KEYCODE_BACK) 
		{
			// Back is handed to the tab host's homeEvent. Returning false means this activity does
			// not consume the key itself.
			mTabMain.homeEvent();
			return false;
		}
		else 
		{
			return super.onKeyDown(keyCode, event);
		}
	}
	
	/**
	 * 注销广播并清理数据
	 */
	@Override
	protected void onDestroy() 
	{
		// Unregisters the same receivers that initBroadcastReceiver registered, then clears the
		// shown list and resets the static mCircleId, so the next instance starts from "1".
		super.onDestroy();
		if(mUnreadUnreadNumRecevier != null) 
		{
			mContext.unregisterReceiver(mUnreadUnreadNumRecevier);
		}
		if(mPhotoRefreshRecevier != null) 
		{
			mContext.unregisterReceiver(mPhotoRefreshRecevier);
		}
		if(mTweetFailureRecevier != null)
		{
			unregisterReceiver(mTweetFailureRecevier);
		}
		if(tranFailureRecevier != null)
		{
			unregisterReceiver(tranFailureRecevier);
		}
		if(mMessageInfoRefreshRecevier != null)
		{
			unregisterReceiver(mMessageInfoRefreshRecevier);
		}
		mData4Show.clear();
		mCircleId = "1";
	}
	
	/**
	 * Asks the app center whether new apps exist since a search time. The time comes from a
	 * per-user stored value, or from the current time minus 259200000 when DateUtil reports the
	 * stored value as expired. The network call runs in the background and the result goes into
	 * the static isHaveNewApp.
	 */
	private class GetNewAppAsyncTask extends AsyncTask<Integer, String, Boolean>
	{
		AppCenterApi 	appCenterApi 		= null;
		String 			mSearchTime 		= "";

		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
			appCenterApi = new AppCenterApi();
			if(mCommonUtils == null)
			{
				mCommonUtils = new CommonUtils();
			}
			// The storage key is the current user's remote id followed by "APPCENTER_NEW", so each
			// user keeps a separate last time.
			String lastLoginTime = mCommonUtils.getValueByKey(AppContextData.getInstance().getUserBeanInstance().getRemoteId() + "APPCENTER_NEW");
			if(DateUtil.isInputExpired(lastLoginTime))
			{
				long searchTimeLong = DateUtil.getCurrentDateTimeLong() - 259200000L;
				mSearchTime = DateUtil.getDate(searchTimeLong);
			}
			else
			{
				mSearchTime = lastLoginTime;
			}
		}

		@Override
		protected Boolean doInBackground(Integer... arg0) 
		{
			return appCenterApi.hasNewApp(mSearchTime);
		}

		@Override
		protected void onPostExecute(Boolean result)
		{
			isHaveNewApp = result;
			super.onPostExecute(result);
		}
	}
	
	/**
	 * 图片监听事件
	 *
	 */
	public class PhotoRefreshRecevier extends BroadcastReceiver 
	{
		@Override
		public void onReceive(Context context, Intent intent) 
		{
			if (mAdapter != null) 
			{
				mAdapter.notifyDataSetChanged();
			}
		}
	}
	
	/**
	 * 信息列表刷新事件
	 *
	 */
	public class MessageInfoRefreshRecevier extends BroadcastReceiver 
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			if(intent.getAction().equals("BROADCAST_INDEX_REFRESH_RESULT"))
			{
				CommonUtils.log("i", "MessageInfoRefreshRecevier", "BROADCAST_INDEX_REFRESH_RESULT===>");
				// Redraws the current list at once; InitDataAsyncTask then re-sorts the cache and
				// redraws again.
				refreshListView();
				new InitDataAsyncTask().execute();
			}
			else if(intent.getAction().equals("BROADCAST_INDEX_FAILURE_RESULT"))
			{
				CommonUtils.log("i", "MessageInfoRefreshRecevier", "BROADCAST_INDEX_FAILURE_RESULT===>");
				refreshListView();
				new InitDataAsyncTask().execute();
				if(intent != null)
				{
					// Missing extras give error_code 0 and a null error_msg. Both are passed to
					// TabMainActivity.mInstance for display.
					int errCode = intent.getIntExtra("error_code", 0);
					String errMsg = intent.getStringExtra("error_msg");
					TabMainActivity.mInstance.handleResultInfo(mContext, errMsg, errCode);
				}
			}
			else if(intent.getAction().equals("BROADCAST_INDEX_DELETE_RESULT"))
			{
				CommonUtils.log("i", "MessageInfoRefreshRecevier", "BROADCAST_INDEX_DELETE_RESULT===>");
				// A missing position extra gives -1, so nothing is removed, but the list is still
				// redrawn.
				int pos = intent.getIntExtra("position", -1);
				if(pos != -1)
				{
					mData4Show.remove(pos);
					List<IndexItemBean> indexDataCache = AppContextData.getInstance().getIndexDataInstance();
					if(indexDataCache.size() > 0)
					{
						indexDataCache.remove(pos);
					}
				}
				refreshListView();
			}
			else if(intent.getAction().equals("BROADCAST_INDEX_ADD_RESULT"))
			{
				CommonUtils.log("i", "MessageInfoRefreshRecevier", "BROADCAST_INDEX_ADD_RESULT===>");
				String jsonStr = intent.getStringExtra("item_json");
				// Null or empty item_json is ignored. Otherwise parsing and merging run in
				// HandleIndexDataAsyncTask.
				if(jsonStr != null && !jsonStr.equals(""))
				{
					new HandleIndexDataAsyncTask().execute(jsonStr);
				}
			}
			//重发话题&重发消息通知刷新页面数据
			else if(intent.getAction().equals("TALK_RESEND_BROADCAST"))
			{
				new InitDataAsyncTask().execute();
			}
			else if(intent.getAction().equals("MESSAGE_RESEND_BROADCAST"))
			{
				new InitDataAsyncTask().execute();
			}
			//发布成功刷新数据
			else if(intent.getAction().equals("SEND_TWEET_SUCCESS"))
			{
				new InitDataAsyncTask().execute();
			}
		}
	}
	
	/**
	 * 未读数刷新事件
	 *
	 */
	public class UnreadUnreadNumRecevier extends BroadcastReceiver {
		/**
		 * Turns the tweet dot on only when module 8 is open and mUnreadNum[8] is above zero. It
		 * sets the index dot from the last mAllInfoNum and redraws the adapter.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			CustomInfoBean customInfo = AppContextData.getInstance().getCustomInfoBeanInstance();
			if(!customInfo.isModuleClosed(8) && mUnreadNum[8] > 0)
			{
				mParentTweetDotIv.setVisibility(View.VISIBLE);
			}
			else
			{
				mParentTweetDotIv.setVisibility(View.INVISIBLE);
			}
			if(mAllInfoNum <= 0)
			{
				mParentIndexDotIv.setVisibility(View.INVISIBLE);
			}
			else
			{
				mParentIndexDotIv.setVisibility(View.VISIBLE);
			}
			if(mAdapter != null)
			{
				mAdapter.notifyDataSetChanged();
			}
		}
	}
	
	/**
	 * 发布信息失败事件
	 *
	 */
	public class TweetFailureRecevier extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent) 
		{
			NotificationManager nm = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
			Notification n = new Notification(R.drawable.app_logo57, "信息发布失败", System.currentTimeMillis());
			Intent intent2 = new Intent(TabMainInfoActivity.this, TweetQueueActivity.class);
			PendingIntent pi = PendingIntent.getActivity(TabMainInfoActivity.this, 0, intent2, 0);
			n.setLatestEventInfo(TabMainInfoActivity.this, "信息发布失败", "发布队列中有信息发布失败", pi);
			nm.notify(TWEET_NOTIF_ID, n);
		}
	}
	
	/**
	 * 文件上传或下载失败事件
	 *
	 */
	public class TranFailureRecevier extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent) {
			// The index extra chooses the text and the notification id. 0 means upload, and any
			// other value means download.
			int index = intent.getExtras().getInt("index");
			NotificationManager nm = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
			String title = "";
			String title2 = ""; 
			if(index == 0)
			{
			title = "上传文件失败";
			title2 = "上传队列中有文件上传失败";
			}
			else
			{
			title = "下载文件失败";
			title2 = "下载队列中有文件下载失败";
			}
			Notification n = new Notification(R.drawable.app_logo57, title, System.currentTimeMillis());
			Intent intent2 = new Intent(TabMainInfoActivity.this, TransmiteManagerTabActivity.class);
			Bundle bundle 									= new Bundle();
			bundle.putInt("index", index);
			bundle.putBoolean("notificationFlag", true);
			intent2.putExtras(bundle);
			// index is used as the PendingIntent request code. Intent equality ignores extras, so
			// without a different code the upload and download notifications would share one
			// PendingIntent and its index extra.
			PendingIntent pi = PendingIntent.getActivity(TabMainInfoActivity.this, index, intent2, 0);
			n.setLatestEventInfo(TabMainInfoActivity.this, title, title2, pi);
			if(index == 0)
				nm.notify(TR_NOTIF_UPLOAD_ID, n);
			else
				nm.notify(TR_NOTIF_DOWNLOAD_ID, n);
		}

	}
	
	/**
	 * 更新信息列表中的话题或信息内容
	 *
	 */
	private class HandleIndexDataAsyncTask extends AsyncTask<String, String, Boolean>
	{
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Boolean doInBackground(String... params) 
		{
			try 
			{
				JSONObject jsonObj 		= new JSONObject(params[0]);
				MessageBoxJson json 	= new MessageBoxJson();
				IndexItemBean itemIntent = json.parseOneItem(jsonObj);
				List<IndexItemBean> indexDataCache = AppContextData.getInstance().getIndexDataInstance();
				// If the cache is empty, the parsed item is simply appended.
				if(indexDataCache.size() > 0)
				{
					boolean isExist = false;
					for(int i = 0; i < indexDataCache.size(); i++)
					{
						IndexItemBean bean = indexDataCache.get(i);
						if(bean == null)
						{
							continue;
						}
						// The switch runs only for cache entries of the same type as the incoming
						// item. Other entries are skipped without matching.
						if(itemIntent.getItemType() == bean.getItemType())
						switch(itemIntent.getItemType())
						{
							// There is no break here, so a tweet item also falls into the shared
							// update below. Tweet, announcement and notice each match the first
							// cached entry of their type.
							case ConstData.TYPE_INDEX_WEIBO:
								indexDataCache.get(i).setTweetLocalId(itemIntent.getTweetLocalId());
							case ConstData.TYPE_INDEX_ANNOUNCE:
							case ConstData.TYPE_INDEX_NOTICE:
								indexDataCache.get(i).setContent(itemIntent.getContent());
								indexDataCache.get(i).setTitle(itemIntent.getTitle());
								indexDataCache.get(i).setCreateTime(itemIntent.getCreateTime());
								indexDataCache.get(i).setNewCount(itemIntent.getNewCount());
								isExist 	= true;
								break;
							case ConstData.TYPE_INDEX_LETTER:
								// Letter items match only when the sender user id is the same.
								// Otherwise the loop keeps searching.
								if(itemIntent.getFromUserId() == bean.getFromUserId())
								{
									isExist 	= true;
									indexDataCache.get(i).setContent(itemIntent.getContent());
									indexDataCache.get(i).setTitle(itemIntent.getTitle());
									indexDataCache.get(i).setCreateTime(itemIntent.getCreateTime());
									indexDataCache.get(i).setNewCount(itemIntent.getNewCount());
									indexDataCache.get(i).setFromUserPhoto(itemIntent.getFromUserPhoto());
								}
								break;
							case ConstData.TYPE_INDEX_TALK:
								DiscussionBean discussion 	= itemIntent.getTalkBean();
								// Discussion items match on the DiscussionBean remote id. A null
								// discussion never matches and ends up appended as a new entry.
								if(discussion != null && discussion.getRemoteId().equals(bean.getTalkBean().getRemoteId()))
								{
									isExist 	= true;
									indexDataCache.get(i).setContent(itemIntent.getContent());
									indexDataCache.get(i).setTitle(itemIntent.getTitle());
									indexDataCache.get(i).setCreateTime(itemIntent.getCreateTime());
									indexDataCache.get(i).setNewCount(itemIntent.getNewCount());
									
									indexDataCache.get(i).setTalkBean(discussion);
									indexDataCache.get(i).setFromUserId(itemIntent.getFromUserId());
									indexDataCache.get(i).setFromUserName(itemIntent.getFromUserName());
								}
								break;
							default:
								break;
						}
						// Stops at the first match, so only one cached entry is updated.
						if(isExist)
						{
							break;
						}
					}
					// No entry matched, so the item is added as new; the later sort sets its
					// place.
					if(!isExist)
					{
						indexDataCache.add(itemIntent);
					}
				}
				else
				{
					indexDataCache.add(itemIntent);
				}
			} 
			catch (JSONException e) 
			{
				e.printStackTrace();
			}
			return true;
		}
		@Override
		protected void onPostExecute(Boolean result) 
		{
			super.onPostExecute(result);
			new InitDataAsyncTask().execute();
		}
	}
	
	/**
	 * 初始化信息列表
	 *
	 */
	private class InitDataAsyncTask extends AsyncTask<Integer,String,String>
	{
		@Override
		protected void onPreExecute() 
		{
			super.onPreExecute();
		}
		@Override
		protected String doInBackground(Integer... params) 
		{
			//加载讨论组消息数据
			List<TalkBean> talks = AppContextData.getInstance().getChatDBHelperInstance().getAllDisMsgs();
			synchronized(mFailHm)
			{
				mFailHm.clear();
				if(talks != null && talks.size() > 0)
				{
					String key;
					for(TalkBean msg : talks)
					{
						key = "fail_"+ msg.getToDiscussionId();
						// The first message seen for a discussion is stored. A later one replaces
						// it only when its sending status is 1 or 3. For statuses 2, 1, 4 and 3 in
						// that order, the stored message ends as the one with status 3.
						if(mFailHm.containsKey(key) && (msg.getSendingStatus() == 1 || msg.getSendingStatus() == 3))
						{
							mFailHm.put("fail_"+ msg.getToDiscussionId(), msg);
						}
						else if(!mFailHm.containsKey(key))
						{
							mFailHm.put("fail_"+ msg.getToDiscussionId(), msg);
						}
					}
				}
			}
			//加载私信数据
			List<MessageBean> msgs = AppContextData.getInstance().getChatDBHelperInstance().getAllMsgs();
			// Private messages follow the same keep-first, replace-on-status-1-or-3 rule, keyed by
			// recipient uid, under failHm's lock.
			synchronized(failHm)
			{
				failHm.clear();
				if(msgs != null && msgs.size() >0)
				{
					String key;
					for(MessageBean msg : msgs)
					{
						key = "fail_"+ msg.getToUid();
						if(failHm.containsKey(key) && (msg.getSendingStatus() == 1 || msg.getSendingStatus() == 3))
						{
							failHm.put("fail_"+ msg.getToUid(), msg);
						}
						else if(!failHm.containsKey(key))
						{
							failHm.put("fail_"+ msg.getToUid(), msg);
						}
					}
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(String result)
		{
			super.onPostExecute(result);
			mData4Show.clear();
			List<IndexItemBean> indexDataCache 	= AppContextData.getInstance().getIndexDataInstance();
			if(indexDataCache.size() > 0)
			{
				sortClass sort = new sortClass();
				// Sorting the cache in place, before copying it, keeps the positions of mData4Show
				// and the cache the same. The delete and swipe handlers rely on this.
				Collections.sort(indexDataCache, sort);
				mData4Show.addAll(indexDataCache);
				loadPhoto(mData4Show);
			}
			refreshListView();
		}
	}
	/* 按创建时间倒序排列 */
	class sortClass implements Comparator 
	{
		@Override
		public int compare(Object arg0, Object arg1) 
		{
			IndexItemBean item0 = (IndexItemBean) arg0;
			IndexItemBean item1 = (IndexItemBean) arg1;
			int flag = item1.getCreateTime().compareTo(item0.getCreateTime());
			return flag;
		}
	}
}
