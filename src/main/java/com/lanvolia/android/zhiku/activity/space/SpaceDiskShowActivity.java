/*
 * Shows one folder level of a circle's shared disk as a pull-to-refresh list, and lets the user
 * open, rename, delete, cut and paste, copy elsewhere and mark folders as frequently used.
 * onCreate reads the circle and the start folder from the intent and runs
 * GetSpaceFileListAsyncTask. Its result fills mData4Show, the current level, and mData4Cache,
 * every bean fetched so far, and pushes the opened folder onto id and title trails joined with
 * SEPARATOR. Going back pops those trails and refilters the cache without a network call. Server
 * actions run in AsyncTasks whose onPostExecute updates the lists and the adapter on the UI
 * thread.
 */
package com.lanvolia.android.zhiku.activity.space;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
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
import com.lanvolia.android.zhiku.activity.index.TabMainInfoActivity;
import com.lanvolia.android.zhiku.activity.previewfile.PreviewFileActivity;
import com.lanvolia.android.zhiku.activity.previewfile.PreviewFileWebViewActivity;
import com.lanvolia.android.zhiku.api.CircleApi;
import com.lanvolia.android.zhiku.api.FcommonApi;
import com.lanvolia.android.zhiku.api.PreviewApi;
import com.lanvolia.android.zhiku.dialog.HyCloudToast;
import com.lanvolia.android.zhiku.dialog.HyWarningDialog;
import com.lanvolia.android.zhiku.dialog.WaitingDialog;
import com.lanvolia.android.zhiku.json.FcommonJson;
import com.lanvolia.android.zhiku.model.BaseMyBoxBean;
import com.lanvolia.android.zhiku.model.FileBean;
import com.lanvolia.android.zhiku.model.FolderBean;
import com.lanvolia.android.zhiku.model.PermissionBean;
import com.lanvolia.android.zhiku.model.PhotoBean;
import com.lanvolia.android.zhiku.service.ListenNetState;
import com.lanvolia.android.zhiku.threads.DownLoadThumbnailTask;
import com.lanvolia.android.zhiku.transmitter.BaseTask;
import com.lanvolia.android.zhiku.transmitter.TaskManager;
import com.lanvolia.android.zhiku.utils.CommonUtils;
import com.lanvolia.android.zhiku.utils.DateUtil;
import com.lanvolia.android.zhiku.utils.FileUtil;
import com.lanvolia.android.zhiku.view.XListView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SpaceDiskShowActivity extends BaseActivity implements
        XListView.IXListViewListener {
    /**
     * Request codes for startActivityForResult. onActivityResult acts on RESAVE_RESULT and
     * SDCARD_RESULT. NEW_DOCUMENT_RESULT is the code the edit button uses when it opens
     * NewDocumentActivity.
     */
    private final int SELECT_PICTURE = 1;
    private final int CAMERA_RESULT = 2;
    private final int VIDEO_RESULT = 3;
    private final int RESAVE_RESULT = 4;
    private final int SDCARD_RESULT = 104;
    private final int NEW_DOCUMENT_RESULT = 105;

    /**
     * Joins folder ids and titles into the trail strings that generateCurrentParentId,
     * generateTitleName and PasteTask split again. String.split takes a regex, and these dashes
     * have no special meaning in a regex, so they match literally.
     */
    private static final String SEPARATOR = "------";// 分隔符
    private Context mContext;
    private Button mTopBackBtn;
    private TextView mTitleTv;
    private LinearLayout mPasteLL;
    private Button mPasteBtn;
    private Button mCancelPasteBtn;
    private RadioButton mBottom01Btn;
    private RadioButton mBottom02Btn;
    private RadioButton mBottom03Btn;
    private RadioButton mBottom04Btn;
    private ImageView mIndexToastIv;
    private ImageView mTweetToastIv;
    private View mDividerView;

    private RelativeLayout mEmptyContentLL;
    private TextView mEmptyContentTv;
    private ImageView mEmptyIv;

    private XListView mBoxDataLv;

    /**
     * Id of the folder whose contents are listed. "0" and "-1" both stand for the circle root:
     * filterDataByParentId maps "-1" to "0", and back2LastDir closes the screen at either value or
     * at the start folder.
     */
    private String mCurrentParentId = "0";
    /**
     * Trail of folder ids from the start folder down to the current one. Starting at A and opening
     * B then C gives "A------B------C". GetSpaceFileListAsyncTask pushes onto it and
     * generateCurrentParentId pops from it.
     */
    private String mCurrentParentIdStr = "";// 用于记录从首页到当前页面的全部ID
    /**
     * Folder names matching the id trail. GetSpaceFileListAsyncTask appends each non-empty name
     * with SEPARATOR in front, so the string starts with SEPARATOR once the first name has been
     * added.
     */
    private String mCurrentParentTitle = "";// 用于记录从首页到当前页面的全部标题
    private String mParentTitleBundle = "";
    private String mParentIdBundle = "";
    private String mCircleIdBundle = "";
    /**
     * Id of a file to scroll to and highlight after the first list build. locateObjPosition clears
     * it after one attempt.
     */
    private String mDynamicObjId = "";
    /**
     * Shared by the list, delete, paste and rename tasks. After getFsInFolder succeeds, the parent
     * permissions and the file list are read from this same instance. getResponseCode supplies the
     * code that is passed to the result handler.
     */
    private CircleApi mCircleApi = new CircleApi();
    private SpaceDiskShowAdapter mMainMyBoxAdapter = null;
    /**
     * Beans of the current level, in the order shown. The adapter is built over this list object,
     * so sortDataShowList, which swaps in a new list, must be followed by refreshListView.
     */
    private List<BaseMyBoxBean> mData4Show = new ArrayList<BaseMyBoxBean>();// 当前页面显示数据
    /**
     * Beans from every folder loaded in this screen. An entry counts as a duplicate only when both
     * its remote id and its parent id match (isContainsObj). back2LastDir rebuilds mData4Show from
     * this cache.
     */
    private List<BaseMyBoxBean> mData4Cache = new ArrayList<BaseMyBoxBean>();// 全部数据

    /**
     * Registered once in onCreate and unregistered in onDestroy. Its handler redraws the list.
     */
    private ThumbnailRefreshRecevier mThumbnailRefreshRecevier = null;
    private List<PermissionBean> mParentPermissionBeanList;

    /**
     * Folder id to that folder's own permission list. An entry is stored after each successful
     * load of the folder.
     */
    private Map<String, List<PermissionBean>> mPermissionHm = new HashMap<String, List<PermissionBean>>();

    /**
     * Menu labels. onLongClick finds the chosen action by comparing the picked text with these
     * fields, so the four labels must stay distinct.
     */
    protected String mDelFile = "删除";
    protected String mCut = "剪切";
    protected String mSetShortcut = "设置为常用文件夹";
    protected String mDelShortcut = "取消设置常用文件夹";

    //粘贴功能对象
    private BaseMyBoxBean mPasteObjBean = null;
    /**
     * Bean picked for copying into another folder. It is set when the restore button is tapped,
     * read by ResaveDataAsyncTask after the folder picker returns, and cleared by that task
     * whatever the result.
     */
    private BaseMyBoxBean mResaveBoxObj = null;

    /**
     * Remote id of the row with open options. "-1" means no row. Each option tap, item click and
     * back step resets it.
     */
    public String mLastPosRemoteId = "-1";


    private AppContextData mAppContextData;
    /**
     * Transfer queue. skip2OpenFileAct and filterData look up running uploads and downloads here
     * by the bean's remote id.
     */
    private TaskManager mTaskManager = null;
	FileUtil fileUtil = new FileUtil();
	private FileBean mFileTmpBean=null;
    
	/**
	 * Waiting dialog shared by list loads. Callers show it before starting
	 * GetSpaceFileListAsyncTask, and that task closes it in onPostExecute.
	 */
	WaitingDialog dlg=null;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.act_space_disk_show);
        mContext = this;

        mAppContextData = AppContextData.getInstance();
        mTaskManager = mAppContextData.getTaskManagerInstance();

        // initData must run before setViews, because setViews puts mParentTitleBundle in the title
        // bar and the first load reads mCurrentParentId.
        initData();
        findViews();
        setViews();

        // The null check keeps the receiver from being registered twice for this instance.
        if (mThumbnailRefreshRecevier == null) {
            IntentFilter filter = new IntentFilter("THUMBNAIL_FINISH");
            mThumbnailRefreshRecevier = new ThumbnailRefreshRecevier();
            mContext.registerReceiver(mThumbnailRefreshRecevier, filter);
        }
        //异步加载圈子空间数据
		  dlg = new WaitingDialog(mContext, "正在加载");
		  dlg.showDlg();
        // Refresh type "0" replaces the shown list. The start folder's name is passed so it is
        // pushed onto the title trail. Because the parent equals mCurrentParentId, the id trail is
        // not extended.
        new GetSpaceFileListAsyncTask().execute("0", mCurrentParentId, mParentTitleBundle);
    }

    /**
     * 初始化数据
     */
    private void initData() {
        Intent intent = getIntent();
        mParentTitleBundle = intent.getStringExtra("mCircleTitleBundle");
        mCircleIdBundle = intent.getStringExtra("mCircleIdBundle");
        mParentIdBundle = intent.getStringExtra("mCurrentParentId");
        mDynamicObjId = intent.getStringExtra("obj_id");
        // The id trail and the current id both start at the start folder, so that folder is the
        // floor that back2LastDir stops at.
        mCurrentParentIdStr = mParentIdBundle;
        mCurrentParentId = mParentIdBundle;

    }

    /**
     * 寻找视图
     */
    private void findViews() {
        mTopBackBtn = (Button) findViewById(R.id.act_common_topbar_back_btn);
        mPasteLL = (LinearLayout) findViewById(R.id.act_space_float_btn_paster_ll);
        mPasteBtn = (Button) findViewById(R.id.act_space_float_paster_btn);
        mCancelPasteBtn = (Button) findViewById(R.id.act_space_float_cancel_btn);
        mBottom01Btn = (RadioButton) findViewById(R.id.common_bottom_01);
        mBottom02Btn = (RadioButton) findViewById(R.id.common_bottom_02);
        mBottom03Btn = (RadioButton) findViewById(R.id.common_bottom_03);
        mBottom04Btn = (RadioButton) findViewById(R.id.common_bottom_04);

        mEmptyContentLL = (RelativeLayout) findViewById(R.id.act_fragment_content_ll);
        mEmptyContentTv = (TextView) findViewById(R.id.act_fragment_content_tv);
        mEmptyIv = (ImageView) findViewById(R.id.act_fragment_content_iv);

        mIndexToastIv = (ImageView) findViewById(R.id.common_new_index_iv);
        mTweetToastIv = (ImageView) findViewById(R.id.common_new_tweet_iv);
        mTitleTv = (TextView) findViewById(R.id.act_common_topbar_title_tv);
        mBoxDataLv = (XListView) findViewById(R.id.act_space_file_lv);
    }

    /**
     * 设置视图
     */
    private void setViews() {
        // Highlights the text of the second bottom tab in white. The four tabs themselves return
        // to TabMainActivity.
        mBottom02Btn.setTextColor(Color.parseColor("#FFFFFF"));
        mTopBackBtn.setOnClickListener(onClick);
        mBottom01Btn.setOnClickListener(onClick);
        mBottom02Btn.setOnClickListener(onClick);
        mBottom03Btn.setOnClickListener(onClick);
        mBottom04Btn.setOnClickListener(onClick);

        mTitleTv.setText(mParentTitleBundle);
        mTitleTv.setOnClickListener(onClick);

        // Only pull-down refresh is turned on. It reaches onRefresh through the listener set
        // below, and onLoadMore has an empty body.
        mBoxDataLv.setPullLoadEnable(false);
        mBoxDataLv.setPullRefreshEnable(true); // 允许刷新
        mBoxDataLv.setOnItemClickListener(onItemClick);
        mBoxDataLv.setOnScrollListener(onScrollEvent);
        mBoxDataLv.setXListViewListener(this);

        mPasteBtn.setOnClickListener(onClick);
        mCancelPasteBtn.setOnClickListener(onClick);

        refreshUnreadNum();
    }

    /**
     * 刷新未读消息视图
     */
    private void refreshUnreadNum() {
        try {
            // The tweet badge shows when module 8 is not closed and its unread count in
            // TabMainInfoActivity is above zero. The surrounding try drops any exception, which
            // leaves both badges as they were.
            if (!AppContextData.getInstance().getCustomInfoBeanInstance()
                    .isModuleClosed(8)
                    && TabMainInfoActivity.mUnreadNum[8] > 0
                    ) {
                mTweetToastIv.setVisibility(View.VISIBLE);
            } else {
                mTweetToastIv.setVisibility(View.INVISIBLE);
            }

            // The index badge follows the total unread count: it is hidden at zero or below and
            // shown above zero.
            if (TabMainInfoActivity.mAllInfoNum <= 0) {
                mIndexToastIv.setVisibility(View.INVISIBLE);
            } else {
                mIndexToastIv.setVisibility(View.VISIBLE);
            }

        } catch (Exception e) {
        }
    }

    /**
     * XList View得通用操作
     */
    private void onLoad() {
        // Ends the pull animations and stamps the refresh time. GetSpaceFileListAsyncTask calls
        // this first in onPostExecute, whether the load succeeded or failed.
        mBoxDataLv.stopRefresh();
        mBoxDataLv.stopLoadMore();
        mBoxDataLv.setRefreshTime(DateUtil.getCurrentDate());
    }

    @Override
    public void onRefresh() {
        //异步加载圈子空间数据
        if (mCurrentParentId.equals("0")) {
            new GetSpaceFileListAsyncTask().execute("0", "-1", "");
        } else {
            new GetSpaceFileListAsyncTask().execute("0", mCurrentParentId, "");
        }

    }

    @Override
    public void onLoadMore() {

    }

    /**
     * 列表滚动监听，不做处理
     */
    private AbsListView.OnScrollListener onScrollEvent = new AbsListView.OnScrollListener() {
        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        }

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
        }
    };

    /**
     * 设置按钮OnClick
     */
    private View.OnClickListener onClick = new View.OnClickListener() {
        public void onClick(View v) {
            switch (v.getId()) {
                // The top back button climbs one folder, the same as the hardware back key in
                // onKeyDown.
                case R.id.act_common_topbar_back_btn:
                    back2LastDir();
                    break;
                case R.id.act_space_float_paster_btn:
                    pasteObj();
                    break;
                // Cancelling the paste hides the paste bar and forgets the cut bean. Nothing has
                // been sent to the server at this point.
                case R.id.act_space_float_cancel_btn:
                    mPasteLL.setVisibility(View.GONE);
                    mPasteObjBean = null;
                    break;
                // Each bottom tab opens TabMainActivity with switchId 0 to 3 and closes this
                // screen.
                case R.id.common_bottom_01:
                    Intent intentIndex = new Intent(SpaceDiskShowActivity.this, TabMainActivity.class);
                    intentIndex.putExtra("switchId", 0);
                    mContext.startActivity(intentIndex);
                    finish();
                    break;
                case R.id.common_bottom_02:
                    Intent intentHome = new Intent(SpaceDiskShowActivity.this, TabMainActivity.class);
                    intentHome.putExtra("switchId", 1);
                    mContext.startActivity(intentHome);
                    finish();
                    break;
                case R.id.common_bottom_03:
                    Intent intentContacts = new Intent(SpaceDiskShowActivity.this, TabMainActivity.class);
                    intentContacts.putExtra("switchId", 2);
                    mContext.startActivity(intentContacts);
                    finish();
                    break;
                case R.id.common_bottom_04:
                    Intent intentInfo = new Intent(SpaceDiskShowActivity.this, TabMainActivity.class);
                    intentInfo.putExtra("switchId", 3);
                    mContext.startActivity(intentInfo);
                    finish();
                    break;

                default:
                    break;

            }
        }
    };

    /**
     * 列表项点击，打开文件或文件夹
     */
    private AdapterView.OnItemClickListener onItemClick = new AdapterView.OnItemClickListener() {
        // The list position is one ahead of the mData4Show index, so position 1 maps to the first
        // bean. The open options row and any highlight from locateObjPosition are cleared around
        // the open.
        public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
                                long arg3) {
            refreshOptionView();
            if (mMainMyBoxAdapter != null) {
                mMainMyBoxAdapter.initCurrentPosition();
                mMainMyBoxAdapter.notifyDataSetChanged();
            }

            BaseMyBoxBean bean = mData4Show.get(arg2 - 1);
            openListItem(bean, arg2 - 1);
            // Clears the highlight that locateObjPosition may have set, so the jumped-to row no
            // longer stands out after the user taps a row.
            mMainMyBoxAdapter.setSelectedPos(-1);
            mMainMyBoxAdapter.notifyDataSetChanged();
        }
    };


    /**
     * 清空上一个被点击的对象的视图源数据
     */
    private void refreshOptionView() {
        if (mMainMyBoxAdapter != null) {
            mMainMyBoxAdapter.initCurrentPosition();
            mMainMyBoxAdapter.notifyDataSetChanged();
        }
        mLastPosRemoteId = "-1";
    }

    /**
     * 根据当前目录Id过滤数据
     */
    private void filterDataByParentId(String oldParentId) {
        // Rebuilds the current level from the cache by matching each bean's parent id with
        // mCurrentParentId. When the cache is empty, the shown list is left empty and thumbnails
        // and sorting are skipped.
        if (mData4Show != null && mData4Show.size() > 0) {
            mData4Show.clear();
        }
        if (mData4Cache.size() == 0) {
            return;
        } else {
            // A parent of "-1" is the root request form. Root beans are cached with parent "0", so
            // the filter has to look for "0".
            if (oldParentId.equals("-1")) {
                mCurrentParentId = "0";
            }
            for (int i = 0; i < mData4Cache.size(); i++) {
                BaseMyBoxBean bean = mData4Cache.get(i);
                if (bean != null) {
                    if (bean.getParentFolderRemoteId().equals(mCurrentParentId)) {
                        mData4Show.add(bean);
                    }
                }
            }
        }
        // Thumbnails are requested before sorting, and both work on the same beans.
        // refreshListView must come afterwards, because sorting swaps in a new list object.
        loadThumbnail(mData4Show);//加载缩略图
        sortDataShowList();//排序
    }

    /**
     * 将展示数据先添加目录，再添加文件
     */
    private void sortDataShowList() {

        // A stable split of the level: folders first, then files, each group in its original
        // order. [f1, d1, f2, d2] becomes [d1, d2, f1, f2]. Beans whose type is neither "folder"
        // nor "file", and null entries, are left out.
        if (mData4Show.size() == 0) {
            return;
        }
        List<BaseMyBoxBean> list = new ArrayList<BaseMyBoxBean>();
        for (int i = 0; i < mData4Show.size(); i++) {
            BaseMyBoxBean box = mData4Show.get(i);
            if (box != null) {
                if (box.getType().equals("folder")) {
                    list.add(box);
                }
            }
        }
        for (int i = 0; i < mData4Show.size(); i++) {
            BaseMyBoxBean box = mData4Show.get(i);
            if (box != null) {
                if (box.getType().equals("file")) {
                    list.add(box);
                }
            }
        }
        // The old list object is emptied before the field is reassigned, so an adapter still
        // holding it shows no rows until refreshListView builds a new one.
        mData4Show.clear();
        mData4Show = list;
    }

    /**
     * 通过记录从个人目录到当前目录的全部目录ID得到当前目录父目录ID
     *
     * @return
     */
    private String generateCurrentParentId() {
        // Pops the last id off the trail and returns the new current folder. "A------B------C"
        // becomes trail "A------B" and returns "B". "A------B" resets the trail and
        // mCurrentParentId to A and returns "A". A one-element trail returns the start id and
        // leaves everything unchanged.
        String ret = "";
        String[] arr = mCurrentParentIdStr.split(SEPARATOR);
        if (arr.length > 1) {

            String newStr = mParentIdBundle;

            if (arr.length == 2) {
                mCurrentParentId = mParentIdBundle;
                mCurrentParentIdStr = mParentIdBundle;
            } else if (arr.length > 2) {
                for (int i = 1; i < arr.length - 1; i++) {
                    newStr = newStr + SEPARATOR + arr[i];
                }
                mCurrentParentIdStr = newStr;
            }
            ret = arr[arr.length - 2];
        } else {
            ret = mParentIdBundle;
        }
        return ret;
    }

    /**
     * 通过记录从个人目录到当前目录的全部目录名得到当前目录父目录名
     *
     * @return
     */
    private String generateTitleName() {
        // The same pop as generateCurrentParentId, applied to the title trail. It returns the name
        // that refreshTopView shows, or the start title when the trail holds one element or less.
        String ret = "";
        String[] arr = mCurrentParentTitle.split(SEPARATOR);
        if (arr.length > 1) {
            String newStr = mParentTitleBundle;
            if (arr.length == 2) {
                mCurrentParentTitle = mParentTitleBundle;
            } else if (arr.length > 2) {
                for (int i = 1; i < arr.length - 1; i++) {
                    newStr = newStr + SEPARATOR + arr[i];
                }
                mCurrentParentTitle = newStr;
            }
            ret = arr[arr.length - 2];
        } else {
            ret = mParentTitleBundle;
        }
        return ret;
    }

    /**
     * 检测当前的beanOld对象数据是否已加载过
     *
     * @param beanOld 检测是否属于后台的数据
     * @return boolean
     */
    private boolean isContainsObj(BaseMyBoxBean beanOld) {

        // A linear scan of the cache. The bean counts as present only when both the remote id and
        // the parent id match, so a bean that now sits under another parent is added as a new
        // cache entry.
        boolean ret = false;
        if (mData4Cache != null && mData4Cache.size() > 0) {
            for (int i = 0; i < mData4Cache.size(); i++) {
                BaseMyBoxBean bean = mData4Cache.get(i);
                if (bean != null) {
                    if (bean.getRemoteId().equals(beanOld.getRemoteId())) {
                        if (bean.getParentFolderRemoteId().equals(beanOld.getParentFolderRemoteId())) {
                            ret = true;
                            break;
                        }
                    }
                }
            }
        }
        return ret;
    }

    /**
     * 刷新数据到ListView
     */
    private void refreshListView() {
        // A new adapter is built on each call over the current mData4Show object, which stays
        // correct after sortDataShowList has replaced that object. Setting the adapter must come
        // before locateObjPosition, which highlights a row through it.
        mMainMyBoxAdapter = new SpaceDiskShowAdapter(mContext, this,
                mData4Show);
        mBoxDataLv.setAdapter(mMainMyBoxAdapter);
        locateObjPosition();
        if (mData4Show.size() > 0) {
            mEmptyContentLL.setVisibility(View.GONE);
        } else {
            mEmptyContentLL.setVisibility(View.VISIBLE);
            mEmptyContentTv.setText("该目录没有任何文件或文件夹");
        }

    }

    /**
     * 定位文件位置
     */
    private void locateObjPosition() {

        // Runs only while a target id is pending. The id is cleared after this one attempt, so
        // later refreshes neither jump nor show the missing-file toast again.
        if (mDynamicObjId != null && !mDynamicObjId.equals("")) {
            boolean isExist = false;

            if (mData4Show != null && mData4Show.size() > 0) {
                for (int i = 0; i < mData4Show.size(); i++) {
                    BaseMyBoxBean box = mData4Show.get(i);
                    if (box != null && box.getType() == "file") {
                        FileBean file = (FileBean) box;
                        if (file.getRemoteId().equals(mDynamicObjId)) {
                            mBoxDataLv.setSelection(i);
                            isExist = true;
                            mMainMyBoxAdapter.setSelectedPos(i);
                            mMainMyBoxAdapter.notifyDataSetChanged();
                            break;
                        }
                    }
                }
                mDynamicObjId = "";
            } else {
                mDynamicObjId = "";
            }

            if (!isExist) {
                // Shown when no file matched, including when the level is empty. The duration 0 is
                // Toast.LENGTH_SHORT.
                Toast.makeText(mContext, "该文件已不存在", 0).show();
            }
        }
    }


    /**
     * 刷新头部视图显示数据
     */
    private void refreshTopView(String titleName) {
        // An empty name, as in a refresh or at the start folder, falls back to the start title.
        if (titleName.equals("")) {
            mTitleTv.setText(mParentTitleBundle);
        } else {
            mTitleTv.setText(titleName);
        }
    }


    /**
     * 文件夹和文件对象可操作的视图
     *
     * @param v
     * @param bean 当前的对象
     * @param pos  当前对象的位置
     */
    public void optionLLShow(View v, final BaseMyBoxBean bean, final int pos) {
        // Makes option buttons visible in the row view v according to the bean's permission codes.
        // optionsNum counts the buttons shown. Once three are shown, the remaining actions go into
        // a "more" button that opens the onLongClick menu. With no buttons at all, a placeholder
        // button that only closes the options is shown. Buttons are only switched to visible here,
        // never hidden.
        Button btn;
        int optionsNum = 0;

        if (bean.getType() == "file") {

            // The edit button appears for txt files up to 1 MiB that also carry the rename
            // permission (checkIsCanEdit). It opens NewDocumentActivity with disk type 2 and the
            // current circle and folder.
            if (checkIsCanEdit(bean)) {//如果是txt文档就可以显示在线编辑按钮
                btn = (Button) v
                        .findViewById(R.id.act_mybox_list_item_option_open_btn);
                btn.setVisibility(View.VISIBLE);
                btn.setText("编辑");
                btn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mLastPosRemoteId = "-1";
                        if (mMainMyBoxAdapter != null) {
                            mMainMyBoxAdapter.initCurrentPosition();
                            mMainMyBoxAdapter.notifyDataSetChanged();
                        }

                        FileBean file = (FileBean) bean;
                        Intent intent = new Intent(mContext, NewDocumentActivity.class);
                        intent.putExtra("file_id", file.getRemoteId());
                        intent.putExtra("file_path", file.getLocalPath());
                        intent.putExtra("file_name", file.getName());
                        intent.putExtra("file_ext", file.getExtType());
                        intent.putExtra("file_paas_id", file.getPaasId());
                        intent.putExtra("file_size", file.getSize());
                        intent.putExtra("disk_type", 2);
                        intent.putExtra("circle_id", mCircleIdBundle);
                        intent.putExtra("parent_id", mCurrentParentId);
                        startActivityForResult(intent, NEW_DOCUMENT_RESULT);
                    }
                });
                optionsNum += 1;
            }
            // The restore button remembers the bean, then lets the user pick a target folder in
            // ResaveSpaceDataActivity. The chosen folder comes back in onActivityResult under
            // RESAVE_RESULT.
            if (checkPermissionByCode(bean.getPermissionBeanList(), "file_dump")) {
                btn = (Button) v
                        .findViewById(R.id.act_mybox_list_item_option_restore_btn);
                btn.setVisibility(View.VISIBLE);
                btn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mLastPosRemoteId = "-1";
                        if (mMainMyBoxAdapter != null) {
                            mMainMyBoxAdapter.initCurrentPosition();
                            mMainMyBoxAdapter.notifyDataSetChanged();
                        }
                        mResaveBoxObj = bean;
                        Intent intent = new Intent(mContext, ResaveSpaceDataActivity.class);
                        startActivityForResult(intent, RESAVE_RESULT);
                    }
                });
                optionsNum += 1;
            }

            if (checkPermissionByCode(bean.getPermissionBeanList(), "file_rename")) {
                btn = (Button) v
                        .findViewById(R.id.act_mybox_list_item_option_rename_btn);
                btn.setVisibility(View.VISIBLE);
                btn.setOnClickListener(new View.OnClickListener() {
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
                optionsNum += 1;
            }
            // Edit, restore and rename are the three file buttons that can come first. When all
            // three are shown, the "more" menu lists both delete and cut whenever either of those
            // two permissions is held.
            if (optionsNum == 3) {
                if (checkPermissionByCode(bean.getPermissionBeanList(), "file_del")
                        || checkPermissionByCode(bean.getPermissionBeanList(), "file_move")) {
                    btn = (Button) v
                            .findViewById(R.id.act_mybox_list_item_option_more_btn);
                    btn.setVisibility(View.VISIBLE);
                    btn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            mLastPosRemoteId = "-1";
                            if (mMainMyBoxAdapter != null) {
                                mMainMyBoxAdapter.initCurrentPosition();
                                mMainMyBoxAdapter.notifyDataSetChanged();
                            }
                            String[] strArray =
                                    {mDelFile, mCut};
                            onLongClick(strArray, bean, pos);
                        }
                    });
                }
            } else {
                // With fewer than three buttons, delete and cut get their own buttons. Deleting
                // the bean that is currently cut also hides the paste bar.
                if (checkPermissionByCode(bean.getPermissionBeanList(), "file_del")) {
                    btn = (Button) v
                            .findViewById(R.id.act_mybox_list_item_option_del_btn);
                    btn.setVisibility(View.VISIBLE);
                    btn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            mLastPosRemoteId = "-1";
                            if (mMainMyBoxAdapter != null) {
                                mMainMyBoxAdapter.initCurrentPosition();
                                mMainMyBoxAdapter.notifyDataSetChanged();
                            }
                            if (mPasteObjBean != null && mPasteObjBean.getRemoteId().equals(bean.getRemoteId())) {
                                mPasteLL.setVisibility(View.GONE);
                            }

                            delItemObjDlg(bean);
                        }
                    });
                    optionsNum += 1;
                }
                if (checkPermissionByCode(bean.getPermissionBeanList(), "file_move")) {
                    btn = (Button) v
                            .findViewById(R.id.act_mybox_list_item_option_cut_btn);
                    btn.setVisibility(View.VISIBLE);
                    btn.setOnClickListener(new View.OnClickListener() {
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
                    optionsNum += 1;
                }
            }


        } else {
            // Folder buttons follow the same pattern as files, without an edit button. The
            // frequent-folder action toggles on whether the folder's id is in the shortcut map.
            if (checkPermissionByCode(bean.getPermissionBeanList(), "folder_dump")) {
                btn = (Button) v
                        .findViewById(R.id.act_mybox_list_item_option_restore_btn);
                btn.setVisibility(View.VISIBLE);
                btn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mLastPosRemoteId = "-1";
                        if (mMainMyBoxAdapter != null) {
                            mMainMyBoxAdapter.initCurrentPosition();
                            mMainMyBoxAdapter.notifyDataSetChanged();
                        }
                        mResaveBoxObj = bean;
                        Intent intent = new Intent(mContext, ResaveSpaceDataActivity.class);
                        startActivityForResult(intent, RESAVE_RESULT);
                    }
                });
                optionsNum += 1;
            }
            if (checkPermissionByCode(bean.getPermissionBeanList(), "folder_rename")) {
                btn = (Button) v
                        .findViewById(R.id.act_mybox_list_item_option_rename_btn);
                btn.setVisibility(View.VISIBLE);
                btn.setOnClickListener(new View.OnClickListener() {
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
                optionsNum += 1;
            }

            if (optionsNum == 3) {
                if (checkPermissionByCode(bean.getPermissionBeanList(), "folder_del")
                        || checkPermissionByCode(bean.getPermissionBeanList(), "folder_move")) {
                    btn = (Button) v
                            .findViewById(R.id.act_mybox_list_item_option_more_btn);
                    btn.setVisibility(View.VISIBLE);
                    btn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            mLastPosRemoteId = "-1";
                            if (mMainMyBoxAdapter != null) {
                                mMainMyBoxAdapter.initCurrentPosition();
                                mMainMyBoxAdapter.notifyDataSetChanged();
                            }
                            String[] strArray;
                            if (AppContextData.getInstance().getShortcutIdsTempInstance().containsKey(bean.getRemoteId())) {
                                String[] tmpArray =
                                        {mDelFile, mCut, mDelShortcut};
                                strArray = tmpArray;
                            } else {
                                String[] tmpArray =
                                        {mDelFile, mCut, mSetShortcut};
                                strArray = tmpArray;
                            }

                            onLongClick(strArray, bean, pos);
                        }
                    });
                }

            } else {
                if (checkPermissionByCode(bean.getPermissionBeanList(), "folder_del")) {
                    btn = (Button) v
                            .findViewById(R.id.act_mybox_list_item_option_del_btn);
                    btn.setVisibility(View.VISIBLE);
                    btn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            mLastPosRemoteId = "-1";
                            if (mMainMyBoxAdapter != null) {
                                mMainMyBoxAdapter.initCurrentPosition();
                                mMainMyBoxAdapter.notifyDataSetChanged();
                            }
                            if (mPasteObjBean != null && mPasteObjBean.getRemoteId().equals(bean.getRemoteId())) {
                                mPasteLL.setVisibility(View.GONE);
                            }

                            delItemObjDlg(bean);
                        }
                    });
                    optionsNum += 1;
                }

                // After the delete button, three shown buttons (restore, rename, delete) move cut
                // and the shortcut toggle into the "more" menu. The menu offers either "set" or
                // "unset" depending on whether the folder is already in the shortcut map.
                if (optionsNum == 3) {
                    btn = (Button) v
                            .findViewById(R.id.act_mybox_list_item_option_more_btn);
                    btn.setVisibility(View.VISIBLE);
                    btn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            mLastPosRemoteId = "-1";
                            if (mMainMyBoxAdapter != null) {
                                mMainMyBoxAdapter.initCurrentPosition();
                                mMainMyBoxAdapter.notifyDataSetChanged();
                            }
                            String[] strArray;
                            if (AppContextData.getInstance().getShortcutIdsTempInstance().containsKey(bean.getRemoteId())) {
                                String[] tmpArray =
                                        {mCut, mDelShortcut};
                                strArray = tmpArray;
                            } else {
                                String[] tmpArray =
                                        {mCut, mSetShortcut};
                                strArray = tmpArray;
                            }

                            onLongClick(strArray, bean, pos);
                        }
                    });
                } else if (optionsNum == 3) {
                    btn = (Button) v
                            .findViewById(R.id.act_mybox_list_item_option_more_btn);
                    btn.setVisibility(View.VISIBLE);
                    btn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            mLastPosRemoteId = "-1";
                            if (mMainMyBoxAdapter != null) {
                                mMainMyBoxAdapter.initCurrentPosition();
                                mMainMyBoxAdapter.notifyDataSetChanged();
                            }
                            String[] strArray;
                            if (AppContextData.getInstance().getShortcutIdsTempInstance().containsKey(bean.getRemoteId())) {
                                String[] tmpArray =
                                        {mCut, mDelShortcut};
                                strArray = tmpArray;
                            } else {
                                String[] tmpArray =
                                        {mCut, mSetShortcut};
                                strArray = tmpArray;
                            }

                            onLongClick(strArray, bean, pos);
                        }
                    });
                } else {
                    // With fewer than three buttons, cut needs folder_move, while the set-or-unset
                    // shortcut button is added without a permission check. ShortcutHandleTask
                    // takes "1" to remove and "0" to add.
                    if (checkPermissionByCode(bean.getPermissionBeanList(), "folder_move")) {
                        btn = (Button) v
                                .findViewById(R.id.act_mybox_list_item_option_cut_btn);
                        btn.setVisibility(View.VISIBLE);
                        btn.setOnClickListener(new View.OnClickListener() {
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
                        optionsNum += 1;
                    }
                    if (AppContextData.getInstance().getShortcutIdsTempInstance().containsKey(bean.getRemoteId())) {
                        btn = (Button) v
                                .findViewById(R.id.act_mybox_list_item_option_shortcut_del_btn);
                        btn.setVisibility(View.VISIBLE);
                        btn.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                mLastPosRemoteId = "-1";
                                if (mMainMyBoxAdapter != null) {
                                    mMainMyBoxAdapter.initCurrentPosition();
                                    mMainMyBoxAdapter.notifyDataSetChanged();
                                }
                                new ShortcutHandleTask().execute(bean.getRemoteId(), "1", pos + "");
                            }
                        });
                        optionsNum += 1;
                    } else {
                        btn = (Button) v
                                .findViewById(R.id.act_mybox_list_item_option_shortcut_set_btn);
                        btn.setVisibility(View.VISIBLE);
                        btn.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                mLastPosRemoteId = "-1";
                                if (mMainMyBoxAdapter != null) {
                                    mMainMyBoxAdapter.initCurrentPosition();
                                    mMainMyBoxAdapter.notifyDataSetChanged();
                                }
                                new ShortcutHandleTask().execute(bean.getRemoteId(), "0", pos + "");
                            }
                        });
                        optionsNum += 1;
                    }

                }

            }

        }

        // Placeholder shown when no permission produced a button. Tapping it only resets the
        // option state.
        if (optionsNum == 0) {
            btn = (Button) v
                    .findViewById(R.id.act_mybox_list_item_option_non_btn);
            btn.setVisibility(View.VISIBLE);
            btn.setOnClickListener(new View.OnClickListener() {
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

    /**
     * 粘贴一个对象
     */
    private void pasteObj() {
        // Pastes with role type 0. pasteObjDlg instead lets the user choose 0, keep roles, or 1,
        // drop them. The destination is whatever folder is current at the moment of pasting.
        if (mPasteObjBean == null) {
            new HyCloudToast().show("请先剪切一个文件或文件夹");
            return;
        }
        new PasteTask().execute(mPasteObjBean, mCurrentParentId, 0);
    }


    /**
     * 执行粘贴的动作
     */
    public void pasteObjDlg() {
        final HyWarningDialog warningDialog;
        warningDialog = new HyWarningDialog(this, false);
        warningDialog.setTitle("提示");
        String warningMsg = "移动完成后是否保留原有角色？";
        warningDialog.setMessage(warningMsg);
        warningDialog.getSureBtn().setText("保留");
        warningDialog.getCancelBtn().setText("不保留");
        warningDialog.show();

        warningDialog
                .setSureClickListener(new android.view.View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        warningDialog.dismiss();
                        new PasteTask().execute(mPasteObjBean, mCurrentParentId, 0);
                    }
                });
        warningDialog
                .setCancelClickListener(new android.view.View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        warningDialog.dismiss();
                        new PasteTask().execute(mPasteObjBean, mCurrentParentId, 1);

                    }
                });
    }


    /**
     * 检测是否有重名文件
     *
     * @param name 待检测的名字
     * @param type 该对象的类型
     * @return boolean
     */
    private boolean checkSameName(String name, String type) {

        // Compares against the current level only: files by display name, folders by name, and
        // only against beans of the same type. It returns false when the level is empty.
        boolean ret = false;

        if (mData4Show.size() > 0) {
            if (type.equals("file")) {
                for (int i = 0; i < mData4Show.size(); i++) {
                    BaseMyBoxBean box = mData4Show.get(i);
                    if (box != null) {
                        if (box.getType().equals("file")) {
                            FileBean file = (FileBean) box;
                            if (file.getDisplayName().equals(name)) {
                                return true;
                            }
                        }
                    }
                }
            } else {
                for (int i = 0; i < mData4Show.size(); i++) {
                    BaseMyBoxBean box = mData4Show.get(i);
                    if (box != null) {
                        if (box.getType().equals("folder")) {
                            if (box.getName().equals(name)) {
                                return true;
                            }
                        }
                    }
                }
            }
        }
        return ret;
    }

    /**
     * 点击更多菜单后的弹出dialog
     *
     * @param str
     * @param bean
     * @param pos
     */
    private void onLongClick(final String[] str, final BaseMyBoxBean bean, final int pos) {

        // The tapped label is matched against the label fields, so the same handler serves both
        // the file menu and the folder menu whatever their item order.
        new AlertDialog.Builder(mContext).setTitle("请选择").setItems(str, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface arg0, int arg1) {
                String choose = str[arg1];
                if (choose.equals(mDelFile)) {
                    if (mPasteObjBean != null && mPasteObjBean.getRemoteId().equals(bean.getRemoteId())) {
                        mPasteLL.setVisibility(View.GONE);
                    }

                    delItemObjDlg(bean);
                } else if (choose.equals(mCut)) {
                    cutItemObj(bean);
                } else if (choose.equals(mSetShortcut)) {
                    new ShortcutHandleTask().execute(bean.getRemoteId(), "0", pos + "");
                } else if (choose.equals(mDelShortcut)) {
                    new ShortcutHandleTask().execute(bean.getRemoteId(), "1", pos + "");
                }
            }
        }).show();
    }


    /**
     * 文件或者目录的剪切
     *
     * @param bean
     */
    private void cutItemObj(BaseMyBoxBean bean) {
        // Cutting sends nothing to the server. It only remembers the bean and shows the paste bar,
        // and the move happens in PasteTask when the user pastes in the target folder.
        mPasteObjBean = bean;
        mPasteLL.setVisibility(View.VISIBLE);
        new HyCloudToast().show("剪切成功,请使用更多菜单里的粘贴功能移动文件或文件夹");
    }

    /**
     * 文件或目录重命名
     *
     * @param bean 默认名字显示
     */
    private void reNameDlg(final BaseMyBoxBean bean) {
        // The text box is prefilled with the bean's name. For files ResetNameTask rebuilds the
        // display name from it, so the user edits the name without the display name's extra part.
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
        warningDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE); //显示键盘
        warningDialog
                .setSureClickListener(new android.view.View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        // The checks run in a fixed order: empty, then the forbidden characters ?
                        // / \ < > : * ", then the length against ConstData.NAME_MAX_LENTH. The
                        // first failure shows a toast and leaves the dialog open for another try.
                        String text = warningDialog.getMessageEtText().trim();
                        if (text == null || text.equals("")) {
                            new HyCloudToast().show("名字不能为空");
                        } else if (text.contains("?") || text.contains("/")
                                || text.contains("\\") || text.contains("<")
                                || text.contains(">") || text.contains(":")
                                || text.contains("*") || text.contains("\"")) {
                            new HyCloudToast().show("重命名失败，文件名包含特殊字符");
                        } else if (text.length() > ConstData.NAME_MAX_LENTH) {
                            new HyCloudToast().show("输入名称长度不能超过200位");
                        } else {
                            warningDialog.dismiss();
                            // The keyboard is hidden for the activity window before the request
                            // starts, and the rename is sent only when ListenNetState reports a
                            // connection.
                            WindowManager.LayoutParams params = getWindow().getAttributes();
                            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);    //隐藏输入法
                            params.softInputMode = WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN;

                            if (ListenNetState.haveInternet()) {
                                new ResetNameTask().execute(bean, text);
                            } else {
                                new HyCloudToast().show("网络连接失败，请检查网络设置");
                            }
                        }

                    }
                });

        warningDialog
                .setCancelClickListener(new android.view.View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Cancelling hides the keyboard through the window token of the view that
                        // has focus, then closes the dialog.
                        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

                        warningDialog.dismiss();
                    }
                });
        warningDialog.show();
    }

    /**
     * 删除服务器文件或文件夹
     *
     * @param bean 不确定当前传入的是文件还是文件夹
     */
    private void delItemObjDlg(final BaseMyBoxBean bean) {
        // The server delete starts only after the user confirms. The dialog is dismissed right
        // after DelServerDataTask has been started.
        final HyWarningDialog warningDialog = new HyWarningDialog(mContext);
        warningDialog.show();
        warningDialog.setTitle("删除");
        warningDialog.setMessage("删除服务器的数据");
        warningDialog.setSureClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new DelServerDataTask().execute(bean);
                warningDialog.dismiss();
            }
        });
        warningDialog.setCancelClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(View view) {
                warningDialog.dismiss();
            }
        });
    }

    /**
     * 操作反馈信息
     *
     * @param msg
     * @param type 为0时只显示关闭按钮，否则可跳转到常用文件夹列表
     */
    private void shortHandleDlg(String msg, int type) {
        // Type 0 shows just a close button. Any other type adds a button that opens
        // SpaceShortcutActivity and closes this screen.
        final HyWarningDialog warningDialog = new HyWarningDialog(mContext);
        warningDialog.show();
        warningDialog.setTitle("提示");
        warningDialog.setMessage(msg);
        if (type == 0) {
            warningDialog.getSureBtn().setVisibility(View.GONE);
        } else {
            warningDialog.setSureBtnText("查看常用文件夹");
        }
        warningDialog.setCancelBtnText("关闭");
        warningDialog.setSureClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(View view) {
                warningDialog.dismiss();
                Intent intentShortcut = new Intent(mContext, SpaceShortcutActivity.class);
                startActivity(intentShortcut);
                finish();
            }
        });
        warningDialog.setCancelClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(View view) {
                warningDialog.dismiss();
            }
        });
    }


    /**
     * 点击展示文件或者文件夹
     *
     * @param bean 点击的对象
     * @param pos  点击的位置
     */
    private void openListItem(BaseMyBoxBean bean, int pos) {

        // Files need file_prev and open through skip2OpenFileAct with source type 2. Folders need
        // folder_list and load with the folder's id and name, which pushes both trails on success.
        // Other types do nothing.
        if (bean.getType().equals("file")) {

            if (checkPermissionByCode(bean.getPermissionBeanList(), "file_prev")) {
                skip2OpenFileAct((FileBean) bean, 2, pos);
            } else {
                Toast.makeText(mContext, "您没有该文件的查看权限", Toast.LENGTH_SHORT).show();
            }

        } else if (bean.getType().equals("folder")) {

            if (checkPermissionByCode(bean.getPermissionBeanList(), "folder_list")) {
                FolderBean folderBean = (FolderBean) bean;
                //异步加载空间圈子空间数据
              dlg = new WaitingDialog(mContext, "正在加载");
			  dlg.showDlg();
                new GetSpaceFileListAsyncTask().execute("0", folderBean.getRemoteId(), folderBean.getName());

            } else {
                Toast.makeText(mContext, "您没有该文件夹的查看权限", Toast.LENGTH_SHORT).show();
            }

        }
    }


    /**
     * 打开文件：可在线预览的类型走预览页面，否则进入文件预览界面
     */
    private void skip2OpenFileAct(FileBean fileBean, int fileSrcType, int pos) {
        // A file with a running transfer under the same remote id is not opened. The toast tells
        // the user whether it is downloading or uploading.
        BaseTask task = mTaskManager.getTaskById(fileBean.getRemoteId());
        if (task != null) {
            if (task.isDownloadTask()) {
                Toast.makeText(mContext, "该文件正在下载，请稍后", Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(mContext, "该文件正在上传，请稍后", Toast.LENGTH_SHORT).show();
            }
            return;
        }
        // Online-preview types go through GetPreviewUrlAsyncTask with preview JSON for this one
        // file. Others open PreviewFileActivity with JSON for every bean on the level that has no
        // running transfer (filterData), plus the id of the tapped file.
        if(fileUtil.isPreviewType(fileBean.getExtType())){
        	mFileTmpBean=fileBean;
            List<BaseMyBoxBean> list = new ArrayList<BaseMyBoxBean>();
            list.add(fileBean);
            FcommonJson json = new FcommonJson();
            String dataJson = json.generatePreViewInfoStr(list);
            new GetPreviewUrlAsyncTask().execute(fileBean.getRemoteId(),fileBean.getDisplayName(),dataJson);
            return ;
        }
        List<BaseMyBoxBean> dataList = filterData();
        FcommonJson json = new FcommonJson();
        String dataJson = json.generatePreViewInfoStr(dataList);

        Intent intent = new Intent(mContext, PreviewFileActivity.class);
        intent.putExtra("mFileSrcType", fileSrcType);
        intent.putExtra("fileReomteId", fileBean.getRemoteId());
        intent.putExtra("preViewDataJson", dataJson);
        intent.putExtra("mCircleId", mCircleIdBundle);
        intent.putExtra("mDiskType", 2);
        mContext.startActivity(intent);
    }


    /**
     * 获取展示页面文件数据
     */
    private List<BaseMyBoxBean> filterData() {
        // Keeps the non-null beans of the current level that have no running upload or download in
        // the task manager, in display order.
        List<BaseMyBoxBean> dataList = new ArrayList<BaseMyBoxBean>();
        for (int i = 0; i < mData4Show.size(); i++) {
            BaseMyBoxBean bean = mData4Show.get(i);
            if (bean != null) {
                BaseTask task = mTaskManager.getTaskById(bean.getRemoteId());
                if (task == null) {
                    dataList.add(bean);
                }
            }
        }
        return dataList;
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only results returned with RESULT_OK are handled.
        if (resultCode == RESULT_OK) {
            if (requestCode == RESAVE_RESULT) {
                // The picker returns the target folder id under "folderId", and
                // ResaveDataAsyncTask copies mResaveBoxObj into that folder.
                Bundle bundle = data.getExtras();
                String parentFolderId = bundle.getString("folderId");
                CommonUtils.log("i", "resave****", parentFolderId);
                new ResaveDataAsyncTask().execute(parentFolderId);
            } else if (requestCode == SDCARD_RESULT) {
                // 上传从SD卡选择的文件
                FcommonJson json = new FcommonJson();
                // The picked files arrive as JSON under "fileList". The network check runs once
                // for the whole batch before any upload is queued.
                String fileList = data.getExtras().getString("fileList");
                List<FileBean> files = json.parseSdCardFileBean(fileList);
                if (files != null) {
                    if (ListenNetState.haveInternet()) {
                        if (files.size() > 0) {
                            for (int i = 0; i < files.size(); i++) {
                                FileBean fb = files.get(i);
                                if (fb != null) {
                                    // 524288000 bytes is 500 × 1024 × 1024, the 500MB limit named
                                    // in the toast. Larger files are skipped one by one while the
                                    // rest of the batch is still queued.
                                    if (fb.getSize() > 524288000L) {
                                        new HyCloudToast().show("文件大小超过500MB，不能为您上传");
                                    } else {
                                        FcommonApi fCommonApi = new FcommonApi();
                                        fb.setParentFolderRemoteId(mCurrentParentId);
                                        // Uploads go out with disk type 2 and the circle id. A
                                        // current folder of "-1" is sent as an empty parent id.
                                        if (mCurrentParentId.equals("-1")) {
                                            fCommonApi.uploadFile("-1", fb.getDisplayName(), "", 2, mCircleIdBundle,
                                                    fb.getLocalPath(), "");
                                        } else {
                                            fCommonApi.uploadFile("-1", fb.getDisplayName(), mCurrentParentId, 2,
                                                    mCircleIdBundle, fb.getLocalPath(), "");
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

    /**
     * * 返回上级目录操作
     */
    private void back2LastDir() {
        if (mMainMyBoxAdapter != null) {
            mMainMyBoxAdapter.initCurrentPosition();
            mMainMyBoxAdapter.notifyDataSetChanged();
        }
        mLastPosRemoteId = "-1";
        // At the root ("0" or "-1") or at the start folder the screen closes. Otherwise the trails
        // are popped and the level is rebuilt from the cache, with no server request.
        if (mCurrentParentId.equals("0") || mCurrentParentId.equals("-1") || mCurrentParentId.equals(mParentIdBundle)) {
            finishedActivity();
        } else {
            // The new current id must be set before filterDataByParentId, which filters on
            // mCurrentParentId. Passing it as the argument maps "-1" to "0".
            mCurrentParentId = generateCurrentParentId();
            filterDataByParentId(mCurrentParentId);
            String titleName = generateTitleName();
            refreshTopView(titleName);
            refreshListView();
        }
    }

    /**
     * 当前界面销毁
     */
    private void finishedActivity() {
        finish();
    }


    @Override
    protected void onResume() {
        // Rows are redrawn when the screen comes back to the front.
        if (mMainMyBoxAdapter != null) {
            mMainMyBoxAdapter.notifyDataSetChanged();
        }
        super.onResume();

    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key climbs one folder and is consumed. The screen closes only when back2LastDir
        // reaches the root or the start folder.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            back2LastDir();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * 刷新服务器数据
     */
    private class GetSpaceFileListAsyncTask extends
            AsyncTask<String, String, String> {
        /**
         * Parameters are the refresh type ("0" and "2" replace the list, "1" appends), the folder
         * id to load, and the folder name, which is empty for refreshes so the title trail stays
         * as it is.
         */
        int refreshType = 0;
        String parentId = "";
        String orgName = "";

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... params) {
            refreshType = Integer.valueOf(params[0]);
            parentId = params[1];
            orgName = params[2];
            // Runs on a worker thread. The returned string is "success" or a message that
            // onPostExecute shows in the empty-content view.
            return mCircleApi.getFsInFolder(mCircleIdBundle, parentId, 1, "-1");
        }

        @Override
        protected void onPostExecute(String result) {
        	// Closes the shared dialog even when this load was started without showing it, as
        	// after a pull-to-refresh.
        	if(dlg!=null){
        		dlg.closeDlg();
        	}
            // 停止加载
            onLoad();
            if (result.equals("success")) {
                mLastPosRemoteId = "-1";
                // A non-empty name pushes the title and shows it. A parent that differs from the
                // current id pushes the id trail, so reloading the current folder adds nothing.
                if (!orgName.equals("")) {

                    mCurrentParentTitle += SEPARATOR + orgName;
                    refreshTopView(orgName);
                }

                if (!parentId.equals(mCurrentParentId)) {
                    mCurrentParentIdStr += SEPARATOR + parentId;
                    mCurrentParentId = parentId;
                }
                mParentPermissionBeanList = mCircleApi.getParentPermissions();
                mPermissionHm.put(mCurrentParentId, mParentPermissionBeanList);//记录父目录的权限

                List<BaseMyBoxBean> beans = mCircleApi.getFileList();

                // The list keeps the server's order here, because sortDataShowList runs only in
                // filterDataByParentId when navigating back.
                switch (refreshType) {
                    case 0:
                    case 2:
                        if (mData4Show.size() > 0) {
                            mData4Show.clear();
                        }

                        if (beans.size() > 0) {
                            mEmptyContentLL.setVisibility(View.GONE);
                        } else {
                            mEmptyContentLL.setVisibility(View.VISIBLE);
                            mEmptyContentTv.setText("该目录没有任何文件或文件夹");
                        }
                        if (beans.size() > 0) {
                            for (int i = 0; i < beans.size(); i++) {
                                mData4Show.add(beans.get(i));
                                // Every bean is shown, but only beans not yet cached join the
                                // cache. For a "-1" request their parent is rewritten to "0", so
                                // later filtering at the root finds them.
                                if (!isContainsObj(beans.get(i))) {

                                    if (mCurrentParentId.equals("-1")) {
                                        beans.get(i).setParentFolderRemoteId("0");
                                        mCurrentParentId = "0";
                                    }

                                    mData4Cache.add(beans.get(i));
                                }
                            }
                        }
                        refreshListView();
                        loadThumbnail(mData4Show);
                        break;
                    case 1:
                        if (beans.size() > 0) {
                            // Append mode stops when the last new bean has the same remote id as
                            // the last shown bean, which is taken to mean this page is already in
                            // the list.
                            BaseMyBoxBean beanNew = beans.get(beans.size() - 1);
                            BaseMyBoxBean beanOld = mData4Show.get(mData4Show.size() - 1);
                            if (beanNew != null && beanOld != null) {
                                if (beanNew.getRemoteId().equals(beanOld.getRemoteId())) {
                                    break;
                                }
                            }
                            for (int i = 0; i < beans.size(); i++) {
                                mData4Show.add(beans.get(i));
                                if (!isContainsObj(beans.get(i))) {

                                    if (mCurrentParentId.equals("-1")) {
                                        beans.get(i).setParentFolderRemoteId("0");
                                        mCurrentParentId = "0";
                                    }

                                    mData4Cache.add(beans.get(i));
                                }
                            }
                            refreshListView();
                            loadThumbnail(mData4Show);
                        }
                        break;

                    default:
                        break;
                }

            } else {
                // On failure the message is shown in the empty view. Response codes 4003, 4004,
                // 4005, 4009 and 4010 are also passed to TabMainActivity's result handler.
                mEmptyContentLL.setVisibility(View.VISIBLE);
                mEmptyIv.setImageResource(R.drawable.act_empty_ic);
                mEmptyContentTv.setText(result);
                if (mCircleApi.getResponseCode() == 4003 ||
                        mCircleApi.getResponseCode() == 4004 ||
                        mCircleApi.getResponseCode() == 4005 ||
                        mCircleApi.getResponseCode() == 4009 ||
                        mCircleApi.getResponseCode() == 4010) {
                    TabMainActivity.mInstance.handleResultInfo(mContext, result, mCircleApi.getResponseCode());

                }

            }

            super.onPostExecute(result);
        }
    }

    /**
     * 删除服务端数据
     */
    private class DelServerDataTask extends AsyncTask<BaseMyBoxBean, String, String> {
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
            // Files are deleted on the server first, and any local copy at getLocalPath is removed
            // only after the server reports success. Folders are deleted on the server only.
            bean = params[0];
            String type = bean.getType();
            String ret = "";
            String remoteId = bean.getRemoteId();
            if (type.equals("file")) {
                FileBean file = (FileBean) bean;
                if (file != null) {
                    ret = mCircleApi.deleteFile(mCircleIdBundle, remoteId);
                    if (ret.equals("success")) {
                        String filePath = file.getLocalPath();
                        if (filePath != null) {
                            File delfile = new File(filePath);
                            if (delfile.exists()) {
                                // The server has already deleted the file at this point, so a
                                // failed local delete still yields a message that onPostExecute
                                // treats as removed.
                                String msg = "删除本地物理文件失败";
                                boolean delRs = delfile.delete();
                                if (delRs) {
                                    msg = "删除成功";
                                }
                                ret = msg;
                            } else {
                                ret = "删除成功";
                            }
                        } else {
                            ret = "删除成功";
                        }

                    }
                } else {
                    ret = "删除失败,请重试";
                }

            } else {
                ret = mCircleApi.deleteFolder(mCircleIdBundle, remoteId);
                if (ret.equals("success")) {
                    ret = "删除成功";
                }
            }
            return ret;
        }

        @Override
        protected void onPostExecute(String result) {
            dialog.closeDlg();
            // Once the server has deleted it, the bean leaves both lists before the list is redrawn.
            if (result.equals("删除成功") || result.equals("删除本地物理文件失败")) {
                mData4Cache.remove(bean);
                mData4Show.remove(bean);
            }
            // Every result, including success, goes to the shared result handler, which shows the
            // outcome. The adapter shares the mData4Show object, so the notify shows the removal.
            TabMainActivity.mInstance.handleResultInfo(mContext, result, mCircleApi.getResponseCode());
            mMainMyBoxAdapter.notifyDataSetChanged();
        }
    }


    /**
     * 粘贴功能api执行
     */
    private class PasteTask extends AsyncTask<Object, String, String> {

        /**
         * Parameters are the cut bean, the destination folder id and an Integer role type, 0 to
         * keep roles or 1 to drop them.
         */
        String goalParentId = "0";
        private WaitingDialog dialog = null;

        @Override
        protected void onPreExecute() {
            dialog = new WaitingDialog(mContext, "正在粘贴");
            dialog.showDlg();

            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(String result) {
            if (result.equals("粘贴成功")) {
                // The bean leaves the cache so that its entry under the old parent is not shown
                // again when the user navigates back. The current folder is then reloaded to show
                // it at its new place.
                mData4Cache.remove(mPasteObjBean);

                //异步加载圈子空间数据
                dlg = new WaitingDialog(mContext, "正在加载");
				dlg.showDlg();
                if (mCurrentParentId.equals("0")) {
                    new GetSpaceFileListAsyncTask().execute("0", "-1", "");
                } else {
                    new GetSpaceFileListAsyncTask().execute("0", mCurrentParentId, "");
                }
                mPasteLL.setVisibility(View.GONE);
                mPasteObjBean = null;

                new HyCloudToast().show(result);
            } else {
                TabMainActivity.mInstance.handleResultInfo(mContext, result, mCircleApi.getResponseCode());
            }
            dialog.closeDlg();
            super.onPostExecute(result);
        }

        @Override
        protected String doInBackground(Object... params) {
            String ret = "";
            int roleType = (Integer) params[2];
            BaseMyBoxBean box = (BaseMyBoxBean) params[0];
            goalParentId = (String) params[1];
            String type = box.getType();
            String remoteId = box.getRemoteId();
            if (type.equals("file")) {
                // Pasting into the folder the item already sits in returns a message without a
                // server call.
                if (box.getParentFolderRemoteId().equals(goalParentId)) {
                    ret = "文件未移动";
                    return ret;
                }
                // The same-name check reads mData4Show, which at this point holds the destination
                // level.
                if (checkSameName(((FileBean) box).getDisplayName(), type)) {
                    ret = "粘贴失败,该目录下有同名文件";
                    return ret;
                } else {
                    // The move is an update that keeps the name and sets the new parent and role
                    // type. Only "success" is turned into the paste-success text that
                    // onPostExecute looks for.
                    ret = mCircleApi.updateFile(mCircleIdBundle, remoteId, box.getName(), goalParentId, roleType);
                    if (ret.equals("success")) {
                        ret = "粘贴成功";
                    }
                }
            } else {
                FolderBean oldFolder = (FolderBean) box;
                if (oldFolder.getParentFolderRemoteId().equals(goalParentId)) {
                    ret = "文件夹未移动";
                    return ret;
                }
                // The id trail holds every folder id from the start folder down to the
                // destination. Finding the moved folder's id in it refuses a move into the folder
                // itself or into one of its subfolders. The test compares whole ids split from
                // the joined string.
                if (Arrays.asList(mCurrentParentIdStr.split(SEPARATOR)).contains(oldFolder.getRemoteId())) {
                    ret = "粘贴失败,不能粘贴在自己目录下面";
                    return ret;
                }
                if (checkSameName(oldFolder.getName(), "folder")) {
                    ret = "粘贴失败,该目录下有同名文件夹";
                    return ret;
                } else {
                    ret = mCircleApi.updateFolder(mCircleIdBundle, remoteId, box.getName(), goalParentId, roleType);

                    if (ret.equals("success")) {
                        ret = "粘贴成功";
                    }
                }
            }
            return ret;
        }

    }

    /**
     * 异步操作重命名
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
            String ret = "";
            BaseMyBoxBean box = (BaseMyBoxBean) params[0];
            // Both trimmed and compared with the stored name, so a name that differs only in
            // surrounding spaces counts as unchanged.
            String text = ((String) params[1]).trim();

            if (box.getType().equals("file")) {
                FileBean file = (FileBean) box;
                String name = text;
                if (!name.equals(file.getName())) {
                    // If the display name starts with the old name, the rest is kept. Name
                    // "report" with display "report.txt", renamed to "plan", gives "plan.txt".
                    // Otherwise the new name alone is checked.
                    String newDisplayName = file.getDisplayName().startsWith(file.getName()) ? name + file.getDisplayName().substring(file.getName().length()) : name;
                    // The file's own id is left out of the duplicate check, so the file does not
                    // count as its own duplicate.
                    boolean isExist = isExistSameNameFile(file.getRemoteId(), newDisplayName);
                    if (isExist) {
                        ret = "重命名失败,文件有同名";
                    } else {
                        ret = mCircleApi.updateFile(mCircleIdBundle,
                                file.getRemoteId(), name, mCurrentParentId, 0);

                        if (ret.equals("success")) {
                            // The local bean takes the new name only after the server accepts it,
                            // so a failed rename leaves the row unchanged.
                            box.setName(text);
                        }
                    }
                } else {
                    ret = "名字无修改";
                }
            } else {
                FolderBean folder = (FolderBean) box;

                if (!text.equals(folder.getName())) {
                    // Folders need no self-exclusion here, because an unchanged name has already
                    // returned before this check.
                    boolean isExist = isExistSameNameFolder(text);
                    if (isExist) {
                        ret = "重命名失败,文件夹有同名";
                    } else {
                        ret = mCircleApi.updateFolder(mCircleIdBundle,
                                folder.getRemoteId(), text, mCurrentParentId, 0);

                        if (ret.equals("success")) {
                            box.setName(text);
                        }
                    }
                } else {
                    ret = "名字无修改";
                }
            }
            return ret;
        }

        @Override
        protected void onPostExecute(String result) {
            dialog.closeDlg();
            // Only "success" counts. Other strings, such as the unchanged-name or duplicate
            // messages, go to the shared result handler.
            if (result.equals("success")) {
                new HyCloudToast().show("重命名成功");
                mMainMyBoxAdapter.notifyDataSetChanged();
            } else {
                TabMainActivity.mInstance.handleResultInfo(mContext, result, mCircleApi.getResponseCode());
            }
            super.onPostExecute(result);
        }
    }

    /**
     * 异步操作文件转存
     */
    private class ResaveDataAsyncTask extends AsyncTask<String, String, String> {
        /**
         * Its own dialog, separate from the outer dlg that list loads share.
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
            String result = "";
            parentFolderId = params[0];
            // The copy type follows the bean: "circle_file" for files, "circle_folder" for
            // folders, copied into the folder chosen in the picker.
            if (mResaveBoxObj.getType().equals("file")) {
                result = fcommonApi.copyFs("circle_file", mResaveBoxObj.getRemoteId(), parentFolderId);
            } else {
                result = fcommonApi.copyFs("circle_folder", mResaveBoxObj.getRemoteId(), parentFolderId);
            }
            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            dlg.closeDlg();
            mResaveBoxObj = null;
            if (result.equals("success")) {
                Toast.makeText(mContext, "转存成功", Toast.LENGTH_SHORT).show();
            } else {
                TabMainActivity.mInstance.handleResultInfo(mContext, result, fcommonApi.getResponseCode());
            }
            super.onPostExecute(result);
        }
    }


    /**
     * 检测是否有同名的文件夹
     */
    private boolean isExistSameNameFolder(String folderName) {
        // A linear scan of the current level for a folder with exactly this name. It returns false
        // for an empty level.
        boolean ret = false;
        if (mData4Show.size() == 0) {
            return ret;
        }
        for (int i = 0; i < mData4Show.size(); i++) {
            BaseMyBoxBean bean = mData4Show.get(i);
            if (bean != null && bean.getType().equals("folder") && bean.getName().equals(folderName)) {
                ret = true;
                break;
            }
        }
        return ret;
    }

    /**
     * 检测是否有同名的文件
     */
    private boolean isExistSameNameFile(String fileId, String fileDisplayName) {
        // A file is a duplicate when its display name matches and its remote id differs from
        // fileId.
        boolean ret = false;
        if (mData4Show.size() == 0) {
            return ret;
        }
        for (int i = 0; i < mData4Show.size(); i++) {
            BaseMyBoxBean bean = mData4Show.get(i);
            if (bean != null && bean.getType().equals("file")) {
                FileBean file = (FileBean) bean;
                if (file.getDisplayName().equals(fileDisplayName) && !file.getRemoteId().equals(fileId)) {
                    ret = true;
                    break;
                }
            }
        }
        return ret;
    }

    /**
     * 通过权限的code检查是否有相应的权限
     *
     * @param code
     * @return
     */
    private boolean checkPermissionByCode(List<PermissionBean> beans, String code) {
        // A linear search for an exact code match. It returns false for a null or empty list and
        // skips null entries.
        boolean ret = false;

        if (beans != null && beans.size() > 0) {
            for (int i = 0; i < beans.size(); i++) {
                PermissionBean bean = beans.get(i);
                if (bean != null && bean.getCode().equals(code)) {
                    ret = true;
                    break;
                }
            }
        }

        return ret;
    }

    /**
     * 检查文件是否能够在线编辑
     *
     * @param bean
     * @return
     */
    private boolean checkIsCanEdit(BaseMyBoxBean bean) {
        boolean ret = false;

        // Null beans and folders cannot be edited.
        if (bean == null || bean.getType().equals("folder")) {
            return ret;
        }
        FileBean fileBean = (FileBean) bean;
        // Extension "txt" in any case, and size up to 1024*1024 bytes: 1048576 passes, 1048577
        // does not. The file must also carry file_rename, and an exception while reading the
        // permissions leaves the result false.
        if (fileBean.getExtType().equalsIgnoreCase("txt")
                && fileBean.getSize() <= 1024*1024) {
            try {
                List<PermissionBean> beans = fileBean.getPermissionBeanList();

                if (beans != null && beans.size() > 0) {
                    for (int i = 0; i < beans.size(); i++) {
                        PermissionBean permissionBean = beans.get(i);
                        if (permissionBean != null && permissionBean.getCode().equals("file_rename")) {
                            ret = true;
                            break;
                        }
                    }
                }
            } catch (Exception e) {
            }
        }
        return ret;
    }


    /**
     * 加载缩略图
     *
     * @param list
     */
    private void loadThumbnail(List<BaseMyBoxBean> list) {
        // Queues a thumbnail request for file beans whose getFileType() is 1, keyed by remote id
        // and carrying the local path. The receiver registered in onCreate listens for
        // "THUMBNAIL_FINISH" and redraws the list.
        List<PhotoBean> photos = new ArrayList<PhotoBean>();
        PhotoBean photoBean;
        for (BaseMyBoxBean boxBean : list) {
            if (boxBean.getType().equals("file")) {
                FileBean fileBean = (FileBean) boxBean;
                int fileType = fileBean.getFileType();
                if (fileType == 0) {

                } else if (fileType == 1) {
                    photoBean = new PhotoBean();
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
        // The download task starts only when at least one request was collected, so a level
        // without such files starts no task.
        if (photos.size() > 0) {
            CommonUtils.log("i", "rrrrrrrrrrrrrrrrrrrrrrrrrrr", photos.size() + "");
            DownLoadThumbnailTask downLoadThumbnailTask = new DownLoadThumbnailTask();
            downLoadThumbnailTask.setDownType(2);
            downLoadThumbnailTask.execute(photos);
        }
    }


    @Override
    public void onDestroy() {
        // The lists are cleared and the receiver registered in onCreate is unregistered before the
        // activity goes away.
        mLastPosRemoteId = "-1";
        mData4Show.clear();
        mData4Cache.clear();

        if (mThumbnailRefreshRecevier != null) {
            mContext.unregisterReceiver(mThumbnailRefreshRecevier);
        }
        System.gc();
        super.onDestroy();
    }


    /**
     * 处理常用文件夹的设置和取消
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
            // Parameters are the folder id, "0" to add or "1" to remove, and the row position as
            // text.
            objId = params[0];
            type = Integer.valueOf(params[1]);
            pos = Integer.valueOf(params[2]);

            if (type == 0) {//设置常用
                // Both calls pass type "folder" and 1. The result string is "success" or a server
                // message that onPostExecute inspects.
                return fcommonApi.addShortcut(objId, "folder", 1);
            } else {//取消常用
                return fcommonApi.deleteShortcut(objId, "folder", 1);
            }
        }

        //根据请求结果来动态更新UI  
        @Override
        protected void onPostExecute(String result) {
            dialog.closeDlg();
            if (result.equals("success")) {
                if (type == 0) {
                    Toast.makeText(mContext, getResources().getString(R.string.shortcut_add_success), 0).show();
                } else {
                    Toast.makeText(mContext, getResources().getString(R.string.shortcut_del_success), 0).show();
                }
                mMainMyBoxAdapter.notifyDataSetChanged();
            } else {
                // A message containing "已被设置" (already set) opens an info dialog with only a close
                // button. One containing "达到最大" (maximum reached) adds a button to the
                // frequent-folder list. Other messages go to the result handler.
                if (result.contains("已被设置")) {
                    shortHandleDlg(result, 0);
                } else if (result.contains("达到最大")) {
                    shortHandleDlg(result, 1);
                } else {
                    TabMainActivity.mInstance.handleResultInfo(mContext, result, fcommonApi.getResponseCode());
                }
            }
        }
    }


    /**
     * 获取预览的url
     */
    private class GetPreviewUrlAsyncTask extends AsyncTask<String, String, String> {

    	PreviewApi previewApi=null;
    	String fileId ="";
    	String fileName = "";
    	String dataJson = "";
    	
		WaitingDialog dlg=null;
    	@Override
    	protected void onPreExecute() {
    		super.onPreExecute();
        	previewApi=new PreviewApi();	
        	dlg=new WaitingDialog(mContext,"正在加载");
			dlg.showDlg();
    	}
    	/**
    	 * The background step only records the arguments and reports success. The preview URL is
    	 * then read in onPostExecute from the PreviewApi created in onPreExecute.
    	 */
    	@Override
    	protected String doInBackground(String... params) {
    		fileId=params[0];
    		fileName=params[1];
    		dataJson = params[2];
    		return "success";
    	}
    	
    	@Override
    	protected void onPostExecute(String result) {
    		dlg.closeDlg();
        	if(result.equals("success")){
        		String url=previewApi.getPreviewUrl();
        		// Opens the web preview with the URL, the file id, disk type 2, the circle id and
        		// the one-file preview JSON.
        		Intent intent = new Intent(mContext, PreviewFileWebViewActivity.class);
        		intent.putExtra("preview_url", url);
        		intent.putExtra("file_id", fileId);
        		intent.putExtra("mDiskType", 2);
                intent.putExtra("mCircleId", mCircleIdBundle);
                intent.putExtra("mFileSrcType", 2);
                intent.putExtra("preViewDataJson", dataJson);
                intent.putExtra("is_form", false);
                intent.putExtra("extra_id", "");
                startActivity(intent);
        		CommonUtils.log("i", "GetPreviewUrlAsyncTask===>", "GetNewAppAsyncTask successed"+url);
        	}else {
    	        Toast.makeText(mContext, result, Toast.LENGTH_SHORT).show();
        		CommonUtils.log("i", "GetPreviewUrlAsyncTask===>", "GetNewAppAsyncTask failed");
        	}
    		super.onPostExecute(result);
    	}
    } 

    /**
     * 缩略图下载完成后刷新列表的接收者
     */
    public class ThumbnailRefreshRecevier extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // The adapter may not exist yet if the broadcast arrives before the first list build,
            // hence the null check before redrawing.
            if (mMainMyBoxAdapter != null) {
                mMainMyBoxAdapter.notifyDataSetChanged();
            }
        }

    }

}
