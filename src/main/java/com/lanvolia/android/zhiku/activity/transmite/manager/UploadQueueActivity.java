/*
 * Fragment that lists the app's upload tasks and keeps the list current. mAllUploadTask is filled
 * from TaskManager.getUploadList() and handed to UploadAndDownloadQueueAdapter, which keeps that
 * same list object. A background AsyncTask wakes every second and triggers onProgressUpdate on the
 * UI thread, which refills the list, notifies the adapter and switches between the list and an
 * empty-state message. A long press on a row offers re-upload or delete, each behind a
 * confirmation dialog that calls TaskManager.
 */
package com.lanvolia.android.zhiku.activity.transmite.manager;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanvolia.android.zhiku.AppContextData;
import com.lanvolia.android.zhiku.R;
import com.lanvolia.android.zhiku.dialog.HyWarningDialog;
import com.lanvolia.android.zhiku.transmitter.BaseTask;
import com.lanvolia.android.zhiku.transmitter.TaskManager;
import com.lanvolia.android.zhiku.transmitter.UploadTask;

import java.util.ArrayList;
import java.util.List;

/**
 * 上传队列
 */
public class UploadQueueActivity extends Fragment {

	// 上传列表
	private List<BaseTask> mAllUploadTask = new ArrayList<BaseTask>();
	
	// 上传、下载适配器
	UploadAndDownloadQueueAdapter mAdapter;

	private ListView mUpAndDownListView; // 上传下载列表ListView

	private Context mContext;
	private TaskManager mTaskManager;

    private RelativeLayout  mEmptyContentLL; // 显示为空时的布局
    private TextView        mEmptyContentTv; // 显示为空时的描述

    /**
     * Loop flag for RateUpdateAsyncTask. It is read on the background thread and cleared only by
     * onDestroy.
     */
    private boolean         mIsRunning = true;

    private RateUpdateAsyncTask mRateUpdateTask = null;

    /**
     * 初始化布局；
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout mMainView = (LinearLayout) inflater.inflate(R.layout.act_upload_queue, container, false);

        mEmptyContentLL = (RelativeLayout) mMainView.findViewById(R.id.act_fragment_content_ll);
        mEmptyContentTv = (TextView)       mMainView.findViewById(R.id.act_fragment_content_tv);
        // Needs a non-null container; this context is later used for the adapter and for the
        // dialogs.
        mContext = container.getContext();
        mUpAndDownListView = (ListView) mMainView.findViewById(R.id.act_up_and_down_queue_lv);
        Log.i("mUpAndDownListView", "UploadQueueActivity is start!");
        if (mUpAndDownListView != null)
        	Log.i("mUpAndDownListView", "mUpAndDownListView is not null!");
        else
        	Log.i("mUpAndDownListView", "mUpAndDownListView is null!");
        // Must come after the ListView lookup, because it sets the adapter on it. It must also
        // come before the update task starts, because onProgressUpdate uses mTaskManager and
        // mAdapter.
        initData();
        // 每秒刷新一次列表
        // The task loops until onDestroy clears mIsRunning. It then stops within about one second.
        // It starts once per fragment: a recreated view is served by the running task.
        if (mRateUpdateTask == null) {
            mRateUpdateTask = new RateUpdateAsyncTask();
            // The endless loop runs on the thread pool rather than the default serial executor, so
            // it does not hold up other AsyncTasks queued in the app.
            mRateUpdateTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }


        mUpAndDownListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            // Holds the task from the most recent long press so the nested dialog listeners can
            // use it later; each new long press overwrites it.
            BaseTask task = null;
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				// The id is the row's action button, whose tag getView set to the row's task.
				// Button extends TextView, so the cast holds.
				TextView nameTv = (TextView) view.findViewById(R.id.act_upload_and_download_queue_list_delete);
				task = (BaseTask) nameTv.getTag();
				new AlertDialog.Builder(mContext).setTitle("请选择")
						.setItems(new String[] { "重新上传", "删除任务" }, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
                                // Index 0 is the first menu item, re-upload; any other index means
                                // delete.
                                if (which == 0) {
                                    final HyWarningDialog warningDialog = new HyWarningDialog(mContext, false);
                                    warningDialog.setTitle("重新上传");
                                    warningDialog.setMessage("确定要重新上传文件？");
                                    warningDialog.setCancelBtnText("取消");
                                    warningDialog.setSureBtnText("确定");
                                    warningDialog.show();
                                    warningDialog.setSureClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            // The restart runs only after the user confirms;
                                            // cancelling just closes the dialog.
                                            mTaskManager.restartUploadTask((UploadTask) task);
                                            warningDialog.dismiss();
                                        }
                                    });
                                    warningDialog.setCancelClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            warningDialog.dismiss();
                                        }
                                    });
                                } else {
                                    final HyWarningDialog warningDialog = new HyWarningDialog(mContext, false);
                                    warningDialog.setTitle("删除任务");
                                    // The file's display name goes into the message so the user
                                    // can see which task will be removed.
                                    warningDialog.setMessage("删除任务" + task.getFileBean().getDisplayName() + "？");
                                    warningDialog.setCancelBtnText("取消");
                                    warningDialog.setSureBtnText("删除");
                                    warningDialog.show();
                                    warningDialog.setSureClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            mTaskManager.deleteUploadTask((UploadTask) task);
                                            warningDialog.dismiss();
                                        }
                                    });
                                    warningDialog.setCancelClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            warningDialog.dismiss();
                                        }
                                    });
                                }
							}
						}).show();
				// Returning false tells the ListView the long press was not consumed.
				return false;
			}
		});

        return mMainView;
    }


	private void initData() {
		mTaskManager = AppContextData.getInstance().getTaskManagerInstance();
		// Fills the list once so rows appear before the first one-second tick.
		mAllUploadTask.addAll(mTaskManager.getUploadList());
		// The adapter wraps this exact list instance, so the clear and addAll in onProgressUpdate
		// change what it shows.
		mAdapter = new UploadAndDownloadQueueAdapter(mContext, mAllUploadTask);
		mUpAndDownListView.setAdapter(mAdapter);
	}

	@Override
	public void onDestroy() {
	    mIsRunning = false;
		super.onDestroy();
	}

	private class RateUpdateAsyncTask extends AsyncTask<Object, Object, Object> {
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Object doInBackground(Object... params) {
			while (mIsRunning) {
				// Each call queues one onProgressUpdate on the UI thread; the null argument is
				// never read there.
				publishProgress(null);
				try {
					// An interrupt is only logged; the loop continues for as long as mIsRunning
					// stays true.
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			return null;
		}

		@Override
		protected void onProgressUpdate(Object... values) {
			// Runs on the UI thread, so the shared list is emptied, refilled and reported to the
			// adapter in one step. Rebuilding from the manager picks up added or removed tasks as
			// well as new progress and speed.
			mAllUploadTask.clear();
			mAllUploadTask.addAll(mTaskManager.getUploadList());
			mAdapter.notifyDataSetChanged();
			super.onProgressUpdate(values);

            // When the manager reports no uploads, the empty-state layout and its message replace
            // the list.
            if (mAllUploadTask.size() > 0) {
                mEmptyContentLL.setVisibility(View.GONE);
            } else {
                mEmptyContentLL.setVisibility(View.VISIBLE);
                mEmptyContentTv.setText("需要上传的文件目前都已经上传成功");
            }
		}

		@Override
		protected void onPostExecute(Object result) {
			super.onPostExecute(result);
		}

	}

}
