/*
 * Shows the results of a file search and lets each result be opened or previewed, shared with
 * chosen users, sent to a chosen space, renamed, deleted, unshared or passed to the external-link
 * screen. The search button starts SearchDBAsyncTask, which clears mData4Show, queries MyDiskApi
 * and refills the list with sync folders first, then starts thumbnail downloads for image files.
 * Item option buttons store the chosen bean and position in mPasteObjBean and mItemPos before
 * launching a chooser activity, and onActivityResult then starts the matching AsyncTask, which
 * reads those two fields. Successful rename, delete and share changes are also written into the
 * AppContextData list, matched by remote id. Two broadcast receivers, registered in onCreate and
 * unregistered in onDestroy, redraw the adapter.
 */
package com.lanvolia.android.zhiku.activity.search;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvolia.android.zhiku.AppContextData;
import com.lanvolia.android.zhiku.R;
import com.lanvolia.android.zhiku.activity.BaseActivity;
import com.lanvolia.android.zhiku.activity.CancelShareActivity;
import com.lanvolia.android.zhiku.activity.TabMainActivity;
import com.lanvolia.android.zhiku.activity.common.ChooseSpaceActivity;
import com.lanvolia.android.zhiku.activity.common.ChooseUserActivity;
import com.lanvolia.android.zhiku.activity.outchain.ChainGenerateActivity;
import com.lanvolia.android.zhiku.activity.previewfile.PreviewFileActivity;
import com.lanvolia.android.zhiku.activity.previewfile.PreviewFileWebViewActivity;
import com.lanvolia.android.zhiku.api.FcommonApi;
import com.lanvolia.android.zhiku.api.FileApi;
import com.lanvolia.android.zhiku.api.FolderApi;
import com.lanvolia.android.zhiku.api.MyDiskApi;
import com.lanvolia.android.zhiku.api.PreviewApi;
import com.lanvolia.android.zhiku.dialog.HyCloudToast;
import com.lanvolia.android.zhiku.dialog.HyWarningDialog;
import com.lanvolia.android.zhiku.dialog.WaitingDialog;
import com.lanvolia.android.zhiku.json.FcommonJson;
import com.lanvolia.android.zhiku.model.BaseMyBoxBean;
import com.lanvolia.android.zhiku.model.ContactsBean;
import com.lanvolia.android.zhiku.model.FileBean;
import com.lanvolia.android.zhiku.model.FileManager;
import com.lanvolia.android.zhiku.model.FolderBean;
import com.lanvolia.android.zhiku.model.PhotoBean;
import com.lanvolia.android.zhiku.service.ListenNetState;
import com.lanvolia.android.zhiku.threads.DownLoadThumbnailTask;
import com.lanvolia.android.zhiku.utils.CommonUtils;
import com.lanvolia.android.zhiku.utils.FileUtil;
import com.lanvolia.android.zhiku.view.ActionItem;
import com.lanvolia.android.zhiku.view.XListView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 搜索文档的搜索结果页面
 */
public class SearchFilesActivity extends BaseActivity {

    /**
     * Holds the most recently created instance. It is assigned in onCreate and is not reset
     * anywhere in this class.
     */
    public static SearchFilesActivity mInstance = null;
    /**
     * Request codes passed to startActivityForResult. onActivityResult tells the user chooser, the
     * space chooser and the cancel-share screen apart only by these values, so the three must stay
     * distinct.
     */
    public static final int SHARE_FRIENDS_RESULT = 4;
    private final int SHARE_SPACE_RESULT = 5;
    private final int CANCEL_SHARE_RESULT = 6;

    private Context mContext = null;
    private Button mBackBtn, mSearchBtn, mClearBtn;
    protected ActionItem mShareAiH, mOpenAi, mMoreAi, mSendSpaceAi;
    private EditText mInputEt;
    private RelativeLayout mEmptyContentLL = null;
    private TextView mEmptyContentTv = null;
    private XListView mSearchResultXlv;
    private AppContextData mAppContextData = null;
    FileUtil fileUtil = new FileUtil();
    /**
     * Each label is both the text shown in the "more" dialog and the key that onLongClick compares
     * the chosen item against, so changing one of these strings changes both.
     */
    protected String mCancelShare = "取消分享", mResetName = "重命名", mDelFile = "删除", mExtraChain = "生成外链";

    /**
     * Backing list handed to SearchFilesAdapter in setViews. It is always changed in place, never
     * replaced, and each change is followed by notifyDataSetChanged. It is cleared at the start of
     * every search, and onDestroy sets it to null.
     */
    private List<BaseMyBoxBean> mData4Show = new ArrayList<BaseMyBoxBean>();
    /**
     * List taken from AppContextData. Renames, deletes and share-state changes made here are
     * copied into it by matching remote id, so it reflects what the search results show.
     */
    private List<BaseMyBoxBean> mData4MyBoxCache = null;
    private FileManager mFileManager = new FileManager();
    private SearchFilesAdapter mAdapter = null;
    /**
     * Bean and list position of the item whose share or send button was pressed last. They are set
     * before the chooser activity starts and are read later by Share2FriendsAsyncTask and
     * Send2SpaceAsyncTask.
     */
    private BaseMyBoxBean mPasteObjBean = null;
    private int mItemPos = 0;

    /**
     * Set back to "-1" on every search, back press and item button press. It is public and is not
     * otherwise read in this class.
     */
    public String mLastPosRemoteId = "-1";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.act_search_files);
        // mContext must be assigned before the receivers are registered below, because
        // registration goes through it. initActionItem and findViews must run before setViews,
        // which uses the buttons and list they create.
        mContext = this;
        mInstance = this;
        mAppContextData = AppContextData.getInstance();
        mData4MyBoxCache = mAppContextData.getMyBoxDataInstance();
        initActionItem();
        findViews();
        setViews();

        // Each receiver is created and registered only while its field is still null, which
        // prevents double registration. onDestroy unregisters exactly the receivers that are
        // non-null.
        if (mPhotoRefreshRecevier == null) {
            IntentFilter intentFilter = new IntentFilter("PHOTO_REFURBISH_VIEW");
            mPhotoRefreshRecevier = new PhotoRefreshRecevier();
            mContext.registerReceiver(mPhotoRefreshRecevier, intentFilter);
        }

        if (mThumbnailRefreshRecevier == null) {
            IntentFilter intentFilter = new IntentFilter("THUMBNAIL_FINISH");
            mThumbnailRefreshRecevier = new ThumbnailRefreshRecevier();
            mContext.registerReceiver(mThumbnailRefreshRecevier, intentFilter);
        }
    }


    /**
     * Builds the four ActionItem objects, each with a title and a background drawable.
     */
    private void initActionItem() {
        mShareAiH = new ActionItem();
        mShareAiH.setTitle("分享");
        mShareAiH.setBgResId(R.drawable.options_share);

        mOpenAi = new ActionItem();
        mOpenAi.setTitle("打开");
        mOpenAi.setBgResId(R.drawable.options_open);

        mMoreAi = new ActionItem();
        mMoreAi.setTitle("更多");
        mMoreAi.setBgResId(R.drawable.options_more);

        mSendSpaceAi = new ActionItem();
        mSendSpaceAi.setTitle("发送到云盘");
        mSendSpaceAi.setBgResId(R.drawable.options_space);

    }


    private void findViews() {
        mBackBtn = (Button) findViewById(R.id.tabact_main_topbar_back_btn);
        mSearchBtn = (Button) findViewById(R.id.act_searchfiles_topbar_submit_btn);
        mClearBtn = (Button) findViewById(R.id.act_searchfiles_topbar_clear_btn);
        mInputEt = (EditText) findViewById(R.id.act_searchfiles_topbar_input_et);
        mSearchResultXlv = (XListView) findViewById(R.id.act_searchfiles_result_mlv);
        mEmptyContentLL = (RelativeLayout) findViewById(R.id.act_fragment_content_ll);
        mEmptyContentTv = (TextView) findViewById(R.id.act_fragment_content_tv);
    }


    /**
     * Routes all three top-bar buttons to the one onClick listener. Pull-to-load and
     * pull-to-refresh are both turned off, so a new search can only be started with the search
     * button. The adapter receives the mData4Show list itself.
     */
    private void setViews() {
        mBackBtn.setOnClickListener(onClick);
        mSearchBtn.setOnClickListener(onClick);
        mClearBtn.setOnClickListener(onClick);

        mSearchResultXlv.setOnItemClickListener(onItemClick);
        mSearchResultXlv.setOnScrollListener(onScrollEvent);
        mSearchResultXlv.setPullLoadEnable(false);
        mSearchResultXlv.setPullRefreshEnable(false);

        mAdapter = new SearchFilesAdapter(mContext, this, mData4Show);
        mSearchResultXlv.setAdapter(mAdapter);
    }

    private OnScrollListener onScrollEvent = new OnScrollListener() {

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

        }

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {

        }
    };


    private OnClickListener onClick = new OnClickListener() {

        @Override
        public void onClick(View v) {
            // Dispatches on the id of the clicked view. Ids with no case, such as other views,
            // fall through to the default branch and do nothing.
            switch (v.getId()) {
                case R.id.tabact_main_topbar_back_btn:
                    mLastPosRemoteId = "-1";
                    finish();
                    break;

                case R.id.act_searchfiles_topbar_submit_btn:
                    // Resets the adapter's current position and redraws before searching, so no
                    // item stays in its selected state across a new query.
                    if (mAdapter != null) {
                        mAdapter.initCurrentPosition();
                        mAdapter.notifyDataSetChanged();
                    }
                    mLastPosRemoteId = "-1";

                    String inputText = mInputEt.getText().toString();
                    // The check trims the input first, so input made only of spaces, such as "
                    // ", is refused with a toast and no task starts.
                    if (inputText == null || inputText.trim().equals("")) {
                        Toast.makeText(mContext, "输入内容不能为空", Toast.LENGTH_SHORT).show();
                    } else {
                        // The second argument is the refreshType string. Passing "0" makes
                        // onPostExecute rebuild the list and show the empty view when nothing
                        // matches.
                        new SearchDBAsyncTask().execute(inputText, "0");
                    }

                    break;

                case R.id.act_searchfiles_topbar_clear_btn:
                    // Only clears the text and restores the hint. The results already shown stay
                    // in the list.
                    mInputEt.setText("");
                    mInputEt.setHint("请输入搜索内容");
                    break;

                default:
                    break;
            }

        }
    };


    private OnItemClickListener onItemClick = new OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The list position is shifted down by one before indexing mData4Show, so list
            // position 1 opens mData4Show.get(0).
            BaseMyBoxBean bean = mData4Show.get(position - 1);
            openListItem(bean, position - 1);
        }
    };


    /**
     * Acts only on beans whose type is "file". Any other type, such as a folder, is ignored here.
     * Files are always opened with source type 1.
     */
    private void openListItem(BaseMyBoxBean bean, int pos) {
        String objType = bean.getType();

        if (objType.equals("file")) {
            skip2OpenFileAct((FileBean) bean, 1);
        }
    }

    //跳转到文件打开预览页面
    private void skip2OpenFileAct(FileBean fileBean, int fileSrcType) {
        // Previewable extensions go through GetPreviewUrlAsyncTask to the web-view preview. All
        // other files open PreviewFileActivity directly.
        boolean isEnablePreview = fileUtil.isPreviewType(fileBean.getExtType());
        if (isEnablePreview) {
            // For the web preview, the preview JSON is built from a one-element list that holds
            // only this file.
            List<BaseMyBoxBean> data4Show = new ArrayList<BaseMyBoxBean>();
            data4Show.add(fileBean);
            FcommonJson json = new FcommonJson();
            String dataJson = json.generatePreViewInfoStr(data4Show);
            GetPreviewUrlAsyncTask getPreviewUrlAsyncTask = new GetPreviewUrlAsyncTask();
            getPreviewUrlAsyncTask.execute(fileBean.getRemoteId(), fileBean.getDisplayName(), dataJson);
        } else {
            FcommonJson json = new FcommonJson();
            // For the native preview, the JSON covers every bean currently in mData4Show, and the
            // clicked file is identified by its remote id under the "fileReomteId" key.
            String dataJson = json.generatePreViewInfoStr(mData4Show);
            Intent intent = new Intent(mContext, PreviewFileActivity.class);
            intent.putExtra("mFileSrcType", fileSrcType);
            intent.putExtra("fileReomteId", fileBean.getRemoteId());
            intent.putExtra("preViewDataJson", dataJson);
            intent.putExtra("mDiskType",0);
            mContext.startActivity(intent);
        }
    }

    //初始化列表对应item的item各个View
    public void initActionShow2(View v, final BaseMyBoxBean bean, final int pos) {
        // Wires the four option buttons inside an item view v for the bean at position pos. Each
        // handler first clears the adapter's current position and redraws, then acts on the bean
        // and pos captured when the view was bound.
        LinearLayout ll = (LinearLayout) v.findViewById(R.id.act_mybox_list_item_option_ll);
        Button btn01 = (Button) v.findViewById(R.id.act_mybox_list_item_option_open_btn);
        btn01.setVisibility(View.VISIBLE);
        if (bean.getType().equals("file")) {
            // The first button is relabelled "预览" only for previewable files. Otherwise it keeps
            // the text its layout gives it.
            if (fileUtil.isPreviewType(((FileBean) bean).getExtType())) {
                btn01.setText("预览");
            }
        }
        btn01.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                mLastPosRemoteId = "-1";
                if (mAdapter != null) {
                    mAdapter.initCurrentPosition();
                    mAdapter.notifyDataSetChanged();
                }

                openListItem(bean, pos);
            }
        });

        Button btn02 = (Button) v.findViewById(R.id.act_mybox_list_item_option_share_btn);
        btn02.setVisibility(View.VISIBLE);
        btn02.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                mLastPosRemoteId = "-1";
                if (mAdapter != null) {
                    mAdapter.initCurrentPosition();
                    mAdapter.notifyDataSetChanged();
                }

                if (bean.getType().equals("file")) {
                    FileBean fileBean = (FileBean) bean;
                    // A file with upload state 0 is refused for sharing. Files with any other
                    // state, and all non-file beans, go on to the user chooser.
                    if (fileBean.getUploadState() == 0) {
                        Toast.makeText(mContext, "该文件不完整，不能分享", Toast.LENGTH_SHORT).show();
                    } else {
                        // mPasteObjBean and mItemPos must be set before the chooser starts,
                        // because Share2FriendsAsyncTask reads them after onActivityResult
                        // returns.
                        mPasteObjBean = bean;
                        mItemPos = pos;
                        Intent intentUser = new Intent(mContext, ChooseUserActivity.class);
                        intentUser.putExtra("choose_user_type", 3);
                        startActivityForResult(intentUser, SHARE_FRIENDS_RESULT);
                    }
                } else {
                    mPasteObjBean = bean;
                    mItemPos = pos;
                    Intent intentUser = new Intent(mContext, ChooseUserActivity.class);
                    intentUser.putExtra("choose_user_type", 3);
                    startActivityForResult(intentUser, SHARE_FRIENDS_RESULT);
                }
            }
        });

        Button btn03 = (Button) v.findViewById(R.id.act_mybox_list_item_option_send_btn);
        btn03.setVisibility(View.VISIBLE);
        btn03.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                mLastPosRemoteId = "-1";
                if (mAdapter != null) {
                    mAdapter.initCurrentPosition();
                    mAdapter.notifyDataSetChanged();
                }

                // Stores the bean for Send2SpaceAsyncTask. The chosen space and folder arrive
                // later through onActivityResult with SHARE_SPACE_RESULT.
                mPasteObjBean = bean;
                mItemPos = pos;
                Intent intentSpace = new Intent(mContext, ChooseSpaceActivity.class);
                startActivityForResult(intentSpace, SHARE_SPACE_RESULT);
            }
        });

        Button btn04 = (Button) v.findViewById(R.id.act_mybox_list_item_option_more_btn);
        btn04.setVisibility(View.VISIBLE);
        btn04.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                mLastPosRemoteId = "-1";
                if (mAdapter != null) {
                    mAdapter.initCurrentPosition();
                    mAdapter.notifyDataSetChanged();
                }

                String items[];
                // A shared bean gets four options, including cancel-share. An unshared bean gets
                // three: rename, delete and external link.
                if (bean.isShared()) {
                    items = new String[]{mResetName, mCancelShare, mDelFile, mExtraChain};
                } else {
                    items = new String[]{mResetName, mDelFile, mExtraChain};
                }

                onLongClick(items, bean, pos);
            }
        });
    }


    //弹出文件夹或文件的更多操作选项
    private void onLongClick(final String[] items, final BaseMyBoxBean bean, final int pos) {
        // Shows the option labels in a list dialog. The chosen label is compared against the label
        // fields, so only labels equal to one of the four fields trigger an action.
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle("请选择").setItems(items, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        String choose = items[which];
                        if (choose.equals(mCancelShare)) {
                            // The bean's position travels to CancelShareActivity as "pos", and
                            // onActivityResult reads it back to find the same row in mData4Show.
                            Intent intent = new Intent(mContext, CancelShareActivity.class);
                            intent.putExtra("remoteId", bean.getRemoteId());
                            String type;
                            if (bean.getType().equals("file")) {
                                type = "file";
                            } else {
                                type = "folder";
                            }
                            intent.putExtra("type", type);
                            intent.putExtra("pos", pos);
                            startActivityForResult(intent, CANCEL_SHARE_RESULT);
                        } else if (choose.equals(mResetName)) {
                            reNameDlg(bean, pos);
                        } else if (choose.equals(mDelFile)) {
                            delItemObjDlg(bean);
                        } else if (choose.equals(mExtraChain)) {
                            Intent intent = new Intent(mContext, ChainGenerateActivity.class);
                            intent.putExtra("obj_name", bean.getName());
                            intent.putExtra("obj_remote_id", bean.getRemoteId());
                            // The external-link screen receives obj_type 0 for a file and 1 for
                            // any other bean type.
                            if (bean.getType().equals("file")) {
                                intent.putExtra("obj_type", 0);
                            } else {
                                intent.putExtra("obj_type", 1);
                            }
                            startActivity(intent);
                        }
                    }
                }

        ).show();
    }

    //显示文件夹或者文件的重命名对话框
    private void reNameDlg(final BaseMyBoxBean bean, final int pos) {
        // The dialog is prefilled with the bean's current name, and the soft keyboard is forced
        // visible so it can be edited at once.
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

        warningDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

        warningDialog.setSureClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                String text = warningDialog.getMessageEtText().trim();
                // The text is trimmed before the empty check, so a name made only of spaces is
                // refused and the dialog stays open.
                if (text == null || text.equals("")) {
                    new HyCloudToast().show("名字不能为空");
                } else {
                    warningDialog.dismiss();
                    // The dialog is dismissed first. ResetNameTask starts only when ListenNetState
                    // reports a connection; otherwise a toast is shown and nothing is renamed. The
                    // position is passed as a string, for example 3 becomes "3".
                    if (ListenNetState.haveInternet()) {
                        new ResetNameTask().execute(bean, text, pos + "");
                    } else {
                        new HyCloudToast().show("网络连接失败，请检查网络设置");
                    }
                }
            }
        });

        warningDialog.setCancelClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                warningDialog.dismiss();
            }
        });
        warningDialog.show();
    }

    //显示删除文件夹或者文件的弹出框
    private void delItemObjDlg(final BaseMyBoxBean bean) {
        // The dialog is shown before its title and message are set. Confirming starts
        // DelServerDataTask for the bean and then dismisses the dialog; cancelling only dismisses
        // it.
        final HyWarningDialog warningDialog = new HyWarningDialog(mContext);
        warningDialog.show();
        warningDialog.setTitle("删除");
        warningDialog.setMessage("删除服务器的数据");

        warningDialog.setSureClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                DelServerDataTask delServerDataTask = new DelServerDataTask();
                delServerDataTask.execute(bean);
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

    //处理选择用户、选择云盘和取消分享页面返回的结果
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK results are handled. Any other result code, such as a cancelled chooser,
        // changes nothing.
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            if (requestCode == SHARE_FRIENDS_RESULT) {
                String users = data.getExtras().getString("shareusers");
                int shareType = data.getExtras().getInt("share_type");

                // A null or empty user string from the chooser produces a prompt toast, and no
                // share task starts.
                if (users == null || users.equals("")) {
                    new HyCloudToast().show("请选择用户进行分享");
                } else {
                    FcommonJson json = new FcommonJson();
                    List<ContactsBean> beans = json.parseContactsBean(users);
                    // Contact remote ids are joined with a trailing comma each time. For example,
                    // ids 7 and 9 give "7,9,", and that string is passed to Share2FriendsAsyncTask
                    // together with the share type.
                    String ids = "";
                    for (int i = 0; i < beans.size(); i++) {
                        ids += beans.get(i).getRemoteId() + ",";
                    }

                    Share2FriendsAsyncTask share2FriendsAsyncTask = new Share2FriendsAsyncTask();
                    share2FriendsAsyncTask.execute(ids, shareType + "");
                }
            } else if (requestCode == SHARE_SPACE_RESULT) {
                // The space and folder ids go to Send2SpaceAsyncTask as given. A folder id of "0"
                // is turned into an empty string inside that task.
                String spaceId = data.getExtras().getString("spaceId");
                String folderId = data.getExtras().getString("folderId");
                CommonUtils.log("i", "send to space=>", spaceId + "##" + folderId);
                Send2SpaceAsyncTask send2SpaceAsyncTask = new Send2SpaceAsyncTask();
                send2SpaceAsyncTask.execute(spaceId, folderId);
            } else if (requestCode == CANCEL_SHARE_RESULT) {
                // Uses the position that CancelShareActivity returns under "pos".
                int pos = data.getExtras().getInt("pos");
                int shareUsersNum = data.getExtras().getInt("shareUsersNum");
                // The shared flag is cleared only when no share users remain. The same flag is
                // then cleared in the cache on the first bean whose remote id matches.
                if (shareUsersNum == 0) {
                    mData4Show.get(pos).setShared(false);
                    mAdapter.notifyDataSetChanged();
                    if (mData4MyBoxCache != null && mData4MyBoxCache.size() > 0) {
                        for (int i = 0; i < mData4MyBoxCache.size(); i++) {
                            BaseMyBoxBean boxBean = mData4MyBoxCache.get(i);
                            if (boxBean != null) {
                                if (mData4Show.get(pos).getRemoteId().equals(boxBean.getRemoteId())) {
                                    mData4MyBoxCache.get(i).setShared(false);
                                    break;
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    //加载显示在item中的文件的缩略图
    private void loadThumbnail(List<BaseMyBoxBean> list) {
        // Collects one PhotoBean for each file bean with file type 1. The remote id serves as both
        // the photo id and the key, and the local path goes into obj. Beans of other types are
        // skipped.
        List<PhotoBean> photos = new ArrayList<PhotoBean>();

        for (BaseMyBoxBean obj : list) {
            if (obj.getType().equals("file")) {
                FileBean fileBean = (FileBean) obj;
                int fileType = fileBean.getFileType();
                // 只为图片文件加载缩略图
                if (fileType == 1) {
                    PhotoBean photoBean = new PhotoBean();
                    photoBean.setPhotoType(1);
                    photoBean.setPhotoId(fileBean.getRemoteId());
                    photoBean.setKey(fileBean.getRemoteId());
                    photoBean.setExtType(fileBean.getExtType());
                    photoBean.setSize(fileBean.getSize());
                    photoBean.setObj(fileBean.getLocalPath());
                    photos.add(photoBean);
                }
            }
        }

        // The download task starts only when at least one photo was collected. It runs with
        // download type 1.
        if (photos.size() > 0) {
            CommonUtils.log("i", "rrrrrrrrrrrrrrrrrrrrrrrrrrr", ""+photos.size());
            DownLoadThumbnailTask downLoadThumbnailTask = new DownLoadThumbnailTask();
            downLoadThumbnailTask.setDownType(1);
            downLoadThumbnailTask.execute(photos);
        }

    }


    @Override
    protected void onDestroy() {
        // Unregisters each receiver that was registered in onCreate, then clears and drops the
        // shown list before the superclass teardown runs.
        if (mPhotoRefreshRecevier != null) {
            mContext.unregisterReceiver(mPhotoRefreshRecevier);
        }
        if (mThumbnailRefreshRecevier != null) {
            mContext.unregisterReceiver(mThumbnailRefreshRecevier);
        }

        if (mData4Show != null) {
            mData4Show.clear();
            mData4Show = null;
        }
        System.gc();
        super.onDestroy();
    }


    /**
     * Shows a waiting dialog while it runs, then opens PreviewFileWebViewActivity for the file
     * whose id, name and preview JSON were passed to execute.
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
            previewApi = new PreviewApi();
            dlg = new WaitingDialog(mContext, "正在加载");
            dlg.showDlg();
        }

        @Override
        protected String doInBackground(String... params) {
            // Performs no network call. It stores the three arguments and always returns
            // "success", so onPostExecute always takes the success branch.
            fileId = params[0];
            fileName = params[1];
            dataJson = params[2];
            return "success";
        }

        @Override
        protected void onPostExecute(String result) {
            dlg.closeDlg();
            if (result.equals("success")) {
                // The URL is read from the PreviewApi created in onPreExecute and passed on with
                // fixed extras: disk type 0, empty circle and extra ids, source type 1 and is_form
                // false.
                String url = previewApi.getPreviewUrl();
                Intent intent = new Intent(mContext, PreviewFileWebViewActivity.class);
                intent.putExtra("preview_url", url);
                intent.putExtra("file_id", fileId);
                intent.putExtra("mDiskType",0);
                intent.putExtra("mCircleId", "");
                intent.putExtra("mFileSrcType", 1);
                intent.putExtra("preViewDataJson", dataJson);
                intent.putExtra("is_form", false);
                intent.putExtra("extra_id", "");
                startActivity(intent);
                CommonUtils.log("i", "GetPreviewUrlAsyncTask===>", "GetNewAppAsyncTask successed" + url);
            } else {
                Toast.makeText(mContext, result, Toast.LENGTH_SHORT).show();
                CommonUtils.log("i", "GetPreviewUrlAsyncTask===>", "GetNewAppAsyncTask failed");
            }

            super.onPostExecute(result);
        }

    }

    //删除网络端数据
    private class DelServerDataTask extends AsyncTask<BaseMyBoxBean, String, String> {
        private WaitingDialog dialog = null;
        /**
         * Starts at 200 and is replaced by the API's response code after the delete request. It is
         * passed with the result string to handleResultInfo.
         */
        int responseCode = 200;
        BaseMyBoxBean bean = null;

        @Override
        protected void onPreExecute() {
            dialog = new WaitingDialog(mContext, "正在删除");
            dialog.showDlg();
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(BaseMyBoxBean... params) {
            String result = "";
            bean = params[0];
            String type = bean.getType();
            String remoteId = bean.getRemoteId();

            // Files are deleted through FileApi and other types through FolderApi. Each path
            // rewrites the API's "success" into a message string that onPostExecute checks.
            if (type.equals("file")) {
                FileBean file = (FileBean) bean;

                // If the file API returns anything other than "success", that string is returned
                // unchanged, and onPostExecute leaves both lists as they were.
                if (file != null) {
                    FileApi fApi = new FileApi();
                    result = fApi.deleteFile(remoteId);
                    responseCode = fApi.getResponseCode();

                    if (result.equals("success")) {
                        boolean delRs = false;
                        // The local file copy is deleted only after the server reports success.
                        String filePath = file.getLocalPath();
                        if (filePath != null) {
                            File delfile = new File(filePath);
                            if (delfile.exists()) {
                                delRs = delfile.delete();
                                if (delRs) {
                                    result = "删除成功";
                                } else {
                                    // The server delete has already succeeded when only the
                                    // local file removal fails: the bean still leaves both lists.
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
                FolderApi folderApi = new FolderApi();
                result = folderApi.deleteFolder(remoteId);
                responseCode = folderApi.getResponseCode();

                if (result.equals("success")) {
                    result = "删除成功";
                }
            }

            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            dialog.closeDlg();
            // Every outcome, success or failure, is handed to handleResultInfo together with the
            // response code.
            TabMainActivity.mInstance.handleResultInfo(mContext, result, responseCode);

            // Once the server has deleted it, the shown list drops the bean by object identity,
            // while the cache is searched by remote id.
            if (result.equals("删除成功") || result.equals("删除本地物理文件失败")) {
                mData4Show.remove(bean);

                if (mData4MyBoxCache != null && mData4MyBoxCache.size() > 0) {
                    for (int i = 0; i < mData4MyBoxCache.size(); i++) {
                        BaseMyBoxBean boxBean = mData4MyBoxCache.get(i);
                        if (boxBean != null) {
                            if (bean.getRemoteId().equals(boxBean.getRemoteId())) {
                                mData4MyBoxCache.remove(i);
                                break;
                            }
                        }
                    }
                }
            }
            // Redraws even on failure, when neither list changed.
            mAdapter.notifyDataSetChanged();
        }
    }


    /**
     * Runs a search through MyDiskApi. The first argument is the raw input and the second is the
     * refreshType string.
     */
    private class SearchDBAsyncTask extends AsyncTask<String, String, String> {
        WaitingDialog dlg = null;
        MyDiskApi api = null;
        int refreshType = 0;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            dlg = new WaitingDialog(mContext, "正在查询");
            dlg.showDlg();
            api = new MyDiskApi();

            // Clears the shown list and redraws while the waiting dialog is up, so old results
            // disappear before the query runs.
            if (mData4Show != null) {
                mData4Show.clear();
                mAdapter.notifyDataSetChanged();
            }
        }

        @Override
        protected String doInBackground(String... params) {
            // Integer.valueOf parses the second argument. The search button always passes "0".
            refreshType = Integer.valueOf(params[1]);
            String result = "";

            if (mFileManager == null) {
                mFileManager = new FileManager();
            }

            // Trims the input before sending it, and always passes "-1" as the second search
            // argument.
            String inputText = trimInnerSpaceStr(params[0]);
            result = api.searchFiles(inputText, "-1");

            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            dlg.closeDlg();
            if (result.equals("success")) {
                mLastPosRemoteId = "-1";
                // Clears the adapter's current position and redraws before the new results are
                // filled in.
                if (mAdapter != null) {
                    mAdapter.initCurrentPosition();
                    mAdapter.notifyDataSetChanged();
                }

                List<BaseMyBoxBean> beans = api.getFileList();
                // refreshType 0 and 2 rebuild the list the same way. 1 leaves the list as cleared
                // by onPreExecute. The search button always passes 0.
                switch (refreshType) {
                    case 0:
                        if (mData4Show.size() > 0) {
                            mData4Show.clear();
                        }
                        if (beans.size() > 0) {
                            for (int i = 0; i < beans.size(); i++) {
                                // Beans whose isSyncFolder is "1" are inserted at index 0 and all
                                // others are appended. For example, results A(sync), B, C(sync)
                                // end up shown as C, A, B.
                                if (beans.get(i).isSyncFolder().equals("1")) {
                                    mData4Show.add(0, beans.get(i));
                                } else {
                                    mData4Show.add(beans.get(i));
                                }
                            }
                        }

                        // Thumbnail loading starts only when the list is non-empty. An empty
                        // result shows the empty-content view with a no-match message.
                        if (mData4Show.size() > 0) {
                            loadThumbnail(mData4Show);

                            mEmptyContentLL.setVisibility(View.GONE);
                        } else {
                            mEmptyContentLL.setVisibility(View.VISIBLE);
                            mEmptyContentTv.setText("没有搜索到符合查询条件的内容");
                        }

                        if (mAdapter != null) {
                            mAdapter.notifyDataSetChanged();
                        }
                        break;

                    case 1:
                        break;

                    case 2:
                        if (mData4Show.size() > 0) {
                            mData4Show.clear();
                        }
                        if (beans.size() > 0) {
                            for (int i = 0; i < beans.size(); i++) {
                                if (beans.get(i).isSyncFolder().equals("1")) {
                                    mData4Show.add(0, beans.get(i));
                                } else {
                                    mData4Show.add(beans.get(i));
                                }
                            }
                        }

                        if (mData4Show.size() > 0) {
                            loadThumbnail(mData4Show);

                            mEmptyContentLL.setVisibility(View.GONE);
                        } else {
                            mEmptyContentLL.setVisibility(View.VISIBLE);
                            mEmptyContentTv.setText("没有搜索到符合查询条件的内容");
                        }

                        if (mAdapter != null) {
                            mAdapter.notifyDataSetChanged();
                        }
                        break;

                    default:
                        break;
                }
            } else {
                // On failure the list stays empty, since onPreExecute already cleared it.
                TabMainActivity.mInstance.handleResultInfo(mContext, result, api.getResponseCode());
            }
            super.onPostExecute(result);
        }
    }

    /**
     * Sends mPasteObjBean to the space and folder returned by the space chooser. The bean's remote
     * id goes in the file slot for files and in the folder slot otherwise.
     */
    private class Send2SpaceAsyncTask extends AsyncTask<String, String, String> {
        WaitingDialog dlg = null;
        int pos = 0;
        FcommonApi commonApi = new FcommonApi();

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            dlg = new WaitingDialog(mContext, "正在加载");
            dlg.showDlg();
        }

        @Override
        protected String doInBackground(String... params) {
            String result = "";

            String spaceId = params[0];
            String toFolderId = params[1];
            // A folder id of "0" is sent as an empty string; any other id is sent unchanged.
            if (toFolderId.equals("0")) {
                toFolderId = "";
            }
            String objType = mPasteObjBean.getType();
            String objRemoteId = mPasteObjBean.getRemoteId();

            if (objType.equals("file")) {
                result = commonApi.sendFs(objRemoteId, null, toFolderId, spaceId, null);
            } else {
                result = commonApi.sendFs(null, objRemoteId, toFolderId, spaceId, null);
            }

            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            dlg.closeDlg();
            // Only "success" shows the sent toast. Any other result goes to handleResultInfo with
            // the API's response code.
            if (result.equals("success")) {
                Toast.makeText(mContext, "发送成功", Toast.LENGTH_SHORT).show();
            } else {
                TabMainActivity.mInstance.handleResultInfo(mContext, result, commonApi.getResponseCode());
            }
            super.onPostExecute(result);
        }
    }

    /**
     * Shares mPasteObjBean with the comma-joined user ids built in onActivityResult, using the
     * share type returned by the chooser.
     */
    private class Share2FriendsAsyncTask extends AsyncTask<String, String, String> {
        WaitingDialog dlg = null;
        int pos = 0;
        FcommonApi commonApi = new FcommonApi();

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            dlg = new WaitingDialog(mContext, "正在分享");
            dlg.showDlg();
        }

        @Override
        protected String doInBackground(String... params) {
            String result = "";

            String userId = params[0];
            // Integer.valueOf parses the share type, which was turned into a string in
            // onActivityResult.
            int shareType = Integer.valueOf(params[1]);

            String objType = mPasteObjBean.getType();
            String objRemoteId = mPasteObjBean.getRemoteId();

            // The remote id goes in the file slot for files and in the folder slot otherwise, with
            // an empty string in the unused slot.
            if (objType.equals("file")) {
                result = commonApi.share("share", userId + "", objRemoteId, "", shareType);
            } else {
                result = commonApi.share("share", userId + "", "", objRemoteId, shareType);
            }

            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            dlg.closeDlg();
            if (result.equals("success")) {
                // Uses mItemPos saved when the share button was pressed to mark that row shared.
                // The first cache bean with the same remote id is marked shared as well.
                mData4Show.get(mItemPos).setShared(true);
                mAdapter.notifyDataSetChanged();
                if (mData4MyBoxCache != null && mData4MyBoxCache.size() > 0) {
                    for (int i = 0; i < mData4MyBoxCache.size(); i++) {
                        BaseMyBoxBean boxBean = mData4MyBoxCache.get(i);
                        if (boxBean != null) {
                            if (mData4Show.get(mItemPos).getRemoteId()
                                    .equals(boxBean.getRemoteId())) {
                                mData4MyBoxCache.get(i).setShared(true);
                                break;
                            }
                        }
                    }
                }
                Toast.makeText(mContext, "分享成功", Toast.LENGTH_SHORT).show();
            } else {
                TabMainActivity.mInstance.handleResultInfo(mContext, result, commonApi.getResponseCode());
            }
            super.onPostExecute(result);
        }
    }

    //重命名的线程
    private class ResetNameTask extends AsyncTask<Object, String, String> {
        /**
         * Renames the bean passed as the first argument to the trimmed text passed as the second.
         * The bean's name and the matching cache entry are updated inside doInBackground after the
         * server reports success.
         */
        private WaitingDialog dialog = null;
        String text = "";
        int responseCode = 200;

        @Override
        protected void onPreExecute() {

            dialog = new WaitingDialog(mContext, "正在重命名");
            dialog.showDlg();
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(Object... params) {

            BaseMyBoxBean box = (BaseMyBoxBean) params[0];
            String result = "";
            text = ((String) params[1]).trim();
            String type = box.getType();
            String remoteId = box.getRemoteId();
            if (type.equals("file")) {
                FileBean file = (FileBean) box;
                // A file rename is skipped when text plus "." plus the extension equals the
                // current name. For example, with name "report.pdf" and extension "pdf", entering
                // "report" gives "report.pdf", so no request is sent and the result is "名字无修改".
                String name = text + "." + file.getExtType();
                if (!name.equals(file.getName())) {
                    FileApi fApi = new FileApi();
                    // The server receives the text without the extension, together with the file's
                    // parent folder id.
                    result = fApi.updateFile(remoteId, text, file.getParentFolderRemoteId());
                    responseCode = fApi.getResponseCode();

                    if (result.equals("success")) {
                        box.setName(text);
                        if (mData4MyBoxCache != null && mData4MyBoxCache.size() > 0) {
                            for (int i = 0; i < mData4MyBoxCache.size(); i++) {
                                BaseMyBoxBean bean = mData4MyBoxCache.get(i);
                                if (bean != null) {
                                    if (box.getRemoteId().equals(bean.getRemoteId())) {
                                        mData4MyBoxCache.get(i).setName(text);
                                        break;
                                    }
                                }
                            }
                        }
                    }
                } else {
                    result = "名字无修改";
                }
            } else {

                FolderBean folder = (FolderBean) box;
                // A folder is compared by its plain name. Entering the current name skips the
                // request and returns "名字无修改".
                if (!text.equals(folder.getName())) {
                    FolderApi folderApi = new FolderApi();
                    result = folderApi.updateFolder(remoteId, text, box.getParentFolderRemoteId());
                    responseCode = folderApi.getResponseCode();

                    if (result.equals("success")) {
                        box.setName(text);
                        if (mData4MyBoxCache != null && mData4MyBoxCache.size() > 0) {
                            for (int i = 0; i < mData4MyBoxCache.size(); i++) {
                                BaseMyBoxBean bean = mData4MyBoxCache.get(i);
                                if (bean != null) {
                                    if (box.getRemoteId().equals(bean.getRemoteId())) {
                                        mData4MyBoxCache.get(i).setName(text);
                                        break;
                                    }
                                }
                            }
                        }
                    }
                } else {
                    result = "名字无修改";
                }
            }

            return result;
        }

        @Override
        protected void onPostExecute(String result) {

            dialog.closeDlg();

            // Only "success" shows the success toast and redraws. Every other result, including
            // "名字无修改", is passed to handleResultInfo.
            if (result.equals("success")) {
                new HyCloudToast().show("重命名成功");
                mAdapter.notifyDataSetChanged();
            } else {
                TabMainActivity.mInstance.handleResultInfo(mContext, result, responseCode);
            }

            super.onPostExecute(result);
        }
    }

    /**
     * Registered in onCreate for "PHOTO_REFURBISH_VIEW" broadcasts. It only redraws the adapter
     * and reads nothing from the intent.
     */
    public class PhotoRefreshRecevier extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            if (mAdapter != null) {
                mAdapter.notifyDataSetChanged();
            }
        }
    }

    private PhotoRefreshRecevier mPhotoRefreshRecevier = null;

    private ThumbnailRefreshRecevier mThumbnailRefreshRecevier = null;

    /**
     * Registered in onCreate for "THUMBNAIL_FINISH" broadcasts. It redraws the adapter so rows can
     * pick up newly downloaded thumbnails.
     */
    public class ThumbnailRefreshRecevier extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            if (mAdapter != null) {
                mAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Returns the string trimmed at both ends while keeping inner spaces. For example, "  a b  "
     * becomes "a b".
     */
    private String trimInnerSpaceStr(String str) {
        str = str.trim();
        while (str.startsWith(" ")) {
            str = str.substring(1, str.length()).trim();
        }
        while (str.endsWith(" ")) {
            str = str.substring(0, str.length() - 1).trim();
        }
        return str;
    }
}
