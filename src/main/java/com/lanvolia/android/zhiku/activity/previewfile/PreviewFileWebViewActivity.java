/*
 * Shows a server-generated preview of one file in a WebView, together with a bottom toolbar whose
 * buttons download, open, edit, export or re-save that file. onCreate parses the intent extras
 * into mFileBean and builds the toolbar from whether a complete local copy exists, the disk type
 * and the file's permission codes. It then starts GetPreviewUrlAsyncTask to fetch the preview
 * link. A download is started through FcommonApi and tracked by polling TaskManager with
 * refreshTask on the main-thread handler. Every toolbar button is dispatched by its current text,
 * so refreshBottomBtn and optionsBtnEvent must agree on the same text constants.
 */
package com.lanvolia.android.zhiku.activity.previewfile;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvolia.android.zhiku.AppContextData;
import com.lanvolia.android.zhiku.R;
import com.lanvolia.android.zhiku.activity.BaseActivity;
import com.lanvolia.android.zhiku.activity.TabMainActivity;
import com.lanvolia.android.zhiku.activity.common.ChooseFolderCommonActivity;
import com.lanvolia.android.zhiku.activity.more.SettingActivity;
import com.lanvolia.android.zhiku.activity.space.NewDocumentActivity;
import com.lanvolia.android.zhiku.activity.space.ResaveSpaceDataActivity;
import com.lanvolia.android.zhiku.api.FcommonApi;
import com.lanvolia.android.zhiku.api.PreviewApi;
import com.lanvolia.android.zhiku.dialog.DownWarningDialog;
import com.lanvolia.android.zhiku.dialog.HyCloudToast;
import com.lanvolia.android.zhiku.dialog.WaitingDialog;
import com.lanvolia.android.zhiku.json.FcommonJson;
import com.lanvolia.android.zhiku.model.BaseMyBoxBean;
import com.lanvolia.android.zhiku.model.CompanyBean;
import com.lanvolia.android.zhiku.model.FileBean;
import com.lanvolia.android.zhiku.model.FileManager;
import com.lanvolia.android.zhiku.model.OpenModuleBean;
import com.lanvolia.android.zhiku.model.PermissionBean;
import com.lanvolia.android.zhiku.model.UserBean;
import com.lanvolia.android.zhiku.service.ListenNetState;
import com.lanvolia.android.zhiku.transmitter.BaseTask;
import com.lanvolia.android.zhiku.transmitter.DownloadTask;
import com.lanvolia.android.zhiku.transmitter.TaskManager;
import com.lanvolia.android.zhiku.utils.CommonUtils;
import com.lanvolia.android.zhiku.utils.FileUtil;
import com.lanvolia.android.zhiku.utils.WifiController;
import com.lanvolia.android.zhiku.view.CustomPopDialog;

import java.io.File;
import java.net.HttpURLConnection;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * 预览文件界面
 */
public class PreviewFileWebViewActivity extends BaseActivity {
    /**
     * Request codes passed to startActivityForResult and matched again in onActivityResult.
     */
    private static final int RESULT_CHOOSEFOLDER = 1;
	private final int NEW_DOCUMENT_RESULT = 105;//新建文档
	private final int RESAVE_RESULT = 4;
	/**
	 * 上下文管理器
	 */
	private Context mContext;
	private RelativeLayout mLoadingRl;

	private WebView webView;
	FileUtil fileUtil = new FileUtil();
	private CompanyBean mCompany = null;
	/**
	 * 是否是表单预览界面标识，true——是
	 */
	private boolean isFormFlag = false;
	/**
	 * Source type forwarded to the preview, download and upload APIs. In onActivityResult, any
	 * value other than 1 uploads with disk type 2.
	 */
	private int mFileSrcType = 1;
	/**
	 * Selects the toolbar layout and the copy category: 0 is the user's own disk, 1 and 3 share
	 * the shared/announcement layout, and every other value is handled as a circle file.
	 */
	private int mDiskType = 0;
	private String mCircleId = "";
	/**
	 * 文件通用接口
	 */
	private FcommonApi mFcommonApi = new FcommonApi();
	/**
	 * 是否有任务正在下载
	 */
	private boolean isDownloading = false;
	/**
	 * 所有下载和上传任务管理器
	 */
	private TaskManager mTaskManager = null;
	/**
	 * Set by a move on the decor view so that the following ACTION_UP is not treated as a tap.
	 */
	private boolean isMoveEvent = false;
	private CommonUtils mCommonUtils = null;
	/**
	 * 正在下载的文件类型
	 */
	private int mDownType = -1;
	private WifiController mWifiController = new WifiController();
	/**
	 * 标识最上部和底部的工具栏隐藏状态，true——可以隐藏，false——禁止隐藏
	 * 一旦数据加载完成就允许隐藏
	 */
	private boolean isBarHideFlag = true;

	/**
	 * 预览文件信息数据Json
	 */
	private String preViewDataJson = "";
	/**
	 * 外链ID
	 */
	private String mExtraId = "";
	/**
	 * 文件在服务端的ID
	 */
	private String mFileId = "";
	/**
	 * 是否允许编辑
	 */
	private boolean isCanEdit = false;
	private AppContextData mAppContextData;
	private UserBean mUserBean;
	/**
	 * 首部的标题文本控件
	 */
	private TextView mTitleTv;
	private Button mBackBtn;
	private Button mOptions01Btn;
	private Button mOptions02Btn;
	private Button mOptions03Btn;
	private Button mOptions04Btn;
	private Button mOptions05Btn;
	/**
	 * 预览文件数据集合
	 */
	private List<BaseMyBoxBean> mBoxData;


	/**
	 * 当前时间
	 */
	long mCurrentTime = 0;

	/**
	 * 延迟时间
	 */
	long mDelayTime = 0;
	/**
	 * Only the toolbar timers below use timing, and they read System.currentTimeMillis instead.
	 */
	Date mDate = new Date();

	private String mPreviewUrl = null;

	private FileBean mFileBean;
	/**
	 * Module map from the company; the presence of the "my_space" key is what allows a re-save
	 * button to appear.
	 */
	private Map<String, OpenModuleBean> mOpenModuleBean;
	private RelativeLayout mTopBarRl;
	private FrameLayout mBottomBarRl;
	private ProgressBar mProgressBar;
	private RelativeLayout mToastRl;
	/**预览主界面直接进入*/
	private boolean isFromPreview = false;
	/**
	 * 外链信息获取异步任务
	 */
	GetPreviewUrlAsyncTask mGetPreviewUrlAsyncTask = null;
	/**
	 * Counts consecutive 201 replies from the preview-link request; retries stop at 3. The back
	 * key sets it to 10 so that a pending retry cannot start again.
	 */
	private int mReloadNum  = 0;
	/**
	 * Static handle to the live instance; onDestroy clears it only if it still points at this
	 * activity.
	 */
	public static PreviewFileWebViewActivity mInstance = null;

	/**
	 * The order matters: initData must fill mBoxData before setViews calls refreshMidUI, findViews
	 * must bind the views before setViews uses them, and loadWebView installs the clients before
	 * the async task can call loadUrl.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);// 去掉标题栏
		setContentView(R.layout.act_preview_file_web);
		mContext = this;
		mInstance = this;
		mAppContextData = AppContextData.getInstance();
		mUserBean = mAppContextData.getUserBeanInstance();
		mCompany = mUserBean.getCompanyBean();
		if(mCompany != null){
			mOpenModuleBean = mCompany.getOpenModuleHm();
		}
		
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		mTaskManager = mAppContextData.getTaskManagerInstance();
		mCommonUtils = new CommonUtils();
		initData();
		findViews();
		setViews();
		loadWebView();
		mGetPreviewUrlAsyncTask = new GetPreviewUrlAsyncTask();
		mGetPreviewUrlAsyncTask.execute();
	}

	/**
	 * The file list comes from parsing the preViewDataJson extra, and its first entry becomes
	 * mFileBean. refreshMidUI later reads entry 0 without a size check, so the JSON must yield at
	 * least one FileBean.
	 */
	private void initData() {
		Intent intent = getIntent();
		if (intent != null) {
		    mPreviewUrl = intent.getStringExtra("preview_url");
			mFileSrcType = getIntent().getIntExtra("mFileSrcType", 1);
			mDiskType = getIntent().getIntExtra("mDiskType", 0);
			mCircleId = getIntent().getStringExtra("mCircleId");
			preViewDataJson = getIntent().getStringExtra("preViewDataJson");
			isFormFlag = getIntent().getBooleanExtra("is_form", false);
			mExtraId = getIntent().getStringExtra("extra_id");
			mFileId = getIntent().getStringExtra("file_id");
			isFromPreview = getIntent().getBooleanExtra("is_from_preview", false);
			FcommonJson json = new FcommonJson();
			mBoxData = json.parsePreViewInfo(preViewDataJson);
			CommonUtils.log("i", "mPreviewUrl===>", mPreviewUrl+"");
		}
		if(mBoxData.size()>0){
			mFileBean = (FileBean) mBoxData.get(0);
		}
	}

	private void findViews() {

		mBackBtn = (Button) findViewById(R.id.act_common_topbar_back_btn);
		mOptions01Btn = (Button) findViewById(R.id.act_options_01_btn);
		mOptions02Btn = (Button) findViewById(R.id.act_options_02_btn);
		mOptions03Btn = (Button) findViewById(R.id.act_options_03_btn);
		mOptions04Btn = (Button) findViewById(R.id.act_options_04_btn);
		mOptions05Btn = (Button) findViewById(R.id.act_options_05_btn);
		mTitleTv = (TextView) findViewById(R.id.act_common_topbar_title_tv);
		mTopBarRl = (RelativeLayout) findViewById(R.id.act_common_topbar_rl);
		mBottomBarRl = (FrameLayout) findViewById(R.id.act_bottom_fl);
		mProgressBar = (ProgressBar) findViewById(R.id.act_preview_info_progress_tv);
		mToastRl = (RelativeLayout) findViewById(R.id.act_preview_toast_rl);
		mLoadingRl = (RelativeLayout) findViewById(R.id.act_logon_progress_ll);
		webView = (WebView) findViewById(R.id.appcenter_webview);
		mToastRl.setVisibility(View.GONE);
	}

	private void setViews() {
		mTitleTv.setText("预览");
		mBackBtn.setOnClickListener(onClick);
		mOptions01Btn.setOnClickListener(onClick);
		mOptions02Btn.setOnClickListener(onClick);
		mOptions03Btn.setOnClickListener(onClick);
		mOptions04Btn.setOnClickListener(onClick);
		mOptions05Btn.setOnClickListener(onClick);
		mToastRl.setOnClickListener(onClick);
		setScreenTouchEvent();
		refreshMidUI();
	}

	/**
	 * 初始化网页视图设置
	 * */
	private void loadWebView(){
		webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		WebSettings ws = webView.getSettings();
		ws.setAllowFileAccess(true);
		ws.setJavaScriptEnabled(true);
		ws.setBuiltInZoomControls(true);
		webView.getSettings().setDefaultTextEncodingName("utf-8");
		ws.setLoadWithOverviewMode(true);

		webView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
			}

			@Override
			public void onReceivedTitle(WebView view, String title) {
				super.onReceivedTitle(view, title);
			}
		});
		webView.setWebViewClient(new MyWebViewClient());
	}

	/**
	 * Looks up a transfer task keyed by the file's remote id. A download task switches the UI into
	 * download mode. A task of any other kind leaves the toolbar as it is, and no task gives the
	 * normal layout.
	 */
	private void refreshMidUI() {
		mFileBean = (FileBean) mBoxData.get(0);
		// 获取该item对应的断点续传和下载的任务
		BaseTask task = mTaskManager.getTaskById(mFileBean.getRemoteId());

		if (task != null) {// 任务存在，且正在下载
			if (task.isDownloadTask()) {
				CommonUtils.log("i", "refreshMidUI=========>task!=null", "!=FILE_IMAGE_TYPE");
				refreshMidUIDownloading();
			}
		} else {
			CommonUtils.log("i", "refreshMidUI=========>task==null", "refreshMidUINormal");
			refreshMidUINormal(false);
		}
	}

	/**
	 * Public entry point that runs the first toolbar button's action, but only when its text is
	 * one of the download, open, view-folder or edit commands; any other text is ignored.
	 */
	public void onHeaderClick() {
		String btnText = mOptions01Btn.getText().toString();
		if(btnText.equals(PreviewFileBaseTextString.mDownOriStr)
				||btnText.equals(PreviewFileBaseTextString.mDownThumbStr)
				||btnText.equals(PreviewFileBaseTextString.mDownStr)
				||btnText.equals(PreviewFileBaseTextString.mViewFolderStr)
				||btnText.equals(PreviewFileBaseTextString.mOpenStr)
				||btnText.equals(PreviewFileBaseTextString.mEditStr)
				){
			optionsBtnEvent(btnText);
		}
	}

	/**
	 * Builds the normal layout first so that mFileBean and isCanEdit are set. It then replaces the
	 * buttons with a single cancel button, keeps the bars shown and starts polling after 1000 ms,
	 * exactly as downOriTask does for a new download.
	 */
	private void refreshMidUIDownloading() {
		refreshMidUINormal(false);
		disableBarHideState(false);
		mDownType = 0;

		refreshBottomBtn(PreviewFileBaseTextString.mCancelDownStr, "", "", "");

		mProgressBar.setVisibility(View.VISIBLE);
		isDownloading = true;
		handler.postDelayed(refreshTask, 1000);
	}

	/**
	 * Resets to the idle state (mDownType -1, progress hidden, bar hiding allowed) and lays out
	 * the buttons. The left button reads open or edit when the local copy is complete. Otherwise
	 * it reads download, which becomes open for previewable types; edit takes precedence over
	 * both.
	 */
	private void refreshMidUINormal(boolean isCancelDown) {
		isBarHideFlag = true;
		mDownType = -1;
		// Removing the callback before re-posting keeps at most one pending hideBarTask.
		handler.removeCallbacks(hideBarTask);
		mProgressBar.setVisibility(View.GONE);
		handler.postDelayed(hideBarTask, 5000);

		mFileBean = (FileBean) mBoxData.get(0);
		isCanEdit = checkIsCanEdit();
		mCommonUtils.checkLocalFolderStatus(mFileBean.getLocalPath());
		// With a complete local copy the export (restore) button is always offered. Re-save is
		// added only when "my_space" is enabled, and circle files also need the file_dump code.
		if (checkOriFile()) {
			String leftBtnText = PreviewFileBaseTextString.mOpenStr;
			boolean isPreviewType = fileUtil.isPreviewType(mFileBean.getExtType());
			
			if(isPreviewType){
				leftBtnText = PreviewFileBaseTextString.mOpenStr;
			}
			if(isCanEdit){
				leftBtnText = PreviewFileBaseTextString.mEditStr;
			}
			// Example: with mDiskType 0 and a complete local file, the buttons are [open-or-edit,
			// restore], followed by the fixed detail button.
			if (mDiskType == 0) {//我的云盘
				refreshBottomBtn(leftBtnText, PreviewFileBaseTextString.mRestoreStr, "", "");
			}else if( mDiskType != 1 && mDiskType != 3){//圈子文件
                if (mOpenModuleBean != null && mOpenModuleBean.containsKey("my_space") && checkPermissionByCode(mFileBean.getPermissionBeanList(), "file_dump")) {
                    refreshBottomBtn(leftBtnText, PreviewFileBaseTextString.mRestoreStr, PreviewFileBaseTextString.mResaveStr, "");
                } else {
                    refreshBottomBtn(leftBtnText, PreviewFileBaseTextString.mRestoreStr, "", "");
                }
			} else {//共享文件/公告
                if (mOpenModuleBean != null && mOpenModuleBean.containsKey("my_space")) {
                    refreshBottomBtn(leftBtnText, PreviewFileBaseTextString.mRestoreStr, PreviewFileBaseTextString.mResaveStr, "");
                } else {
                    refreshBottomBtn(leftBtnText, PreviewFileBaseTextString.mRestoreStr, "", "");
                }
            }
		} else {//没有原文件
			// Without a complete local copy the restore button never appears, because there is
			// nothing local to export.
			String leftBtnText = PreviewFileBaseTextString.mDownStr;
			boolean isPreviewType = fileUtil.isPreviewType(mFileBean.getExtType());
			
			if(isPreviewType){
				leftBtnText = PreviewFileBaseTextString.mOpenStr;
			}
			if (isCanEdit){
				leftBtnText = PreviewFileBaseTextString.mEditStr;
			}
			if (mDiskType == 0) {//我的云盘
				refreshBottomBtn(leftBtnText, "", "", "");
			}else if( mDiskType != 1 && mDiskType != 3){//圈子文件
				// checkPermissionByCode also accepts file_prev for file_download. This branch
				// therefore fires when the file has file_dump plus either file_prev or
				// file_download.
				if(checkPermissionByCode(mFileBean.getPermissionBeanList(), "file_download")
						&& checkPermissionByCode(mFileBean.getPermissionBeanList(), "file_dump")){
                    if (mOpenModuleBean != null && mOpenModuleBean.containsKey("my_space")) {
                        refreshBottomBtn(leftBtnText, PreviewFileBaseTextString.mResaveStr, "", "");
                    } else {
                        refreshBottomBtn(leftBtnText, "", "", "");
                    }
				} else if(checkPreviewPermissionByCode(mFileBean.getPermissionBeanList(), "file_prev")){
					if(checkPreviewPermissionByCode(mFileBean.getPermissionBeanList(), "file_download")){
						refreshBottomBtn(leftBtnText, "", "", "");
					} else {
						refreshBottomBtn("", "", "", "");
					}	
				} else if(checkPermissionByCode(mFileBean.getPermissionBeanList(), "file_download")){
					refreshBottomBtn(leftBtnText, "", "", "");
				} else if (mOpenModuleBean != null && mOpenModuleBean.containsKey("my_space") && checkPermissionByCode(mFileBean.getPermissionBeanList(), "file_dump")) {
					refreshBottomBtn(PreviewFileBaseTextString.mResaveStr, "", "", "");
				} else {
					refreshBottomBtn("", "", "", "");
				}
			} else {//共享文件/公告
                if (mOpenModuleBean != null && mOpenModuleBean.containsKey("my_space")) {
                    refreshBottomBtn(leftBtnText, PreviewFileBaseTextString.mResaveStr, "", "");
                } else {
                    refreshBottomBtn(leftBtnText, "", "", "");
                }
            }
		}

	}

	/**
	 * Only type 0, the original file, is handled; every other type does nothing.
	 */
	private void downLoadEvent(int type) {
		switch (type) {
		case 0:
			// When the network state is anything but 1 and WifiController flags the file size, the
			// user is asked before any transfer starts. Otherwise the download begins immediately.
			if (ListenNetState.NOW_NET != 1 && mWifiController.alertNetDown(mFileBean.getSize())) {// 不在wifi下且超过提醒大小
				showWifiWarningDlg(type);
			} else {
				downOriTask();
			}

			break;
		default:
			break;
		}
	}
	/**
	 * 根据目前的状态刷新UI
	 */
	private void refreshBarStatus(){
		if(mTopBarRl.isShown()){
			mTopBarRl.setVisibility(View.VISIBLE);
			mBottomBarRl.setVisibility(View.VISIBLE);
		}else{
			mTopBarRl.setVisibility(View.VISIBLE);
			mBottomBarRl.setVisibility(View.VISIBLE);
		}
	}
	/**
	 * Three listeners control toolbar visibility. All of them return false or only observe, so the
	 * WebView still receives every touch for scrolling and zooming.
	 */
	private void setScreenTouchEvent(){
		getWindow().getDecorView().setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
                // ACTION_DOWN cancels the pending hideBarTask, and ACTION_UP schedules it again
                // 5000 ms later. An ACTION_UP with no move in between counts as a tap and calls
                // refreshBarStatus, but only while isBarHideFlag allows it.
                switch (event.getAction() & MotionEvent.ACTION_MASK) {
				case MotionEvent.ACTION_DOWN:
					handler.removeCallbacks(hideBarTask);
					break;
				case MotionEvent.ACTION_MOVE:
					mTopBarRl.setVisibility(View.VISIBLE);
					mBottomBarRl.setVisibility(View.VISIBLE);
					isMoveEvent = true;
					break;
				case MotionEvent.ACTION_UP:
					handler.postDelayed(hideBarTask, 5000);
					if (!isMoveEvent) {
						if(isBarHideFlag){
							refreshBarStatus();
						}
					}
					isMoveEvent = false;
					break;
				}
				// Returning false leaves the event unconsumed, so the views underneath still
				// handle it.
				return false;
			}
		});
		
		mLoadingRl.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if(mTopBarRl.isShown()){
					mTopBarRl.setVisibility(View.VISIBLE);
					mBottomBarRl.setVisibility(View.VISIBLE);
				}else{
					mTopBarRl.setVisibility(View.VISIBLE);
					mBottomBarRl.setVisibility(View.VISIBLE);
				}
			}
		});
		
		// Taps and long presses on the WebView are told apart by time. Example: ACTION_DOWN at
		// 1000 ms and ACTION_UP at 1300 ms gives 300 < 500, so the tap branch runs. A move more
		// than 500 ms after ACTION_DOWN shows both bars.
		webView.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction() & MotionEvent.ACTION_MASK) {
				case MotionEvent.ACTION_DOWN:
					mCurrentTime = System.currentTimeMillis();
					handler.removeCallbacks(hideBarTask);
					break;
				case MotionEvent.ACTION_MOVE:
					mDelayTime = System.currentTimeMillis();
					long delayMove = mDelayTime - mCurrentTime;
					if (delayMove > 500) {
						mTopBarRl.setVisibility(View.VISIBLE);
						mBottomBarRl.setVisibility(View.VISIBLE);
					}
					break;
				case MotionEvent.ACTION_UP:
					handler.removeCallbacks(hideBarTask);
					mDelayTime = System.currentTimeMillis();
					long delay = mDelayTime - mCurrentTime;
					// Unlike the decor-view listener, this ACTION_UP path only removes hideBarTask
					// and does not post it again.
					if (delay < 500) {
						if(mTopBarRl.isShown()){
							mTopBarRl.setVisibility(View.VISIBLE);
							mBottomBarRl.setVisibility(View.VISIBLE);
						}else{
							mTopBarRl.setVisibility(View.VISIBLE);
							mBottomBarRl.setVisibility(View.VISIBLE);
						}
					}
					break;

				}
				return false;
			}
		});
	}
	/**
	 * 检查本地原文件是否存在且大小与服务端一致
	 * 
	 */
	private boolean checkOriFile() {
		// A local copy counts only when the path is non-empty, the file exists and its byte length
		// equals the server size. Example: 400 bytes on disk for a 1000-byte file returns false,
		// so the download path runs again.
		boolean isExist = false;
		if (mFileBean.getLocalPath() != null && !mFileBean.getLocalPath().equals("")) {
			File fileSrc = new File(mFileBean.getLocalPath());
			// 文件存在为条件
			if (fileSrc.exists()) {
				 if (fileSrc.length() == mFileBean.getSize()){
				isExist = true;
				 }
			}
		}
		return isExist;
	}

	/**
	 * 下载时禁止隐藏工具栏，并显示上下工具栏
	 */
	private void disableBarHideState(boolean isOriImage) {
		// While this flag is false, a tap no longer calls refreshBarStatus. enableBarHideState or
		// refreshMidUINormal sets it back to true.
		isBarHideFlag = false;
		handler.removeCallbacks(hideBarTask);
		mTopBarRl.setVisibility(View.VISIBLE);
		mBottomBarRl.setVisibility(View.VISIBLE);
	}

	/**
	 * 允许隐藏工具栏
	 */
	private void enableBarHideState() {
		isBarHideFlag = true;
		handler.postDelayed(hideBarTask, 5000);
	}

	/**
	 * An empty string hides that slot (GONE), while the fifth slot always shows the detail action.
	 * The text written here is also the command that optionsBtnEvent later matches.
	 */
	private void refreshBottomBtn(String firstText, String secText, String thirdText, String fourthText) {
		String fiveText = PreviewFileBaseTextString.mViewDetailStr;
		mOptions01Btn.setText(firstText);
		mOptions02Btn.setText(secText);
		mOptions03Btn.setText(thirdText);
		mOptions04Btn.setText(fourthText);
		mOptions05Btn.setText(fiveText);

		// Each visible button has its icon reset, because the same button can carry different
		// commands over time.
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
		mOptions05Btn.setVisibility(View.VISIBLE);
		resetButtonResView(mOptions05Btn, fiveText);
	}

	/**
	 * 由于同一个按钮显示不同的文本时图标会发生变化，所以根据所显示文本来动态重新设置图标
	 * @param text
	 */
	private void resetButtonResView(View v, String text) {
		// The first matching text wins. Text that matches no constant keeps whatever icon the
		// button already had.
		if (text.equals(PreviewFileBaseTextString.mRotateRightStr)) {
			((Button) v).setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.pre_roate_right_btn), null, null);
		} else if (text.equals(PreviewFileBaseTextString.mCancelDownStr)) {
			((Button) v).setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.pre_del_btn), null, null);
		} else if (text.equals(PreviewFileBaseTextString.mCancelDownThumbStr)) {
			((Button) v).setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.pre_del_btn), null, null);
		}else if (text.equals(PreviewFileBaseTextString.mDownOriStr)) {
			((Button) v).setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.pre_down_btn), null, null);
		} else if (text.equals(PreviewFileBaseTextString.mDownThumbStr)) {
			((Button) v).setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.pre_view_btn), null, null);
		} else if (text.equals(PreviewFileBaseTextString.mOpenStr)) {
			((Button) v).setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.pre_open_file_btn), null, null);
		} else if (text.equals(PreviewFileBaseTextString.mEditStr)) {
			((Button) v).setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.pre_open_file_btn), null, null);
		} else if (text.equals(PreviewFileBaseTextString.mDownStr)) {
			((Button) v).setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.pre_down_btn), null, null);
		} else if (text.equals(PreviewFileBaseTextString.mViewFolderStr)) {
			((Button) v).setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.pre_open_folder_btn), null, null);
		} else if (text.equals(PreviewFileBaseTextString.mRotateLeftStr)) {
			((Button) v).setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.pre_roate_left_btn), null, null);
		} else if (text.equals(PreviewFileBaseTextString.mDownOriStr)) {
			((Button) v).setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.pre_down_btn), null, null);
		} else if (text.equals(PreviewFileBaseTextString.mResaveStr)) {
			((Button) v).setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.pre_resave_btn), null, null);
		} else if (text.equals(PreviewFileBaseTextString.mRestoreStr)) {
			((Button) v).setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.pre_restore_btn), null, null);
		} else if (text.equals(PreviewFileBaseTextString.mViewDetailStr)) {
			((Button) v).setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.pre_view_btn), null, null);
		}

	}

	/**
	 * Dispatches on the button's text, not its id. Restore needs external storage and opens the
	 * folder chooser. Re-save opens the space-folder picker. Cancel stops polling, deletes the
	 * task and rebuilds the idle toolbar.
	 */
	private void optionsBtnEvent(String btnText) {
		
		if (btnText.equals(PreviewFileBaseTextString.mRestoreStr)) {
			if(mCommonUtils.sdCardExist()){
			Intent intent = new Intent(mContext,ChooseFolderCommonActivity.class);
			startActivityForResult(intent, RESULT_CHOOSEFOLDER);
			} else {
				Toast.makeText(mContext, "SD卡不存在，请检查SD卡状态", Toast.LENGTH_SHORT).show();
			}
		}else if (btnText.equals(PreviewFileBaseTextString.mResaveStr)) {
			Intent intent = new Intent(mContext,ResaveSpaceDataActivity.class);
			startActivityForResult(intent, RESAVE_RESULT);
		} else if (btnText.equals(PreviewFileBaseTextString.mCancelDownStr)) {
			mDownType = -1;
			isDownloading = false;
			handler.removeCallbacks(refreshTask);
			cancelDownTask(true);
			enableBarHideState();
		} else if (btnText.equals(PreviewFileBaseTextString.mViewDetailStr)) {
				// Returns to the detail screen: a new PreviewFileActivity is started with the same
				// extras unless this screen was opened from it. The activity finishes in both
				// cases, so the two screens do not stack.
				if(!isFromPreview){
					Intent intent = new Intent(mContext,PreviewFileActivity.class);
					intent.putExtra("mFileSrcType", mFileSrcType);
					intent.putExtra("fileReomteId", mFileBean.getRemoteId());
					intent.putExtra("preViewDataJson", preViewDataJson);
					intent.putExtra("mDiskType", mDiskType);
					intent.putExtra("mCircleId", mCircleId);
					intent.putExtra("is_form", isFormFlag);
					intent.putExtra("extra_id", mExtraId);
					mContext.startActivity(intent);
				}
				finish();
		} 
		
		// Download, open and edit share one path. A complete local copy is opened at once (through
		// the text-mode dialog when editable). Otherwise a download starts only if there is a
		// connection.
		if(btnText.equals(PreviewFileBaseTextString.mDownStr) 
				|| btnText.equals(PreviewFileBaseTextString.mOpenStr)
				|| btnText.equals(PreviewFileBaseTextString.mEditStr)){
			if (checkOriFile()) {
				if(isCanEdit){
					chooseOpenTxtModeDlg();
				}else{
					chooseOpenType();	
				}
			} else {
				if (ListenNetState.haveInternet()) {
					downLoadEvent(0);
				} else {
					Toast.makeText(mContext, "网络连接失败，请检查网络设置",
							Toast.LENGTH_SHORT).show();
				}
			}
		}else if (btnText.equals(PreviewFileBaseTextString.mOpenStr)) {
			chooseOpenType();
		}
	}
	
	/**
	 * Hands the local txt file to NewDocumentActivity for editing. The disk_type extra carries
	 * mFileSrcType, not mDiskType.
	 */
	private void skip2EditTxtAct(){
		Intent intent = new Intent(mContext,NewDocumentActivity.class);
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
	 * The reset label reflects the current threshold: 0 is shown as "always remind", and any other
	 * value is formatted by FileManager as a size. The dialog is shown before its listeners are
	 * attached, which works because clicks arrive only later on the UI thread.
	 */
	private void showWifiWarningDlg(final int type) {

		final DownWarningDialog dlg = new DownWarningDialog(this);
		dlg.setTitle("提示");
		dlg.setMessage(mFileBean.getDisplayName() + "文件为" + mFileBean.getDisPlaySize() + ",建议在WiFi环境下下载，您可以:");
		final Button downBtn = dlg.getDownloadBtn();
		final Button cancelBtn = dlg.getCancelDownBtn();
		final Button resetBtn = dlg.getResetBtn();
		String resetBtnText = "";
		long alertSize = mWifiController.getAlertSize();
		if (alertSize == 0) {
			resetBtnText = "始终提醒";
		} else {
			FileManager fileManager = new FileManager();
			resetBtnText = ">" + fileManager.getFileSize(alertSize) + "时提醒";
		}
		resetBtn.setText("修改设置（当前" + resetBtnText + ")");
		dlg.show();
		// Only type 0 starts a download from the dialog, mirroring downLoadEvent.
		downBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dlg.dismiss();
				switch (type) {
				case 0:
					downOriTask();
					break;
				}
			}
		});
		// 取消
		cancelBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dlg.dismiss();
			}
		});
		// 修改提醒设置
		resetBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dlg.dismiss();
				Intent intent = new Intent(PreviewFileWebViewActivity.this, SettingActivity.class);
				intent.putExtra("isFromPreview", true);
				startActivity(intent);
			}
		});
	}

	/**
	 * Switches the UI into download mode before the request is issued. refreshTask runs its first
	 * check after 1000 ms, which leaves time for TaskManager to register the task under the file's
	 * remote id.
	 */
	private void downOriTask() {
		disableBarHideState(false);
		mDownType = 0;
		refreshBottomBtn(PreviewFileBaseTextString.mCancelDownStr, "", "", "");		
		mProgressBar.setVisibility(View.VISIBLE);
		isDownloading = true;
		handler.postDelayed(refreshTask, 1000);
		// 开始下载任务
		mFcommonApi.downloadFile(mFileBean.getRemoteId(), mFileBean.getDisplayName(), (int) mFileBean.getSize(), mFileSrcType, mFileBean.getLocalPath(), mCircleId,mFileBean.getPaasId());
	}

	// 定时刷新下载的任务，并更新进度
	private Runnable refreshTask = new Runnable() {

		// Polling loop that runs only while isDownloading is true. It copies the task's local path
		// into mFileBean so that the open and edit steps find the file. It re-posts itself every
		// 500 ms until the task finishes or disappears.
		@Override
		public void run() {
			if (isDownloading) {
				// 获取该item对应的断点续传和下载的任务
				BaseTask task = mTaskManager.getTaskById(mFileBean.getRemoteId());
				if (task != null) {
					FileBean fileBean = task.getFileBean();
					mFileBean.setLocalPath(fileBean.getLocalPath());
					if (task.getFileBean() != null) {
						mFileBean.setLocalPath(task.getFileBean().getLocalPath());
					}
					CommonUtils.log("i", "##refreshTask##", "task!=null" + task.getStatus());
					// 任务已完成
					if (task.isFinish()) {
						// On completion the progress bar is filled to the full size. Files whose
						// type is not 1 are then opened automatically, through the text-mode
						// dialog when they are editable.
						handleFinishedTask(mFileBean.getSize(), mFileBean.getSize());
						if(mFileBean!=null){
							if (mFileBean.getFileType() != 1) {
								if(isCanEdit){
									chooseOpenTxtModeDlg();
								}else{
									chooseOpenType();
								}
							}
						}
						isDownloading = false;
					} else {
						isDownloading = true;
						CommonUtils.log("i", "##refreshTask########################################################", "task!=null" + task.getStatus());
						refreshAdapterProgress(task.getFinishSize(), fileBean.getSize());
						if (task.getFileBean() != null) {
							refreshAdapterProgress(task.getFinishSize(), task.getFileBean().getSize());
						}
						// Only the unfinished branch schedules another run; the finished branch
						// and the missing-task branch end the loop.
						handler.postDelayed(this, 500);
					}
					CommonUtils.log("i", "##refreshTask##", "task.getFinishSize()=" + task.getFinishSize());
					// For download tasks the progress bar is set again after the finish check, so
					// a finished task ends up showing its last reported finish size.
					if (task.isDownloadTask()) {
						refreshAdapterProgress(task.getFinishSize(), fileBean.getSize());
						if (task.getFileBean() != null) {
							refreshAdapterProgress(task.getFinishSize(), task.getFileBean().getSize());
						}
					}
				} else {
					CommonUtils.log("i", "##refreshTask##", "task==null");
					// A task that is no longer registered is treated as ended, and the progress is
					// reported as 0. handleFinishedTask then rebuilds the buttons only if the
					// local file exists.
					handleFinishedTask(0,mFileBean.getSize());
					if(mFileBean!=null){
						if (mFileBean.getFileType() != 1) {
							if(isCanEdit){
								chooseOpenTxtModeDlg();
							}else{
								chooseOpenType();
							}
						}
					}
					isDownloading = false;
				}
			}
		}
	};

	/**
	 * 任务完成
	 */
	private void handleFinishedTask(long finishSize, long totalSize) {
		// Re-enables bar hiding and hides the progress bar. Only when the file exists does it
		// rebuild the toolbar with the same layout as the complete-local-copy branch of
		// refreshMidUINormal; this test checks existence only, not size.
		enableBarHideState();
		mProgressBar.setVisibility(View.GONE);
		refreshAdapterProgress(finishSize, totalSize);
		File file = new File(mFileBean.getLocalPath());
		if (file.exists()) {
			String leftBtnText = PreviewFileBaseTextString.mOpenStr;
			boolean isPreviewType = fileUtil.isPreviewType(mFileBean.getExtType());
			
			if(isPreviewType){
				leftBtnText = PreviewFileBaseTextString.mOpenStr;
			}
			if(isCanEdit){
				leftBtnText = PreviewFileBaseTextString.mEditStr;
			}
			if (mDiskType == 0) {//我的云盘
				refreshBottomBtn(leftBtnText, PreviewFileBaseTextString.mRestoreStr, "", "");
			}else if(mDiskType != 1 && mDiskType != 3){//圈子文件
                if (mOpenModuleBean != null && mOpenModuleBean.containsKey("my_space") && checkPermissionByCode(mFileBean.getPermissionBeanList(), "file_dump")) {
                    refreshBottomBtn(leftBtnText, PreviewFileBaseTextString.mRestoreStr, PreviewFileBaseTextString.mResaveStr, "");
                } else {
                    refreshBottomBtn(leftBtnText, PreviewFileBaseTextString.mRestoreStr, "", "");
                }
			} else {//共享文件/公告
                if (mOpenModuleBean != null && mOpenModuleBean.containsKey("my_space")) {
                    refreshBottomBtn(leftBtnText, PreviewFileBaseTextString.mRestoreStr, PreviewFileBaseTextString.mResaveStr, "");
                } else {
                    refreshBottomBtn(leftBtnText, PreviewFileBaseTextString.mRestoreStr, "", "");
                }
            }
		}

	}

	private void refreshAdapterProgress(long finishSize, long fileSize) {
		// Download type 2 never moves the progress bar. Sizes are scaled to fit int for ProgressBar.
		if (mDownType != 2) {
			// Example: fileSize 5,000,000,000 gives scale 5,000,000,000 / 2,147,483,647 + 1 = 3,
			// so max is 1,666,666,666. A finish size of 2,500,000,000 becomes 833,333,333. Any
			// size up to Integer.MAX_VALUE gives scale 1.
			long scale = fileSize / Integer.MAX_VALUE + 1;
			mProgressBar.setMax((int) (fileSize / scale));
			mProgressBar.setProgress((int) (finishSize / scale));
		}
	}

	private void chooseOpenType(){
		File file = new File(mFileBean.getLocalPath());
		if (file.exists()) {
			Intent intentOpen = new Intent(Intent.ACTION_VIEW);
			intentOpen.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			String type = fileUtil.getMIMEType(file);
			intentOpen.setDataAndType(Uri.fromFile(file), type);
			try {
				mContext.startActivity(intentOpen);
			} catch (Exception e) {
				Intent intent = new Intent();
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.setAction(android.content.Intent.ACTION_VIEW);
				File f = file;
				Uri uri = Uri.fromFile(f);
				intent.setDataAndType(uri, "*/*");
				mContext.startActivity(intent);
			}
		}
	}
	
	/**
	 * Removes the download task for this file from TaskManager, if one exists, and can rebuild the
	 * idle toolbar. The lookup result is cast to DownloadTask.
	 */
	private void cancelDownTask(boolean refreshFlag) {
		if (mFileBean != null) {
			DownloadTask task = (DownloadTask) mTaskManager.getTaskById(mFileBean.getRemoteId());
			if (task != null) {
				mTaskManager.deleteDownloadTask(task);
			}
			if (refreshFlag) {
				refreshMidUINormal(true);
			}
		}
	}

	/**
	 * 按钮点击回调
	 */
	private View.OnClickListener onClick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Option buttons forward their current text to optionsBtnEvent. The fifth button's
			// text is always the detail command.
			switch (v.getId()) {
			case R.id.act_common_topbar_back_btn:
				finishAct();
				break;
			case R.id.act_options_01_btn:
				String btn01Text = mOptions01Btn.getText().toString();
				optionsBtnEvent(btn01Text);
				break;
			case R.id.act_options_02_btn:
				String btn02Text = mOptions02Btn.getText().toString();
				optionsBtnEvent(btn02Text);
				break;
			case R.id.act_options_03_btn:
				String btn03Text = mOptions03Btn.getText().toString();
				optionsBtnEvent(btn03Text);
				break;
			case R.id.act_options_04_btn:
				String btn04Text = mOptions04Btn.getText().toString();
				optionsBtnEvent(btn04Text);
				break;
			case R.id.act_previewinfo_iv:
				if(mTopBarRl.isShown()){
					mTopBarRl.setVisibility(View.VISIBLE);
					mBottomBarRl.setVisibility(View.VISIBLE);
				}else{
					mTopBarRl.setVisibility(View.VISIBLE);
					mBottomBarRl.setVisibility(View.VISIBLE);
				}
				break;
			case R.id.act_options_05_btn:
				String btn05Text = mOptions05Btn.getText().toString();
				optionsBtnEvent(btn05Text);
				break;	
			// The retry panel resets the counter to 0, which allows a fresh series of up to three
			// link requests.
			case R.id.act_preview_toast_rl:
				mReloadNum = 0;
				mGetPreviewUrlAsyncTask = new GetPreviewUrlAsyncTask();
				mGetPreviewUrlAsyncTask.execute();
				break;	
			}
		}
	};

	/**
	 * 刷新界面handler
	 * */
	private Handler handler = new Handler();

	/**
	 * Plain finish; the pending callbacks and the link task are cleaned up in onDestroy.
	 */
	private void finishAct() {
		this.finish();
	}

	/**
	 * 工具栏延时任务，保持上下工具栏显示
	 */
	private Runnable hideBarTask = new Runnable() {

		// Runs 5000 ms after the last ACTION_UP or toolbar rebuild, and again sets both bars
		// visible.
		@Override
		public void run() {
			mTopBarRl.setVisibility(View.VISIBLE);
			mBottomBarRl.setVisibility(View.VISIBLE);
		}
	};

	/**
	 * 接收活动结果
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Results are handled only for RESULT_OK, and each branch reads its extras from the
		// returned intent.
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK) {
			// 接收选择文件夹返回的数据
			if (requestCode == RESULT_CHOOSEFOLDER) {
				String folderPath = data.getExtras().getString("folderPath");
				CommonUtils.log("i", "folderPath****", folderPath);
				if(folderPath != null && !folderPath.equals("")){
					// The display name is appended with no separator. Example: "/sdcard/docs/"
					// plus "a.txt" gives "/sdcard/docs/a.txt", so the chooser's path must end with
					// one.
					folderPath = folderPath + mFileBean.getDisplayName();
					new RestoreAsyncTask().execute(mFileBean.getLocalPath(), folderPath);
				}
			} else if (requestCode == RESAVE_RESULT) {
				// The chosen server folder id becomes the target of the copy in
				// ResaveDataAsyncTask.
				String parentFolderId = data.getExtras().getString("folderId");
				CommonUtils.log("i", "resave****", parentFolderId);
					new ResaveDataAsyncTask().execute(parentFolderId);
			} else if (requestCode == NEW_DOCUMENT_RESULT) {
				//进入编辑文本界面,然后编辑完成后执行以下代码
				String filePath = data.getExtras().getString("file_path");
				String fileId = data.getExtras().getString("file_id");
				data.getExtras().getString("file_paas_id");
				CommonUtils.log("i", "NEW_DOCUMENT_RESULT****", filePath);
					File file = new File(filePath);
					if (file.exists()) {
						// Example: mFileSrcType 1 uploads with disk type 1, and any other source
						// type uploads with 2.
						int diskType = 1;
						if (mFileSrcType != 1) {
							diskType = 2;
						}
						String parentId = mFileBean.getParentFolderRemoteId();
						FcommonApi fCommonApi = new FcommonApi();
						// A parent id of "-1" is sent as "0" in the upload call.
						if (parentId.equals("-1")) {
							parentId = "0";
						}
						fCommonApi.uploadFile(fileId, file.getName(), parentId, diskType, mCircleId, file.getPath(),"");
						HyCloudToast file_toast = new HyCloudToast();
						file_toast.show("文件已添加到传输管理");
				}
			}
		}
	}

	/**
	 * Copies the local file to the chosen external-storage path on a background thread, then shows
	 * the export toast.
	 */
	private class RestoreAsyncTask extends AsyncTask<String, String, String> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... params) {
			String fromFile = params[0];
			String toFile = params[1];
			CommonUtils.log("i", "fromFile****", fromFile);
			CommonUtils.log("i", "toFile****", toFile);

			// The copy runs in doInBackground so that file I/O stays off the UI thread.
			String result = mCommonUtils.resaveFile2Sdcard(fromFile, toFile);
			return result;
		}

		protected void onPostExecute(String result) {
			if (mContext != null) {
				Toast.makeText(mContext, "成功导出到SD卡", Toast.LENGTH_SHORT).show();
			}
			super.onPostExecute(result);
		}
	}

	/**
	 * 转存空间数据异步线程
	 */
	private class ResaveDataAsyncTask extends AsyncTask<String, String, String> {
		/**
		 * Copies the server file into the chosen space folder. A waiting dialog stays open from
		 * onPreExecute until onPostExecute.
		 */
		WaitingDialog dlg = null;
		String parentFolderId = "";
		FcommonApi fcommonApi = new FcommonApi();

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			dlg = new WaitingDialog(mContext, "正在加载");
			dlg.showDlg();
		}

		@Override
		protected String doInBackground(String... params) {
			parentFolderId = params[0];
			String ret = "";
			if (mFileBean != null) {
				// The category is chosen in order: the form flag wins first, then disk type 1
				// (share) and 3 (announce); every other case is a circle file. With no mFileBean
				// the result stays "".
				if (isFormFlag) {
					ret = fcommonApi.copyFs("form_file", mFileBean.getRemoteId(), parentFolderId);
				} else if (mDiskType == 1) {
					ret = fcommonApi.copyFs("share_file", mFileBean.getRemoteId(), parentFolderId);
				} else if (mDiskType == 3) {
					ret = fcommonApi.copyFs("announce_file", mFileBean.getRemoteId(), parentFolderId);
				} else {
					ret = fcommonApi.copyFs("circle_file", mFileBean.getRemoteId(), parentFolderId);
				}
			}
			return ret;
		}

		protected void onPostExecute(String result) {
			dlg.closeDlg();
			// Only the exact string "success" counts as success. Any other result, including "",
			// is passed with the HTTP response code to TabMainActivity's handler.
			if (result.equals("success")) {
				Toast.makeText(mContext, "转存成功", Toast.LENGTH_SHORT).show();
			} else {
				TabMainActivity.mInstance.handleResultInfo(mContext, result, fcommonApi.getResponseCode());
			}
			super.onPostExecute(result);
		}
	}

	/**
	 * 判断是否有该权限
	 * */
	private boolean checkPermissionByCode(List<PermissionBean> beans, String code) {
		// A null or empty list yields false. For "file_download" a file_prev entry also matches;
		// every other code needs an exact match. Null entries are skipped.
		boolean flag = false;
		if (beans != null && beans.size() > 0) {
			for (int i = 0; i < beans.size(); i++) {
				PermissionBean bean = beans.get(i);
				if (code.equals("file_download")) {
					if (bean != null && (bean.getCode().equals(code) || bean.getCode().equals("file_prev"))) {
						return true;
					}
				} else {
					if (bean != null && (bean.getCode().equals(code))) {
						return true;
					}
				}
			}
		}
		return flag;
	}
	/**
	 * 判断是否有该权限
	 * */
	private boolean checkPreviewPermissionByCode(List<PermissionBean> beans, String code) {
		// Same scan as checkPermissionByCode but always an exact match, so asking for
		// file_download here does not accept file_prev.
		boolean flag = false;
		if (beans != null && beans.size() > 0) {
			for (int i = 0; i < beans.size(); i++) {
				PermissionBean bean = beans.get(i);
				if (bean != null && (bean.getCode().equals(code))) {
					return true;
				}
			}
		}
		return flag;
	}
	/**
	 * 判断该文件是否可以编辑，目前只针对txt文件
	 * */
	private boolean checkIsCanEdit() {
		// Editing requires a "txt" extension (case-insensitive) and a size of at most 1,048,576
		// bytes (1 MiB). On disk type 0 that is enough; otherwise the file also needs the
		// file_rename code. Example: "NOTE.TXT" at 2,000,000 bytes returns false.
		boolean isEdit = false;
		if (mFileBean != null && mFileBean.getExtType().equalsIgnoreCase("txt")) {
			if(mFileBean.getSize() <= 1048576L){
				if (mDiskType == 0) {
					isEdit = true;
				}else{
					// Any exception while reading the permission codes leaves isEdit false.
					try{
						List<PermissionBean> beans = mFileBean.getPermissionBeanList();
						if (beans != null && beans.size() > 0) {
							for (int i = 0; i < beans.size(); i++) {
								PermissionBean bean = beans.get(i);
								if (bean != null && (bean.getCode().equals("file_rename"))) {
									isEdit = true;
									break;
								}
							}
						}
					}catch(Exception e){
						
					}
				}
			}
		}
		return isEdit;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back hides the loading overlay and cancels the link task before finishing. Setting
		// mReloadNum to 10 makes requestUrlTask's "< 3" check skip any retry that is already
		// queued. All other keys fall through to the default handling.
		boolean onKeyDown = true;
		if (keyCode == KeyEvent.KEYCODE_BACK) {// 拦截返回键，取消请求并关闭界面
			mLoadingRl.setVisibility(View.GONE);
			if(mGetPreviewUrlAsyncTask != null){
				mGetPreviewUrlAsyncTask.cancel(true);
			}
			mReloadNum = 10;
			finishAct();
		} else {
			onKeyDown = super.onKeyDown(keyCode, event);
		}
		return onKeyDown;
	}

	/**
	 * 显示选择打开文本模式的对话框
	 * */
	private void chooseOpenTxtModeDlg(){
		// Two-option popup centred over the preview frame: the top option opens the file in an
		// external viewer, and the bottom option opens the text editor. Both dismiss the popup.
		CustomPopDialog menuWindow = new CustomPopDialog(this);			
		View view = findViewById(R.id.act_preview_web_frame_rl);
		menuWindow.setOptionInfo("", "查看模式", "使用外部应用打开查看", "编辑模式", "查看并编辑文本内容");
		menuWindow.getTopOptionLL().setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				chooseOpenType();
				menuWindow.dismiss();
			}
		});
		menuWindow.getBottomOptionLL().setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				skip2EditTxtAct();
				menuWindow.dismiss();
			}
		});
		//显示窗口
		menuWindow.showAtLocation(view, Gravity.CENTER, 0, 0); //设置layout在PopupWindow中显示的位置
	}
	
	/**
	 * 获取文件预览外链信息的异步线程
	 */
	private class GetPreviewUrlAsyncTask extends AsyncTask<String, String, String>{
		/**
		 * The PreviewApi instance is created in onPreExecute so that onPostExecute reads the URL
		 * and response code from the same request.
		 */
		PreviewApi previewApi = null;
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			previewApi = new PreviewApi();
			mLoadingRl.setVisibility(View.VISIBLE);
		}
		@Override
		protected String doInBackground(String... arg0) {
            String ret = "";
			// A task cancelled before it runs sets the counter to 10 so that no retry follows, and
			// it returns "".
			if(isCancelled()){
				mReloadNum = 10;
			}else{
				ret = previewApi.previewUrlGet( mFileId, mFileSrcType, 0, mExtraId);
			}
			return ret;
		}
		@Override
		protected void onPostExecute(String result) {
			// Only the exact string "success" loads the URL. Rotation, locked to portrait in
			// onCreate, is released only once a preview is actually loading.
			if(result.equals("success")){
				mPreviewUrl = previewApi.getPreviewUrl();
				webView.loadUrl(mPreviewUrl);
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);//解除禁止旋转
				mToastRl.setVisibility(View.GONE);
				CommonUtils.log("i", "GetPreviewUrlAsyncTask===>", "GetNewAppAsyncTask successed" + mPreviewUrl);
			}else{
				// An HTTP 201 reply is retried after 1 s. Example: the first 201 sets the counter
				// to 1 and the second to 2, and both retry; the third sets 3 and shows the retry
				// panel instead.
				if(previewApi.getResponseCode() == HttpURLConnection.HTTP_CREATED){//重新获取外链
					mReloadNum++;
					mGetPreviewUrlAsyncTask = null;
					if(mReloadNum>=3){
						mLoadingRl.setVisibility(View.GONE);
						mToastRl.setVisibility(View.VISIBLE);
						Toast.makeText(PreviewFileWebViewActivity.this.mContext,result, Toast.LENGTH_SHORT).show();
					}else{
						//延时发送请求
						requestHandler.postDelayed(requestUrlTask, 1000);
					}
				}else{
					// Any other failure shows the retry panel at once, and the result string is
					// shown in the toast.
					mLoadingRl.setVisibility(View.GONE);
					mToastRl.setVisibility(View.VISIBLE);
					Toast.makeText(PreviewFileWebViewActivity.this.mContext,result, Toast.LENGTH_SHORT).show();
				}
				CommonUtils.log("i", "GetPreviewUrlAsyncTask===>", "GetNewAppAsyncTask failed");
			}
			super.onPostExecute(result);
		}
		
	}
	
	/**
	 * 获取预览链接的handler
	 */
	private Handler requestHandler = new Handler();
	
	/**
	 * 请求回调接口
	 */
	private Runnable requestUrlTask = new Runnable() {
		
		@Override
		public void run() {
			// Checking the counter again here lets the back key, which sets it to 10, stop a retry
			// that was already posted.
			if(mReloadNum < 3){
				mGetPreviewUrlAsyncTask = new GetPreviewUrlAsyncTask();
				mGetPreviewUrlAsyncTask.execute();
			}
		}
	};
	
	
	/**
	 * 网页视图客户端
	 */
	public class MyWebViewClient extends WebViewClient {
	     public boolean shouldOverviewUrlLoading(WebView view, String  url) {
	    	 CommonUtils.log("i", "===================>1", url+"");
	    	 if(!url.contains("video.ts")){
	            view.loadUrl(url);
	    	 }
	            return true;
	        }
	     /**
	      * The loading overlay is hidden as soon as the page starts, without waiting for it to
	      * finish.
	      */
	     @Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
	    	 mLoadingRl.setVisibility(View.GONE);
			 super.onPageStarted(view, url, favicon);
		}
	    
	     @Override
	     public void onPageFinished(WebView view, String url) {
	    	 CommonUtils.log("i", "===================>2", url+"");
	    	 // URLs containing "video.ts" are also handed to an external ACTION_VIEW handler.
	    	 if(url.contains("video.ts")){
	        	Uri uri = Uri.parse(url);
		        Intent intent = new Intent(Intent.ACTION_VIEW,uri);
		        startActivity(intent);
	    	 }
	    	 mLoadingRl.setVisibility(View.GONE);
	     } 
	}

	@Override
	protected void onDestroy() {
		// Removing every posted runnable stops refreshTask, hideBarTask and requestUrlTask from
		// touching views after destroy. Cancelling the link task has the same purpose.
		handler.removeCallbacks(refreshTask);
		handler.removeCallbacks(hideBarTask);
		requestHandler.removeCallbacks(requestUrlTask);
		if (mGetPreviewUrlAsyncTask != null) {
			mGetPreviewUrlAsyncTask.cancel(true);
		}
		// The static reference is cleared only if it still points at this activity, so a newer
		// instance that replaced it keeps its own reference.
		if (mInstance == this) {
			mInstance = null;
		}
		super.onDestroy();
		System.gc();
	}


}
