/*
 * Shows the user's announcements in one XListView that switches between two modes: all received
 * announcements (mode 5) and, for users with the announce role, the ones they manage (mode 1).
 * GetAnnounceListAsyncTask fetches a page through AnnounceApi, and its onPostExecute either
 * replaces or appends to the list for the current mode, then queues image thumbnail downloads. Two
 * broadcast receivers, registered in onCreate and unregistered in onDestroy, redraw the list when
 * thumbnails finish or when an announcement is deleted or read elsewhere. onCreate and onResume
 * also send the user to the gesture lock screen when the app returns from the background.
 */
package com.lanvolia.android.zhiku.activity.announcement;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvolia.android.zhiku.AppContextData;
import com.lanvolia.android.zhiku.ConstData;
import com.lanvolia.android.zhiku.R;
import com.lanvolia.android.zhiku.activity.TabMainActivity;
import com.lanvolia.android.zhiku.activity.common.CommonFragmentActivity;
import com.lanvolia.android.zhiku.activity.common.PagerAdapter;
import com.lanvolia.android.zhiku.activity.index.TabMainInfoActivity;
import com.lanvolia.android.zhiku.activity.more.LockScreenCheckActivity;
import com.lanvolia.android.zhiku.api.AnnounceApi;
import com.lanvolia.android.zhiku.dialog.WaitingDialog;
import com.lanvolia.android.zhiku.json.MessageBoxJson;
import com.lanvolia.android.zhiku.model.AnnounceBean;
import com.lanvolia.android.zhiku.model.ConfigBean;
import com.lanvolia.android.zhiku.model.CustomInfoBean;
import com.lanvolia.android.zhiku.model.FileBean;
import com.lanvolia.android.zhiku.model.IndexItemBean;
import com.lanvolia.android.zhiku.model.PhotoBean;
import com.lanvolia.android.zhiku.model.UserBean;
import com.lanvolia.android.zhiku.service.GetMessageInfoTask;
import com.lanvolia.android.zhiku.service.ListenNetState;
import com.lanvolia.android.zhiku.service.ZhiKuService;
import com.lanvolia.android.zhiku.threads.DownLoadThumbnailTask;
import com.lanvolia.android.zhiku.utils.CommonUtils;
import com.lanvolia.android.zhiku.utils.DateUtil;
import com.lanvolia.android.zhiku.utils.UserUtil;
import com.lanvolia.android.zhiku.view.XListView;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Vector;

/**
 *
 * 描述：公告列表
 */
public class MainAnnouncementActivity extends CommonFragmentActivity implements
        XListView.IXListViewListener {
	public static final String ANNOUNCE_DELETE_SUCCESS = "ANNOUNCE_DELETE_SUCCESS";
	public static final String ANNOUNCE_ADD_SUCCESS = "ANNOUNCE_ADD_SUCCESS";
	public static final String ANNOUNCE_READ_SUCCESS = "ANNOUNCE_READ_SUCCESS";
	/**
	 * Set to the current activity in onCreate, so other code can reach the live instance
	 * statically.
	 */
	public static MainAnnouncementActivity mInstance = null;

	public static List<AnnounceBean> mDataUnread4Show = new ArrayList<AnnounceBean>();
	public static List<AnnounceBean> mDataRead4Show = new ArrayList<AnnounceBean>();
	public static boolean mReadActHaveLoad = false;

	private String[] mChooseItems = null;
	/**
	 * Management-mode rows, filled only while mAnnounceType is 1; kept apart from mDataAll4Show so
	 * switching modes can reuse whichever list is already loaded.
	 */
	private List<AnnounceBean> mDataManger4Show = new ArrayList<AnnounceBean>();
	/**
	 * Rows of the all-announcements mode (mAnnounceType 5); also the list that read and delete
	 * broadcasts update.
	 */
	private List<AnnounceBean> mDataAll4Show = new ArrayList<AnnounceBean>();

	private AnnouncementAdapter mAdapter;

	private int mRefreshType = 0;// 0：下拉， 1：上拉 2:全部刷新
	private int mAnnounceType = 5;// 查询模式 1：需发布的公告 5：所有公告
	private boolean hasNextPageAll = true;// 是否有下一页 全部
	private boolean hasNextPageManage = true;// 是否有下一页 管理
	private XListView mManageListXLv;
	private LinearLayout mShowListLL;
	private RelativeLayout mEmptyContentLL;
	private TextView mEmptyContentTv;
	private TextView mTitleTv;
	private RelativeLayout mTitleRL;
	private Button mParentBackBtn;
	private View mDividerView;
	private View mMoreView;// 右侧按钮

	private ThumbnailRefreshRecevier mThumbnailRefreshRecevier = null;
	private RefreshUIRecevier mRefreshUIRecevier = null;// 通知该页面发生改变

	private UserBean mUserBean;
	WaitingDialog dlg = null;
	/**
	 * Next page number for loading more in mode 5: a full refresh resets it to 2 and each
	 * successful load-more adds one, so the pages requested run "", then "2", "3", and so on.
	 */
	private int mOrderPage = 2;
	/**
	 * Reset to true whenever a list task starts and set to false when an unread row is opened in
	 * mode 5; onResume reloads the list while it is false, so a newly read announcement shows as
	 * read.
	 */
	private boolean isReadItem = true;

	private View.OnClickListener onClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.act_topbar_title_tv:
			case R.id.act_topbar_title_rl:
			case R.id.act_topbar_more_iv:
				// Only users with the announce role get the mode chooser; for others these taps do
				// nothing.
				if (mUserBean.isAnnounceRole()) {
					showSpinner(mTitleTv);
				}
				break;
			default:
				break;
			}
		}
	};

	private AdapterView.OnItemClickListener onItemClick = new AdapterView.OnItemClickListener() {
		@SuppressWarnings("static-access")
		@Override
		public void onItemClick(AdapterView<?> arg0, View arg1,
				int position, long arg3) {
			// Rows open only with a network connection, because the detail screen loads the
			// announcement by its remote id.
			if (ListenNetState.haveInternet()) {
				AnnounceBean annonceBean = null;
				if(mAnnounceType==5){
					// The row position is reduced by one before indexing, so list position 1 maps
					// to the first bean.
					annonceBean = mDataAll4Show.get(position-1);
				}else{
					annonceBean = mDataManger4Show.get(position-1);
				}
				if (annonceBean != null) {
					Intent intent = new Intent(MainAnnouncementActivity.this,
							AnnounceInfoActivity.class);
					intent.putExtra("mAnnonceId", annonceBean.getRemoteId());
					if(mAnnounceType==5){
						// isManager tells the detail screen which mode the row came from: 0 for
						// the all list, 2 for the management list.
						intent.putExtra("isManager", 0);
					}else{
						intent.putExtra("isManager", 2);
					}
					startActivity(intent); 
					// A read time that is null, empty or the literal text "null" marks the
					// announcement as unread.
					if(annonceBean.getReadtime()==null || annonceBean.getReadtime().equals("") || annonceBean.getReadtime().equals("null")){
						if(mAnnounceType==5){
							isReadItem = false;
						}
					} 
				}
			} else {
				Toast.makeText(getApplicationContext(), "网络连接失败，请检查网络设置",
						Toast.LENGTH_SHORT).show();
			}

		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.act_tab_container_announce);
		mInstance = this;
		mChooseItems = new String[2];
		mChooseItems[0] = "公告列表";
		mChooseItems[1] = "公告管理";

		mUserBean = AppContextData.getInstance().getUserBeanInstance();

		mParentBackBtn = (Button) findViewById(R.id.act_topbar_back_btn);
		mDividerView = findViewById(R.id.act_topbar_line_view);
		mParentBackBtn.setVisibility(View.VISIBLE);
		mDividerView.setVisibility(View.VISIBLE);
		mParentBackBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		
		//手势锁定处理
		Intent intent = getIntent();
		if (intent != null) {
			boolean switchFromNotificationFlag = getIntent().getBooleanExtra(
	    			"notificationFlag", false);
			CustomInfoBean customInfoBean = AppContextData.getInstance().getCustomInfoBeanInstance();
			// When opened from a notification while the module check isModuleClosed(2) reports
			// closed, only the title is set before returning, so no receivers, list or tabs are
			// set up.
			if (switchFromNotificationFlag&&customInfoBean.isModuleClosed(2)){
				mTitleTv = (TextView) findViewById(R.id.act_topbar_title_tv);
				mTitleTv.setText("公告列表");
				Toast.makeText(mInstance, "该功能已被关闭，如有问题，请联系管理员", Toast.LENGTH_SHORT).show();
				return;
			}
			// A notification launch goes through the lock check unless ZhiKuService is already
			// locking.
			if (switchFromNotificationFlag&&!ZhiKuService.isLockingFlag){
				checkScreenLockGesture();
			}
		}

		// Only delete and read actions are registered; ANNOUNCE_ADD_SUCCESS is not part of this
		// filter.
		if (mRefreshUIRecevier == null) {
			IntentFilter filter = new IntentFilter();
			filter.addAction(ANNOUNCE_DELETE_SUCCESS);
			filter.addAction(ANNOUNCE_READ_SUCCESS);
			mRefreshUIRecevier = new RefreshUIRecevier();
			registerReceiver(mRefreshUIRecevier, filter);
		}
		if (mThumbnailRefreshRecevier == null) { 
            IntentFilter filter = new IntentFilter("THUMBNAIL_FINISH");    
            mThumbnailRefreshRecevier = new ThumbnailRefreshRecevier();   
            registerReceiver(mThumbnailRefreshRecevier, filter);    
        }

		mManageListXLv = (XListView) findViewById(R.id.manage_list_mlv);
		mManageListXLv.setOnItemClickListener(onItemClick);
		mManageListXLv.setPullLoadEnable(false);
		mManageListXLv.setPullRefreshEnable(true);
		mManageListXLv.setXListViewListener(this);
		mShowListLL = (LinearLayout) findViewById(R.id.announce_list_ll);
		mEmptyContentLL = (RelativeLayout) findViewById(R.id.act_fragment_content_ll);
		mEmptyContentTv = (TextView) findViewById(R.id.act_fragment_content_tv);

		// The list starts hidden while the tab pager is built; the tab and title setup below ends
		// by making the list the visible view.
		mManageListXLv.setVisibility(View.GONE);
		mShowListLL.setVisibility(View.VISIBLE);

		// Initialise Fragment with tabs
		this.initialiseTabHost(savedInstanceState);
		if (savedInstanceState != null) {
			// Restores the tab tag that onSaveInstanceState stored under "tab".
			mTabHost.setCurrentTabByTag(savedInstanceState.getString("tab")); // set the tab as per the saved state
		}

		// Intialise ViewPager
		this.intialiseViewPager();

		// 设置右侧工具按钮
		mTitleTv = (TextView) findViewById(R.id.act_topbar_title_tv);
		mTitleRL = (RelativeLayout) findViewById(R.id.act_topbar_title_rl);
		mMoreView = findViewById(R.id.act_topbar_more_iv);
		// Both branches show the same title; the role decides only whether the more button is
		// visible.
		if (mUserBean.isAnnounceRole()) {
			mTitleTv.setText("公告列表");
			mMoreView.setVisibility(View.VISIBLE);
		} else {
			mTitleTv.setText("公告列表");
			mMoreView.setVisibility(View.GONE);
		}
		mMoreView.setOnClickListener(onClick);
		mTitleRL.setOnClickListener(onClick);
		mTitleTv.setOnClickListener(onClick);

		mManageListXLv.setVisibility(View.VISIBLE);
		mShowListLL.setVisibility(View.GONE);
		// The first load is a pull-down refresh in mode 5 with an empty page argument, shown
		// behind a waiting dialog that onPostExecute closes.
		mRefreshType = 0;
		mAnnounceType = 5;
		dlg = new WaitingDialog(this, "正在加载");
		dlg.showDlg(); 
		new GetAnnounceListAsyncTask().execute(""); 
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		if (mTabHost != null) {
			outState.putString("tab", mTabHost.getCurrentTabTag()); // 保存当前选中的Tab位置
		}
		super.onSaveInstanceState(outState);
	}

	/**
	 * Intialise ViewPager
	 */
	private void intialiseViewPager() {
		// The unread fragment comes first and the read fragment second, the same order as the Tab1
		// and Tab2 tabs added in initialiseTabHost.
		List<Fragment> fragments = new Vector<Fragment>();
		fragments
				.add(Fragment.instantiate(this,
						AnnouncementUnreadFragment.class.getName()));
		fragments.add(Fragment.instantiate(this,
				AnnouncementReadFragment.class.getName()));
		this.mPagerAdapter = new PagerAdapter(
				super.getSupportFragmentManager(), fragments);
		mViewPager = (ViewPager) super.findViewById(R.id.viewpager);
		mViewPager.setAdapter(this.mPagerAdapter);
		mViewPager.setOnPageChangeListener(this);
	}

	/**
	 * Initialise the Tab Host
	 */
	private void initialiseTabHost(Bundle args) {
		// setup() must run before any tab is added to a TabHost found by id.
		mTabHost = (TabHost) findViewById(android.R.id.tabhost);
		mTabHost.setup();
		TabInfo tabInfo = null;
		View tabView1 = MainAnnouncementActivity.createTabView(mTabHost.getContext(), "未读公告");
		View tabView4 = MainAnnouncementActivity.createTabView(mTabHost.getContext(), "已读公告");
		MainAnnouncementActivity.AddTab(this, this.mTabHost,
				this.mTabHost.newTabSpec("Tab1").setIndicator(tabView1),
				(tabInfo = new TabInfo("Tab1",
						AnnouncementUnreadFragment.class, args)));
		this.mMapTabInfo.put(tabInfo.tag, tabInfo);
		MainAnnouncementActivity.AddTab(this, this.mTabHost,
				this.mTabHost.newTabSpec("Tab2").setIndicator(tabView4),
				(tabInfo = new TabInfo("Tab2",
						AnnouncementReadFragment.class, args)));
		this.mMapTabInfo.put(tabInfo.tag, tabInfo);

		this.mTabHost.setOnTabChangedListener(this);
	}

	/**
	 * Inflates act_tab and puts the label text into its tabsText view; the result is used as a tab
	 * indicator.
	 */
	private static View createTabView(final Context context, final String text) {
		View view = LayoutInflater.from(context).inflate(R.layout.act_tab, null);
		TextView tv = (TextView) view.findViewById(R.id.tabsText);
		tv.setText(text);
		return view;
	}

	/**
	 * Each tab's content comes from TabFactory, so the visible pages are the fragments held by the
	 * ViewPager.
	 */
	protected static void AddTab(MainAnnouncementActivity activity, TabHost tabHost,
			TabHost.TabSpec tabSpec, TabInfo tabInfo) {
		// Attach a Tab view factory to the spec
		tabSpec.setContent(activity.new TabFactory(activity));
		tabHost.addTab(tabSpec);
	}

	@Override
	protected void onDestroy() { 
		super.onDestroy();
		// Each receiver field is set only when its register call ran, so the null checks pair
		// every unregister with a register.
		if(mRefreshUIRecevier!=null){
			unregisterReceiver(mRefreshUIRecevier);
		}
		
		if(mThumbnailRefreshRecevier!=null){
			unregisterReceiver(mThumbnailRefreshRecevier);
		}

		// 刷新首页，更新未读提示
		new GetMessageInfoTask().execute("2");
	}

	private void showSpinner(View view) {
		getBuilder().show();
	}

	/**
	 * Ends the pull-down and pull-up animations and stamps the refresh time; it runs after every
	 * list request, failed ones too.
	 */
	private void onLoad() {
		mManageListXLv.stopRefresh();
		mManageListXLv.stopLoadMore();
		mManageListXLv.setRefreshTime(DateUtil.getCurrentDate());
	}

	@Override
	public void onRefresh() {
		mRefreshType = 0;// 下拉
		new GetAnnounceListAsyncTask().execute("");
	}

	@Override
	public void onLoadMore() {
		mRefreshType = 1;// 上拉
		if(mAnnounceType==5){
			new GetAnnounceListAsyncTask().execute(""+mOrderPage); 
		}else{
			// Management mode pages by cursor: the remote id of the last loaded row is sent as the
			// request argument, not a page number.
			new GetAnnounceListAsyncTask().execute(mDataManger4Show.get(mDataManger4Show.size()-1).getRemoteId());
		}
	}

	private class GetAnnounceListAsyncTask extends
			AsyncTask<String, String, String> { 
		AnnounceApi announceApi = null;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			isReadItem = true;
			announceApi = new AnnounceApi();
		}

		@Override
		protected String doInBackground(String... params) {
			String orderId=params[0];
			// The mode is read when the background work runs, so a task started just before a mode
			// switch fetches for the new mode.
			return announceApi.announceList(mAnnounceType, orderId);
		}

		@Override
		protected void onPostExecute(String result) {
			if (dlg != null) {
				dlg.closeDlg();
			}
			onLoad();
			// Any result other than "success" goes to TabMainActivity's handler together with the
			// API response code; no list is changed in that case.
			if (result.equals("success")) {
				List<AnnounceBean> announceList = announceApi.getAnnoucesList();
				switch (mRefreshType) {
				case 0:// 下拉
				case 2:// 全部刷新
					// Refresh types 0 and 2 replace the whole list of the current mode, while type
					// 1 below appends to it.
					if (mAnnounceType==1) {
						mDataManger4Show.clear(); 
						if (announceList.size() > 0) {
							mEmptyContentLL.setVisibility(View.GONE);
						} else {
							mEmptyContentLL.setVisibility(View.VISIBLE);
							mEmptyContentTv.setText("目前您还没有发布过任何公告，如有需要，请去web端发布您的公告");
						}

						if (announceList != null && announceList.size() > 0) {
							for (int j = 0; j < announceList.size(); j++) {
								mDataManger4Show.add(announceList.get(j));
							}
						}
						loadThumbnail(mDataManger4Show);
						hasNextPageManage = announceApi.hasNextPage();
					} else {
						// A full refresh in mode 5 starts paging over, so the next load-more asks
						// for page 2.
						mOrderPage=2;
						if(mDataAll4Show.size()>0){
							mDataAll4Show.clear();
						}
						if (announceList.size() > 0) {
							mEmptyContentLL.setVisibility(View.GONE);
						} else {
							mEmptyContentLL.setVisibility(View.VISIBLE);
							mEmptyContentTv.setText("目前还没有收到任何公告，请后续继续关注");
						}

						if (announceList != null && announceList.size() > 0) {
							for (int j = 0; j < announceList.size(); j++) {
								mDataAll4Show.add(announceList.get(j));
							}
							AnnounceBean annBean = mDataAll4Show.get(0); 
							// When the newest announcement is still unread, an index item is built
							// and broadcast as JSON so the home screen can list it; the title is
							// URL-encoded, and the count comes from TabMainInfoActivity's unread
							// array.
							if(annBean.getReadtime()==null || annBean.getReadtime().equals("") || annBean.getReadtime().equals("null")){ 
								IndexItemBean item=new IndexItemBean();
								item.setCreateTime(annBean.getCreateTime());
								item.setItemType(ConstData.TYPE_INDEX_ANNOUNCE);
								item.setNewCount(TabMainInfoActivity.mUnreadNum[6]);
								item.setTitle("公告");
								item.setContent(URLEncoder.encode(annBean.getTitle()));
								MessageBoxJson messageBoxJson=new MessageBoxJson();
								String jsonItemStr=messageBoxJson.generateItemStr(item);
								Intent intent = new Intent("BROADCAST_INDEX_ADD_RESULT");
								intent.putExtra("item_json", jsonItemStr);
								AppContextData.getInstance().sendBroadcast(intent); 
							}
						}
						loadThumbnail(mDataAll4Show);
						hasNextPageAll = announceApi.hasNextPage();
					}
					// Rebuilds the adapter for the current mode and sets the empty view and
					// whether pulling up can load more.
					refreshListView();
					break;
				case 1:// 上拉
					if (mAnnounceType==1) {  
						if (announceList != null && announceList.size() > 0) {
							for (int j = 0; j < announceList.size(); j++) {
								mDataManger4Show.add(announceList.get(j));
							}
						}
						loadThumbnail(mDataManger4Show);
						hasNextPageManage = announceApi.hasNextPage();
						// After an append, pulling up stays enabled only while the API reports
						// another page.
						mManageListXLv.setPullLoadEnable(hasNextPageManage);
					} else {  
						// The page counter moves up even when the returned page is empty.
						mOrderPage+=1;
						if (announceList != null && announceList.size() > 0) {
							for (int j = 0; j < announceList.size(); j++) {
								mDataAll4Show.add(announceList.get(j));
							}
						} 
						loadThumbnail(mDataAll4Show);
						hasNextPageAll = announceApi.hasNextPage();
						mManageListXLv.setPullLoadEnable(hasNextPageAll);
					}
					// An append only notifies the existing adapter; no new adapter is built.
					if (mAdapter != null) {
						mAdapter.notifyDataSetChanged();
					}
					break;
				default:
					break;
				}
			} else {
				TabMainActivity.mInstance.handleResultInfo(
						MainAnnouncementActivity.this, result,
						announceApi.getResponseCode());
			}
			super.onPostExecute(result);
		}
	}

	/** 下载缩略图 **/
	private void loadThumbnail(List<AnnounceBean> sourceBeans) {
		List<PhotoBean> downList = new ArrayList<PhotoBean>();
		for (AnnounceBean bean : sourceBeans) {
			// Announcements without attachments, or whose resource file name is null, empty or the
			// text "null", are skipped.
			if (bean.getAccCount() <= 0) {
				continue;
			}
			String fileName = bean.getResFileName();
			if (fileName == null || fileName.equals("")
					|| fileName.equals("null")) {
				continue;
			}

			FileBean fileBean = new FileBean();
			fileBean.setExtType(bean.getResFileExt());
			fileBean.setRemoteId(bean.getResFileId());
			fileBean.setName(fileName);
			// FileBean is built only to classify the attachment; only type 1 (images) gets a
			// thumbnail request.
			int ftype = fileBean.getFileType();
			if (ftype == 1) {// 图片
				String localPath = fileBean.getLocalPath();
				PhotoBean photoBean = new PhotoBean();
				photoBean.setPhotoType(3);
				photoBean.setPhotoId(bean.getResFileId());
				// The resource file id is used as both photo id and key, and the local path from
				// FileBean goes in as the object.
				photoBean.setKey(bean.getResFileId());
				photoBean.setExtType(bean.getResFileExt());
				photoBean.setObj(localPath);
				downList.add(photoBean);
			}
		}
		// All thumbnails of one list go to a single DownLoadThumbnailTask, and no task starts when
		// there are no images.
		if (downList.size() > 0) {
			DownLoadThumbnailTask downLoadThumbnailTask = new DownLoadThumbnailTask();
			downLoadThumbnailTask.setDownType(3);
			downLoadThumbnailTask.execute(downList);
		}

	}

	private void refreshListView() {
		if (mAnnounceType == 1) {
			// A new adapter is made on every call, and the mode number passed to it matches the
			// list it shows.
			mAdapter = new AnnouncementAdapter(MainAnnouncementActivity.this,
					mDataManger4Show, 1);
			mManageListXLv.setAdapter(mAdapter);
			// Pull-up loading is turned on only for a non-empty list; an empty list shows the
			// empty-state text instead.
			if (mDataManger4Show.size() > 0) {
				mEmptyContentLL.setVisibility(View.GONE);
				mManageListXLv.setPullLoadEnable(hasNextPageManage);
			} else {
				mEmptyContentLL.setVisibility(View.VISIBLE);
				mEmptyContentTv.setText("目前您还没有发布过任何公告，如有需要，请去web端发布您的公告");
			}
		} else {
			mAdapter = new AnnouncementAdapter(MainAnnouncementActivity.this,
					mDataAll4Show, 5);
			mManageListXLv.setAdapter(mAdapter);
			if (mDataAll4Show.size() > 0) {
				mEmptyContentLL.setVisibility(View.GONE);
				mManageListXLv.setPullLoadEnable(hasNextPageAll);
			} else {
				mEmptyContentLL.setVisibility(View.VISIBLE);
				mEmptyContentTv.setText("目前还没有收到任何公告，请后续继续关注");
			}
		}
	}

	private AlertDialog.Builder getBuilder() {
		return new AlertDialog.Builder(this).setTitle("请选择").setItems(
				mChooseItems, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface arg0, int arg1) {
						// Choice 0 is the all list (mode 5) and any other choice is management
						// (mode 1); each makes a request only when its list is empty, otherwise it
						// redraws from the rows it already holds.
						if (arg1 == 0) {
							mTitleTv.setText("公告列表");
							mMoreView.setVisibility(View.VISIBLE);
							mAnnounceType = 5;
							if (mDataAll4Show.size() <= 0) {
								mRefreshType = 0;
								dlg = new WaitingDialog(MainAnnouncementActivity.this, "正在加载");
								dlg.showDlg(); 
								new GetAnnounceListAsyncTask().execute("");
							} else {
								refreshListView();
							}

							mManageListXLv.setVisibility(View.VISIBLE);
							mShowListLL.setVisibility(View.GONE);
						} else {
							mTitleTv.setText("公告管理");
							mMoreView.setVisibility(View.VISIBLE);
							mManageListXLv.setVisibility(View.VISIBLE);
							// Pull-up loading stays off until the management list is drawn or
							// loaded and its next-page flag is known.
							mManageListXLv.setPullLoadEnable(false);
							mManageListXLv.setPullRefreshEnable(true);
							mShowListLL.setVisibility(View.GONE);
							mAnnounceType = 1;
							if (mDataManger4Show.size() <= 0) {
								mRefreshType = 0;
								dlg = new WaitingDialog(MainAnnouncementActivity.this, "正在加载");
								dlg.showDlg(); 
								new GetAnnounceListAsyncTask().execute("");
							} else {
								refreshListView();
							}
						}
					}
				});
	}

	/**
	 * Listens for "THUMBNAIL_FINISH" and redraws the rows so images that just arrived show up.
	 */
	public class ThumbnailRefreshRecevier extends BroadcastReceiver {    
        @Override    
        public void onReceive(Context context, Intent intent) {
        	if(mAdapter!=null){
        		mAdapter.notifyDataSetChanged();
        	}
        }
    }
	
	public class RefreshUIRecevier extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// 删除公告列表
			if (intent.getAction().equals(ANNOUNCE_DELETE_SUCCESS)) {
				String tweetId = intent.getStringExtra("announceId");
				boolean isDel = intent.getBooleanExtra("isDel", false);
				// A delete broadcast with isDel false changes nothing.
				if (isDel) {
					if (mDataManger4Show.size() > 0) {
						// Only the first row whose remote id matches is removed, from each list
						// separately.
						for (int i = 0; i < mDataManger4Show.size(); i++) {
							if (mDataManger4Show.get(i) != null
									&& mDataManger4Show.get(i).getRemoteId()
											.equals(tweetId)) {
								mDataManger4Show.remove(i);
								break;
							}
						}
					}
					if (mDataAll4Show.size() > 0) {
						for (int i = 0; i < mDataAll4Show.size(); i++) {
							if (mDataAll4Show.get(i) != null
									&& mDataAll4Show.get(i).getRemoteId()
											.equals(tweetId)) {
								mDataAll4Show.remove(i);
								break;
							}
						}
					}
					if (mAdapter != null) {
						mAdapter.notifyDataSetChanged();
					}
				}
			} else if (intent.getAction().equals(ANNOUNCE_READ_SUCCESS)) {  
				String tweetId = intent.getStringExtra("announceId"); 
				if (mDataAll4Show.size() > 0) {
					for (int i = 0; i < mDataAll4Show.size(); i++) {
						if (mDataAll4Show.get(i) != null
								&& mDataAll4Show.get(i).getRemoteId().equals(tweetId)) {
							// Marks the matching row as read by writing the current date as text
							// into its read time, which the empty and "null" checks elsewhere then
							// treat as read.
							mDataAll4Show.get(i).setReadtime(DateUtil.getCurrentDate()+"");
							break;
						}
					} 
				}
				if (mAdapter != null) {
					mAdapter.notifyDataSetChanged();
				}
			}
		}
	}
	
	@Override
    public void onPageSelected(final int position) {  
		super.onPageSelected(position); 
    } 
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean flag = true;
		// The back key finishes the activity and is reported as handled; all other keys go to the
		// parent class.
		if(keyCode == KeyEvent.KEYCODE_BACK){

			finish();
		}else{
			flag = super.onKeyDown(keyCode, event);
		}
		return flag;
	} 
	
	/** 判断锁定 **/
	private void checkScreenLockGesture(){
		UserUtil userUtil = AppContextData.getInstance().getUserUtilInstance();
		ConfigBean configBean = userUtil.getConfigBeanByUserId(AppContextData.getInstance().getUserBeanInstance().getRemoteId());
		// Nothing happens when no gesture is set; otherwise the lock screen opens, tagged as
		// coming from announcements, and this activity finishes.
		if (configBean.getLockScreenGesture() != null
    			&& !configBean.getLockScreenGesture().equals("")) {
			Intent intentLock = new Intent(
	    			this,
	    			LockScreenCheckActivity.class);
			intentLock.putExtra("QuickAct",ConstData.LOCK_SCREEN_ACT_ANNOUNCE);  
			startActivity(intentLock);
	        finish();
		}	
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		CommonUtils.log("i", "TabMainFlowAppActivity==>onResume==>","on resume 1");    
		Intent intent = getIntent();
		if(intent!=null){
			// 程序在锁定状态则退出界面前先判断加锁
    		if(ZhiKuService.isLockingFlag){
    			CommonUtils.log("i", "TabMainFlowAppActivity==>onResume==>","on resume 1-1==ZhiKuService.isLockingFlag=true");
    			checkScreenLockGesture();
    			return;
    		}
    		
    		CommonUtils.log("i", "TabMainFlowAppActivity==>onResume==>","on resume 2==");
			boolean switchFromNotificationFlag = intent.getBooleanExtra("notificationFlag", false);
			if(switchFromNotificationFlag){
				CommonUtils.log("i", "TabMainFlowAppActivity==>onResume==>","on resume 3" + (new Date().getTime() - ZhiKuService.mZkbackTime));    
				// The wait is 60000 ms; for example, with mZkbackTime 90 seconds ago and the app
				// not in the foreground, 90000 is at least 60000, so the lock check runs.
				if(!ZhiKuService.isForeground&&(new Date().getTime() - ZhiKuService.mZkbackTime)>= 60000L){// 应用程序在后台,并且超过一分钟，则加锁 switchFromNotificationFlag 为true表示是在非首页模块
					CommonUtils.log("i", "TabMainFlowAppActivity==>onResume==>","on resume 4");
					checkScreenLockGesture();
					return;
				}
			}
		}
		
    	try{
    		// This repeats the one-minute background test for launches not from a notification;
    		// when no lock is needed the app is marked as being in the foreground.
    		if(!ZhiKuService.isForeground&&(new Date().getTime() - ZhiKuService.mZkbackTime)>= 60000L&&!ZhiKuService.isLockingFlag){// 应用程序在后台,并且超过一分钟，则加锁
    			CommonUtils.log("i", "TabMainFlowAppActivity==>onResume==>isHomeMode","on resume 5");  	
    			checkScreenLockGesture();
				return;
    		}else{
    			ZhiKuService.isForeground=true;
    			CommonUtils.log("i", "-----------","=========================前台运行"+(new Date().getTime() - ZhiKuService.mZkbackTime));   
    		} 
    	}catch (Exception e) {
			e.printStackTrace();
		}
    	// Clearing the notification extras on the kept intent stops a later resume from taking the
    	// notification path again.
    	intent.putExtra("switchId", -1);
    	intent.putExtra("notificationFlag", false);
    	if(!isReadItem){
			mRefreshType = 0;
			dlg = new WaitingDialog(MainAnnouncementActivity.this, "正在加载");
			dlg.showDlg();
			new GetAnnounceListAsyncTask().execute("");
		}
	}
}
