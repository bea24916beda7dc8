/*
 * Runs one discussion chat screen. GetMessageChatListAsyncTask loads the message history into
 * mTalk4Show, and sendMessage sends text, photos, local files and cloud files by building a
 * TalkBean and handing it to the send manager. Rows added here go through addShowData or addData,
 * which skip keys already seen, so a message reached from the server, a push and the local
 * database shows once. Broadcast receivers registered in onCreate and onResume drive refreshes,
 * renames, owner changes and quitting. Leaving goes through back2Finish and finishAct, which
 * notify the index screen and return a quit type to the caller; onDestroy unregisters the
 * receivers and keeps unsent text as a draft.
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
import android.text.Html;
import android.util.Log;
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
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TextView.BufferType;
import android.widget.Toast;

import com.lanvolia.android.zhiku.AppContextData;
import com.lanvolia.android.zhiku.ConstData;
import com.lanvolia.android.zhiku.R;
import com.lanvolia.android.zhiku.activity.BaseActivity;
import com.lanvolia.android.zhiku.activity.TabMainActivity;
import com.lanvolia.android.zhiku.activity.common.ChooseSdcardFileCommonActivity;
import com.lanvolia.android.zhiku.activity.common.ChooseSignalSpaceFileActivity;
import com.lanvolia.android.zhiku.activity.common.ChooseSpaceFileMineCommonActivity;
import com.lanvolia.android.zhiku.activity.imgpreview.PictureViewActivity;
import com.lanvolia.android.zhiku.activity.index.TabMainInfoActivity;
import com.lanvolia.android.zhiku.activity.infomation.TalkSettingActivity;
import com.lanvolia.android.zhiku.activity.photoalbum.PhotoAlbumActivity;
import com.lanvolia.android.zhiku.api.DiscussionApi;
import com.lanvolia.android.zhiku.dialog.HyCloudToast;
import com.lanvolia.android.zhiku.dialog.WaitingDialog;
import com.lanvolia.android.zhiku.json.FcommonJson;
import com.lanvolia.android.zhiku.json.MessageBoxJson;
import com.lanvolia.android.zhiku.model.CompanyBean;
import com.lanvolia.android.zhiku.model.ContactsBean;
import com.lanvolia.android.zhiku.model.DiscussionBean;
import com.lanvolia.android.zhiku.model.FileBean;
import com.lanvolia.android.zhiku.model.FolderBean;
import com.lanvolia.android.zhiku.model.IndexItemBean;
import com.lanvolia.android.zhiku.model.OpenModuleBean;
import com.lanvolia.android.zhiku.model.PhotoBean;
import com.lanvolia.android.zhiku.model.TalkBean;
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
import com.lanvolia.android.zhiku.view.ActionItem;
import com.lanvolia.android.zhiku.view.XListView;
import com.lanvolia.android.zhiku.view.XListView.IXListViewListener;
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

public class TalkDetailActivity extends BaseActivity implements IXListViewListener {

	/**
	 * Action for the new-message broadcast. onResume registers RefreshRecevier for it and also
	 * sends it itself, so messages that arrived while the screen was stopped get fetched.
	 */
	public static final String TALK_PUSH = "TALK_PUSH";
	private Button mSendBtn;
	private ImageButton mAddBtn;
	private ImageButton mAddEmoticonBtn;
	private Button mBackBtn;
	private Button mMoreBtn;
	private RelativeLayout mNoticeRl;
	private RelativeLayout mSendInfoRl;
	private EmoticonEditText mInputEt;
	private TextView mTitleTv;
	private TextView mHasNewMessage;
	/**
	 * Request codes for startActivityForResult, dispatched in onActivityResult; CAMERA_RESULT
	 * hands off to IMAGE_RESULT once the photo is confirmed.
	 */
	private final int ADD_FILES_RESULT = 6;
	private final int CAMERA_RESULT = 2;
	private final int IMAGE_RESULT = 3;
	private final int INVITE_USER_RESULT = 5;
	private final int SDCARD_RESULT = 104;
	private final int ADD_FILES_GROUP_RESULT = 105;
	/**
	 * Set by the list's onScroll: startIndex is first visible plus visible count, endIndex the
	 * total row count. SelectionListview steps the selection from startIndex up to endIndex.
	 */
	int startIndex = 0;
	int endIndex = 0;
	/**
	 * Static, so the target path set before launching the camera outlives this instance;
	 * onSaveInstanceState and onCreate also carry it through a recreated activity, so
	 * CAMERA_RESULT can find the file.
	 */
	private static String mCameraPicPath = "";
	private static String mCameraPicName = "";

	protected ActionItem mRenameAiH;
	protected ActionItem mViewMemberAi;
	protected ActionItem mInviteAi;
	protected ActionItem mQuitAi;

	private Context mContext;
	private RefreshRecevier mRefreshRecevier = null;
	private DiscussionApi mDiscussionApi = new DiscussionApi();
	private UserBean mUserBean;
	private UserUtil mUserUtil = null;
	private String mTalkName = "";
	private String mDissionId = "";
	private String mFormId;
	private String mOwnerName = "";
	private String mCreateUsers;
	private int mOwnerId = 0;
	private TalkDetailAdapter mDetailAdapter;
	private XListView mChatListView;

	/**
	 * Rows bound to the adapter, oldest first. mShowIds holds the key of each row added through
	 * addShowData (the remote id, or the sendTag when there is none) to stop duplicates;
	 * mShowMsgHm does the same by sendTag for rows merged by addData.
	 */
	private List<TalkBean> mTalk4Show = new ArrayList<TalkBean>();
	private Map<String, TalkBean> mShowMsgHm = new HashMap<String, TalkBean>();
	private List<String> mShowIds =new ArrayList<String>();

	/**
	 * Remote ids of the first and last rows that have one, or "-1" when none do. resetMsgOrderId
	 * recomputes them, and onRefresh sends mOrderIdFront to page older messages.
	 */
	private String mOrderIdFront = "";
	private String mOrderIdLast = "";
	/**
	 * Set true by back2Finish, so a push arriving while the screen closes neither starts a fetch
	 * nor vibrates.
	 */
	private boolean isRefreshing = false;
	private WaitingDialog mWaitingDlg = null;
	private PhotoRefreshRecevier mPhotoRefreshRecevier = null;
	private ThumbnailRefreshRecevier mThumbnailRefreshRecevier = null;
	private MessageResendRecevier mMessageResendRecevier = null;
	private TalkRefreshRecevier mTalkRefreshRecevier = null;
	private EmoticonGridView mEmoticonGridView = null;
	private CompanyBean mCompany = null;
	private Map<String, OpenModuleBean> mOpenModuleBean;
	/**
	 * Once true, later request failures in this activity no longer reach handleResultInfo; no code
	 * here sets it back to false.
	 */
	private boolean isShowDlg=false;
	/**
	 * Discussion type from the intent. 0 selects personal files and thumbnail type 1, and any
	 * other value selects group files and type 2. 10 and 11 also pick the title suffix, and 2
	 * remaps the fetch mode.
	 */
	private int mType=0;
	private String mCircleId = "";
	private String mCircleName ="";
	Vibrator vibrator = null;
	private boolean playBeep = true;
	public static TalkDetailActivity mInstance;
	/**
	 * True while the list is scrolled to its bottom. A push then scrolls to the new rows instead
	 * of raising the unread badge.
	 */
	private boolean isBoom = true;
	private boolean  isQuit = false; //己退出讨论组
	private AppContextData mAppContextData;
	/**
	 * Static lock shared by every GetMessageChatListAsyncTask instance, so results from
	 * overlapping fetches are merged one at a time.
	 */
	static Object mMutex = new Object();
	/**
	 * Set in onPause and cleared in onResume; RefreshRecevier ignores pushes while it is true.
	 */
	private boolean isActPause;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Restores the camera target path when the system recreated this activity while the camera
		// app was open.
		if (savedInstanceState != null) {
			String savedPicPath = savedInstanceState.getString("camera_pic_path");
			if (savedPicPath != null) {
				mCameraPicPath = savedPicPath;
			}
		}
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.act_main_messagedetail);
		mContext = this;
		mInstance = this;
		isActPause = false;
		mAppContextData = AppContextData.getInstance(); 
		mUserUtil = AppContextData.getInstance().getUserUtilInstance();
		// Marks the app as foreground and the chat detail as open. finishAct clears isInChatDetail
		// and checks pushNumInChatDetail on the way out.
		ZhiKuService.isForeground = true;
		TabMainInfoActivity.isInChatDetail = true;
		TabMainInfoActivity.pushNumInChatDetail = 1;
		
		Intent intent = getIntent();
		if (intent != null) {
			mTalkName = getIntent().getStringExtra("talkName");
			mDissionId = getIntent().getStringExtra("dissionId");
			mOwnerName = getIntent().getStringExtra("ownerName");
			mFormId = getIntent().getStringExtra("formId");
			mOwnerId = getIntent().getIntExtra("ownerId", 0);
			mCreateUsers = getIntent().getStringExtra("users");
			mType = getIntent().getIntExtra("type", 0);
			mCircleId = getIntent().getStringExtra("circle_id");
			mCircleName = getIntent().getStringExtra("circle_name");
			
			// Members passed in by the caller become contacts, which every outgoing TalkBean
			// carries through setMembers.
			if (mCreateUsers!=null&&!mCreateUsers.equals("")) {
				FcommonJson json = new FcommonJson();
				 contacts = json.parseContactsBean(mCreateUsers);
			}
			
		}

		// Passes this activity's display list to the send manager for this discussion. A missing
		// or empty id means a discussion not yet created, marked "-1". The more button then stays
		// hidden and no history is fetched until MessageResendRecevier delivers the real id.
		if (mDissionId != null && !mDissionId.equals("")) {
			AppContextData.getInstance().getDiscussionSendManagerInstance().setmMessage4Show(mDissionId,mTalk4Show);
		} else {
			mDissionId = "-1";
		}

		/** 注册广播，接收图片刷新的广播 **/
		if (mPhotoRefreshRecevier == null) {
			IntentFilter filter = new IntentFilter(
					"PHOTO_REFURBISH_VIEW");
			mPhotoRefreshRecevier = new PhotoRefreshRecevier();
			mContext.registerReceiver(mPhotoRefreshRecevier, filter);
		}

		/** 注册广播，接收缩略图加完成的广播 **/
		if (mThumbnailRefreshRecevier == null) {
			IntentFilter filter = new IntentFilter(
					"THUMBNAIL_FINISH");
			mThumbnailRefreshRecevier = new ThumbnailRefreshRecevier();
			mContext.registerReceiver(mThumbnailRefreshRecevier, filter);
		}

		/** 注册广播，当讨论组帐目有变化的时候，用到这个broadcast **/
		if (mTalkRefreshRecevier == null) {
			IntentFilter filter = new IntentFilter(
					"TALKINFO_REFRESH_RESULT");
			mTalkRefreshRecevier = new TalkRefreshRecevier();
			registerReceiver(mTalkRefreshRecevier, filter);
		}

		/** 注册广播，信息发送结果接收者 **/
		if (mMessageResendRecevier == null) {
			IntentFilter filter = new IntentFilter();
			filter.addAction("TALK_RESEND_BROADCAST");
			mMessageResendRecevier = new MessageResendRecevier();
			mContext.registerReceiver(mMessageResendRecevier, filter);
		}

		// mUserBean supplies the sender fields in sendMessage. The company's open modules decide
		// in setViews whether attachments are offered.
		mUserBean = AppContextData.getInstance().getUserBeanInstance();
		mCompany = mUserBean.getCompanyBean();
		
		if (mCompany != null) {
			mOpenModuleBean = mCompany.getOpenModuleHm();
		}
		
		
		mWaitingDlg = new WaitingDialog(mContext, "正在加载");
		
		findViews();
		setViews();
		initActionItem();

		// The first load uses refresh type 3 from the newest message. An empty answer chains to
		// type 1, which also merges locally stored messages.
		if (!mDissionId.equals("-1")){
			mWaitingDlg.showDlg();
			new GetMessageChatListAsyncTask().execute("3", "-1", "1");
		}

	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saved so a recreated activity still knows where the camera wrote its picture.
		outState.putString("camera_pic_path", mCameraPicPath);
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
	}

	/**
	 * Builds four menu entries: rename, view members, invite and quit. Only their titles are set
	 * here.
	 */
	private void initActionItem() {
		mRenameAiH = new ActionItem();
		mRenameAiH.setTitle("修改名称");
		mViewMemberAi = new ActionItem();
		mViewMemberAi.setTitle("查看成员");
		mInviteAi = new ActionItem();
		mInviteAi.setTitle("邀请好友");
		mQuitAi = new ActionItem();
		mQuitAi.setTitle("退出讨论组");

	}

	/**
	 * Wires view references. Pull-to-refresh loads older messages through onRefresh, while pull-up
	 * loading is turned off.
	 */
	private void findViews() {
		mHasNewMessage = (TextView) findViewById(R.id.act_has_new_message);
		mBackBtn = (Button) findViewById(R.id.act_common_topbar_back_btn);
		mSendBtn = (Button) findViewById(R.id.act_message_send_btn);
		mAddBtn = (ImageButton) findViewById(R.id.act_message_add_btn);
		mAddEmoticonBtn = (ImageButton) findViewById(R.id.act_emoticon_add_btn);
		mMoreBtn = (Button) findViewById(R.id.act_common_topbar_more_btn);
		mNoticeRl = (RelativeLayout) findViewById(R.id.act_message_send_notice_rl);
		mSendInfoRl = (RelativeLayout) findViewById(R.id.act_message_send_fs_rl);
		mInputEt = (EmoticonEditText) findViewById(R.id.act_message_input_et);
		mTitleTv = (TextView) findViewById(R.id.act_common_topbar_title_tv);
		mChatListView = (XListView) findViewById(R.id.act_messagedetail_lv);
		mChatListView.setPullLoadEnable(false);
		mChatListView.setPullRefreshEnable(true);
		mChatListView.setXListViewListener(this);
	}

	/**
	 * Shared click handler for the top-bar back and more buttons, the send button and the attach
	 * button, dispatched by view id.
	 */
	OnClickListener onClick = new OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.act_common_topbar_back_btn:
				InputMethodManager imm2 = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm2.hideSoftInputFromWindow(mInputEt.getWindowToken(),
						0);
				back2Finish(0);
				break;
			case R.id.act_common_topbar_more_btn:
				// Once the last fetch reported that the user has left (isQuit), the settings
				// screen is refused.
				if(isQuit){
					Toast.makeText(mContext , "您已退出该讨论组", Toast.LENGTH_SHORT).show();
				}else{
					Intent intentSetting = new Intent(mContext, TalkSettingActivity.class);
					intentSetting.putExtra("talk_type", mType);
					intentSetting.putExtra("talk_name", mTalkName);
					intentSetting.putExtra("owner_id", mOwnerId);
					intentSetting.putExtra("owner_name", mOwnerName);
					intentSetting.putExtra("talk_remote_id", mDissionId);
					startActivity(intentSetting);
				}
				break;
			case R.id.act_message_send_btn:
				// initPop creates the emoticon panel on first use, so it exists here and can be
				// closed before sending.
				initPop();
				if (mEmoticonGridView != null && mEmoticonGridView.isShowing()) {
					mEmoticonGridView.closeEmoticon();
					mAddEmoticonBtn.setBackgroundResource(R.drawable.message_face);
				}
				String input = mInputEt.getText().toString();
				// Empty text is rejected. Whitespace-only text passes, since only equals("") is
				// checked.
				if (input == null || input.equals("")) {
					Toast.makeText(mContext, "发送信息不能为空",
							Toast.LENGTH_SHORT).show();
					return;
				}
				
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(mInputEt.getWindowToken(),
						0);
				// A text message is built only when a connection exists; otherwise the typed text
				// stays in the box.
				if(ListenNetState.haveInternet()){
					TalkBean talkBean = new TalkBean();
					talkBean.setToDiscussionId(mDissionId);
					talkBean.setMembers(contacts);
					// The regex \\n matches each line feed, so "a\nb" is sent as "a\r\nb".
					talkBean.setTalkContent(input.replaceAll("\\n", "\r\n"));
					sendMessage(talkBean);
				}else{
					Toast.makeText(mContext, "网络连接失败，请检查网络设置",
							Toast.LENGTH_SHORT).show();
					return;
				}
				break;
			case R.id.act_message_add_btn:
				initPop();
				if (mEmoticonGridView != null
						&& mEmoticonGridView.isShowing()) {
					mEmoticonGridView.closeEmoticon();
					mAddEmoticonBtn
							.setBackgroundResource(R.drawable.message_face);
				}

				// Type 0 discussions get four sources. Other types add a fifth, picking from the
				// group's space with mCircleId and mCircleName. The index passed to onClick is the
				// position in that array.
				if (mType==0) {
					new AlertDialog.Builder(mContext)
							.setTitle("请选择")
							.setItems(
									new String[] { "拍照上传", "相册上传", "本地上传","从云盘添加" },
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface arg0, int arg1) {
											if(ListenNetState.haveInternet()){
												switch (arg1) {
												case 0:
													// Camera output goes to GENERAL_ZHIKU_PATH + user
													// remote id + "/files/" + a name like
													// IMG_yyyyMMdd_HHmmss.png. mCameraPicPath keeps the
													// full path for onActivityResult, and the directory
													// is created first so the camera can write into it.
													String strImgPath = FolderUtil.GENERAL_ZHIKU_PATH
															+ mAppContextData.getUserBeanInstance()
																	.getRemoteId()
															+ "/files/";
													String cameraPicName = getPhotoFileName();
													mCameraPicPath = strImgPath
															+ cameraPicName;
													Intent intentCamera = new Intent(
															android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
													File out = new File(
															strImgPath);
													if (!out.exists()) {
														out.mkdirs();
													}
													intentCamera.putExtra(
															MediaStore.EXTRA_OUTPUT,
															Uri.fromFile(new File(
																	out,
																	cameraPicName)));
													startActivityForResult(
															intentCamera,
															CAMERA_RESULT);
													break;
												case 1:

													// The album returns its selection straight to the
													// IMAGE_RESULT branch; "btn_title" sets the text of
													// its confirm button.
													Intent intentPic = new Intent(
															TalkDetailActivity.this,
															PhotoAlbumActivity.class);
													Bundle bundle = new Bundle();
													bundle.putString(
															"btn_title", "发送");
													intentPic
															.putExtras(bundle);
													startActivityForResult(
															intentPic,
															IMAGE_RESULT);
													break;
												case 2:
													Intent sdCardIntent = new Intent(
															TalkDetailActivity.this,
															ChooseSdcardFileCommonActivity.class);
													startActivityForResult(
															sdCardIntent,
															SDCARD_RESULT);
													break;
												case 3:
													// Cloud-space picks come back as JSON under
													// "jsonStr" and are parsed by parseFileBean in the
													// ADD_FILES_RESULT branch.
													Intent intent = new Intent(
															TalkDetailActivity.this,
															ChooseSpaceFileMineCommonActivity.class);
													intent.putExtra("btnText","发送");
													startActivityForResult(
															intent,
															ADD_FILES_RESULT);
													break;
												}
											}else{
												Toast.makeText(mContext, "网络连接失败，请检查网络设置",
														Toast.LENGTH_SHORT).show();
											}
										}
									}).show();
				}  else {
					new AlertDialog.Builder(mContext)
							.setTitle("请选择")
							.setItems(
									new String[] { "拍照上传", "相册上传", "本地上传","从云盘添加","从群组添加"},
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface arg0, int arg1) {
											if(ListenNetState.haveInternet()){
												switch (arg1) {
												case 0:
													// Same camera flow as in the type 0 menu.
													String strImgPath = FolderUtil.GENERAL_ZHIKU_PATH
															+ mAppContextData.getUserBeanInstance()
																	.getRemoteId()
															+ "/files/";
													String cameraPicName = getPhotoFileName();
													mCameraPicPath = strImgPath
															+ cameraPicName;
													Intent intentCamera = new Intent(
															android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
													File out = new File(
															strImgPath);
													if (!out.exists()) {
														out.mkdirs();
													}
													intentCamera.putExtra(
															MediaStore.EXTRA_OUTPUT,
															Uri.fromFile(new File(
																	out,
																	cameraPicName)));
													startActivityForResult(
															intentCamera,
															CAMERA_RESULT);
													break;
												case 1:

													Intent intentPic = new Intent(
															TalkDetailActivity.this,
															PhotoAlbumActivity.class);
													Bundle bundle = new Bundle();
													bundle.putString(
															"btn_title", "发送");
													intentPic
															.putExtras(bundle);
													startActivityForResult(
															intentPic,
															IMAGE_RESULT);
													break;
												case 2:
													Intent sdCardIntent = new Intent(
															TalkDetailActivity.this,
															ChooseSdcardFileCommonActivity.class);
													startActivityForResult(
															sdCardIntent,
															SDCARD_RESULT);
													break;
												case 3:
													Intent intent = new Intent(
															TalkDetailActivity.this,
															ChooseSpaceFileMineCommonActivity.class);
													intent.putExtra("btnText","发送");
													startActivityForResult(
															intent,
															ADD_FILES_RESULT);
													break;
												case 4:
													// Browsing starts at the group's root, parent id
													// "-1". Results arrive as ADD_FILES_GROUP_RESULT and
													// are stored as group files and folders.
													Intent intentGroup = new Intent(
															TalkDetailActivity.this,
															ChooseSignalSpaceFileActivity.class);
													intentGroup.putExtra("mCircleTitleBundle", mCircleName);
													intentGroup.putExtra("mCircleIdBundle", mCircleId);
													intentGroup.putExtra("mCurrentParentId", "-1");
													startActivityForResult(intentGroup, ADD_FILES_GROUP_RESULT);
													break;
												}
											}else{
												Toast.makeText(mContext, "网络连接失败，请检查网络设置",
														Toast.LENGTH_SHORT).show();
											}
										}
									}).show();

				}
				break;
			}

		}
	};

	/**
	 * Called once from onCreate after findViews. It needs mOpenModuleBean, mType, mTalkName and
	 * mDissionId already read from the intent.
	 */
	private void setViews() {
		// The attach button shows only when the company's open modules include "my_space".
		if (mOpenModuleBean!=null&&mOpenModuleBean.containsKey("my_space")) {
			mAddBtn.setVisibility(View.VISIBLE);
		} else {
			mAddBtn.setVisibility(View.GONE);
		}
		mMoreBtn.setVisibility(View.VISIBLE);
		mBackBtn.setOnClickListener(onClick);
		mAddBtn.setOnClickListener(onClick);
		mSendBtn.setOnClickListener(onClick);
		mMoreBtn.setOnClickListener(onClick);
		// Overrides the VISIBLE set just above and hides the button for a discussion that does not
		// exist yet.
		resetMoreBtn();
		mAddEmoticonBtn.setOnClickListener(chooseEmoticon);
		// Touching the input closes the emoticon panel, scrolls toward the bottom with
		// SelectionListview and raises the keyboard. Returning false lets the EditText handle the
		// touch too.
		mInputEt.setOnTouchListener(new OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				initPop();
				mEmoticonGridView.closeEmoticon();
				mAddEmoticonBtn.setBackgroundResource(R.drawable.message_face);
				new SelectionListview().execute("0");
				
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.showSoftInput(v, 1);
				
				return false;
			}
		});

		if (mTalkName==null||mTalkName.equals("")) {
			mTalkName = "无主题";
		}
		// Title suffix by type: 0 shows (普通), 10 shows (群组), 11 shows (组织), and any other type
		// shows the bare name. MessageResendRecevier repeats this mapping when a new discussion
		// gets its title.
		if (mType==0) {
			mTitleTv.setText(Html.fromHtml(mTalkName+"(普通)"));
		} else if (mType==10) {
			mTitleTv.setText(Html.fromHtml(mTalkName+"(群组)"));
		} else if (mType==11) {
			mTitleTv.setText(Html.fromHtml(mTalkName+"(组织)"));
		}else {
			mTitleTv.setText(Html.fromHtml(mTalkName));
		}

		// Restores a draft saved by onDestroy under this discussion id and puts the cursor at its
		// end.
		Map<String, String> draftHm = mUserUtil.getInfoDraftTmp();
		if (draftHm != null && draftHm.containsKey(mDissionId + "")) {
			String draftInfo = draftHm.get(mDissionId + "");
			if (draftInfo != null && !draftInfo.equals("")) {
				mInputEt.setText(draftInfo, BufferType.EDITABLE);
				mInputEt.setSelection(draftInfo.length());
			}
		}

		
		// Touches outside the input dismiss the keyboard and the emoticon panel. Returning false
		// keeps normal touch handling.
		getWindow().getDecorView().setOnTouchListener(new OnTouchListener() {  
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				InputMethodManager imm2 = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm2.hideSoftInputFromWindow(mInputEt.getWindowToken(),0); 
				if (mEmoticonGridView!=null&&mEmoticonGridView.isShowing()) {
					mEmoticonGridView.closeEmoticon();
					mAddEmoticonBtn.setBackgroundResource(R.drawable.message_face);
				
				}
				return false;
			}
		});
		
		mChatListView.setOnTouchListener(new OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				InputMethodManager imm2 = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm2.hideSoftInputFromWindow(mInputEt.getWindowToken(),0); 
				if (mEmoticonGridView!=null&&mEmoticonGridView.isShowing()) {
					mEmoticonGridView.closeEmoticon();
					mAddEmoticonBtn.setBackgroundResource(R.drawable.message_face);
				
				}
				return false;
			}
		});
		
		mDetailAdapter = new TalkDetailAdapter(this, mTalk4Show,mCircleId,mType);
		mChatListView.setAdapter(mDetailAdapter);
		// Tracks whether the bottom is visible. Example: first visible 10 plus 8 visible is 18.
		// With 18 or 19 total rows, isBoom becomes true and the badge resets to "0" and hides;
		// with 25 rows it becomes false.
		mChatListView.setOnScrollListener(new OnScrollListener() {
			
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				
			}
			
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {

				startIndex = firstVisibleItem+visibleItemCount;
				endIndex = totalItemCount;
				
				if (firstVisibleItem+visibleItemCount ==totalItemCount||firstVisibleItem+visibleItemCount==totalItemCount-1) {
					isBoom =true;
					mHasNewMessage.setText("0");
					mHasNewMessage.setVisibility(View.GONE);
					
				} else {
					isBoom = false;
				} 
			}
		});
		
		// Tapping the new-message badge scrolls down through SelectionListview. The onScroll
		// callbacks then clear the badge once the bottom is reached.
		mHasNewMessage.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				new  SelectionListview().execute();
			}
		});

	}

	/** 是否显示更多按钮 */
	private void resetMoreBtn() {
		// Id "-1" marks a discussion not yet created on the server, which has no settings to open.
		if (mDissionId.equals("-1")) {
			mMoreBtn.setVisibility(View.GONE);
		} else {
			mMoreBtn.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Builds a timestamp name of the form IMG_yyyyMMdd_HHmmss, where the quoted 'IMG' is literal.
	 * It stores the bare name in mCameraPicName and returns it with ".png" appended.
	 */
	private String getPhotoFileName() {
		Date date = new Date(System.currentTimeMillis());
		SimpleDateFormat dateFormat = new SimpleDateFormat(
				"'IMG'_yyyyMMdd_HHmmss");
		mCameraPicName = dateFormat.format(date);
		return mCameraPicName + ".png";
	}

	/**
	 * Ends both pull indicators and stamps the refresh time. Every fetch result and the offline
	 * refresh path call it.
	 */
	private void onLoad() {
		mChatListView.stopLoadMore();
		mChatListView.stopRefresh();
		mChatListView.setRefreshTime(DateUtil.getCurrentDate());
	}

	@Override
	public void onRefresh() {
		if (!ListenNetState.haveInternet()) {
			Toast.makeText(mContext, "网络连接失败，请检查网络设置", Toast.LENGTH_SHORT)
					.show();
			onLoad();
		} else {
			if (mTalk4Show.size() == 0) {
				Log.i("rrrrrrrrr","ddddddddddddd");
				new GetMessageChatListAsyncTask().execute("2", "-1", "0");
			} else {
				Log.i("rrrrrrrrr","ddddddddddddd222");
				new GetMessageChatListAsyncTask().execute("2", mOrderIdFront + "",
						"0");

			}
		}

	}

	@Override
	public void onLoadMore() {
	}
	/**
	 * Members read in onCreate and attached to every TalkBean built here.
	 */
	private List<ContactsBean> contacts = new ArrayList<ContactsBean>();
	
	/**
	 * Reads the "basemyboxbean" array of a picker result. Entries whose "type" is "file" become
	 * FileBeans with id, name, extType and size; all others become FolderBeans. A null circleId
	 * leaves the bean's circle id unset. On a JSON error, the entries parsed so far stay in the
	 * lists.
	 */
	private void parseFileBean(String json ,List<FileBean>filesList,List<FolderBean> myfolders, String circleId){
		try {
			JSONObject jsonobject = new JSONObject(json);
			JSONArray basemyboxbean = jsonobject.optJSONArray("basemyboxbean");
			int len  = basemyboxbean.length();
			for (int i = 0; i < len; i++) {
				JSONObject jo = basemyboxbean.optJSONObject(i);
				
				String id  =  jo.optString("id");
				String name = jo.optString("name");
				if (jo.optString("type").equals("file")) {//文件
					FileBean file = new FileBean();
					file.setRemoteId(id);
					file.setName(name);
					file.setExtType(jo.optString("extType"));
					file.setSize(jo.optLong("size"));
					
					if (circleId==null) {
						filesList.add(file);
					} else {
						file.setCircleId(circleId);
						filesList.add(file);
					}
				}else {
					//文件夹
					FolderBean folder = new FolderBean();
					folder.setRemoteId(id);
					folder.setName(name);
					if (circleId==null) {
						myfolders.add(folder);
					} else {
						folder.setCircleId(circleId);
						myfolders.add(folder);
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Cancelled pickers return another result code and are ignored.
		if (resultCode == RESULT_OK) {
			if (requestCode == ADD_FILES_RESULT) {
				// Cloud-space picks are stored as the talk's personal files and folders. Nothing
				// is sent if the parse yields neither.
				String choosedData = data.getExtras().getString("jsonStr");
				CommonUtils.log("i", "########@@", choosedData);
				TalkBean talkBean = new TalkBean();
				talkBean.setToDiscussionId(mDissionId);
				talkBean.setMembers(contacts);
				parseFileBean( choosedData, talkBean.getMyFiles(),
						talkBean.getMyFolders(),mCircleId);
				if ((talkBean.getMyFiles() != null && talkBean.getMyFiles()
						.size() > 0)
						|| (talkBean.getMyFolders() != null && talkBean
								.getMyFolders().size() > 0)) {
					if(ListenNetState.haveInternet()){
						sendMessage(talkBean);
					}else{
						Toast.makeText(mContext, "网络连接失败，请检查网络设置",
								Toast.LENGTH_SHORT).show();
					}
				} else {
					new HyCloudToast().show("未选择任何附件");
					return;
				}

			} else if (requestCode == INVITE_USER_RESULT) {

				String users = data.getExtras().getString("shareusers");
				CommonUtils.log("i", "create new talk==>", users);
				// Inviting only yourself is refused. Otherwise ids are joined with a trailing
				// comma (users 12 and 15 give "12,15,") and InviteUserTask posts them.
				if (users != null && !users.equals("")) {
					FcommonJson json = new FcommonJson();
					List<ContactsBean> beans = json.parseContactsBean(users);
					if (beans.size() == 1
							&& beans.get(0).getRemoteId() == mUserBean
									.getRemoteId()) {
						new HyCloudToast().show("不能给自己发送邀请");
					} else {
						String ids = "";
						for (int i = 0; i < beans.size(); i++) {
							ids = ids + beans.get(i).getRemoteId() + ",";
						}
						mWaitingDlg.showDlg();
						new InviteUserTask().execute(ids);
					}

				} else {
					new HyCloudToast().show("没有选择用户");
				}

			} else if (requestCode == CAMERA_RESULT) {
				// A camera shot is not sent directly. The file is wrapped as [{"pic_path": path}]
				// and shown in PictureViewActivity, whose confirmed result returns through
				// IMAGE_RESULT.
				if(ListenNetState.haveInternet()){
					File uploadFile = new File(mCameraPicPath);
					if (uploadFile.exists()) {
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
				}else{
					new HyCloudToast().show("网络连接失败，请检查网络设置");
				}
			} else if (requestCode == IMAGE_RESULT) {
				

				// Each returned pic_path that exists on disk becomes a FileBean. It is added both
				// to the upload list and to the personal (type 0) or group file list; paths that
				// no longer exist are skipped.
				if(ListenNetState.haveInternet()){
					String pic_data = data.getExtras().getString("pic_data");
					try {
						FileUtil fu = new FileUtil();
						JSONArray jsonArray = new JSONArray(pic_data);
						int len = jsonArray.length();
						TalkBean talkBean = new TalkBean();
						talkBean.setToDiscussionId(mDissionId);
						talkBean.setMembers(contacts);
						List<FileBean> files = null;
						if (mType==0) {
							files=talkBean.getMyFiles();
						} else {
							files=talkBean.getGroupFiles();
						}
						
						List<FileBean> upLoadFiles=talkBean.getUploadFiles();
						for (int i = 0; i < len; i++) {
							JSONObject jsonObject = jsonArray.getJSONObject(i);
							String picPath = jsonObject.getString("pic_path");
							File file = new File(picPath);
							if (file.exists()) {
								FileBean fb = new FileBean();
								String fileName = file.getName();
								String[] nameSplit = fu.splitFileName(fileName);
								fb.setName(nameSplit[0]);
								fb.setExtType(nameSplit[1]);
								fb.setLocalPath(picPath);
								fb.setCircleId(mCircleId);
								fb.setSize(file.length());
								String tempId;
								// The temp id is an MD5 of name, size, time and a random number,
								// so two picks of the same file get different ids. If MD5 is
								// unavailable, the raw string is used. loadThumbnail keys the
								// thumbnail by this id until the file has a remote id.
								try {
									tempId = MD5Util.MD5Encode(fileName
											+ file.length() + "_"
											+ new Date().getTime()
											+ Math.random());
								} catch (NoSuchAlgorithmException e) {
									tempId = fileName + file.length() + "_"
											+ new Date().getTime()
											+ Math.random();
									e.printStackTrace();
								}
								fb.setTempId(tempId);
								upLoadFiles.add(fb);
								files.add(fb);
								
							}
						}
	
						sendMessage(talkBean);
	
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}else{
					new HyCloudToast().show("网络连接失败，请检查网络设置");
				}
			} else if (requestCode == SDCARD_RESULT) {

				// SD card picks come back as JSON under "fileList"; a null parse result sends
				// nothing.
				FcommonJson json = new FcommonJson();
				String fileList = data.getExtras().getString("fileList");
				List<FileBean> files = json.parseSdCardFileBean(fileList);
				if (files != null) {
					if(ListenNetState.haveInternet()){
						if (files.size() > 0) {
							TalkBean talkBean = new TalkBean();
							talkBean.setToDiscussionId(mDissionId);
							talkBean.setMembers(contacts);
							List<FileBean> files2 = null;
							if (mType==0) {
								files2 =talkBean.getMyFiles();
							} else {
								files2 =talkBean.getGroupFiles();
							}
						
							List<FileBean> upLoadFiles=talkBean.getUploadFiles();
							for (int i = 0; i < files.size(); i++) {
								FileBean fb = files.get(i);
								if (fb != null) {
									// The loop stops at the first file above 5.24288E08 bytes (500 MB).
									// Files accepted before it are still sent, and later files are
									// skipped.
									if (fb.getSize()>5.24288E08) {
										new HyCloudToast().show("文件大小超过500MB，不能为您上传");
										break;
									}else {
										fb.setCircleId(mCircleId);
										String tempId;
										try {
											tempId = MD5Util.MD5Encode(fb.getDisplayName()
													+ fb.getSize() + "_"
													+ new Date().getTime()
													+ Math.random());
										} catch (NoSuchAlgorithmException e) {
											tempId = fb.getDisplayName() + fb.getSize() + "_"
													+ new Date().getTime()
													+ Math.random();
											e.printStackTrace();
										}
										fb.setTempId(tempId);
										files2.add(fb);
										upLoadFiles.add(fb);
									}
								}
							}
							
							// Nothing is sent when no file was accepted before the size check
							// stopped the loop.
							if (files2.size() > 0) {
								sendMessage(talkBean);
							}
						}
					}else{
						new HyCloudToast().show("网络连接失败，请检查网络设置");
					}
					
				}
			} else if (requestCode == ADD_FILES_GROUP_RESULT) {
				// Group-space picks fill the talk's group file and folder lists, with mCircleId
				// set on each bean.
				String choosedData = data.getExtras().getString("jsonStr");
				
				
				CommonUtils.log("i", "########@@", choosedData);
				TalkBean talkBean = new TalkBean();
				talkBean.setToDiscussionId(mDissionId);
				talkBean.setMembers(contacts);
				List<FileBean> filesList = talkBean.getGroupFiles();
				List<FolderBean> myfolders=talkBean.getGroupFolders();
				parseFileBean(choosedData, filesList, myfolders, mCircleId);
				if ((filesList != null && filesList.size() > 0)
						|| (myfolders != null && myfolders.size() > 0)) {
					if(ListenNetState.haveInternet()){
						sendMessage(talkBean);						
					}else{
						Toast.makeText(mContext, "网络连接失败，请检查网络设置",
								Toast.LENGTH_SHORT).show();
					}
				} else {
					new HyCloudToast().show("未选择任何附件");
					return;
				}
				
			}
		}
	}

	/** 发送聊天信息 **/
	private void sendMessage(TalkBean bean) {
		// Fills sender, time, circle and type (1 for any non-zero mType, else 0), tags the
		// message, shows it at once and queues it with the send manager. isSendedFlag makes
		// finishAct post an index entry for this discussion.
		isSendedFlag = true;
		
		String sendingMsgTimestamp = DateUtil.getCurrentDate();
		bean.setFromId(mUserBean.getRemoteId());
		bean.setFromName(mUserBean.getName());
		bean.setTalkTime(sendingMsgTimestamp);
		bean.setPhotoId(mUserBean.getPhotoId());
		bean.setCircleId(mCircleId);
		if (mType!=0) {//群组或组织
			bean.setType(1);
		} else {
			bean.setType(0);
		}
		// 生成一个临时的sendTag
		String sendTag;
		// The sendTag is an MD5 of user id, discussion id, time and a random number. It is the
		// row's key in addShowData while no remote id exists; the fallback keeps the raw string
		// when MD5 is unavailable.
		try {
			sendTag = MD5Util.MD5Encode(mUserBean.getRemoteId() + mDissionId
					+ new Date().getTime() + Math.random());
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
			sendTag = mUserBean.getRemoteId() + mDissionId + new Date().getTime()
					+ Math.random();
		}
		bean.setSendTag(sendTag);

		/** 加入到UI,并刷新listView **/
		addShowData(bean);
		// The row is shown and the input cleared before the send manager takes the message, so the
		// user sees it while it is being sent.
		mDetailAdapter.notifyDataSetChanged();
		mInputEt.setText("");

		DiscussionSendManager manager = AppContextData.getInstance()
				.getDiscussionSendManagerInstance();

		manager.addSendMsg(bean, false);
		mDetailAdapter.notifyDataSetChanged();
		// Scrolls to the new last row. Thumbnails are requested for any picture attachments, keyed
		// by temp id until upload.
		mChatListView.setSelection(mChatListView.getCount() - 1);
		loadThumbnail(bean.getMyFiles());
		loadThumbnail(bean.getGroupFiles());
	}

	/**
	 * Queues avatar downloads with photo type 1: one PhotoBean per talk with a non-zero sender id,
	 * keyed by that id. Nothing starts for a null list or when no talk qualifies.
	 */
	private void loadPhoto(List<TalkBean> beans) {
		if (beans != null) {
			int size = beans.size();
			List<PhotoBean> photos = new ArrayList<PhotoBean>();
			for (int i = 0; i < size; i++) {
				TalkBean bean = beans.get(i);
				if (bean != null && bean.getFromId() != 0) {
					PhotoBean photoBean = new PhotoBean();
					photoBean.setKey(bean.getFromId()+"");
					photoBean.setPhotoType(1);
					photoBean.setPhotoId(bean.getPhotoId());
					photos.add(photoBean);
				}
			}

			if (photos.size() > 0) {
				ZKDownLoadPhotoTask downLoadPhotoTask = new ZKDownLoadPhotoTask();
				downLoadPhotoTask
						.setPhotoType(1);
				downLoadPhotoTask.execute(photos);
			}
		}
	}

	private void refreshListView() {
		if (mDetailAdapter != null) {
			mDetailAdapter.notifyDataSetChanged();
		}

	}
	
	/**
	 * Vibrates once with the pattern off 1 ms, on 200, off 50, on 150; a repeat index of -1 means
	 * no loop. It runs only when not refreshing, the app is in the foreground, the screen is on
	 * and the last push allowed sound. onResume's own push sets playBeep false, so catching up
	 * does not vibrate.
	 */
	public void playBeepSoundAndVibrate() {
		ZhiKuService.isAppOnForeground(this);
		if (!isRefreshing&&ZhiKuService.isForeground&&ZhiKuService.isScreen&&playBeep) {
			vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
			long[] pattern = { 1, 200, 50, 150 }; // 停止 开启 停止 开启
			vibrator.vibrate(pattern, -1);
		}
	}
	
	/**
	 * 重新组织显示在界面的数据，新数据在前，并把之前的数据添加到最后
	 * @param beans
	 */
	private void sortMessage4ShowList(List<TalkBean> beans){
		// Prepends a batch. The current rows are copied, the list and mShowIds cleared, the batch
		// added, then the old rows re-added after it. Example: shown [m5, m6] with batch [m3, m4]
		// gives [m3, m4, m5, m6]. Only the batch's attachments are queued for thumbnails.
		List<FileBean> thumbnails = new ArrayList<FileBean>();
		if (mTalk4Show.size() > 0) {//如果现在有数据
			List<TalkBean> oldBeans = new ArrayList<TalkBean>();
			for (int i = 0; i < mTalk4Show.size(); i++) {
				TalkBean bean = mTalk4Show.get(i);
				if(bean!=null){
					oldBeans.add(bean);
				}
			}

			mTalk4Show.clear();//清空界面显示的数据
			mShowIds.clear();
			for (int i = 0; i < beans.size(); i++) {//重新刷新数据
				TalkBean talk = beans.get(i);
				addShowData(talk);
				thumbnails.addAll(talk.getMyFiles());
				thumbnails.addAll(talk.getGroupFiles());
			}

			for (int j = 0; j < oldBeans.size(); j++) {//添加到最后
				addShowData(oldBeans.get(j));
			}
			oldBeans.clear();
		} else {
			// With no rows yet, the batch is added in order. addShowData skips keys already
			// present, so each talk appears once.
			for (int i = 0; i < beans.size(); i++) {
				addShowData(beans.get(i));
				TalkBean talk = beans.get(i);
				addShowData(talk);
				thumbnails.addAll(talk.getMyFiles());
				thumbnails.addAll(talk.getGroupFiles());
			}
		}
		loadThumbnail(thumbnails);
	}
	
	/**
	 * Example: rows [unsent, 101, 105, unsent] give mOrderIdFront "101" and mOrderIdLast "105".
	 * Rows without remote ids, or no rows at all, give "-1" for both.
	 */
	private void resetMsgOrderId() {
		mOrderIdFront = "";
		mOrderIdLast = "";
		int i = 0;
		TalkBean bean = null;
		for (i = 0; i < mTalk4Show.size(); i++) {
			bean = mTalk4Show.get(i);
			if (bean.getRemoteId() != null && !bean.getRemoteId().equals("")) {
				mOrderIdFront = bean.getRemoteId() + "";
				break;
			}
		}
		
		if (mOrderIdFront == null || mOrderIdFront.equals("")) {
			mOrderIdFront = "-1";
		}

		for (i = 0; i < mTalk4Show.size(); i++) {
			bean = mTalk4Show.get(i);
			if (bean.getRemoteId() != null && !bean.getRemoteId().equals("")) {
				mOrderIdLast = bean.getRemoteId() + "";
			}
		}
		if (mOrderIdLast == null || mOrderIdLast.equals("")) {
			mOrderIdLast = "-1";
		}
	}
	
	/**
	 * Keys a row by its remote id, or by sendTag for a message the server has not confirmed. A key
	 * already in mShowIds is dropped, so mTalk4Show and mShowIds grow together here.
	 */
	private void addShowData(TalkBean tb){
		String remoteId = tb.getRemoteId();
		if (remoteId==null||remoteId.equals("")) {
			remoteId = tb.getSendTag();
		}
		if (!mShowIds.contains(remoteId)) {
			mShowIds.add(remoteId);
			mTalk4Show.add(tb);
		}
	}

	/**
	 * Handles TALK_PUSH. It records whether sound is wanted (default true), then fetches new
	 * messages with refresh type 0 from "-1" only when the screen is live. Pushes ignored here are
	 * picked up by the broadcast that onResume sends.
	 */
	public class RefreshRecevier extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			CommonUtils.log("i", "zk_message", "有新私信");
			Bundle bundle = intent.getExtras();
			if (bundle != null) {
				playBeep = bundle.getBoolean("play_beep_sound", true);
			} else {
				playBeep = true;
			}
			ZhiKuService.isAppOnForeground(context);
			if (!isRefreshing
					&& ZhiKuService.isForeground
					&& ZhiKuService.isScreen
				    && !isActPause) {// 处于非刷新状态、app在前台、屏幕是亮着的、页面未暂停
				new GetMessageChatListAsyncTask().execute("0", "-1", "1");

				
			}
		}
	}

	/**
	 * Closing sequence. It asks the index for new pushes when any arrived during the chat, posts
	 * an index item built from the last row if this visit sent a message, broadcasts an unread
	 * refresh for this discussion, and returns the quit type in the result intent.
	 */
	private void finishAct(int type) {
		if (TabMainInfoActivity.pushNumInChatDetail > 0) {
			Intent intent = new Intent(
					"BROADCAST_PUSH_GET_MESSAGE");
			intent.putExtra("is_from_chat", 1);
			sendBroadcast(intent);
		}

		TabMainInfoActivity.isInChatDetail = false;
		
		CommonUtils.log("i", "=========================>isSendedFlag", isSendedFlag+"");
			if (isSendedFlag && mDissionId != null && !mDissionId.equals("")&& !mDissionId.equals("-1")) {
				
				// The last row stands for the discussion on the index. With no text, the content
				// becomes an attachment count, using getAllUploadCount when it is non-zero; e.g. 2
				// files and 1 folder give "发送了3个附件".
				TalkBean talk = mTalk4Show.get(mTalk4Show.size()-1);
				IndexItemBean item = new IndexItemBean();
				item.setCreateTime(talk.getTalkTime());
				item.setItemType(ConstData.TYPE_INDEX_TALK);
				item.setNewCount(0);
				item.setTitle(mTalkName);
				String content = talk.getTalkContent();
				if (content==null||content.equals("")) {
					
					
					int attachNumc  = talk.getAllUploadCount();
					if (attachNumc == 0) {
						attachNumc = talk.getMyFiles().size()+talk.getMyFolders().size()+talk.getGroupFiles().size()+talk.getGroupFolders().size();
					}
					if (attachNumc>0) {
						content = "发送了"+attachNumc+"个附件";
					}
				}
				// URLEncoder.encode with a single argument uses the platform default charset.
				item.setContent(URLEncoder.encode(content));
				item.setFromUserId(talk.getFromId());
				item.setFromUserName(talk.getFromName());
				DiscussionBean discussion = new DiscussionBean();
				discussion.setRemoteId(mDissionId);
				discussion.setCircleId(mCircleId);
				discussion.setOwnerId(mOwnerId);
				discussion.setOwnerName(mOwnerName);
				discussion.setSubject(mTalkName);
				discussion.setType(mType);
				item.setTalkBean(discussion);
				
				MessageBoxJson json = new MessageBoxJson();
				String jsonStr = json.generateItemStr(item);
				
				Intent intent = new Intent(
						"BROADCAST_INDEX_ADD_RESULT");
				intent.putExtra("item_json", jsonStr);
				sendBroadcast(intent);
			}
		// Sent on every exit with the discussion id and type, whether or not anything was sent.
		Intent intentBro = new Intent("TALKINFO_REFRESH_UNREAD_RESULT");
		intentBro.putExtra("talk_id", mDissionId);
		intentBro.putExtra("talk_type", mType);
		AppContextData.getInstance().getContext().sendBroadcast(intentBro);
		
		
		// The caller's own intent is returned, so the result carries the extras it passed plus
		// quitType.
		Intent intent2 = getIntent();
		intent2.putExtra("quitType", type);
		setResult(RESULT_OK, intent2);

		finish();
	}
	private boolean isSendedFlag = false;
	/**
	 * Requests a refresh of home unread counts (task argument "5"), blocks further push fetches,
	 * then closes. Type 0 comes from the top-bar back button; type 1 from the back key, the
	 * QuitTask success path or a remote quit.
	 */
	private void back2Finish(int type){
		//刷新主页未读数
		new GetMessageInfoTask().execute("5");
		isRefreshing = true;
		finishAct(type);
	}

	/**
	 * 获取讨论组聊天信息
	 */
	private class GetMessageChatListAsyncTask extends
			AsyncTask<String, String, String> {
		
		// Each load has its own api, as in MessageDetailActivity: the api's talk list is cleared and
		// refilled by every request, and the next load's request runs while this result is shown.
		DiscussionApi discussionApi = new DiscussionApi();
		/**
		 * Chosen from the first param and read in onPostExecute. 0 appends and may raise the
		 * badge; 1 prepends and merges stored messages; 2 prepends older rows; 3 appends and
		 * merges stored messages, or falls back to 1.
		 */
		int refreshType =0;
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			
		}

		@Override
		protected String doInBackground(String... params) {

			// Params are refresh type, the order id to page from ("-1" for none) and the fetch
			// mode. When mType is 2, mode 0 is sent as 3 and mode 1 as 4, so ("2","101","0") asks
			// for mode 3 from id 101.
			refreshType = Integer.valueOf(params[0]);
			String orderId = params[1];
			int type = Integer.valueOf(params[2]);
			if (mType==2) {
				if (type==0) {
					type=3;
				}else if (type==1) {
					type=4;
				}
			}
			return discussionApi.getDiscussionChat(mDissionId, orderId, null,
					type);
		}

		@Override
		protected void onPostExecute(String result) {
			// All result handling runs under mMutex, and onLoad stops the pull indicators whatever
			// the outcome.
			synchronized(mMutex) {
				onLoad();
				if (result.equals("success")) {
					List<FileBean> loadFilesThumbnail = new ArrayList<FileBean>();
					
					List<TalkBean> beans = discussionApi.getTalks();
					boolean isClosed = discussionApi.isClosed();
					isQuit = discussionApi.isQuit(); 
					switch (refreshType) {
					case 0:
						if (beans.size() > 0) {
							// Pushed rows reduce the unread total in slot 4, floored at zero: 3
							// unread minus 5 new gives 0.
							TabMainInfoActivity.mUnreadNum[4] =TabMainInfoActivity.mUnreadNum[4]-beans.size();
							TabMainInfoActivity.mUnreadNum[4]= TabMainInfoActivity.mUnreadNum[4]<=0 ? 0:TabMainInfoActivity.mUnreadNum[4];
							if (mWaitingDlg!=null) {
								mWaitingDlg.closeDlg();
							}
							for (int i = 0; i < beans.size(); i++) {
								TalkBean talkBean = beans.get(i);
								addShowData(talkBean);
								loadFilesThumbnail.addAll(talkBean.getMyFiles());
								loadFilesThumbnail.addAll(talkBean.getGroupFiles());
							}
							refreshListView();
							loadPhoto(mTalk4Show);
							playBeepSoundAndVibrate();
						}
						// At the bottom, the list follows the new rows; otherwise the badge counts
						// them. Example: badge "5" plus 3 rows shows "8", and 98 plus 3 is 101,
						// over 99, so "N+". "N+" then stays until onScroll resets the badge at the
						// bottom.
						if (mChatListView.getCount() > 0 && isBoom) {
							mChatListView
									.setSelection(mChatListView.getCount() - 1);
						} else if (beans.size() > 0) {
							String oldCount = mHasNewMessage.getText().toString();
							if (!oldCount.equals("N+")) {
								int count =Integer.parseInt(oldCount)+beans.size();
								String countStr = ""+count;
								if (count>99) {
									countStr= "N+";
								}
								mHasNewMessage.setText(countStr);
								mHasNewMessage.setVisibility(View.VISIBLE);
							}
						}
						beans.clear();
						break;
					case 1:

						if (mWaitingDlg!=null) {
							mWaitingDlg.closeDlg();
						}
						if (beans.size() > 0) {
							
							sortMessage4ShowList(beans);
							refreshListView();
							loadPhoto(mTalk4Show);
						}
						
						// Messages stored locally for this discussion are appended through addData
						// after the server rows.
						List<TalkBean> oldMsgs = AppContextData.getInstance().getChatDBHelperInstance().getAllDisMsgByToDid(mDissionId);
						addData(oldMsgs,loadFilesThumbnail);
						mDetailAdapter.notifyDataSetChanged();
					
						if (mChatListView.getCount() > 0) {
							mChatListView
									.setSelection(mChatListView.getCount() - 1);
						}
						beans.clear();
						break;
					case 2:
						if (mWaitingDlg!=null) {
							mWaitingDlg.closeDlg();
						}
						if (beans.size() > 0) {
							sortMessage4ShowList(beans);
							refreshListView();
							loadPhoto(mTalk4Show);
							// Selects position beans.size() after the older page is prepended, so
							// the view stays near the reader's place instead of jumping to the
							// top.
							mChatListView
									.setSelection(beans.size());
						}

						beans.clear();
						break;
					case 3:
						if (beans.size() > 0) {
							TabMainInfoActivity.mUnreadNum[4] =TabMainInfoActivity.mUnreadNum[4]-beans.size();
							TabMainInfoActivity.mUnreadNum[4]= TabMainInfoActivity.mUnreadNum[4]<=0 ? 0:TabMainInfoActivity.mUnreadNum[4];
							if (mWaitingDlg!=null) {
								mWaitingDlg.closeDlg();
							}
							for (int i = 0; i < beans.size(); i++) {
								TalkBean talkBean = beans.get(i);
								addShowData(talkBean);
								loadFilesThumbnail.addAll(talkBean.getMyFiles());
								loadFilesThumbnail.addAll(talkBean.getGroupFiles());
							}
							
							List<TalkBean> oldMsgs3 = AppContextData.getInstance().getChatDBHelperInstance().getAllDisMsgByToDid(mDissionId);
							addData(oldMsgs3,loadFilesThumbnail);
							refreshListView();
							loadPhoto(mTalk4Show);
						}else {

							// An empty first load chains a type 1 fetch from "-1" in mode 0.
							new GetMessageChatListAsyncTask().execute("1", "-1", "0");
						}
						mDetailAdapter.notifyDataSetChanged();
						if (mChatListView.getCount() > 0) {
							mChatListView.setSelection(mChatListView.getCount() - 1);
						}
						beans.clear();
						break;
					}
					resetMoreBtn();
					beans.clear();
					// A closed discussion swaps the input bar for the notice bar.
					if(isClosed){
						mNoticeRl.setVisibility(View.VISIBLE);
						mSendInfoRl.setVisibility(View.GONE);
					}else{
						mNoticeRl.setVisibility(View.GONE);
						mSendInfoRl.setVisibility(View.VISIBLE);
					}
					loadThumbnail(loadFilesThumbnail);
					
				} else {
					if (mWaitingDlg!=null) {
						mWaitingDlg.closeDlg();
					}
					// Failures reach TabMainActivity's handler at most once per activity, through
					// isShowDlg.
					if (!isShowDlg) {
						isShowDlg = true;
						TabMainActivity.mInstance.handleResultInfo(mContext,
								result, discussionApi.getResponseCode());
					}
				}
				// Order ids are recomputed after every result, success or not, so the next
				// pull-to-refresh pages from the current oldest row.
				resetMsgOrderId();
				super.onPostExecute(result);
			}
		}

	}

	/**
	 * Leaves the discussion on the server through mDiscussionApi; on success it finishes with quit
	 * type 1.
	 */
	private class QuitTask extends AsyncTask<String, String, String> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... params) {
			return mDiscussionApi.exitDiscussion(mDissionId, 0);
		}

		@Override
		protected void onPostExecute(String result) {
			if (mWaitingDlg!=null) {
				mWaitingDlg.closeDlg();
			}
			if (result.equals("success")) {
				new HyCloudToast().show("退出成功");
				back2Finish(1);
			} else {
				if (!isShowDlg) {
					isShowDlg = true;
					TabMainActivity.mInstance.handleResultInfo(mContext, result,
							mDiscussionApi.getResponseCode());
				}
			}

			super.onPostExecute(result);
		}
	}

	/**
	 * Posts the comma-joined invitee ids built in onActivityResult. The waiting dialog shown there
	 * is closed whatever the result.
	 */
	private class InviteUserTask extends AsyncTask<String, String, String> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... params) {
			String ids = params[0];
			return mDiscussionApi.inviteDiscussion(mDissionId, ids, 0);
		}

		@Override
		protected void onPostExecute(String result) {
			if (mWaitingDlg!=null) {
				mWaitingDlg.closeDlg();
			}
			if (result.equals("success")) {
				new HyCloudToast().show("邀请成功");
			} else {
				if (!isShowDlg) {
					isShowDlg = true;
					TabMainActivity.mInstance.handleResultInfo(mContext, result,
							mDiscussionApi.getResponseCode());
				}
			}

			super.onPostExecute(result);
		}
	}

	/**
	 * 处理表情的，显示表情的Listener
	 **/
	private OnClickListener chooseEmoticon = new OnClickListener() {
		@Override
		public void onClick(View v) {
			// Toggles the emoticon panel at half the screen height. When it opens, the button
			// shows the keyboard icon and the keyboard hides; when it closes, the input regains
			// focus and the keyboard returns. Either way the list then scrolls toward the bottom.
			initPop();
			InputMethodManager inputMethodManager=(InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE); 
			int  hight  = getWindowManager().getDefaultDisplay().getHeight();// 获取屏幕的高度   
			if(mEmoticonGridView.showOrCloseEmoticonGridView(true, hight/2 )){
				v.setBackgroundResource(R.drawable.message_keyboard);
				inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(),0);
			}else{
				v.setBackgroundResource(R.drawable.message_face);
				mInputEt.setFocusable(true);
				mInputEt.requestFocus();
				inputMethodManager.showSoftInput(mInputEt, 2); 
			}
			new  SelectionListview().execute();
		}
	};
	
	
	/**
	 * Animates scrolling to the bottom from a background thread. It publishes each position from
	 * startIndex to endIndex - 1 every 50 ms, and onProgressUpdate selects it on the UI thread.
	 * Example: startIndex 18 and endIndex 25 give 7 steps over about 350 ms, then onPostExecute
	 * selects getCount(). Arguments passed to execute are ignored.
	 */
	class SelectionListview extends AsyncTask<String, Integer, String> {
		@Override
		protected void onPostExecute (String result) {
			if (mChatListView.getCount() > 0) {
				mChatListView
						.setSelection(mChatListView.getCount());
			}
			super.onPostExecute(result);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			int  pos = values[0];
			mChatListView.setSelection(pos);
			super.onProgressUpdate(values);
		}

		@Override
		protected String doInBackground(String... params) {
			for (int i = startIndex; i < endIndex; i++) {
				publishProgress(i);
				try {
					Thread.sleep(50);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			return null;
		}
	}

	/**
	 * Creates the emoticon panel inside the main layout on first need; a tapped emoticon's tag is
	 * inserted into the input. Callers that use mEmoticonGridView without a null check call this
	 * first.
	 */
	private void initPop() {
		if (mEmoticonGridView ==null) {
			mEmoticonGridView = new EmoticonGridView(this, (LinearLayout) findViewById(R.id.act_main_messagedetail_ll),
					new OnClickListener() {
				@Override
				public void onClick(View arg0) {
					mInputEt.setEmoticon(arg0.getTag().toString());
				}
			});
		}
	}

	/**
	 * Back closes an open emoticon panel first; otherwise it leaves with quit type 1. Other keys
	 * get the default handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean flag = true;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (mEmoticonGridView != null && mEmoticonGridView.isShowing()) {
				mEmoticonGridView.closeEmoticon();
				mAddEmoticonBtn.setBackgroundResource(R.drawable.message_face);
			} else {
				back2Finish(1);	
			}
			
		}else{
			flag = super.onKeyDown(keyCode, event);
		}
		return flag;
	}

	@Override
	protected void onResume() {

		// Registers the push receiver again after onStop removed it, then broadcasts TALK_PUSH
		// with sound off, so messages missed while stopped are fetched without vibrating.
		// isActPause is cleared first so that RefreshRecevier does not ignore that broadcast.
		isActPause = false;
		/** 注册收消息的广播 **/
		if (mRefreshRecevier == null) {
			CommonUtils.log("i", "message_detail", "注册收消息");
			IntentFilter filter = new IntentFilter(TALK_PUSH);
			mRefreshRecevier = new RefreshRecevier();
			mContext.registerReceiver(mRefreshRecevier, filter);
		}

		Intent intent2 = new Intent(TALK_PUSH);
		Bundle bundle = new Bundle();
		bundle.putBoolean("play_beep_sound", false);
		intent2.putExtras(bundle);
		sendBroadcast(intent2);
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		isActPause = true;
	}

	@Override
	protected void onStop() {

		// Pushes stop reaching this screen while it is stopped, and any vibration in progress is
		// cancelled.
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

	/**
	 * Redraws the rows when PHOTO_REFURBISH_VIEW arrives, so downloaded pictures appear.
	 */
	public class PhotoRefreshRecevier extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (mDetailAdapter != null) {
				mDetailAdapter.notifyDataSetChanged();
			}

		}
	}

	/**
	 * Redraws the rows when THUMBNAIL_FINISH arrives, so finished thumbnails appear.
	 */
	public class ThumbnailRefreshRecevier extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (mDetailAdapter != null) {
				mDetailAdapter.notifyDataSetChanged();
			}

		}
	}

	/**
	 * Handles send results. Status -1 means the discussion was just created: the real id and title
	 * are adopted, the more button appears and the current user becomes owner. Every result
	 * recomputes order ids, redraws and scrolls to the end, with a toast when offline.
	 */
	public class MessageResendRecevier extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("TALK_RESEND_BROADCAST")) {
				Bundle bundle = intent.getExtras();
				if (bundle != null) {
					int status = bundle.getInt("status");
					if (status == -1) {// 讨论组新建成功
						mDissionId = bundle.getString("dis_id");
						String title = bundle.getString("title");
						if (title != null && !title.equals("")) {
							mTalkName = title;
							if (mType==0) {
								mTitleTv
										.setText(Html.fromHtml(mTalkName+"(普通)"));
							}else if (mType==10) {
								mTitleTv
								.setText(Html.fromHtml(mTalkName+"(群组)"));
							} else if (mType==11) {
								mTitleTv
								.setText(Html.fromHtml(mTalkName+"(组织)"));
							}else {
								mTitleTv.setText(Html.fromHtml(mTalkName));
							}
						}
						resetMoreBtn();
						mOwnerName = mUserBean.getName();
						mOwnerId = mUserBean.getRemoteId();
					}
				}

				resetMsgOrderId();
				mDetailAdapter.notifyDataSetChanged();
				mChatListView.setSelection(mChatListView.getCount() - 1);
				if (!ListenNetState.haveInternet()) {
					Toast.makeText(mContext, "网络连接失败，请检查网络设置",
							Toast.LENGTH_SHORT).show();
				}
			}
		}
	}

	/** 接收讨论组信息变化的broadcast **/
	public class TalkRefreshRecevier extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Only updates for this discussion apply. Handle type 1 renames it (plain title, no
			// type suffix), 2 changes the owner, and 3 closes the screen with quit type 1.
			if (intent.getAction().equals("TALKINFO_REFRESH_RESULT")) {
				String talkId = intent.getStringExtra("talk_id");
				int type = intent.getIntExtra("handle_type", 0);
				String talkName = intent.getStringExtra("talk_name");
				int ownerId = intent.getIntExtra("owner_id", 0);
				String ownerName = intent.getStringExtra("owner_name");

				switch (type) {
				case 1:// 修改名称
					if (mDissionId.equals(talkId)) {
						mTalkName = talkName;
						try {
							mTitleTv.setText(mTalkName);
						} catch (Exception e) {

						}
					}
					break;
				case 2:// 修改主人
					if (mDissionId.equals(talkId)) {

						mOwnerId = ownerId;
						mOwnerName = ownerName;
					}
					break;
				case 3:// 退出讨论组
					if (mDissionId.equals(talkId)) {
						back2Finish(1);
					}
					break;
				}

			}
		}
	}
	
	

	@Override
	protected void onDestroy() {
		// Clears the rows and unregisters every receiver still held. It then stores the input as a
		// draft under the discussion id; blank input is stored as "", so an old draft is replaced.
		super.onDestroy();
		if (mTalk4Show != null) {
			mTalk4Show.clear();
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

		if (mTalkRefreshRecevier != null) {
			unregisterReceiver(mTalkRefreshRecevier);
			mTalkRefreshRecevier = null;
		}

		/** 解除收消息的广播 **/
		if (mRefreshRecevier != null) {
			unregisterReceiver(mRefreshRecevier);
			mRefreshRecevier = null;
		}

		// Id "-1" is not empty, so a draft typed before the discussion existed is stored under
		// "-1".
		if (mDissionId != null && !mDissionId.equals("")) {
			String input = mInputEt.getText().toString();

			if (input != null && !input.trim().equals("")) {
				Toast.makeText(mContext, "信息已存为草稿", Toast.LENGTH_SHORT).show();
			} else {
				input = "";
			}
			Map<String, String> draftHm = mUserUtil.getInfoDraftTmp();

			draftHm.put(mDissionId + "", input);
			mUserUtil.saveInfoDraftTmpInfo(draftHm);
		}
		System.gc();
	}
	
	/**
	 * This merges stored messages by sendTag through mShowMsgHm, which is separate from the
	 * mShowIds keys used by addShowData. It appends to the end and queues thumbnails for
	 * getMyFiles and getGroupFiles.
	 */
	public void addData(List<TalkBean> msgs,List<FileBean> loadFilesThumbnail){
		String sendTag;
		// A null or empty list changes nothing.
		if (msgs != null && msgs.size() > 0) {
			for (TalkBean msg : msgs) {
				sendTag = msg.getSendTag();
				if (!mShowMsgHm.containsKey(sendTag)) {
					mShowMsgHm.put(sendTag, msg);
					mTalk4Show.add(msg);
					loadFilesThumbnail.addAll(msg.getMyFiles());
					loadFilesThumbnail.addAll(msg.getGroupFiles());
				}
			}
		}
	}
	
	
	
	
	
	/**
	 * Requests thumbnails for entries whose getFileType() is 1. Each is keyed by remote id, or by
	 * temp id before upload, and carries its local path. Photo and download type are 1 for mType 0
	 * and 2 otherwise, and no task starts when nothing qualifies.
	 */
	private void loadThumbnail(List<FileBean> list){
		int fileType=0;
		List<PhotoBean> photos = new ArrayList<PhotoBean>();
		for (FileBean fileBean : list) {
			fileType = fileBean.getFileType();
			if (fileType!=0&&fileType==1) {//是图片
				PhotoBean photoBean = new PhotoBean();
	
					if (mType==0) {
						photoBean.setPhotoType(1);
					} else {
						photoBean.setPhotoType(2);
					}

				CommonUtils.log("i","=============>loadThumbnail", mType+"");
				
				String remoteId = fileBean.getRemoteId();
				if (remoteId==null||remoteId.equals("")) {
					remoteId = fileBean.getTempId();
				}
				
				photoBean.setPhotoId(remoteId);
				photoBean.setKey(remoteId);
				photoBean.setExtType(fileBean.getExtType());
				photoBean.setSize(fileBean.getSize());
				photoBean.setObj(fileBean.getLocalPath());
				photos.add(photoBean);
			}
		}
		if (photos.size()>0) {
			DownLoadThumbnailTask downLoadThumbnailTask = new DownLoadThumbnailTask();
			if (mType==0) {
				downLoadThumbnailTask.setDownType(1);
			}else {
				downLoadThumbnailTask.setDownType(2);
			}
			downLoadThumbnailTask.execute(photos);
		}
	}
	
}
