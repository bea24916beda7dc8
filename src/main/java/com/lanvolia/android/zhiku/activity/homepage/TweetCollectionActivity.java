/*
 * Shows the signed-in user's collected tweets in a pull-to-refresh list and opens a detail screen
 * when one is tapped. onCreate registers three broadcast receivers, binds the views and starts
 * GetTweetsTask. That task fetches one page through tweetApi. On success it either replaces the
 * list (initial load or pull-down) or appends to it (pull-up), moving mOrderId on as the paging
 * cursor, and then queues thumbnail and photo downloads for that page. The receivers redraw the
 * list or edit mData4Show in place when collect, praise or delete broadcasts arrive, and onDestroy
 * unregisters them.
 */
package com.lanvolia.android.zhiku.activity.homepage;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanvolia.android.zhiku.R;
import com.lanvolia.android.zhiku.activity.BaseActivity;
import com.lanvolia.android.zhiku.activity.TabMainActivity;
import com.lanvolia.android.zhiku.api.TweetApi;
import com.lanvolia.android.zhiku.dialog.WaitingDialog;
import com.lanvolia.android.zhiku.model.FileBean;
import com.lanvolia.android.zhiku.model.PhotoBean;
import com.lanvolia.android.zhiku.model.TweetBean;
import com.lanvolia.android.zhiku.threads.DownLoadThumbnailTask;
import com.lanvolia.android.zhiku.threads.ZKDownLoadPhotoTask;
import com.lanvolia.android.zhiku.utils.CommonUtils;
import com.lanvolia.android.zhiku.utils.DateUtil;
import com.lanvolia.android.zhiku.utils.JsonParse;
import com.lanvolia.android.zhiku.view.XListView;

import java.util.ArrayList;
import java.util.List;

/**
 * 微博收藏
 */
public class TweetCollectionActivity extends BaseActivity implements
        XListView.IXListViewListener {
    /**
     * Row 0 of this list is the pull-to-refresh header, so adapter positions are one ahead of
     * indexes into mData4Show.
     */
    private XListView mProjectSpaceItemLv;
    private Button mBackBtn;
    private Button mSendBtn;
    private TweetAdapter mMainProjectSpaceAdapter;

    // 新增项目数量
    private TextView mCountTv = null;
    // 标题
    private TextView mTitleTv = null;

    private RelativeLayout mEmptyContentLL;
    private TextView mEmptyContentTv;

    /**
     * The adapter wraps this list itself rather than a copy, so any change must be followed by
     * notifyDataSetChanged. It is changed only from onPostExecute and the receivers, which run on
     * the main thread.
     */
    private List<TweetBean> mData4Show = new ArrayList<TweetBean>();

    /**
     * All three receivers are created and registered in initData and unregistered in onDestroy; a
     * non-null field means the receiver is registered.
     */
    private PhotoRefreshRecevier mPhotoRefreshRecevier = null;
    private ThumbnailRefreshRecevier mThumbnailRefreshRecevier = null;
    private RefreshTweetRecevier mRefreshTweetRecevier = null;

    /**
     * One instance serves every GetTweetsTask. Results, paging and response code are read back
     * from it after each fetch, not from the task's return value.
     */
    private TweetApi tweetApi = new TweetApi();

    /**
     * Paging cursor: the collect id of the last tweet added. onRefresh resets it to the empty
     * string so the next fetch starts over from the first page.
     */
    private String mOrderId = "";
    // 刷新方式 0 初始化 1 上拉加载 2 下拉刷新
    private int mRefreshType = 0;

    /**
     * Set to this in onCreate and used for receiver registration, dialogs and starting activities.
     */
    private Context mContext = null;

    private View mTopLineView, mTopArrawView;

    /**
     * onCreate方法.
     *
     * @param savedInstanceState
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.act_tweetmsg);
        // Must be set before initData, which registers the receivers through mContext.
        mContext = this;
        initData();
        // findViews has to run before setViews, which dereferences every view it looks up.
        findViews();
        setViews();

        // mRefreshType is still 0 here, so this first fetch shows the waiting dialog and replaces
        // the list.
        new GetTweetsTask().execute();
    }

    private void initData() {
        // Each null check lets initData run again without registering the same receiver twice.
        if (mThumbnailRefreshRecevier == null) {
            IntentFilter thumbnailrefreshFilter = new IntentFilter("THUMBNAIL_FINISH");
            mThumbnailRefreshRecevier = new ThumbnailRefreshRecevier();
            mContext.registerReceiver(mThumbnailRefreshRecevier, thumbnailrefreshFilter);
        }

        if (mPhotoRefreshRecevier == null) {
            IntentFilter refreshViewFilter = new IntentFilter("PHOTO_REFURBISH_VIEW");
            mPhotoRefreshRecevier = new PhotoRefreshRecevier();
            mContext.registerReceiver(mPhotoRefreshRecevier, refreshViewFilter);
        }
        if (mRefreshTweetRecevier == null) {
            // 注册接收器
            IntentFilter filter = new IntentFilter();
            filter.addAction("TWEET_COLLECT_SUCCESS");
            filter.addAction("TWEET_PRAISE_SUCCESS");
            filter.addAction("TWEET_DELETE_SUCCESS");
            mRefreshTweetRecevier = new RefreshTweetRecevier();
            mContext.registerReceiver(mRefreshTweetRecevier, filter);
        }
    }

    private void findViews() {
        mProjectSpaceItemLv = (XListView) this.findViewById(R.id.tweetmsg_list_mlv);
        mTitleTv = (TextView) this.findViewById(R.id.tabact_main_topbar_title_tv);
        mCountTv = (TextView) this.findViewById(R.id.act_tweet_content_new_count);
        mBackBtn = (Button) this.findViewById(R.id.tabact_main_topbar_back_btn);
        mSendBtn = (Button) this.findViewById(R.id.tabact_main_topbar_submit_btn);
        mTopLineView = this.findViewById(R.id.tabact_main_topbar_line_view);
        mTopArrawView = this.findViewById(R.id.tabact_main_topbar_arraw_iv);

        mEmptyContentLL = (RelativeLayout) this.findViewById(R.id.act_fragment_content_ll);
        mEmptyContentTv = (TextView) this.findViewById(R.id.act_fragment_content_tv);

    }

    private void setViews() {

        // Pull-up loading stays off until a fetched page reports that another page exists.
        mProjectSpaceItemLv.setPullLoadEnable(false);
        mProjectSpaceItemLv.setPullRefreshEnable(true);
        mProjectSpaceItemLv.setXListViewListener(this);

        mMainProjectSpaceAdapter = new TweetAdapter(mContext, mData4Show, 2);
        mProjectSpaceItemLv.setAdapter(mMainProjectSpaceAdapter);

        mProjectSpaceItemLv.setOnItemClickListener(onItemClick);

        // Hidden here, and hidden again after each initial load or pull-down refresh.
        mCountTv.setVisibility(View.GONE);

        mTitleTv.setText("我的收藏");

        mTopArrawView.setVisibility(View.GONE);
        mTopLineView.setVisibility(View.VISIBLE);
        mBackBtn.setVisibility(View.VISIBLE);
        mSendBtn.setVisibility(View.GONE);

        mBackBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * Ends both the refresh and the load-more indicators, whichever one started the fetch, and
     * stamps the header with the current time.
     */
    private void onLoad() {
        mProjectSpaceItemLv.stopRefresh();
        mProjectSpaceItemLv.stopLoadMore();
        mProjectSpaceItemLv.setRefreshTime(DateUtil.getCurrentDate());
    }

    @Override
    public void onRefresh() {
        // 下拉刷新
        mRefreshType = 2;
        // The cleared cursor plus type 2 make the result replace the whole list, not extend it.
        mOrderId = "";
        new GetTweetsTask().execute();

    }

    @Override
    public void onLoadMore() {
        // mOrderId is kept, so the fetch continues after the last collected tweet already shown.
        mRefreshType = 1;
        new GetTweetsTask().execute();
    }

    private AdapterView.OnItemClickListener onItemClick = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position,
                                long id) {

            // 列表首项为下拉刷新头部
            TweetBean tweetBean = mData4Show.get(position - 1);
            // Example: tapping the first tweet gives position 1, which reads mData4Show.get(0).
            if (tweetBean != null) {

                // The Bundle collects every field TweetInfoActivity needs, so the detail screen
                // can render without fetching the tweet again.
                Bundle intent = new Bundle();
                intent.putInt("tweet_owner_id", tweetBean.getFromUserId());

                intent.putString("tweet_owner_name", tweetBean.getFromUserName());
                intent.putString("tweet_owner_account", tweetBean.getFromUserAccount());
                intent.putBoolean("is_friend", tweetBean.isFromUserIsFriend());
                intent.putInt("from_client", tweetBean.getClientType());
                intent.putString("sign", tweetBean.getFromUserSign());
                intent.putString("tweet_id", tweetBean.getRemoteId());
                intent.putString("content", tweetBean.getContent());
                intent.putString("circle_name", tweetBean.getCircleName());
                intent.putString("circle_id", tweetBean.getCircleId());
                intent.putString("time", tweetBean.getTime());

                intent.putInt("tweet_fs_count", tweetBean.getAccCount());

                TweetBean rootTweetBean = tweetBean.getSourceTweetBean();
                JsonParse jsonParse = new JsonParse();


                if (rootTweetBean != null) {
                    // Appending "" converts the time to a String; a null time becomes the text
                    // "null".
                    intent.putString("root_time", rootTweetBean.getTime()
                            + "");

                    intent.putInt("tweet_fs_count", rootTweetBean.getAccCount());
                    intent.putString(
                            "root_content",
                            rootTweetBean.getContent());
                    intent.putString(
                            "root_tweet_owner_account",
                            rootTweetBean.getFromUserAccount());
                    intent.putString(
                            "root_tweet_owner_name",
                            rootTweetBean.getFromUserName());
                    // Bundle extras hold strings here, so the @-user list is serialised to JSON
                    // and parsed again by the receiving activity.
                    String atUserRootStr = jsonParse.generateAtUserJson(rootTweetBean.getAtUserList());
                    intent.putString("at_user_list_root", atUserRootStr);
                    intent.putBoolean("root_is_delete", rootTweetBean.isDelete());
                    intent.putString(
                            "get_fs_tweet_id",
                            rootTweetBean.getRemoteId());
                }

                intent.putInt("title_type", 0);
                intent.putInt("type", 0);
                intent.putInt("resave_num", tweetBean.getRestoreNum());
                intent.putInt("praise_num", tweetBean.getPraiseNum());
                intent.putBoolean("is_favorite", tweetBean.isFavorite());
                intent.putBoolean("is_delete", tweetBean.isDelete());
                String atUserStr = jsonParse.generateAtUserJson(tweetBean.getAtUserList());

                intent.putString("at_user_list", atUserStr);

                // mContext is this activity, so no new-task flag is needed to start it.
                Intent startAct = new Intent(mContext, TweetInfoActivity.class);
                startAct.putExtras(intent);
                mContext.startActivity(startAct);
            }

        }
    };

    /**
     * Works from a copy of the page, so the loop is unaffected if the caller's list changes. Each
     * tweet, and its source tweet if it is a repost, adds one PhotoBean when its attachment
     * extension gives FileBean file type 1.
     */
    private void loadThumbnail(List<TweetBean> lists) {
        List<TweetBean> list = new ArrayList<TweetBean>();
        list.addAll(lists);
        //处理附件
        FileBean fileBean = null;
        TweetBean rootTweetBean = null;
        List<PhotoBean> photos = new ArrayList<PhotoBean>();

        for (TweetBean tweetBean : list) {
            // A fresh FileBean is made for each tweet so no extension or type carries over from
            // the previous one.
            fileBean = new FileBean();
            String extType = tweetBean.getResFileExt();
            fileBean.setExtType(extType);
            int fileType = fileBean.getFileType();
            if (fileType != 0 && (fileType == 1)) {

                PhotoBean photoBean = new PhotoBean();
                photoBean.setPhotoType(2);
                photoBean.setPhotoId(tweetBean.getResFileId());
                photoBean.setKey(tweetBean.getResFileId());
                photoBean.setExtType(extType);
                photoBean.setSize(fileBean.getSize());
                photoBean.setObj(fileBean.getLocalPath());
                photos.add(photoBean);
            }
            rootTweetBean = tweetBean.getSourceTweetBean();
            if (rootTweetBean != null) {
                FileBean fileBean2 = new FileBean();
                String extType2 = rootTweetBean.getResFileExt();
                fileBean2.setExtType(extType2);
                int fileType2 = fileBean2.getFileType();
                if (fileType2 != 0 && (fileType2 == 1)) {
                    PhotoBean photoBean = new PhotoBean();
                    photoBean.setPhotoType(2);
                    photoBean.setPhotoId(rootTweetBean.getResFileId());
                    photoBean.setKey(rootTweetBean.getResFileId());
                    photoBean.setExtType(extType2);
                    photoBean.setSize(fileBean2.getSize());
                    photoBean.setObj(fileBean2.getLocalPath());
                    photos.add(photoBean);
                }
            }
        }

        // A download task starts only when at least one attachment qualified. An empty page or a
        // page without such attachments starts nothing.
        if (photos.size() > 0) {
            // 下载附件
            DownLoadThumbnailTask downLoadThumbnailTask = new DownLoadThumbnailTask();
            downLoadThumbnailTask.setDownType(2);
            downLoadThumbnailTask.execute(photos);

        }
    }

    /**
     * 下载图片
     */
    private void loadPhoto(List<TweetBean> tweetList) {
        // A null page returns at once; an empty page builds no beans and starts no task.
        if (tweetList == null) {
            return;
        }
        //处理附件
        List<TweetBean> tweets = new ArrayList<TweetBean>();
        tweets.addAll(tweetList);
        int size = tweets.size();
        TweetBean tweetBean = null;
        List<PhotoBean> photos = new ArrayList<PhotoBean>();

        for (int i = 0; i < size; i++) {
            tweetBean = tweets.get(i);
            // Unlike loadThumbnail, no file-type filter applies: each tweet adds whatever
            // getPhotoBean returns.
            photos.add(tweetBean.getPhotoBean());

        }
        if (photos.size() > 0) {
            // 下载附件
            ZKDownLoadPhotoTask downLoadPhotoTask = new ZKDownLoadPhotoTask();
            downLoadPhotoTask.setPhotoType(1);
            downLoadPhotoTask.execute(photos);

        }
    }

    /**
     * 刷新界面广播接收
     */
    public class PhotoRefreshRecevier extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // The adapter is rebuilt from mData4Show, so rows whose image has since arrived can
            // show it.
            if (mMainProjectSpaceAdapter != null) {
                mMainProjectSpaceAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * 刷新界面广播接收
     */
    public class ThumbnailRefreshRecevier extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Same redraw as PhotoRefreshRecevier, for the THUMBNAIL_FINISH action.
            if (mMainProjectSpaceAdapter != null) {
                mMainProjectSpaceAdapter.notifyDataSetChanged();
            }
        }
    }

    public class RefreshTweetRecevier extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Every branch finds the tweet by remote id, acts on the first match only and redraws.
            // Removing inside the loop is fine because the loop breaks at once, before the shifted
            // indexes are used.
            if (intent.getAction().equals("TWEET_COLLECT_SUCCESS")) {
                String tweetId = intent.getStringExtra("tweetId");
                // A missing extra counts as false, which removes the tweet from this list.
                boolean isCollect = intent.getBooleanExtra("is_collect", false);

                CommonUtils.log("i", "collect tweet Id===>", tweetId);
                for (int i = 0; i < mData4Show.size(); i++) {
                    if (mData4Show.get(i) != null && mData4Show.get(i).getRemoteId().equals(tweetId)) {
                        // A tweet that is no longer collected leaves the collection screen; one
                        // that is collected stays and is marked as a favourite.
                        if (isCollect) {
                            mData4Show.get(i).setFavorite(true);
                        } else {
                            mData4Show.remove(i);
                        }

                        break;
                    }
                }

                mMainProjectSpaceAdapter.notifyDataSetChanged();
            } else if (intent.getAction().equals("TWEET_DELETE_SUCCESS")) {
                String tweetId = intent.getStringExtra("tweetId");
                CommonUtils.log("i", "deletetweetId===>", tweetId);
                for (int i = 0; i < mData4Show.size(); i++) {
                    if (mData4Show.get(i) != null && mData4Show.get(i).getRemoteId().equals(tweetId)) {
                        // The tweet is removed only from the list shown; nothing is fetched again.
                        mData4Show.remove(i);
                        break;
                    }
                }
                mMainProjectSpaceAdapter.notifyDataSetChanged();
            } else if (intent.getAction().equals("TWEET_PRAISE_SUCCESS")) {
                String tweetId = intent.getStringExtra("tweetId");
                // A broadcast without praise_num sets the count to 0.
                int praiseNum = intent.getIntExtra("praise_num", 0);
                CommonUtils.log("i", "praise tweet Id===>", tweetId);
                for (int i = 0; i < mData4Show.size(); i++) {
                    if (mData4Show.get(i) != null && mData4Show.get(i).getRemoteId().equals(tweetId)) {
                        mData4Show.get(i).setPraiseNum(praiseNum);
                        break;
                    }
                }
                mMainProjectSpaceAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * @ClassName: GetTweetsTask.
     */
    private class GetTweetsTask extends AsyncTask<String, String, String> {
        /**
         * Created only for the initial load, so pull-down and pull-up use the list's own
         * indicators and no dialog.
         */
        WaitingDialog dlg = null;
        /**
         * The refresh type is captured when the task is built, so onPostExecute applies this
         * result as the type it was started with even if another refresh changes mRefreshType in
         * the meantime.
         */
        private final int mTaskRefreshType = mRefreshType;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (mRefreshType == 0) {
                dlg = new WaitingDialog(mContext, "正在加载");
                dlg.showDlg();
            }
        }

        @Override
        protected String doInBackground(String... params) {
            // Runs off the main thread and reads mOrderId as it is at that moment. It returns only
            // a status string; the tweets are read from tweetApi in onPostExecute.
            String str = tweetApi.getTweets(2, "1", mOrderId, "");
            return str;
        }

        @Override
        protected void onPostExecute(String result) {
            if (dlg != null) {
                dlg.closeDlg();
            }
            // Indicators are stopped before the result is checked, so they also stop when the
            // fetch fails.
            onLoad();
            if (result.equals("success")) {

                // Called with no arguments, this returns the page parsed by the fetch that just
                // finished.
                List<TweetBean> beans = tweetApi.getTweets();
                switch (mTaskRefreshType) {
                    // Case 0 has no break and falls through into case 2, so the initial load and a
                    // pull-down refresh both clear the list and show the empty-state panel when no
                    // tweets come back.
                    case 0:
                        mCountTv.setVisibility(View.GONE);
                    case 2:
                        mCountTv.setVisibility(View.GONE);
                        mData4Show.clear();

                        if (beans.size() > 0) {
                            mEmptyContentLL.setVisibility(View.GONE);
                        } else {
                            mEmptyContentLL.setVisibility(View.VISIBLE);
                            mEmptyContentTv
                                    .setText("目前您还没有任何收藏");
                        }

                        int size = beans.size();
                        if (size > 0) {
                            for (int i = 0; i < size; i++) {
                                TweetBean tweetBean = beans.get(i);
                                mData4Show.add(tweetBean);
                                // After the loop the cursor is the last bean's collect id. With
                                // collect ids a, b and c it becomes c. An empty page leaves the
                                // cursor unchanged.
                                mOrderId = tweetBean.getCollectId();
                            }
                        }
                        break;
                    // Pull-up appends without clearing and leaves the empty-state panel as it was.
                    case 1:
                        int size2 = beans.size();
                        if (size2 > 0) {
                            for (int i = 0; i < size2; i++) {
                                TweetBean tweetBean = beans.get(i);
                                mData4Show.add(tweetBean);
                                mOrderId = tweetBean.getCollectId();
                            }
                        }

                        break;
                    default:
                        break;
                }
                // Pull-up is offered only while tweetApi reports another page, so the last page
                // turns it off.
                if (tweetApi.hasNextPage()) {
                    mProjectSpaceItemLv.setPullLoadEnable(true);
                } else {
                    mProjectSpaceItemLv.setPullLoadEnable(false);
                }
                // Downloads are queued for this page only, not for tweets already on screen.
                loadThumbnail(beans);
                loadPhoto(beans);
                mMainProjectSpaceAdapter.notifyDataSetChanged();
            }else{
                // On failure the list is left untouched and the status and response code go to the
                // TabMainActivity static instance, which must exist at that point.
                TabMainActivity.mInstance.handleResultInfo(mContext, result, tweetApi.getResponseCode());
            }
            super.onPostExecute(result);
        }

    }

    @Override
    public void onDestroy() {
        // Each receiver registered in initData is unregistered before the activity goes away, so
        // none receives broadcasts afterwards.
        if (mPhotoRefreshRecevier != null) {
            mContext.unregisterReceiver(mPhotoRefreshRecevier);
        }
        if (mThumbnailRefreshRecevier != null) {
            mContext.unregisterReceiver(mThumbnailRefreshRecevier);
        }
        if (mRefreshTweetRecevier != null) {
            mContext.unregisterReceiver(mRefreshTweetRecevier);
        }
        // Clearing the shared list also empties the adapter, which holds the same list.
        mData4Show.clear();
        super.onDestroy();
    }

}
