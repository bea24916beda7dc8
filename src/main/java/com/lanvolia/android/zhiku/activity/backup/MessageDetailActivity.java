/*
 * Shows a private conversation with one user, whose id and name come from the launching Intent,
 * and lets the user send text, camera shots, album pictures, local files or cloud-drive items.
 * Every load goes through GetMessageChatListAsyncTask, whose refreshType decides how fetched
 * messages merge into mMessage4Show; addShowData deduplicates each insertion through mShowIds, and
 * the adapter, the order-id cursor and MessageSendManager all read that same list. Receivers
 * registered in onCreate and onResume trigger reloads or redraws, and the new-message receiver is
 * dropped in onStop so pushes are only fetched while the screen is visible. On exit, finishAct
 * broadcasts a summary of the last message to the inbox and onDestroy stores unsent input as a
 * draft keyed by the chat user id.
 */
package com.lanvolia.android.zhiku.activity.backup;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvolia.android.zhiku.AppContextData;
import com.lanvolia.android.zhiku.ConstData;
import com.lanvolia.android.zhiku.R;
import com.lanvolia.android.zhiku.activity.BaseActivity;
import com.lanvolia.android.zhiku.activity.TabMainActivity;
import com.lanvolia.android.zhiku.activity.common.ChooseSdcardFileCommonActivity;
import com.lanvolia.android.zhiku.activity.common.ChooseSpaceFileMineCommonActivity;
import com.lanvolia.android.zhiku.activity.imgpreview.PictureViewActivity;
import com.lanvolia.android.zhiku.activity.index.TabMainInfoActivity;
import com.lanvolia.android.zhiku.activity.photoalbum.PhotoAlbumActivity;
import com.lanvolia.android.zhiku.api.MessageApi;
import com.lanvolia.android.zhiku.dialog.HyCloudToast;
import com.lanvolia.android.zhiku.dialog.WaitingDialog;
import com.lanvolia.android.zhiku.json.FcommonJson;
import com.lanvolia.android.zhiku.json.MessageBoxJson;
import com.lanvolia.android.zhiku.model.CompanyBean;
import com.lanvolia.android.zhiku.model.FileBean;
import com.lanvolia.android.zhiku.model.FolderBean;
import com.lanvolia.android.zhiku.model.IndexItemBean;
import com.lanvolia.android.zhiku.model.MessageBean;
import com.lanvolia.android.zhiku.model.OpenModuleBean;
import com.lanvolia.android.zhiku.model.PhotoBean;
import com.lanvolia.android.zhiku.model.UserBean;
import com.lanvolia.android.zhiku.service.GetMessageInfoTask;
import com.lanvolia.android.zhiku.service.ListenNetState;
import com.lanvolia.android.zhiku.service.ZhiKuService;
import com.lanvolia.android.zhiku.threads.DownLoadThumbnailTask;
import com.lanvolia.android.zhiku.threads.ZKDownLoadPhotoTask;
import com.lanvolia.android.zhiku.utils.CommonUtils;
import com.lanvolia.android.zhiku.utils.DateUtil;
import com.lanvolia.android.zhiku.utils.FileUtil;
import com.lanvolia.android.zhiku.utils.FolderUtil;
import com.lanvolia.android.zhiku.utils.MD5Util;
import com.lanvolia.android.zhiku.utils.UserUtil;
import com.lanvolia.android.zhiku.view.XListView;
import com.lanvolia.android.zhiku.view.emoticon.EmoticonEditText;
import com.lanvolia.android.zhiku.view.emoticon.EmoticonGridView;

import java.io.File;
import java.net.URLEncoder;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 私信详情
 */
public class MessageDetailActivity extends BaseActivity implements XListView.IXListViewListener {

	private AppContextData mAppContextData;
	private UserBean mUserBean;// 用户
	/**
	 * Action handled by RefreshRecevier; onResume also sends this action itself, with
	 * play_beep_sound false, to pull messages that arrived while the screen was away.
	 */
	public static final String MESSAGE_PUSH = "MESSAGE_PUSH";
	/**
	 * Static handle to the most recently created instance, assigned in onCreate.
	 */
	public static MessageDetailActivity mInstance;

	/**
	 * Static lock held by GetMessageChatListAsyncTask.onPostExecute while it merges fetched
	 * messages into the shown list.
	 */
	static Object mMutex = new Object();

	/**
	 * Static and saved in onSaveInstanceState because the activity can be recreated while the
	 * camera app is in front; the CAMERA_RESULT branch of onActivityResult reads it to find the
	 * photo.
	 */
	private static String mCameraPicPath = "";
	/**
	 * Written by getPhotoFileName: the generated name without the ".jpg" extension.
	 */
	private static String mCameraPicName = "";
	/**
	 * Request codes for onActivityResult; IMAGE_RESULT is also used for the preview started after
	 * a camera shot, so camera and album pictures end in the same branch.
	 */
	private final int ADD_FILES_RESULT = 6;// 多选添加文件跳转
	private final int CAMERA_RESULT = 2;// 拍照添加
	private final int IMAGE_RESULT = 5;// 相册添加
	private final int SDCARD_RESULT = 104;// 本地上传

	// 以下为私信会话组件
	private ImageButton mAddEmoticonBtn;//表情图片按钮
	private EmoticonEditText mInputEt;// 输入框
	private XListView mChatListView;// 内容listview
	private Button mBackBtn, mSendBtn;// 返回按钮、发布按钮
	private ImageButton mAddBtn;// 添加按钮
	private TextView mHasNewMessage; // 是否有新消息
	private TextView mTitleTv;// 标题
	private Context mContext;

	/**
	 * Set by the scroll listener to one past the last visible row; endIndex holds the total row
	 * count.
	 */
	int startIndex = 0;// 底部下标
	int endIndex = 0;// 尾部下标
	private PhotoRefreshRecevier mPhotoRefreshRecevier = null;// 头像刷新广播
	private ThumbnailRefreshRecevier mThumbnailRefreshRecevier = null;// 文件刷新
	private MessageResendRecevier mMessageResendRecevier = null;// 刷新
	private UserUtil mUserUtil = null;
	/**
	 * 0 when the Intent has no "userId"; used as the key for drafts, the chat database lookup and
	 * the send-manager list.
	 */
	private int mChatUserId = 0;// 用户id
	private String mChatUserName = "";// 用户名
	/**
	 * True between onPause and onResume; RefreshRecevier does not start a load while it is set.
	 */
	private boolean isActPause;

	/**
	 * The list the adapter renders; appends go to the end, and sortMessage4ShowList rebuilds it
	 * with fetched messages in front of the existing ones.
	 */
	private List<MessageBean> mMessage4Show = new ArrayList<MessageBean>();// 要显示的message列表
	/**
	 * Keyed by send tag; lets addData skip stored messages it has already taken, independent of
	 * the id check in addShowData.
	 */
	private Map<String, MessageBean> mShowMsgHm = new HashMap<String, MessageBean>();

	private MessageDetailAdapter mDetailAdapter;// 私信详情界面适配器

	/**
	 * Remote id of the first shown message that has one; onRefresh passes it as the cursor for
	 * fetching earlier messages. Both order ids are recomputed by resetMsgOrderId after every
	 * load.
	 */
	private String mOrderIdFront = "";// 排序id
	private String mOrderIdLast = "";// 排序id
	/**
	 * Set in the load task's onPreExecute and cleared in its onPostExecute; RefreshRecevier and
	 * playBeepSoundAndVibrate check it, and back2Finish sets it so no load starts while leaving.
	 */
	private boolean isRefreshing = false;// 是否在操作中
	private WaitingDialog mWaitingDlg = null;// 等待对话框

	private EmoticonGridView mEmoticonGridView = null;// 表情

	private CompanyBean mCompany = null;// 公司
	private Map<String, OpenModuleBean> mOpenModuleBean;// 企业启用模块

	/**
	 * Only set to true, so only the first failed load in this activity reaches handleResultInfo;
	 * later failures just close the waiting dialog.
	 */
	private boolean isShowDlg = false;// 对话框
	private RefreshRecevier mRefreshRecevier = null;// 刷新标识

	/**
	 * True while the list is scrolled to the bottom or one row short of it; a new-message load
	 * then scrolls down instead of raising the unread counter.
	 */
	private boolean isBoom = true;
	/**
	 * Taken from each MESSAGE_PUSH broadcast; false for the one onResume sends, so catching up
	 * after returning does not vibrate.
	 */
	private boolean playBeep = true;// 是否播放提示音
	Vibrator vibrator = null;

	/**
	 * Dedup keys of everything in mMessage4Show: the remote id, or the send tag for a message
	 * without one. Cleared and refilled together with mMessage4Show.
	 */
	private List<String> mShowIds = new ArrayList<String>();

	/**
	 * Set by onActivityResult so the onResume that follows a picker does not send its own
	 * MESSAGE_PUSH.
	 */
	private boolean isChooseDisk = false;
	/**
	 * Set by sendMessage and cleared by the freeze broadcast; when set, finishAct posts an inbox
	 * entry built from the last shown message.
	 */
	private boolean isSendedFlag = false;// 是否发送过消息
	/**
	 * Set before the first load so its result positions the list once; cleared when consumed in
	 * case 1 or case 3.
	 */
	private boolean isPull2Last = false;;// 是否定位到最新消息

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Restores the camera target path when the activity is recreated, for example after being
		// killed while the camera was open.
		if (savedInstanceState != null) {
			String savedPicPath = savedInstanceState.getString("camera_pic_path");
			if (savedPicPath != null) {
				mCameraPicPath = savedPicPath;
			}
		}
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.act_main_messagedetail);// 加载私信会话xml
		mContext = this;
		mInstance = this;
		isActPause = false;
		// These three receivers live until onDestroy; RefreshRecevier is instead registered in
		// onResume and removed in onStop.
		if (mPhotoRefreshRecevier == null) {// 头像广播
			IntentFilter filter = new IntentFilter("PHOTO_REFURBISH_VIEW");
			mPhotoRefreshRecevier = new PhotoRefreshRecevier();
			mContext.registerReceiver(mPhotoRefreshRecevier, filter);
		}

		if (mThumbnailRefreshRecevier == null) {// 缩略图广播
			IntentFilter filter = new IntentFilter("THUMBNAIL_FINISH");
			mThumbnailRefreshRecevier = new ThumbnailRefreshRecevier();
			mContext.registerReceiver(mThumbnailRefreshRecevier, filter);
		}

		if (mMessageResendRecevier == null) {// 广播
			IntentFilter filter = new IntentFilter();
			filter.addAction("MESSAGE_RESEND_BROADCAST");
			filter.addAction("MESSAGE_CHAT_USER_FREEZE_BROADCAST");
			mMessageResendRecevier = new MessageResendRecevier();
			mContext.registerReceiver(mMessageResendRecevier, filter);
		}

		mAppContextData = AppContextData.getInstance();// 全局
		// Static flags on TabMainInfoActivity mark the chat as open; finishAct clears
		// isInChatDetail and broadcasts a message refresh while pushNumInChatDetail is above 0.
		TabMainInfoActivity.isInChatDetail = true;// 在私信
		TabMainInfoActivity.pushNumInChatDetail = 1;// 重置push数量
		mUserUtil = AppContextData.getInstance().getUserUtilInstance();// 用户
		mUserBean = AppContextData.getInstance().getUserBeanInstance();// 用户
		// Missing extras give id 0 and a null name; setViews then titles the screen with "无主题".
		mChatUserId = getIntent().getIntExtra("userId", 0);// 用户id
		mChatUserName = getIntent().getStringExtra("userName");// 用户名 字符串
		CommonUtils.log("i", "MessageDetailActivity==>", mChatUserId + "==" + mChatUserName);

		mCompany = mUserBean.getCompanyBean();// 公司
		if (mCompany != null) {
			mOpenModuleBean = mCompany.getOpenModuleHm();// 企业启用模块
		}
		findViews();
		setViews();// 设置组件
		// Created here so the load task's onPreExecute, which only builds a dialog when
		// mWaitingDlg is null, does not open a second one.
		mWaitingDlg = new WaitingDialog(mContext, "正在加载");
		mWaitingDlg.showDlg();
		isPull2Last = true;
		// Parameters are refreshType 3 (first load), order id "-1" (no cursor) and direction 1
		// (newest); if nothing comes back, case 3 starts a refreshType 1 load with direction 0.
		new GetMessageChatListAsyncTask().execute("3", "-1", "1");// 首次加载
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Keeps the camera target path across recreation; onCreate reads it back.
		outState.putString("camera_pic_path", mCameraPicPath);
	}

	protected void onStart() {
		// ZhiKuService.isScreen is one of the conditions playBeepSoundAndVibrate and
		// RefreshRecevier check before acting.
		ZhiKuService.isScreen = true;
		super.onStart();
	};

	@Override
	protected void onRestart() {
		super.onRestart();
	}

	private void findViews() {
		mHasNewMessage = (TextView) this.findViewById(R.id.act_has_new_message);
		mBackBtn = (Button) this.findViewById(R.id.act_common_topbar_back_btn);// 返回按钮
		mSendBtn = (Button) this.findViewById(R.id.act_message_send_btn);// 发布按钮
		mAddBtn = (ImageButton) this.findViewById(R.id.act_message_add_btn);// 添加按钮
		mAddEmoticonBtn = (ImageButton) this.findViewById(R.id.act_emoticon_add_btn);
		mInputEt = (EmoticonEditText) this.findViewById(R.id.act_message_input_et);// 输入框
		mTitleTv = (TextView) this.findViewById(R.id.act_common_topbar_title_tv);// 标题内容
		mChatListView = (XListView) this.findViewById(R.id.act_messagedetail_lv);// 详细内容
		// Pulling down at the top calls onRefresh to load earlier messages; pulling up is
		// disabled, which is why onLoadMore is empty.
		mChatListView.setPullLoadEnable(false);
		mChatListView.setPullRefreshEnable(true);
		mChatListView.setXListViewListener(this);// 刷新回调方法
	}

	/**
	 * 设置组建 初始化等。
	 * 
	 */
	private void setViews() {
		// The add button appears only when the company has the "my_space" module enabled;
		// mOpenModuleBean stays null when the user has no company, which hides it.
		if (mOpenModuleBean != null && mOpenModuleBean.containsKey("my_space")) {
			mAddBtn.setVisibility(View.VISIBLE);// 启用个人空间时显示
		} else {
			mAddBtn.setVisibility(View.GONE);// 隐藏
		}

		mBackBtn.setOnClickListener(onClick);// 后退事件
		mAddBtn.setOnClickListener(onClick);
		mSendBtn.setOnClickListener(onClick);
		mAddEmoticonBtn.setOnClickListener(chooseEmoticon);
		mInputEt.setMaxLines(2);// 输入框最大两行
		// Touching the input closes the emoticon grid, scrolls to the newest message and shows the
		// keyboard; returning false lets the EditText still handle the touch for focus and cursor.
		mInputEt.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// The grid is created lazily, so initPop must run before closeEmoticon is called
				// on it.
				initPop();
				mEmoticonGridView.closeEmoticon();
				mAddEmoticonBtn.setBackgroundResource(R.drawable.message_face);
				new SelectionListview().execute("0");
				InputMethodManager im = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				im.showSoftInput(v, InputMethodManager.SHOW_IMPLICIT);

				return false;
			}
		});

		if (mChatUserName != null && !mChatUserName.equals("")) {// 用户名
			mTitleTv.setText("" + mChatUserName);
		} else {
			mTitleTv.setText("无主题");
		}

		// Drafts are keyed by the chat user id as a string; an empty draft is not restored, and
		// the cursor is placed after the restored text.
		Map<String, String> draftHm = mUserUtil.getInfoDraftTmp(); // 草稿
		if (draftHm != null && draftHm.containsKey(mChatUserId + "")) {
			String draftInfo = draftHm.get(mChatUserId + "");
			if (draftInfo != null && !draftInfo.equals("")) {
				mInputEt.setText(draftInfo, TextView.BufferType.EDITABLE);// 赋值
				mInputEt.setSelection(draftInfo.length());// 光标最后
			}
		}
		// Touches on the window background hide the keyboard and any open emoticon grid; returning
		// false lets the touch continue to its normal handling.
		getWindow().getDecorView().setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(mInputEt.getWindowToken(), 0); // 强制隐藏键盘
				if (mEmoticonGridView != null && mEmoticonGridView.isShowing()) {
					mEmoticonGridView.closeEmoticon();
					mAddEmoticonBtn.setBackgroundResource(R.drawable.message_face);
				}
				return false;
			}
		});

		// Same hiding as for the window background, so scrolling the list also dismisses keyboard
		// and grid without consuming the scroll.
		mChatListView.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(mInputEt.getWindowToken(), 0); // 强制隐藏键盘
				if (mEmoticonGridView != null && mEmoticonGridView.isShowing()) {
					mEmoticonGridView.closeEmoticon();
					mAddEmoticonBtn.setBackgroundResource(R.drawable.message_face);
				}
				return false;
			}
		});

		// The adapter is given mMessage4Show itself, so every change to that list must be followed
		// by notifyDataSetChanged.
		mDetailAdapter = new MessageDetailAdapter(MessageDetailActivity.this, mMessage4Show, mChatUserName);// 内容适配器
		mChatListView.setAdapter(mDetailAdapter);// 设置到组件

		mChatListView.setOnScrollListener(new OnScrollListener() {// 滚动事件设置

					@Override
					public void onScrollStateChanged(AbsListView view, int scrollState) {
					}

					@Override
					public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
						startIndex = firstVisibleItem + visibleItemCount;
						endIndex = totalItemCount;

						// Example: first visible 10 and 8 visible rows give 18; with 18 or 19 rows
						// in total the list counts as at the bottom, with 25 it does not.
						if (firstVisibleItem + visibleItemCount == totalItemCount
								|| firstVisibleItem + visibleItemCount == totalItemCount - 1) {
							isBoom = true;
							// Resetting the text to "0" matters because case 0 of the load task
							// parses this text as a number.
							mHasNewMessage.setText("0");
							mHasNewMessage.setVisibility(View.GONE);
						} else {
							isBoom = false;
						}
					}

				});

		// Tapping the counter scrolls to the bottom, where the scroll listener hides it again.
		mHasNewMessage.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						new SelectionListview().execute("0");

					}
				});

	}

	/**
	 * 获取图片文件名
	 * 
	 * @return String 图片文件名
	 */
	private String getPhotoFileName() {
		// Name is "IMG_" followed by date and time to the second, so two shots within the same
		// second get the same file name.
		Date date = new Date(System.currentTimeMillis());
		SimpleDateFormat dateFormat = new SimpleDateFormat("'IMG'_yyyyMMdd_HHmmss");
		mCameraPicName = dateFormat.format(date);
		return mCameraPicName + ".jpg";
	}

	/**
	 * 返回事件
	 */
	private void back2Finish() {
		// Starts GetMessageInfoTask with "4" and sets isRefreshing so a push arriving during
		// teardown does not start a load.
		new GetMessageInfoTask().execute("4");
		isRefreshing = true;
		finishAct();
	}

	/**
	 * 结束该页面 归还主动权
	 */
	private void finishAct() {

		// Asks the message list to refresh, tagged is_from_chat 1, while pushNumInChatDetail is
		// positive.
		if (TabMainInfoActivity.pushNumInChatDetail > 0) {
			Intent intent = new Intent("BROADCAST_PUSH_GET_MESSAGE");
			intent.putExtra("is_from_chat", 1);
			this.sendBroadcast(intent);
		}

		TabMainInfoActivity.isInChatDetail = false;// 设置不在私信页面

		CommonUtils.log("i", "=========================>isSendedFlag", isSendedFlag + "");

		if (isSendedFlag) {
			// The last element is the newest message, either the last one fetched or the last one
			// this user sent.
			MessageBean message = mMessage4Show.get(mMessage4Show.size() - 1);
			IndexItemBean item = new IndexItemBean();
			item.setCreateTime(message.getMsgTime());
			item.setFromUserId(mChatUserId);
			item.setFromUserPhoto(message.getPhotoId());
			item.setItemType(ConstData.TYPE_INDEX_LETTER);
			item.setNewCount(0);
			item.setTitle(mChatUserName);
			String content = message.getMsgContent();
			// Text-less messages are summarised by attachment count: with getAllUploadCount 0 and
			// 2 files plus 1 folder the content becomes "发送了3个附件"; with no attachments at all it
			// stays empty.
			if (content == null || content.equals("")) {// 内容为空的情况下 显示成附件数量
				int attachNumc = message.getAllUploadCount();
				if (attachNumc == 0) {// 新发送或者更新的文件列表例外
					attachNumc = message.getMyFiles().size() + message.getMyFolders().size();
				}

				if (attachNumc > 0) {
					content = "发送了" + attachNumc + "个附件";
				}
			}

			// Own messages are prefixed "我", others with the chat user's name; the content is
			// URL-encoded before it goes into the JSON.
			if (mUserBean.getRemoteId() == message.getFromId()) {// 是自己发送的消息 加“我”在前
				item.setContent(URLEncoder.encode("我" + ":" + content));
			} else {
				item.setContent(URLEncoder.encode(mChatUserName + ":" + content));
			}

			MessageBoxJson json = new MessageBoxJson();
			String jsonStr = json.generateItemStr(item);// 生成json
			Intent intent = new Intent("BROADCAST_INDEX_ADD_RESULT");// 加入信箱
			intent.putExtra("item_json", jsonStr);
			this.sendBroadcast(intent);
		}

		// Returns the launching Intent with messageDetail set to true as the RESULT_OK result.
		Intent intentBack = getIntent();
		intentBack.putExtra("messageDetail", true);
		setResult(RESULT_OK, intentBack);

		MessageDetailActivity.this.finish();
	}

	/**
	 * Parameters are refreshType, order id cursor ("-1" for none) and fetch direction; refreshType
	 * selects how onPostExecute merges results: 0 push, 1 full reload, 2 earlier page, 3 first
	 * load.
	 */
	private class GetMessageChatListAsyncTask extends AsyncTask<String, String, String> {

		MessageApi messageApi = new MessageApi();
		/**
		 * Starts at 0 and is set from params[0] in doInBackground; onPostExecute switches on it.
		 */
		int refreshType = 0;

		protected void onPreExecute() {
			if (mWaitingDlg == null && refreshType != 2) {
				mWaitingDlg = new WaitingDialog(mContext, "正在加载");
				mWaitingDlg.showDlg();
			}
			isRefreshing = true;
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... params) {
			// Integer.valueOf throws on non-numeric text; every caller here passes digit strings.
			refreshType = Integer.valueOf(params[0]);
			String orderId = params[1];
			int type = Integer.valueOf(params[2]); // 0=上拉拿先前数据 1=下拉拿最新数据 加载最新
			// Runs on the worker thread; the returned status is compared with "success" and the
			// parsed messages are read later from messageApi.getMessageBeans().
			return messageApi.getChatMessages(mChatUserId, orderId, type);
		}

		@Override
		protected void onPostExecute(String result) {
			// Cleared before merging so that playBeepSoundAndVibrate, which requires it to be
			// false, can vibrate for case 0.
			isRefreshing = false;
			synchronized (MessageDetailActivity.mMutex) {
				// Collapses the pull-to-refresh header before the result is handled, on success
				// and on failure alike.
				onLoad();// 停止更新并且更新finish

				if (mWaitingDlg != null) {
					mWaitingDlg.closeDlg();
				}

				if (result.equals("success")) {
					List<MessageBean> beans = messageApi.getMessageBeans();
					switch (refreshType) {
					case 0:
						if (beans.size() > 0) {
							// Lowers the static unread count at index 3 by the number fetched,
							// floored at 0: 2 unread minus 5 fetched gives -3, stored as 0.
							TabMainInfoActivity.mUnreadNum[3] = TabMainInfoActivity.mUnreadNum[3] - beans.size();
							TabMainInfoActivity.mUnreadNum[3] = TabMainInfoActivity.mUnreadNum[3] <= 0 ? 0 : TabMainInfoActivity.mUnreadNum[3];

							int i = beans.size() - 1;
							List<FileBean> loadFilesThumbnail = new ArrayList<FileBean>();
							// Messages are appended from the last returned to the first;
							// addShowData skips any already shown.
							for (; i > -1; i--) {// 向上拉取所取值反向遍历,文件类型添加到pool
								MessageBean msgBean = beans.get(i);
								List<FileBean> files = msgBean.getMyFiles();
								loadFilesThumbnail.addAll(files);// 文件列表
								addShowData(msgBean);// 要添加到显示列表中
							}

							if (loadFilesThumbnail.size() > 0) {
								loadThumbnail(loadFilesThumbnail);// 下载缩略图
							}

							mChatListView.setSelection(beans.size());
							mDetailAdapter.notifyDataSetChanged();// 详情刷新
							loadPhoto(mMessage4Show);
							playBeepSoundAndVibrate();
						}

						// Off the bottom, the counter accumulates: showing "3" with 4 new gives
						// "7"; once the sum passes 99 it shows "N+" and stops counting until the
						// scroll listener resets it.
						if (mChatListView.getCount() > 0 && isBoom) {// 在底部时滚动到最新
							new SelectionListview().execute("0");
						} else {// 不在底部时显示新消息数量
							if (beans.size() > 0) {
								String oldCount = mHasNewMessage.getText().toString();
								if (!oldCount.equals("N+")) {// 不为N+时候做处理
									int count = beans.size() + Integer.parseInt(oldCount);
									String countStr = "" + count;
									if (count > 99) {// 大于99时候显示为N+
										countStr = "N+";
									}

									mHasNewMessage.setText(countStr);
									mHasNewMessage.setVisibility(View.VISIBLE);
								}
							}
						}

						beans.clear();
						break;
					// Full reload: fetched messages go in front of the shown ones, then stored
					// messages for this user from the chat database are added through addData,
					// which skips send tags it has already seen.
					case 1:
						if (mWaitingDlg != null) {
							mWaitingDlg.closeDlg();
						}

						if (beans.size() > 0) {
							sortMessage4ShowList(beans);
						}

						List<MessageBean> oldMsgs = AppContextData.getInstance().getChatDBHelperInstance().getAllMsgsByToUid(mChatUserId);// 从当前用户聊天字段取值
						List<FileBean> loadFilesThumbnail = new ArrayList<FileBean>();
						addData(oldMsgs, loadFilesThumbnail);

						if (loadFilesThumbnail.size() > 0) {
							loadThumbnail(loadFilesThumbnail);// 下载缩略图
						}

						mDetailAdapter.notifyDataSetChanged();// 详情刷新
						loadPhoto(mMessage4Show);
						if (mChatListView.getCount() > 0) {
							new SelectionListview().execute("0");
						}
						if (isPull2Last) {
							isPull2Last = false;
							mChatListView.setSelection(beans.size());
						}
						beans.clear();

						// 更新管理器里面的内容list
						AppContextData.getInstance().getMessageSendManagerInstance().setMessage4Show(mUserBean.getRemoteId() + "_" + mChatUserId, mMessage4Show);

						break;
					// Earlier page from pull-to-refresh: fetched messages are placed before the
					// existing ones, and selecting index beans.size() keeps the view near the
					// message that was on top before, for example index 20 after 20 earlier
					// messages.
					case 2:// 上拉加载
						if (mWaitingDlg != null) {
							mWaitingDlg.closeDlg();
						}

						if (beans.size() > 0) {
							sortMessage4ShowList(beans);
							mDetailAdapter.notifyDataSetChanged();// 详情刷新
							mChatListView.setSelection(beans.size());
						}
						loadPhoto(mMessage4Show);
						beans.clear();
						break;
					// First load: server messages are appended, then stored database messages; if
					// the server returns none, the branch falls back to a refreshType 1 load.
					case 3: // 第一次获取列表
						if (beans.size() > 0) {
							TabMainInfoActivity.mUnreadNum[3] = TabMainInfoActivity.mUnreadNum[3] - beans.size();
							TabMainInfoActivity.mUnreadNum[3] = TabMainInfoActivity.mUnreadNum[3] <= 0 ? 0 : TabMainInfoActivity.mUnreadNum[3];

							if (mWaitingDlg != null) {
								mWaitingDlg.closeDlg();
							}

							List<FileBean> loadFilesThumbnail1 = new ArrayList<FileBean>();
							for (int i = beans.size() - 1; i > -1; i--) {// 向上拉取所取值反向遍历
								MessageBean msgBean = beans.get(i);
								List<FileBean> files = msgBean.getMyFiles();
								loadFilesThumbnail1.addAll(files);// 文件列表
								addShowData(msgBean);// 要添加到显示列表中
							}

							List<MessageBean> oldMsgs1 = AppContextData.getInstance().getChatDBHelperInstance().getAllMsgsByToUid(mChatUserId);// 从当前用户聊天字段取值
							addData(oldMsgs1, loadFilesThumbnail1);

							if (loadFilesThumbnail1.size() > 0) {
								loadThumbnail(loadFilesThumbnail1);// 下载缩略图
							}
							mDetailAdapter.notifyDataSetChanged();// 详情刷新

							// 更新管理器里面的内容list
							AppContextData.getInstance().getMessageSendManagerInstance().setMessage4Show(mUserBean.getRemoteId() + "_" + mChatUserId, mMessage4Show);

							if (isPull2Last) {
								isPull2Last = false;
								mChatListView.setSelection(beans.size());
							}
						} else {
							new GetMessageChatListAsyncTask().execute("1", "-1", "0");
						}

						loadPhoto(mMessage4Show);
						beans.clear();
						break;
					default:
						break;
					}

					beans.clear();
				} else {
					if (mWaitingDlg != null) {
						mWaitingDlg.closeDlg();
					}
					if (!isShowDlg) {// 主要防止 在加载中的处理
						isShowDlg = true;
						TabMainActivity.mInstance.handleResultInfo(MessageDetailActivity.this, result, messageApi.getResponseCode());// 处理异常信息的类
					}

				}
				// Runs after success and failure so the cursor always matches the current list.
				resetMsgOrderId();
				super.onPostExecute(result);
			}

		}
	}

	/**
	 * 上拉拿数据后 更新下排序id
	 */
	private void resetMsgOrderId() {
		// The front id is the first shown message with a remote id; locally sent messages that
		// have none yet are skipped.
		mOrderIdFront = "";// 置空
		mOrderIdLast = "";// 置空
		for (int i = 0; i < mMessage4Show.size(); i++) {
			MessageBean bean = mMessage4Show.get(i);
			if (bean.getRemoteId() != null && !bean.getRemoteId().equals("")) {
				mOrderIdFront = bean.getRemoteId();
				break;
			}
		}
		if (mOrderIdFront == null || mOrderIdFront.equals("")) {
			// "-1" is the same value onRefresh sends when the list is empty, meaning no cursor.
			mOrderIdFront = "-1";// 当所有消息都是自己发送时候 该字段置空导致产生问题。
		}

		// Walks the whole list so mOrderIdLast ends as the last message with a remote id.
		for (int i = 0; i < mMessage4Show.size(); i++) {
			MessageBean bean = mMessage4Show.get(i);
			if (bean.getRemoteId() != null && !bean.getRemoteId().equals("")) {
				mOrderIdLast = bean.getRemoteId();
			}
		}

		if (mOrderIdLast == null || mOrderIdLast.equals("")) {
			mOrderIdFront = "-1";// 当所有消息都是自己发送时候 该字段置空导致产生问题。
		}
	}

	/**
	 * 添加新的消息体
	 * 
	 * @param msg
	 */
	private void addShowData(MessageBean msg) {
		// Messages not yet stored on the server have no remote id, so their send tag is the dedup
		// key instead.
		String remoteId = msg.getRemoteId();
		if (remoteId == null || remoteId.equals("")) {
			remoteId = msg.getSendTag();
		}
		// A linear search of mShowIds; a repeat of an id already shown is dropped silently.
		if (!mShowIds.contains(remoteId)) {
			mShowIds.add(remoteId);
			mMessage4Show.add(msg);
		}
	}

	/**
	 * 添加数据，同时收集需要下载缩略图的文件
	 * 
	 * @param msgs
	 * @param loadFilesThumbnail
	 */
	public void addData(List<MessageBean> msgs, List<FileBean> loadFilesThumbnail) {
		// A null or empty list adds nothing; thumbnail files are collected only for messages
		// actually added here.
		if (msgs != null && msgs.size() > 0) {
			for (MessageBean msg : msgs) {
				String sendTag = msg.getSendTag();
				if (!mShowMsgHm.containsKey(sendTag)) {
					mShowMsgHm.put(sendTag, msg);
					addShowData(msg);// 要添加到显示列表中
					loadFilesThumbnail.addAll(msg.getMyFiles());// 文件列表
				}
			}
		}
	}

	/**
	 * 下载消息发送者的头像
	 * 
	 * @param beans
	 */
	private void loadPhoto(List<MessageBean> beans) {
		// Queues one avatar entry per message with a non-zero sender id, keyed by that id, so one
		// sender can appear many times; PhotoRefreshRecevier redraws the list when a
		// PHOTO_REFURBISH_VIEW broadcast arrives.
		if (beans != null) {
			int size = beans.size();
			List<PhotoBean> photos = new ArrayList<PhotoBean>();// 下载list
			for (int i = 0; i < size; i++) {
				MessageBean bean = beans.get(i);
				if (bean != null && bean.getFromId() != 0) {
					PhotoBean photoBean = new PhotoBean();
					photoBean.setKey(bean.getFromId() + "");
					photoBean.setPhotoType(1);// 用户头像
					photoBean.setPhotoId(bean.getPhotoId());// 头像photo id
					photos.add(photoBean);
				}
			}

			if (photos.size() > 0) {
				ZKDownLoadPhotoTask downLoadPhotoTask = new ZKDownLoadPhotoTask();
				downLoadPhotoTask.setPhotoType(1);// 下图标识
				downLoadPhotoTask.execute(photos);
			}
		}
	}

	/** 震动 */
	public void playBeepSoundAndVibrate() {

		// Called before ZhiKuService.isForeground is read in the next check.
		ZhiKuService.isAppOnForeground(this);

		if (isRefreshing != true && ZhiKuService.isForeground && ZhiKuService.isScreen) {
			if (playBeep) {// 播放提示
				vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
				// Android vibration pattern: wait 1 ms, vibrate 200 ms, pause 50 ms, vibrate 150
				// ms; repeat index -1 plays it once. Nothing plays when playBeep is false.
				long[] pattern = { 1, 200, 50, 150 };
				vibrator.vibrate(pattern, -1);
			}
		}
	}

	/**
	 * 新取得的消息放到列表前面
	 * 
	 * @param beans
	 */
	private void sortMessage4ShowList(List<MessageBean> beans) {
		// Rebuilds the list with fetched messages first: existing [m5, m6] and fetched [m4, m3]
		// become [m3, m4, m5, m6], since fetched items are added last to first before the old ones
		// are re-added.
		List<FileBean> boxs = new ArrayList<FileBean>();
		if (mMessage4Show.size() > 0) {
			List<MessageBean> oldBeans = new ArrayList<MessageBean>();
			for (int i = 0; i < mMessage4Show.size(); i++) {
				MessageBean bean = mMessage4Show.get(i);// 拷贝一份
				if (bean != null) {
					oldBeans.add(bean);
				}
			}

			// Both the list and the id set are cleared so addShowData will accept the old messages
			// again in their new positions.
			mMessage4Show.clear();
			mShowIds.clear();
			for (int i = beans.size() - 1; i > -1; i--) {// 向上拉取所取值反向遍历
				MessageBean msgBean = beans.get(i);
				addShowData(msgBean);
			}

			for (int j = 0; j < oldBeans.size(); j++) {
				MessageBean msgBean = oldBeans.get(j);
				addShowData(msgBean);

				if (msgBean.getMyFiles() != null && msgBean.getMyFiles().size() > 0) {
					boxs.addAll(msgBean.getMyFiles());
				}
			}
			oldBeans.clear();
		} else {
			for (int i = beans.size() - 1; i > -1; i--) {// 向上拉取所取值反向遍历
				MessageBean msgBean = beans.get(i);
				addShowData(msgBean);
				if (msgBean.getMyFiles() != null && msgBean.getMyFiles().size() > 0) {
					boxs.addAll(msgBean.getMyFiles());
				}
			}
		}

		loadThumbnail(boxs);
	}

	/**
	 * Only files with type 1 are queued; the cache key is the tempId, falling back to the remote
	 * id, and the local path is passed so files picked on this device can be loaded without
	 * download. ThumbnailRefreshRecevier redraws on THUMBNAIL_FINISH.
	 */
	private void loadThumbnail(List<FileBean> list) {
		List<PhotoBean> photos = new ArrayList<PhotoBean>();
		for (FileBean fileBean : list) {
			int fileType = fileBean.getFileType();
			if (fileType != 0) {
				if (fileType == 1) {// 图片
					String tempId = fileBean.getTempId();
					if (tempId == null || tempId.equals("")) {// 获取图片ids
						tempId = fileBean.getRemoteId();
					}
					PhotoBean photoBean = new PhotoBean();
					photoBean.setPhotoType(1);
					photoBean.setPhotoId(tempId);// 此处为tempid
					photoBean.setKey(tempId);// 设置内容为tempid，按照tempid存储缩略图
					photoBean.setExtType(fileBean.getExtType());// 放置扩展名，用于本地文件加载bitmap
					photoBean.setSize(fileBean.getSize());// 放置文件大小。
					photoBean.setObj(fileBean.getLocalPath());
					photos.add(photoBean);
					CommonUtils.log("i", "------------------------>>>>>>", "loadThumbnail" + tempId);
				}
			}
		}

		if (photos.size() > 0) {
			DownLoadThumbnailTask downLoadThumbnailTask = new DownLoadThumbnailTask();
			downLoadThumbnailTask.setDownType(1);
			downLoadThumbnailTask.execute(photos);
		}
	}

	/** 初始化表情Grid */
	private void initPop() {
		// Creates the grid once, inside act_main_messagedetail_ll; a clicked emoticon's tag text
		// is inserted into the input field.
		if (mEmoticonGridView == null) {
			mEmoticonGridView = new EmoticonGridView(this, (LinearLayout) findViewById(R.id.act_main_messagedetail_ll), new OnClickListener() {

				@Override
				public void onClick(View arg0) {
					mInputEt.setEmoticon(arg0.getTag().toString());
				}
			});
		}
	}

	/**
	 * 设置组件点击的相关事件
	 */
	private OnClickListener onClick = new OnClickListener() {

		@Override
		public void onClick(View v) {

			// Every branch that touches mEmoticonGridView calls initPop first because the grid may
			// not exist yet.
			switch (v.getId()) {
			case R.id.act_common_topbar_back_btn:// 返回按钮
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(mInputEt.getWindowToken(), 0);
				back2Finish();
				break;
			case R.id.act_message_send_btn:// 发送
				initPop();
				mEmoticonGridView.closeEmoticon();
				mAddEmoticonBtn.setBackgroundResource(R.drawable.message_face);
				// Newlines are turned into CRLF before sending; the empty check is on the
				// untrimmed text.
				String input = mInputEt.getText().toString();
				CommonUtils.log("i", "input==>", input.replaceAll("\\n", "\r\n"));
				if (input != null && !input.equals("")) {
					InputMethodManager imm2 = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					imm2.hideSoftInputFromWindow(mInputEt.getWindowToken(), 0);

					// With no connection the text stays in the input field, so it is not lost and
					// is saved as a draft on exit.
					if (ListenNetState.haveInternet()) {
						MessageBean messageBean = new MessageBean();// 消息实体
						messageBean.setMsgContent(input.replaceAll("\\n", "\r\n"));// 发送文本消息
						sendMessage(messageBean);
					} else {
						Toast.makeText(mContext, "网络连接失败，请检查网络设置", Toast.LENGTH_SHORT).show();
					}

				} else {
					Toast.makeText(mContext, "发送信息不能为空", Toast.LENGTH_SHORT).show();
				}
				break;
			case R.id.act_message_add_btn:
				initPop();
				mEmoticonGridView.closeEmoticon();
				mAddEmoticonBtn.setBackgroundResource(R.drawable.message_face);
				// Item index 0 to 3 maps to camera, album, local file and cloud drive, each
				// started for its own request code.
				new AlertDialog.Builder(mContext).setTitle("请选择").setItems(new String[] { "拍照上传", "相册上传", "本地上传", "从云盘添加" }, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface arg0, int arg1) {

						if (ListenNetState.haveInternet()) {
							switch (arg1) {
							case 0:// 拍照上传
								// The photo goes under GENERAL_ZHIKU_PATH, the own user id and
								// "/files/"; the folder is created first and EXTRA_OUTPUT makes
								// the camera write the full image there.
								String strImgPath = FolderUtil.GENERAL_ZHIKU_PATH + mAppContextData.getUserBeanInstance().getRemoteId() + "/files/";
								String cameraPicName = getPhotoFileName();// 调用相机拍摄
								mCameraPicPath = strImgPath + cameraPicName;

								Intent intentCamera = new Intent("android.media.action.IMAGE_CAPTURE");
								File out = new File(strImgPath);
								if (!out.exists()) {// 文件夹存在性检验
									out.mkdirs();
								}
								intentCamera.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(out, cameraPicName)));
								startActivityForResult(intentCamera, CAMERA_RESULT);// 转向Camera来执行
								break;
							case 1:// 相册上传
								Intent intentPic = new Intent(MessageDetailActivity.this, PhotoAlbumActivity.class);
								Bundle bundle = new Bundle();
								bundle.putString("btn_title", "发送");
								intentPic.putExtras(bundle);
								startActivityForResult(intentPic, IMAGE_RESULT);
								break;
							case 2:// 本地上传
								Intent sdCardIntent = new Intent(MessageDetailActivity.this, ChooseSdcardFileCommonActivity.class);
								startActivityForResult(sdCardIntent, SDCARD_RESULT);
								break;
							case 3:// 从云盘添加
								Intent intent = new Intent(MessageDetailActivity.this, ChooseSpaceFileMineCommonActivity.class);
								intent.putExtra("btnText", "发送");
								startActivityForResult(intent, ADD_FILES_RESULT);
								break;
							}
						} else {
							Toast.makeText(mContext, "网络连接失败，请检查网络设置", Toast.LENGTH_SHORT).show();
						}
					}

				}).show();
				break;
			}
		}
	};

	private OnClickListener chooseEmoticon = new OnClickListener() {

		@Override
		public void onClick(View v) {

			initPop();
			InputMethodManager im = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			// The grid takes half the screen height, for example 960 on a 1920-pixel display.
			int hight = getWindowManager().getDefaultDisplay().getHeight();
			// When the grid is now shown, the icon switches to a keyboard and the IME is hidden;
			// otherwise the face icon returns and the keyboard is brought up for the input field.
			if (mEmoticonGridView.showOrCloseEmoticonGridView(true, hight / 2)) {
				v.setBackgroundResource(R.drawable.message_keyboard);
				im.hideSoftInputFromWindow(v.getWindowToken(), 0);
			} else {
				v.setBackgroundResource(R.drawable.message_face);
				mInputEt.setFocusable(true);
				mInputEt.requestFocus();
				im.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
			}

			new SelectionListview().execute("0");

		}

	};

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean isHandled = false;
		// Back first closes an open emoticon grid; only a press with no grid open leaves through
		// back2Finish. Both cases consume the key.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (mEmoticonGridView != null && mEmoticonGridView.isShowing()) {
				mEmoticonGridView.closeEmoticon();
				mAddEmoticonBtn.setBackgroundResource(R.drawable.message_face);
			} else {
				back2Finish();
			}
			isHandled = true;
		} else {
			isHandled = super.onKeyDown(keyCode, event);
		}
		return isHandled;
	}

	/** 处理云盘、拍照、相册和本地上传的选择结果 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Set for every result, cancelled ones included, so the next onResume does not send its
		// own MESSAGE_PUSH.
		isChooseDisk = true;

		if (resultCode == RESULT_OK) {
			// Cloud-drive items arrive as the "jsonStr" extra and are sent as file and folder
			// references in a message with no text.
			if (requestCode == ADD_FILES_RESULT) {// 云盘添加
				List<FileBean> myFiles = new ArrayList<FileBean>();
				List<FolderBean> myFolders = new ArrayList<FolderBean>();

				Bundle bundle = data.getExtras();
				String choosedData = bundle.getString("jsonStr");
				CommonUtils.log("i", "########@@", choosedData);
				parseFileBean(choosedData, myFiles, myFolders);

				if (myFiles.size() == 0 && myFolders.size() == 0) {
					Toast.makeText(mContext, "未选择任何文件", Toast.LENGTH_SHORT).show();
				} else {
					if (ListenNetState.haveInternet()) {
						MessageBean messageBean = new MessageBean();// 消息实体
						messageBean.getMyFiles().addAll(myFiles);
						messageBean.getMyFolders().addAll(myFolders);
						sendMessage(messageBean);
					} else {
						Toast.makeText(mContext, "网络连接失败，请检查网络设置", Toast.LENGTH_SHORT).show();
					}

				}
			} else if (requestCode == CAMERA_RESULT) {// Camera拍照回来
				// The shot is not sent directly: it is wrapped as [{"pic_path": path}] and opened
				// in PictureViewActivity, whose result comes back under IMAGE_RESULT.
				if (ListenNetState.haveInternet()) {
					File file = new File(mCameraPicPath);
					if (file.exists()) {
						JSONArray jsonArray = new JSONArray();
						JSONObject jsonObject = new JSONObject();
						try {
							jsonObject.put("pic_path", mCameraPicPath);
							jsonArray.put(jsonObject);
						} catch (JSONException e) {
							e.printStackTrace();
						}

						Intent intent = new Intent(this, PictureViewActivity.class);
						Bundle bundle = new Bundle();
						bundle.putString("pics_json", jsonArray.toString());
						bundle.putString("btn_title", "发送");
						intent.putExtras(bundle);
						startActivityForResult(intent, IMAGE_RESULT);
					} else {
						new HyCloudToast().show("文件不存在");
					}
				} else {
					new HyCloudToast().show("网络连接失败，请检查网络设置");
				}

			} else if (requestCode == IMAGE_RESULT) {// 相册或者再次预览得到结果
				// "pic_data" is a JSON array of objects with "pic_path"; paths whose file no
				// longer exists are skipped.
				String pic_data = data.getExtras().getString("pic_data");
				try {
					FileUtil fu = new FileUtil();
					MessageBean messageBean = new MessageBean();// 消息实体
					JSONArray jsonArray = new JSONArray(pic_data);
					int len = jsonArray.length();
					mUserBean.getRemoteId();
					for (int i = 0; i < len; i++) {
						JSONObject jsonObject = jsonArray.getJSONObject(i);
						String picPath = jsonObject.getString("pic_path");
						File file = new File(picPath);
						if (file.exists()) {
							FileBean fb = new FileBean();
							String fileName = file.getName();
							// splitFileName's first element is used as the name and the second as
							// the extension.
							String[] nameSplit = fu.splitFileName(fileName);
							fb.setName(nameSplit[0]);
							fb.setExtType(nameSplit[1]);
							fb.setLocalPath(picPath);
							long size = file.length();
							fb.setSize(size);
							messageBean.getUploadFiles().add(fb);// 发送列表添加

							String tempId = null;
							try {
								// The tempId mixes name, size, time and a random number so each
								// pick gets its own thumbnail key; without MD5 the raw string is
								// used.
								tempId = MD5Util.MD5Encode(fileName + size + "_" + new Date().getTime() + Math.random());
							} catch (NoSuchAlgorithmException e) {
								tempId = fileName + size + "_" + new Date().getTime() + Math.random();
								e.printStackTrace();
							}
							fb.setTempId(tempId);// 此处添加新的字段为生成的tempid
							messageBean.getMyFiles().add(fb);// 文件列表
						}
					}

					// A message is sent only when at least one picture file still existed.
					if (messageBean.getUploadFiles().size() > 0) {
						sendMessage(messageBean);
					}

				} catch (JSONException e) {
					e.printStackTrace();
				}

			} else if (requestCode == SDCARD_RESULT) {
				FcommonJson json = new FcommonJson();
				String fileList = data.getExtras().getString("fileList");
				List<FileBean> files = json.parseSdCardFileBean(fileList);

				if (files != null) {
					if (ListenNetState.haveInternet()) {
						if (files.size() > 0) {
							mUserBean.getRemoteId();
							MessageBean messageBean = new MessageBean();// 消息实体
							for (int i = 0; i < files.size(); i++) {
								FileBean fb = files.get(i);
								if (fb != null) {
									// 5.24288E08 is 500 × 1024 × 1024 = 524,288,000 bytes. The
									// loop stops at the first larger file: for [100 MB, 600 MB, 10
									// MB] only the first file is sent.
									if (fb.getSize() > 5.24288E08) {// 超过500MB
										new HyCloudToast().show("文件大小超过500MB，不能为您上传");
										break;
									} else {
										messageBean.getUploadFiles().add(fb);// 发送列表添加

										String tempId = null;
										try {
											tempId = MD5Util.MD5Encode(fb.getDisplayName() + fb.getSize() + "_" + new Date().getTime() + Math.random());
										} catch (NoSuchAlgorithmException e) {
											tempId = fb.getDisplayName() + fb.getSize() + "_" + new Date().getTime() + Math.random();
											e.printStackTrace();
										}
										fb.setTempId(tempId);// 此处添加新的字段为生成的tempid
										messageBean.getMyFiles().add(fb);// 文件列表
									}
								}
							}

							if (messageBean.getUploadFiles().size() > 0) {
								sendMessage(messageBean);
							}
						}
					} else {
						new HyCloudToast().show("网络连接失败，请检查网络设置");
					}
				}
			}
		}
	}

	/**
	 * 转换 FileBean
	 * 
	 * @param json
	 * @param myFiles
	 * @param myFolders
	 */
	private void parseFileBean(String json, List<FileBean> myFiles, List<FolderBean> myFolders) {
		try {
			JSONObject object = new JSONObject(json);
			// Expects an object holding a "basemyboxbean" array; entries with type "file" become
			// FileBean, any other type becomes FolderBean. On a JSONException the trace is printed
			// and the lists keep what was added so far.
			JSONArray jsonArray = object.optJSONArray("basemyboxbean");

			int len = jsonArray.length();
			for (int i = 0; i < len; i++) {
				JSONObject jo = jsonArray.optJSONObject(i);
				String id = jo.optString("id");
				String name = jo.optString("name");
				if (jo.optString("type").equals("file")) {
					FileBean file = new FileBean();
					file.setRemoteId(id);
					file.setName(name);
					file.setExtType(jo.optString("extType"));
					file.setSize(jo.optLong("size"));
					myFiles.add(file);

				} else {
					FolderBean folder = new FolderBean();
					folder.setRemoteId(id);
					folder.setName(name);
					myFolders.add(folder);
				}
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 发送信息
	 * 
	 * @param bean
	 */
	private void sendMessage(MessageBean bean) {
		// Marks that finishAct should post an inbox summary.
		isSendedFlag = true;
		String sendingMsgTimestamp = DateUtil.getCurrentDate();

		if (bean == null) {
			bean = new MessageBean();
		}
		bean.setToUid(mChatUserId);// 对方用户id
		bean.setFromId(mUserBean.getRemoteId());// 用户id
		bean.setFromName(mUserBean.getName());
		bean.setMsgTime(sendingMsgTimestamp);// 设置发送消息的时间
		bean.setPhotoId(mUserBean.getPhotoId());

		String sendTag = null;
		try {
			// The send tag from own id, time and a random number identifies the message until the
			// server assigns a remote id; addShowData and addData use it for deduplication.
			sendTag = MD5Util.MD5Encode("" + mUserBean.getRemoteId() + new Date().getTime() + Math.random());
		} catch (NoSuchAlgorithmException e2) {
			e2.printStackTrace();
			sendTag = "" + mUserBean.getRemoteId() + new Date().getTime() + Math.random();
		}// 采用userid+时间戳+随机数运算的字符串
		bean.setSendTag(sendTag);

		// Added to the shown list before the manager gets it, so the message appears at once; the
		// input is cleared so the draft saved on exit is empty.
		addShowData(bean);// 添加到显示列表
		mInputEt.setText("");
		MessageSendManager manager = AppContextData.getInstance().getMessageSendManagerInstance();
		manager.addSendMsg(bean, false);// 交给发送消息管理器处理
		mDetailAdapter.notifyDataSetChanged();// 详情刷新
		new SelectionListview().execute("0");

	}

	/** 稍作延迟后滚动到列表底部 */
	class SelectionListview extends AsyncTask<String, Integer, String> {
		@Override
		protected String doInBackground(String... params) {
			try {
				// Waits 50 ms on the worker thread so the scroll in onPostExecute runs after the
				// list has taken the new rows.
				Thread.sleep(50);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
		}

		@Override
		protected void onPostExecute(String result) {
			if (mChatListView.getCount() > 0) {
				// Selecting the position equal to the row count moves the list to its end.
				mChatListView.setSelection(mChatListView.getCount());
			}
			super.onPostExecute(result);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

	}

	public class MessageResendRecevier extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			// After a resend the list is redrawn and moved to the last row; without a connection a
			// toast is also shown.
			if (intent.getAction().equals("MESSAGE_RESEND_BROADCAST")) {
				mDetailAdapter.notifyDataSetChanged();// 详情刷新
				mChatListView.setSelection(mChatListView.getCount() - 1);// 设置到最新一条
				if (!ListenNetState.haveInternet()) {
					Toast.makeText(mContext, "网络连接失败，请检查网络设置", Toast.LENGTH_SHORT).show();
				}
			} else if (intent.getAction().equals("MESSAGE_CHAT_USER_FREEZE_BROADCAST")) {
				// Stops finishAct from posting an inbox summary for this conversation.
				isSendedFlag = false;
			}

		}
	}

	/**
	 * Stops both header and footer spinners and stamps the current time as the refresh time.
	 */
	private void onLoad() {
		mChatListView.stopLoadMore();
		mChatListView.stopRefresh();
		mChatListView.setRefreshTime(DateUtil.getCurrentDate());
	}

	@Override
	public void onRefresh() {// 加载更早的消息
		// Without a connection the header is collapsed through onLoad instead of loading.
		if (!ListenNetState.haveInternet()) {
			Toast.makeText(mContext, "网络连接失败，请检查网络设置", Toast.LENGTH_SHORT).show();
			onLoad();
		} else {
			// An empty list has no cursor, so "-1" is sent; otherwise the oldest known remote id;
			// refreshType 2 with direction 0 fetches earlier messages.
			if (mMessage4Show.size() == 0) {
				new GetMessageChatListAsyncTask().execute("2", "-1", "0");
			} else {
				new GetMessageChatListAsyncTask().execute("2", mOrderIdFront + "", "0");
			}
		}
	}

	@Override
	public void onLoadMore() {
	}

	/**
	 * 文件处理的广播
	 * 
	 */
	public class ThumbnailRefreshRecevier extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (mDetailAdapter != null) {
				mDetailAdapter.notifyDataSetChanged();// 详情刷新
			}
		}
	}

	/**
	 * 头像处理的广播
	 * 
	 */
	public class PhotoRefreshRecevier extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (mDetailAdapter != null) {
				mDetailAdapter.notifyDataSetChanged();// 详情刷新
			}
		}
	}

	/**
	 * 收消息-注意：短时间内大量私信发过来得处理
	 * 
	 */
	public class RefreshRecevier extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			CommonUtils.log("i", "zk_message", "有新私信");
			Bundle bundle = intent.getExtras();
			if (bundle != null) {
				// A missing extra means the vibration should play.
				playBeep = bundle.getBoolean("play_beep_sound", true);
			} else {
				playBeep = true;
			}

			ZhiKuService.isAppOnForeground(context);

			// The load runs only when no load is running, the app is in front, the screen is on
			// and this activity is not paused; otherwise the push is ignored and onResume later
			// sends a MESSAGE_PUSH of its own.
			if (isRefreshing != true && ZhiKuService.isForeground && ZhiKuService.isScreen && isActPause != true) {
				new GetMessageChatListAsyncTask().execute("0", "-1", "1");// 获取新消息
			}
		}
	}

	@Override
	protected void onResume() {
		isActPause = false;
		// onStop unregisters this receiver and nulls it, so it is registered again on every return
		// to the screen.
		if (mRefreshRecevier == null) {// 消息广播
			CommonUtils.log("i", "message_detail", "注册收消息");
			IntentFilter filter = new IntentFilter(MESSAGE_PUSH);
			mRefreshRecevier = new RefreshRecevier();
			mContext.registerReceiver(mRefreshRecevier, filter);
		}

		// Returning from a picker skips the fetch, since the result has just been handled in
		// onActivityResult.
		if (!isChooseDisk) {
			Intent intent2 = new Intent(MESSAGE_PUSH);// 广播去获取是否有新的消息
			Bundle bundle = new Bundle();
			bundle.putBoolean("play_beep_sound", false);
			intent2.putExtras(bundle);
			this.sendBroadcast(intent2);// 通过广播获取新的消息
		} else {
			isChooseDisk = false;
		}

		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		isActPause = true;// 页面onpause
	}

	@Override
	protected void onStop() {
		// Unregistering here means pushes are not fetched while the activity is stopped.
		if (mRefreshRecevier != null) {
			unregisterReceiver(mRefreshRecevier);
			mRefreshRecevier = null;
		}
		if (vibrator != null) {
			vibrator.cancel();
			vibrator = null;
		}
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The shown list and its ids are cleared; the remaining receivers are unregistered here,
		// while RefreshRecevier is normally already gone after onStop.
		if (mMessage4Show != null) {
			mMessage4Show.clear();
		}
		if (mShowIds != null) {
			mShowIds.clear();
		}

		if (mPhotoRefreshRecevier != null) {
			unregisterReceiver(mPhotoRefreshRecevier);
			mPhotoRefreshRecevier = null;
		}

		if (mThumbnailRefreshRecevier != null) {
			unregisterReceiver(mThumbnailRefreshRecevier);
			mThumbnailRefreshRecevier = null;
		}

		if (mMessageResendRecevier != null) {
			unregisterReceiver(mMessageResendRecevier);
			mMessageResendRecevier = null;
		}

		if (mRefreshRecevier != null) {
			unregisterReceiver(mRefreshRecevier);
			mRefreshRecevier = null;
		}
		if (vibrator != null) {
			vibrator.cancel();
		}

		// Runs after the views are gone from the screen but still readable, so the input field
		// text can be stored.
		saveDraftInfo();

		System.gc();
	}

	private void saveDraftInfo() {
		String input = mInputEt.getText().toString();// 输入框的内容
		// Whitespace-only input is stored as "", which setViews does not restore; any other text
		// is kept and a toast tells the user.
		if (input == null || input.trim().equals("")) {// 输入框的内容
			input = "";
		} else {
			Toast.makeText(mContext, "信息已存为草稿", Toast.LENGTH_SHORT).show();
		}
		Map<String, String> draftHm = mUserUtil.getInfoDraftTmp(); // 草稿
		// Each exit overwrites this user's draft entry, so sending everything leaves an empty
		// draft.
		draftHm.put(mChatUserId + "", input);// 设置到草稿箱
		mUserUtil.saveInfoDraftTmpInfo(draftHm);
	}

}
