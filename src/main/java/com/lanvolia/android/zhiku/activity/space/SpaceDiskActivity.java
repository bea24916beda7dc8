/*
 * Shows one circle's shared file space as a folder list, and lets the user open, upload, rename,
 * delete, cut and paste, re-save, and mark folders as shortcuts. Each folder load goes through
 * GetSpaceFileListAsyncTask. It fills mData4Show, the list the adapter draws, and mData4Cache,
 * which holds beans from every visited folder. It also records the folder's permissions and pushes
 * the folder id and title onto SEPARATOR-joined breadcrumb strings. Going back pops those
 * breadcrumbs and rebuilds the rows from the cache without a network call. Row actions, dialogs
 * and picker results start AsyncTasks whose onPostExecute methods update the shared lists and then
 * redraw.
 */
package com.lanvolia.android.zhiku.activity.space;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.MediaStore.MediaColumns;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvolia.android.zhiku.ConstData;
import com.lanvolia.android.zhiku.AppContextData;
import com.lanvolia.android.zhiku.R;
import com.lanvolia.android.zhiku.activity.BaseActivity;
import com.lanvolia.android.zhiku.activity.TabMainActivity;
import com.lanvolia.android.zhiku.activity.common.ChooseSdcardFileCommonActivity;
import com.lanvolia.android.zhiku.activity.imgpreview.PictureViewActivity;
import com.lanvolia.android.zhiku.activity.index.TabMainInfoActivity;
import com.lanvolia.android.zhiku.activity.more.LockScreenCheckActivity;
import com.lanvolia.android.zhiku.activity.photoalbum.PhotoAlbumActivity;
import com.lanvolia.android.zhiku.activity.previewfile.PreviewFileActivity;
import com.lanvolia.android.zhiku.activity.previewfile.PreviewFileWebViewActivity;
import com.lanvolia.android.zhiku.activity.search.SearchFilesActivity;
import com.lanvolia.android.zhiku.api.CircleApi;
import com.lanvolia.android.zhiku.api.FcommonApi;
import com.lanvolia.android.zhiku.api.PreviewApi;
import com.lanvolia.android.zhiku.dialog.HyCloudToast;
import com.lanvolia.android.zhiku.dialog.HyWarningDialog;
import com.lanvolia.android.zhiku.dialog.WaitingDialog;
import com.lanvolia.android.zhiku.json.FcommonJson;
import com.lanvolia.android.zhiku.model.BaseMyBoxBean;
import com.lanvolia.android.zhiku.model.CompanyBean;
import com.lanvolia.android.zhiku.model.ConfigBean;
import com.lanvolia.android.zhiku.model.FileBean;
import com.lanvolia.android.zhiku.model.FolderBean;
import com.lanvolia.android.zhiku.model.OpenModuleBean;
import com.lanvolia.android.zhiku.model.PermissionBean;
import com.lanvolia.android.zhiku.model.PhotoBean;
import com.lanvolia.android.zhiku.model.UserBean;
import com.lanvolia.android.zhiku.service.ListenNetState;
import com.lanvolia.android.zhiku.service.ZhiKuService;
import com.lanvolia.android.zhiku.threads.DownLoadThumbnailTask;
import com.lanvolia.android.zhiku.transmitter.BaseTask;
import com.lanvolia.android.zhiku.transmitter.TaskManager;
import com.lanvolia.android.zhiku.transmitter.UploadTask;
import com.lanvolia.android.zhiku.utils.CommonUtils;
import com.lanvolia.android.zhiku.utils.DateUtil;
import com.lanvolia.android.zhiku.utils.FileUtil;
import com.lanvolia.android.zhiku.utils.FolderUtil;
import com.lanvolia.android.zhiku.utils.UserUtil;
import com.lanvolia.android.zhiku.view.XListView;
import com.lanvolia.android.zhiku.view.XListView.IXListViewListener;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SpaceDiskActivity extends BaseActivity implements IXListViewListener {
	/**
	 * Joins the segments of the id and title breadcrumbs. String.split reads it as a regex, but it
	 * has no special characters, so "0------A------B" splits into 0, A and B.
	 */
	private static final String SEPARATOR = "------";

	/**
	 * 当前Activity上下文
	 */
	private Context mContext;
	/**
	 * Set to the newest instance in onCreate so other code can reach this activity statically.
	 */
	public static SpaceDiskActivity mInstance = null;
	private AppContextData mAppContextData;

	public static String REFRESH_BOX_LIST = "Refresh_box_list";
	private final String TAG = "onRestoreInstanceState";
	/**
	 * Layout Data Begin
	 */
	private RadioButton mBottom01Btn;
	private RadioButton mBottom02Btn;
	private RadioButton mBottom03Btn;
	private RadioButton mBottom04Btn;
	private Button mTopSearchBtn;
	private Button mTopMoreBtn;
	private TextView mTitleTv;
	private Button mTopBackBtn;
	private Button mTopAddBtn;
	private Button mPasteBtn;
	private Button mCancelPasteBtn;
	private LinearLayout mPasteLL;
	private View mDividerView;

	private ImageView mTweetToastIv;
	private ImageView mIndexToastIv;
	
	
	/**
	 * 统一空数据显示项
	 */
	private RelativeLayout mEmptyContentLL;
	private TextView mEmptyContentTv;
	private UserBean mUserBean;
	private CompanyBean mCompany;
	/**
	 * Modules enabled for the user's company, keyed by code. It is null when the company is null,
	 * and the restore buttons then stay hidden because they need the my_space key.
	 */
	private Map<String, OpenModuleBean> mOpenModuleBean;
	/**
	 * Layout Data End
	 */
	/**
	 * 返回结果类型
	 */
	private final int IMAGE_RESULT = 1;
	/**
	 * IMAGE_RESULT serves both the album picker and the camera confirmation screen, because the
	 * CAMERA_RESULT branch forwards the photo to PictureViewActivity under IMAGE_RESULT.
	 */
	private final int CAMERA_RESULT = 2;
	private final int VIDEO_RESULT = 3;
	private final int RESAVE_RESULT = 4;
	private final int SDCARD_RESULT = 104;
	private final int NEW_DOCUMENT_RESULT = 105;
	/**
	 * 更多菜单数据
	 */
	private String[] mOptionNames = null;
	/**
	 * 当前的父目录ID
	 */
	private String mCurrentParentId = "0";
	/**
	 * Folder the activity was started in, taken from the mCurrentParentId extra, or "-1" when that
	 * extra is absent. back2LastDir finishes the activity when it reaches this folder.
	 */
	private String mCurrentParentIdBundle = "0";
	/**
	 * Breadcrumb of folder ids starting at "0", joined by SEPARATOR. GetSpaceFileListAsyncTask and
	 * CreateFolderTask append to it, generateCurrentParentId pops it, and PasteTask reads it to
	 * refuse pasting a folder into itself or a descendant.
	 */
	private String mCurrentParentIdStr = "0";
	/**
	 * Title breadcrumb kept in step with the id breadcrumb. It starts empty, so opening folder A
	 * makes it "------A", and generateTitleName later pops it back to the circle title.
	 */
	private String mCurrentParentTitle = "";
	private String mCircleTitleBundle = "";
	private String mCircleIdBundle = "";
	/**
	 * Read from the intent in initData with a default of 0 when the extra is missing; the shown
	 * code only logs it.
	 */
	private int mCircleGrade = -1;

	/**
	 * Menu labels. onLongClick maps the picked item back to an action by comparing it with these
	 * same strings, so a label change applies to both the menu and the dispatch.
	 */
	protected String mSetAuth = "设置权限";
	protected String mDelFile = "删除";
	protected String mCut = "剪切";
	protected String mSetShortcut = "设置为常用文件夹";
	protected String mDelShortcut = "取消设置常用文件夹";

	/**
	 * Item cut by cutItemObj and waiting to be pasted. The floating paste bar mPasteLL is shown
	 * with it; a successful paste or the cancel button clears it.
	 */
	private BaseMyBoxBean mPasteObjBean = null;
	private XListView mBoxDataLv;
	private CircleApi mCircleApi = new CircleApi();
	private SpaceDiskAdapter mMainMyBoxAdapter = null;
	/**
	 * Rows of the open folder, folders before files. The adapter receives this same list object in
	 * onCreate, so edits appear after notifyDataSetChanged.
	 */
	private List<BaseMyBoxBean> mData4Show = new ArrayList<BaseMyBoxBean>();
	/**
	 * Beans from every folder visited so far, told apart by remote id plus parent id. Back
	 * navigation refilters this list, and clearCacheData replaces entries with null, so every
	 * reader skips nulls.
	 */
	private List<BaseMyBoxBean> mData4Cache = new ArrayList<BaseMyBoxBean>();

	/**
	 * Item chosen for re-saving while ResaveSpaceDataActivity picks a target folder.
	 * ResaveDataAsyncTask reads it and then sets it back to null.
	 */
	private BaseMyBoxBean mResaveBoxObj = null;
	private PhotoRefreshRecevier mPhotoRefreshRecevier = null;
	private ThumbnailRefreshRecevier mThumbnailRefreshRecevier = null;
	/**
	 * Owner name of the first row of the last full load; CreateFolderTask stamps it on new
	 * folders.
	 */
	private String mCreateUserName = "";
	private FinishUploadReceiver mFinishUploadReceiver;

	private TaskManager mTaskManager = null;
	private List<PermissionBean> mParentPermissionBeanList = null;
	/**
	 * Permission list per folder id from the last load of that folder, with the root stored under
	 * "0". back2LastDir restores mParentPermissionBeanList from here instead of fetching it again.
	 */
	private Map<String, List<PermissionBean>> mPermissionHm = new HashMap<String, List<PermissionBean>>();
	/**
	 * 最近操作的RemoteId
	 */
	public String mLastPosRemoteId = "-1";
	/**
	 * Per folder id, true when the last load returned more than 10 items: 12 items stores true, 10
	 * stores false.
	 */
	private Map<String, Boolean> mPageLoadHm = new HashMap<String, Boolean>();
	/**
	 * True while a GetSpaceFileListAsyncTask runs. The broadcast-driven reloads are skipped while
	 * it is set, so a burst of broadcasts does not start overlapping loads.
	 */
	private boolean isLoading = false;

	/**
	 * Shared waiting dialog. Callers create and show it before starting a folder load, and
	 * GetSpaceFileListAsyncTask closes whichever instance the field holds when it finishes.
	 */
	WaitingDialog dlg = null;
	FileUtil fileUtil = new FileUtil();
	private FileBean mFileTmpBean = null;
	/**
	 * 摄像头图片路径
	 */
	private static String mCameraPicPath = "";

	/**
	 * The order of steps matters. initData sets the starting folder and title before setViews
	 * shows the title, and the receivers exist before the first load. The adapter is bound to
	 * mData4Show before GetSpaceFileListAsyncTask fills it. The first load passes refreshType 0
	 * and an empty title, so no title is pushed onto the breadcrumb.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.act_space_disk);
		mContext = this;
		mInstance = this;
		mAppContextData = AppContextData.getInstance();
		mTaskManager = mAppContextData.getTaskManagerInstance();
		mUserBean = AppContextData.getInstance().getUserBeanInstance();
		// A null company leaves mOpenModuleBean null, which optionLLShow checks before looking up
		// my_space.
		mCompany =mUserBean.getCompanyBean();
		if(mCompany!=null){
			mOpenModuleBean = mCompany.getOpenModuleHm();
		}
		initData();
		findViews();
		setViews();
		registerBroadcastEvent();

		mMainMyBoxAdapter = new SpaceDiskAdapter(mContext, this ,mData4Show);
		mBoxDataLv.setAdapter(mMainMyBoxAdapter);
		mBoxDataLv.setOnScrollListener(onScrollEvent);
		//初始化加载数据（主页首次加载）
		dlg = new WaitingDialog(mContext, "正在加载");
		dlg.showDlg();
		new GetSpaceFileListAsyncTask().execute("0", mCurrentParentId, "");
	}

	

	/**
	 * Reads the circle id, circle title and starting folder from the launching intent. A missing
	 * folder id becomes "-1", which this class treats as the root alongside "0".
	 */
	private void initData() {
		Intent intent = this.getIntent();
		mCircleTitleBundle = intent.getStringExtra("mCircleTitleBundle");
		mCircleIdBundle = intent.getStringExtra("mCircleIdBundle");
		mCurrentParentIdBundle = intent.getStringExtra("mCurrentParentId");
		mCircleGrade = intent.getIntExtra("mCircleGrade", 0);
		CommonUtils.log("i", "space disk==>bundle", "mCircleGrade="
				+ mCircleGrade);
		if (mCurrentParentIdBundle == null) {
			mCurrentParentIdBundle = "-1";
		}
		mCurrentParentId = mCurrentParentIdBundle;
	}

	/**
	 * Each receiver is registered once, guarded by its null field, and onDestroy unregisters the
	 * same non-null fields. TASK_FINISH reloads the folder, while the photo and thumbnail
	 * broadcasts only redraw rows.
	 */
	private void registerBroadcastEvent() {
		if (mFinishUploadReceiver == null) {
			mFinishUploadReceiver = new FinishUploadReceiver();
			IntentFilter filter = new IntentFilter("TASK_FINISH");
			this.registerReceiver(mFinishUploadReceiver, filter);
		}
		if (mPhotoRefreshRecevier == null) {
			IntentFilter filter = new IntentFilter("PHOTO_REFURBISH_VIEW");
			mPhotoRefreshRecevier = new PhotoRefreshRecevier();
			mContext.registerReceiver(mPhotoRefreshRecevier, filter);
		}
		if (mThumbnailRefreshRecevier == null) {
			IntentFilter filter = new IntentFilter("THUMBNAIL_FINISH");
			mThumbnailRefreshRecevier = new ThumbnailRefreshRecevier();
			mContext.registerReceiver(mThumbnailRefreshRecevier, filter);
		}
	}

	/**
	 * Collapses the option buttons of any expanded row by resetting mLastPosRemoteId to "-1" and
	 * the adapter's current position, then redraws. Every button handler in optionLLShow repeats
	 * these steps first.
	 */
	private void refreshOptionView() {
		mLastPosRemoteId = "-1";
		if (mMainMyBoxAdapter != null) {
			mMainMyBoxAdapter.initCurrentPosition();
			mMainMyBoxAdapter.notifyDataSetChanged();
		}
	}

	/*
	 * 操作按钮
	 */
	public void optionLLShow(View v, final BaseMyBoxBean bean, final int pos) {
		// Shows and wires the option buttons on row view v for bean, each gated by a permission
		// code from the bean's own list. optionsNum counts the buttons shown so far. For files,
		// when edit, restore and rename are all shown (3), delete and cut move into one more
		// button that opens a dialog. Example: a 2 KB txt file with file_rename and file_dump, in
		// a company with my_space, shows edit, restore, rename and more. When no button is shown,
		// a placeholder button only collapses the row.
		Button btn;
		int optionsNum = 0;
		if ("file".equals(bean.getType())) {
			// Edit is offered only for txt files of at most 1 MB that carry file_rename, as
			// decided by checkIsCanEdit.
			if(checkIsCanEdit(bean)){
				btn = (Button) v.findViewById(R.id.act_mybox_list_item_option_open_btn);
				btn.setVisibility(View.VISIBLE);
				btn.setText("编辑");
				btn.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						mLastPosRemoteId = "-1";
						if (mMainMyBoxAdapter != null) {
							mMainMyBoxAdapter.initCurrentPosition();
							mMainMyBoxAdapter.notifyDataSetChanged();
						}
						FileBean file = (FileBean)bean;
						Intent intent = new Intent(mContext, NewDocumentActivity.class);
						intent.putExtra("file_id", file.getRemoteId());
						intent.putExtra("file_path", file.getLocalPath());
						intent.putExtra("file_name", file.getName());
						intent.putExtra("file_ext", file.getExtType());
						intent.putExtra("file_paas_id", file.getPaasId());
						intent.putExtra("file_size", file.getSize());
						intent.putExtra("parent_id", mCurrentParentId);	
						intent.putExtra("disk_type", 2);
						intent.putExtra("circle_id", mCircleIdBundle);
						// NEW_DOCUMENT_RESULT brings back the edited file's path, which
						// onActivityResult uploads under this file's id.
						startActivityForResult(intent,NEW_DOCUMENT_RESULT);
					}
				});
				optionsNum++;
			}
			
			// Re-saving needs both the item's dump permission and the company's my_space module.
			// The chosen bean waits in mResaveBoxObj until RESAVE_RESULT returns.
			if (checkPermissionByCode(bean.getPermissionBeanList(), "file_dump")&&(mOpenModuleBean!=null&&mOpenModuleBean.containsKey("my_space"))) {
				btn = (Button) v
						.findViewById(R.id.act_mybox_list_item_option_restore_btn);
				btn.setVisibility(View.VISIBLE);
				btn.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						mLastPosRemoteId = "-1";
						if (mMainMyBoxAdapter != null) {
							mMainMyBoxAdapter.initCurrentPosition();
							mMainMyBoxAdapter.notifyDataSetChanged();
						}
						mResaveBoxObj = bean;
						Intent intent = new Intent(mContext,
								ResaveSpaceDataActivity.class);
						startActivityForResult(intent, RESAVE_RESULT);
					}
				});
				optionsNum++;
			}
			if (checkPermissionByCode(bean.getPermissionBeanList(), "file_rename")) {
				btn = (Button) v
						.findViewById(R.id.act_mybox_list_item_option_rename_btn);
				btn.setVisibility(View.VISIBLE);
				btn.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						mLastPosRemoteId = "-1";
						if (mMainMyBoxAdapter != null) {
							mMainMyBoxAdapter.initCurrentPosition();
							mMainMyBoxAdapter.notifyDataSetChanged();
						}
						reNameDlg(bean);
					}
				});
				optionsNum++;
			}
			
			if(optionsNum ==3){
				if (checkPermissionByCode(bean.getPermissionBeanList(), "file_del")||checkPermissionByCode(bean.getPermissionBeanList(), "file_move")) {
					btn = (Button) v.findViewById(R.id.act_mybox_list_item_option_more_btn);
					btn.setVisibility(View.VISIBLE);
					btn.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							mLastPosRemoteId = "-1";
							if (mMainMyBoxAdapter != null) {
								mMainMyBoxAdapter.initCurrentPosition();
								mMainMyBoxAdapter.notifyDataSetChanged();
							}
							String[] strArray = null;
							// The more dialog lists cut only for files that also pass
							// checkIsCanEdit; other files get delete alone.
							if(checkIsCanEdit(bean)){
								strArray = new String[] { mDelFile, mCut};
							}else{
								strArray = new String[] { mDelFile};
							}
							onLongClick(strArray, bean, pos);
						}
					});
				}
			}else{
				if (checkPermissionByCode(bean.getPermissionBeanList(), "file_del")) {
					btn = (Button) v
							.findViewById(R.id.act_mybox_list_item_option_del_btn);
					btn.setVisibility(View.VISIBLE);
					btn.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							mLastPosRemoteId = "-1";
							// Deleting the item that is currently cut also hides the paste bar.
							if (mPasteObjBean != null
									&& mPasteObjBean.getRemoteId().equals(
											bean.getRemoteId())) {
								mPasteLL.setVisibility(View.GONE);
							}
							if (mMainMyBoxAdapter != null) {
								mMainMyBoxAdapter.initCurrentPosition();
								mMainMyBoxAdapter.notifyDataSetChanged();
							}
							// Deletion is refused while any upload task names this item's id as
							// its parent folder, as checked by hasUploadTask.
							if (hasUploadTask(bean.getRemoteId())) {
								Toast.makeText(mContext, "该文件夹下有正在上传的任务，无法删除", 0)
										.show();
							} else {
								delItemObjDlg(bean);
							}
						}
					});
					optionsNum++;
				}
				if (checkPermissionByCode(bean.getPermissionBeanList(), "file_move")) {
					btn = (Button) v.findViewById(R.id.act_mybox_list_item_option_cut_btn);
					btn.setVisibility(View.VISIBLE);
					btn.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							mLastPosRemoteId = "-1";
							if (mMainMyBoxAdapter != null) {
								mMainMyBoxAdapter.initCurrentPosition();
								mMainMyBoxAdapter.notifyDataSetChanged();
							}
							cutItemObj(bean);
						}
					});
					optionsNum++;
				}
			}
		} else {
			// Folders offer restore and rename first, then delete. When restore, rename and delete
			// are all shown, cut and the shortcut toggle move into a more dialog; otherwise they
			// get their own buttons.
			if (checkPermissionByCode(bean.getPermissionBeanList(), "folder_dump") &&(mOpenModuleBean!=null&&mOpenModuleBean.containsKey("my_space"))) {
				btn = (Button) v
						.findViewById(R.id.act_mybox_list_item_option_restore_btn);
				btn.setVisibility(View.VISIBLE);
				btn.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						mLastPosRemoteId = "-1";
						if (mMainMyBoxAdapter != null) {
							mMainMyBoxAdapter.initCurrentPosition();
							mMainMyBoxAdapter.notifyDataSetChanged();
						}
						mResaveBoxObj = bean;
						Intent intent = new Intent(mContext,
								ResaveSpaceDataActivity.class);
						startActivityForResult(intent, RESAVE_RESULT);
					}
				});
				optionsNum++;
			}
			if (checkPermissionByCode(bean.getPermissionBeanList(), "folder_rename")) {
				btn = (Button) v.findViewById(R.id.act_mybox_list_item_option_rename_btn);
				btn.setVisibility(View.VISIBLE);
				btn.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						mLastPosRemoteId = "-1";
						if (mMainMyBoxAdapter != null) {
							mMainMyBoxAdapter.initCurrentPosition();
							mMainMyBoxAdapter.notifyDataSetChanged();
						}
						reNameDlg(bean);
					}
				});
				optionsNum++;
			}
			
			if(optionsNum ==3){
				if (checkPermissionByCode(bean.getPermissionBeanList(), "folder_del")||checkPermissionByCode(bean.getPermissionBeanList(), "folder_move")) {
					btn = (Button) v.findViewById(R.id.act_mybox_list_item_option_more_btn);
					btn.setVisibility(View.VISIBLE);
					btn.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							mLastPosRemoteId = "-1";
							if (mMainMyBoxAdapter != null) {
								mMainMyBoxAdapter.initCurrentPosition();
								mMainMyBoxAdapter.notifyDataSetChanged();
							}
							String[] strArray = null;
							if(AppContextData.getInstance().getShortcutIdsTempInstance().containsKey(bean.getRemoteId())){
								strArray = new String[] { mDelFile, mCut, mDelShortcut };
							}else{
								strArray = new String[] { mDelFile, mCut, mSetShortcut };
							}
							onLongClick(strArray, bean, pos);
						}
					});
				}
			}else{
				if (checkPermissionByCode(bean.getPermissionBeanList(), "folder_del")) {
					btn = (Button) v.findViewById(R.id.act_mybox_list_item_option_del_btn);
					btn.setVisibility(View.VISIBLE);
					btn.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							mLastPosRemoteId = "-1";
							if (mPasteObjBean != null && mPasteObjBean.getRemoteId().equals(bean.getRemoteId())) {
								mPasteLL.setVisibility(View.GONE);
							}
							if (mMainMyBoxAdapter != null) {
								mMainMyBoxAdapter.initCurrentPosition();
								mMainMyBoxAdapter.notifyDataSetChanged();
							}
							if (hasUploadTask(bean.getRemoteId())) {
								Toast.makeText(mContext, "该文件夹下有正在上传的任务，无法删除", 0)
										.show();
							} else {
								delItemObjDlg(bean);
							}
						}
					});
					optionsNum++;
				}
				
				// Reached with restore, rename and delete all shown. The dialog offers cut plus
				// either set or remove shortcut, chosen by whether the folder id is in the
				// shortcut id map.
				if (optionsNum==3) {
					btn = (Button) v.findViewById(R.id.act_mybox_list_item_option_more_btn);
					btn.setVisibility(View.VISIBLE);
					btn.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							mLastPosRemoteId = "-1";
							if (mMainMyBoxAdapter != null) {
								mMainMyBoxAdapter.initCurrentPosition();
								mMainMyBoxAdapter.notifyDataSetChanged();
							}
							String[] strArray = null;
							if(AppContextData.getInstance().getShortcutIdsTempInstance().containsKey(bean.getRemoteId())){
								strArray = new String[] { mCut,mDelShortcut };
							}else{
								strArray = new String[] { mCut,mSetShortcut };
							}
							onLongClick(strArray, bean, pos);
						}
					});
				}else{
					if (checkPermissionByCode(bean.getPermissionBeanList(), "folder_move")) {
						btn = (Button) v.findViewById(R.id.act_mybox_list_item_option_cut_btn);
						btn.setVisibility(View.VISIBLE);
						btn.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								mLastPosRemoteId = "-1";
								if (mMainMyBoxAdapter != null) {
									mMainMyBoxAdapter.initCurrentPosition();
									mMainMyBoxAdapter.notifyDataSetChanged();
								}
								cutItemObj(bean);
							}
						});
						optionsNum++;
					}
					// Exactly one of the two shortcut buttons appears: remove when the folder id
					// is already in the temporary shortcut map, set otherwise. ShortcutHandleTask
					// takes "1" to remove and "0" to add.
					if (AppContextData.getInstance().getShortcutIdsTempInstance().containsKey(bean.getRemoteId())) {
						btn = (Button) v.findViewById(R.id.act_mybox_list_item_option_shortcut_del_btn);
						btn.setVisibility(View.VISIBLE);
						btn.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								mLastPosRemoteId = "-1";
								if (mMainMyBoxAdapter != null) {
									mMainMyBoxAdapter.initCurrentPosition();
									mMainMyBoxAdapter.notifyDataSetChanged();
								}
								new ShortcutHandleTask().execute(bean.getRemoteId(),"1",pos+"");
							}
						});
						optionsNum++;
					} else {
						btn = (Button) v.findViewById(R.id.act_mybox_list_item_option_shortcut_set_btn);
						btn.setVisibility(View.VISIBLE);
						btn.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								mLastPosRemoteId = "-1";
								if (mMainMyBoxAdapter != null) {
									mMainMyBoxAdapter.initCurrentPosition();
									mMainMyBoxAdapter.notifyDataSetChanged();
								}
								new ShortcutHandleTask().execute(bean.getRemoteId(),"0",pos+"");
							}
						});
						optionsNum++;
					}
				}
			}
		}
		// A placeholder button appears when no action was permitted, so the expanded row still has
		// a way to collapse.
		if (optionsNum == 0) {
			btn = (Button) v.findViewById(R.id.act_mybox_list_item_option_non_btn);
			btn.setVisibility(View.VISIBLE);
			btn.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					mLastPosRemoteId = "-1";
					if (mMainMyBoxAdapter != null) {
						mMainMyBoxAdapter.initCurrentPosition();
						mMainMyBoxAdapter.notifyDataSetChanged();
					}
				}
			});
		}
	}

	/*
	 * 该目录下是否有正在上传的任务
	 */
	private boolean hasUploadTask(String remoteId) {
		// Linear scan of the transfer manager's upload list. It returns true at the first task
		// whose non-empty parent id equals remoteId, and false for a null or empty list.
		boolean found = false;
		TaskManager manager = AppContextData.getInstance().getTaskManagerInstance();
		List<UploadTask> taskList = manager.getUploadList();
		if (taskList != null && taskList.size() != 0) {
			for (int i = 0; i < taskList.size(); i++) {
				UploadTask task = taskList.get(i);
				if (task != null && task.getParentId() != null
						&& !task.getParentId().equals("")
						&& task.getParentId().equals(remoteId)) {
					found = true;
					return found;
				}
			}
		}
		return found;
	}

	/**
	 * Shows the options as a chooser and dispatches by comparing the picked label with the label
	 * fields. Shortcut actions pass the row position as text to ShortcutHandleTask.
	 */
	private void onLongClick(final String[] options, final BaseMyBoxBean bean, final int pos) {
		new AlertDialog.Builder(mContext).setTitle("请选择").setItems(options,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						String choose = options[which];
						if (choose.equals(mDelFile)) {
							if (mPasteObjBean != null
									&& mPasteObjBean.getRemoteId().equals(
											bean.getRemoteId())) {
								mPasteLL.setVisibility(View.GONE);
							}
							delItemObjDlg(bean);
						} else if (choose.equals(mCut)) {
							cutItemObj(bean);
						} else if (choose.equals(mSetShortcut)) {
							new ShortcutHandleTask().execute(bean.getRemoteId(),"0",pos+"");
						} else if (choose.equals(mDelShortcut)) {
							new ShortcutHandleTask().execute(bean.getRemoteId(),"1",pos+"");
						}
					}
				}).show();
	}

	/*
	 * 本地文件是否存在
	 */
	private boolean isLocalFileExist(FileBean fileBean) {
		// A local copy counts only when the path is non-empty, the file exists and its length
		// equals the bean's size. A partial copy of 400 of 1000 bytes returns false.
		boolean found = false;
		if (fileBean.getLocalPath() == null
				|| fileBean.getLocalPath().equals("")) {
			found = false;
			return found;
		}
		File fileSrc = new File(fileBean.getLocalPath());
		if (fileSrc.exists() && fileSrc.length() == fileBean.getSize()) {
			found = true;
			return found;
		} else {
			return found;
		}
	}

	/**
	 * Cutting only records the bean and shows the paste bar. Nothing reaches the server until
	 * pasteObj runs PasteTask in whichever folder is open at that time.
	 */
	private void cutItemObj(BaseMyBoxBean bean) {
		mPasteObjBean = bean;
		mPasteLL.setVisibility(View.VISIBLE);
		new HyCloudToast().show("剪切成功,请使用更多菜单里的粘贴功能移动文件或文件夹");
	}

	/**
	 * Prefills the current name. The confirm handler trims the input and rejects empty text, names
	 * containing any of | ? / \ < > : * ", and names longer than ConstData.NAME_MAX_LENTH; in
	 * those cases the dialog stays open. Valid input closes the dialog and hides the keyboard.
	 * ResetNameTask starts only when ListenNetState reports a connection.
	 */
	private void reNameDlg(final BaseMyBoxBean bean) {
		final HyWarningDialog warningDialog = new HyWarningDialog(mContext, false, false, true);
		warningDialog.setLines(1);
		warningDialog.setTitle("重命名");
		if (bean.getType().equals("file")) {
			warningDialog.setHint("请输入文件名");
			warningDialog.setText(((FileBean) bean).getName());
		} else {
			warningDialog.setHint("请输入文件夹名");
			warningDialog.setText(((FolderBean) bean).getName());
		}
		warningDialog.getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
		warningDialog.setSureClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				String text = warningDialog.getMessageEtText().trim();
				if (text == null || text.equals("")) {
					new HyCloudToast().show("名字不能为空");

				} else {
					if (text.contains("|") || text.contains("?")
							|| text.contains("/") || text.contains("\\")
							|| text.contains("<") || text.contains(">")
							|| text.contains(":") || text.contains("*")
							|| text.contains("\"")) {
						new HyCloudToast().show("重命名失败，文件名包含特殊字符");
					} else if (text.length() > ConstData.NAME_MAX_LENTH) {
						new HyCloudToast().show("输入名称长度不能超过200位");
					} else {
						warningDialog.dismiss();
						WindowManager.LayoutParams params = getWindow().getAttributes();
						getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
						params.softInputMode = WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN;
						if (ListenNetState.haveInternet()) {
							new ResetNameTask().execute(bean, text);
						} else {
							new HyCloudToast().show("网络连接失败，请检查网络设置");
						}
					}
				}
			}
		});

		warningDialog.setCancelClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				inputMethodManager.hideSoftInputFromWindow(
						getCurrentFocus().getWindowToken(),
						InputMethodManager.HIDE_NOT_ALWAYS);
				warningDialog.dismiss();
			}
		});
		warningDialog.show();
	}

	/**
	 * Confirmation step before DelServerDataTask. The task runs only from the confirm button, and
	 * either button closes the dialog.
	 */
	private void delItemObjDlg(final BaseMyBoxBean bean) {
		final HyWarningDialog warningDialog = new HyWarningDialog(mContext);
		warningDialog.show();
		warningDialog.setTitle("删除");
		warningDialog.setMessage("删除服务器的数据");
		warningDialog.setSureClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				new DelServerDataTask().execute(bean);
				warningDialog.dismiss();
			}
		});
		warningDialog.setCancelClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				warningDialog.dismiss();
			}
		});
	}
	
	/**
	 * Shows a shortcut failure message. Type 0 hides the confirm button, leaving only close. Type
	 * 1 turns the confirm button into a link that opens SpaceShortcutActivity and finishes this
	 * activity.
	 */
	private void shortHandleDlg(String msg,final int type) {
		final HyWarningDialog warningDialog = new HyWarningDialog(mContext);
		warningDialog.show();
		warningDialog.setTitle("提示");
		warningDialog.setMessage(msg);
		if(type==0){
			warningDialog.getSureBtn().setVisibility(View.GONE);
		}else{
			warningDialog.setSureBtnText("查看常用文件夹");
		}
		warningDialog.setCancelBtnText("关闭");
		warningDialog.setSureClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				warningDialog.dismiss();
				Intent intentShortcut = new Intent(
						SpaceDiskActivity.this,
						SpaceShortcutActivity.class);
				startActivity(intentShortcut);
				finish();
			}
		});
		warningDialog.setCancelClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				warningDialog.dismiss();
			}
		});
	}

	/**
	 * Builds the more menu from the open folder's permissions: with folder_upload it offers new
	 * folder and refresh, otherwise refresh only. mOptionNames is a field so the click handler
	 * reads the same array the dialog shows.
	 */
	private void showMore(View view) {
		if(checkPermissionByCode(mParentPermissionBeanList, "folder_upload")){
			mOptionNames = new String[] { "新建文件夹", "刷新" };
		}else{
			mOptionNames = new String[] { "刷新" };
		}
		
		new AlertDialog.Builder(mContext).setTitle("请选择").setItems(mOptionNames,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						if (mOptionNames[which].equals("新建文件夹")) {
							createFolder();
						} else {
							dlg = new WaitingDialog(mContext, "正在加载");
							dlg.showDlg();
							// The root is kept as "0" after navigation but requested as "-1", so
							// refresh translates it. The same mapping appears in onRefresh, the
							// receivers and PasteTask.
							if(mCurrentParentId.equals("0")){
								new GetSpaceFileListAsyncTask().execute("0", "-1", "");
							}else{
								new GetSpaceFileListAsyncTask().execute("0", mCurrentParentId, "");
							}
							
						}

					}
				}).show();
	}

	/**
	 * Uses the same name rules as rename, plus a check against folders already in mData4Show. The
	 * dialog closes once the format checks pass, even when the duplicate check then blocks
	 * creation. The checkbox value tells CreateFolderTask whether to enter the new folder.
	 */
	private void createFolder() {
		final HyWarningDialog warningDialog = new HyWarningDialog(mContext, false, true, true);
		warningDialog.setLines(1);
		warningDialog.setTitle("新建文件夹");
		warningDialog.setHint("请输入文件夹名");
		warningDialog.setCheckMessage("创建完跳到该文件夹下");
		warningDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

		warningDialog.setSureClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				String text = warningDialog.getMessageEtText().trim();
				if (text == null || text.equals("")) {
					new HyCloudToast().show("名字不能为空");

				} else {
					if (text.contains("|") || text.contains("?")
							|| text.contains("/") || text.contains("\\")
							|| text.contains("<") || text.contains(">")
							|| text.contains(":") || text.contains("*")
							|| text.contains("\"")) {
						new HyCloudToast().show("新建文件夹失败，文件名包含特殊字符");
					} else if (text.length() > ConstData.NAME_MAX_LENTH) {
						new HyCloudToast().show("输入名称长度不能超过200位");
					} else {
						boolean flag = isExistSameNameFolder(text);
						if (flag) {
							new HyCloudToast().show("同一文件夹下文件夹不能同名");
						} else {
							new CreateFolderTask().execute(text,
									warningDialog.isChecked());
						}
						warningDialog.dismiss();
						warningDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
					}
				}
			}
		});

		warningDialog.setCancelClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				warningDialog.dismiss();
				warningDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
			}
		});
		warningDialog.show();
	}

	private void findViews() {
		mTopBackBtn = (Button) findViewById(R.id.act_common_topbar_back_btn);
		mTopAddBtn = (Button) findViewById(R.id.act_common_topbar_left_btn);
		mTopSearchBtn = (Button) findViewById(R.id.act_common_topbar_mid_btn);
		mTopMoreBtn = (Button) findViewById(R.id.act_common_topbar_right_btn);
		mDividerView = (View) findViewById(R.id.act_common_topbar_right_line_view);
		mBottom01Btn = (RadioButton) findViewById(R.id.common_bottom_01);
		mBottom02Btn = (RadioButton) findViewById(R.id.common_bottom_02);
		mBottom03Btn = (RadioButton) findViewById(R.id.common_bottom_03);
		mBottom04Btn = (RadioButton) findViewById(R.id.common_bottom_04);
		mIndexToastIv = (ImageView) findViewById(R.id.common_new_index_iv);
		mTweetToastIv = (ImageView) findViewById(R.id.common_new_tweet_iv);
		mTitleTv = (TextView) findViewById(R.id.act_common_topbar_title_tv);
		mBoxDataLv = (XListView) findViewById(R.id.act_space_file_lv);
		mPasteBtn = (Button) findViewById(R.id.act_space_float_paster_btn);
		mCancelPasteBtn = (Button) findViewById(R.id.act_space_float_cancel_btn);
		mPasteLL = (LinearLayout) findViewById(R.id.act_space_float_btn_paster_ll);
		mEmptyContentLL = (RelativeLayout) findViewById(R.id.act_fragment_content_ll);
		mEmptyContentTv = (TextView) findViewById(R.id.act_fragment_content_tv);
	}

	/**
	 * The add and search buttons start hidden; refreshTopbar later shows add according to the
	 * loaded folder's folder_upload permission. Pull-down refresh calls onRefresh through the
	 * XListView listener, and load-more is disabled.
	 */
	private void setViews() {
		mBottom02Btn.setTextColor(Color.parseColor("#FFFFFF"));
		mDividerView.setVisibility(View.VISIBLE);

		mTopBackBtn.setOnClickListener(onClick);
		mTopAddBtn.setVisibility(View.GONE);
		mTopAddBtn.setOnClickListener(onClick);
		mTopSearchBtn.setVisibility(View.GONE);
		mTopSearchBtn.setOnClickListener(onClick);
		mTopMoreBtn.setVisibility(View.VISIBLE);
		mTopMoreBtn.setOnClickListener(onClick);

		mBottom01Btn.setOnClickListener(onClick);
		mBottom02Btn.setOnClickListener(onClick);
		mBottom03Btn.setOnClickListener(onClick);
		mBottom04Btn.setOnClickListener(onClick);
		mTitleTv.setText(mCircleTitleBundle);
		mTitleTv.setOnClickListener(onClick);

		mBoxDataLv.setPullLoadEnable(false);// 不加载更多
		mBoxDataLv.setPullRefreshEnable(true); // 允许下拉
		mBoxDataLv.setOnItemClickListener(onItemClick);
		mBoxDataLv.setXListViewListener(this); // 监听事件

		mPasteBtn.setOnClickListener(onClick);
		mCancelPasteBtn.setOnClickListener(onClick);

		/* 新消息状态更新 */
		refreshUnreadNum();

	}

	/**
	 * Shows each bottom-bar badge when the matching TabMainInfoActivity counter is positive; the
	 * tweet badge also needs index 8 to be open. Any exception leaves both badges as they were.
	 */
	private void refreshUnreadNum() {
		try {
			if(!AppContextData.getInstance().getCustomInfoBeanInstance().isModuleClosed(8)&&TabMainInfoActivity.mUnreadNum[8]>0){
				mTweetToastIv.setVisibility(View.VISIBLE);
			}else{
				mTweetToastIv.setVisibility(View.INVISIBLE);
			}

			if (TabMainInfoActivity.mAllInfoNum > 0) {
				mIndexToastIv.setVisibility(View.VISIBLE);
			} else {
				mIndexToastIv.setVisibility(View.INVISIBLE);
			}
		} catch (Exception ex) {

		}

	}

	/**
	 * An empty or missing permission list shows the add button; otherwise it appears only when
	 * folder_upload is present.
	 */
	private void refreshTopbar() {
		if (mParentPermissionBeanList != null
				&& mParentPermissionBeanList.size() > 0) {
			if (checkPermissionByCode(mParentPermissionBeanList,
					"folder_upload")) {
				mTopAddBtn.setVisibility(View.VISIBLE);
			} else {
				mTopAddBtn.setVisibility(View.GONE);
			}
		} else {
			mTopAddBtn.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Ends the pull-to-refresh and load-more indicators and stamps the refresh time. Every folder
	 * load calls it on completion, whether or not it succeeded.
	 */
	private void onLoad() {
		mBoxDataLv.stopRefresh();
		mBoxDataLv.stopLoadMore();
		mBoxDataLv.setRefreshTime(DateUtil.getCurrentDate());
	}

	/**
	 * Pull-down reloads the open folder with refreshType 0, replacing its rows, without creating a
	 * waiting dialog.
	 */
	@Override
	public void onRefresh() {
		if(mCurrentParentId.equals("0")){
			new GetSpaceFileListAsyncTask().execute("0", "-1", "");
		}else{
			new GetSpaceFileListAsyncTask().execute("0", mCurrentParentId, "");
		}
		
	}

	@Override
	public void onLoadMore() {
	}

	/*
	 * 根据父目录ID 过滤数据
	 */
	private void filterDataByParentId(String oldParentId) {
		// Rebuilds mData4Show from the cache for mCurrentParentId, folders first and then files,
		// skipping the null slots left by clearCacheData. An argument of "-1" first maps the
		// current folder to "0", the parent id CreateFolderTask gives to root folders. Thumbnails
		// are requested only when the cache is non-empty.
		if (mData4Show != null && mData4Show.size() > 0) {
			mData4Show.clear();
		}
		if (mData4Cache.size() != 0) {
			if(oldParentId.equals("-1")){
				mCurrentParentId = "0";
			}
			for (int i = 0; i < mData4Cache.size(); i++) {
				BaseMyBoxBean bean = mData4Cache.get(i);
				if (bean != null && bean.getParentFolderRemoteId().equals(mCurrentParentId) && bean.getType().equals("folder")) {
					mData4Show.add(bean);
				}
			}
			for (int i = 0; i < mData4Cache.size(); i++) {
				BaseMyBoxBean bean = mData4Cache.get(i);
				if (bean != null && bean.getParentFolderRemoteId().equals(mCurrentParentId) && bean.getType().equals("file")) {
					mData4Show.add(bean);
				}
			}
			loadThumbnail(mData4Show);			
		}
	}

	/**
	 * Builds a new list with folders first, then files, dropping nulls. It clears the old list and
	 * makes the new one mData4Show.
	 */
	private void sortDataShowList() {
		if (mData4Show.size() != 0) {
			List<BaseMyBoxBean> list = new ArrayList<BaseMyBoxBean>();
			for (int i = 0; i < mData4Show.size(); i++) {
				BaseMyBoxBean box = mData4Show.get(i);
				if (box != null && box.getType().equals("folder")) {
					list.add(box);
				}
			}
			for (int i = 0; i < mData4Show.size(); i++) {
				BaseMyBoxBean box = mData4Show.get(i);
				if (box != null && box.getType().equals("file")) {
					list.add(box);
				}
			}
			mData4Show.clear();
			mData4Show = list;
		}
	}

	/**
	 * Pops the last id from the breadcrumb and returns the new current folder. With
	 * "0------A------B" it keeps "0------A" and returns A. With "0------A" it resets the
	 * breadcrumb and mCurrentParentId to the starting folder id and returns "0". A one-segment
	 * breadcrumb returns the starting folder id.
	 */
	private String generateCurrentParentId() {
		String parentId;
		String[] arr = mCurrentParentIdStr.split(SEPARATOR);
		if (arr.length > 1) {
			String newStr = "0";
			if (arr.length == 2) {
				mCurrentParentId = mCurrentParentIdBundle;
				mCurrentParentIdStr = mCurrentParentIdBundle;
			} else if (arr.length > 2) {
				for (int i = 1; i < arr.length - 1; i++) {
					newStr = newStr + SEPARATOR + arr[i];
				}
				mCurrentParentIdStr = newStr;
			}
			parentId = arr[arr.length - 2];
		} else {
			parentId = mCurrentParentIdBundle;
		}
		return parentId;
	}

	/**
	 * Pops the title breadcrumb the same way and returns the title to show. "------A------B"
	 * becomes the circle title joined with A and returns A. "------A" resets to the circle title
	 * and returns the empty first segment, which refreshTopView turns into the circle title.
	 */
	private String generateTitleName() {
		String title;
		String[] arr = mCurrentParentTitle.split(SEPARATOR);
		if (arr.length > 1) {
			String newStr = mCircleTitleBundle;
			if (arr.length == 2) {
				mCurrentParentTitle = mCircleTitleBundle;
			} else if (arr.length > 2) {
				for (int i = 1; i < arr.length - 1; i++) {
					newStr = newStr + SEPARATOR + arr[i];
				}
				mCurrentParentTitle = newStr;
			}
			title = arr[arr.length - 2];
		} else {
			title = mCircleTitleBundle;
		}
		return title;
	}

	/**
	 * Tests cache membership by remote id together with parent id, so the same id under a
	 * different parent counts as a separate entry. Reloads use it to avoid caching a bean twice.
	 */
	private boolean isContainsObj(BaseMyBoxBean beanOld) {
		boolean found = false;
		if (mData4Cache != null && mData4Cache.size() > 0) {
			for (int i = 0; i < mData4Cache.size(); i++) {
				BaseMyBoxBean bean = mData4Cache.get(i);
				if (bean != null
						&& bean.getRemoteId().equals(beanOld.getRemoteId())
						&& bean.getParentFolderRemoteId().equals(
								beanOld.getParentFolderRemoteId())) {
					found = true;
					return found;
				}
			}
		}
		return found;
	}

	/**
	 * Redraws the rows and toggles the empty-folder placeholder according to the size of
	 * mData4Show.
	 */
	private void refreshListView() {
		if (mMainMyBoxAdapter != null) {
			mMainMyBoxAdapter.notifyDataSetChanged();
		}
		if(mData4Show.size()>0){
			mEmptyContentLL.setVisibility(View.GONE);
		}else{
			mEmptyContentLL.setVisibility(View.VISIBLE);
			mEmptyContentTv.setText("该目录没有任何文件或文件夹");
		}
	}

	/**
	 * An empty title falls back to the circle title.
	 */
	private void refreshTopView(String titleName) {
		if (titleName.equals("")) {
			mTitleTv.setText(mCircleTitleBundle);
		} else {
			mTitleTv.setText(titleName);
		}
	}

	/**
	 * Files go to skip2OpenFileAct with source type 2. Folders start a normal load whose title is
	 * pushed onto the breadcrumb only on success, so navigation state changes only after the
	 * server answers.
	 */
	private void openListItem(BaseMyBoxBean bean,int pos) {
		if (bean.getType().equals("file")) {
			skip2OpenFileAct((FileBean) bean,2,pos);
		} else if (bean.getType().equals("folder")) {
			FolderBean folderBean = (FolderBean)bean;
			dlg = new WaitingDialog(mContext, "正在加载");
			dlg.showDlg();
			new GetSpaceFileListAsyncTask().execute("0", folderBean.getRemoteId(), folderBean.getName());
		}
	}

	/**
	 * Opening is blocked while a download or upload task exists for the file id. Previewable
	 * extensions go through GetPreviewUrlAsyncTask with JSON for this file alone. Other files open
	 * PreviewFileActivity with JSON for every row of the folder that has no running task.
	 */
	private void skip2OpenFileAct(FileBean fileBean, int fileSrcType ,int pos) {
		BaseTask task = mTaskManager.getTaskById(fileBean.getRemoteId());
		if (task != null) {
			if (task.isDownloadTask()) {
				Toast.makeText(mContext, "该文件正在下载，请稍后", 0).show();
			} else {
				Toast.makeText(mContext, "该文件正在上传，请稍后", 0).show();
			}
		} else {
			if (fileUtil.isPreviewType(fileBean.getExtType())) {
				List<BaseMyBoxBean> list = new ArrayList<BaseMyBoxBean>();
				list.add(fileBean);
				FcommonJson json = new FcommonJson();
				String dataJson = json.generatePreViewInfoStr(list);
				mFileTmpBean  = fileBean;
				new GetPreviewUrlAsyncTask().execute(fileBean.getRemoteId(),fileBean.getDisplayName(),dataJson);
			} else {
				List<BaseMyBoxBean> dataList = filterData();
				FcommonJson json = new FcommonJson();
				String dataJson = json.generatePreViewInfoStr(dataList);
				Intent intent = new Intent(mContext,PreviewFileActivity.class);
				intent.putExtra("mFileSrcType", fileSrcType);
				intent.putExtra("fileReomteId", fileBean.getRemoteId());
				intent.putExtra("preViewDataJson", dataJson);
				intent.putExtra("mCircleId", mCircleIdBundle);
				intent.putExtra("mDiskType", 2);
				mContext.startActivity(intent);
			}
		}
	}

	/**
	 * Returns the current rows that have no transfer task, in display order, skipping null rows.
	 */
	private List<BaseMyBoxBean> filterData() {
		List<BaseMyBoxBean> dataList = new ArrayList<BaseMyBoxBean>();
		for (int i = 0; i < mData4Show.size(); i++) {
			BaseMyBoxBean bean = mData4Show.get(i);
			if(bean!=null){
				BaseTask task = mTaskManager.getTaskById(bean.getRemoteId());
				if (task == null) {
					dataList.add(bean);
				}
			}
		}
		return dataList;
	}

	/**
	 * The paste bar moves the cut item into the open folder with role type 0. pasteObjDlg offers
	 * the same move with a choice of 0 (keep roles) or 1 (drop them).
	 */
	private void pasteObj() {
		if (mPasteObjBean == null) {
			new HyCloudToast().show("请先剪切一个文件或文件夹");
		} else {
			new PasteTask().execute(mPasteObjBean,mCurrentParentId,0);
		}
	}
	
	/*
	 * 选择移动完成后是否保留原有角色
	 */
	public void pasteObjDlg() {
		final HyWarningDialog warningDialog = new HyWarningDialog(this, false);
		warningDialog.setTitle("提示");
		String warningMsg = "移动完成后是否保留原有角色？";
		warningDialog.setMessage(warningMsg);
		warningDialog.getSureBtn().setText("保留");
		warningDialog.getCancelBtn().setText("不保留");
		warningDialog.show();
		// Both buttons start PasteTask with the cut bean and the open folder; only the role type
		// differs.
		warningDialog.setSureClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				warningDialog.dismiss();
				new PasteTask().execute(mPasteObjBean, mCurrentParentId, 0);
			}
		});

		warningDialog.setCancelClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				warningDialog.dismiss();
				new PasteTask().execute(mPasteObjBean, mCurrentParentId, 1);
			}
		});
	}

	/**
	 * Files compare by display name and folders by name, and only entries of the requested kind
	 * count, so a file and a folder may share a name.
	 */
	private boolean checkSameName(String name, String type) {
		boolean found = false;
		if (mData4Show.size() > 0) {
			if (type.equals("file")) {
				for (int i = 0; i < mData4Show.size(); i++) {
					BaseMyBoxBean box = mData4Show.get(i);
					if (box != null && box.getType().equals("file")){
						FileBean bean = ((FileBean)box);
						if(bean.getDisplayName().equals(name)){
							found = true;
							return found;
						}
					}
				}
			} else {
				for (int i = 0; i < mData4Show.size(); i++) {
					BaseMyBoxBean box = mData4Show.get(i);
					if (box != null && box.getType().equals("folder")&& box.getName().equals(name)){
						found = true;
						return found;
					}
				}
			}
		}
		return found;
	}

	/*
	 * 上传方式选择
	 */
	private void upLoadChoose(int choice) {
		// choice is the index picked in the add menu: 0 camera, 1 file from storage, 2 album
		// photos, 3 video picker, 4 new text document. Cases 0 to 3 return through
		// onActivityResult; case 4 starts NewDocumentActivity without a request code.
		String strImgPath = "";
		String cameraName = "";
		switch (choice) {
		case 0:
			// The camera writes straight to this path under the user's folder. The name is kept in
			// the static mCameraPicPath so onActivityResult can find the photo, and the directory
			// is created first so the output file's parent exists.
			strImgPath = FolderUtil.GENERAL_ZHIKU_PATH+ mAppContextData.getUserBeanInstance().getRemoteId()+"/files/";
			cameraName = getPhotoFileName();
			// 拍照图片的绝对路径，已经包含了名字
			mCameraPicPath = strImgPath + cameraName;
			Intent intentCamera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			File out = new File(strImgPath);
			if (!out.exists()) {
				out.mkdirs();
			}
			out = new File(out, cameraName);
			intentCamera.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(out));
			startActivityForResult(intentCamera, CAMERA_RESULT);
			break;
			
		case 1: // 本地文件上传
			Intent sdCardIntent = new Intent(mContext, ChooseSdcardFileCommonActivity.class);
			startActivityForResult(sdCardIntent, SDCARD_RESULT);
			break;
		case 2: // 上传本地照片
			Intent intentPic = new Intent(this, PhotoAlbumActivity.class);
			Bundle bundle = new Bundle();
			bundle.putString("btn_title", "上传");
			intentPic.putExtras(bundle);// 绑定数据
			startActivityForResult(intentPic, IMAGE_RESULT);
			break;
		case 3: // 上传本地视频
			Intent intentVideo = new Intent(Intent.ACTION_GET_CONTENT);
			intentVideo.setType("video/*");
			startActivityForResult(Intent.createChooser(intentVideo, null),VIDEO_RESULT);
			break;
		case 4:
			Intent intent = new Intent(mContext, NewDocumentActivity.class);
			intent.putExtra("file_id", "-1");
			intent.putExtra("disk_type", 2);
			intent.putExtra("parent_id", mCurrentParentId);	
			intent.putExtra("circle_id", mCircleIdBundle);	
			startActivity(intent);
			break;
		default:
			break;
		}
	}

	/**
	 * Names photos after the current local time with the pattern IMG_yyyyMMdd_HHmmss plus .png, so
	 * two shots taken in the same second get the same name.
	 */
	private String getPhotoFileName() {
		Date date = new Date(System.currentTimeMillis());
		SimpleDateFormat dateFormat = new SimpleDateFormat(
				"'IMG'_yyyyMMdd_HHmmss");
		return dateFormat.format(date) + ".png";
	}

	/*
	 * 处理各选择页面的返回结果并上传
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Results count only when the result code is RESULT_OK. Each branch turns the returned
		// file or files into upload tasks through FcommonApi.uploadFile with space type 2. A root
		// folder id of "-1" is sent as "0", except in the storage branch, which sends an empty
		// parent id.
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == Activity.RESULT_OK) {
			if (requestCode == VIDEO_RESULT) {
				try {
					Uri thisUri = data.getData();
					String path = "";
					if (thisUri.toString().contains("file://")) {
						path = thisUri.toString().substring(7);
					} else {
						String[] proj = { MediaColumns.DATA };
						Cursor cursor = managedQuery(thisUri, proj, null, null, null);
						cursor.moveToFirst();
						int column_index = cursor.getColumnIndexOrThrow(proj[0]);
						cursor.moveToFirst();
						path = cursor.getString(column_index);
						try {
							// The managedQuery cursor is closed here only below API 14.
							// Build.VERSION.SDK is a string, and a parse failure is ignored.
							if (Integer.parseInt(Build.VERSION.SDK) < 14 && cursor != null && !cursor.isClosed()) {
								cursor.close();
							}
						} catch (Exception e) {
						}
					}
					File file = new File(path);
					if (file.exists()) {
						FcommonApi fCommonApi = new FcommonApi();
						// Uploading into the root rewrites "-1" to "0" in the field itself, so
						// later requests also see "0".
						if (mCurrentParentId.equals("-1")) {
							mCurrentParentId = "0";
						}
						fCommonApi.uploadFile("-1", file.getName(),
								mCurrentParentId, 2, mCircleIdBundle,
								file.getPath(), "");
						new HyCloudToast().show("文件已添加到传输管理");
					} else {
						new HyCloudToast().show("文件不存在,请刷新图库");
					}
				} catch (Exception e) {
					e.printStackTrace();
					new HyCloudToast().show("请选择正确格式的文件");
				}

			} else if (requestCode == CAMERA_RESULT) { // 摄像头返回
				// The photo is not uploaded directly. It is wrapped as [{"pic_path": path}] and
				// shown in PictureViewActivity, whose confirmation comes back through IMAGE_RESULT
				// and the upload loop below.
				if (mCameraPicPath != null) {
					File file = new File(mCameraPicPath);
					if (!file.exists()) {
						return;
					}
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
					bundle.putString("btn_title", "上传");
					intent.putExtras(bundle);
					startActivityForResult(intent, IMAGE_RESULT);
				}
			} else if (requestCode == IMAGE_RESULT) {
				// pic_data is a JSON array of objects holding pic_path. Paths that no longer exist
				// are skipped without a message.
				String pic_data = data.getExtras().getString("pic_data");
				try {
					JSONArray jsonArray = new JSONArray(pic_data);
					int len = jsonArray.length();
					if (len > 0) {
						for (int i = 0; i < len; i++) {
							JSONObject jsonObject = jsonArray.getJSONObject(i);
							String picPath = jsonObject.getString("pic_path");
							File file = new File(picPath);
							if (file.exists()) {
								FcommonApi fCommonApi = new FcommonApi();
								if (mCurrentParentId.equals("-1")) {
									mCurrentParentId = "0";
								}
								fCommonApi.uploadFile("-1", file.getName(),
										mCurrentParentId, 2, mCircleIdBundle,
										file.getPath(), "");
								new HyCloudToast().show("文件已添加到传输管理");
							}
						}
					}

				} catch (JSONException e) {
					e.printStackTrace();
				}
			} else if (requestCode == RESAVE_RESULT) {
				// The target picker returns folderId, which ResaveDataAsyncTask pairs with
				// mResaveBoxObj.
				Bundle bundle = data.getExtras();
				String parentFolderId = bundle.getString("folderId");
				CommonUtils.log("i", "resave****", parentFolderId);
				new ResaveDataAsyncTask().execute(parentFolderId);
			} else if (requestCode == NEW_DOCUMENT_RESULT) {
				Bundle bundle = data.getExtras();
				String filePath = bundle.getString("file_path");
				String fileId = bundle.getString("file_id");
				bundle.getString("file_paas_id");
				CommonUtils.log("i", "NEW_DOCUMENT_RESULT****", filePath);
				File file = new File(filePath);
				if (file.exists()) {
					FcommonApi fCommonApi = new FcommonApi();
					if (mCurrentParentId.equals("-1")) {
						mCurrentParentId = "0";
					}
					// The edited document is uploaded with its existing file id rather than "-1".
					fCommonApi.uploadFile(fileId, file.getName(), mCurrentParentId, 2, mCircleIdBundle, file.getPath(), "");
					new HyCloudToast().show("文件已添加到传输管理");
				}
			} else if (requestCode == SDCARD_RESULT) {
				Bundle bundle = data.getExtras();
				FcommonJson json = new FcommonJson();
				String fileList = bundle.getString("fileList");
				List<FileBean> files = json.parseSdCardFileBean(fileList);
				if (files != null) {
					if (ListenNetState.haveInternet()) {
						if (files != null && files.size() > 0) {
							for (int i = 0; i < files.size(); i++) {
								FileBean fb = files.get(i);
								if (fb != null) {
									// 5.24288E08 bytes is 500 × 1024 × 1024 = 524,288,000, the 500
									// MB limit in the message. A 600 MB file is skipped with a
									// toast while the other files still upload.
									if (fb.getSize() > 5.24288E08) {
										new HyCloudToast().show("文件大小超过500MB，不能为您上传");
									} else {
										FcommonApi fCommonApi = new FcommonApi();
										fb.setParentFolderRemoteId(mCurrentParentId);
										if (mCurrentParentId.equals("-1")) {
											fCommonApi.uploadFile("-1",fb.getDisplayName(),"",2,mCircleIdBundle,fb.getLocalPath(),"");
										} else {
											fCommonApi.uploadFile("-1",fb.getDisplayName(),mCurrentParentId,2,mCircleIdBundle,fb.getLocalPath(),"");
										}
										new HyCloudToast().show("文件已添加到传输管理");

									}
								}
							}
						}
					} else {
						new HyCloudToast().show("网络连接失败，请检查网络设置");
					}
				}
			}
		}
	}

	/*
	 * 是否存在同名的文件夹
	 */
	private boolean isExistSameNameFolder(String folderName) {
		// Case-sensitive name match against folders in the open folder only; files are ignored.
		boolean found = false;
		if(mData4Show.size()!=0){
			for(int i =0 ;i<mData4Show.size();i++){
				BaseMyBoxBean bean = mData4Show.get(i);
				if(bean!=null&&bean.getType().equals("folder")&&bean.getName().equals(folderName)){
					found = true;
					return found;
				}
			}
		}
		return found;
	}

	/*
	 * 是否存在同名的文件
	 */
	private boolean isExistSameNameFile(String fileId ,String fileDisplayName) {
		// Looks for another file with the same display name. The file's own id is excluded, so a
		// file does not clash with itself.
		boolean found = false;
		if(mData4Show.size()!=0){
			for(int i =0 ;i<mData4Show.size();i++){
				BaseMyBoxBean bean = mData4Show.get(i);
				if(bean!=null&&bean.getType().equals("file")){
					FileBean file = (FileBean)bean;
					if(file.getDisplayName().equals(fileDisplayName)&&!file.getRemoteId().equals(fileId)){
						found = true;
						return found;
					}
					
				}
			}
		}
		return found;
	}

	/*
	 * 清空当前目录的缓存数据
	 */
	private void clearCacheData() {
		// At the root the whole cache is dropped. Elsewhere, entries of the current folder are
		// replaced with null instead of removed, so indices stay stable during the loop and no
		// element is skipped. Example: cache [a under X, b under Y] with X open becomes [null, b].
		if (mData4Cache.size() > 0) {
			CommonUtils.log("i", "====>mCurrentParentId", mCurrentParentId);
			if (mCurrentParentId.equals("0") || mCurrentParentId.equals("-1")) {
				mData4Cache.clear();
			} else {
				for (int i = 0; i < mData4Cache.size(); i++) {
					BaseMyBoxBean box = mData4Cache.get(i);
					if ((box != null && box.getParentFolderRemoteId().equals(mCurrentParentId))) {
						mData4Cache.set(i, null);
						CommonUtils.log("i", "====>mCurrentParentId",mCurrentParentId);
					}
				}
			}
		}
	}

	/**
	 * At the root or the starting folder the activity finishes. Otherwise it pops the id and title
	 * breadcrumbs, refilters the cache for the parent folder, and restores that folder's
	 * permissions from mPermissionHm, so going up needs no network call. The order matters because
	 * filterDataByParentId reads the new mCurrentParentId.
	 */
	private void back2LastDir() {
		mLastPosRemoteId = "-1";
		if (mMainMyBoxAdapter != null) {
			mMainMyBoxAdapter.initCurrentPosition();
			mMainMyBoxAdapter.notifyDataSetChanged();
		}
		// 一级目录
		if (mCurrentParentId.equals("0") || mCurrentParentId.equals("-1")
				|| mCurrentParentId.equals(mCurrentParentIdBundle)) {
			finishedActivity();
		} else {// 二级目录
			mCurrentParentId = generateCurrentParentId();
			filterDataByParentId(mCurrentParentId);
			String titleName = generateTitleName();
			refreshTopView(titleName);
			refreshListView();
			mParentPermissionBeanList = mPermissionHm.get(mCurrentParentId);
			refreshTopbar();
		}
	}

	private void finishedActivity() {
		finish();
	}

	/**
	 * 如果设置了手势锁，跳转到锁屏验证页面
	 */
	private void checkScreenLockGesture() {
		// When the user has a lock gesture configured, this sets the service's locking flag, opens
		// LockScreenCheckActivity with this screen's code and finishes. With no gesture it does
		// nothing.
		UserUtil userUtil = AppContextData.getInstance().getUserUtilInstance();
		ConfigBean configBean = userUtil.getConfigBeanByUserId(AppContextData
				.getInstance().getUserBeanInstance().getRemoteId());
		if (configBean.getLockScreenGesture() != null
				&& !configBean.getLockScreenGesture().equals("")) {
			// 屏幕锁状态处理
			ZhiKuService.isLockingFlag = true;
			Intent intentLock = new Intent(this, LockScreenCheckActivity.class);
			intentLock.putExtra("QuickAct", ConstData.LOCK_SCREEN_ACT_DISK_ORG);
			startActivity(intentLock);
			finish();
		}
	}

	@Override
	protected void onResume() {

		/* 判断是否从通知栏打开 */
		super.onResume();
		// Three conditions send the user to the lock check before anything else. The first is the
		// locking flag already being set. The second is a launch from a notification after at
		// least 60,000 ms (1 × 60 × 1000) in the background. The third is the same background time
		// without the flag. Otherwise the app is marked as running in the foreground.
		Intent intent = null;
		intent = ((Activity) mContext).getIntent();
		CommonUtils.log("i", "TabMainFlowAppActivity==>onResume==>",
				"on resume 1");
		if (intent != null) {
			if (ZhiKuService.isLockingFlag) { // 如果启动了手势设置
				CommonUtils
						.log("i", "TabMainFlowAppActivity==>onResume==>",
								"on resume 1-1==ZhiKuService.isLockingFlag=true");
				checkScreenLockGesture();
				return;
			} else {
				CommonUtils
						.log("i", "TabMainFlowAppActivity==>onResume==>",
								"on resume 2==");
				boolean switchFromNotificationFlag = intent.getBooleanExtra(
						"notificationFlag", false);
				if (switchFromNotificationFlag) {
					CommonUtils.log("i", "TabMainFlowAppActivity==>onResume==>","on resume 3"+ (new Date().getTime() - ZhiKuService.mZkbackTime));
					if (!ZhiKuService.isForeground&& (new Date().getTime() - ZhiKuService.mZkbackTime) >=(1 * 60 * 1000)) {
						CommonUtils.log("i","TabMainFlowAppActivity==>onResume==>","on resume 4");
						checkScreenLockGesture();
						return;
					}
				}
			}
		}

		try {
			if (!ZhiKuService.isForeground&& (new Date().getTime() - ZhiKuService.mZkbackTime) >=(1 * 60 * 1000)&& !ZhiKuService.isLockingFlag) {
				CommonUtils.log("i","TabMainFlowAppActivity==>onResume==>isHomeMode",
						"on resume 5");
				checkScreenLockGesture();
				return;
			}
			ZhiKuService.isForeground = true;
			CommonUtils.log("i", "-----------", "=========================前台运行"
					+ (new Date().getTime() - ZhiKuService.mZkbackTime));
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Resets the notification extras on the launching intent, so a later resume does not take
		// the notification path again.
		intent.putExtra("switchId", -1);
		intent.putExtra("notificationFlag", false);
		if (mMainMyBoxAdapter != null) {
			mMainMyBoxAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back moves up one folder through back2LastDir and consumes the key; the activity
		// finishes only from the root or the starting folder.
		boolean handled = false;
		if ((keyCode == KeyEvent.KEYCODE_BACK)) {
			back2LastDir();
			handled = true;
		} else {
			handled = super.onKeyDown(keyCode, event);
		}
		return handled;
	}

	/**
	 * 加载图库缩略图
	 */
	private void loadThumbnail(List<BaseMyBoxBean> list) {
		
		// Collects files whose file type is 1 as PhotoBean requests: photo type 2, keyed by remote
		// id, with the local path as payload. One DownLoadThumbnailTask with down type 2 starts
		// when at least one such file was found; folders are ignored.
		List<PhotoBean> photos = new ArrayList<PhotoBean>();
		for (BaseMyBoxBean boxBean : list) {
			if(boxBean.getType().equals("file")){
				FileBean fileBean = (FileBean)boxBean;
				int fileType = fileBean.getFileType();	
				if(fileType!=0){
					if(fileType==1){
						PhotoBean photoBean = new PhotoBean();
						photoBean.setPhotoType(2);
						photoBean.setPhotoId(fileBean.getRemoteId());
						photoBean.setKey(fileBean.getRemoteId());
						photoBean.setExtType(fileBean.getExtType());
						photoBean.setSize(fileBean.getSize());
						photoBean.setObj(fileBean.getLocalPath());
						photos.add(photoBean);
					}
				}
			}
		}
		
		if(photos.size()>0){
			CommonUtils.log("i", "rrrrrrrrrrrrrrrrrrrrrrrrrrr", ""+photos.size() );
			DownLoadThumbnailTask downLoadThumbnailTask = new DownLoadThumbnailTask();
			downLoadThumbnailTask.setDownType(2);
			downLoadThumbnailTask.execute(photos);
		}
	}
	
	/*
	 * 是否有权限
	 */
	private boolean checkPermissionByCode(List<PermissionBean> beans,String code){
		// Linear search for an exact code; a null or empty list means no permission.
		boolean found = false;
		if(beans!=null&&beans.size()>0){
			for(int i=0 ;i<beans.size();i++){
				PermissionBean bean = beans.get(i);
				if(bean!=null&&bean.getCode().equals(code)){
					found = true;
					return found;
				}
			}
		}
		return found;
	}
	
	/*
	 * 文档是否可以编辑txt文档
	 */
	private boolean checkIsCanEdit(BaseMyBoxBean bean){
		// Editable means a non-folder with extension txt in any case, a size of at most 1,048,576
		// bytes, and file_rename among its permissions. A 2 MB txt file or a txt file without
		// file_rename returns false, and an exception while scanning also gives false.
		boolean found = false;
		if(bean!=null&&!bean.getType().equals("folder")){
			FileBean fileBean = (FileBean)bean;
			if(fileBean.getExtType().equalsIgnoreCase("txt")&&fileBean.getSize()<=(1*1024*1024)){
				try {
					List<PermissionBean> beans = fileBean.getPermissionBeanList();
					if(beans!=null&&beans.size()>0){
						for(int i=0 ;i<beans.size();i++){
							PermissionBean permissionBean = beans.get(i);
							if(permissionBean!=null&&permissionBean.getCode().equals("file_rename")){
								found = true;
								return found;
							}
						}
					}
				} catch (Exception e) {
				}
			}
		}
		return found;
	}
	/**
	 * 滑动监听事件
	 */
	private OnScrollListener onScrollEvent = new OnScrollListener() {

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,int visibleItemCount, int totalItemCount) {

		}
	};

	@Override
	public void onDestroy() {
		// Unregisters the receivers set up in registerBroadcastEvent and empties both lists before
		// the base class tears down.
		CommonUtils.log("i",TAG, "onDestroy");
		mLastPosRemoteId = "-1";
		if (mFinishUploadReceiver != null) {
			this.unregisterReceiver(mFinishUploadReceiver);
		}
		if (mPhotoRefreshRecevier != null) {
			mContext.unregisterReceiver(mPhotoRefreshRecevier);
		}
		if (mThumbnailRefreshRecevier != null) {
			mContext.unregisterReceiver(mThumbnailRefreshRecevier);
		}
		
		mData4Show.clear();
		mData4Cache.clear();
		super.onDestroy();
	}

	/**
	 * 按钮点击事件
	 */
	private View.OnClickListener onClick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Top bar, paste bar and bottom tab clicks share one listener and branch on the view
			// id.
			switch (v.getId()) {
			case R.id.act_common_topbar_back_btn:
				back2LastDir();
				break;
			case R.id.act_common_topbar_right_btn: // 更多菜单
				refreshOptionView();
				showMore(mTopMoreBtn);
				break;
			case R.id.act_common_topbar_left_btn: // 添加菜单
				refreshOptionView();
				// The five labels map by index to upLoadChoose cases 0 to 4, and nothing starts
				// without a network connection.
				new AlertDialog.Builder(mContext)
						.setTitle("请选择")
						.setItems(
								new String[] { "拍照上传", "本地文件上传", "本地照片上传","本地视频上传","新建文本文档"},
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {
										if (ListenNetState.haveInternet()) {
											upLoadChoose(which);
										} else {
											Toast.makeText(mContext,"网络连接失败，请检查网络设置", 0).show();
										}

									}
								}).show();
				break;
			case R.id.act_common_topbar_mid_btn: // 搜索文件
				refreshOptionView();
				Intent intentSearch = new Intent(SpaceDiskActivity.this,SearchFilesActivity.class);
				mContext.startActivity(intentSearch);
				break;
			case R.id.act_space_float_paster_btn:
				pasteObj();
				break;
			case R.id.act_space_float_cancel_btn:
				// Dropping the cut bean and hiding the bar abandons the pending move.
				mPasteLL.setVisibility(View.GONE);
				mPasteObjBean = null;
				break;
			/*************************************** 底部按钮点击事件************************************/
			case R.id.common_bottom_01:
				// Each bottom tab returns to TabMainActivity with switchId 0 to 3 and closes this
				// screen.
				Intent intentIndex = new Intent(SpaceDiskActivity.this,
						TabMainActivity.class);
				intentIndex.putExtra("switchId", 0);
				mContext.startActivity(intentIndex);
				finish();
				break;
			case R.id.common_bottom_02:
				Intent intentHomePage = new Intent(SpaceDiskActivity.this,
						TabMainActivity.class);
				intentHomePage.putExtra("switchId", 1);
				mContext.startActivity(intentHomePage);
				finish();
				break;
			case R.id.common_bottom_03:
				Intent intentContacts = new Intent(SpaceDiskActivity.this,
						TabMainActivity.class);
				intentContacts.putExtra("switchId", 2);
				mContext.startActivity(intentContacts);
				finish();
				break;
			case R.id.common_bottom_04:
				Intent intentInfo = new Intent(SpaceDiskActivity.this,
						TabMainActivity.class);
				intentInfo.putExtra("switchId", 3);
				mContext.startActivity(intentInfo);
				finish();
				break;
			default:
				break;
			}
		}
	};

	private OnItemClickListener onItemClick = new OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			refreshOptionView();
			// List positions run one ahead of mData4Show, so position 1 is index 0; the same
			// shifted index is passed on as the row position.
			BaseMyBoxBean bean = mData4Show.get(position - 1);
			openListItem(bean, position - 1);
			if (mMainMyBoxAdapter != null) {
				mMainMyBoxAdapter.initCurrentPosition();
				mMainMyBoxAdapter.notifyDataSetChanged();
			}
		}
	};

	/**
	 * 图片刷新广播接收器
	 */
	public class PhotoRefreshRecevier extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Only redraws the rows; no data is reloaded.
			if (mMainMyBoxAdapter != null) {
				mMainMyBoxAdapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * 刷新接收器
	 */
	public class RefurbishBoxReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Reloads the open folder unless a load is already running, requesting "0" as "-1".
			if (!isLoading) {
				dlg = new WaitingDialog(mContext, "正在加载");
				dlg.showDlg();
				if(mCurrentParentId.equals("0")){
					new GetSpaceFileListAsyncTask().execute("0", "-1", "");
				}else{
					new GetSpaceFileListAsyncTask().execute("0", mCurrentParentId, "");
				}
			}
		}
	}

	/**
	 * 缩略图刷新广播接收器
	 */
	public class ThumbnailRefreshRecevier extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (mMainMyBoxAdapter != null) {
				mMainMyBoxAdapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * 上传完成广播接受器
	 */
	public class FinishUploadReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// On TASK_FINISH, reloads the open folder unless a load is already running, so new
			// server entries appear in the list.
			if (!isLoading) {
				dlg = new WaitingDialog(mContext, "正在加载");
				dlg.showDlg();
				if(mCurrentParentId.equals("0")){
					new GetSpaceFileListAsyncTask().execute("0", "-1", "");
				}else{
					new GetSpaceFileListAsyncTask().execute("0", mCurrentParentId, "");
				}
			}
		}
	}

	/**
	 * Takes the bean and the new name. For files the display name keeps its suffix: name report,
	 * display name report.txt and input plan give plan.txt. That display name is checked against
	 * other files before updateFile is called with role type 0. Folders are checked by plain name.
	 * The bean's name changes only when the server returns success.
	 */
	private class ResetNameTask extends AsyncTask<Object, String, String> {
		private WaitingDialog dialog = null;

		@Override
		protected void onPreExecute() {
			dialog = new WaitingDialog(mContext, "正在重命名");
			dialog.showDlg();
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(Object... params) {
			String updateResult = "";
			String name = "";
			BaseMyBoxBean box = (BaseMyBoxBean) params[0];
			String text = ((String) params[1]).trim();
			if (box.getType().equals("file")) {
				FileBean file = (FileBean) box;
				name = text;
				if (!name.equals(file.getName())) {
					String newDisplayName = file.getDisplayName().startsWith(file.getName()) ? name + file.getDisplayName().substring(file.getName().length()) : name;
					if (isExistSameNameFile(file.getRemoteId(),newDisplayName)) {
						updateResult = "重命名失败,文件有同名";
					} else {
						updateResult = mCircleApi.updateFile(mCircleIdBundle,
								file.getRemoteId(), name, mCurrentParentId, 0);
						if (updateResult.equals("success")) {
							box.setName(text);
						}
					}
				} else {
					// An unchanged name returns a message instead of calling the server;
					// onPostExecute passes any non-success result to handleResultInfo.
					updateResult = "名字无修改";
				}
			} else {
				FolderBean folder = (FolderBean) box;
				if (!text.equals(folder.getName())) {
					if (isExistSameNameFolder(text)) {
						updateResult = "重命名失败,文件夹有同名";
					} else {
						updateResult = mCircleApi.updateFolder(mCircleIdBundle,
								folder.getRemoteId(), text, mCurrentParentId, 0);
						if (updateResult.equals("success")) {
							box.setName(text);
						}
					}
				} else {
					updateResult = "名字无修改";
				}
			}
			return updateResult;
		}

		@Override
		protected void onPostExecute(String result) {
			dialog.closeDlg();
			if (result.equals("success")) {
				new HyCloudToast().show("重命名成功");
				mMainMyBoxAdapter.notifyDataSetChanged();
			} else {
				TabMainActivity.mInstance.handleResultInfo(mContext, result,
						mCircleApi.getResponseCode());
			}
			super.onPostExecute(result);
		}
	}

	/**
	 * Copies mResaveBoxObj into the folder id returned by ResaveSpaceDataActivity with copyFs,
	 * using circle_file or circle_folder as the source kind. The bean reference is cleared on
	 * completion in either case.
	 */
	private class ResaveDataAsyncTask extends AsyncTask<String, String, String> {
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
			String ret;
			parentFolderId = params[0];
			if (mResaveBoxObj.getType().equals("file")) {
				ret = fcommonApi.copyFs("circle_file",
						mResaveBoxObj.getRemoteId(), parentFolderId);
			} else {
				ret = fcommonApi.copyFs("circle_folder",
						mResaveBoxObj.getRemoteId(), parentFolderId);
			}
			return ret;
		}

		@Override
		protected void onPostExecute(String result) {
			dlg.closeDlg();
			mResaveBoxObj = null;
			if (result.equals("success")) {
				Toast.makeText(mContext, "转存成功", 0).show();
			} else {
				TabMainActivity.mInstance.handleResultInfo(mContext, result,
						fcommonApi.getResponseCode());
			}
			super.onPostExecute(result);
		}
	}

	/**
	 * bean is kept in a field so onPostExecute can remove that same object from both lists.
	 */
	private class DelServerDataTask extends
			AsyncTask<BaseMyBoxBean, String, String> {
		private WaitingDialog dialog = null;
		BaseMyBoxBean bean = null;

		@Override
		protected void onPreExecute() {
			dialog = new WaitingDialog(mContext, "正在删除");
			dialog.showDlg();
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(BaseMyBoxBean... params) {
			bean = params[0];
			String type = bean.getType();
			String remoteId = bean.getRemoteId();
			String result = "";
			if (type.equals("file")) {
				FileBean file = (FileBean) bean;
				if (file != null) {
					result = mCircleApi.deleteFile(mCircleIdBundle, remoteId);
					// After the server deletes the file, any local copy is deleted, and onPostExecute
					// takes it out of both lists. The result becomes a message text that
					// onPostExecute hands to handleResultInfo.
					if (result.equals("success")) {
						String filePath = file.getLocalPath();
						if (filePath != null) {
							File delfile = new File(filePath);
							if (delfile.exists()) {
								boolean delRs = delfile.delete();
								if (delRs) {
									result = "删除成功";
								} else {
									result = "删除本地物理文件失败";
								}
							} else {
								result = "删除成功";
							}
						} else {
							result = "删除成功";
						}
					}
				} else {
					result = "删除失败,请重试";
				}
			} else {
				// Folders have no local copy, so only the server call decides the result.
				result = mCircleApi.deleteFolder(mCircleIdBundle, remoteId);
				if (result.equals("success")) {
					result = "删除成功";
				}
			}
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			dialog.closeDlg();
			// Once the server has deleted it, the bean leaves both lists before the list is redrawn.
			if (result.equals("删除成功") || result.equals("删除本地物理文件失败")) {
				mData4Cache.remove(bean);
				mData4Show.remove(bean);
			}
			TabMainActivity.mInstance.handleResultInfo(mContext, result,
					mCircleApi.getResponseCode());
			mMainMyBoxAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * The params are the folder id, "0" to add or "1" to remove the shortcut, and the row position
	 * as text. A failure whose text contains 已被设置 shows an information dialog, one containing 达到最大
	 * offers the shortcut list, and any other goes to handleResultInfo.
	 */
	private class ShortcutHandleTask extends AsyncTask<String, String, String> {
		private WaitingDialog dialog = null;
		String objId = "";
		int type = 0;
		int pos = 0;
		FcommonApi fcommonApi = new FcommonApi();
		@Override
		protected void onPreExecute() {
			dialog = new WaitingDialog(mContext, "正在处理");
			dialog.showDlg();
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... params) {
			objId = params[0];
			type = Integer.valueOf(params[1]);
			pos = Integer.valueOf(params[2]);
			if(type==0){
				return fcommonApi.addShortcut(objId, "folder",1);
			}else{
				return fcommonApi.deleteShortcut(objId, "folder",1);
			}
		}

		@Override
		protected void onPostExecute(String result) {
			dialog.closeDlg();
			if (result.equals("success")) {
				if(type==0){
					Toast.makeText(mContext,getResources().getString(R.string.shortcut_add_success), 0).show();
				}else{
					Toast.makeText(mContext,getResources().getString(R.string.shortcut_del_success), 0).show();
				}
				
				mMainMyBoxAdapter.notifyDataSetChanged();
			} else {
				if(result.contains("已被设置")){
					shortHandleDlg(result, 0);
				}else if(result.contains("达到最大")){
					shortHandleDlg(result, 1);
				}else{
					TabMainActivity.mInstance.handleResultInfo(mContext, result,fcommonApi.getResponseCode());
				}
			}
		}
	}

	/**
	 * 新建文件夹
	 */
	private class CreateFolderTask extends AsyncTask<Object, String, String> {
		/**
		 * The params are the trimmed name and the enter-folder checkbox. On success the returned
		 * bean gets parent "0" at the root, the cached owner name and the current date. With the
		 * checkbox set, the new id is pushed onto the id breadcrumb and made current while still
		 * in the background.
		 */
		private WaitingDialog dialog = null;
		private boolean check = false;
		String text = null;
        FolderBean folderBean = null;
        
		@Override
		protected void onPreExecute() {
			dialog = new WaitingDialog(mContext, "正在新建文件夹");
			dialog.showDlg();
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(Object... params) {
			text = ((String) params[0]).trim();
			check = (Boolean) params[1];
			String updateResult = mCircleApi.addFolder(mCircleIdBundle,text, mCurrentParentId);
			if (updateResult.equals("success")) {
				folderBean = mCircleApi.getFolder();
				if(mCurrentParentId.equals("-1")){
					folderBean.setParentFolderRemoteId("0");
				}else{
					folderBean.setParentFolderRemoteId(mCurrentParentId);
				}
				folderBean.setOwnerName(mCreateUserName);
				folderBean.setCreateTime(DateUtil.getCurrentDate());
				folderBean.setNote("");
				if(check&&folderBean!=null){
					if(!folderBean.getRemoteId().equals("-1")){
						if(!folderBean.getRemoteId().equals(mCurrentParentId)){
							mCurrentParentIdStr = mCurrentParentIdStr + SEPARATOR
									+ folderBean.getRemoteId();
							mCurrentParentId = folderBean.getRemoteId();
						}
					  
					}
				}
				updateResult = "新建文件夹成功";
			}
			return updateResult;
		}

		@Override
		protected void onPostExecute(String result) {
			dialog.closeDlg();
			if (result.equals("新建文件夹成功")) {
				// The new folder goes to the front of both lists. When entering it, its title is
				// pushed and the shown list emptied, because a new folder has no contents.
				// Otherwise the open folder is refiltered from the cache, so the new folder sorts
				// among the folders.
				mData4Show.add(0, folderBean);
				mData4Cache.add(0, folderBean);
				if(check){
					if(!folderBean.getName().equals("")){
						mCurrentParentTitle = mCurrentParentTitle+ SEPARATOR+ folderBean.getName();
						refreshTopView(folderBean.getName());
					}
					mData4Show.clear();
					refreshListView();
				}else{
					filterDataByParentId(mCurrentParentId);
					refreshListView();
				}
				
			} else {
				TabMainActivity.mInstance.handleResultInfo(mContext, result,mCircleApi.getResponseCode());
			}
			super.onPostExecute(result);
		}
	}

	/**
	 * 获取圈子空间目录数据
	 */
	private class GetSpaceFileListAsyncTask extends AsyncTask<String, String, String> {
		/**
		 * The params are refreshType (0 or 2 replace the rows, 1 appends a page), the folder id to
		 * fetch ("-1" for the root) and a title to push, empty for reloads. Only the fetch runs in
		 * the background; every state change happens in onPostExecute on the main thread.
		 */
		private int refreshType = 0;
		String parentId = "";
		String orgName ="";
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			isLoading = true;
		}

		@Override
		protected String doInBackground(String... params) {
			refreshType = Integer.valueOf(params[0]);
			parentId = params[1];
			orgName = params[2];
			return mCircleApi.getFsInFolder(mCircleIdBundle, parentId, 1, "-1");
		}

		@Override
		protected void onPostExecute(String result) {
			isLoading = false;
			if (dlg != null) {
				dlg.closeDlg();
			}

			onLoad();
			if (result.equals("success")) {
				mLastPosRemoteId = "-1";
				if (mMainMyBoxAdapter != null) {
					mMainMyBoxAdapter.initCurrentPosition();
					mMainMyBoxAdapter.notifyDataSetChanged();
				}
				// A non-empty title means the user entered a new folder, so the title is pushed
				// onto the title breadcrumb and shown.
				if (!orgName
						.equals("")) {
					mCurrentParentTitle = mCurrentParentTitle
							+ SEPARATOR + orgName;
					refreshTopView(orgName);
				}
				// The id is pushed only when it differs from the current folder, so reloading the
				// open folder leaves the breadcrumb unchanged; "-1" is never pushed.
				if(!parentId.equals("-1")){
					if (!parentId
							.equals(mCurrentParentId)) {

						mCurrentParentIdStr = mCurrentParentIdStr
								+ SEPARATOR + parentId;

						mCurrentParentId = parentId;
					}
				  
				}
				mParentPermissionBeanList = mCircleApi.getParentPermissions();
				refreshTopbar();
				// Root permissions are stored under "0", the id that back2LastDir looks up at the
				// root.
				if(mCurrentParentId.equals("-1")){
					mPermissionHm.put("0", mParentPermissionBeanList);
				}else{
					mPermissionHm.put(mCurrentParentId, mParentPermissionBeanList);
				}
				// 刷新列表框
				/*** 根据ID重新刷新列表 **/
				List<BaseMyBoxBean> beans = mCircleApi.getFileList();

				switch (refreshType) {
				case 0: // 正常进入目录
				case 2:
					if (mData4Show.size() > 0) {
						mData4Show.clear();
					}
					// The open folder's old cache entries are removed before the new rows are
					// added, so items gone from the server do not survive in the cache.
					clearCacheData();
					if (beans.size() > 0) {
						for (int i = 0; i < beans.size(); i++) {
							mData4Show.add(beans.get(i));
							if (!isContainsObj(beans.get(i))) {
								mData4Cache.add(beans.get(i));
							}
						}
						// mCreateUserName takes the owner of the first returned row.
						mCreateUserName  = mData4Show.get(0).getOwnerName();
						if (beans.size() > 10) {
							mPageLoadHm.put(mCurrentParentId, true);
						} else {
							mPageLoadHm.put(mCurrentParentId, false);
						}
					} else {
						mPageLoadHm.put(mCurrentParentId, false);
					}
					if (mMainMyBoxAdapter != null) {
						mMainMyBoxAdapter.initCurrentPosition();
					}
					refreshListView();
					break;
				case 1: // 刷新进入目录
					/** 如果新下载数据为空，直接中断 **/
					if (beans.size() > 0) {
						BaseMyBoxBean beanNew = beans.get(beans.size() - 1);

						// Appending is skipped when the last new row has the same id as the last
						// shown row, which keeps the same page from being added twice.
						BaseMyBoxBean beanOld = mData4Show.get(mData4Show.size() - 1);

						if (beanNew == null|| beanOld == null || !beanNew.getRemoteId().equals(beanOld.getRemoteId())) {
							for (int i = 0; i < beans.size(); i++) {
								mData4Show.add(beans.get(i));
								if (!isContainsObj(beans.get(i))) {
									mData4Cache.add(beans.get(i));
								}
							}
							refreshListView();
						}
						if (beans.size() > 10) {
							mPageLoadHm.put(mCurrentParentId, true);
						} else {
							mPageLoadHm.put(mCurrentParentId, false);
						}
					} else {
						mPageLoadHm.put(mCurrentParentId, false);
					}
					if (mMainMyBoxAdapter != null) {
						mMainMyBoxAdapter.initCurrentPosition();
					}
					break;
				default:
					break;
				}
				loadThumbnail(mData4Show);
			} else {
				TabMainActivity.mInstance.handleResultInfo(mContext, result,mCircleApi.getResponseCode());
			}
			super.onPostExecute(result);
		}
	}

	/**
	 * 获取文档预览信息
	 */
	private class GetPreviewUrlAsyncTask extends AsyncTask<String, String, String> {
		/**
		 * doInBackground only stores its three arguments and returns success. onPostExecute then
		 * opens PreviewFileWebViewActivity with the URL held by the PreviewApi created in
		 * onPreExecute, the file id and the one-file preview JSON.
		 */
		PreviewApi previewApi = null;
		String fileId = "";
		String fileName = "";
		String dataJson = "";
		WaitingDialog dlg = null;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			previewApi = new PreviewApi();
			dlg = new WaitingDialog(mContext, "正在加载");
			dlg.showDlg();
		}

		@Override
		protected String doInBackground(String... params) {
			fileId = params[0];
			fileName = params[1];
			dataJson = params[2];
			return "success";
		}

		@Override
		protected void onPostExecute(String result) {
			dlg.closeDlg();
			if (result.equals("success")) {
				String url = previewApi.getPreviewUrl();
				Intent intent = new Intent(mContext,PreviewFileWebViewActivity.class);
				intent.putExtra("preview_url", url);
				intent.putExtra("file_id", fileId);
				intent.putExtra("mDiskType", 2);
				intent.putExtra("mCircleId", mCircleIdBundle);
				intent.putExtra("mFileSrcType", 2);
				intent.putExtra("preViewDataJson", dataJson);
				intent.putExtra("is_form", false);
				intent.putExtra("extra_id", "");
				startActivity(intent);
				CommonUtils.log("i", "GetPreviewUrlAsyncTask===>","GetNewAppAsyncTask successed" + url);
			} else {
				Toast.makeText(mContext, result, 0).show();
				CommonUtils.log("i", "GetPreviewUrlAsyncTask===>","GetNewAppAsyncTask failed");
			}
			super.onPostExecute(result);
		}
	}

	/**
	 * 将剪切的文件或文件夹移动到当前目录
	 */
	private class PasteTask extends AsyncTask<Object, String, String> {
		/**
		 * The params are the cut bean, the target folder id and the role type (0 keep, 1 drop). A
		 * move into the bean's own parent is refused without a request. For folders, a target
		 * whose breadcrumb contains the folder's id is also refused: with breadcrumb
		 * "0------A------B", pasting folder A while inside B fails because A is an ancestor.
		 */
		private WaitingDialog dialog = null;
		private String goalParentId = "0";

		@Override
		protected void onPreExecute() {
			dialog = new WaitingDialog(mContext, "正在粘贴");
			dialog.showDlg();
			super.onPreExecute();
		}

		@Override
		protected void onPostExecute(String result) {
			if (result.equals("粘贴成功")) {
				// On success the bean leaves the cache and the open folder reloads, so the moved
				// item appears in its new place; the paste bar and the cut bean are then cleared.
				mData4Cache.remove(mPasteObjBean);
				dlg = new WaitingDialog(mContext, "正在加载");
				dlg.showDlg();
				if(mCurrentParentId.equals("0")){
					new GetSpaceFileListAsyncTask().execute("0", "-1", "");
				}else{
					new GetSpaceFileListAsyncTask().execute("0", mCurrentParentId, "");
				}
				
				mPasteLL.setVisibility(View.GONE);
				mPasteObjBean = null;
				new HyCloudToast().show(result);
			} else {
				TabMainActivity.mInstance.handleResultInfo(mContext, result,
						mCircleApi.getResponseCode());
			}
			dialog.closeDlg();

			super.onPostExecute(result);
		}

		@Override
		protected String doInBackground(Object... params) {
			String updateResult = "";
			int roleType = (Integer)params[2];
			BaseMyBoxBean box = (BaseMyBoxBean) params[0];
			goalParentId = (String)params[1];
			String type = box.getType();
			String remoteId = box.getRemoteId();
			if (type.equals("file")) {
				if(box.getParentFolderRemoteId().equals(goalParentId)){
					updateResult = "文件未移动";
				}else{
					updateResult = mCircleApi.updateFile(mCircleIdBundle, remoteId, box.getName(), goalParentId,roleType);
					if (updateResult.equals("success")) {
						updateResult = "粘贴成功";
					}
				}
			} else {
				FolderBean oldFolder = (FolderBean) box;
				if(oldFolder.getParentFolderRemoteId().equals(goalParentId)){
					updateResult = "文件夹未移动";
				}else if(Arrays.asList(mCurrentParentIdStr.split(SEPARATOR)).contains(oldFolder.getRemoteId())){
					updateResult = "粘贴失败,不能粘贴在自己目录下面";
				}else{
					updateResult = mCircleApi.updateFolder(mCircleIdBundle, remoteId, box.getName(), goalParentId,roleType); 
					if (updateResult.equals("success")) {
						updateResult = "粘贴成功";
					}
				}
			}
			return updateResult;
		}
	}
}
