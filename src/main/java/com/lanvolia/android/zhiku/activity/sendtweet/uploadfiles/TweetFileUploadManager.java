/*
 * Runs a list of upload tasks one after another and counts how many finished. statrUpload stops at
 * the first task that does not finish, or once setUploadStatuesStop has set the stop state, which
 * also gives the task in progress status 2.
 */
package com.lanvolia.android.zhiku.activity.sendtweet.uploadfiles;

import com.lanvolia.android.zhiku.utils.CommonUtils;

import java.util.ArrayList;
import java.util.List;

public class TweetFileUploadManager {
	/**
	 * Starts at 1 and is decremented after the loop: with three tasks where two finish it goes 1,
	 * 2, 3 and ends at 2.
	 */
	private int mCompleteIndex = 1;// 完成的上传文件个数，如果全部完成则和mUploadTasks的size一样
	private volatile int mUploadStatues = 0;
	/**
	 * Task being processed, read by setUploadStatuesStop; volatile so a stop call from another
	 * thread sees it.
	 */
	private volatile TweetUploadTask mUploadTask = null;
	private boolean hasStopNext = false;
	List<TweetUploadTask> mUploadTasks = new ArrayList<TweetUploadTask>();
	public TweetFileUploadManager( List<TweetUploadTask> uploadTasks){
		mUploadTasks = uploadTasks;
	}
	public String statrUpload() {
		hasStopNext = false;
		mCompleteIndex = 1;
		String statusMsg = null;
		for (TweetUploadTask uploadTask : mUploadTasks) {
			mUploadTask = uploadTask;
			if(mUploadStatues == 2){
				mUploadTask = null;
				break;
			}
			uploadTask.setTaskStatus(mUploadStatues);
			CommonUtils.log("i", "tweet", "mUploadTasks-size====" + mUploadTasks.size());
			statusMsg = uploadTask.process();
			CommonUtils.log("i", "tweet", "isTaskFinish===" + uploadTask.isTaskFinish());
			if(uploadTask.isTaskFinish()){
				mCompleteIndex++;
			}else{
				mUploadTask = null;
				break;
			}
			mUploadTask = null;
		}
		
		mCompleteIndex--;
		// Reset so a later statrUpload starts unstopped; hasStopNext stays set until that call.
		mUploadStatues = 0;
		return statusMsg;
	}
	public int getCompleteIndex(){
		return mCompleteIndex;
	}
	public int getUploadTasksSize(){
		return mUploadTasks.size();
	}
	public void setUploadStatuesStop(){
		TweetUploadTask task = mUploadTask;
		if(task!=null){
			task.setTaskStatus(2);
		}
		mUploadStatues = 2;
		hasStopNext = true;
	}
	
	public boolean hasStopNext(){
		return hasStopNext;
	}

}
