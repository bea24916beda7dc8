/*
 * Shows a swipeable preview of files and folders whose list arrives as JSON in the launching
 * intent, and offers up to four bottom actions for the selected item. The pager position selects
 * one entry of mBoxData; mFileBean or mFolderBean, mDiskType, isCanEdit and mDownType are
 * recomputed from it on every page change and are read by nearly every other method.
 * refreshMidUINormal builds the button labels from file type, local availability, disk type, the
 * company's "my_space" module and the item's permission codes. A button click is dispatched back
 * by its visible label through optionsBtnEvent. Full downloads are queued through FcommonApi and
 * polled by refreshTask on the UI handler, while thumbnails are fetched directly by
 * GetThumbImageTask and cached on disk.
 */
package com.lanvolia.android.zhiku.activity.previewfile;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.AsyncTask.Status;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvolia.android.zhiku.AppContextData;
import com.lanvolia.android.zhiku.ConstData;
import com.lanvolia.android.zhiku.R;
import com.lanvolia.android.zhiku.activity.BaseActivity;
import com.lanvolia.android.zhiku.activity.MainMyBoxActivity;
import com.lanvolia.android.zhiku.activity.TabMainActivity;
import com.lanvolia.android.zhiku.activity.ViewOthersShareFileActivity;
import com.lanvolia.android.zhiku.activity.common.ChooseFolderCommonActivity;
import com.lanvolia.android.zhiku.activity.more.SettingActivity;
import com.lanvolia.android.zhiku.activity.space.NewDocumentActivity;
import com.lanvolia.android.zhiku.activity.space.ResaveSpaceDataActivity;
import com.lanvolia.android.zhiku.activity.space.SpaceDiskShowActivity;
import com.lanvolia.android.zhiku.api.FcommonApi;
import com.lanvolia.android.zhiku.api.PreviewApi;
import com.lanvolia.android.zhiku.dialog.DownWarningDialog;
import com.lanvolia.android.zhiku.dialog.HyCloudToast;
import com.lanvolia.android.zhiku.dialog.WaitingDialog;
import com.lanvolia.android.zhiku.json.FcommonJson;
import com.lanvolia.android.zhiku.model.BaseMyBoxBean;
import com.lanvolia.android.zhiku.model.CompanyBean;
import com.lanvolia.android.zhiku.model.DownStatus;
import com.lanvolia.android.zhiku.model.FileBean;
import com.lanvolia.android.zhiku.model.FileManager;
import com.lanvolia.android.zhiku.model.FolderBean;
import com.lanvolia.android.zhiku.model.OpenModuleBean;
import com.lanvolia.android.zhiku.model.PermissionBean;
import com.lanvolia.android.zhiku.model.UserBean;
import com.lanvolia.android.zhiku.net.AndroidHttpUtil;
import com.lanvolia.android.zhiku.service.ListenNetState;
import com.lanvolia.android.zhiku.transmitter.BaseTask;
import com.lanvolia.android.zhiku.transmitter.DownloadTask;
import com.lanvolia.android.zhiku.transmitter.TaskManager;
import com.lanvolia.android.zhiku.utils.CommonUtils;
import com.lanvolia.android.zhiku.utils.FileUtil;
import com.lanvolia.android.zhiku.utils.FolderUtil;
import com.lanvolia.android.zhiku.utils.WifiController;
import com.lanvolia.android.zhiku.view.CustomPopDialog;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Most state lives in instance fields shared by the UI thread, the handler runnables and the
 * AsyncTask inner classes; GetThumbImageTask reads mFileBean from its background thread, so
 * switching pages must cancel it first.
 */
public class PreviewFileActivity extends BaseActivity {
	/**
	 * Set in onCreate to the newest instance; cleared in onDestroy while it is still this one.
	 */
	public static PreviewFileActivity mInstance = null;

	private Context mContext;

	private Button mBackBtn, mOptions01Btn, mOptions02Btn, mOptions03Btn,
			mOptions04Btn;
	private TextView mTitleTv;
	private PreviewFileAdapter mAdapter;

	/**
	 * Parsed in initData from the "preViewDataJson" extra; its order is the pager order, so
	 * mCurrentPos is always an index into this list.
	 */
	private List<BaseMyBoxBean> mBoxData;
	/**
	 * Stays null when the user has no company bean; every resave button is offered only when this
	 * map contains the "my_space" key.
	 */
	private Map<String, OpenModuleBean> mOpenModuleBean;
	/**
	 * Shown instead of the pager whenever a decoded bitmap (original or cached thumbnail) is
	 * available; showImageViewMode switches between the two.
	 */
	private PreviewImageView mImageView;
	private ProgressBar mProgressBar;

	/**
	 * Request codes matched in onActivityResult; the chosen folder or target folder id comes back
	 * in the result extras.
	 */
	private static final int RESULT_CHOOSEFOLDER = 1;
	private final int RESAVE_RESULT = 4;
	private final int NEW_DOCUMENT_RESULT = 105;

	private RelativeLayout mTopBarRl;
	private FrameLayout mBottomBarRl;
	private ViewPager mViewPager = null;

	/**
	 * Folder of the thumbnail cache; a thumbnail is stored as remoteId + "_zk" here, the same path
	 * GetThumbImageTask writes after a successful fetch.
	 */
	private String mMidThumPath;
	/**
	 * Exactly one of mFileBean and mFolderBean is set for the current page; the other is nulled
	 * whenever the page or the UI is refreshed.
	 */
	private FileBean mFileBean;
	private FolderBean mFolderBean;
	FileUtil fileUtil = new FileUtil();
	private int mFileSrcType = 1;// 1：表示文件来自我的网络空间，其他：表示文件来自圈子
	/**
	 * Only the most recent thumbnail task is tracked; it is cancelled on page change, before an
	 * original-image download and in onDestroy.
	 */
	private GetThumbImageTask mThumbImageTask;
	private AppContextData mAppContextData;
	private UserBean mUserBean;
	private CompanyBean mCompany = null;
	private boolean isFormFlag = false;// 是否是表单的数据
	/**
	 * Picks which button layout and which copy type apply; 0 skips all permission checks. For chat
	 * items it is rewritten per page from ownership in onPageSelected.
	 */
	private int mDiskType = 0;
	private int mCurrentPos = 0;
	private String mCircleId = "";
	private boolean isFromChat = false;// 是否来自聊天记录

	private int dWidth = 0;// 屏幕宽度
	private int dHeight = 0;// 屏幕高度
	private FcommonApi mFcommonApi = new FcommonApi();
	/**
	 * Gate for refreshTask: polling continues only while this is true, so clearing it stops
	 * progress updates for the file being left.
	 */
	private boolean isDownloading = false;
	private TaskManager mTaskManager = null;
	/**
	 * Set by ACTION_MOVE on the decor view and reset on every ACTION_UP, so a drag never counts as
	 * a tap that toggles the bars.
	 */
	private boolean isMoveEvent = false;
	private CommonUtils mCommonUtils = null;
	private int mDownType = -1;// 0：下载原图；1：下载缩略图；2：加载原图'-1':默认为-1
	/**
	 * Keyed by file remote id; GetThumbImageTask writes it from its background thread and
	 * onProgressUpdate reads it on the UI thread, and the entry is removed in onPostExecute.
	 */
	private Map<String, DownStatus> mDownStateContainer = new HashMap<String, DownStatus>();// 下载状态容器
	private WifiController mWifiController = new WifiController();
	private boolean isBarHideFlag = true;// 是否允许点击切换标题栏和功能栏的显示状态
	/**
	 * When false the pager's touch listener consumes every event, which blocks swiping while an
	 * original image downloads inside the pager.
	 */
	private boolean isViewPagerEnable = true;
	/**
	 * Keeps onPageSelected from calling refreshMidUI during setViews, because setViews calls
	 * refreshMidUI itself right after setCurrentItem.
	 */
	private boolean isFirstLoad = true;
	private String mExtraId = "";// 文件额外信息id
	private boolean isCanEdit = false;// 是否可以编辑文本
	/**
	 * Timestamps of the pager's last ACTION_DOWN and of the latest UP or MOVE; their difference
	 * decides whether a touch was a tap.
	 */
	long mCurrentTime = 0;
	long mDelayTime = 0;
	Date mDate = new Date();
	/**
	 * Created on the UI thread, so hideBarTask and refreshTask both run on the main thread and may
	 * touch views directly.
	 */
	private Handler handler = new Handler();

	/**
	 * Order matters: mOpenModuleBean and mTaskManager must exist before initData, and initData
	 * must fill mBoxData before setViews hands it to the adapter.
	 */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.act_preview_file);
		mContext = this;
		mInstance = this;

		mAppContextData = AppContextData.getInstance();
		mUserBean = mAppContextData.getUserBeanInstance();
		// The company bean may be null, in which case mOpenModuleBean stays null and no resave
		// button is ever offered.
		mCompany = mUserBean.getCompanyBean();
		if (mCompany != null) {
			mOpenModuleBean = mCompany.getOpenModuleHm();
		}

		mTaskManager = mAppContextData.getTaskManagerInstance();
		mCommonUtils = new CommonUtils();
		initData();
		findViews();
		setViews();
	}

	private void initData() {
		// Screen size is captured once and used as the decode bounds for every bitmap loaded by
		// initBitmap.
		Display display = getWindowManager().getDefaultDisplay();
		dWidth = display.getWidth();
		dHeight = display.getHeight();

		mMidThumPath = FolderUtil.GENERAL_ZHIKU_THUMBNAIL_PHOTO;
		mFileSrcType = this.getIntent().getIntExtra("mFileSrcType", 1);

		// Extra keys, including the "fileReomteId" spelling, must match the sender exactly or the
		// value comes back null or default.
		String remoteId = this.getIntent().getStringExtra("fileReomteId");
		mCurrentPos = this.getIntent().getIntExtra("mInitPos", 0);
		mDiskType = this.getIntent().getIntExtra("mDiskType", 0);
		mCircleId = this.getIntent().getStringExtra("mCircleId");
		String preViewDataJson = this.getIntent()
				.getStringExtra("preViewDataJson");
		isFormFlag = getIntent().getBooleanExtra("is_form", false);
		mExtraId = getIntent().getStringExtra("extra_id");
		isFromChat = getIntent().getBooleanExtra("is_chat", false);
		FcommonJson json = new FcommonJson();
		mBoxData = json.parsePreViewInfo(preViewDataJson);

		// The position read from "mInitPos" is replaced by the index of the item whose remote id
		// matches "fileReomteId".
		mCurrentPos = judgeInitPos(remoteId);
	}

	/**
	 * Linear search for the first entry whose remote id equals remoteId; for entries [A, B, C] and
	 * id B it returns 1, and with no match or a null id it returns 0.
	 */
	private int judgeInitPos(String remoteId) {
		int i = 0;
		for (i = 0; i < mBoxData.size(); i++) {
			BaseMyBoxBean box = mBoxData.get(i);
			CommonUtils.log("i", "-------------->remoteId=" + i, remoteId + "=="
					+ box.getRemoteId());
			if (box != null) {
				if (box.getRemoteId().equals(remoteId)) {
					return i;
				}
			}
		}
		return 0;
	}

	private void findViews() {
		mViewPager = (ViewPager) this.findViewById(R.id.act_previewinfo_vpager);
		mBackBtn = (Button) this.findViewById(R.id.act_common_topbar_back_btn);
		mOptions01Btn = (Button) this.findViewById(R.id.act_options_01_btn);
		mOptions02Btn = (Button) this.findViewById(R.id.act_options_02_btn);
		mOptions03Btn = (Button) this.findViewById(R.id.act_options_03_btn);
		mOptions04Btn = (Button) this.findViewById(R.id.act_options_04_btn);
		mTitleTv = (TextView) this
				.findViewById(R.id.act_common_topbar_title_tv);
		mImageView = (PreviewImageView) this
				.findViewById(R.id.act_previewinfo_iv);
		mTopBarRl = (RelativeLayout) this
				.findViewById(R.id.act_common_topbar_rl);
		mBottomBarRl = (FrameLayout) this.findViewById(R.id.act_bottom_fl);
		mProgressBar = (ProgressBar) this
				.findViewById(R.id.act_preview_info_progress_tv);
	}

	private void setViews() {
		mBackBtn.setOnClickListener(onClick);
		mOptions01Btn.setOnClickListener(onClick);
		mOptions02Btn.setOnClickListener(onClick);
		mOptions03Btn.setOnClickListener(onClick);
		mOptions04Btn.setOnClickListener(onClick);
		// The adapter receives both bars so the pages it renders can show or hide them too.
		mAdapter = new PreviewFileAdapter(this, mContext, this.mBoxData,
				mDiskType, mTopBarRl, mBottomBarRl);
		mViewPager.setAdapter(mAdapter);
		mViewPager.setOnPageChangeListener(new OnPageChangeListener() {
			public void onPageScrollStateChanged(int arg0) {
				CommonUtils.log("i", "=========>22", "onPageScrollStateChanged");
			}

			public void onPageScrolled(int arg0, float arg1, int arg2) {
				CommonUtils.log("i", "=========>11", arg2
						+ "onPageScrolled" + arg0);

			}

			// Resets per-page state on every swipe. The download of the page being left is
			// cancelled before mFileBean/mFolderBean move to the newly selected item, so a
			// download of the selected file is kept and refreshMidUI resumes its display.
			public void onPageSelected(int arg0) {
				cancelDownTask(false);
				mCurrentPos = arg0;
				// Any type other than "file" is treated as a folder and cast to FolderBean.
				if (mBoxData.get(mCurrentPos).getType().equals("file")) {
					mFolderBean = null;
					mFileBean = (FileBean) mBoxData.get(mCurrentPos);
					// Chat items only: disk type 0 or 1 is recomputed per item, 0 when the owner
					// id equals the current user's remote id and 1 otherwise; other disk types
					// stay as passed in.
					if (isFromChat
							&& (mDiskType == 0 || mDiskType == 1)) {
						if (mFileBean.getOwnerId() == mUserBean.getRemoteId()) {
							mDiskType = 0;
						} else {
							mDiskType = 1;
						}
					}
				} else {
					mFileBean = null;
					mFolderBean = (FolderBean) mBoxData.get(mCurrentPos);
					if (isFromChat
							&& (mDiskType == 0 || mDiskType == 1)) {
						if (mFolderBean.getOwnerId() == mUserBean.getRemoteId()) {
							mDiskType = 0;
						} else {
							mDiskType = 1;
						}
					}
				}

				// cancel(true) makes AsyncTask deliver onCancelled instead of onPostExecute, so a
				// late thumbnail cannot overwrite the buttons of the newly selected page.
				if (mThumbImageTask != null
						&& mThumbImageTask.getStatus() == Status.RUNNING) {
					mThumbImageTask.cancel(true);
				}

				// Progress type -1 tells the adapter no in-pager download is active for the new
				// page.
				mAdapter.setProgress(0, 0, -1);
				mAdapter.notifyDataSetChanged();
				isDownloading = false;
				handler.removeCallbacks(refreshTask);

				// Recomputed before refreshMidUI because the label choice between Edit, Preview
				// and Open depends on it.
				isCanEdit = checkIsCanEdit();
				if (!isFirstLoad) {
					refreshMidUI();
				}
				isFirstLoad = false;
				CommonUtils.log("i", "=========>11", mBoxData.size()
						+ "onPageScrolled" + arg0);
			}
		});

		setScreenTouchEvent();
		// Moving to the initial item before the first refresh makes mCurrentPos and the visible
		// page agree.
		mViewPager.setCurrentItem(mCurrentPos);
		refreshMidUI();
		isFirstLoad = false;
	}

	/**
	 * Chooses between resuming a running download's display and building the idle UI. A file with
	 * a download task in the manager resumes it, images through the in-pager path and other files
	 * through the progress bar; a file with no task, a folder, or a non-"file" entry goes to
	 * refreshMidUINormal, and a task that is not a download changes nothing.
	 */
	private void refreshMidUI() {
		if (mBoxData.size() > mCurrentPos
				&& mBoxData.get(mCurrentPos) != null
				&& mBoxData.get(mCurrentPos).getType().equals("file")) {
			CommonUtils.log("i", "refreshMidUI=========>mCurrentPos",
					mCurrentPos + "");
			mFolderBean = null;
			mFileBean = (FileBean) mBoxData.get(mCurrentPos);
			isCanEdit = checkIsCanEdit();
			// Tasks are looked up by the file's remote id, the same key downOriTask and
			// downOriImageTask queue under.
			BaseTask task = mTaskManager.getTaskById(mFileBean.getRemoteId());
			if (task != null) {
				CommonUtils.log("i", "refreshMidUI=========>task!=null",
						mCurrentPos + "");
				if (task.isDownloadTask()) {
					// File type 1 is handled as an image everywhere in this class: it is decoded
					// with initBitmap and shown in mImageView.
					if (mFileBean.getFileType() == 1) {
						CommonUtils.log("i", "refreshMidUI=========>task!=null",
								"FILE_IMAGE_TYPE");
						refreshMidUIDownloading(1);
					} else {
						CommonUtils.log("i", "refreshMidUI=========>task!=null",
								"!=FILE_IMAGE_TYPE");
						refreshMidUIDownloading(0);
					}
				}
			} else {
				CommonUtils.log("i", "refreshMidUI=========>task==null",
						"refreshMidUINormal");
				refreshMidUINormal(false);
			}
		} else {
			CommonUtils.log("i", "refreshMidUI=========>folder",
					"refreshMidUINormal");
			refreshMidUINormal(false);
		}
	}

	/**
	 * Forwards a header click only when the first button currently shows one of these seven
	 * labels, so rotate, restore and cancel labels are ignored here.
	 */
	public void onHeaderClick() {
		String btnText = mOptions01Btn.getText().toString();
		if (btnText.equals(PreviewFileBaseTextString.mDownOriStr)
				|| btnText.equals(PreviewFileBaseTextString.mDownThumbStr)
				|| btnText.equals(PreviewFileBaseTextString.mDownStr)
				|| btnText.equals(PreviewFileBaseTextString.mViewFolderStr)
				|| btnText.equals(PreviewFileBaseTextString.mOpenStr)
				|| btnText.equals(PreviewFileBaseTextString.mPreviewStr)
				|| btnText.equals(PreviewFileBaseTextString.mEditStr)) {
			optionsBtnEvent(btnText);
		}
	}

	/**
	 * Rebuilds the downloading UI for a task that already exists without queueing a new download.
	 * Type 0 matches downOriTask's progress-bar layout and polls after 1 s; any other value
	 * matches downOriImageTask's in-pager layout, locks the pager and polls after 2 s.
	 */
	private void refreshMidUIDownloading(int type) {
		if (type == 0) {
			// The idle UI is built first so the image/pager mode and bar timers are set, then the
			// buttons are overridden with the single cancel action.
			refreshMidUINormal(false);
			disableBarHideState(false);
			mDownType = 0;
			refreshBottomBtn(PreviewFileBaseTextString.mCancelDownStr, "", "",
					"");
			mProgressBar.setVisibility(View.VISIBLE);
			isDownloading = true;
			handler.postDelayed(refreshTask, 1000);
		} else {
			disableBarHideState(true);
			if (mThumbImageTask != null
					&& mThumbImageTask.getStatus() == Status.RUNNING) {
				mThumbImageTask.cancel(true);
			}
			showImageViewMode(false);
			mDownType = 2;
			mProgressBar.setVisibility(View.GONE);
			refreshBottomBtn(PreviewFileBaseTextString.mCancelDownStr, "", "",
					"");
			isDownloading = true;
			mAdapter.setProgress(0, 0, mDownType);
			mAdapter.notifyDataSetChanged();
			handler.postDelayed(refreshTask, 2000);
		}
	}

	/**
	 * Builds the idle state for the current item and re-arms bar auto-hiding. Files are checked
	 * for a complete local original, images then for a cached thumbnail, and labels are chosen by
	 * mDiskType in three groups (0; 1 or 3; anything else) and by permission codes. An image with
	 * neither original nor thumbnail goes to downLoadImageEvent, which starts a download unless
	 * isCancelDown is true.
	 */
	private void refreshMidUINormal(boolean isCancelDown) {
		isBarHideFlag = true;
		isViewPagerEnable = true;
		mDownType = -1;

		// Removing before posting leaves exactly one pending hide, 5 s from now.
		handler.removeCallbacks(hideBarTask);
		mProgressBar.setVisibility(View.GONE);
		handler.postDelayed(hideBarTask, 5000);
		if (mBoxData.get(mCurrentPos).getType().equals("file")) {
			mFolderBean = null;
			mFileBean = (FileBean) mBoxData.get(mCurrentPos);
			mCommonUtils.checkLocalFolderStatus(mFileBean.getLocalPath());
			if (mFileBean.getFileType() == 1) {
				// checkOriFile also decodes the bitmap into mImageView, so it must run before
				// showImageViewMode(true) exposes that view.
				if (this.checkOriFile()) {
					showImageViewMode(true);
					// Disk type 0 never checks permissions and never offers resave.
					if (mDiskType == 0) {
						refreshBottomBtn(
								PreviewFileBaseTextString.mRotateRightStr,
								PreviewFileBaseTextString.mRotateLeftStr,
								PreviewFileBaseTextString.mRestoreStr, "");
					} else if (mDiskType == 1
							|| mDiskType == 3) {
						if (mOpenModuleBean != null
								&& mOpenModuleBean
										.containsKey("my_space")) {
							refreshBottomBtn(
									PreviewFileBaseTextString.mRotateRightStr,
									PreviewFileBaseTextString.mRotateLeftStr,
									PreviewFileBaseTextString.mRestoreStr,
									PreviewFileBaseTextString.mResaveStr);
						} else {
							refreshBottomBtn(
									PreviewFileBaseTextString.mRotateRightStr,
									PreviewFileBaseTextString.mRotateLeftStr,
									PreviewFileBaseTextString.mRestoreStr, "");
						}
					} else {
						// Other disk types need both the "my_space" module and the item's
						// "file_dump" code for the resave button.
						if (mOpenModuleBean != null
								&& mOpenModuleBean
										.containsKey("my_space")) {
							if (checkPermissionByCode(
									mFileBean.getPermissionBeanList(),
									"file_dump")) {
								refreshBottomBtn(
										PreviewFileBaseTextString.mRotateRightStr,
										PreviewFileBaseTextString.mRotateLeftStr,
										PreviewFileBaseTextString.mRestoreStr,
										PreviewFileBaseTextString.mResaveStr);
							} else {
								refreshBottomBtn(
										PreviewFileBaseTextString.mRotateRightStr,
										PreviewFileBaseTextString.mRotateLeftStr,
										PreviewFileBaseTextString.mRestoreStr,
										"");
							}
						} else {
							refreshBottomBtn(
									PreviewFileBaseTextString.mRotateRightStr,
									PreviewFileBaseTextString.mRotateLeftStr,
									PreviewFileBaseTextString.mRestoreStr, "");
						}
					}
				} else if (checkThumbImage()) {
					showImageViewMode(true);
					if (mDiskType == 0) {
						refreshBottomBtn(
								PreviewFileBaseTextString.mRotateRightStr,
								PreviewFileBaseTextString.mRotateLeftStr,
								PreviewFileBaseTextString.mDownOriStr, "");
					} else if (mDiskType == 1
							|| mDiskType == 3) {
						if (mOpenModuleBean != null
								&& mOpenModuleBean
										.containsKey("my_space")) {
							refreshBottomBtn(
									PreviewFileBaseTextString.mRotateRightStr,
									PreviewFileBaseTextString.mRotateLeftStr,
									PreviewFileBaseTextString.mDownOriStr,
									PreviewFileBaseTextString.mResaveStr);
						} else {
							refreshBottomBtn(
									PreviewFileBaseTextString.mRotateRightStr,
									PreviewFileBaseTextString.mRotateLeftStr,
									PreviewFileBaseTextString.mDownOriStr, "");
						}
					} else {
						// checkPermissionByCode treats "file_prev" as satisfying "file_download",
						// so a preview-only item still reaches these download branches.
						if (checkPermissionByCode(
								mFileBean.getPermissionBeanList(),
								"file_download")
								&& checkPermissionByCode(
										mFileBean.getPermissionBeanList(),
										"file_dump")) {
							if (mOpenModuleBean != null
									&& mOpenModuleBean
											.containsKey("my_space")) {
								refreshBottomBtn(
										PreviewFileBaseTextString.mRotateRightStr,
										PreviewFileBaseTextString.mRotateLeftStr,
										PreviewFileBaseTextString.mDownOriStr,
										PreviewFileBaseTextString.mResaveStr);
							} else {
								refreshBottomBtn(
										PreviewFileBaseTextString.mRotateRightStr,
										PreviewFileBaseTextString.mRotateLeftStr,
										PreviewFileBaseTextString.mDownOriStr,
										"");
							}
						} else if (checkPermissionByCode(
								mFileBean.getPermissionBeanList(),
								"file_download")) {
							refreshBottomBtn(
									PreviewFileBaseTextString.mRotateRightStr,
									PreviewFileBaseTextString.mRotateLeftStr,
									PreviewFileBaseTextString.mDownOriStr, "");
						} else {
							// Without download rights, resave (if allowed) moves into the third
							// slot; with neither right only the rotate buttons remain.
							if (mOpenModuleBean != null
									&& mOpenModuleBean
											.containsKey("my_space")) {
								if (checkPermissionByCode(
										mFileBean.getPermissionBeanList(),
										"file_dump")) {
									refreshBottomBtn(
											PreviewFileBaseTextString.mRotateRightStr,
											PreviewFileBaseTextString.mRotateLeftStr,
											PreviewFileBaseTextString.mResaveStr,
											"");
								} else {
									refreshBottomBtn(
											PreviewFileBaseTextString.mRotateRightStr,
											PreviewFileBaseTextString.mRotateLeftStr,
											"", "");
								}
							} else {
								refreshBottomBtn(
										PreviewFileBaseTextString.mRotateRightStr,
										PreviewFileBaseTextString.mRotateLeftStr,
										"", "");
							}

						}
					}
				} else {
					// Neither the original nor a thumbnail decoded, so the pager is shown and a
					// download may start at once.
					showImageViewMode(false);
					downLoadImageEvent(isCancelDown);
				}
			} else {
				showImageViewMode(false);
				if (this.checkOriFile()) {
					// Label precedence is Edit over Preview over Open; for example a 2 KB txt file
					// on disk type 0 makes isCanEdit true and shows Edit.
					String leftBtnText = PreviewFileBaseTextString.mOpenStr;
					if (fileUtil.isPreviewType(mFileBean.getExtType())) {
						leftBtnText = PreviewFileBaseTextString.mPreviewStr;
					}

					if (isCanEdit) {
						leftBtnText = PreviewFileBaseTextString.mEditStr;
					}

					if (mDiskType == 0) {
						refreshBottomBtn(leftBtnText,
								PreviewFileBaseTextString.mRestoreStr, "", "");
					} else if (mDiskType == 1
							|| mDiskType == 3) {
						if (mOpenModuleBean != null
								&& mOpenModuleBean
										.containsKey("my_space")) {
							refreshBottomBtn(
									leftBtnText,
									PreviewFileBaseTextString.mRestoreStr,
									PreviewFileBaseTextString.mResaveStr, "");
						} else {
							refreshBottomBtn(leftBtnText,
									PreviewFileBaseTextString.mRestoreStr, "",
									"");
						}
					} else {
						if (mOpenModuleBean != null
								&& mOpenModuleBean
										.containsKey("my_space")) {
							if (checkPermissionByCode(
									mFileBean.getPermissionBeanList(),
									"file_dump")) {
								refreshBottomBtn(
										leftBtnText,
										PreviewFileBaseTextString.mRestoreStr,
										PreviewFileBaseTextString.mResaveStr,
										"");
							} else {
								refreshBottomBtn(
										leftBtnText,
										PreviewFileBaseTextString.mRestoreStr,
										"", "");
							}
						} else {
							refreshBottomBtn(leftBtnText,
									PreviewFileBaseTextString.mRestoreStr, "",
									"");
						}
					}
				} else {
					// Remote non-image files start with Download, or Preview when the extension is
					// a preview type.
					String leftBtnText = PreviewFileBaseTextString.mDownStr;
					if (fileUtil.isPreviewType(mFileBean.getExtType())) {
						leftBtnText = PreviewFileBaseTextString.mPreviewStr;
					}

					if (mDiskType == 0) {
						refreshBottomBtn(leftBtnText, "", "", "");
					} else if (mDiskType == 1
							|| mDiskType == 3) {

						if (mOpenModuleBean != null
								&& mOpenModuleBean
										.containsKey("my_space")) {
							refreshBottomBtn(leftBtnText,
									PreviewFileBaseTextString.mResaveStr, "",
									"");
						} else {
							refreshBottomBtn(leftBtnText, "", "", "");
						}

					} else {
						if (checkPermissionByCode(
								mFileBean.getPermissionBeanList(),
								"file_download")
								&& checkPermissionByCode(
										mFileBean.getPermissionBeanList(),
										"file_dump")) {
							if (mOpenModuleBean != null
									&& mOpenModuleBean
											.containsKey("my_space")) {
								refreshBottomBtn(
										leftBtnText,
										PreviewFileBaseTextString.mResaveStr,
										"", "");
							} else {
								refreshBottomBtn(leftBtnText, "", "", "");
							}
						} else if (checkPreviewPermissionByCode(
								mFileBean.getPermissionBeanList(),
								"file_prev")) {
							if (fileUtil.isPreviewType(mFileBean.getExtType())
									|| checkPreviewPermissionByCode(
											mFileBean.getPermissionBeanList(),
											"file_download")) {
								refreshBottomBtn(leftBtnText, "", "", "");
							} else {
								refreshBottomBtn("", "", "", "");
							}
						} else if (checkPermissionByCode(
								mFileBean.getPermissionBeanList(),
								"file_download")) {
							refreshBottomBtn(leftBtnText, "", "", "");
						} else {
							if (mOpenModuleBean != null
									&& mOpenModuleBean
											.containsKey("my_space")) {
								if (checkPermissionByCode(
										mFileBean.getPermissionBeanList(),
										"file_dump")) {
									refreshBottomBtn(
											PreviewFileBaseTextString.mResaveStr,
											"", "", "");
								} else {
									refreshBottomBtn("", "", "", "");
								}
							} else {
								refreshBottomBtn("", "", "", "");
							}

						}
					}
				}
			}
		} else {
			// Folders always show the pager and offer viewing the folder as the first action.
			mFileBean = null;
			showImageViewMode(false);
			mFolderBean = (FolderBean) mBoxData.get(mCurrentPos);
			if (mDiskType == 0) {
				refreshBottomBtn(PreviewFileBaseTextString.mViewFolderStr, "",
						"", "");
			} else if (mDiskType == 1
					|| mDiskType == 3) {

				if (mOpenModuleBean != null
						&& mOpenModuleBean.containsKey("my_space")) {
					refreshBottomBtn(PreviewFileBaseTextString.mViewFolderStr,
							PreviewFileBaseTextString.mResaveStr, "", "");
				} else {
					refreshBottomBtn(PreviewFileBaseTextString.mViewFolderStr,
							"", "", "");
				}

			} else {
				if (mOpenModuleBean != null
						&& mOpenModuleBean.containsKey("my_space")) {
					// Folders use the "folder_dump" code for resave instead of "file_dump".
					if (checkPermissionByCode(
							mFolderBean.getPermissionBeanList(),
							"folder_dump")) {
						refreshBottomBtn(
								PreviewFileBaseTextString.mViewFolderStr,
								PreviewFileBaseTextString.mResaveStr, "", "");
					} else {
						refreshBottomBtn(
								PreviewFileBaseTextString.mViewFolderStr, "",
								"", "");
					}

				} else {
					refreshBottomBtn(PreviewFileBaseTextString.mViewFolderStr,
							"", "", "");
				}

			}
		}
		// Clears any in-pager progress left from a previous download.
		mAdapter.setProgress(0, 0, -1);
		mAdapter.notifyDataSetChanged();

	}

	/**
	 * Decides between thumbnail (1) and original (2) by size: at least 1048576 bytes and not "bmp"
	 * means thumbnail. For example a 3 MB jpg gets a thumbnail, a 500 KB png or a 3 MB bmp gets
	 * the original. When ListenNetState.NOW_NET is not 1, an automatic download also requires
	 * mWifiController.getLock() to be false; isCancelDown suppresses it in both cases.
	 */
	private void downLoadImageEvent(boolean isCancelDown) {
		if (ListenNetState.NOW_NET == 1) {
			if (mFileBean.getSize() >= 1048576L
					&& !mFileBean.getExtType().equals("bmp")) {
				if (mDiskType == 0) {
					refreshBottomBtn(
							PreviewFileBaseTextString.mDownThumbStr,
							PreviewFileBaseTextString.mDownOriStr, "", "");
					if (!isCancelDown) {
						downLoadEvent(1);
					}
				} else if (mDiskType == 1
						|| mDiskType == 3) {
					if (mOpenModuleBean != null
							&& mOpenModuleBean.containsKey("my_space")) {
						refreshBottomBtn(
								PreviewFileBaseTextString.mDownThumbStr,
								PreviewFileBaseTextString.mDownOriStr,
								PreviewFileBaseTextString.mResaveStr, "");
					} else {
						refreshBottomBtn(
								PreviewFileBaseTextString.mDownThumbStr,
								PreviewFileBaseTextString.mDownOriStr, "", "");
					}
					if (!isCancelDown) {
						downLoadEvent(1);
					}
				} else {
					if (checkPermissionByCode(
							mFileBean.getPermissionBeanList(),
							"file_download")
							&& checkPermissionByCode(
									mFileBean.getPermissionBeanList(),
									"file_dump")) {
						if (mOpenModuleBean != null
								&& mOpenModuleBean
										.containsKey("my_space")) {
							refreshBottomBtn(
									PreviewFileBaseTextString.mDownThumbStr,
									PreviewFileBaseTextString.mDownOriStr,
									PreviewFileBaseTextString.mResaveStr, "");
						} else {
							refreshBottomBtn(
									PreviewFileBaseTextString.mDownThumbStr,
									PreviewFileBaseTextString.mDownOriStr, "",
									"");
						}
						if (!isCancelDown) {
							downLoadEvent(1);
						}
					} else if (checkPermissionByCode(
							mFileBean.getPermissionBeanList(),
							"file_download")) {
						refreshBottomBtn(
								PreviewFileBaseTextString.mDownThumbStr,
								PreviewFileBaseTextString.mDownOriStr, "", "");
						if (!isCancelDown) {
							downLoadEvent(1);
						}
					} else {
						if (mOpenModuleBean != null
								&& mOpenModuleBean
										.containsKey("my_space")) {
							if (checkPermissionByCode(
									mFileBean.getPermissionBeanList(),
									"file_dump")) {
								refreshBottomBtn(
										PreviewFileBaseTextString.mResaveStr,
										"", "", "");
							} else {
								refreshBottomBtn("", "", "", "");
							}
						} else {
							refreshBottomBtn("", "", "", "");
						}
					}

				}
			} else {
				if (mDiskType == 0) {
					refreshBottomBtn(PreviewFileBaseTextString.mDownOriStr, "",
							"", "");
					if (!isCancelDown) {
						downLoadEvent(2);
					}
				} else if (mDiskType == 1
						|| mDiskType == 3) {
					if (mOpenModuleBean != null
							&& mOpenModuleBean.containsKey("my_space")) {
						refreshBottomBtn(
								PreviewFileBaseTextString.mDownOriStr,
								PreviewFileBaseTextString.mResaveStr, "", "");
					} else {
						refreshBottomBtn(
								PreviewFileBaseTextString.mDownOriStr, "", "", "");
					}
					if (!isCancelDown) {
						downLoadEvent(2);
					}
				} else {
					if (checkPermissionByCode(
							mFileBean.getPermissionBeanList(),
							"file_download")
							&& checkPermissionByCode(
									mFileBean.getPermissionBeanList(),
									"file_dump")) {
						if (mOpenModuleBean != null
								&& mOpenModuleBean
										.containsKey("my_space")) {
							refreshBottomBtn(
									PreviewFileBaseTextString.mDownOriStr,
									PreviewFileBaseTextString.mResaveStr, "",
									"");
						} else {
							refreshBottomBtn(
									PreviewFileBaseTextString.mDownOriStr, "",
									"", "");
						}
						if (!isCancelDown) {
							downLoadEvent(2);
						}
					} else if (checkPermissionByCode(
							mFileBean.getPermissionBeanList(),
							"file_download")) {
						refreshBottomBtn(PreviewFileBaseTextString.mDownOriStr, "",
								"", "");
						if (!isCancelDown) {
							downLoadEvent(2);
						}
					} else {
						if (mOpenModuleBean != null
								&& mOpenModuleBean
										.containsKey("my_space")) {
							if (checkPermissionByCode(
									mFileBean.getPermissionBeanList(),
									"file_dump")) {
								refreshBottomBtn(PreviewFileBaseTextString.mResaveStr,
										"", "", "");
							} else {
								refreshBottomBtn("", "", "", "");
							}
						} else {
							refreshBottomBtn("", "", "", "");
						}
					}

				}
			}
		} else {
			if (mFileBean.getSize() >= 1048576L
					&& !mFileBean.getExtType().equals("bmp")) {
				if (mDiskType == 0) {
					refreshBottomBtn(
							PreviewFileBaseTextString.mDownThumbStr,
							PreviewFileBaseTextString.mDownOriStr, "", "");
					if (!isCancelDown && !mWifiController.getLock()) {
						downLoadEvent(1);
					}
				} else if (mDiskType == 1
						|| mDiskType == 3) {
					if (mOpenModuleBean != null
							&& mOpenModuleBean.containsKey("my_space")) {
						refreshBottomBtn(
								PreviewFileBaseTextString.mDownThumbStr,
								PreviewFileBaseTextString.mDownOriStr,
								PreviewFileBaseTextString.mResaveStr, "");
					} else {
						refreshBottomBtn(
								PreviewFileBaseTextString.mDownThumbStr,
								PreviewFileBaseTextString.mDownOriStr, "", "");
					}
					if (!isCancelDown && !mWifiController.getLock()) {
						downLoadEvent(1);
					}
				} else {
					if (checkPermissionByCode(
							mFileBean.getPermissionBeanList(),
							"file_download")
							&& checkPermissionByCode(
									mFileBean.getPermissionBeanList(),
									"file_dump")) {
						if (mOpenModuleBean != null
								&& mOpenModuleBean
										.containsKey("my_space")) {
							refreshBottomBtn(
									PreviewFileBaseTextString.mDownThumbStr,
									PreviewFileBaseTextString.mDownOriStr,
									PreviewFileBaseTextString.mResaveStr, "");
						} else {
							refreshBottomBtn(
									PreviewFileBaseTextString.mDownThumbStr,
									PreviewFileBaseTextString.mDownOriStr, "",
									"");
						}
						if (!isCancelDown && !mWifiController.getLock()) {
							downLoadEvent(1);
						}
					} else if (checkPermissionByCode(
							mFileBean.getPermissionBeanList(),
							"file_download")) {
						refreshBottomBtn(
								PreviewFileBaseTextString.mDownThumbStr,
								PreviewFileBaseTextString.mDownOriStr, "", "");
						if (!isCancelDown && !mWifiController.getLock()) {
							downLoadEvent(1);
						}
					} else {
						if (mOpenModuleBean != null
								&& mOpenModuleBean
										.containsKey("my_space")) {
							if (checkPermissionByCode(
									mFileBean.getPermissionBeanList(),
									"file_dump")) {
								refreshBottomBtn(
										PreviewFileBaseTextString.mResaveStr,
										"", "", "");
							} else {
								refreshBottomBtn("", "", "", "");
							}
						} else {
							refreshBottomBtn("", "", "", "");
						}
					}

				}
			} else {
				if (mDiskType == 0) {
					refreshBottomBtn(PreviewFileBaseTextString.mDownOriStr, "",
							"", "");
					if (!isCancelDown && !mWifiController.getLock()) {
						downLoadEvent(2);
					}
				} else if (mDiskType == 1
						|| mDiskType == 3) {
					if (mOpenModuleBean != null
							&& mOpenModuleBean.containsKey("my_space")) {
						refreshBottomBtn(PreviewFileBaseTextString.mDownOriStr,
								PreviewFileBaseTextString.mResaveStr, "", "");
					} else {
						refreshBottomBtn(PreviewFileBaseTextString.mDownOriStr,
								"", "", "");
					}
					if (!isCancelDown && !mWifiController.getLock()) {
						downLoadEvent(2);
					}
				} else {
					if (checkPermissionByCode(
							mFileBean.getPermissionBeanList(),
							"file_download")
							&& checkPermissionByCode(
									mFileBean.getPermissionBeanList(),
									"file_dump")) {
						if (mOpenModuleBean != null
								&& mOpenModuleBean
										.containsKey("my_space")) {
							refreshBottomBtn(
									PreviewFileBaseTextString.mDownOriStr,
									PreviewFileBaseTextString.mResaveStr, "",
									"");
						} else {
							refreshBottomBtn(
									PreviewFileBaseTextString.mDownOriStr, "",
									"", "");
						}
						if (!isCancelDown && !mWifiController.getLock()) {
							downLoadEvent(2);
						}
					} else if (checkPermissionByCode(
							mFileBean.getPermissionBeanList(),
							"file_download")) {
						refreshBottomBtn(PreviewFileBaseTextString.mDownOriStr, "",
								"", "");
						if (!isCancelDown && !mWifiController.getLock()) {
							downLoadEvent(2);
						}
					} else {
						if (mOpenModuleBean != null
								&& mOpenModuleBean
										.containsKey("my_space")) {
							if (checkPermissionByCode(
									mFileBean.getPermissionBeanList(),
									"file_dump")) {
								refreshBottomBtn(PreviewFileBaseTextString.mResaveStr,
										"", "", "");
							} else {
								refreshBottomBtn("", "", "", "");
							}
						} else {
							refreshBottomBtn("", "", "", "");
						}
					}

				}
			}
		}

	}

	/**
	 * Maps 0 to a full-file download, 1 to a thumbnail fetch and 2 to an in-pager original image
	 * download. When NOW_NET is not 1 and alertNetDown accepts the file size, the warning dialog
	 * runs the same task only after the user confirms; other type values do nothing.
	 */
	private void downLoadEvent(int type) {
		switch (type) {
		case 0:
			if (ListenNetState.NOW_NET != 1
					&& mWifiController.alertNetDown(mFileBean.getSize())) {
				this.showWifiWarningDlg(type);
			} else {
				downOriTask();
			}
			break;
		case 1:
			if (ListenNetState.NOW_NET != 1
					&& mWifiController.alertNetDown(mFileBean.getSize())) {
				this.showWifiWarningDlg(type);
			} else {
				downThumbTask();
			}
			break;
		case 2:
			if (ListenNetState.NOW_NET != 1
					&& mWifiController.alertNetDown(mFileBean.getSize())) {
				this.showWifiWarningDlg(type);
			} else {
				downOriImageTask();
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Both bars follow the top bar's state; isShown is also false when an ancestor is hidden,
	 * which counts as hidden here.
	 */
	private void refreshBarStatus() {
		if (mTopBarRl.isShown()) {
			mTopBarRl.setVisibility(View.INVISIBLE);
			mBottomBarRl.setVisibility(View.INVISIBLE);
		} else {
			mTopBarRl.setVisibility(View.VISIBLE);
			mBottomBarRl.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * A tap (up without move) toggles the bars when hiding is allowed; any move hides them at
	 * once. Every up re-arms the 5 s hide while hiding is allowed. Returning false leaves the
	 * event unconsumed.
	 */
	private void setScreenTouchEvent() {
		getWindow().getDecorView().setOnTouchListener(new OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction() & MotionEvent.ACTION_MASK) {
				case MotionEvent.ACTION_DOWN:
					handler.removeCallbacks(hideBarTask);
					break;
				case MotionEvent.ACTION_UP:
					if (isBarHideFlag) {
						handler.postDelayed(hideBarTask, 5000);
					}
					if (!isMoveEvent && isBarHideFlag) {
						refreshBarStatus();
					}
					isMoveEvent = false;
					break;
				case MotionEvent.ACTION_MOVE:
					mTopBarRl.setVisibility(View.INVISIBLE);
					mBottomBarRl.setVisibility(View.INVISIBLE);
					isMoveEvent = true;
					break;
				}
				return false;
			}
		});

		// Tap detection by duration: an up within 500 ms of down toggles the bars, and a move more
		// than 500 ms after down hides them. Both down and up remove the pending hide and nothing
		// re-posts it here, so toggled bars stay until another handler schedules hiding. Returning
		// true while disabled swallows the touch so the pager cannot swipe.
		mViewPager.setOnTouchListener(new OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				if (!isViewPagerEnable) {
					return true;
				}
				switch (event.getAction() & MotionEvent.ACTION_MASK) {
				case MotionEvent.ACTION_DOWN:
					mCurrentTime = System.currentTimeMillis();
					handler.removeCallbacks(hideBarTask);
					break;
				case MotionEvent.ACTION_UP:
					handler.removeCallbacks(hideBarTask);
					mDelayTime = System.currentTimeMillis();
					long delay = mDelayTime - mCurrentTime;
					if (delay < 500) {
						if (mTopBarRl.isShown()) {
							mTopBarRl.setVisibility(View.INVISIBLE);
							mBottomBarRl.setVisibility(View.INVISIBLE);
						} else {
							mTopBarRl.setVisibility(View.VISIBLE);
							mBottomBarRl.setVisibility(View.VISIBLE);
						}
					}
					break;
				case MotionEvent.ACTION_MOVE:
					mDelayTime = System.currentTimeMillis();
					long delayMove = mDelayTime - mCurrentTime;
					if (delayMove > 500) {
						mTopBarRl.setVisibility(View.INVISIBLE);
						mBottomBarRl.setVisibility(View.INVISIBLE);
					}
					break;
				}
				return false;
			}
		});

	}

	/**
	 * The original counts as present only when the file exists and its length equals
	 * mFileBean.getSize() exactly, so a partial file of 1024 of 2048 bytes returns false. For
	 * images it also decodes the bitmap into mImageView, and a failed decode returns false so the
	 * caller falls back to the thumbnail.
	 */
	private boolean checkOriFile() {
		boolean result = false;
		if (mFileBean.getLocalPath() != null
				&& !mFileBean.getLocalPath().equals("")) {
			File fileSrc = new File(mFileBean.getLocalPath());
			if (fileSrc.exists() && fileSrc.length() == mFileBean.getSize()) {
				if (mFileBean.getFileType() == 1) {
					Bitmap bitmap = mCommonUtils.initBitmap(mFileBean
							.getLocalPath(), dWidth, dHeight,
							mFileBean.getSize());
					if (bitmap != null) {
						mImageView.setImageBitmap(bitmap);
						mImageView.setScreenSize(mContext, dWidth, dHeight,
								mFileBean.getLocalPath());
						mImageView.setViewPagerState(mViewPager, mCurrentPos,
								mBoxData.size() - 1, mTopBarRl, mBottomBarRl);
						result = true;
					} else {
						result = false;
					}
				} else {
					result = true;
				}
			} else {
				result = false;
			}
		} else {
			result = false;
		}
		return result;
	}

	/**
	 * Reads the thumbnail from the cache path built as mMidThumPath + remoteId + "_zk"; a missing
	 * file or failed decode returns false, and success installs the bitmap in mImageView as a side
	 * effect.
	 */
	private boolean checkThumbImage() {
		String fullThumbPath = mMidThumPath + mFileBean.getRemoteId() + "_zk";
		File file = new File(fullThumbPath);
		boolean result;
		if (file.exists()) {
			Bitmap bitmap = mCommonUtils.initBitmap(fullThumbPath, dWidth,
					dHeight, mFileBean.getSize());
			if (bitmap != null) {
				mImageView.setImageBitmap(bitmap);
				mImageView.setScreenSize(mContext, dWidth, dHeight, mFileBean
						.getLocalPath());
				mImageView.setViewPagerState(mViewPager, mCurrentPos, mBoxData
						.size() - 1, mTopBarRl, mBottomBarRl);
				result = true;
			} else {
				result = false;
			}
		} else {
			result = false;
		}
		return result;
	}

	/**
	 * Pins both bars visible while a download runs and cancels the pending hide; with isOriImage
	 * true the pager is also locked because the image downloads inside it. enableBarHideState
	 * undoes this.
	 */
	private void disableBarHideState(boolean isOriImage) {
		isBarHideFlag = false;
		isViewPagerEnable = true;
		handler.removeCallbacks(hideBarTask);
		mTopBarRl.setVisibility(View.VISIBLE);
		mBottomBarRl.setVisibility(View.VISIBLE);
		if (isOriImage) {
			isViewPagerEnable = false;
		}
	}

	/**
	 * Re-allows tap toggling and pager swipes, then schedules a hide in 5 s.
	 */
	private void enableBarHideState() {
		isBarHideFlag = true;
		isViewPagerEnable = true;
		handler.postDelayed(hideBarTask, 5000);
	}

	/**
	 * An empty label hides its slot. When all four are empty, the first button instead shows a
	 * fixed message with the view icon; that text matches no label in optionsBtnEvent, so clicking
	 * it does nothing.
	 */
	private void refreshBottomBtn(String firstText, String secText,
			String thirdText, String fourthText) {
		mOptions01Btn.setText(firstText);
		mOptions02Btn.setText(secText);
		mOptions03Btn.setText(thirdText);
		mOptions04Btn.setText(fourthText);
		if (firstText.equals("")) {
			mOptions01Btn.setVisibility(View.GONE);
		} else {
			mOptions01Btn.setVisibility(View.VISIBLE);
			resetButtonResView(mOptions01Btn, firstText);
		}

		if (secText.equals("")) {
			mOptions02Btn.setVisibility(View.GONE);
		} else {
			mOptions02Btn.setVisibility(View.VISIBLE);
			resetButtonResView(mOptions02Btn, secText);
		}

		if (thirdText.equals("")) {
			mOptions03Btn.setVisibility(View.GONE);
		} else {
			mOptions03Btn.setVisibility(View.VISIBLE);
			resetButtonResView(mOptions03Btn, thirdText);
		}

		if (fourthText.equals("")) {
			mOptions04Btn.setVisibility(View.GONE);
		} else {
			mOptions04Btn.setVisibility(View.VISIBLE);
			resetButtonResView(mOptions04Btn, fourthText);
		}

		if (firstText.equals("") && secText.equals("") && thirdText.equals("")
				&& fourthText.equals("")) {
			mOptions01Btn.setText("您没有对该文件的操作权限");
			mOptions01Btn
					.setCompoundDrawablesWithIntrinsicBounds(
							null,
							getResources().getDrawable(
									R.drawable.pre_view_btn), null, null);
			mOptions01Btn.setVisibility(View.VISIBLE);
			mOptions02Btn.setVisibility(View.GONE);
			mOptions03Btn.setVisibility(View.GONE);
			mOptions04Btn.setVisibility(View.GONE);
		}
	}

	/**
	 * The icon is chosen by exact label; a label with no branch here, such as the preview label,
	 * keeps whatever drawable the button already had.
	 */
	private void resetButtonResView(View v, String text) {
		if (text.equals(PreviewFileBaseTextString.mRotateRightStr)) {
			((Button) v)
					.setCompoundDrawablesWithIntrinsicBounds(
							null,
							getResources().getDrawable(
									R.drawable.pre_roate_right_btn), null,
							null);
		} else if (text.equals(PreviewFileBaseTextString.mCancelDownStr)) {
			((Button) v).setCompoundDrawablesWithIntrinsicBounds(null,
					getResources().getDrawable(R.drawable.pre_del_btn), null,
					null);
		} else if (text.equals(PreviewFileBaseTextString.mCancelDownThumbStr)) {
			((Button) v).setCompoundDrawablesWithIntrinsicBounds(null,
					getResources().getDrawable(R.drawable.pre_del_btn), null,
					null);
		} else if (text.equals(PreviewFileBaseTextString.mDownOriStr)) {
			((Button) v).setCompoundDrawablesWithIntrinsicBounds(null,
					getResources().getDrawable(R.drawable.pre_down_btn), null,
					null);
		} else if (text.equals(PreviewFileBaseTextString.mDownThumbStr)) {
			((Button) v).setCompoundDrawablesWithIntrinsicBounds(null,
					getResources().getDrawable(R.drawable.pre_view_btn), null,
					null);
		} else if (text.equals(PreviewFileBaseTextString.mOpenStr)) {
			((Button) v)
					.setCompoundDrawablesWithIntrinsicBounds(
							null,
							getResources().getDrawable(
									R.drawable.pre_open_file_btn), null, null);
		} else if (text.equals(PreviewFileBaseTextString.mEditStr)) {
			((Button) v)
					.setCompoundDrawablesWithIntrinsicBounds(
							null,
							getResources().getDrawable(
									R.drawable.pre_open_file_btn), null, null);
		} else if (text.equals(PreviewFileBaseTextString.mDownStr)) {
			((Button) v).setCompoundDrawablesWithIntrinsicBounds(null,
					getResources().getDrawable(R.drawable.pre_down_btn), null,
					null);
		} else if (text.equals(PreviewFileBaseTextString.mViewFolderStr)) {
			((Button) v)
					.setCompoundDrawablesWithIntrinsicBounds(
							null,
							getResources().getDrawable(
									R.drawable.pre_open_folder_btn), null, null);
		} else if (text.equals(PreviewFileBaseTextString.mRotateLeftStr)) {
			((Button) v).setCompoundDrawablesWithIntrinsicBounds(null,
					getResources().getDrawable(R.drawable.pre_roate_left_btn),
					null, null);
		} else if (text.equals(PreviewFileBaseTextString.mDownOriStr)) {
			((Button) v).setCompoundDrawablesWithIntrinsicBounds(null,
					getResources().getDrawable(R.drawable.pre_down_btn), null,
					null);
		} else if (text.equals(PreviewFileBaseTextString.mResaveStr)) {
			((Button) v).setCompoundDrawablesWithIntrinsicBounds(null,
					getResources().getDrawable(R.drawable.pre_resave_btn),
					null, null);
		} else if (text.equals(PreviewFileBaseTextString.mRestoreStr)) {
			((Button) v).setCompoundDrawablesWithIntrinsicBounds(null,
					getResources().getDrawable(R.drawable.pre_restore_btn),
					null, null);
		}
	}

	/**
	 * Dispatch is by the button's visible text, so the strings in PreviewFileBaseTextString act as
	 * action keys and must stay distinct. The second if-chain runs after the first regardless of
	 * which branch matched.
	 */
	private void optionsBtnEvent(String btnText) {
		if (btnText.equals(PreviewFileBaseTextString.mRotateRightStr)) {
			mImageView.rotateBitmap(0);
		} else if (btnText.equals(PreviewFileBaseTextString.mRotateLeftStr)) {
			mImageView.rotateBitmap(1);
		} else if (btnText.equals(PreviewFileBaseTextString.mRestoreStr)) {
			// Restore copies the local original to external storage: the folder picker result
			// arrives as RESULT_CHOOSEFOLDER and RestoreAsyncTask does the copy.
			if (mCommonUtils.sdCardExist()) {
				Intent intent = new Intent(mContext,
						ChooseFolderCommonActivity.class);
				startActivityForResult(intent, RESULT_CHOOSEFOLDER);
			} else {
				Toast.makeText(mContext,
						"SD卡不存在，请检查SD卡状态",
						Toast.LENGTH_SHORT).show();
			}
		} else if (btnText.equals(PreviewFileBaseTextString.mResaveStr)) {
			Intent intent = new Intent(mContext, ResaveSpaceDataActivity.class);
			startActivityForResult(intent, RESAVE_RESULT);
		} else if (btnText.equals(PreviewFileBaseTextString.mDownOriStr)) {
			if (ListenNetState.haveInternet()) {
				downLoadEvent(2);
			} else {
				Toast.makeText(mContext,
						"网络连接失败，请检查网络设置",
						Toast.LENGTH_SHORT).show();
			}

		} else if (btnText.equals(PreviewFileBaseTextString.mCancelDownStr)) {
			mDownType = -1;
			isDownloading = false;
			handler.removeCallbacks(refreshTask);
			cancelDownTask(true);
			enableBarHideState();
		} else if (btnText.equals(PreviewFileBaseTextString.mCancelDownThumbStr)) {
			mDownType = -1;
			if (mThumbImageTask != null
					&& mThumbImageTask.getStatus() == Status.RUNNING) {
				mThumbImageTask.cancel(true);
			}
			enableBarHideState();
			refreshMidUINormal(true);

		} else if (btnText.equals(PreviewFileBaseTextString.mDownThumbStr)
				|| btnText.equals(PreviewFileBaseTextString.mPreviewStr)) {
			if (mFileBean.getFileType() == 1) {
				if (ListenNetState.haveInternet()) {
					downLoadEvent(1);
				} else {
					Toast.makeText(mContext,
							"网络连接失败，请检查网络设置",
							Toast.LENGTH_SHORT).show();
				}
			} else {
				List<BaseMyBoxBean> list = new ArrayList<BaseMyBoxBean>();
				list.add(mFileBean);
				FcommonJson json = new FcommonJson();
				String dataJson = json.generatePreViewInfoStr(list);
				new GetPreviewUrlAsyncTask().execute(dataJson);
			}
		}

		// With a complete local original the file is opened, or a txt file that can be edited gets
		// the view/edit choice; otherwise the whole file is downloaded, and refreshTask opens it
		// when the task finishes.
		if (btnText.equals(PreviewFileBaseTextString.mDownStr)
				|| btnText.equals(PreviewFileBaseTextString.mOpenStr)
				|| btnText.equals(PreviewFileBaseTextString.mEditStr)) {
			if (checkOriFile()) {
				if (isCanEdit) {
					chooseOpenTxtModeDlg();
				} else {
					chooseOpenType();
				}
			} else {
				if (ListenNetState.haveInternet()) {
					downLoadEvent(0);
				} else {
					Toast.makeText(mContext,
							"网络连接失败，请检查网络设置",
							Toast.LENGTH_SHORT).show();
				}
			}
		} else if (btnText.equals(PreviewFileBaseTextString.mViewFolderStr)) {
			skip2ViewFolder();
		} else if (btnText.equals(PreviewFileBaseTextString.mOpenStr)) {
			chooseOpenType();
		}
	}

	/**
	 * Passes the file's identity, local path and location to the text editor; disk_type carries
	 * mFileSrcType, not mDiskType.
	 */
	private void skip2EditTxtAct() {
		Intent intent = new Intent(mContext, NewDocumentActivity.class);
		intent.putExtra("file_id", mFileBean.getRemoteId());
		intent.putExtra("file_path", mFileBean.getLocalPath());
		intent.putExtra("file_name", mFileBean.getName());
		intent.putExtra("file_ext", mFileBean.getExtType());
		intent.putExtra("file_paas_id", mFileBean.getPaasId());
		intent.putExtra("file_size", mFileBean.getSize());
		intent.putExtra("disk_type", mFileSrcType);
		intent.putExtra("circle_id", mCircleId);
		intent.putExtra("parent_id", mFileBean.getParentFolderRemoteId());
		startActivity(intent);
	}

	/**
	 * An alert size of 0 is labelled as always warning; otherwise the threshold is formatted with
	 * FileManager into the settings button text. Download runs the task matching type, cancel only
	 * dismisses, and the settings button opens SettingActivity with "isFromPreview".
	 */
	private void showWifiWarningDlg(final int type) {
		final DownWarningDialog dlg = new DownWarningDialog(this);
		dlg.setTitle("提示");
		dlg.setMessage(mFileBean.getDisplayName() + "文件为"
				+ mFileBean.getDisPlaySize() + ",建议在WiFi环境下下载，您可以:");

		Button downBtn = dlg.getDownloadBtn();
		Button cancelBtn = dlg.getCancelDownBtn();
		Button resetBtn = dlg.getResetBtn();

		long alertSize = mWifiController.getAlertSize();

		String resetBtnText = "";
		if (alertSize == 0) {
			resetBtnText = "始终提醒";
		} else {
			FileManager fileManager = new FileManager();
			resetBtnText = ">" + fileManager.getFileSize(alertSize) + "时提醒";
		}

		resetBtn.setText("修改设置（当前" + resetBtnText + ")");

		dlg.show();

		downBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dlg.dismiss();
				if (type == 0) {
					downOriTask();
				} else if (type == 1) {
					downThumbTask();
				} else if (type == 2) {
					downOriImageTask();
				}
			}
		});

		cancelBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dlg.dismiss();
			}
		});

		resetBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dlg.dismiss();
				Intent intent = new Intent(PreviewFileActivity.this,
						SettingActivity.class);
				intent.putExtra("isFromPreview", true);
				PreviewFileActivity.this.startActivity(intent);
			}
		});
	}

	/**
	 * mDownType 1 routes progress to mProgressBar; the second slot still offers the original so
	 * the user can switch while the thumbnail loads.
	 */
	private void downThumbTask() {
		disableBarHideState(false);
		mDownType = 1;
		refreshBottomBtn(PreviewFileBaseTextString.mCancelDownThumbStr,
				PreviewFileBaseTextString.mDownOriStr, "", "");
		mThumbImageTask = new GetThumbImageTask();
		mThumbImageTask.execute();
	}

	/**
	 * Queues the whole file with FcommonApi (size cast to int) and starts polling after 1 s; the
	 * task manager then exposes the task under the file's remote id.
	 */
	private void downOriTask() {
		disableBarHideState(false);
		mDownType = 0;
		refreshBottomBtn(PreviewFileBaseTextString.mCancelDownStr, "", "", "");
		mProgressBar.setVisibility(View.VISIBLE);
		isDownloading = true;
		handler.postDelayed(refreshTask, 1000);
		mFcommonApi.downloadFile(mFileBean.getRemoteId(), mFileBean
				.getDisplayName(), (int) mFileBean.getSize(), mFileSrcType,
				mFileBean.getLocalPath(), mCircleId, "");
	}

	/**
	 * The original image downloads with progress drawn by the adapter (mDownType 2), so the image
	 * view is hidden and the pager is locked until the task ends.
	 */
	private void downOriImageTask() {
		disableBarHideState(true);
		if (mThumbImageTask != null
				&& mThumbImageTask.getStatus() == Status.RUNNING) {
			mThumbImageTask.cancel(true);
		}
		showImageViewMode(false);
		mDownType = 2;
		mProgressBar.setVisibility(View.GONE);
		refreshBottomBtn(PreviewFileBaseTextString.mCancelDownStr, "", "", "");
		isDownloading = true;
		mAdapter.setProgress(0, 0, mDownType);
		mAdapter.notifyDataSetChanged();
		mFcommonApi.downloadFile(mFileBean.getRemoteId(), mFileBean
				.getDisplayName(), (int) mFileBean.getSize(), mFileSrcType,
				mFileBean.getLocalPath(), mCircleId, "");
		handler.postDelayed(refreshTask, 2000);
	}

	/**
	 * Called by refreshTask when the task finishes or disappears. If the local file exists the
	 * buttons are rebuilt like refreshMidUINormal's local-original branches; a failed image decode
	 * leaves the cancel button in place. mDownType is reset to -1 last, so the final
	 * refreshAdapterProgress(0, 0) clears mProgressBar.
	 */
	private void handleFinishedTask(long finishSize, long totalSize) {
		enableBarHideState();
		mProgressBar.setVisibility(View.GONE);
		refreshAdapterProgress(finishSize, totalSize);
		// getLocalPath here is the destination copied from the task in refreshTask, not
		// necessarily the path the bean arrived with.
		File file = new File(mFileBean.getLocalPath());
		if (file.exists()) {
			if (mFileBean.getFileType() == 1) {
				Bitmap bitmap = mCommonUtils.initBitmap(mFileBean
						.getLocalPath(), dWidth, dHeight, mFileBean.getSize());
				if (bitmap != null) {
					mImageView.setImageBitmap(bitmap);
					mImageView.setScreenSize(mContext, dWidth, dHeight,
							mFileBean.getLocalPath());
					mImageView.setViewPagerState(mViewPager, mCurrentPos,
							mBoxData.size() - 1, mTopBarRl, mBottomBarRl);
					showImageViewMode(true);
					if (mDiskType == 0) {
						refreshBottomBtn(
								PreviewFileBaseTextString.mRotateRightStr,
								PreviewFileBaseTextString.mRotateLeftStr,
								PreviewFileBaseTextString.mRestoreStr, "");
					} else if (mDiskType == 1
							|| mDiskType == 3) {
						if (mOpenModuleBean != null
								&& mOpenModuleBean
										.containsKey("my_space")) {
							refreshBottomBtn(
									PreviewFileBaseTextString.mRotateRightStr,
									PreviewFileBaseTextString.mRotateLeftStr,
									PreviewFileBaseTextString.mRestoreStr,
									PreviewFileBaseTextString.mResaveStr);
						} else {
							refreshBottomBtn(
									PreviewFileBaseTextString.mRotateRightStr,
									PreviewFileBaseTextString.mRotateLeftStr,
									PreviewFileBaseTextString.mRestoreStr, "");
						}
					} else {
						if (mOpenModuleBean != null
								&& mOpenModuleBean
										.containsKey("my_space")) {
							if (checkPermissionByCode(
									mFileBean.getPermissionBeanList(),
									"file_dump")) {
								refreshBottomBtn(
										PreviewFileBaseTextString.mRotateRightStr,
										PreviewFileBaseTextString.mRotateLeftStr,
										PreviewFileBaseTextString.mRestoreStr,
										PreviewFileBaseTextString.mResaveStr);
							} else {
								refreshBottomBtn(
										PreviewFileBaseTextString.mRotateRightStr,
										PreviewFileBaseTextString.mRotateLeftStr,
										PreviewFileBaseTextString.mRestoreStr,
										"");
							}
						} else {
							refreshBottomBtn(
									PreviewFileBaseTextString.mRotateRightStr,
									PreviewFileBaseTextString.mRotateLeftStr,
									PreviewFileBaseTextString.mRestoreStr, "");
						}
					}
				}
			} else {
				String leftBtnText = PreviewFileBaseTextString.mOpenStr;
				if (fileUtil.isPreviewType(mFileBean.getExtType())) {
					leftBtnText = PreviewFileBaseTextString.mPreviewStr;
				}

				if (isCanEdit) {
					leftBtnText = PreviewFileBaseTextString.mEditStr;
				}

				if (mDiskType == 0) {
					refreshBottomBtn(leftBtnText,
							PreviewFileBaseTextString.mRestoreStr, "", "");
				} else if (mDiskType == 1
						|| mDiskType == 3) {
					if (mOpenModuleBean != null
							&& mOpenModuleBean.containsKey("my_space")) {
						refreshBottomBtn(leftBtnText,
								PreviewFileBaseTextString.mRestoreStr,
								PreviewFileBaseTextString.mResaveStr, "");
					} else {
						refreshBottomBtn(leftBtnText,
								PreviewFileBaseTextString.mRestoreStr, "", "");
					}
				} else {
					if (mOpenModuleBean != null
							&& mOpenModuleBean.containsKey("my_space")) {
						if (checkPermissionByCode(
								mFileBean.getPermissionBeanList(),
								"file_dump")) {
							refreshBottomBtn(
									leftBtnText,
									PreviewFileBaseTextString.mRestoreStr,
									PreviewFileBaseTextString.mResaveStr, "");
						} else {
							refreshBottomBtn(leftBtnText,
									PreviewFileBaseTextString.mRestoreStr, "",
									"");
						}
					} else {
						refreshBottomBtn(leftBtnText,
								PreviewFileBaseTextString.mRestoreStr, "", "");
					}
				}

				showImageViewMode(false);
			}
		}
		mDownType = -1;
		refreshAdapterProgress(0, 0);
	}

	/**
	 * Progress is routed by mDownType. Only 2 (original image shown inside the pager) goes to the
	 * adapter; every other value, including -1, drives mProgressBar. For example, 524288 of
	 * 1048576 bytes puts the bar at half. Sizes over 2 GiB are scaled down to fit int.
	 */
	private void refreshAdapterProgress(long finishSize, long fileSize) {
		if (mDownType != 2) {
			// For 5,000,000,000 bytes, scale is 5,000,000,000 / 2,147,483,647 + 1 = 3, so max
			// becomes 1,666,666,666; for sizes up to Integer.MAX_VALUE scale is 1.
			long scale = fileSize / Integer.MAX_VALUE + 1;
			mProgressBar.setMax((int) (fileSize / scale));
			mProgressBar.setProgress((int) (finishSize / scale));
		} else {
			mAdapter.setProgress(finishSize, fileSize, mDownType);
			mAdapter.notifyDataSetChanged();
		}

	}

	/**
	 * The pager and the single image view are mutually exclusive: exactly one is visible after
	 * each call.
	 */
	private void showImageViewMode(boolean isShowImageMode) {
		if (isShowImageMode) {
			mViewPager.setVisibility(View.GONE);
			mImageView.setVisibility(View.VISIBLE);
		} else {
			mViewPager.setVisibility(View.VISIBLE);
			mImageView.setVisibility(View.GONE);
		}
	}

	/**
	 * Returns "0.00%" when p2 is 0; otherwise formats p1/p2 as a locale percentage with at least
	 * two decimals, so 1 of 4 gives 25.00% with locale separators.
	 */
	private String percent(double p1, double p2) {
		String p3 = "";
		if (p2 == 0) {
			p3 = "0.00%";
		} else {
			double p = p1 / p2;
			NumberFormat nf = NumberFormat.getPercentInstance();
			nf.setMinimumFractionDigits(2);
			p3 = nf.format(p);
		}
		return p3;
	}

	private void chooseOpenType() {
		File file = new File(mFileBean.getLocalPath());
		if (file.exists()) {
			Intent intentOpen = new Intent(Intent.ACTION_VIEW);
			intentOpen.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			String type = fileUtil.getMIMEType(file);
			intentOpen.setDataAndType(Uri.fromFile(file), type);
			try {
				mContext.startActivity(intentOpen);
			} catch (Exception e) {
				Intent openSelf = new Intent();
				openSelf.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				openSelf.setAction(android.content.Intent.ACTION_VIEW);
				Uri filePath = Uri.fromFile(file);
				openSelf.setDataAndType(filePath, "*/*");
				mContext.startActivity(openSelf);
			}

		}
	}

	/**
	 * Disk type 0 opens the folder in the user's own box; 1 does the same for chat folders the
	 * user owns and otherwise opens the owner's shared view; 2 opens the circle space with
	 * mCircleId. Any other value starts nothing.
	 */
	private void skip2ViewFolder() {
		Intent intentFolder = null;
		switch (mDiskType) {
		case 0:
			intentFolder = new Intent(mContext, MainMyBoxActivity.class);
			intentFolder.putExtra("folderName", mFolderBean.getName());
			intentFolder.putExtra("folderRemoteId", mFolderBean
					.getRemoteId());
			break;
		case 1:
			if (isFromChat
					&& mFolderBean.getOwnerId() == mUserBean.getRemoteId()) {
				intentFolder = new Intent(mContext, MainMyBoxActivity.class);
				intentFolder.putExtra("folderName", mFolderBean
						.getName());
				intentFolder.putExtra("folderRemoteId", mFolderBean
						.getRemoteId());
			} else {
				intentFolder = new Intent(mContext,
						ViewOthersShareFileActivity.class);
				intentFolder.putExtra("folderName", mFolderBean
						.getName());
				intentFolder.putExtra("folderRemoteId", mFolderBean
						.getRemoteId());
				intentFolder.putExtra("userId", mFolderBean
						.getOwnerId());
				intentFolder.putExtra("userName", mFolderBean
						.getOwnerName() + "");
			}
			break;
		case 2:
			intentFolder = new Intent(mContext, SpaceDiskShowActivity.class);
			intentFolder.putExtra("mCircleTitleBundle", mFolderBean.getName());
			intentFolder.putExtra("mCircleIdBundle", mCircleId);
			intentFolder.putExtra("mCurrentParentId", mFolderBean
					.getRemoteId());
			break;
		}

		if (intentFolder != null) {
			mContext.startActivity(intentFolder);
		}
	}

	/**
	 * No-op on folder pages. Deleting the task makes refreshTask's next lookup return null; with
	 * refreshFlag true the idle UI is rebuilt with isCancelDown set.
	 */
	private void cancelDownTask(boolean refreshFlag) {
		if (mFileBean != null) {
			DownloadTask task = (DownloadTask) mTaskManager
					.getTaskById(mFileBean.getRemoteId());
			if (task != null) {
				mTaskManager.deleteDownloadTask(task);
			}
			if (refreshFlag) {
				refreshMidUINormal(true);
			}
		}
	}

	private void finishAct() {
		finish();
	}

	/**
	 * Only RESULT_OK is handled. The chosen export folder is joined directly to the display name,
	 * so the picker's path must already end with a separator.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == Activity.RESULT_OK) {
			if (requestCode == RESULT_CHOOSEFOLDER) {
				String folderPath = data.getExtras().getString("folderPath");
				CommonUtils.log("i", "folderPath****", folderPath);
				if (folderPath != null && !folderPath.equals("")) {
					folderPath = folderPath + mFileBean.getDisplayName();
					new RestoreAsyncTask().execute(mFileBean.getLocalPath(),
							folderPath);
				}
			} else if (requestCode == RESAVE_RESULT) {
				String parentFolderId = data.getExtras().getString("folderId");
				CommonUtils.log("i", "resave****", parentFolderId);
				new ResaveDataAsyncTask().execute(parentFolderId);
			} else if (requestCode == NEW_DOCUMENT_RESULT) {
				String filePath = data.getExtras().getString("file_path");
				String fileId = data.getExtras().getString("file_id");
				data.getExtras().getString("file_paas_id");
				CommonUtils.log("i", "NEW_DOCUMENT_RESULT****", filePath);
				File file = new File(filePath);
				if (file.exists()) {
					// Upload disk type is 1 when mFileSrcType is 1 and 2 for any other source; a
					// parent id of "-1" is sent as "0".
					int diskType = 1;
					if (mFileSrcType != 1) {
						diskType = 2;
					}
					String parentId = mFileBean.getParentFolderRemoteId();
					FcommonApi fCommonApi = new FcommonApi();
					if (parentId.equals("-1")) {
						parentId = "0";
					}
					fCommonApi.uploadFile(fileId, file.getName(), parentId,
							diskType, mCircleId, file.getPath(), "");
					HyCloudToast ht = new HyCloudToast();
					ht.show("文件已添加到传输管理");
				}

			}
		}
	}

	/**
	 * Fetches a 480x480 rendition with a signed GET and decodes it only after the whole body
	 * arrives. Progress is published per chunk of at most 512 bytes, and the decoded bitmap is
	 * saved to the thumbnail cache so checkThumbImage finds it next time. mFileBean is read on the
	 * background thread, which is why every page change cancels this task.
	 */
	private class GetThumbImageTask extends AsyncTask<Object, Integer, Bitmap> {
		boolean run = true;

		protected Bitmap doInBackground(Object... paramArrayOfParams) {
			if (ListenNetState.haveInternet()) {
				DownStatus downStatus = new DownStatus();
				downStatus.setBitmap(null);
				// The entry is registered before the request so onProgressUpdate can read the
				// total size as soon as bytes arrive.
				mDownStateContainer.put(mFileBean.getRemoteId(), downStatus);
				AndroidHttpUtil httpUtil = new AndroidHttpUtil();
				UserBean userBean = AppContextData.getInstance()
						.getUserBeanInstance();
				String uri = ConstData.GENERAL_URL + userBean.getRemoteId();
				uri += "/fcommon" + "/" + mFileBean.getRemoteId();
				uri += "/download?type=" + mFileSrcType + "&size=480x480";
				HttpURLConnection httpURLConnection = null;
				CommonUtils.log("i", "httpURLConnection11", "GetThumbImageTask=="
						+ "url" + uri);
				try {
					httpURLConnection = httpUtil.getHttpURLConnection(new URL(
							uri));
					String contentType = "application/octet-stream; charset=UTF-8";
					httpURLConnection.setRequestMethod("GET");
					httpURLConnection.setRequestProperty("Content-Type",
							contentType);
					httpURLConnection.setRequestProperty("Content-Length", "0");
					httpURLConnection.setRequestProperty("Length", "0");
					httpURLConnection.setReadTimeout(60000);
					httpURLConnection.setConnectTimeout(60000);
					httpURLConnection.setRequestProperty("Connection",
							"Keep-Alive");
					mUserBean.setSign(httpURLConnection);
					httpURLConnection.connect();
					InputStream inputStream = httpURLConnection
							.getInputStream();
					int len = httpURLConnection.getContentLength();
					CommonUtils.log("i", "httpURLConnection11", len + "");
					// A content length of -1 means the server sent no length; nothing is decoded,
					// the bitmap stays null and onPostExecute offers the thumbnail button again.
					if (len != -1) {
						mDownStateContainer.get(mFileBean.getRemoteId())
								.setTotalSize(len);
						// The buffer is sized from the header; a body longer than len would make
						// arraycopy throw, which the catch below absorbs and leaves the bitmap
						// null.
						byte[] imgData = new byte[len];
						byte[] temp = new byte[512];
						int readLen = -1;
						int destPos = 0;
						while ((readLen = inputStream.read(temp)) > 0
								&& run) {
							System.arraycopy(temp, 0, imgData, destPos, readLen);

							destPos += readLen;
							mDownStateContainer.get(mFileBean.getRemoteId())
									.setFinishSize(destPos);
							publishProgress(destPos);
						}
						CommonUtils.log("i", "httpURLConnection.disconnect()",
								"done" + run + "=run");
						// Decoding is skipped when run was cleared, so a cancelled fetch stores no
						// bitmap.
						if (run) {
							// down state is not cancel,but download finished
							Bitmap bitmap = BitmapFactory.decodeByteArray(
									imgData, 0, imgData.length);
							mDownStateContainer.get(mFileBean.getRemoteId())
									.setBitmap(bitmap);
						}
						inputStream.close();
						httpURLConnection.disconnect();
					} else {
						// unknown content length, close the connection
						inputStream.close();
						httpURLConnection.disconnect();
					}
				} catch (Exception e) {
					e.printStackTrace();
					if (httpURLConnection != null) {
						httpURLConnection.disconnect();
					}
				}
			}
			// Without internet the request is skipped and the bitmap comes from any container
			// entry for this file, which is normally absent, so null is returned.
			Bitmap bitmap = null;
			if (mDownStateContainer != null && mFileBean != null
					&& mDownStateContainer.get(mFileBean.getRemoteId()) != null) {
				bitmap = mDownStateContainer.get(mFileBean.getRemoteId())
						.getBitmap();
				if (bitmap != null) {
					String fullThumbPath = FolderUtil.GENERAL_ZHIKU_THUMBNAIL_PHOTO
							+ mFileBean.getRemoteId() + "_zk";
					mCommonUtils.saveBitmap(fullThumbPath, bitmap);
				}
			}
			return bitmap;
		}

		/**
		 * onPreExecute set mDownType to -1, so this progress goes to mProgressBar; for example 512
		 * of 40960 bytes shows 1.25 percent.
		 */
		protected void onProgressUpdate(Integer... paramArrayOfParams) {
			if (mDownStateContainer.get(mFileBean.getRemoteId()) != null) {
				long totalSize = mDownStateContainer
						.get(mFileBean.getRemoteId()).getTotalSize();
				refreshAdapterProgress(paramArrayOfParams[0], totalSize);
			}
		}

		/**
		 * On success the thumbnail replaces the pager and the original download stays on offer; on
		 * failure the download buttons are restored. Unlike refreshMidUINormal, any non-zero disk
		 * type gets resave when the module and "file_dump" are present. The container entry is
		 * removed and bar hiding is re-enabled in both cases.
		 */
		protected void onPostExecute(Bitmap bitmap) {
			if (mAdapter != null) {
				mAdapter.notifyDataSetChanged();
			}

			if (bitmap != null) {
				showImageViewMode(true);
				mImageView.setImageBitmap(bitmap);
				mImageView.setScreenSize(mContext, dWidth, dHeight, mFileBean
						.getLocalPath());
				mImageView.setViewPagerState(mViewPager, mCurrentPos, mBoxData
						.size() - 1, mTopBarRl, mBottomBarRl);
				if (mDiskType == 0) {
					refreshBottomBtn(PreviewFileBaseTextString.mRotateRightStr,
							PreviewFileBaseTextString.mRotateLeftStr,
							PreviewFileBaseTextString.mDownOriStr, "");
				} else {
					if (mOpenModuleBean != null
							&& mOpenModuleBean.containsKey("my_space")
							&& mFileBean != null
							&& checkPermissionByCode(
									mFileBean.getPermissionBeanList(),
									"file_dump")) {

						refreshBottomBtn(
								PreviewFileBaseTextString.mRotateRightStr,
								PreviewFileBaseTextString.mRotateLeftStr,
								PreviewFileBaseTextString.mDownOriStr,
								PreviewFileBaseTextString.mResaveStr);
					} else {
						refreshBottomBtn(
								PreviewFileBaseTextString.mRotateRightStr,
								PreviewFileBaseTextString.mRotateLeftStr,
								PreviewFileBaseTextString.mDownOriStr, "");
					}
				}
			} else {
				refreshAdapterProgress(0, 0);

				if (mDiskType == 0) {
					refreshBottomBtn(PreviewFileBaseTextString.mDownThumbStr,
							PreviewFileBaseTextString.mDownOriStr, "", "");
				} else {
					if (mOpenModuleBean != null
							&& mOpenModuleBean.containsKey("my_space")
							&& mFileBean != null
							&& checkPermissionByCode(
									mFileBean.getPermissionBeanList(),
									"file_dump")) {

						refreshBottomBtn(
								PreviewFileBaseTextString.mDownThumbStr,
								PreviewFileBaseTextString.mDownOriStr,
								PreviewFileBaseTextString.mResaveStr, "");
					} else {
						refreshBottomBtn(
								PreviewFileBaseTextString.mDownThumbStr,
								PreviewFileBaseTextString.mDownOriStr, "", "");
					}
				}
			}
			mDownStateContainer.remove(mFileBean.getRemoteId());
			mProgressBar.setVisibility(View.GONE);
			enableBarHideState();
		}

		/**
		 * Runs on the UI thread before doInBackground, so the bar and a zeroed progress are
		 * visible before the first byte arrives.
		 */
		protected void onPreExecute() {
			run = true;
			mDownType = -1;
			mProgressBar.setVisibility(View.VISIBLE);
			refreshAdapterProgress(0, 0);
		}

		protected void onCancelled() {
			run = false;
		}
	}

	/**
	 * Posted 5 s after idle refreshes, touch releases and re-enabling, and removed whenever bars
	 * must stay visible.
	 */
	private Runnable hideBarTask = new Runnable() {
		public void run() {
			mTopBarRl.setVisibility(View.INVISIBLE);
			mBottomBarRl.setVisibility(View.INVISIBLE);
		}
	};

	/**
	 * Polls the download task while isDownloading is true; the first run is posted 1 or 2 s after
	 * the download starts and later runs every 500 ms. Each pass copies the task's local path into
	 * mFileBean so file checks use the download destination. A finished task, or one no longer in
	 * the manager, completes through handleFinishedTask, and non-image files are then opened or
	 * offered for editing.
	 */
	private Runnable refreshTask = new Runnable() {
		public void run() {
			if (isDownloading) {
				BaseTask task = mTaskManager.getTaskById(mFileBean
						.getRemoteId());
				if (task != null) {
					FileBean fileBean = task.getFileBean();
					mFileBean.setLocalPath(fileBean.getLocalPath());
					if (task.getFileBean() != null) {
						mFileBean.setLocalPath(task.getFileBean()
								.getLocalPath());
					}
					CommonUtils.log("i", "##refreshTask##", "task!=null"
							+ task.getStatus());
					if (task.isFinish()) {
						handleFinishedTask(mFileBean.getSize(), mFileBean
								.getSize());
						if (mFileBean != null
								&& mFileBean.getFileType() != 1) {
							if (isCanEdit) {
								chooseOpenTxtModeDlg();
							} else {
								chooseOpenType();
							}
						}
						isDownloading = false;
					} else {
						// Re-posts itself only while the task is unfinished, so no pass runs after
						// completion unless a new download posts it again.
						isDownloading = true;
						CommonUtils
								.log(
										"i",
										"##refreshTask########################################################",
										"task!=null" + task.getStatus());
						refreshAdapterProgress(task.getFinishSize(), fileBean
								.getSize());
						if (task.getFileBean() != null) {
							refreshAdapterProgress(task.getFinishSize(), task
									.getFileBean().getSize());
						}
						handler.postDelayed(this, 500);
					}
					CommonUtils.log("i", "##refreshTask##",
							"task.getFinishSize()=" + task.getFinishSize());
					if (task.isDownloadTask()) {
						refreshAdapterProgress(task.getFinishSize(), fileBean
								.getSize());
						if (task.getFileBean() != null) {
							refreshAdapterProgress(task.getFinishSize(), task
									.getFileBean().getSize());
						}
					}
				} else {
					CommonUtils.log("i", "##refreshTask##", "task==null");
					// A missing task is treated as finished with 0 bytes done; handleFinishedTask
					// then relies on the local file's existence to decide what to show.
					handleFinishedTask(0, mFileBean.getSize());
					if (mFileBean != null
							&& mFileBean.getFileType() != 1) {
						if (isCanEdit) {
							chooseOpenTxtModeDlg();
						} else {
							chooseOpenType();
						}
					}
					isDownloading = false;
				}
			}
		}
	};

	/**
	 * Back finishes the activity directly and reports the key as handled; every other key goes to
	 * the base class.
	 */
	public boolean onKeyDown(int keycode, KeyEvent event) {
		boolean handled = false;
		switch (keycode) {
		case KeyEvent.KEYCODE_BACK:
			finishAct();
			handled = true; // 自己处理了
			break;
		default:
			handled = super.onKeyDown(keycode, event); // 不自己处理。
			break;
		}
		return handled;
	}

	/**
	 * Removing both runnables keeps them from touching views after destruction; mInstance is
	 * cleared only if a newer instance has not already replaced it.
	 */
	protected void onDestroy() {
		handler.removeCallbacks(hideBarTask);
		handler.removeCallbacks(refreshTask);
		if (mThumbImageTask != null) {
			mThumbImageTask.cancel(true);
		}
		if (mInstance == this) {
			mInstance = null;
		}
		super.onDestroy();
		System.gc();
	}

	/**
	 * Copies the local original to the chosen external-storage path on a background thread; the
	 * toast is shown whatever resave2Sdcard returns.
	 */
	private class RestoreAsyncTask extends AsyncTask<String, String, String> {
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... params) {
			String fromFile = params[0];
			String toFile = params[1];
			CommonUtils.log("i", "fromFile****", fromFile);
			CommonUtils.log("i", "toFile****", toFile);
			return mCommonUtils.resaveFile2Sdcard(fromFile, toFile);
		}

		@Override
		protected void onPostExecute(String result) {
			if (mContext != null)
				Toast.makeText(mContext,
						"成功导出到SD卡",
						Toast.LENGTH_SHORT).show();
			super.onPostExecute(result);
		}
	}

	/**
	 * Copies the current item into the user's space under the chosen folder. Files from a form use
	 * "form_file"; otherwise disk type 1 maps to share, 3 to announce and any other value to
	 * circle, with the folder variants used when mFileBean is null.
	 */
	private class ResaveDataAsyncTask extends AsyncTask<String, String, String> {
		WaitingDialog dlg = null;
		String parentFolderId = "";
		FcommonApi fcommonApi = new FcommonApi();

		protected void onPreExecute() {
			super.onPreExecute();
			dlg = new WaitingDialog(mContext,
					"正在加载");
			dlg.showDlg();
		}

		protected String doInBackground(String... params) {
			String ret;
			parentFolderId = params[0];
			if (mFileBean != null) {
				if (isFormFlag) {
					ret = fcommonApi.copyFs("form_file",
							mFileBean.getRemoteId(), parentFolderId);
				} else if (mDiskType == 1) {
					ret = fcommonApi.copyFs("share_file",
							mFileBean.getRemoteId(), parentFolderId);
				} else if (mDiskType == 3) {
					ret = fcommonApi.copyFs("announce_file",
							mFileBean.getRemoteId(), parentFolderId);
				} else {
					ret = fcommonApi.copyFs("circle_file",
							mFileBean.getRemoteId(), parentFolderId);
				}
			} else {
				if (mDiskType == 1) {
					ret = fcommonApi.copyFs("share_folder",
							mFolderBean.getRemoteId(), parentFolderId);
				} else if (mDiskType == 3) {
					ret = fcommonApi.copyFs("announce_folder",
							mFolderBean.getRemoteId(), parentFolderId);
				} else {
					ret = fcommonApi.copyFs("circle_folder",
							mFolderBean.getRemoteId(), parentFolderId);
				}
			}
			return ret;
		}

		protected void onPostExecute(String result) {
			dlg.closeDlg();
			// "success" shows a toast; any other result is handed to TabMainActivity.mInstance
			// with the API's response code.
			if (result.equals("success")) {
				Toast.makeText(mContext, "转存成功", 0)
						.show();
			} else {
				TabMainActivity.mInstance.handleResultInfo(mContext, result,
						fcommonApi.getResponseCode());
			}
			super.onPostExecute(result);
		}
	}

	/**
	 * doInBackground only stores the JSON and reports success; the URL is read from PreviewApi on
	 * the UI thread and passed to PreviewFileWebViewActivity with the same extras this activity
	 * reads, plus the file id and "is_from_preview".
	 */
	private class GetPreviewUrlAsyncTask extends
			AsyncTask<String, String, String> {
		PreviewApi previewApi = null;
		WaitingDialog dlg = null;
		String dataJson = "";

		protected void onPreExecute() {
			super.onPreExecute();
			previewApi = new PreviewApi();
			dlg = new WaitingDialog(mContext,
					"正在加载");
			dlg.showDlg();
		}

		@Override
		protected String doInBackground(String... params) {
			dataJson = params[0];
			return "success";
		}

		protected void onPostExecute(String result) {
			dlg.closeDlg();
			if (result.equals("success")) {
				String url = previewApi.getPreviewUrl();
				Intent intent = new Intent(mContext,
						PreviewFileWebViewActivity.class);
				intent.putExtra("preview_url", url);
				intent.putExtra("file_id", mFileBean.getRemoteId());
				intent.putExtra("mDiskType", mDiskType);
				intent.putExtra("mCircleId", mCircleId);
				intent.putExtra("mFileSrcType", mFileSrcType);
				intent.putExtra("preViewDataJson", dataJson);
				intent.putExtra("is_form", isFormFlag);
				intent.putExtra("extra_id", mExtraId);
				intent.putExtra("is_from_preview", true);
				mContext.startActivity(intent);
				CommonUtils.log("i", "GetPreviewUrlAsyncTask===>",
						"GetNewAppAsyncTask successed" + url);
			} else {
				Toast.makeText(mContext, result, 0).show();
				CommonUtils.log("i", "GetPreviewUrlAsyncTask===>",
						"GetNewAppAsyncTask failed");
			}
			super.onPostExecute(result);
		}
	}

	/**
	 * Option buttons act on their current label rather than their id, so the same slot can mean
	 * different actions depending on the last refreshBottomBtn call.
	 */
	private OnClickListener onClick = new OnClickListener() {
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.act_common_topbar_back_btn:
				finishAct();
				break;
			case R.id.act_options_01_btn: {
				String btn01Text = mOptions01Btn.getText().toString();
				optionsBtnEvent(btn01Text);
				break;
			}
			case R.id.act_options_02_btn: {
				String btn02Text = mOptions02Btn.getText().toString();
				optionsBtnEvent(btn02Text);
				break;
			}
			case R.id.act_options_03_btn: {
				String btn03Text = mOptions03Btn.getText().toString();
				optionsBtnEvent(btn03Text);
				break;
			}
			case R.id.act_options_04_btn: {
				String btn04Text = mOptions04Btn.getText().toString();
				optionsBtnEvent(btn04Text);
				break;
			}
			case R.id.act_previewinfo_iv: {
				if (mTopBarRl.isShown()) {
					mTopBarRl.setVisibility(View.INVISIBLE);
					mBottomBarRl.setVisibility(View.INVISIBLE);
				} else {
					mTopBarRl.setVisibility(View.VISIBLE);
					mBottomBarRl.setVisibility(View.VISIBLE);
				}
				break;
			}
			}
		}
	};

	/**
	 * Returns true on the first bean whose code matches; a request for "file_download" is also
	 * satisfied by "file_prev". A null or empty list gives false. For example [file_prev] passes
	 * "file_download" but fails "file_dump".
	 */
	private boolean checkPermissionByCode(List<PermissionBean> beans,
			String code) {
		boolean result = true;
		if (beans != null && beans.size() > 0) {
			for (int i = 0; i < beans.size(); i++) {
				PermissionBean bean = beans.get(i);
				if (code.equals("file_download")) {
					if (bean != null
							&& (bean.getCode().equals(code) || bean.getCode()
									.equals("file_prev"))) {
						return result;
					}
				} else {
					if (bean != null && bean.getCode().equals(code)) {
						return result;
					}
				}
			}
			result = false;
		} else {
			result = false;
		}
		return result;
	}

	/**
	 * Only txt files (any letter case) of at most 1048576 bytes qualify, so 1048577 bytes gives
	 * false. Disk type 0 always allows editing; other disk types need the "file_rename" code.
	 */
	private boolean checkIsCanEdit() {
		boolean result = false;
		if (mFileBean == null
				|| !mFileBean.getExtType().equalsIgnoreCase("txt")
				|| mFileBean.getSize() > 1048576L) {
			return false;
		}

		if (mDiskType == 0) {
			result = true;
		} else {
			try {
				List<PermissionBean> beans = mFileBean.getPermissionBeanList();
				if (beans != null && beans.size() > 0) {
					for (int i = 0; i < beans.size(); i++) {
						PermissionBean bean = beans.get(i);
						if (bean != null && bean.getCode().equals("file_rename")) {
							return true;
						}
					}
					result = false;
				} else {
					result = false;
				}
			} catch (Exception e) {
			}

		}

		return result;
	}

	/**
	 * Exact code match with no aliasing, so "file_prev" here does not imply "file_download" as it
	 * does in checkPermissionByCode.
	 */
	private boolean checkPreviewPermissionByCode(List<PermissionBean> beans,
			String code) {
		boolean result = false;
		if (beans != null && beans.size() > 0) {
			for (int i = 0; i < beans.size(); i++) {
				PermissionBean bean = beans.get(i);
				if (bean != null && bean.getCode().equals(code)) {
					result = true;
					break;
				}
			}
		}
		return result;
	}

	/**
	 * Offers opening the txt file in an external app or editing it in NewDocumentActivity; the
	 * pop-up is centred over the activity's root frame.
	 */
	private void chooseOpenTxtModeDlg() {
		final CustomPopDialog menuWindow = new CustomPopDialog(this);
		View view = findViewById(R.id.act_preview_frame_rl);
		menuWindow.setOptionInfo("", "查看模式", "使用外部应用打开查看", "编辑模式", "查看并编辑文本内容");

		menuWindow.getTopOptionLL().setOnClickListener(
				new OnClickListener() {
					public void onClick(View v) {
						chooseOpenType();
						menuWindow.dismiss();
					}
				});

		menuWindow.getBottomOptionLL().setOnClickListener(
				new OnClickListener() {
					public void onClick(View v) {
						skip2EditTxtAct();
						menuWindow.dismiss();
					}
				});
		menuWindow.showAtLocation(view, Gravity.CENTER, 0, 0);
	}
}
