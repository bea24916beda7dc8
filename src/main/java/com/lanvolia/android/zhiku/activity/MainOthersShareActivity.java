/*
 * Displays what other users have shared with the current user, as a two-level browser. The first
 * level lists the people who shared something. Tapping a person opens their shared root folder,
 * and deeper folder taps open subfolders. Each folder fetch is tagged with its parent and owner
 * and kept in a cache, so Back can rebuild the parent level locally while popping two
 * SEPARATOR-joined strings that record the folder-id path and title path. Files open in a preview
 * screen, and a shared item can be copied into the user's own space through a folder picker and a
 * background copy request.
 */
package com.lanvolia.android.zhiku.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvolia.android.zhiku.AppContextData;
import com.lanvolia.android.zhiku.R;
import com.lanvolia.android.zhiku.activity.index.TabMainInfoActivity;
import com.lanvolia.android.zhiku.activity.previewfile.PreviewFileActivity;
import com.lanvolia.android.zhiku.activity.previewfile.PreviewFileWebViewActivity;
import com.lanvolia.android.zhiku.activity.space.ResaveSpaceDataActivity;
import com.lanvolia.android.zhiku.api.FcommonApi;
import com.lanvolia.android.zhiku.api.PreviewApi;
import com.lanvolia.android.zhiku.api.ReceivedApi;
import com.lanvolia.android.zhiku.dialog.WaitingDialog;
import com.lanvolia.android.zhiku.json.FcommonJson;
import com.lanvolia.android.zhiku.model.BaseMyBoxBean;
import com.lanvolia.android.zhiku.model.FileBean;
import com.lanvolia.android.zhiku.model.PhotoBean;
import com.lanvolia.android.zhiku.service.ListenNetState;
import com.lanvolia.android.zhiku.threads.DownLoadThumbnailTask;
import com.lanvolia.android.zhiku.threads.ZKDownLoadPhotoTask;
import com.lanvolia.android.zhiku.utils.CommonUtils;
import com.lanvolia.android.zhiku.utils.DateUtil;
import com.lanvolia.android.zhiku.utils.FileUtil;
import com.lanvolia.android.zhiku.view.XListView;

import java.util.ArrayList;
import java.util.List;

/**
 * As the XListView listener, pull-to-refresh calls onRefresh and pull-up calls onLoadMore.
 */
public class MainOthersShareActivity extends BaseActivity implements XListView.IXListViewListener {

    /**
     * Joins the entries of the folder-id and title paths; String.split reads it as a regex, and it
     * holds no regex metacharacters.
     */
    private static final String SEPARATOR = "------";

    /**
     * Parent id that marks the top level, the list of sharing people; every id path starts with
     * it.
     */
    public final static String DEFAULT_PARENT_ID = "0";

    /**
     * Static handle to the latest created instance, assigned in onCreate.
     */
    public static MainOthersShareActivity mInstance;

    private Context mContext;

    private ImageView mIndexToastIv;
    private ImageView mTweetToastIv;

    private Button mTopBackBtn;
    private TextView mTitleTv;

    private XListView mBoxDataLv;
    private RelativeLayout mEmptyContentLL;
    private TextView mEmptyContentTv;

    private RadioButton mBottom01Btn;
    private RadioButton mBottom02Btn;
    private RadioButton mBottom03Btn;
    private RadioButton mBottom04Btn;

    /**
     * Request code for the folder picker opened from the copy button; onActivityResult matches it
     * before starting the copy.
     */
    private final int RESAVE_RESULT = 4;
    /**
     * People from the last person-list fetch, kept so Back from a person's root can restore the
     * top level without a request.
     */
    private List<BaseMyBoxBean> mDataPerson4Cache = new ArrayList<BaseMyBoxBean>();
    /**
     * Backing list of the adapter; every fetch or Back rebuilds it in place, and it is set to null
     * in onDestroy so late task results stop early.
     */
    private List<BaseMyBoxBean> mData4Show = new ArrayList<BaseMyBoxBean>();
    /**
     * Every folder and file fetched so far, tagged with parent id and owner id; slots can hold
     * null after clearCacheData.
     */
    private List<BaseMyBoxBean> mDataSource4Cache = new ArrayList<BaseMyBoxBean>();

    private MainOthersShareAdapter mMainMyBoxAdapter = null;

    private AppContextData mAppContextData;

    /**
     * Id of the folder now shown, or DEFAULT_PARENT_ID at the person list; a person's root folder
     * uses "-1".
     */
    private String mCurrentParentId = DEFAULT_PARENT_ID;
    /**
     * Path of folder ids from the top, e.g. "0" + SEPARATOR + "-1" + SEPARATOR + "34"; Back drops
     * the last entry.
     */
    private String mCurrentParentIdStr = DEFAULT_PARENT_ID;
    private String mCurrentParentTitle = "TA人分享";
    /**
     * Title path that parallels mCurrentParentIdStr, starting at the top-level title.
     */
    private String mCurrentParentTitleStr = "TA人分享";

    /**
     * Remote id of the person whose folders are shown, set from the task argument on each
     * successful folder fetch.
     */
    private int mCurrentUserId = 0;
    /**
     * Name of the person being browsed; it is stamped on fetched items as owner name and passed
     * into the preview JSON.
     */
    private String mUserName = "";

    /**
     * Item chosen for copying; ResaveDataAsyncTask reads it in the background and clears it when
     * done.
     */
    private BaseMyBoxBean mResaveBoxObj = null;

    private ThumbnailRefreshRecevier mThumbnailRefreshRecevier = null;

    private PhotoRefreshRecevier mPhotoRefreshRecevier = null;

    /**
     * True while the person list is shown. A folder tap then means "open this person's root", not
     * "open a subfolder".
     */
    private boolean isPersonListFlag = true;

    FileUtil fileUtil = new FileUtil();

    /**
     * Remote id tied to the last selected row; it is reset to "-1" wherever the row selection is
     * cleared.
     */
    public String mLastPosRemoteId = "-1";

    private FileBean mFileTmpBean = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.act_others_share);

        mContext = this;

        // Set before any task starts, so other screens can reach this instance.
        mInstance = this;

        // 获取公共部分数据信息
        mAppContextData = AppContextData.getInstance();

        // 广播--文件缩略图载完成后更新
        if (mThumbnailRefreshRecevier == null) {

            // Each receiver is registered once here and unregistered in onDestroy; both only
            // redraw the current adapter.
            IntentFilter intentFilter = new IntentFilter("THUMBNAIL_FINISH");
            mThumbnailRefreshRecevier = new ThumbnailRefreshRecevier();
            mContext.registerReceiver(mThumbnailRefreshRecevier, intentFilter);
            CommonUtils.log("i", "hhhhhhhhhhhhhhhhhhhhhh", "finish=================");
        }

        // 广播--个人照片下载完成后更新
        if (mPhotoRefreshRecevier == null) {

            IntentFilter intentFilter = new IntentFilter("PHOTO_REFURBISH_VIEW");
            mPhotoRefreshRecevier = new PhotoRefreshRecevier();
            mContext.registerReceiver(mPhotoRefreshRecevier, intentFilter);
        }

        findViews();
        setViews();

        // 初始化操作选项
        initActionItem();

        // true selects the adapter's person-list mode; refreshListView later rebuilds the adapter
        // with the mode that matches the level.
        mMainMyBoxAdapter = new MainOthersShareAdapter(mContext, this, mData4Show, true);
        mBoxDataLv.setAdapter(mMainMyBoxAdapter);

        // 更新分享人列表数据
        GetSharedPersonAsyncTask getPersonSharedTask = new GetSharedPersonAsyncTask();
        // Type 0 is the first load, which shows a waiting dialog and replaces the list; "-1" is
        // the cursor for the first page.
        getPersonSharedTask.execute(0, "-1");
    }

    private void initActionItem() {
    }

    private void findViews() {

        mTopBackBtn = (Button) findViewById(R.id.act_mybox_topbar_back_btn);

        mBottom01Btn = (RadioButton) findViewById(R.id.common_bottom_01);
        mBottom02Btn = (RadioButton) findViewById(R.id.common_bottom_02);
        mBottom03Btn = (RadioButton) findViewById(R.id.common_bottom_03);
        mBottom04Btn = (RadioButton) findViewById(R.id.common_bottom_04);

        mIndexToastIv = (ImageView) findViewById(R.id.common_new_index_iv);
        mTweetToastIv = (ImageView) findViewById(R.id.common_new_tweet_iv);

        mTitleTv = (TextView) findViewById(R.id.act_mybox_topbar_title_tv);

        mBoxDataLv = (XListView) findViewById(R.id.act_mybox_lv);

        mEmptyContentLL = (RelativeLayout) findViewById(R.id.act_fragment_content_ll);
        mEmptyContentTv = (TextView) findViewById(R.id.act_fragment_content_tv);
    }

    private void setViews() {

        mBottom02Btn.setTextColor(Color.parseColor("#FFFFFF"));

        mTopBackBtn.setOnClickListener(onClick);
        mBottom01Btn.setOnClickListener(onClick);
        mBottom02Btn.setOnClickListener(onClick);
        mBottom03Btn.setOnClickListener(onClick);
        mBottom04Btn.setOnClickListener(onClick);

        mTitleTv.setText(mCurrentParentTitle);

        // Listview配置
        mBoxDataLv.setPullLoadEnable(false);
        // Load-more stays off until GetSharedPersonAsyncTask sees a next page on the server.
        // Pull-to-refresh goes to onRefresh.
        mBoxDataLv.setPullRefreshEnable(true);
        mBoxDataLv.setOnItemClickListener(onItemClick);
        mBoxDataLv.setXListViewListener(this);
        mBoxDataLv.setOnScrollListener(onScrollEvent);

        refreshUnreadNum();
    }

    /**
     * Shows the tweet badge only when module 8 is open and its unread count in TabMainInfoActivity
     * is positive, and shows the index badge when the total unread count is positive. Any
     * exception, e.g. static data not yet set, is swallowed and both badges keep their state.
     */
    private void refreshUnreadNum() {
        try {
            if (!AppContextData.getInstance().getCustomInfoBeanInstance()
                    .isModuleClosed(8)
                    && TabMainInfoActivity.mUnreadNum[8] > 0) {
                mTweetToastIv.setVisibility(Button.VISIBLE);
            } else {
                mTweetToastIv.setVisibility(Button.INVISIBLE);
            }

            if (TabMainInfoActivity.mAllInfoNum <= 0) {
                mIndexToastIv.setVisibility(Button.INVISIBLE);
            } else {
                mIndexToastIv.setVisibility(Button.VISIBLE);
            }
        } catch (Exception e) {

        }
    }

    private AbsListView.OnScrollListener onScrollEvent = new AbsListView.OnScrollListener() {

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                int totalItemCount) {
        }
    };

    /**
     * Clears the adapter's selected row and the remembered remote id, so a row's option buttons
     * don't stay open after another action.
     */
    private void refreshOptionView() {
        // 隐藏上次点击的list item选项
        if (mMainMyBoxAdapter != null) {
            mMainMyBoxAdapter.initCurrentPosition();
            mMainMyBoxAdapter.notifyDataSetChanged();
        }

        mLastPosRemoteId = "-1";
    }

    /**
     * Ends both pull animations and stamps the refresh time; every task calls it when finished,
     * and so does onRefresh when offline.
     */
    private void onLoad() {
        mBoxDataLv.stopRefresh();
        mBoxDataLv.stopLoadMore();
        mBoxDataLv.setRefreshTime(DateUtil.getCurrentDate());
    }

    @Override
    public void onRefresh() {
        // Offline refresh ends the pull animation at once so the header does not stay spinning.
        if (!ListenNetState.haveInternet()) {
            Toast.makeText(mContext, "网络连接失败，请检查网络设置", Toast.LENGTH_SHORT).show();
            onLoad();
            return;
        }

        // At the top level the person list is refreshed with type 2; inside a folder the same
        // folder is fetched again.
        if (mCurrentParentId.equals(DEFAULT_PARENT_ID)) {
            GetSharedPersonAsyncTask getPersonSharedTask = new GetSharedPersonAsyncTask();
            getPersonSharedTask.execute(2, "-1");
        } else {
            GetSharedSourceAsyncTask getSourceSharedTask = new GetSharedSourceAsyncTask();
            // The folder id equals mCurrentParentId, so on success the id and title paths are not
            // extended again; type "0" clears and reloads the list like a refresh.
            getSourceSharedTask.execute(String.valueOf(mCurrentUserId), mCurrentParentId,
                    mCurrentParentTitle, "0");
        }

    }

    @Override
    public void onLoadMore() {

        // 只有分享人列表支持加载更多
        if (mCurrentParentId.equals(DEFAULT_PARENT_ID)) {
            GetSharedPersonAsyncTask getPersonSharedMoreTask = new GetSharedPersonAsyncTask();
            // Type 1 appends, using the last shown person's remote id as the paging cursor;
            // subfolder levels never page.
            getPersonSharedMoreTask.execute(1,
                    mData4Show.get(mData4Show.size() - 1).getRemoteId());
        }
    }

    private AdapterView.OnItemClickListener onItemClick = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {

            if (!ListenNetState.haveInternet()) {
                Toast.makeText(mContext, "网络连接失败，请检查网络设置", Toast.LENGTH_SHORT).show();
                return;
            }

            refreshOptionView();

            // Click positions are one ahead of mData4Show indices, so position 1 maps to index 0.
            BaseMyBoxBean currentObj = mData4Show.get(arg2 - 1);

            openListItem(currentObj, arg2 - 1);
        }

    };

    private View.OnClickListener onClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.act_mybox_topbar_back_btn:
                    mLastPosRemoteId = "-1";

                    // 取消选中的状态
                    if (mMainMyBoxAdapter != null) {
                        mMainMyBoxAdapter.initCurrentPosition();
                        mMainMyBoxAdapter.notifyDataSetChanged();
                    }
                    // 返回上一级操作
                    if (mCurrentParentId.equals(DEFAULT_PARENT_ID)) {
                        MainOthersShareActivity.this.finish();
                    } else {
                        // Order matters: generateCurrentParentId pops the path and returns the
                        // parent's id, filterDataByParentId reads mCurrentParentId and sets
                        // isPersonListFlag, and only then is the adapter rebuilt in the right
                        // mode.
                        mCurrentParentId = generateCurrentParentId();
                        filterDataByParentId(mCurrentParentId);
                        refreshListView(isPersonListFlag);

                        String titleName = generateTitleName();
                        refreshTopView(titleName);
                    }

                    break;
                case R.id.common_bottom_01:
                    Intent intentIndex = new Intent(MainOthersShareActivity.this,
                            TabMainActivity.class);
                    intentIndex.putExtra("switchId", 0);
                    mContext.startActivity(intentIndex);
                    MainOthersShareActivity.this.finish();
                    break;
                case R.id.common_bottom_02:
                    Intent intentHome = new Intent(MainOthersShareActivity.this,
                            TabMainActivity.class);
                    intentHome.putExtra("switchId", 1);
                    mContext.startActivity(intentHome);
                    MainOthersShareActivity.this.finish();
                    break;
                case R.id.common_bottom_03:
                    Intent intentContacts = new Intent(MainOthersShareActivity.this,
                            TabMainActivity.class);
                    intentContacts.putExtra("switchId", 2);
                    mContext.startActivity(intentContacts);
                    MainOthersShareActivity.this.finish();
                    break;
                case R.id.common_bottom_04:
                    Intent intentInfo = new Intent(MainOthersShareActivity.this,
                            TabMainActivity.class);
                    intentInfo.putExtra("switchId", 3);
                    mContext.startActivity(intentInfo);
                    MainOthersShareActivity.this.finish();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Shows the copy button inside a row's option area and wires it to open the folder picker for
     * that item; the result comes back through onActivityResult with RESAVE_RESULT.
     */
    public void initActionShow2(View ll, final BaseMyBoxBean obj, final int pos) {
        Button restoreBtn = (Button) ll.findViewById(R.id.act_mybox_list_item_option_restore_btn);
        restoreBtn.setVisibility(View.VISIBLE);

        restoreBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mLastPosRemoteId = "-1";

                // 取消选中的状态
                if (mMainMyBoxAdapter != null) {
                    mMainMyBoxAdapter.initCurrentPosition();
                    mMainMyBoxAdapter.notifyDataSetChanged();
                }
                // Kept in a field because the picker result arrives later, in onActivityResult,
                // which has no reference to the row.
                mResaveBoxObj = obj;
                Intent intent = new Intent(mContext, ResaveSpaceDataActivity.class);
                startActivityForResult(intent, RESAVE_RESULT);
            }

        });

    }

    /**
     * Replaces the adapter instead of only notifying it, because the person or folder mode is
     * fixed per adapter. The empty placeholder shows when mData4Show has no items.
     */
    private void refreshListView(boolean isUserFolder) {

        mMainMyBoxAdapter = new MainOthersShareAdapter(mContext, this, mData4Show, isUserFolder);
        mBoxDataLv.setAdapter(mMainMyBoxAdapter);

        if (mData4Show.size() > 0) {
            mEmptyContentLL.setVisibility(View.GONE);
        } else {
            mEmptyContentLL.setVisibility(View.VISIBLE);
            mEmptyContentTv.setText("该目录没有任何文件或文件夹");
        }
    }

    private void refreshTopView(String titleName) {

        // 修改顶部标题
        mTitleTv.setText(titleName);
    }

    /**
     * Files go to preview. Folders start a fetch whose success handler extends the paths and
     * replaces the list, so nothing changes on screen until that request returns.
     */
    private void openListItem(BaseMyBoxBean obj, final int pos) {

        // 取消选中的状态
        if (mMainMyBoxAdapter != null) {
            mMainMyBoxAdapter.initCurrentPosition();
            mMainMyBoxAdapter.notifyDataSetChanged();
        }

        String objType = obj.getType();
        if (objType.equals("file")) {

            // 打开文件
            skip2OpenFileAct((FileBean) obj, 1, pos);

        } else if (objType.equals("folder")) {

            // 获取个人中有效的目录列表
            if (isPersonListFlag) {
                // Cleared before the request returns; if the fetch fails while still at the top
                // level, GetSharedSourceAsyncTask sets it back to true.
                isPersonListFlag = false;

                GetSharedSourceAsyncTask getSourceSharedFirstTask = new GetSharedSourceAsyncTask();
                // At the person level the row's remote id is the user id, and "-1" asks for that
                // person's root folder. The name becomes both the first title entry and mUserName.
                getSourceSharedFirstTask.execute(obj.getRemoteId(), "-1",
                        obj.getName(), "0");

                mUserName = obj.getName();
            } else {

                // 获取个人用户的分享所有目录列表
                GetSharedSourceAsyncTask getSourceSharedTask = new GetSharedSourceAsyncTask();
                // Subfolders keep the current user id and pass the folder's own remote id as the
                // new parent.
                getSourceSharedTask.execute(String.valueOf(mCurrentUserId), obj.getRemoteId(),
                        obj.getName(), "0");

            }

        }
    }

    /**
     * Document types that FileUtil can preview go to the web preview with JSON for that one file.
     * Other files open PreviewFileActivity with JSON for the whole visible list, so the viewer can
     * move between items. Both paths pass disk type 1.
     */
    private void skip2OpenFileAct(FileBean fileBean, int fileSrcType, int pos) {

        // 文档类型文件支持预览
        if (fileUtil.isPreviewType(fileBean.getExtType())) {

            List<BaseMyBoxBean> list = new ArrayList<BaseMyBoxBean>();
            list.add(fileBean);
            FcommonJson fcommonJson = new FcommonJson();
            // Only the tapped file goes into the JSON, along with the browsed person's name.
            String dataJson = fcommonJson.generatePreViewInfoStrForInfo(list, mUserName);

            mFileTmpBean = fileBean;

            GetPreviewUrlAsyncTask getPreviewUrlAsyncTask = new GetPreviewUrlAsyncTask();
            getPreviewUrlAsyncTask.execute(fileBean.getRemoteId(), fileBean.getDisplayName(),
                    dataJson);

        } else {

            FcommonJson fcommonJson = new FcommonJson();
            String dataJson = fcommonJson.generatePreViewInfoStrForInfo(mData4Show, mUserName);

            Intent intent = new Intent(mContext, PreviewFileActivity.class);
            intent.putExtra("mFileSrcType", fileSrcType);
            intent.putExtra("fileReomteId", fileBean.getRemoteId());
            intent.putExtra("preViewDataJson", dataJson);
            intent.putExtra("mDiskType", 1);

            mContext.startActivity(intent);

        }
    }

    /**
     * Dedupes the cache on remote id plus parent id, so the same id under two parents is stored
     * twice. Null slots are skipped, and an empty cache returns false.
     */
    private boolean isContainsObj(BaseMyBoxBean beanOld) {
        boolean isExist = false;
        if (mDataSource4Cache == null || mDataSource4Cache.size() <= 0) {
            return isExist;
        }

        for (int i = 0; i < mDataSource4Cache.size(); i++) {
            BaseMyBoxBean bean = mDataSource4Cache.get(i);

            if (bean != null && bean.getRemoteId().equals(beanOld.getRemoteId())
                    && bean.getParentFolderRemoteId().equals(beanOld.getParentFolderRemoteId())) {
                return true;
            }
        }

        return isExist;
    }

    /**
     * Rebuilds the visible list for a parent without a request. At the top level it copies the
     * cached people and sets isPersonListFlag. Otherwise it adds folders then files from the
     * source cache. Those loops compare against mCurrentParentId, which callers have already set
     * to the argument.
     */
    private void filterDataByParentId(String oldParentId) {

        // 每次都要对列表数据进行清空处理
        if (mData4Show != null && mData4Show.size() > 0) {
            mData4Show.clear();
        }

        if (oldParentId.equals(DEFAULT_PARENT_ID)) {// 如果是用户确认返回到用户选择框

            isPersonListFlag = true;

            for (int i = 0; i < mDataPerson4Cache.size(); i++) {
                BaseMyBoxBean bean = mDataPerson4Cache.get(i);
                if (bean != null) {
                    mData4Show.add(bean);
                }
            }

            return;
        } else {
            // Empty source cache leaves the level empty and skips photo loading.
            if (mDataSource4Cache.size() == 0) {
                return;
            }

        }

        // 先处理目录类型数据
        for (int i = 0; i < mDataSource4Cache.size(); i++) {
            BaseMyBoxBean bean = mDataSource4Cache.get(i);
            // Owner is matched too, so two people's folders with the same remote id don't mix;
            // e.g. both roots use parent "-1".
            if (bean != null && bean.getType().equals("folder")
                    && bean.getParentFolderRemoteId().equals(mCurrentParentId)
                    && bean.getOwnerId() == mCurrentUserId) {

                mData4Show.add(bean);
            }
        }

        // 再处理文件类型
        for (int i = 0; i < mDataSource4Cache.size(); i++) {
            BaseMyBoxBean bean = mDataSource4Cache.get(i);
            if (bean != null && bean.getType().equals("file")
                    && bean.getParentFolderRemoteId().equals(mCurrentParentId)
                    && bean.getOwnerId() == mCurrentUserId) {

                mData4Show.add(bean);
            }
        }

        // Photos load only for folder levels; the top-level return above skips this call.
        loadPhoto(mData4Show);
    }

    /**
     * Pops the last entry of mCurrentParentIdStr and returns the new last entry. E.g. "0" + SEP +
     * "-1" + SEP + "34" splits to ["0","-1","34"], the path becomes "0" + SEP + "-1", and "-1" is
     * returned. With one entry or a parse failure it returns DEFAULT_PARENT_ID.
     */
    private String generateCurrentParentId() {

        String currentParentId = DEFAULT_PARENT_ID;
        try {
            String parentIdArray[] = mCurrentParentIdStr.split(SEPARATOR);// 解析父目录字符串,并从中取出上一级的父目录id
            if (parentIdArray.length > 1) {
                String newParent = DEFAULT_PARENT_ID;
                if (parentIdArray.length == 2) {
                    // Two entries mean Back leaves a person's root: the path resets to "0" and the
                    // returned "0" sends filterDataByParentId to the person list.
                    mCurrentParentId = DEFAULT_PARENT_ID;
                    newParent = DEFAULT_PARENT_ID;

                    mCurrentParentIdStr = newParent;
                } else if (parentIdArray.length > 2) {
                    for (int i = 1; i < parentIdArray.length - 1; i++) {
                        newParent = newParent + SEPARATOR + parentIdArray[i];
                    }

                    mCurrentParentIdStr = newParent;
                }

                // The second-to-last entry is the parent of the folder being left.
                currentParentId = parentIdArray[parentIdArray.length - 2];
            } else {
                return currentParentId;
            }
        } catch (Exception e) {
            return currentParentId;
        }

        return currentParentId;
    }

    /**
     * Pops the title path like generateCurrentParentId does for ids. E.g. top + SEP + "Name" + SEP
     * + "Docs" gives path top + SEP + "Name" and returns "Name". With two entries it returns the
     * top-level title and resets the path to it.
     */
    private String generateTitleName() {

        String titleName = "TA人分享";
        try {
            String parentIdArray[] = mCurrentParentTitleStr.split(SEPARATOR);// 解析标题字符串,并从中取出上一级的标题
            if (parentIdArray.length > 1) {
                String newStr = "TA人分享";
                if (parentIdArray.length == 2) {
                    mCurrentParentTitleStr = "TA人分享";

                    newStr = "TA人分享";
                } else if (parentIdArray.length > 2) {
                    newStr = "TA人分享";
                    for (int i = 1; i < parentIdArray.length - 1; i++) {
                        newStr = newStr + SEPARATOR + parentIdArray[i];
                    }

                    mCurrentParentTitleStr = newStr;
                }

                titleName = parentIdArray[parentIdArray.length - 2];
            } else {
                return titleName;
            }
        } catch (Exception e) {
            return titleName;
        }

        return titleName;
    }

    /**
     * Empties the cached children of the current folder before a fresh fetch re-adds them, so
     * items deleted on the server drop out of later Back rebuilds.
     */
    private void clearCacheData() {
        if (mDataSource4Cache.size() > 0) {
            for (int i = 0; i < mDataSource4Cache.size(); i++) {
                BaseMyBoxBean box = mDataSource4Cache.get(i);
                if (box != null && box.getParentFolderRemoteId().equals(mCurrentParentId)) {
                    // Set to null instead of removed, which keeps loop indices valid; every reader
                    // of the cache skips nulls.
                    mDataSource4Cache.set(i, null);
                }
            }
        }
    }

    /**
     * Runs only when the picker returns RESULT_OK for RESAVE_RESULT; the chosen target folder
     * comes in the "folderId" extra.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK && requestCode == RESAVE_RESULT) {
            String parentFolderId = data.getExtras().getString("folderId");// 得到新Activity(选择保存到哪个目录)
                                                                           // 关闭后返回的数据
            CommonUtils.log("i", "resave****", parentFolderId);

            // 执行转存操作
            ResaveDataAsyncTask resaveDataAsyncTask = new ResaveDataAsyncTask();
            resaveDataAsyncTask.execute(parentFolderId);
        }

    }

    /**
     * Empties the lists and sets them to null, then unregisters both receivers.
     */
    @Override
    protected void onDestroy() {

        mLastPosRemoteId = "-1";

        if (mData4Show != null) {
            mData4Show.clear();
            // Nulling this list is what GetSharedPersonAsyncTask and GetSharedSourceAsyncTask
            // check in onPostExecute, to stop once the screen is gone.
            mData4Show = null;
        }

        if (mDataPerson4Cache != null) {
            mDataPerson4Cache.clear();
            mDataPerson4Cache = null;
        }

        if (mDataSource4Cache != null) {
            mDataSource4Cache.clear();
            mDataSource4Cache = null;
        }

        if (mThumbnailRefreshRecevier != null) {
            unregisterReceiver(mThumbnailRefreshRecevier);
        }

        if (mPhotoRefreshRecevier != null) {
            mContext.unregisterReceiver(mPhotoRefreshRecevier);
        }

        System.gc();
        super.onDestroy();
    }

    /**
     * Broadcast--当文件缩略图获取结束后刷新列表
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
     * Sends only files whose file type is 1 to DownLoadThumbnailTask. Each is keyed by remote id
     * and carries its local path. Folders and other types are skipped, and an empty batch starts
     * no task.
     */
    private void loadThumbnail(List<BaseMyBoxBean> list) {
        List<PhotoBean> list1 = new ArrayList<PhotoBean>();
        for (BaseMyBoxBean box : list) {
            // 去除目录信息
            if (box.getType().equals("file")) {
                FileBean fileBean = (FileBean) box;

                // 只处理文件类型为1的文件
                int fileType = fileBean.getFileType();
                if (fileType != 0) {

                    if (fileType == 1) {

                        PhotoBean photoBean = new PhotoBean();
                        photoBean.setPhotoType(1);
                        photoBean.setPhotoId(fileBean.getRemoteId());
                        photoBean.setKey(fileBean.getRemoteId());
                        photoBean.setExtType(fileBean.getExtType());
                        photoBean.setSize(fileBean.getSize());
                        // The local path rides along in obj, next to the remote id as key and
                        // photo id.
                        photoBean.setObj(fileBean.getLocalPath());
                        list1.add(photoBean);
                    }
                }
            }
        }

        if (list1.size() > 0) {
            CommonUtils.log("i", "rrrrrrrrrrrrrrrrrrrrrrrrrrr", "" + list1.size());
            DownLoadThumbnailTask downLoadThumbnailTask = new DownLoadThumbnailTask();
            downLoadThumbnailTask.setDownType(1);
            downLoadThumbnailTask.execute(list1);
        }
    }

    // 下载并保存系统头像
    private void loadPhoto(List<BaseMyBoxBean> list) {
        if (list == null) {
            return;
        }

        // Builds one request per visible item, folders included, keyed by remote id and using the
        // item's photo id.
        int size = list.size();
        List<PhotoBean> list1 = new ArrayList<PhotoBean>();
        for (int i = 0; i < size; i++) {

            BaseMyBoxBean box = list.get(i);

            // 将照片类型进行加入
            PhotoBean photoBean = new PhotoBean();
            // The key matches the remote id, the same key loadThumbnail uses for file thumbnails.
            photoBean.setKey("" + box.getRemoteId());
            photoBean.setPhotoType(1);
            photoBean.setPhotoId(box.getPhotoId());
            list1.add(photoBean);
        }

        if (list1.size() > 0) {
            ZKDownLoadPhotoTask downLoadPhotoTask = new ZKDownLoadPhotoTask();
            downLoadPhotoTask.setPhotoType(1);
            // Redraws happen through PhotoRefreshRecevier when a PHOTO_REFURBISH_VIEW broadcast
            // arrives.
            downLoadPhotoTask.execute(list1);
        }
    }

    /**
     * Redraws the list on each PHOTO_REFURBISH_VIEW broadcast so newly saved photos appear; it
     * does not change the data.
     */
    public class PhotoRefreshRecevier extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (mMainMyBoxAdapter != null) {
                mMainMyBoxAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * 获取分享人信息列表数据
     */
    private class GetSharedPersonAsyncTask extends AsyncTask<Object, String, String> {

        /**
         * Stays null for load-more, since no progress is published then.
         */
        private WaitingDialog dialog = null;

        ReceivedApi mReceivedApi = new ReceivedApi();

        /**
         * 0 = first load, 1 = load more (append), 2 = pull refresh; 0 and 2 take the same branch.
         */
        int refreshType = 0;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onProgressUpdate(String... values) {

            // Called on the UI thread in response to publishProgress in doInBackground, so the
            // dialog can be created here.
            dialog = new WaitingDialog(mContext, "正在加载");
            dialog.showDlg();

            super.onProgressUpdate(values);
        }

        @Override
        protected String doInBackground(Object... params) {

            refreshType = (Integer) params[0];
            // Load-more publishes no progress, so paging shows no blocking dialog.
            if (refreshType == 0 || refreshType == 2) {
                publishProgress();
            }

            String orderId = (String) params[1];
            // Network call on the worker thread; the parsed people are read from
            // mReceivedApi.getUsers() later, on the UI thread.
            String result = mReceivedApi.getReceiveds(orderId);

            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            // Null-checked because load-more never creates the dialog.
            if (dialog != null) {
                dialog.closeDlg();
            }

            onLoad();

            // The screen was destroyed while the request ran, so the result is dropped.
            if (mData4Show == null) {
                return;
            }

            if (result.equals("success")) {

                mLastPosRemoteId = "-1";

                // 取消选中的状态
                if (mMainMyBoxAdapter != null) {
                    mMainMyBoxAdapter.initCurrentPosition();
                    mMainMyBoxAdapter.notifyDataSetChanged();
                }

                // People from the page just fetched.
                List<BaseMyBoxBean> beans = mReceivedApi.getUsers();
                switch (refreshType) {
                    case 0:// 加载新数据
                    case 2: // 刷新

                        // 清空原数据并增加缓存数据
                        if (mData4Show != null && mData4Show.size() > 0) {
                            mData4Show.clear();
                        }

                        if (mDataPerson4Cache != null && mDataPerson4Cache.size() > 0) {
                            mDataPerson4Cache.clear();
                        }

                        if (beans.size() > 0) {
                            for (int i = 0; i < beans.size(); i++) {
                                mData4Show.add(beans.get(i));

                                // contains relies on the bean's equals; without an override it
                                // only skips the same instance.
                                if (!mDataPerson4Cache.contains(beans.get(i))) {
                                    mDataPerson4Cache.add(beans.get(i));
                                }
                            }
                        }

                        refreshListView(true);

                        break;
                    case 1: // 加载更多
                        if (beans.size() > 0) {
                            // If the last fetched person equals the last shown one, the page is a
                            // repeat and nothing is added.
                            BaseMyBoxBean beanNew = (BaseMyBoxBean) beans.get(beans.size() - 1);
                            BaseMyBoxBean beanOld = (BaseMyBoxBean) mData4Show.get(mData4Show
                                    .size() - 1);

                            if (beanNew != null && beanOld != null
                                    && beanNew.getRemoteId().equals(beanOld.getRemoteId())) {
                                break;
                            }

                            for (int i = 0; i < beans.size(); i++) {
                                mData4Show.add(beans.get(i));

                                if (!mDataPerson4Cache.contains(beans.get(i))) {
                                    mDataPerson4Cache.add(beans.get(i));
                                }
                            }

                            refreshListView(true);
                        }

                        break;
                    default:
                        break;
                }

                // Paging follows the server flag after every successful person fetch, whatever the
                // type.
                if (mReceivedApi.isHasNextPage()) {
                    mBoxDataLv.setPullLoadEnable(true);
                } else {
                    mBoxDataLv.setPullLoadEnable(false);
                }

                // 加载图片
                loadPhoto(mData4Show);

            } else {
                // Non-success result strings, with the response code, go to TabMainActivity's
                // shared handler.
                TabMainActivity.mInstance.handleResultInfo(mContext, result,
                        mReceivedApi.getResponseCode());
            }

            super.onPostExecute(result);
        }

    }

    /**
     * 获取其他分享人分享目录信息
     */
    private class GetSharedSourceAsyncTask extends AsyncTask<String, String, String> {

        private WaitingDialog dialog = null;

        ReceivedApi mReceivedApi = new ReceivedApi();

        /**
         * Arguments are saved in fields so onPostExecute can update the paths and ownership after
         * the fetch.
         */
        int userId = 0;
        String folderRemoteId = "";
        String title = "";
        int refreshType = 0;

        @Override
        protected void onPreExecute() {

            dialog = new WaitingDialog(mContext, "正在加载");
            dialog.showDlg();

            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... params) {

            userId = Integer.valueOf(params[0]);
            folderRemoteId = params[1];
            title = params[2];
            // Arguments are user id, folder id, title and refresh type, all as strings; the two
            // numeric ones are parsed here.
            refreshType = Integer.valueOf(params[3]);

            // 增加并获取数据
            return mReceivedApi.getShareFs(userId, folderRemoteId, "-1", "-1");
        }

        @Override
        protected void onPostExecute(String result) {

            // Always created in onPreExecute, so it can be closed without a null check.
            dialog.closeDlg();
            onLoad();

            if (mData4Show == null) {
                return;
            }

            if (result.equals("success")) {

                if (mMainMyBoxAdapter != null) {
                    mMainMyBoxAdapter.initCurrentPosition();
                    mMainMyBoxAdapter.notifyDataSetChanged();
                }

                mLastPosRemoteId = "-1";
                // The user id is committed only on success, so a failed fetch keeps the previous
                // owner for Back filtering.
                mCurrentUserId = userId;

                // 如果标题没有则重组
                if (!title.equals("") && !folderRemoteId.equals(mCurrentParentId)) {
                    // The title path grows only when a new folder is entered; re-fetching the
                    // current folder keeps both paths.
                    mCurrentParentTitleStr = mCurrentParentTitleStr + SEPARATOR + title;
                    mCurrentParentTitle = title;
                    refreshTopView(title);

                }

                // 如果目录id没有
                if (!folderRemoteId.equals(mCurrentParentId)) {
                    // mCurrentParentId changes here, before the items below are tagged with it as
                    // their parent.
                    mCurrentParentIdStr = mCurrentParentIdStr + SEPARATOR + folderRemoteId;
                    mCurrentParentId = folderRemoteId;
                }

                // Folder and file entries of the requested folder, despite the method name.
                List<BaseMyBoxBean> beans = mReceivedApi.getUsers();
                switch (refreshType) {
                    case 0: // 第一次进入
                    case 2: // 刷新

                        // 清空原有列表内容
                        if (mData4Show.size() > 0) {
                            mData4Show.clear();
                        }

                        // 如果列表数据为空，显示占位提示信息
                        if (beans.size() > 0) {
                            // The placeholder uses the "nobody shared" text; refreshListView below
                            // sets visibility again from mData4Show.
                            mEmptyContentLL.setVisibility(View.GONE);
                        } else {
                            mEmptyContentLL.setVisibility(View.VISIBLE);
                            mEmptyContentTv.setText("目前还没有其他人分享文件给您");
                        }

                        if (beans.size() > 0) {

                            // 清空原有缓存数据
                            clearCacheData();

                            for (int i = 0; i < beans.size(); i++) {
                                BaseMyBoxBean box = beans.get(i);
                                if (box != null) {
                                    // Each item is tagged with parent, owner id and owner name so
                                    // filterDataByParentId can find it on Back.
                                    box.setParentFolderRemoteId(mCurrentParentId);
                                    box.setOwnerId(mCurrentUserId);
                                    box.setOwnerName(mUserName);
                                    mData4Show.add(box);
                                    if (!isContainsObj(box)) {
                                        mDataSource4Cache.add(box);
                                    }
                                }
                            }
                        }

                        // 去除底部分页加载显示
                        mBoxDataLv.setPullLoadEnable(false);

                        refreshListView(false);

                        break;
                    case 1: // 加载更多

                        if (beans.size() > 0) {
                            BaseMyBoxBean beanNew = (BaseMyBoxBean) beans.get(beans.size() - 1);
                            BaseMyBoxBean beanOld = (BaseMyBoxBean) mData4Show.get(mData4Show
                                    .size() - 1);
                            // If the last new item matches the last shown one, the page repeats
                            // and nothing is appended.
                            if (beanNew == null || beanOld == null
                                    || beanNew.getRemoteId() != beanOld.getRemoteId()) {

                                for (int i = 0; i < beans.size(); i++) {
                                    BaseMyBoxBean box = beans.get(i);
                                    if (box != null) {
                                        // Tagged with the requested folder id, which equals
                                        // mCurrentParentId after the update above.
                                        box.setParentFolderRemoteId(folderRemoteId);
                                        box.setOwnerId(mCurrentUserId);
                                        box.setOwnerName(mUserName);
                                        mData4Show.add(box);
                                        if (!isContainsObj(box)) {
                                            mDataSource4Cache.add(box);
                                        }
                                    }
                                }

                                refreshListView(false);
                            }
                        }
                        // 去除底部分页加载显示
                        mBoxDataLv.setPullLoadEnable(false);

                        break;
                    default:
                        break;
                }

                // 加载缩略图
                loadThumbnail(mData4Show);
            } else {
                // A failed first fetch of a person's root leaves the person list on screen, so the
                // flag set false in openListItem goes back to true.
                if (mCurrentParentId.equals(DEFAULT_PARENT_ID)) {
                    isPersonListFlag = true;
                }
                TabMainActivity.mInstance.handleResultInfo(mContext, result,
                        mReceivedApi.getResponseCode());
            }

            super.onPostExecute(result);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back runs the same pop as the top-bar back button. It finishes the screen only at the
        // top level and always consumes the key.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            mLastPosRemoteId = "-1";

            // 取消选中的状态
            if (mMainMyBoxAdapter != null) {
                mMainMyBoxAdapter.initCurrentPosition();
                mMainMyBoxAdapter.notifyDataSetChanged();
            }

            // 返回上一级操作
            if (mCurrentParentId.equals(DEFAULT_PARENT_ID)) {
                MainOthersShareActivity.this.finish();
            } else {
                mCurrentParentId = generateCurrentParentId();
                filterDataByParentId(mCurrentParentId);
                refreshListView(isPersonListFlag);

                String titleName = generateTitleName();
                refreshTopView(titleName);
            }

            // Consumed so the default Back handling does not also finish the screen.
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * 获取预览文件地址
     */
    private class GetPreviewUrlAsyncTask extends AsyncTask<String, String, String> {

        PreviewApi previewApi = null;
        String fileId = "";
        String fileName = "";
        String dataJson = "";
        WaitingDialog dlg = null;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Created on the UI thread; onPostExecute reads the preview url from it.
            previewApi = new PreviewApi();

            dlg = new WaitingDialog(mContext, "正在加载");
            dlg.showDlg();
        }

        @Override
        protected String doInBackground(String... params) {

            fileId = params[0];
            fileName = params[1];
            dataJson = params[2];

            // No request is made in the background, so the result is always "success".
            String result = "success";

            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            dlg.closeDlg();
            if (result.equals("success")) {

                // The url and file id go to the web preview together with the JSON from
                // skip2OpenFileAct.
                String url = previewApi.getPreviewUrl();

                Intent intent = new Intent(mContext, PreviewFileWebViewActivity.class);
                intent.putExtra("preview_url", url);
                intent.putExtra("file_id", fileId);
                intent.putExtra("mDiskType", 1);
                intent.putExtra("mCircleId", "");
                intent.putExtra("mFileSrcType", 1);
                intent.putExtra("preViewDataJson", dataJson);
                intent.putExtra("is_form", false);
                intent.putExtra("extra_id", "");

                startActivity(intent);

                CommonUtils.log("i", "GetPreviewUrlAsyncTask===>", "GetNewAppAsyncTask successed"
                        + url);
            } else {
                Toast.makeText(mContext, result, Toast.LENGTH_SHORT).show();
                CommonUtils.log("i", "GetPreviewUrlAsyncTask===>", "GetNewAppAsyncTask failed");

            }
            super.onPostExecute(result);
        }

    }

    /**
     * 执行转存操作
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

            parentFolderId = params[0];
            String ret = "";
            // The copy kind comes from the stored item's type: "share_file" for files,
            // "share_folder" for anything else, using the folder id from the picker as the target.
            if (mResaveBoxObj.getType().equals("file")) {// 如果是文件
                ret = fcommonApi.copyFs("share_file", mResaveBoxObj.getRemoteId(),
                        parentFolderId);
            } else {// 如果是目录
                ret = fcommonApi.copyFs("share_folder", mResaveBoxObj.getRemoteId(),
                        parentFolderId);
            }

            return ret;
        }

        @Override
        protected void onPostExecute(String result) {
            dlg.closeDlg();
            // Cleared whatever the outcome, so the next copy has to choose a new item.
            mResaveBoxObj = null;
            if (result.equals("success")) {
                Toast.makeText(mContext, "转存成功", Toast.LENGTH_SHORT).show();
            } else {
                TabMainActivity.mInstance.handleResultInfo(mContext, result,
                        fcommonApi.getResponseCode());
            }

            super.onPostExecute(result);
        }
    }
}
