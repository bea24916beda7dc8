/*
 * Runs one sync through SyncApi and records the outcome in SyncApi's static fields, guarded by the
 * static IS_SYNCING flag. onPreExecute resets the stored error code to 200, doInBackground skips
 * the sync if the flag is set and otherwise runs it, and onPostExecute stores the result and
 * broadcasts SYNC_ACTION.
 */
package com.lanvolia.android.zhiku.threads;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import com.lanvolia.android.zhiku.AppContextData;
import com.lanvolia.android.zhiku.api.SyncApi;

/**
 * 同步任务
 */
public class SyncTask extends AsyncTask<Object, String, String> {
	public static String SYNC_ACTION = "SYNC_ACTION";
	private Context mContext = null;
	private AppContextData mAppContextData = null;
	private SyncApi mSyncApi = null;
	@Override
    protected void onPreExecute() {
		mAppContextData = AppContextData.getInstance();
		mContext = mAppContextData.getContext();
		mSyncApi = new SyncApi(); 
		SyncApi.SYNC_ERROR_CODE_RESULT = 200;
		super.onPreExecute();
        
    }
	
    @Override
	protected void onProgressUpdate(String... values) {
		super.onProgressUpdate(values);
	}

	@Override
	protected String doInBackground(Object... params) {
		String syncResult = "";
		// A task started while another sync is running returns a fixed busy message and leaves the
		// flag and error code untouched.
		if(SyncApi.IS_SYNCING){
			syncResult = "同步正在进行";
		}else{
			SyncApi.IS_SYNCING = true;
			syncResult=mSyncApi.sync();
			SyncApi.IS_SYNCING = false;
			SyncApi.SYNC_ERROR_CODE_RESULT = mSyncApi.getResponseCode();
			SyncApi.SYNC_ERROR_RESULT = syncResult;
		}
		return syncResult;
	}

	@Override
	protected void onPostExecute(String result) {
		SyncApi.SYNC_ERROR_RESULT = result;
		// After a skipped run the flag is normally still set by the running task, so only the task
		// that did the sync sends the broadcast.
		if(!SyncApi.IS_SYNCING){
			//发送同步完成广播
	        Intent intent = new Intent(SYNC_ACTION);
	        mContext.sendBroadcast(intent);
		}
		super.onPostExecute(result);
	}

}
