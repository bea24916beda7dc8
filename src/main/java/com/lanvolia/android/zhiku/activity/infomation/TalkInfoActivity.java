/*
 * Shows the user's discussion groups in a pull-to-refresh list, loads them from DiscussionApi in
 * background tasks, and keeps the list in step with broadcasts from other screens. onCreate
 * registers four receivers and binds the views. resetView then starts the first load and attaches
 * TalkInfoAdapter to mData4Show, and LoadFailDis rebuilds the shared failed-message map.
 * GetTalkListAsyncTask takes a refresh type, a time cursor and the ids to skip: types 0 and 2
 * replace the list and type 1 appends to it. The receivers are unregistered in onDestroy, and
 * onCreate and onResume can hand control to the lock-screen check.
 */
package com.lanvolia.android.zhiku.activity.infomation;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvolia.android.zhiku.AppContextData;
import com.lanvolia.android.zhiku.ConstData;
import com.lanvolia.android.zhiku.R;
import com.lanvolia.android.zhiku.activity.BaseActivity;
import com.lanvolia.android.zhiku.activity.TabMainActivity;
import com.lanvolia.android.zhiku.activity.backup.TalkDetailActivity;
import com.lanvolia.android.zhiku.activity.common.ChooseUserActivity;
import com.lanvolia.android.zhiku.activity.index.TabMainInfoActivity;
import com.lanvolia.android.zhiku.activity.more.LockScreenCheckActivity;
import com.lanvolia.android.zhiku.api.DiscussionApi;
import com.lanvolia.android.zhiku.dialog.HyCloudToast;
import com.lanvolia.android.zhiku.dialog.WaitingDialog;
import com.lanvolia.android.zhiku.model.ConfigBean;
import com.lanvolia.android.zhiku.model.DiscussionBean;
import com.lanvolia.android.zhiku.model.TalkBean;
import com.lanvolia.android.zhiku.model.UserBean;
import com.lanvolia.android.zhiku.service.ListenNetState;
import com.lanvolia.android.zhiku.service.ZhiKuService;
import com.lanvolia.android.zhiku.utils.CommonUtils;
import com.lanvolia.android.zhiku.utils.DateUtil;
import com.lanvolia.android.zhiku.utils.UserUtil;
import com.lanvolia.android.zhiku.view.XListView;

import java.util.ArrayList;
import java.util.List;

public class TalkInfoActivity extends BaseActivity implements XListView.IXListViewListener {
	/**
	 * Points at the most recently created instance; it is assigned in onCreate.
	 */
	public static TalkInfoActivity mInstance;
	private Button mBackBtn;
	private XListView mTalkInfoXlv;
	private LinearLayout mNewTalkLL;
	private ImageView mRefreshIv;
	private ImageView mRefreshNewIv;

	/**
	 * Passed to getDiscussion as the number of rows to request.
	 */
	private int mPageSize = 10;
	/**
	 * Makes resetView start the initial load and create the adapter only on its first call.
	 */
	private Boolean mHaveLoaded = false;
	private Context mContext;
	/**
	 * When false, the next GetTalkListAsyncTask shows a waiting dialog in onPreExecute;
	 * pull-to-refresh sets it true because the list header already shows progress.
	 */
	private boolean isShowToastFlag = false;
	private TalkInfoAdapter mAdapter = null;

	/**
	 * The adapter is built over this same list, so it is only changed in place (clear, add,
	 * remove) and then followed by notifyDataSetChanged, never replaced.
	 */
	private List<DiscussionBean> mData4Show = new ArrayList<DiscussionBean>();

	private RelativeLayout mEmptyContentLL;
	private TextView mEmptyContentTv;
	private UnreadInfomationNumRecevier mUnreadInfomationNumRecevier = null;// 更改消息
	private TalkRefreshRecevier mTalkRefreshRecevier = null;
	private LoadFailRecevier mLoadFailRecevier = null;
	private TalkFailRecevier mTalkFailRecevier = null;
	TabMainActivity mTabMain;
	
	/**
	 * Request codes that onActivityResult uses to tell a returning detail screen from a returning
	 * user chooser.
	 */
	public static final int TALK_DETAIL_RESULT=5;
	public static final int NEW_TALK_RESULT=4;
	/**
	 * LOAD_FAIL_TALK makes LoadFailDis run again; LOAD_FAIL_TALK_ITEM is sent when LoadFailDis
	 * finishes and makes the list reload.
	 */
	public static final String LOAD_FAIL_TALK = "LOAD_FAIL_TALK";
	public static final String LOAD_FAIL_TALK_ITEM = "LOAD_FAIL_TALK_ITEM";
	/**
	 * 覆写onCreate方法
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.act_main_talkinfo);

		mContext = this;
		mInstance = this;
		// Finishes the message screen if one exists, so the two screens are not open at the same
		// time.
		if (MessageInfoActivity.mInstance != null) {
			MessageInfoActivity.mInstance.finish();
		}
		// Each receiver field is null in a new instance, so each receiver is registered once per
		// onCreate and matched by an unregister in onDestroy.
		if (mUnreadInfomationNumRecevier == null) {
			IntentFilter filter = new IntentFilter(
					"REFRESH_UNREADNUM_RECEIVER");
			mUnreadInfomationNumRecevier = new UnreadInfomationNumRecevier();
			mContext.registerReceiver(mUnreadInfomationNumRecevier, filter);
		}
		if (mLoadFailRecevier == null) {
			Log.i("注册", "注册刷新失败");
			IntentFilter filter = new IntentFilter(LOAD_FAIL_TALK);
			mLoadFailRecevier = new LoadFailRecevier();
			registerReceiver(mLoadFailRecevier, filter);
		}
		if (mTalkRefreshRecevier == null) {
			//注册讨论组刷新广播
			IntentFilter filter = new IntentFilter();
			filter.addAction("TALKINFO_REFRESH_RESULT");
			filter.addAction("TALKINFO_REFRESH_UNREAD_RESULT");
			filter.addAction("TALKINFO_RELOAD_RESULT");
			mTalkRefreshRecevier = new TalkRefreshRecevier();
			registerReceiver(mTalkRefreshRecevier, filter);
		}
		if (mTalkFailRecevier == null) {
			IntentFilter filter = new IntentFilter();
			filter.addAction(LOAD_FAIL_TALK_ITEM);
			mTalkFailRecevier = new TalkFailRecevier();
			registerReceiver(mTalkFailRecevier, filter);
		}

		mTalkInfoXlv = (XListView) findViewById(R.id.act_main_talk_all_mlv);
		mNewTalkLL = (LinearLayout) findViewById(R.id.act_main_talk_new_ll);
		mBackBtn = (Button) findViewById(R.id.act_common_topbar_back_btn);
		mRefreshIv = (ImageView) findViewById(R.id.act_common_topbar_refresh_iv);
		mRefreshNewIv = (ImageView) findViewById(R.id.act_common_topbar_refresh_new_iv);

		mEmptyContentLL = (RelativeLayout) findViewById(R.id.act_fragment_content_ll);
		mEmptyContentTv = (TextView) findViewById(R.id.act_fragment_content_tv);

		// Order matters: listeners are wired first, then resetView starts the first load and
		// attaches the adapter, then LoadFailDis rebuilds the failure map, and its completion
		// broadcast triggers one more load.
		setViews();
		resetView();
		new LoadFailDis().execute();
		//屏幕锁检查
		Intent intent = getIntent();
		if(intent!= null){
			// The lock check runs here only when the screen was opened from a notification and no
			// lock screen is already showing.
			boolean switchFromNotificationFlag = getIntent().getBooleanExtra("notificationFlag", false);
			if(switchFromNotificationFlag){
				if(!ZhiKuService.isLockingFlag){
					checkScreenLockGesture();// 检测屏幕手势
				}
			}
		}
	}

	/**
	 * 设置视图
	 */
	private void setViews() {

		// Loading by pulling up stays off until a response reports a next page.
		mTalkInfoXlv.setPullLoadEnable(false);
		mTalkInfoXlv.setPullRefreshEnable(true);
		mTalkInfoXlv.setOnItemClickListener(onItemClick);
		mTalkInfoXlv.setXListViewListener(this);

		mNewTalkLL.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				
				boolean netStatus = ListenNetState.haveInternet();
				if (netStatus) {
					Intent intentUser = new Intent(mContext, ChooseUserActivity.class);
					startActivityForResult(intentUser, NEW_TALK_RESULT);
				} else {
					Toast.makeText(mContext, "网络连接失败，请检查网络设置", Toast.LENGTH_SHORT).show();
				}
			}
		});

		mRefreshIv.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// 刷新有更新内容的讨论组
				mPageSize = 10;
				// Refresh type "2" with cursor "-1" and no skipped ids, the same request as
				// pull-to-refresh; the waiting dialog depends on whatever isShowToastFlag was last
				// set to.
				new GetTalkListAsyncTask().execute("2", "-1", "");

			}
		});

		mBackBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// 完成操作，回到TabMainAct
				finishAct();
			}
		});
	}

	private void finishAct() {
		finish();
	}

	/**
	 * 数据加载完成，停止XListView的刷新行为，并更新时间信息
	 */
	private void onLoad() {
		mTalkInfoXlv.stopRefresh();
		mTalkInfoXlv.stopLoadMore();
		mTalkInfoXlv.setRefreshTime(DateUtil.getCurrentDate());
	}

	/**
	 * 下拉刷新
	 */
	@Override
	public void onRefresh() {
		isShowToastFlag = true;
		mPageSize = 10;
		new GetTalkListAsyncTask().execute("2", "-1", "");
	}

	/**
	 * 上拉加载
	 */
	@Override
	public void onLoadMore() {
		isShowToastFlag = false;
		// The paging cursor is the time of the last shown row. If the last two rows share time T
		// and have ids 7 and 9, the request sends orderId T and repeateIds ",7,9".
		String orderId = mData4Show.get(mData4Show.size() - 1).getTime();
		String repeateIds = generateRepeateIds(orderId);

		mPageSize = 10;
		new GetTalkListAsyncTask().execute("1", orderId, repeateIds);
	}

	/**
	 * Every match is prefixed with a comma, so a non-empty result always starts with ","; the
	 * result is "" when no shown row has that time.
	 */
	private String generateRepeateIds(String orderId) {
		String repeateIds = "";
		for (int i = 0; i < mData4Show.size(); i++) {

			DiscussionBean discussion = mData4Show.get(i);
			if (discussion != null && discussion.getTime() != null
					&& discussion.getTime().equals(orderId)) {
				repeateIds = repeateIds + "," + discussion.getRemoteId();
			}
		}
		return repeateIds;
	}

	/**
	 * 从TalkInfoAct中跳转 TalkDetailActivity
	 */
	private void skip2DetailAct(String talkName, String talkRemoteId,
			String users, boolean isNewFlag, int ownerId, String ownerName,
			int type, String circleId) {
		// The circle id goes under both formId and circle_id, and the name under both talkName and
		// circle_name; the detail screen's return is handled as TALK_DETAIL_RESULT.
		Intent intent = new Intent(mContext, TalkDetailActivity.class);
		intent.putExtra("talkName", talkName);
		intent.putExtra("dissionId", talkRemoteId);
		intent.putExtra("ownerId", ownerId);
		intent.putExtra("ownerName", ownerName);
		intent.putExtra("formId", circleId);
		intent.putExtra("type", type);
		intent.putExtra("circle_id", circleId);
		intent.putExtra("circle_name", talkName);
		intent.putExtra("users", users);
		intent.putExtra("isNewFlag", isNewFlag);
		startActivityForResult(intent, TALK_DETAIL_RESULT);
	}
	/*
	 * 异步获取讨论组列表
	 */
	private class GetTalkListAsyncTask extends
			AsyncTask<String, String, String> {

		/**
		 * Created only if isShowToastFlag was false when the task started, so closing it is
		 * guarded by the null check.
		 */
		WaitingDialog dlg = null;
		DiscussionApi talkApi = new DiscussionApi();

		/**
		 * Parsed from the first argument: 0 is the initial load, 2 a refresh (both replace the
		 * list), and 1 a page appended to the end.
		 */
		int refreshType = 0;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if (!isShowToastFlag) {
				dlg = new WaitingDialog(mContext, "正在加载");
				dlg.showDlg();
			}
		}

		@Override
		protected String doInBackground(String... params) {
			String responseResult = "normal";

			refreshType = Integer.valueOf(params[0]);

			String orderId = params[1];
			String repeateIds = params[2];

			//调用API获取讨论组列表
			responseResult = talkApi.getDiscussion(orderId, repeateIds,
					mPageSize, 4);

			return responseResult;
		}

		@Override
		protected void onPostExecute(String result) {

			if (dlg != null) {
				dlg.closeDlg();
			}
			// Set after every response, so a later request that does not reset the flag shows no
			// dialog.
			isShowToastFlag = true;
			// Stops both the header and footer spinners whether or not the request succeeded.
			onLoad();

			if (result.equals("success")) {

				// 请求成功
				List<DiscussionBean> beans = talkApi.getDiscussions();

				switch (refreshType) {
				// Case 0 has no break and falls into case 2, so an initial load also clears and
				// replaces the list.
				case 0:// 初始化,单位用户登录，或者信息界面初始化

				case 2:// 刷新

					// Clearing before adding means a refresh shows exactly the returned rows; an
					// empty result leaves the list empty and shows the hint.
					if (mData4Show.size() > 0) {
						mData4Show.clear();
					}

					if (beans.size() > 0) {
						// 讨论空提示状态
						mEmptyContentLL.setVisibility(View.GONE);
					} else {
						mEmptyContentLL.setVisibility(View.VISIBLE);
						mEmptyContentTv.setText("目前还没有讨论组哦，试下“创建讨论组”吧");
					}

					if (beans.size() > 0) {
						for (int i = 0; i < beans.size(); i++) {
							mData4Show.add(beans.get(i));
						}
					}
					refreshListView();
					break;
				case 1:// 上拉
					// An empty page adds nothing, and refreshListView still runs.
					if (beans.size() > 0) {
						// 刷新问题,过滤重复数据
						DiscussionBean beanNew = beans.get(beans.size() - 1);
						DiscussionBean beanOld = mData4Show.get(mData4Show
								.size() - 1);

						// If the new page ends with the same remote id as the list, the whole page
						// is treated as already shown and dropped; otherwise every returned row is
						// appended.
						if (beanNew == null || beanOld == null
								|| !beanNew.getRemoteId()
										.equals(beanOld.getRemoteId())) {
							// 加载后添加消息
							for (int i = 0; i < beans.size(); i++) {
								mData4Show.add(beans.get(i));
							}
						}
					}
					refreshListView();
					break;
					
				default:
					break;
				}

				// The footer is enabled or disabled purely from the hasNextPage flag of this
				// response.
				boolean hasNextpage = talkApi.isHasNextPage();
				if (hasNextpage) {
					mTalkInfoXlv.setPullLoadEnable(true);
				} else {
					mTalkInfoXlv.setPullLoadEnable(false);
				}
				// After a successful load, the page size becomes the number of rows now shown, or
				// 10 when none are shown.
				// With 30 rows, a reload that does not reset it first (the failed-item receiver)
				// asks for 30 rows, so the list keeps its length. Every other request path sets it
				// back to 10.
				mPageSize = mData4Show.size() > 0 ? mData4Show.size() : 10;

			} else {
				// Any result other than "success" is passed, together with the API's response
				// code, to TabMainActivity for handling.
				TabMainActivity.mInstance.handleResultInfo(mContext, result,
						talkApi.getResponseCode());
			}
			super.onPostExecute(result);

		}

	}
	/**
	 * Rebuilds the shared map of failed messages per discussion on a worker thread, then announces
	 * the result.
	 */
	private class LoadFailDis extends AsyncTask<String, String, String> {

		@Override
		protected void onPreExecute() {

			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... params) {

			
			// Reads every discussion message from the chat database.
			List<TalkBean> msgs = AppContextData.getInstance()
					.getChatDBHelperInstance().getAllDisMsgs();

			
			// The shared failure map is cleared and rebuilt under its lock, so entries from
			// deleted discussions do not survive.
			synchronized (TabMainInfoActivity.mFailHm) {
				TabMainInfoActivity.mFailHm.clear();
				for (TalkBean msg : msgs) {
					
					// One message is kept per key "fail_" plus discussion id. The first message
					// seen is stored, and a later one replaces it only if its sending status is 1
					// or 3. For statuses 2, 1, 3 in that order, the stored message ends up being
					// the third.
					if(TabMainInfoActivity.mFailHm.containsKey("fail_"+msg.getToDiscussionId())){
								
						if(msg.getSendingStatus()==1||msg.getSendingStatus()==3){
							TabMainInfoActivity.mFailHm.put("fail_"+msg.getToDiscussionId(), msg);
						}
					}else{
						TabMainInfoActivity.mFailHm.put("fail_"+msg.getToDiscussionId(), msg);
					}
				}
			}

			return null;
		}

		@Override
		protected void onPostExecute(String result) {

			// Sent through the application context; TalkFailRecevier catches it and reloads the
			// list after the map is rebuilt.
			Intent intent = new Intent(LOAD_FAIL_TALK_ITEM);
			AppContextData.getInstance().sendBroadcast(intent);

			super.onPostExecute(result);
		}
	}
	public class LoadFailRecevier extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			Log.i("load_fail_recevier", "dddddddddddddddddd");
			// Every LOAD_FAIL_TALK broadcast starts a new rebuild of the failure map.
			new LoadFailDis().execute();
		}

	}
	public class TalkRefreshRecevier extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			if (mData4Show != null) {
				// 修改讨论组主题
				if (intent.getAction()
						.equals("TALKINFO_REFRESH_RESULT")) {
					String talkId = intent.getStringExtra("talk_id");
					int type = intent.getIntExtra("handle_type", 0);
					String talkName = intent.getStringExtra("talk_name");

					int ownerId = intent.getIntExtra("owner_id", 0);
					String ownerName = intent.getStringExtra("owner_name");

					// Only the first row whose remote id equals talk_id is changed; the break
					// after the switch ends the scan, including right after a removal.
					for (int i = 0; i < mData4Show.size(); i++) {
						DiscussionBean discussion = mData4Show.get(i);
						if (discussion != null
								&& discussion.getRemoteId().equals(talkId)) {
							switch (type) {
							case 1:
								discussion.setSubject(talkName);
								break;
							case 2:
								discussion.setOwnerId(ownerId);
								discussion.setOwnerName(ownerName);
								break;
							case 3:
								mData4Show.remove(i);
								break;
							}
							break;
						}
					}

					if (mAdapter != null) {
						mAdapter.notifyDataSetChanged();
					}

				} else if (intent.getAction().equals(
						"TALKINFO_RELOAD_RESULT")) {
					// A full reload with the waiting dialog and the page size reset to 10.
					isShowToastFlag = false;
					mPageSize = 10;
					new GetTalkListAsyncTask().execute("2", "-1", "");
				} else if (intent.getAction().equals(
						"TALKINFO_REFRESH_UNREAD_RESULT")) {
					int dis_type = intent.getIntExtra("talk_type", 0);
					// Only an unread update with talk_type 0 reloads the list, and it uses refresh
					// type 0.
					if (dis_type == 0) {
						isShowToastFlag = false;
						mPageSize = 10;
						new GetTalkListAsyncTask().execute("0", "-1", "");
					}

				} else if (intent.getAction().equals(
						"TALK_RESEND_BROADCAST")) {
					mAdapter.notifyDataSetChanged();
				}

			}
		}
	}

	private class TalkFailRecevier extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			Log.i("============================================",
					"++++++++++++++++++++++++++++++++++++++0");
			// Reloads with refresh type 0 and no waiting dialog; mPageSize is left as the last
			// successful load set it.
			isShowToastFlag = true;
			new GetTalkListAsyncTask().execute("0", "-1", "");
		}

	}
	public class UnreadInfomationNumRecevier extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			// Slot 4 of the shared unread counters decides whether the "new" marker on the refresh
			// button is shown.
			int infoTalkNum = TabMainInfoActivity.mUnreadNum[4];
			if (infoTalkNum > 0) {
				mRefreshNewIv.setVisibility(View.VISIBLE);
			} else {
				mRefreshNewIv.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Redraws the list and shows the "new" marker only when the unread counts of all shown rows
	 * add up to more than zero.
	 */
	private void refreshListView() {
		if (mAdapter != null) {
			mAdapter.notifyDataSetChanged();
		}

		if (mData4Show.size() == 0) {
			mRefreshNewIv.setVisibility(View.GONE);
		}
		int unReadNum = 0;
		for (int i = 0; i < mData4Show.size(); i++) {
			DiscussionBean bean = mData4Show.get(i);
			if (bean != null && bean.getUnReadCount() > 0) {
				unReadNum += bean.getUnReadCount();
			}
		}
		if (unReadNum > 0) {
			mRefreshNewIv.setVisibility(View.VISIBLE);
		} else {
			mRefreshNewIv.setVisibility(View.GONE);
		}

	}

	/**
	 * 讨论组item点击监听
	 */
	private AdapterView.OnItemClickListener onItemClick = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
				long arg3) {
			// Positions reported by the list are one higher than indexes in mData4Show, matching a
			// header row at position 0.
			DiscussionBean bean = mData4Show.get(arg2 - 1);

			if (bean != null) {
				// The adapter is redrawn before the detail screen opens.
				mAdapter.notifyDataSetChanged();

				skip2DetailAct(bean.getSubject(), bean.getRemoteId(), null,
						false, bean.getOwnerId(), bean.getOwnerName(),
						bean.getType(), bean.getCircleId());

			}
		}
	};

	/**
	 * onActivityResult 回调监听
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// 如果是创建讨论组返回
		if (resultCode == RESULT_OK) {
			if (requestCode == NEW_TALK_RESULT) {
				// The chooser returns the selected users as one string. An empty or missing string
				// opens nothing and only shows a toast.
				String users = data.getExtras().getString("shareusers");
				CommonUtils.log("i", "create new talk==>", users);
				if (users != null && !users.equals("")) {
					new HyCloudToast().show("正在创建讨论组");

					UserBean bean = AppContextData.getInstance()
							.getUserBeanInstance();
					// A new discussion opens the detail screen with remote id "-1", isNewFlag
					// true, and the current user as owner.
					skip2DetailAct("无主题", "-1", users, true,
							bean.getRemoteId(), bean.getName(), 0, "");
				} else {
					new HyCloudToast().show("没有选择用户");
				}
			} else if (requestCode == TALK_DETAIL_RESULT) {
				// 通知信息界面更新===
				Intent intent = new Intent("BROADCAST_UNREAD_INFO");
				// Returning from a detail screen tells the info screen to update its unread
				// counts, then reloads this list with the dialog.
				mContext.sendBroadcast(intent);

				isShowToastFlag = false;
				mPageSize = 10;
				new GetTalkListAsyncTask().execute("2", "-1", "");
			}
		}
	}

	@Override
	public void onDestroy() {
		// Clears the shared list and unregisters each receiver that onCreate registered.
		if (mData4Show != null) {
			mData4Show.clear();
		}
		if (mUnreadInfomationNumRecevier != null) {
			mContext.unregisterReceiver(mUnreadInfomationNumRecevier);
		}
		if (mTalkRefreshRecevier != null) {
			unregisterReceiver(mTalkRefreshRecevier);
		}
		if (mTalkFailRecevier != null) {
			unregisterReceiver(mTalkFailRecevier);
		}
		if (mLoadFailRecevier != null) {
			Log.i("注销", "注销刷新失败");
			unregisterReceiver(mLoadFailRecevier);
		}

		System.gc();
		super.onDestroy();
	}

	/**
	 * 处理屏幕锁显示
	 */
	private void checkScreenLockGesture() {
		// 首先，获取用户配置
		UserUtil userUtil = AppContextData.getInstance()
				.getUserUtilInstance();
		// Reads the current user's config. If a lock gesture is set, it marks locking in progress,
		// opens the lock check for this screen and finishes this activity; if none is set, it does
		// nothing.
		ConfigBean configBean = userUtil.getConfigBeanByUserId(AppContextData
				.getInstance().getUserBeanInstance().getRemoteId());
		// 其次，检查是否设置过屏幕锁
		if (configBean.getLockScreenGesture() != null
				&& !configBean.getLockScreenGesture().equals("")) {
			ZhiKuService.isLockingFlag = true;
			Intent intentLock = new Intent(mContext, LockScreenCheckActivity.class);
			intentLock.putExtra("QuickAct", ConstData.LOCK_SCREEN_ACT_TALK);
			startActivity(intentLock);
			finish();
		}
	}
	@Override
	protected void onResume() {
		// Lock is checked in this order. First, if the lock screen is already marked as showing.
		// Next, if the screen was opened from a notification after 60000 ms or more in the
		// background. Last, after that same minute in the background without a lock showing.
		// Otherwise the app is marked as in the foreground.
		super.onResume();
		CommonUtils.log("i","TabMainFlowAppActivity==>onResume==>", "on resume 1");

		boolean switchFromNotificationFlag;
		Intent intent = getIntent();
		//先判断是否从通知切换过来，或者是否需要检查屏幕锁，或者是否正在显示屏幕锁
		if (intent != null) {
			if(ZhiKuService.isLockingFlag){
				CommonUtils.log("i", "TabMainFlowAppActivity==>onResume==>", "on resume 1-1==ZhiKuService.isLockingFlag=true");
				checkScreenLockGesture();
				return;
			}
			CommonUtils.log("i","TabMainFlowAppActivity==>onResume==>", "on resume 2==");
			switchFromNotificationFlag = intent.getBooleanExtra("notificationFlag", false);
			if (switchFromNotificationFlag) {
				CommonUtils.log("i","TabMainFlowAppActivity==>onResume==>",
						"on resume 3"+(new java.util.Date().getTime()-ZhiKuService.mZkbackTime));
				// For example, if the app went to the background 90000 ms ago and is not in the
				// foreground, the lock check runs and the rest of onResume is skipped.
				if(!ZhiKuService.isForeground&&(new java.util.Date().getTime()-ZhiKuService.mZkbackTime)>=60000L){
					CommonUtils.log("i","TabMainFlowAppActivity==>onResume==>", "on resume 4");
					checkScreenLockGesture();
					return;
				}
			}
		}
		
		try {
			if(!ZhiKuService.isForeground&&(new java.util.Date().getTime()-ZhiKuService.mZkbackTime)>=60000L
					&&!ZhiKuService.isLockingFlag){// 已经进入后台一分钟
				CommonUtils.log("i", "TabMainFlowAppActivity==>onResume==>isHomeMode",
						"on resume 5");
				checkScreenLockGesture();
				return;
			}else{
				ZhiKuService.isForeground = true;
				CommonUtils.log("i","-----------","=========================前台运行"+(new java.util.Date().getTime()-ZhiKuService.mZkbackTime));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		//复位从通知切换标识
		intent.putExtra("switchId", -1);
		intent.putExtra("notificationFlag",false);
	}
	
	/**
	 * 首次加载讨论组列表，之后刷新列表显示
	 */
	public void resetView() {
		CommonUtils.log("i", "reset view=>notice", "notice");

		// The adapter is attached right after execute; onPostExecute runs later on the main
		// thread, so mAdapter is already set when the first result arrives.
		if (!mHaveLoaded) {
			new GetTalkListAsyncTask().execute("0", "-1", "");

			mHaveLoaded = true;
			mAdapter = new TalkInfoAdapter(this, mData4Show);
			mTalkInfoXlv.setAdapter(mAdapter);

		} else {
			CommonUtils.log("i", "===>", "oncreateView==>friends");
			refreshListView();
		}
		refreshListView();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back finishes this activity directly and consumes the key event; other keys go to the
		// default handling.
		boolean result = false;
		if(keyCode == KeyEvent.KEYCODE_BACK){
			finishAct();
			result = true;
		}else{
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}
}
