/*
 * Queues tweets for publishing and reports each outcome through the tweet's status and failure
 * cause plus a broadcast. A tweet with nothing to upload is sent on its own TweetPublis thread. A
 * tweet with uploads joins mRuningAccTweets, which one TweetAccPublish thread drains one tweet at
 * a time: it builds or resets the upload tasks, runs them through TweetFileUploadManager, writes
 * the returned file ids into the tweet and calls sendTweet. Both lists are guarded by the
 * addRuningTweets lock. mRunningAccTweet and mTweetFileUploadManager are shared with
 * setFirstPublish so it can interrupt the tweet in progress.
 */
package com.lanvolia.android.zhiku.activity.sendtweet;

import android.content.Intent;
import android.os.Bundle;

import com.lanvolia.android.zhiku.AppContextData;
import com.lanvolia.android.zhiku.ConstData;
import com.lanvolia.android.zhiku.activity.flowapp.TempSendObj;
import com.lanvolia.android.zhiku.activity.index.TabMainInfoActivity;
import com.lanvolia.android.zhiku.activity.sendtweet.uploadfiles.TweetFileUploadManager;
import com.lanvolia.android.zhiku.activity.sendtweet.uploadfiles.TweetUploadTask;
import com.lanvolia.android.zhiku.api.FileApi;
import com.lanvolia.android.zhiku.api.FormApi;
import com.lanvolia.android.zhiku.api.TweetApi;
import com.lanvolia.android.zhiku.json.FormJson;
import com.lanvolia.android.zhiku.model.FileBean;
import com.lanvolia.android.zhiku.model.TweetBean;
import com.lanvolia.android.zhiku.service.GetMessageInfoTask;
import com.lanvolia.android.zhiku.service.ListenNetState;
import com.lanvolia.android.zhiku.utils.CommonUtils;
import com.lanvolia.android.zhiku.utils.MD5Util;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

public class TweetPublishManager {

	/**
	 * Tweet the worker thread is handling now. It is reset to null at the end of each pass, so it
	 * is null between tweets.
	 */
	private TweetBean mRunningAccTweet = null;
	private TweetFileUploadManager mTweetFileUploadManager = null;//上传管理器 
	/**
	 * Every tweet queued through the non-restart path. Entries are removed on success or cancel,
	 * and failed tweets stay here for the lookups below.
	 */
	LinkedList<TweetBean> mAddTweets = new LinkedList<TweetBean>();
	//    带附件的待发布动态，由 TweetAccPublish 依次上传并发布
	LinkedList<TweetBean> mRuningAccTweets = new LinkedList<TweetBean>();
	private boolean mRunning = true;
	/**
	 * Lock object for both mAddTweets and mRuningAccTweets.
	 */
	private Object addRuningTweets = new Object();

	private TweetAccPublish mTweetAccPublish = null;
	/**
	 * Maps "file_" plus a file's tempId (e.g. tempId 5 gives "file_5") to its bean, so ids from
	 * finished uploads can be written back.
	 */
	HashMap<String, FileBean> fileHm = new HashMap<String, FileBean>();

	/**
	 * Status 0 marks the tweet ready and 1 marks it failed. The offline case still goes on to
	 * queue or start the publish below.
	 */
	public void addTweet(TweetBean tweetBean, boolean restart) {
		if (ListenNetState.haveInternet()){
			tweetBean.setStatus(0);
		} else {
			tweetBean.setStatus(1);
			tweetBean.setFaileCause("网络连接失败，请检查网络设置");
			Intent intent1 = new Intent(TabMainInfoActivity.TWEET_FAILURE);
			AppContextData.getInstance().getContext().sendBroadcast(intent1);
		}
		// Restart sends straight away on a new thread and does not add the tweet to either list.
		if (restart) {
			new TweetPublis(tweetBean).start();
		} else {

			synchronized (addRuningTweets) {
				mAddTweets.add(tweetBean);
			}
			int fileSize = tweetBean.getAllUploadCount();
			if (fileSize > 0) {
				synchronized (addRuningTweets) {
					if (!mRuningAccTweets.contains(tweetBean)) {
						mRuningAccTweets.add(tweetBean);
					}
				}
				// The worker is created only once; later tweets with uploads are picked up by its
				// running loop.
				if (mTweetAccPublish == null) {
					mTweetAccPublish = new TweetAccPublish();
					mTweetAccPublish.start();
				}
			}else{
				TweetPublis tp = new TweetPublis(tweetBean);
				tp.start();
			}
		}
	}


	//依次上传附件并发布动态的线程
	class TweetAccPublish extends Thread {
		public void run() {
			while (mRunning) {

				if (mRuningAccTweets.size() > 0) {
					synchronized (addRuningTweets) {
						// Picks the first tweet with status 0. Failed (1) or cancelled (2) tweets
						// stay in the list but are skipped until their status returns to 0;
						// setFirstPublish moves its tweet to the head so it is found first.
						for (TweetBean tweetBean : mRuningAccTweets) {
							if (tweetBean.getStatus() == 0) {
								mRunningAccTweet = tweetBean;
								break;
							}
						}
					}
					// Nothing ready, so it waits one second and scans again.
					if (mRunningAccTweet == null) {
						try {
							Thread.sleep(1000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}

						continue;
					}

					String result = null;

					boolean b = new CommonUtils().sdCardExist();

					// A non-null result blocks building new tasks and starting the upload, so the
					// tweet ends in the failure branch below.
					if (!b) {
						result = "没有发现sdCard";
					}

					mRunningAccTweet.setRunning(true);
					//生成upload
					List<TweetUploadTask> uploadTasks = mRunningAccTweet.getUploadTasks();
					// Existing tasks mean a retry. Each file is matched with the task at the same
					// index.
					if (uploadTasks != null  && uploadTasks.size() != 0) {//已存在上传任务
						//                      重置需要重新上传的任务,记录文件的修改日期
						List<FileBean> files = mRunningAccTweet.getUploadFiles();
						int size = files.size();
						String circleId = mRunningAccTweet.getCircleId();
						String parentId = mRunningAccTweet.getUploadParentFolderId();

						for (int i = 0; i < size; i++) {
							FileBean fileBean = files.get(i);
							File file = new File(fileBean.getLocalPath());

							// A missing file sets the failure text and stops checking the
							// remaining files.
							if (!file.exists()) {
								result = "文件已经不存在";
								mRunningAccTweet.setRunning(false);
								break;
							}

							long lastModified = file.lastModified();

							String remote = fileBean.getRemoteId();

							// && binds tighter than ||, so a task is reset if it is unfinished and
							// the file changed since it was recorded, or if the file has no remote
							// id.
							if (!uploadTasks.get(i).isTaskFinish() && fileBean.getLastModified() != lastModified || remote == null || remote.equals("")) {
								// 将remoteId设置 成-1
								fileBean.setLastModified(lastModified);
                                TweetUploadTask tut = uploadTasks.get(i);
								String fid = tut.getFileId();
								// Deletes the server file left by the earlier partial upload
								// before starting over.
								if (fid != null && !fid.equals("")) {
									FileApi fileApi = new FileApi();
									fileApi.deleteFile(fid);
								}
								remote = "-1";
                                fileBean.setRemoteId(remote);

								int type = mRunningAccTweet.getUploadType();

								// md5 stays empty if hashing fails, and the URL is still built.
								String md5 = "";
								try {
									md5 = MD5Util.md5File(fileBean.getLocalPath());
								}catch (OutOfMemoryError outOfMemoryError) {
									outOfMemoryError.printStackTrace();
								} catch (IOException e1) {
									e1.printStackTrace();
								}

								// Same URL format as getTweetUploadTask, rebuilt with the current
								// size and md5.
								String url = ConstData.GENERAL_URL + AppContextData.getInstance().getUserBeanInstance().getRemoteId() 
										+ "/fcommon/-1/get_super_file_blocks?file_name="+URLEncoder.encode(fileBean.getDisplayName())+"&file_size="
										+ file.length() + "&type=" + type + "&circle_id=" + circleId +"&folder_id="+ parentId+"&file_md5="+md5;
								CommonUtils.log("i", "uploadFile=", url);
								tut.setTaskUrl(url);

								tut.initTask();
								tut.setTaskStatus(0);
								// Re-registers the bean so the id write-back below finds it.
								fileHm.put("file_"+fileBean.getTempId(), fileBean);
							}
						}
					} else if (result == null) {
						// First attempt: build one task per file.
						result = getTweetUploadTasks(mRunningAccTweet);
					}

					if (result == null) {
						uploadTasks = mRunningAccTweet.getUploadTasks();
						mTweetFileUploadManager = new TweetFileUploadManager(uploadTasks);
						// Runs the upload on this thread. The returned value becomes the failure
						// cause if the upload does not complete.
						result = mTweetFileUploadManager.statrUpload();
						CommonUtils.log("i","tweet",(mTweetFileUploadManager.getCompleteIndex()+1)+"=="+mTweetFileUploadManager.getUploadTasksSize());
					}
					// When all tasks are done, each file id not already listed is appended with a
					// leading comma, e.g. ids 7 and 9 add ",7,9", and the tweet is sent. Every task's tempId must have
					// an entry in fileHm here.
					if (mTweetFileUploadManager != null && mTweetFileUploadManager.getCompleteIndex() == mTweetFileUploadManager.getUploadTasksSize()) {
						StringBuffer ids = new StringBuffer();
						// The trailing comma lets the contains check match the last id. E.g. an
						// earlier ",7" becomes ",7,", which contains ",7,", so 7 is not appended
						// again on a retry.
						String existingIds = mRunningAccTweet.getFileIds() + ",";

						for (TweetUploadTask task : uploadTasks) {
							FileBean fileBean =fileHm.get("file_"+task.getTempId());
							if (!existingIds.contains("," + task.getFileId() + ",")) {
								ids.append("," + task.getFileId());
							}
							// Stores the server file id on the bean.
							fileBean.setRemoteId(task.getFileId());
						}


						mRunningAccTweet.setFileIds(mRunningAccTweet.getFileIds()+ids);
						sendTweet(mRunningAccTweet);
					} else if (mTweetFileUploadManager == null || !mTweetFileUploadManager.hasStopNext()){
						if (mRunningAccTweet.getStatus() != 2) { //正在进行的动态，做了取消动作，不广播 发布失败的Intent
							Intent intent = new Intent(TabMainInfoActivity.TWEET_FAILURE);
							AppContextData.getInstance().getContext().sendBroadcast(intent);
						}
						// Set after the check above, so a cancelled tweet (status 2) also ends as
						// 1 here.
						mRunningAccTweet.setStatus(1);
						if (result != null) {
							if (result != null &&result.equals("帐号不存在或密码错误")){
								mRunningAccTweet.setFaileCause("帐号被冻结，发布失败");
							}else{
								mRunningAccTweet.setFaileCause(result);
							}
						}
					}

					// Cleared every pass, so the next pass re-selects from the head of the list.
					mRunningAccTweet.setRunning(false);
					mRunningAccTweet = null;
					mTweetFileUploadManager = null;

				} else {

					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}

			super.run();
		}

		/**
		 * Builds a task for each file in order, records its modification time and registers it in
		 * fileHm. It returns the error text at the first missing file. Tasks added for earlier
		 * files remain, so the next attempt takes the existing-task branch. A null file list adds
		 * nothing and returns null.
		 */
		private String getTweetUploadTasks(TweetBean tweetBean) {
			List<FileBean> files = tweetBean.getUploadFiles();
			String circleId = tweetBean.getCircleId();

			if (files != null) {
				for (FileBean fileBean : files) {
					fileHm.put("file_"+fileBean.getTempId(), fileBean);
					File file = new File(fileBean.getLocalPath());
					if (file.exists()) {

						TweetUploadTask tweetUploadTask = getTweetUploadTask("-1", fileBean.getDisplayName(), tweetBean.getUploadParentFolderId(), tweetBean.getUploadType(), circleId,
								fileBean.getLocalPath(),fileBean.getTempId());

						tweetBean.getUploadTasks().add(tweetUploadTask);
						long lastModified = file.lastModified();
						fileBean.setLastModified(lastModified);
					} else {
						String result = "要发布的文件不存在";
						return result;
					}
				}
			}

			return null;

		}
	}

	//	生成上传任务及其请求url
	public TweetUploadTask getTweetUploadTask(String remoteId, String fileName, String parentId, int type, String cirlceId, String localPath,String tempId) {
		// A blank or null remote id becomes "-1".
		if (remoteId == null || "".equals(remoteId.trim())) {
			remoteId = "-1";
		}

		String md5 = "";
		try {
			md5 = MD5Util.md5File(localPath);
		}catch (OutOfMemoryError outOfMemoryError) {
			outOfMemoryError.printStackTrace();
		} catch (IOException e1) {
			e1.printStackTrace();
		}

		File file = new File(localPath);
		// The name goes through URLEncoder with the platform default encoding, e.g. "a b.txt"
		// gives "a+b.txt".
		String url = ConstData.GENERAL_URL + AppContextData.getInstance().getUserBeanInstance().getRemoteId() 
				+ "/fcommon/-1/get_super_file_blocks?file_name="+URLEncoder.encode(fileName)+"&file_size="
				+ file.length() + "&type=" + type + "&circle_id=" + cirlceId +"&folder_id="+ parentId+"&file_md5="+md5;

		CommonUtils.log("i", "uploadFile=", url);

		TweetUploadTask tut = new TweetUploadTask(file.length(), remoteId, fileName, url, localPath,tempId);

		return tut;
	}


	class TweetPublis extends Thread {
		private TweetBean tweetBean = null;

		/**
		 * Marks the tweet running before the thread starts, so cancelPublish sees it as running at
		 * once. The flag is cleared after sendTweet returns.
		 */
		public TweetPublis(TweetBean tweetBean) {
			tweetBean.setRunning(true);
			this.tweetBean = tweetBean;
		}

		public void run() {

			sendTweet(tweetBean);

			super.run();
			tweetBean.setRunning(false);
		}
	}

	/**
	 * Tweet type 2 submits a form through FormApi; every other type posts through TweetApi.
	 * Success removes the tweet from both lists. Failure leaves it queued with a status and cause
	 * and broadcasts TWEET_FAILURE.
	 */
	private void sendTweet(TweetBean tweetBean) {
		if (tweetBean.getTweetType() == 2) {  //处理表单
			TempSendObj tempSendObj = (TempSendObj) tweetBean.getObj();
			int type = tempSendObj.getType();

			FormApi formApi = new FormApi();
			String formId = tempSendObj.getFormId();
			FormJson formJson = new FormJson();
			String result1 = null;
			// Send type 0 builds the full node JSON; any other send type builds the handle JSON
			// from the record bean.
			if(tempSendObj.getSendType() == 0){
				String allNodeJson = formJson.formUpdateJson(type, tempSendObj.getFlowAppId(), tempSendObj.getmStep(), 
						tempSendObj.getBaseInfoList(),
						tempSendObj.getDynamicNodeList(),
						tempSendObj.getFixedNodeList(), 
						tempSendObj.getAcceptNodeList()); 

				result1 = formApi.updateForm(formId, type,  allNodeJson.toString());
			}else{
				String allNodeJson = formJson.formUpdateHandleJson(tempSendObj.getmForRecordBean(), 
						tempSendObj.getFormInfoJson()).toString();
				result1 = formApi.updateForm(formId, type,  allNodeJson);
			}

			if (result1.equals("success")) {
				synchronized (addRuningTweets) {
					mAddTweets.remove(tweetBean);
					mRuningAccTweets.remove(tweetBean);
				}
				Intent intent = new Intent("FORM_HANDLE_ACTION");
				AppContextData.getInstance().getContext().sendBroadcast(intent);
			} else {
				int responseCode = formApi.getResponseCode();
				// Codes 512, 514, 515 and 516 give status 3; any other failure gives 1. The cause
				// text is chosen separately below, with the raw result as fallback.
				if(responseCode == 512 || 
						responseCode == 514 ||
						responseCode == 515 ||
						responseCode == 516) {
					tweetBean.setStatus(3);
				}else {
					tweetBean.setStatus(1);
				}

				if(responseCode ==4010) {
					tweetBean.setFaileCause("管理员更改了软件设置，请重新登录");
				}else if(responseCode ==4003) {
					tweetBean.setFaileCause("帐号被冻结，发布失败");
				}else if(responseCode == 4004) {
					tweetBean.setFaileCause("公司已被冻结，确定后注销帐号；如有问题，请与管理员联系");
				}else if(responseCode == 4005) {
					tweetBean.setFaileCause("帐号或密码错误，请重新登录");
				}else {
					tweetBean.setFaileCause(result1);
				}
				Intent intent2 = new Intent(TabMainInfoActivity.TWEET_FAILURE);
				AppContextData.getInstance().getContext().sendBroadcast(intent2);
			}
		} else {		
			// A source tweet's remote id is passed as the root id; it is null when there is no
			// source tweet.
			TweetBean rootTweet = tweetBean.getSourceTweetBean();
			String rootTweetId = null;
			if (rootTweet != null) {
				rootTweetId = rootTweet.getRemoteId();
			}

			TweetApi tweetApi = new TweetApi();
			String result = tweetApi.addTweet(tweetBean.getTweetType(), tweetBean.getCircleId(), rootTweetId ,tweetBean.getContent(),
					tweetBean.getMyBoxFileIds(), tweetBean.getMyBoxFolderIds(), tweetBean.getFileIds(), tweetBean.getFolderIds());

			if ("success".equals(result)) {
				synchronized (addRuningTweets) {
					mAddTweets.remove(tweetBean);
					mRuningAccTweets.remove(tweetBean);
				}
				//发布成功，广播处理
				Intent intent = new Intent("SEND_TWEET_SUCCESS");
				Bundle bundle = new Bundle();
				bundle.putBoolean("is_send", true);
				// Broadcast extra "type" is 0 for tweet type 0 and 1 for all others.
				if(tweetBean.getTweetType() == 0){
					bundle.putInt("type", 0);
				}else{
					bundle.putInt("type", 1);
				}
				intent.putExtras(bundle);
				AppContextData.getInstance().getContext().sendBroadcast(intent);
				// After a successful send, starts GetMessageInfoTask with "1".
				new GetMessageInfoTask().execute("1");
			} else {
				if (result != null && result.equals("帐号不存在或密码错误")) {
					tweetBean.setFaileCause("帐号被冻结，发布失败");
				} else {
					tweetBean.setFaileCause(result);
				}

				tweetBean.setStatus(1);
				Intent intent1 = new Intent(TabMainInfoActivity.TWEET_FAILURE);
				AppContextData.getInstance().getContext().sendBroadcast(intent1);
			}
		}
	}

	//优先发布指定的动态
	public void setFirstPublish(TweetBean tweetBean) {
		synchronized (addRuningTweets) {

			if (mTweetFileUploadManager != null) {//对上传文件停止
				mTweetFileUploadManager.setUploadStatuesStop();
			}

			if (mRunningAccTweet != null) {//正在发布的动态设定成准备发布状态
				mRunningAccTweet.setStatus(0);
				mRunningAccTweet.setRunning(false);
			}
			tweetBean.setStatus(0);

			mRuningAccTweets.remove(tweetBean);
			mRuningAccTweets.addFirst(tweetBean);
		}
	}

	/**
	 * Without files, it republishes at once on the restart path. With files, status 0 lets the
	 * worker pick it up again, since a failed tweet is still in mRuningAccTweets.
	 */
	public void restartPublish(TweetBean tweetBean) {
		//没有附件时直接重新发布
		if (tweetBean.getUploadFiles().size() == 0) {
			addTweet(tweetBean, true);
		} else {
			tweetBean.setStatus(0);
		}
	}

	/**
	 * Only a running tweet gets status 2, and its tasks get status 4 and their server files
	 * deleted on background threads. Every tweet is removed from both lists.
	 */
	public void cancelPublish(TweetBean tweetBean) {

		if (tweetBean.isRunning()) {
			tweetBean.setStatus(2);
			List<TweetUploadTask> tasks = tweetBean.getUploadTasks();
			if (tasks != null) {
				for (TweetUploadTask task : tasks) {
					task.setTaskStatus(4);
					String fid = task.getFileId();
					if (fid != null && !fid.equals("")) {
						new DeleteTask(fid).start();
					}
				}
			}
		}
		synchronized (addRuningTweets) {
			mAddTweets.remove(tweetBean);
			mRuningAccTweets.remove(tweetBean);
		}
	}

	/**
	 * Deletes one server file off the caller's thread.
	 */
	class DeleteTask extends Thread {
		String fid = null;

		public DeleteTask(String fid) {
			this.fid = fid;
		}

		public void run() {
			FileApi fileApi = new FileApi();
			fileApi.deleteFile(fid);
			super.run();
		}
	}

	public void cancelAllPublish() {
		try {
			List<TweetBean> tweets;
			synchronized (addRuningTweets) {
				// Copies the list under the lock, so removals in cancelPublish do not disturb this
				// loop.
				tweets = new LinkedList<TweetBean>(mAddTweets);
			}
			for (TweetBean tweetBean : tweets) {
				cancelPublish(tweetBean);
			}
		} catch (Exception e) {
			// On any exception, both lists are emptied without the cancel steps.
			mAddTweets.clear();
			mRuningAccTweets.clear();
		}
	}

	public TweetFileUploadManager getTweetFileUploadManager() {
		// Live reference; it is null between tweets.
		return mTweetFileUploadManager;
	}

	public LinkedList<TweetBean> getAddTweets() {
		// Returns the live list, not a copy.
		return mAddTweets;
	}

	public TweetBean  getTweetByFormId(String formId) {
		// Compares formId with each tweet's circle id and returns the first match, or null.
		for(TweetBean tweetBean :mAddTweets) {
			if(tweetBean.getCircleId().equals(formId))
				return tweetBean;
		}
		return null;
	}
	
	public TweetBean  getTweetByLocalId(long localId) {
		// Returns the first tweet with an equal local id, or null.
		for(TweetBean tweetBean :mAddTweets) {
			if(tweetBean.getLocalId() == localId)
				return tweetBean;
		}
		return null;
	}
}
