/*
 * Shows the user's private-message conversations in a pull-to-refresh XListView. The rows come
 * from MessageApi through GetMessageListAsyncTask and are held in mData4Show, which
 * MessageInfoAdapter renders. onCreate registers three broadcast receivers, builds the long-press
 * menu items and calls resetView, which on its first call installs the adapter and starts the
 * first fetch. Pull-down, the refresh icon, a return from the detail screen and a resend broadcast
 * each reload the list; pull-up appends the next page; DelMessageAsyncTask removes one row by
 * position. onCreate and onResume can send the user to LockScreenCheckActivity when a gesture lock
 * is configured.
 */
package com.lanvolia.android.zhiku.activity.infomation;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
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
import com.lanvolia.android.zhiku.activity.backup.MessageDetailActivity;
import com.lanvolia.android.zhiku.activity.common.ChooseUserActivity;
import com.lanvolia.android.zhiku.activity.index.TabMainInfoActivity;
import com.lanvolia.android.zhiku.activity.more.LockScreenCheckActivity;
import com.lanvolia.android.zhiku.api.MessageApi;
import com.lanvolia.android.zhiku.dialog.HyCloudToast;
import com.lanvolia.android.zhiku.dialog.HyWarningDialog;
import com.lanvolia.android.zhiku.dialog.WaitingDialog;
import com.lanvolia.android.zhiku.model.ConfigBean;
import com.lanvolia.android.zhiku.model.MessageBean;
import com.lanvolia.android.zhiku.model.PhotoBean;
import com.lanvolia.android.zhiku.model.UserBean;
import com.lanvolia.android.zhiku.service.ListenNetState;
import com.lanvolia.android.zhiku.service.ZhiKuService;
import com.lanvolia.android.zhiku.threads.ZKDownLoadPhotoTask;
import com.lanvolia.android.zhiku.utils.CommonUtils;
import com.lanvolia.android.zhiku.utils.DateUtil;
import com.lanvolia.android.zhiku.utils.UserUtil;
import com.lanvolia.android.zhiku.view.ActionItem;
import com.lanvolia.android.zhiku.view.QuickAction;
import com.lanvolia.android.zhiku.view.XListView;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * 私信
 */
public class MessageInfoActivity extends BaseActivity implements XListView.IXListViewListener {

    private Context mContext;
    /**
     * Set to the most recently created instance in onCreate, so other screens can reach this one
     * through the class.
     */
    public static MessageInfoActivity mInstance;

    private UserBean mUserBean;
    /**
     * Makes resetView create the adapter and start the first fetch only once. Later calls only
     * recount unread messages and reset pull-up loading.
     */
    private Boolean mHaveLoaded = false;
    /**
     * GetMessageListAsyncTask reads this in onPreExecute. Background reloads (pull-down, return
     * from detail, resend broadcast) set it to false just before they start a task.
     */
    private boolean isShowToastFlag = true;
    /**
     * Request codes passed to startActivityForResult and told apart in onActivityResult.
     */
    public static final int NEW_MESSAGE_RESULT = 4;
    public static final int MESSAGE_DETAIL_RESULT = 5;

    private XListView mMessageInfoXlv;
    private MessageInfoAdapter mAdapter = null;
    /**
     * The same list object is given to MessageInfoAdapter in resetView, so every change here must
     * be followed by notifyDataSetChanged. Clicked list positions are one higher than indexes into
     * this list.
     */
    private List<MessageBean> mData4Show = new ArrayList<MessageBean>();

    private ImageView mRefreshNewIv;
    private LinearLayout mNewMessageLL;

    // 广播接收器
    private PhotoRefreshRecevier mPhotoRefreshRecevier = null;
    private UnreadInfomationNumRecevier mUnreadInfomationNumRecevier = null;

    private ImageView mRefreshIv;
    private Button mBackBtn;

    private CommonUtils mCommonUtils = null;
    private RelativeLayout mEmptyContentLL;
    private TextView mEmptyContentTv;
    private MessageResendRecevier mMessageResendRecevier = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.act_main_messageinfo);

        // 初始化成员变量
        mContext = this;
        mInstance = this;
        mCommonUtils = new CommonUtils();
        // Closes a running TalkInfoActivity, if there is one, whenever this screen is created.
        if (TalkInfoActivity.mInstance != null) {
            TalkInfoActivity.mInstance.finish();
        }

        mMessageInfoXlv = (XListView) findViewById(R.id.act_main_message_all_mlv);
        mNewMessageLL = (LinearLayout) findViewById(R.id.act_main_message_new_ll);

        mBackBtn = (Button) findViewById(R.id.act_common_topbar_back_btn);
        mRefreshIv = (ImageView) findViewById(R.id.act_common_topbar_refresh_iv);
        mRefreshNewIv = (ImageView) findViewById(R.id.act_common_topbar_refresh_new_iv);

        mEmptyContentLL = (RelativeLayout) findViewById(R.id.act_fragment_content_ll);
        mEmptyContentTv = (TextView) findViewById(R.id.act_fragment_content_tv);

        // 注册广播接收事件
        if (mUnreadInfomationNumRecevier == null) {
            IntentFilter mUnreadInfomationNumFilter = new IntentFilter("REFRESH_UNREADNUM_RECEIVER");
            mUnreadInfomationNumRecevier = new UnreadInfomationNumRecevier();
            mContext.registerReceiver(mUnreadInfomationNumRecevier, mUnreadInfomationNumFilter);
        }
        if (mPhotoRefreshRecevier == null) {
            IntentFilter refreshFilter = new IntentFilter("PHOTO_REFURBISH_VIEW");
            mPhotoRefreshRecevier = new PhotoRefreshRecevier();
            mContext.registerReceiver(mPhotoRefreshRecevier, refreshFilter);
        }

        if (mMessageResendRecevier == null) {
            IntentFilter resendFilter = new IntentFilter("MESSAGE_RESEND_BROADCAST");
            mMessageResendRecevier = new MessageResendRecevier();
            mContext.registerReceiver(mMessageResendRecevier, resendFilter);
        }

        // The views, action items and click listeners must be ready before resetView, because
        // resetView attaches the adapter and may start a fetch right away.
        mUserBean = AppContextData.getInstance().getUserBeanInstance();
        initActionItem();
        setViews();
        resetView();

        Intent intent = getIntent();
        if (intent != null) {
            // When the screen is opened from a notification and no lock check is running, the
            // gesture lock is checked before the screen is used.
            boolean switchFromNotificationFlag = getIntent().getBooleanExtra("notificationFlag", false);
            if (!ZhiKuService.isLockingFlag) {
                if (switchFromNotificationFlag == true) {
                    checkScreenLockGesture();
                }
            }
        }
    }

    // 长按ActionItem点击事件
    protected ActionItem mDelAi;
    protected ActionItem mOpenAi;

    /**
     * Both items are built once and reused. initActionShow replaces their click listeners on each
     * call, so each listener acts on the row of the latest long press.
     */
    private void initActionItem() {
        mOpenAi = new ActionItem();
        mOpenAi.setTitle("查看");
        mOpenAi.setBgResId(R.drawable.options_view);
        mDelAi = new ActionItem();
        mDelAi.setTitle("删除");
        mDelAi.setBgResId(R.drawable.options_del);
    }

    private void setViews() {
        // Pull-up loading stays off until a fetch reports a next page, or until resetView finds at
        // least ten rows.
        mMessageInfoXlv.setPullLoadEnable(false);
        mMessageInfoXlv.setPullRefreshEnable(true);
        mMessageInfoXlv.setOnItemClickListener(onItemClick);
        mMessageInfoXlv.setXListViewListener(this);
        mNewMessageLL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ListenNetState.haveInternet()) {
                    Intent intentUser = new Intent(mContext, ChooseUserActivity.class);
                    intentUser.putExtra("choose_user_type", 1);
                    startActivityForResult(intentUser, NEW_MESSAGE_RESULT);
                } else {
                    Toast.makeText(mContext, "网络连接失败，请检查网络设置", Toast.LENGTH_SHORT).show();
                }
            }
        });
        mRefreshIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A full reload (type "2", no cursor, no repeat ids). isShowToastFlag is not
                // cleared first, so a waiting dialog appears.
                new GetMessageListAsyncTask().execute(new String[] { "2", "-1", "" });
            }
        });
        mBackBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishAct();
            }
        });
    }

    private void finishAct() {
        this.finish();
    }

    /**
     * Ends the XListView header and footer animations and stamps the refresh time. Both async
     * tasks call this when they finish, whatever the result.
     */
    private void onLoad() {
        mMessageInfoXlv.stopRefresh();
        mMessageInfoXlv.stopLoadMore();
        mMessageInfoXlv.setRefreshTime(DateUtil.getCurrentDate());
    }

    @Override
    public void onRefresh() {
        // The list's own pull-down indicator already shows progress, so the dialog is turned off
        // for this reload.
        isShowToastFlag = false;
        new GetMessageListAsyncTask().execute(new String[] { "2", "-1", "" });
    }

    @Override
    public void onLoadMore() {
        isShowToastFlag = false;
        // Uses the msgTime of the last shown row as the paging cursor, which requires mData4Show
        // to be non-empty.
        String orderId = mData4Show.get(mData4Show.size() - 1).getMsgTime();
        String repeateIds = generateRepeateIds(orderId);
        new GetMessageListAsyncTask().execute(new String[] { "1", orderId, repeateIds });
    }

    /**
     * Joins the remote id of every row whose msgTime equals the cursor, each with a leading comma.
     * For example, rows 7 and 9 that share the cursor time give ",7,9". If no row matches, or a
     * row's msgTime is null, nothing is added for it, and an empty result is "".
     */
    private String generateRepeateIds(String orderId) {
        String repeateIds = "";
        for (int i = 0; i < mData4Show.size(); i++) {
            MessageBean message = mData4Show.get(i);
            if (message != null && message.getMsgTime() != null && message.getMsgTime().equals(orderId)) {
                repeateIds = repeateIds + "," + message.getRemoteId();
            }
        }
        return repeateIds;
    }

    private AdapterView.OnItemClickListener onItemClick = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> arg0, View arg1, int pos, long id) {
            // The row is marked read and redrawn before the detail screen opens. If fromName is
            // null, empty or the literal text "null", a toast is shown instead of opening it.
            MessageBean bean = mData4Show.get(pos - 1);
            if (bean != null) {
                bean.setIsRead(true);
                mAdapter.notifyDataSetChanged();
                String fromName = mData4Show.get(pos - 1).getFromName();
                mCommonUtils.log("i", "=====>messageInfo", fromName + "");
                if (fromName != null && !fromName.equals("") && !fromName.equals("null")) {
                    skip2DetailAct(mData4Show.get(pos - 1));
                } else {
                    Toast.makeText(mContext, "您与该用户的聊天记录已不存在", Toast.LENGTH_SHORT).show();
                }
            }
        }
    };

    /**
     * Passes the other user's id and name. Returning with RESULT_OK under MESSAGE_DETAIL_RESULT
     * reloads the list in onActivityResult.
     */
    private void skip2DetailAct(MessageBean bean) {
        if (bean != null) {
            Intent intent = new Intent(mContext, MessageDetailActivity.class);
            intent.putExtra("userId", bean.getFromId());
            intent.putExtra("userName", bean.getFromName());
            startActivityForResult(intent, MESSAGE_DETAIL_RESULT);
        }
    }

    /**
     * Builds a popup anchored at the pressed view with "view" and "delete" items. The delete item
     * here starts DelMessageAsyncTask at once, while delMsgOption asks for confirmation first.
     */
    public void initActionShow(View v, final MessageBean bean, final int pos) {
        final QuickAction qa = new QuickAction(v, true);
        mOpenAi.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                skip2DetailAct(bean);
                qa.dismiss();
            }
        });
        qa.addActionItem(mOpenAi);
        mDelAi.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The task receives the other user's id and the row position together, as the two
                // Integer params.
                new DelMessageAsyncTask().execute(new Integer[] { bean.getFromId(), pos });
                qa.dismiss();
            }
        });
        qa.addActionItem(mDelAi);
        qa.show(1);

    }

    /**
     * Deletes a conversation only after the user confirms it in a warning dialog.
     */
    public void delMsgOption(MessageBean bean, int pos) {
        showDelWarningDlg(bean, pos);
    }

    private void showDelWarningDlg(final MessageBean bean, final int pos) {
        final HyWarningDialog warningDialog = new HyWarningDialog(this, false);
        warningDialog.setTitle("提示");
        String warningMsg = "您确定要删除该条私信吗?";
        warningDialog.setMessage(warningMsg);
        warningDialog.getSureBtn().setText("确定");
        warningDialog.getCancelBtn().setText("取消");
        warningDialog.show();
        warningDialog.setSureClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                warningDialog.dismiss();
                // The dialog is dismissed before the delete task starts. Cancel only dismisses it.
                new DelMessageAsyncTask().execute(new Integer[] { bean.getFromId(), pos });
            }
        });
        warningDialog.setCancelClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                warningDialog.dismiss();
            }
        });
    }

    /*
     * 删除一条私信
     */
    private class DelMessageAsyncTask extends AsyncTask<Integer, String, String> {
        /**
         * Deletes every message exchanged with one user on the server. params[0] is that user's id
         * and params[1] is the row index, which is kept in location for onPostExecute.
         */
        WaitingDialog dlg = null;
        MessageApi messageApi = new MessageApi();
        int location = 0;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            dlg = new WaitingDialog(mContext, "正在加载");
            dlg.showDlg();
        }

        @Override
        protected String doInBackground(Integer... params) {
            int send2Uid = params[0];
            location = params[1];
            return messageApi.deleteMessages(send2Uid);
        }

        @Override
        protected void onPostExecute(String result) {
            if (dlg != null) {
                dlg.closeDlg();
            }
            onLoad();
            // Only the literal "success" removes the row at the stored index. Any other result
            // goes to TabMainActivity's shared handler together with the HTTP response code.
            if (result.equals("success")) {
                mData4Show.remove(location);
                mAdapter.notifyDataSetChanged();
                Toast.makeText(mContext, "删除成功", Toast.LENGTH_SHORT).show();
            } else {
                TabMainActivity.mInstance.handleResultInfo(mContext, result, messageApi.getResponseCode());
            }

            super.onPostExecute(result);
        }
    }

    /**
     * params are refresh type, cursor and repeat ids. Type 0 (first load) and type 2 (reload)
     * replace the whole list; type 1 appends a page.
     */
    private class GetMessageListAsyncTask extends AsyncTask<String, String, String> {
        WaitingDialog dlg = null;
        MessageApi messageApi = new MessageApi();
        int refreshType = 0;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // failHm is a static map shared with TabMainInfoActivity. It is emptied and rebuilt
            // from the local chat database in the background before every fetch.
            // When the flag is false, no waiting dialog is shown. onPostExecute sets it back to
            // true, so only the next task is silent.
            if (isShowToastFlag) {
                dlg = new WaitingDialog(mContext, "正在加载");
                dlg.showDlg();
            }
        }

        @Override
        protected String doInBackground(String... params) {
            refreshType = Integer.valueOf(params[0]);
            String orderId = params[1];
            String repeateIds = params[2];
            mCommonUtils.log("i", "GetMessageListAsyncTask===>orderId", orderId + "===" + repeateIds);
            List<MessageBean> msgs = AppContextData.getInstance().getChatDBHelperInstance().getAllMsgs();
            // Locking on the map keeps other users of failHm from seeing it half rebuilt. The
            // network call below runs after the lock is released.
            synchronized (TabMainInfoActivity.failHm) {
                TabMainInfoActivity.failHm.clear();
                for (MessageBean msg : msgs) {
                    // Keeps one local message per recipient. The first one seen is stored, and a
                    // later one replaces it only when its sending status is 1 or 3. For example,
                    // statuses 2, 3, 1 for the same recipient store 2, then 3, then 1. If no
                    // message has status 1 or 3, the first one stays.
                    String key = "fail_" + msg.getToUid();
                    if (TabMainInfoActivity.failHm.containsKey(key)
                            && (msg.getSendingStatus() == 1
                                    || msg.getSendingStatus() == 3)) {
                        TabMainInfoActivity.failHm.put("fail_" + msg.getToUid(), msg);
                    } else {
                        if (!TabMainInfoActivity.failHm.containsKey(key)) {
                            TabMainInfoActivity.failHm.put("fail_" + msg.getToUid(), msg);
                        }
                    }
                }
            }
            return messageApi.getMessages(orderId, repeateIds);
        }

        @Override
        protected void onPostExecute(String result) {
            // The adapter gets the rebuilt map even when the fetch failed, so send-failure markers
            // stay current.
            mAdapter.setFailMsgsHm(TabMainInfoActivity.failHm);
            if (dlg != null) {
                dlg.closeDlg();
            }
            // Restored before the result is handled, so any later fetch shows its dialog unless
            // its caller clears the flag again.
            isShowToastFlag = true;
            onLoad();
            if (result.equals("success")) {
                List<MessageBean> beans = messageApi.getMessageBeans();
                MessageBean beanNew;
                MessageBean beanOld;
                switch (refreshType) {
                    case 0:
                    case 2:
                        // The empty-state panel depends only on the size of this response, because
                        // a type 0 or 2 result replaces everything shown.
                        if (mData4Show.size() > 0) {
                            mData4Show.clear();
                        }

                        if (beans.size() > 0) {
                            mEmptyContentLL.setVisibility(View.GONE);
                        } else {
                            mEmptyContentLL.setVisibility(View.VISIBLE);
                            mEmptyContentTv.setText("目前还没有发过信息哦，试下“新建私信”吧");
                        }
                        if (beans.size() > 0) {
                            for (int i = 0; i < beans.size(); i++) {
                                mData4Show.add(beans.get(i));
                            }
                        }
                        refreshListView();
                        loadPhoto(mData4Show);
                        break;
                    case 1:
                        // A page is appended only when its last remote id differs from the last
                        // shown row's id (or either row is null). This skips a page that ends on
                        // the row already at the bottom. An empty page changes nothing.
                        if (beans.size() > 0) {
                            beanNew = beans.get(beans.size() - 1);
                            beanOld = mData4Show.get(mData4Show.size() - 1);
                            if (beanNew == null || beanOld == null || !beanNew.getRemoteId().equals(beanOld.getRemoteId())) {
                                for (int i = 0; i < beans.size(); i++) {
                                    mData4Show.add(beans.get(i));
                                }
                                refreshListView();
                                loadPhoto(mData4Show);
                            }
                        }
                        break;
                }
                // Each successful response sets pull-up loading from the server's next-page flag.
                if (messageApi.isHasNextPage()) {
                    mMessageInfoXlv.setPullLoadEnable(true);
                } else {
                    mMessageInfoXlv.setPullLoadEnable(false);
                }
            } else {
                TabMainActivity.mInstance.handleResultInfo(mContext, result, messageApi.getResponseCode());
            }

            super.onPostExecute(result);
        }
    }

    /**
     * Adds up getNewMsgNum over all rows and shows the new-message marker only when the total is
     * positive. For example, rows with 2, 0 and 3 new messages give 5, so the marker is shown.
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
            MessageBean bean = mData4Show.get(i);
            if (bean != null) {
                if (bean.getNewMsgNum() > 0) {
                    unReadNum += bean.getNewMsgNum();
                }
            }
        }
        if (unReadNum > 0) {
            mRefreshNewIv.setVisibility(View.VISIBLE);
        } else {
            mRefreshNewIv.setVisibility(View.GONE);
        }
    }

    /**
     * Queues one photo request per row with a non-zero sender id, keyed by that id as text, and
     * sends them all to a single ZKDownLoadPhotoTask. No task starts when no row qualifies.
     */
    private void loadPhoto(List<MessageBean> beans) {
        if (beans != null) {
            int size = beans.size();
            List<PhotoBean> photos = new ArrayList<PhotoBean>();
            for (int i = 0; i < size; i++) {
                MessageBean bean = beans.get(i);
                if (bean != null && bean.getFromId() != 0) {
                    PhotoBean photoBean = new PhotoBean();
                    photoBean.setKey(bean.getFromId() + "");
                    photoBean.setPhotoType(1);
                    photoBean.setPhotoId(bean.getPhotoId());
                    photos.add(photoBean);
                }
            }

            if (photos.size() > 0) {
                ZKDownLoadPhotoTask downLoadPhotoTask = new ZKDownLoadPhotoTask();
                downLoadPhotoTask.setPhotoType(1);
                downLoadPhotoTask.execute(photos);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK returns are handled, and both branches expect the result Intent to carry
        // its extras.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == NEW_MESSAGE_RESULT) {// 新建私信，选择用户后返回信息，并跳转到私信详情Act
                int userId = data.getExtras().getInt("ChooseUserId");
                String userName = data.getExtras().getString("ChooseUserName");
                CommonUtils.log("i", "create new message==>", userName);
                // A missing or non-positive chosen id means no user was picked, so nothing opens.
                if (userId <= 0) {
                    new HyCloudToast().show("没有选择用户");
                } else {
                    new HyCloudToast().show("正在创建私信");
                    Intent intentMsg = new Intent(mContext, MessageDetailActivity.class);
                    intentMsg.putExtra("userId", userId);
                    intentMsg.putExtra("userName", userName);
                    startActivityForResult(intentMsg, MESSAGE_DETAIL_RESULT);
                }
            } else if (requestCode == MESSAGE_DETAIL_RESULT) {// 从私信详情Act返回，刷新
                // Tells other screens to refresh unread counts, then reloads this list without a
                // dialog.
                Intent intent = new Intent("BROADCAST_UNREAD_INFO");
                mContext.sendBroadcast(intent);
                isShowToastFlag = false;
                new GetMessageListAsyncTask().execute(new String[] { "2", "-1", "" });
            }
        }
    }

    /**
     * 头像刷新后更新列表
     */
    public class PhotoRefreshRecevier extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (mAdapter != null) {
                mAdapter.notifyDataSetChanged();
            }
        }
    }

    public class UnreadInfomationNumRecevier extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Reads slot 3 of the shared unread-count array in TabMainInfoActivity and shows or
            // hides the new-message marker from it.
            int infoLetterNum = TabMainInfoActivity.mUnreadNum[3];
            if (infoLetterNum > 0) {
                mRefreshNewIv.setVisibility(View.VISIBLE);
            } else {
                mRefreshNewIv.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onDestroy() {
        // Clears the shared row list and unregisters the three receivers registered in onCreate.
        if (mData4Show != null) {
            mData4Show.clear();
        }
        // 移除广播接收器
        if (mPhotoRefreshRecevier != null) {
            unregisterReceiver(mPhotoRefreshRecevier);
        }
        if (mUnreadInfomationNumRecevier != null) {
            mContext.unregisterReceiver(mUnreadInfomationNumRecevier);
        }
        if (mMessageResendRecevier != null) {
            unregisterReceiver(mMessageResendRecevier);
            mMessageResendRecevier = null;
        }

        System.gc();
        super.onDestroy();
    }

    /**
     * Public so other code can call it again. On the first call it attaches the adapter and starts
     * the type 0 fetch. After that it only recounts unread messages and turns pull-up on when at
     * least ten rows are held (9 rows keep it off, 10 turn it on).
     */
    public void resetView() {
        mCommonUtils.log("i", "reset view=>Message", "Message");
        if (!mHaveLoaded) {
            mAdapter = new MessageInfoAdapter(mContext, this, mData4Show);
            mMessageInfoXlv.setAdapter(mAdapter);
            new GetMessageListAsyncTask().execute(new String[] { "0", "-1", "" });
            mHaveLoaded = true;
        } else {
            mCommonUtils.log("i", "===>", "oncreateView==>friends");

            refreshListView();

            if (mData4Show.size() < 10) {
                mMessageInfoXlv.setPullLoadEnable(false);
            } else {
                mMessageInfoXlv.setPullLoadEnable(true);
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean flag = false;
        // The back key closes the screen and returns true, so the base class never handles it.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finishAct();
            flag = true;
        } else {
            flag = super.onKeyDown(keyCode, event);
        }
        return flag;
    }

    /**
     * Looks up the current user's config. A non-null, non-empty gesture sets the shared locking
     * flag, opens LockScreenCheckActivity tagged with this screen's constant and finishes this
     * activity. Without a gesture, nothing happens.
     */
    private void checkScreenLockGesture() {
        UserUtil userUtil = AppContextData.getInstance().getUserUtilInstance();
        ConfigBean configBean =
                userUtil.getConfigBeanByUserId(AppContextData.getInstance().getUserBeanInstance().getRemoteId());
        if (configBean.getLockScreenGesture() != null) {
            if (!configBean.getLockScreenGesture().equals("")) {
                ZhiKuService.isLockingFlag = true;
                Intent intentLock = new Intent(mContext, LockScreenCheckActivity.class);
                intentLock.putExtra("QuickAct", ConstData.LOCK_SCREEN_ACT_MESSAGE);
                startActivity(intentLock);
                finish();
            }
        }
    }

    // 在后台停留一分钟以上后回到前台时检查手势锁
    @Override
    protected void onResume() {
        super.onResume();
        CommonUtils.log("i", "TabMainFlowAppActivity==>onResume==>", "on resume 1");
        Intent intent = getIntent();
        if (intent != null) {
            // A lock already in progress takes priority: the gesture check runs again and the rest
            // of onResume is skipped.
            if (ZhiKuService.isLockingFlag) {
                CommonUtils.log("i", "TabMainFlowAppActivity==>onResume==>", "on resume 1-1==ZhiKuService.isLockingFlag=true");
                checkScreenLockGesture();
                return;
            }
            CommonUtils.log("i", "TabMainFlowAppActivity==>onResume==>", "on resume 2==");
            boolean switchFromNotificationFlag = intent.getBooleanExtra("notificationFlag", false);
            // After a notification launch, the lock is checked only if the app was in the
            // background and its back time is at least 60000 ms ago.
            if (switchFromNotificationFlag == true) {
                CommonUtils.log("i", "TabMainFlowAppActivity==>onResume==>", "on resume 3" + (new Date().getTime() - ZhiKuService.mZkbackTime));
                if (!ZhiKuService.isForeground) {
                    if ((new Date().getTime() - ZhiKuService.mZkbackTime) >= 60000L) {
                        CommonUtils.log("i", "TabMainFlowAppActivity==>onResume==>", "on resume 4");
                        checkScreenLockGesture();
                        return;
                    }
                }
            }
        }
        try {
            // The same 60000 ms background test applies to any resume when no lock is in progress.
            // Otherwise the app is marked as running in the foreground.
            if (!ZhiKuService.isForeground
                    && (new Date().getTime() - ZhiKuService.mZkbackTime) >= 60000L
                    && !ZhiKuService.isLockingFlag) {
                CommonUtils.log("i", "TabMainFlowAppActivity==>onResume==>isHomeMode", "on resume 5");
                checkScreenLockGesture();
                return;
            }
            ZhiKuService.isForeground = true;
            CommonUtils.log("i", "-----------", "=========================前台运行" + (new Date().getTime() - ZhiKuService.mZkbackTime));
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Clearing these extras on the stored Intent stops later resumes from treating it as a
        // fresh notification launch.
        intent.putExtra("switchId", -1);
        intent.putExtra("notificationFlag", false);
    }

    public class MessageResendRecevier extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // On a resend broadcast, reloads the list without a dialog when a network connection
            // exists, and only shows a toast when it does not.
            if (intent.getAction().equals("MESSAGE_RESEND_BROADCAST")) {
                if (ListenNetState.haveInternet()) {
                    isShowToastFlag = false;
                    new GetMessageListAsyncTask().execute(new String[] { "2", "-1", "" });
                } else {
                    Toast.makeText(mContext, "网络连接失败，请检查网络设置", Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

}
