/*
 * Shows the download queue as a list backed by the shared TaskManager, and lets a long press on a
 * row restart or delete that task after a confirmation dialog. A background AsyncTask wakes about
 * once a second and publishes progress. Each update runs on the UI thread: it refills the
 * fragment's own copy of the download list, notifies the adapter and toggles the empty-state
 * panel. Polling lasts while mIsRunning is true; onDestroy clears it, so the loop ends at its next
 * check. The poller uses mAdapter and mTaskManager, which initData sets up before the poller is
 * started.
 */
package com.lanvolia.android.zhiku.activity.transmite.manager;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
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
import com.lanvolia.android.zhiku.transmitter.DownloadTask;
import com.lanvolia.android.zhiku.transmitter.TaskManager;

import java.util.ArrayList;
import java.util.List;

// 下载队列选项卡
public class DownloadQueueActivity extends Fragment {
	
	private TextView mEmptyContentTv;

	private RelativeLayout mEmptyContentLL;

	UploadAndDownloadQueueAdapter mAdapter;

	private ListView mUpAndDownListView;

	private TaskManager mTaskManager;

	private Context mContext;

	/**
	 * The adapter is built over this same list object, so updates refill it in place with clear
	 * then addAll; assigning a new list would leave the adapter showing the old rows.
	 */
	private List<BaseTask> mAllDownloadTask = new ArrayList<BaseTask>();

	/**
	 * Loop condition of the polling task; only onDestroy sets it to false.
	 */
	private boolean mIsRunning = true;

	private RateUpdateAsyncTask mRateUpdateTask = null;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		LinearLayout mContent = (LinearLayout) inflater.inflate(
				R.layout.act_upload_queue, container, false);
		
		mEmptyContentLL = (RelativeLayout) mContent
				.findViewById(R.id.act_fragment_content_ll);
		mEmptyContentTv = (TextView) mContent
				.findViewById(R.id.act_fragment_content_tv);
		
		// Kept for the adapter and for the long-press dialogs, which are built later from this
		// context.
		mContext = container.getContext();
		mUpAndDownListView = (ListView) mContent.findViewById(R.id.act_up_and_down_queue_lv);
        
		// Must run after the ListView is found, because initData attaches the adapter to it. The
		// polling task starts afterwards, so mAdapter already exists on its first update. It starts
		// once per fragment: a recreated view is served by the running task, which reads the fields.
		initData();
		if (mRateUpdateTask == null) {
			mRateUpdateTask = new RateUpdateAsyncTask();
			mRateUpdateTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
		mUpAndDownListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

					// Stored on the listener rather than as a local, so the dialog click handlers
					// that run later act on the task from the most recent long press.
					BaseTask task = null;

					@Override
					public boolean onItemLongClick(AdapterView<?> parent,
							View view, int position, long id) {
						TextView nameTv = (TextView) view
								.findViewById(R.id.act_upload_and_download_queue_list_file_name);
						// The task comes from the tag on the row's file-name TextView, not from
						// the list by position.
						task = (BaseTask) nameTv.getTag();
						new AlertDialog.Builder(mContext)
								.setTitle("请选择")
								.setItems(
										new String[] { "重新下载", "删除任务" },
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(
													DialogInterface dialog,
													int which) {
												// which is the index into the two-item array: 0 is
												// restart, 1 is delete.
												if (which == 0) {
													final HyWarningDialog warningDialog = new HyWarningDialog(
															mContext, false);
													warningDialog
															.setTitle("重新下载");
													warningDialog
															.setMessage("重新下载将删除已下载的文件");
													warningDialog
															.setCancelBtnText("取消");
													warningDialog
															.setSureBtnText("确定");
													warningDialog.show();
													warningDialog
															.setSureClickListener(new View.OnClickListener() {
																@Override
																public void onClick(
																		View v) {
																	// The cast holds for rows filled from
																	// getDownloadList; the handler runs only when the
																	// user confirms in the warning dialog.
																	mTaskManager
																			.restartDownloadTask((DownloadTask) task);
																	warningDialog
																			.dismiss();
																}
															});
													warningDialog
															.setCancelClickListener(new View.OnClickListener() {
																@Override
																public void onClick(
																		View v) {
																	warningDialog
																			.dismiss();
																}
															});
												} else {
													final HyWarningDialog warningDialog = new HyWarningDialog(
															mContext, false);
													warningDialog
															.setTitle("删除任务");
													warningDialog
															.setMessage("删除任务"
																	+ task.getFileBean()
																			.getDisplayName()
																	+ "？");
													warningDialog
															.setCancelBtnText("取消");
													warningDialog
															.setSureBtnText("确定");
													warningDialog.show();
													warningDialog
															.setSureClickListener(new View.OnClickListener() {
																@Override
																public void onClick(
																		View v) {
																	mTaskManager
																			.deleteDownloadTask((DownloadTask) task);
																	warningDialog
																			.dismiss();
																}
															});
													warningDialog
															.setCancelClickListener(new View.OnClickListener() {
																@Override
																public void onClick(
																		View v) {
																	warningDialog
																			.dismiss();
																}
															});
												}
											}
										}).show();
						// Returning false reports the long press as not consumed.
						return false;
					}
				});
		
		return mContent;
	}

	private void initView() {
	}

	private void initData() {
		mTaskManager = AppContextData.getInstance().getTaskManagerInstance();
		mAllDownloadTask.addAll(mTaskManager.getDownloadList());
		mAdapter = new UploadAndDownloadQueueAdapter(mContext, mAllDownloadTask);
		mUpAndDownListView.setAdapter(mAdapter);
		// With no item click listener, rows react only to long presses.
		mUpAndDownListView.setOnItemClickListener(null);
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
				// No values are passed; onProgressUpdate ignores them and reads the manager again
				// instead.
				publishProgress(null);
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}

			return null;
		}

		@Override
		protected void onProgressUpdate(Object... values) {
			// Runs on the UI thread, so the list and the adapter are not changed while the list
			// view is drawing.
			mAllDownloadTask.clear();
			mAllDownloadTask.addAll(mTaskManager.getDownloadList());
			mAdapter.notifyDataSetChanged();
			super.onProgressUpdate(values);
			// For example, with 3 tasks the empty panel is hidden; with 0 it is shown with the
			// all-downloaded message.
			if(mAllDownloadTask.size() > 0){
				mEmptyContentLL.setVisibility(View.GONE);
			}else{
				mEmptyContentLL.setVisibility(View.VISIBLE);
				mEmptyContentTv.setText("需要下载的文件目前都已经下载成功");
			}
		}

		@Override
		protected void onPostExecute(Object result) {
			super.onPostExecute(result);
		}
	}
}
