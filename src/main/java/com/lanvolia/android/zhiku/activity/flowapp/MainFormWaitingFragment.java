/*
 * Shows the list of forms waiting for the user, held in a list the host activity hands out for
 * index 0. The first time the view is created, it opens a waiting dialog, runs GetFormsAsyncTask
 * to fetch the first page and registers two broadcast receivers; later creations only redraw.
 * GetFormsAsyncTask replaces or appends to mData4Show and starts owner photo downloads.
 * refreshListView then updates the adapter, the empty placeholder and whether pull-up loading is
 * allowed, based on hasNextPage. Broadcasts mark forms read, remove them or trigger a full reload,
 * and onDestroy clears the list and unregisters both receivers.
 */
package com.lanvolia.android.zhiku.activity.flowapp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvolia.android.zhiku.R;
import com.lanvolia.android.zhiku.activity.TabMainActivity;
import com.lanvolia.android.zhiku.api.FormApi;
import com.lanvolia.android.zhiku.dialog.WaitingDialog;
import com.lanvolia.android.zhiku.model.FormBean;
import com.lanvolia.android.zhiku.model.PhotoBean;
import com.lanvolia.android.zhiku.service.ListenNetState;
import com.lanvolia.android.zhiku.threads.ZKDownLoadPhotoTask;
import com.lanvolia.android.zhiku.utils.CommonUtils;
import com.lanvolia.android.zhiku.utils.DateUtil;
import com.lanvolia.android.zhiku.utils.UserUtil;
import com.lanvolia.android.zhiku.view.XListView;

import java.util.ArrayList;
import java.util.List;

/**
 * 首页待审列表
 */
public class MainFormWaitingFragment extends Fragment implements XListView.IXListViewListener {

    private Context mContext;
    TabMainFlowAppActivity mAct;
    private XListView mAppItemLv;
    private MainFormListAdapter mAppListAdapter;
    private RelativeLayout mEmptyContentLL;
    private RelativeLayout mContentMidLL;
    private TextView mEmptyContentTv;
    private ImageView mEmptyIv;
    /**
     * Backing list for the screen, taken from the host activity; the load task and the form
     * receiver change it in place and then tell the adapter to redraw.
     */
    private List<FormBean> mData4Show = null;

    private PhotoRefreshRecevier mPhotoRefreshRecevier = null;
    private FormRefreshRecevier mFormRefreshRecevier = null;

    private UserUtil mUserUtil = new UserUtil();
    /**
     * Time of the last finished load, shown as the refresh time and saved under index 0 so
     * resetView can restore it later.
     */
    private String mUpdateTime = "";
    /**
     * Guards the one-time first load and receiver registration, so creating the view again only
     * redraws.
     */
    private Boolean mHaveLoaded = false;
    /**
     * Set from the last successful load; refreshListView enables pull-up loading only while it is
     * true.
     */
    private boolean hasNextPage = false;
    /**
     * Waiting dialog for the first load and for reloads triggered by FORM_HANDLE_ACTION; closed
     * when a load task finishes.
     */
    WaitingDialog dlg = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = null;

        // Without a container no view is made, and none of the view fields below are set.
        if (container == null) {
            return null;
        }

        view = (LinearLayout) inflater.inflate(R.layout.act_mainform_content, container, false);
        // Replaces the context set in onCreate with the container's context.
        mContext = container.getContext();

        mAct = (TabMainFlowAppActivity) getActivity();

        mData4Show = mAct.getDataForm4Show(0);

        mAppItemLv = (XListView) view.findViewById(R.id.act_formlist_all_mlv);
        mAppItemLv.setOnItemClickListener(onItemClick);
        // Pull-up loading stays off until a load reports another page.
        mAppItemLv.setPullLoadEnable(false);
        mAppItemLv.setPullRefreshEnable(true);
        mAppItemLv.setXListViewListener(this);

        mEmptyContentLL = (RelativeLayout) view.findViewById(R.id.act_fragment_content_ll);
        mEmptyContentTv = (TextView) view.findViewById(R.id.act_fragment_content_tv);
        mEmptyIv = (ImageView) view.findViewById(R.id.act_fragment_content_iv);
        mContentMidLL = (RelativeLayout) view.findViewById(R.id.act_fragment_content_mid_rl);
        mContentMidLL.setVisibility(View.GONE);

        mAppListAdapter = new MainFormListAdapter(mContext, mData4Show, 0);
        mAppItemLv.setAdapter(mAppListAdapter);

        if (!mHaveLoaded) {
            dlg = new WaitingDialog(getActivity(), "正在加载");
            dlg.showDlg();
            GetFormsAsyncTask task = new GetFormsAsyncTask();
            // Order id -1 with refresh type 0 asks for the first page and replaces the shown list.
            task.execute("-1", "0");
            mHaveLoaded = true;

            // Both receivers are registered on the activity, so onDestroy must unregister them
            // from it.
            if (mPhotoRefreshRecevier == null) {
                IntentFilter intent = new IntentFilter("PHOTO_REFURBISH_VIEW");
                mPhotoRefreshRecevier = new PhotoRefreshRecevier();
                mAct.registerReceiver(mPhotoRefreshRecevier, intent);

            }

            if (mFormRefreshRecevier == null) {
                IntentFilter intent = new IntentFilter();
                intent.addAction("FORM_READ_ACTION");
                intent.addAction("FORM_DELETE_ACTION");
                intent.addAction("FORM_HANDLE_ACTION");
                mFormRefreshRecevier = new FormRefreshRecevier();
                mAct.registerReceiver(mFormRefreshRecevier, intent);

            }

        } else {
            // Data was already fetched by an earlier creation; only the adapter, placeholder and
            // pull-up state are redrawn.
            refreshListView();
        }

        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.mAct = (TabMainFlowAppActivity) getActivity();
        mContext = mAct;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    /**
     * Stops both the pull-down and pull-up indicators and stamps the new update time; called after
     * every load, whether it succeeded or not.
     */
    private void onLoad() {
        mAppItemLv.stopRefresh();
        mAppItemLv.stopLoadMore();
        mAppItemLv.setRefreshTime(mUpdateTime);
    }

    @Override
    // 下拉刷新数据
    public void onRefresh() {
        // Shows the previous update time while the reload runs; onLoad sets the new one when it
        // finishes.
        mAppItemLv.setRefreshTime(mUpdateTime);
        GetFormsAsyncTask task = new GetFormsAsyncTask();
        task.execute("-1", "0");
    }

    @Override
    // 上拉加载更多
    public void onLoadMore() {
        // Uses the remote id of the last shown form as the cursor, with refresh type 1, so the
        // next page is appended; with an empty list nothing is requested.
        if (mData4Show.size() > 0) {
            GetFormsAsyncTask task = new GetFormsAsyncTask();
            task.execute(mData4Show.get(mData4Show.size() - 1).getRemoteId(),
                    "1");
        }

    }

    /**
     * 加载图片
     *
     * @param dataList
     */
    private void loadPhoto(List<FormBean> dataList) {

        if (dataList != null) {

            int size = dataList.size();
            List<PhotoBean> photoList = new ArrayList<PhotoBean>();
            FormBean item = null;
            PhotoBean photoItem = null;

            // Builds one photo request per form, keyed by owner id, so an owner with several forms
            // appears several times; callers pass the whole shown list, so after an append the
            // earlier forms are included too.
            for (int i = 0; i < size; i++) {
                item = dataList.get(i);
                photoItem = new PhotoBean();
                // 载入人员头像
                photoItem.setKey(item.getOwnerId() + "");
                photoItem.setPhotoId(item.getOwnerPhotoId());
                photoItem.setPhotoType(1);
                photoList.add(photoItem);
            }

            if (photoList.size() > 0) {
                ZKDownLoadPhotoTask downLoadPhotoTask = new ZKDownLoadPhotoTask();
                downLoadPhotoTask.setPhotoType(1);
                downLoadPhotoTask.execute(photoList);
            }

        }
    }

    private AdapterView.OnItemClickListener onItemClick = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position,
                                long id) {
            // Without a network only a toast is shown and no detail screen opens.
            if (!ListenNetState.haveInternet()) {
                Toast.makeText(mAct, "网络连接失败，请检查网络设置", Toast.LENGTH_SHORT)
                        .show();
            } else {
                // The click position is one ahead of the list index, so position 3 opens
                // mData4Show entry 2.
                FormBean formItem = mData4Show.get(position - 1);
                if (formItem != null) {
                    // Hands the form's ids, names, owner and discussion flag to
                    // FormDetailActivity; the discussion id is sent as a string.
                    Intent intent = new Intent(mAct,
                            FormDetailActivity.class);
                    intent.putExtra("form_remote_id",
                            formItem.getRemoteId());
                    intent.putExtra("form_discussion_id", formItem
                            .getDiscussionId() + "");
                    intent.putExtra("form_name", formItem.getFormName());
                    intent.putExtra("formapp_name",
                            formItem.getFlowAppName());
                    intent.putExtra("has_discussion",
                            formItem.isHasDiscussion());
                    intent.putExtra("owner_id",
                            formItem.getOwnerId());
                    intent.putExtra("owner_name",
                            formItem.getOwnerName());

                    mAct.startActivity(intent);

                }
            }
        }

    };


    // 刷新列表视图
    private void refreshListView() {

        // Creates the adapter only if none exists yet; otherwise the existing one is told its list
        // changed.
        if (mAppListAdapter == null) {
            mAppListAdapter = new MainFormListAdapter(mContext, mData4Show, 0);
            mAppItemLv.setAdapter(mAppListAdapter);
        } else {
            mAppListAdapter.notifyDataSetChanged();
        }
        // Shows the empty placeholder with its text and icon when no forms remain; any exception
        // thrown here is ignored.
        try {
            if (mData4Show.size() > 0) {
                mEmptyContentLL.setVisibility(View.GONE);
            } else {
                mEmptyContentLL.setVisibility(View.VISIBLE);
                mEmptyContentTv.setText("暂无待办事项");
                mEmptyIv.setImageResource(R.drawable.act_empty_smile_ic);
            }
        } catch (Exception e) {
        }
        // Pull-up loading follows the page flag from the last successful load.
        if (this.hasNextPage) {
            mAppItemLv.setPullLoadEnable(true);
        } else {
            mAppItemLv.setPullLoadEnable(false);
        }
    }

    /**
     * 异步接口访问
     *
     */

    private class GetFormsAsyncTask extends AsyncTask<String, String, String> {

        /**
         * Created in onPreExecute on the UI thread and read again in onPostExecute for the page
         * flag, the new list and the response code.
         */
        FormApi formApi = null;
        /**
         * Parsed from the second execute argument: 0 or 2 replace the shown list, 1 appends to it.
         */
        int refreshType = 0;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            formApi = new FormApi();
        }

        @Override
        protected String doInBackground(String... params) {
            String result = "";
            String orderId = params[0];
            refreshType = Integer.valueOf(params[1]);
            // Always requests list type 0; a result other than "success" is passed to
            // handleResultInfo with the API's response code.
            result = formApi.formList(0, orderId);
            return result;


        }

        @Override
        protected void onPostExecute(String result) {
            if (dlg != null) {
                dlg.closeDlg();
            }
            // The update time is stamped and saved even when the request failed.
            mUpdateTime = DateUtil.getCurrentDate();
            mUserUtil
                    .saveFormUpdateTimeTmp(0, mUpdateTime);
            onLoad();
            if (result.equals("success")) {
                hasNextPage = formApi.isHasNextPage();
                List<FormBean> dataList = formApi.getFormList();

                // Example: a first load of 10 forms followed by a load-more returning 10 shows 20;
                // a pull-down refresh then clears the list back to the first page only.
                switch (refreshType) {
                    case 0:
                    case 2:
                        if (mData4Show.size() > 0) {
                            mData4Show.clear();
                        }
                        if (dataList.size() > 0) {
                            for (int i = 0; i < dataList.size(); i++) {
                                mData4Show.add(dataList.get(i));
                            }
                        }

                        // Photo downloads start before the redraw, for every form now shown.
                        loadPhoto(mData4Show);
                        refreshListView();
                        break;
                    case 1:
                        if (dataList.size() > 0) {
                            for (int i = 0; i < dataList.size(); i++) {
                                mData4Show.add(dataList.get(i));
                            }
                        }
                        loadPhoto(mData4Show);
                        refreshListView();
                        break;
                }

            } else {
                // 对错误信息进行提示
                TabMainActivity.mInstance.handleResultInfo(mAct, result,
                        formApi.getResponseCode());
            }
            super.onPostExecute(result);
        }
    }

    public class PhotoRefreshRecevier extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            // Redraws the list whenever PHOTO_REFURBISH_VIEW is received.
            if (mAppListAdapter != null) {
                mAppListAdapter.notifyDataSetChanged();
            }

        }
    }

    public class FormRefreshRecevier extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            // Only the first form whose remote id equals form_id is marked read or removed; an id
            // that matches nothing changes nothing.
            if (intent.getAction().equals("FORM_READ_ACTION")) {
                CommonUtils.log("i", "FormRefreshRecevier===>", "FORM_READ_ACTION");
                String formId = intent.getStringExtra("form_id");
                if (mData4Show != null && mData4Show.size() > 0) {
                    for (int i = 0; i < mData4Show.size(); i++) {
                        if (mData4Show.get(i) != null && mData4Show.get(i).getRemoteId().equals(formId)) {
                            mData4Show.get(i).setRead(true);
                            break;
                        }

                    }
                }
            } else if (intent.getAction().equals("FORM_DELETE_ACTION"))

            {
                CommonUtils.log("i", "FormRefreshRecevier===>", "FORM_DELETE_ACTION");
                String formId = intent.getStringExtra("form_id");
                if (mData4Show != null && mData4Show.size() > 0) {
                    for (int i = 0; i < mData4Show.size(); i++) {
                        if (mData4Show.get(i) != null && mData4Show.get(i).getRemoteId().equals(formId)) {
                            // Stops right after removing, so the loop never continues over the
                            // shifted indexes.
                            mData4Show.remove(i);
                            break;
                        }

                    }
                }

            } else if (intent.getAction().equals("FORM_HANDLE_ACTION")) {
                // A handled form triggers a full first-page reload with a new waiting dialog,
                // which replaces dlg.
                dlg = new WaitingDialog(getActivity(), "正在加载");
                dlg.showDlg();
                GetFormsAsyncTask task = new GetFormsAsyncTask();
                task.execute("-1", "0");
            }

            // The redraw and placeholder update run for every action; for the reload case they run
            // before its data arrives.
            if (mAppListAdapter != null) {
                mAppListAdapter.notifyDataSetChanged();
            }

            try {
                if (mData4Show.size() > 0) {
                    mEmptyContentLL.setVisibility(View.GONE);
                } else {
                    mEmptyContentLL.setVisibility(View.VISIBLE);
                    mEmptyContentTv.setText("暂无待办事项");
                    mEmptyIv.setImageResource(R.drawable.act_empty_smile_ic);
                }
            } catch (Exception e) {
            }

        }
    }


    /**
     * Restores the saved update time if there is one, redraws the list and hides the soft
     * keyboard; needs the view to exist already, as it uses mAppItemLv and getActivity().
     */
    public void resetView() {
        try {
            mUpdateTime = mUserUtil
                    .getFormUpdateTimeTmp(0);
            if (mUpdateTime != null && !mUpdateTime.equals("")) {
                mAppItemLv.setRefreshTime(mUpdateTime);
            }
        } catch (Exception e) {
        }

        refreshListView();
        InputMethodManager imm = (InputMethodManager) getActivity()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(mAppItemLv.getWindowToken(), 0);

    }


    @Override
    public void onResume() {
        super.onResume();
        // Redraws on return so changes made while the fragment was away are shown.
        if (mAppListAdapter != null) {
            mAppListAdapter.notifyDataSetChanged();
        }

    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        // Clears the shown list before the receivers are removed.
        if (mData4Show != null) {
            mData4Show.clear();
        }
        if (mFormRefreshRecevier != null) {
            getActivity().unregisterReceiver(mFormRefreshRecevier);
        }
        if (mPhotoRefreshRecevier != null) {
            getActivity().unregisterReceiver(mPhotoRefreshRecevier);
        }
        super.onDestroy();
    }


}
