/*
 * Shows the organization circle list in a pull-to-refresh XListView and opens a circle's disk
 * screen when a row is tapped. onCreateView wires the list and calls resetView. On first load,
 * resetView starts GetOrgnizeSpaceListAsyncTask and registers PhotoRefreshRecevier for the
 * "PHOTO_REFURBISH_VIEW" broadcast. The task fetches circles off the main thread, copies them into
 * mData4Show, rebuilds the adapter and starts one photo download batch for the circles. The click
 * handler, the task and the adapter all share mData4Show; onDestroy nulls it and unregisters the
 * receiver, and a task that finishes later drops its result.
 */
package com.lanvolia.android.zhiku.activity.space;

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
import android.widget.AdapterView;
import android.widget.LinearLayout;

import com.lanvolia.android.zhiku.R;
import com.lanvolia.android.zhiku.activity.TabMainActivity;
import com.lanvolia.android.zhiku.adapter.MainSpaceAdapter;
import com.lanvolia.android.zhiku.api.CircleApi;
import com.lanvolia.android.zhiku.dialog.WaitingDialog;
import com.lanvolia.android.zhiku.model.CircleBean;
import com.lanvolia.android.zhiku.model.PhotoBean;
import com.lanvolia.android.zhiku.service.ListenNetState;
import com.lanvolia.android.zhiku.threads.ZKDownLoadPhotoTask;
import com.lanvolia.android.zhiku.utils.CommonUtils;
import com.lanvolia.android.zhiku.utils.DateUtil;
import com.lanvolia.android.zhiku.view.XListView;

import java.util.ArrayList;
import java.util.List;

public class MainSpaceOrgnizeFragment extends Fragment implements XListView.IXListViewListener{

    private Context mContext;

    /**
     * True once the first fetch has been started for the current view. onDestroyView clears it so
     * the next resetView fetches again; the receiver is not registered twice because it is created
     * only while null.
     */
    private Boolean mHaveLoaded = false;
    /**
     * Backing list handed to every MainSpaceAdapter. It is changed in place, so the adapter and
     * the click handler see the same rows; onDestroy sets it to null.
     */
    private List<CircleBean> mData4Show;
    private XListView mOrgnizeSpaceItemLv;
    private MainSpaceAdapter mMainOrgnizeSpaceAdapter;
    private PhotoRefreshRecevier mPhotoRefreshRecevier = null;
    public MainSpaceOrgnizeFragment() {
        mData4Show = new ArrayList<CircleBean>();
    }
    /**
     * Maps a tapped row to its circle by subtracting one from the position, so the row at position
     * 1 reads mData4Show.get(0). The circle's name, remote ID and grade go as extras to
     * SpaceDiskActivity.
     */
    private AdapterView.OnItemClickListener onItemClick=new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
                                long arg3) {
            Intent intent=new Intent(getActivity(),SpaceDiskActivity.class);

            intent.putExtra("mCircleTitleBundle",mData4Show.get(arg2-1).getName());
            intent.putExtra("mCircleIdBundle",mData4Show.get(arg2-1).getRemoteId());
            intent.putExtra("mCircleGrade",mData4Show.get(arg2-1).getGrade());

            CommonUtils.log("i", "org fragment==>", "mCircleGrade="+mData4Show.get(arg2-1).getGrade());
            getActivity().startActivity(intent);
        }};

    /**
     * Returns no view when there is no container. Otherwise it enables pull-to-refresh only, with
     * pull-to-load off, and calls resetView last so the list view exists before any adapter is set
     * on it.
     */
    public View onCreateView(LayoutInflater mInflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout view = null;
        if (container == null) {
            return null;
        } else {
            view = (LinearLayout) mInflater.inflate(R.layout.act_main_orgnizespace, container, false);
            mOrgnizeSpaceItemLv=(XListView) view.findViewById(R.id.act_orgnizespace_all_mlv);
            mOrgnizeSpaceItemLv.setOnItemClickListener(onItemClick);
            mOrgnizeSpaceItemLv.setPullLoadEnable(false);
            mOrgnizeSpaceItemLv.setPullRefreshEnable(true);
            mOrgnizeSpaceItemLv.setXListViewListener(this);
            resetView();
            return view;
        }
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The cast requires the host to be a TabMainSpaceActivity; any other host throws
        // ClassCastException here.
        mContext = (TabMainSpaceActivity)getActivity();
    }

    public void onDestroyView() {
        super.onDestroyView();
        mHaveLoaded = false;
    }
    /**
     * Ends the refresh and load-more animations and stamps the header with the current date; it is
     * called after every fetch, whether it succeeded or not.
     */
    private void onLoad() {
        mOrgnizeSpaceItemLv.stopRefresh();
        mOrgnizeSpaceItemLv.stopLoadMore();
        mOrgnizeSpaceItemLv.setRefreshTime(DateUtil.getCurrentDate());
    }
    /**
     *下拉加载最新记录
     */
    @Override
    public void onRefresh(){

        //下拉
        new GetOrgnizeSpaceListAsyncTask().execute("0");
    }

    /**
     * Pull-to-load is disabled in onCreateView, so this callback does nothing.
     */
    @Override
    public void onLoadMore(){

        //上拉
    }

    /**
     * 载入圈子图片
     * @param circleList
     */
    private void loadPhoto(List<CircleBean> circleList){
        // Builds one PhotoBean per circle, keyed by the circle's remote ID as text (remote ID 15
        // gives key "15") with photo type 2, and hands the whole batch to a single
        // ZKDownLoadPhotoTask. A null or empty list starts no task.
        if(circleList != null){
            int size = circleList.size();
            List<PhotoBean> photoList = new ArrayList<PhotoBean>();

            for(int i =0;i< size;i++){
                CircleBean circle = circleList.get(i);
                PhotoBean bean =new PhotoBean();
                bean.setKey(""+circle.getRemoteId());
                bean.setPhotoType(2);
                bean.setPhotoId(circle.getPhotoId());

                photoList.add(bean);
            }
            if(photoList.size() > 0){
                ZKDownLoadPhotoTask downLoadPhotoTask =new ZKDownLoadPhotoTask();
                downLoadPhotoTask.setPhotoType(2);
                downLoadPhotoTask.execute(photoList);
            }
        }
    }
    /**
     * Fetches the circle list in the background while a waiting dialog shows. The single string
     * parameter selects how the result is merged: "0" or "2" replaces mData4Show, and "1" appends.
     * As AsyncTask requires, each instance is executed once.
     */
    private class GetOrgnizeSpaceListAsyncTask  extends AsyncTask<String, String, String> {
        WaitingDialog dlg=null;
        private CircleApi circleApi;
        int refreshType =0;

        public GetOrgnizeSpaceListAsyncTask() {
            super();
            circleApi =new CircleApi();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            dlg=new WaitingDialog(getActivity(), "正在加载");
            dlg.showDlg();
        }

        @Override
        protected String doInBackground(String... params) {
            // Integer.valueOf throws NumberFormatException for a non-numeric parameter; every
            // caller here passes "0".
            refreshType = Integer.valueOf(params[0]);
            // Returns the CircleApi status string; the parsed circles are read through
            // getCircleList only when it equals "success". This fragment requests with argument 0,
            // the project fragment with 1.
            return circleApi.getCircles(0);
        }

        protected void onPostExecute(String result) {
            // The dialog and the refresh animation are closed before any early return, so neither
            // stays on screen.
            dlg.closeDlg();
            onLoad();
            // mData4Show is null only after onDestroy, so results arriving after teardown are
            // dropped here.
            if(mData4Show == null){
                return;
            }
            // Any status other than "success" leaves mData4Show unchanged and is passed, with the
            // response code, to TabMainActivity.mInstance.handleResultInfo.
            if(result.equals("success")){
                List<CircleBean> circleList = circleApi.getCircleList();

                // Cases 0 and 2 clear and refill the list, then rebuild the adapter. Case 1
                // compares the last fetched circle with the last shown one and skips the append
                // when their remote IDs match, so a repeated page is not added twice.
                switch(refreshType){
                    case 0:
                    case 2:
                        if(mData4Show.size()>0){
                            mData4Show.clear();
                        }
                        if(circleList.size() > 0){
                            for(int i =0;i< circleList.size();i++){
                                mData4Show.add(circleList.get(i));
                            }
                        }
                        refreshListView();
                        loadPhoto(mData4Show);
                        break;
                    case 1:
                        if(circleList.size() > 0){
                            CircleBean boxNew = circleList.get(circleList.size()-1);
                            CircleBean boxOld = mData4Show.get(mData4Show.size()-1);
                            if(boxNew!= null && boxOld != null){
                                if(boxNew.getRemoteId() == boxOld.getRemoteId()){
                                    break;
                                }
                            }
                            for(int i =0;i< circleList.size();i++){
                                mData4Show.add(circleList.get(i));
                            }
                            refreshListView();
                            loadPhoto(mData4Show);
                        }
                        break;
                }
            }
            else {
                //获取不到信息
                TabMainActivity.mInstance.handleResultInfo(mContext, result, circleApi.getResponseCode());
            }
            super.onPostExecute(result);
        }
    }
    /**
     * Builds a new adapter over the shared list on each call rather than notifying the old one. It
     * uses mOrgnizeSpaceItemLv, so it only works once onCreateView has run.
     */
    private void refreshListView() {
        mMainOrgnizeSpaceAdapter = new MainSpaceAdapter(mContext,mData4Show,false);
        mOrgnizeSpaceItemLv.setAdapter(mMainOrgnizeSpaceAdapter);
    }
    /**
     * The first call for a view starts a fetch and registers the photo receiver once on mContext.
     * Later calls refetch only when online and nothing is shown, then rebuild the adapter from the
     * current rows, which may stay empty until that fetch finishes.
     */
    public void resetView() {
        if (!mHaveLoaded) {

            new GetOrgnizeSpaceListAsyncTask().execute("0");

            mHaveLoaded = true;
            //注册广播
            if (mPhotoRefreshRecevier == null) {
                IntentFilter filter = new IntentFilter("PHOTO_REFURBISH_VIEW");
                mPhotoRefreshRecevier = new PhotoRefreshRecevier();
                mContext.registerReceiver(mPhotoRefreshRecevier, filter);
            }
        } else {
            if(ListenNetState.haveInternet()){
                if(mData4Show == null || mData4Show.size()==0){
                    new GetOrgnizeSpaceListAsyncTask().execute("0");
                }
            }
            refreshListView();
        }
    }
    /**
     * Redraws the current rows whenever a "PHOTO_REFURBISH_VIEW" broadcast arrives; before the
     * first adapter exists it does nothing.
     */
    public class PhotoRefreshRecevier extends BroadcastReceiver {
        public PhotoRefreshRecevier() {

        }
        @Override
        public void onReceive(Context context, Intent intent) {
            if (mMainOrgnizeSpaceAdapter != null) {
                mMainOrgnizeSpaceAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Clears and nulls the shared list so a pending task drops its result, then unregisters the
     * receiver from mContext. Any exception from unregistering is printed and ignored.
     */
    public void onDestroy() {
        if (mData4Show != null) {
            mData4Show.clear();
            mData4Show = null;
        }
        if (mPhotoRefreshRecevier != null) {
            try {
                mContext.unregisterReceiver(mPhotoRefreshRecevier);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        System.gc();
        super.onDestroy();
    }
}
