/*
 * Shows the record list for the form open in the hosting FormDetailActivity, with pull-to-refresh.
 * The list backing the adapter comes from the activity and is rebuilt in place, so the adapter,
 * fragment and activity all share one list. The first resetView call, and each pull-down, starts a
 * background fetch through FormApi for the form id. On success the fetched records are grouped
 * into sections; on failure the result goes to TabMainActivity for handling. onCreateView must
 * have run before any load finishes, because onLoad uses the list view it creates.
 */
package com.lanvolia.android.zhiku.activity.flowapp;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.lanvolia.android.zhiku.R;
import com.lanvolia.android.zhiku.activity.TabMainActivity;
import com.lanvolia.android.zhiku.api.FormApi;
import com.lanvolia.android.zhiku.dialog.WaitingDialog;
import com.lanvolia.android.zhiku.model.FormRecordBean;
import com.lanvolia.android.zhiku.utils.DateUtil;
import com.lanvolia.android.zhiku.view.XListView;

import java.util.List;

public class FormDetailRecordFragment extends Fragment implements XListView.IXListViewListener {
    FormDetailActivity mAct;
    private XListView mRecordsLv;
    private List<FormRecordBean> mData4Show = null;
    /**
     * Set by resetView so that only its first call fetches from the server; later calls just
     * redraw.
     */
    private Boolean mHaveLoaded = false;
    private FormDetailRecordAdapter mAdapter;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view;
        if (container == null) {
            // 如果父视图为空，直接返回空的view
            view = null;
        } else {
            view = (LinearLayout)inflater.inflate(R.layout.formdetail_record_content, container, false);
            mAct = (FormDetailActivity)getActivity();
            // This is the activity's list instance, which the adapter also holds, so handleData's
            // in-place changes reach the adapter.
            mData4Show = mAct.getDataFormRecord4Show();
            mRecordsLv = (XListView)view.findViewById(R.id.formdetail_record_mlv);
            mRecordsLv.setPullLoadEnable(false);
            mRecordsLv.setPullRefreshEnable(true);
            mRecordsLv.setXListViewListener(this);
            mAdapter = new FormDetailRecordAdapter(mAct, mData4Show);
            mRecordsLv.setAdapter(mAdapter);
        }
        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mAct = (FormDetailActivity)this.getActivity();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }


    /**
     * Ends both refresh and load-more indicators after a fetch and stamps the header with the
     * current time. It runs whether the fetch succeeded or failed.
     */
    private void onLoad() {
        mRecordsLv.stopRefresh();
        mRecordsLv.stopLoadMore();
        mRecordsLv.setRefreshTime(DateUtil.getCurrentDate());
    }

    @Override
    public void onRefresh() {
        new GetFormRecordsAsyncTask().execute();
    }

    @Override
    public void onLoadMore() {

    }

    private class GetFormRecordsAsyncTask extends AsyncTask<String, String, String> {
        FormApi formApi = null;
        WaitingDialog dlg = null;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            formApi = new FormApi();
            dlg = new WaitingDialog(getActivity(), "正在加载");
            dlg.showDlg();
        }

        @Override
        protected String doInBackground(String... params) {
            // Runs off the UI thread; the form id is read from a static field on
            // FormDetailActivity.
            return formApi.formRecordInfo(FormDetailActivity.mFormRemoteId);
        }

        @Override
        protected void onPostExecute(String result) {
            dlg.closeDlg();
            onLoad();
            // Only the literal "success" counts as a good result; any other string is passed on
            // with the response code.
            if (result.equals("success")) {
                List<FormRecordBean> beans = formApi.getFormRecordList();
                handleData(beans);
                refreshListView();
            } else {
                TabMainActivity.mInstance.handleResultInfo(mAct, result, formApi.getResponseCode());
            }
            super.onPostExecute(result);
        }

    }

    /**
     * Rebuilds the shared list as a header with type 0 records, then a header with type 1 records.
     * For example, types [0,1,0] give [header 2, first, third, header 3, second]. If there is no
     * type 1 record, the trailing header is removed. Records of other types are dropped, and an
     * empty input leaves the list empty.
     */
    private void handleData(List<FormRecordBean> beans) {
        mData4Show.clear();
        if (beans.size() > 0) {
            FormRecordBean bean = new FormRecordBean();
            bean.setType(2);
            bean.setUserName("流程");
            mData4Show.add(bean);
            for (int i = 0; i < beans.size(); i++) {
                if (beans.get(i).getType() == 0) {
                    mData4Show.add(beans.get(i));
                }
            }
            bean = new FormRecordBean();
            bean.setType(3);
            bean.setUserName("接收");
            mData4Show.add(bean);
            boolean hasAcceptNode = false;
            for (int i = 0; i < beans.size(); i++) {
                if (beans.get(i).getType() == 1) {
                    mData4Show.add(beans.get(i));
                    hasAcceptNode = true;
                }
            }
            if (!hasAcceptNode) {
                // The "接收" header was added last, so removing the final element removes just that
                // header.
                mData4Show.remove(mData4Show.size() - 1);
            }
        }
    }

    private void refreshListView() {
        if (mAdapter == null) {
            mAdapter = new FormDetailRecordAdapter(mAct, mData4Show);
            mRecordsLv.setAdapter(mAdapter);
        } else {
            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Called by the host activity; the first call starts a fetch and later calls only redraw from
     * the shared list.
     */
    public void resetView() {
        if (!mHaveLoaded) {
            new GetFormRecordsAsyncTask().execute();
            mHaveLoaded = true;
        } else {
            refreshListView();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onDestroy() {
        if (mData4Show != null) {
            // Clears the list shared with the activity, not a private copy.
            mData4Show.clear();
        }
        super.onDestroy();
    }


}
