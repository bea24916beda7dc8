/*
 * Sends outgoing chat messages from background threads and merges the server's copies into the
 * list shown on screen. addSendMsg either starts a MsgPublis thread at once (no files, or a
 * restart) or puts the message into mRuningAccMsgs. There the single MsgAccPublish loop takes one
 * eligible message per pass, builds or rebuilds its TweetUploadTask list, uploads the files and
 * then calls sendMsg. Both queues are shared between callers and worker threads under the
 * addRuningMsgs lock, and fileHm links uploaded file ids back to their FileBean. Status changes
 * are saved through ChatDBHelper and announced with the MESSAGE_RESEND_BROADCAST intent.
 */
package com.lanvolia.android.zhiku.activity.backup;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.lanvolia.android.zhiku.AppContextData;
import com.lanvolia.android.zhiku.ConstData;
import com.lanvolia.android.zhiku.activity.sendtweet.uploadfiles.TweetFileUploadManager;
import com.lanvolia.android.zhiku.activity.sendtweet.uploadfiles.TweetUploadTask;
import com.lanvolia.android.zhiku.api.FileApi;
import com.lanvolia.android.zhiku.api.MessageApi;
import com.lanvolia.android.zhiku.db.ChatDBHelper;
import com.lanvolia.android.zhiku.model.BaseMyBoxBean;
import com.lanvolia.android.zhiku.model.FileBean;
import com.lanvolia.android.zhiku.model.FolderBean;
import com.lanvolia.android.zhiku.model.MessageBean;
import com.lanvolia.android.zhiku.model.PhotoBean;
import com.lanvolia.android.zhiku.service.ListenNetState;
import com.lanvolia.android.zhiku.threads.DownLoadThumbnailTask;
import com.lanvolia.android.zhiku.threads.ZKDownLoadPhotoTask;
import com.lanvolia.android.zhiku.utils.CommonUtils;
import com.lanvolia.android.zhiku.utils.MD5Util;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

public class MessageSendManager {
	/** 正在发送管理器 **/
	private HashMap<String, List<MessageBean>> mMessage4ShowHm = new HashMap<String, List<MessageBean>>();
	/**
	 * The message the upload loop is working on; cleared before each pick and after each pass.
	 */
	private MessageBean mRunningAccMsg = null;
	/**
	 * Created per upload pass and cleared afterwards, so getTweetFileUploadManager returns null
	 * between messages.
	 */
	private TweetFileUploadManager mTweetFileUploadManager = null;
	/**
	 * Every message taken by addSendMsg's non-restart path; sendMsg and cancelPublish remove it
	 * again.
	 */
	LinkedList<MessageBean> mAddMsgs = new LinkedList<MessageBean>();
	/**
	 * Messages with files waiting for upload; the MsgAccPublish loop picks its work from here.
	 */
	LinkedList<MessageBean> mRuningAccMsgs = new LinkedList<MessageBean>();
	/**
	 * Keeps the MsgAccPublish loop running.
	 */
	private boolean mRunning = true;

	/**
	 * Guards both queues; the worker thread and callers lock it before changing them.
	 */
	private Object addRuningMsgs = new Object();

	public List<MessageBean> getMessage4Show(String key) {
		return mMessage4ShowHm.get(key);
	}

	public void setMessage4Show(String key,List<MessageBean> msgList) {
		mMessage4ShowHm.put(key, msgList);
	}

	/**
	 * One upload thread, started by the first message that has files; later messages join its
	 * queue.
	 */
	private MsgAccPublish mMsgAccPublish = null;

	/**
	 * Fetched once here because every status change below is written through it.
	 */
	public MessageSendManager() {
		mChatDBHelper=AppContextData.getInstance().getChatDBHelperInstance();
	}

	
	/**
	 * Without a network the message is marked failed (status 2), saved and announced, and goes
	 * into no queue. With restart true, as restartPublish passes when no upload files remain, it
	 * is posted at once.
	 */
	public void addSendMsg(MessageBean msgBean, boolean restart) {
		
		if(!ListenNetState.haveInternet()){
			msgBean.setSendingStatus(2);
			mChatDBHelper.updateMsg(msgBean);
			sendAction(2);
		}else{
			
		
		if (restart) {
			msgBean.setSendingStatus(1);
			mChatDBHelper.updateMsg(msgBean);
			new MsgPublis(msgBean).start();
		} else {
			
			synchronized (addRuningMsgs) {
				mAddMsgs.add(msgBean);
			}
		
			// For example, a message with 2 files to upload goes to the upload queue with status
			// 3; one with 0 gets status 1 and is posted by its own thread.
			int fileSize=msgBean.getAllUploadCount();
			if (fileSize>0) {
				// Thumbnails of image files are requested so they show while the upload runs.
				loadThumbnail(msgBean.getMyFiles());
				sendAction(1);
				synchronized (addRuningMsgs) {
					// The contains check stops a resent message from being queued twice.
					if(!mRuningAccMsgs.contains(msgBean))
						mRuningAccMsgs.add(msgBean);
				}
				msgBean.setSendingStatus(3);
				mChatDBHelper.updateMsg(msgBean);
				if (mMsgAccPublish == null) {
					mMsgAccPublish = new MsgAccPublish();
					mMsgAccPublish.start();
				}
			} else {
				msgBean.setSendingStatus(1);
				mChatDBHelper.updateMsg(msgBean);
				new MsgPublis(msgBean).start();
			}
		}
		}
	}
	
	/**
	 * Callers pass 1 after queueing or a finished send, 2 after a failure or cancel, and 3 after a
	 * resend that has files.
	 */
	private void sendAction(int status){
		Intent intent = new Intent("MESSAGE_RESEND_BROADCAST");
		Bundle bundle = new Bundle();
		bundle.putInt("status", status);
		intent.putExtras(bundle);
		AppContextData.getInstance().sendBroadcast(intent);
	}
	
	/**
	 * Runs on a worker thread. The remote ids are joined with a trailing comma, e.g. ids a and b
	 * give "a,b,". "-1" is the order id when the shown list is empty.
	 */
	private void sendMsg(MessageBean mssageBean) {
		Log.i("www", "发送");
		List<MessageBean> msgsShow=mMessage4ShowHm.get(mssageBean.getFromId() + "_"
				+ mssageBean.getToUid());	
		
		String sendTag = mssageBean.getSendTag();
		
		StringBuffer fileSb = new StringBuffer();
    	StringBuffer folderSb = new StringBuffer();
    	List<FolderBean> folders = mssageBean.getMyFolders();
    	for (FolderBean f : folders) {
			folderSb.append(f.getRemoteId() + ",");
		}
    	// Local file beans by remote id, so the server's copy of each image can take back the
    	// local tempId.
    	HashMap<String, BaseMyBoxBean> imagesHm=new HashMap<String, BaseMyBoxBean>();
    	List<FileBean> files = mssageBean.getMyFiles();
		for(FileBean f : files) {
			String remoteId = f.getRemoteId();
			fileSb.append(remoteId + ",");
			imagesHm.put(remoteId, f);
		}
		
		MessageApi messageApi=new MessageApi();
		String result=null;
		
		if (msgsShow.size() == 0) {
			result = messageApi.sendMessage(mssageBean.getToUid(),
					mssageBean.getMsgContent(), fileSb.toString(),
					folderSb.toString(), "-1", sendTag);
		} else {
			result = messageApi.sendMessage(mssageBean.getToUid(),
					mssageBean.getMsgContent(), fileSb.toString(),
					folderSb.toString(), mOrderIdLast, sendTag);
		}

		List<FileBean> list = new ArrayList<FileBean>();
		List<MessageBean> added = new ArrayList<MessageBean>();
		// The server returns a list of messages; the one whose sendTag matches is the copy of this
		// message. Its local database row is deleted and the local bean is marked to leave the
		// shown list.
		if (result.equals("success")) {
			mssageBean.setSendingStatus(0);
			MessageBean replaced = null;
			
			List<MessageBean> beans = messageApi.getMessageBeans();
			if (beans.size() > 0) {
				for (int i = 0; i < beans.size(); i++) {
					MessageBean bean = beans.get(i);
					bean.setSendingStatus(0);
					if (bean != null) {
						List<FileBean> fsList=bean.getMyFiles();
						if(bean.getSendTag().equals(sendTag)){
							bean.setSendingStatus(0);
							mChatDBHelper.deleteMsg(sendTag);
							replaced = mssageBean;
							if(fsList!=null&&fsList.size()>0){
								for (FileBean fileBean : fsList) {
									if(fileBean.getFileType()==1){
										String rid = fileBean.getRemoteId();
										if(imagesHm.containsKey(rid)) {
											FileBean iFileBean=(FileBean)imagesHm.get(rid);
											fileBean.setTempId(iFileBean.getTempId());
										}
									}
								}
							}
						}
						// Files and beans of every returned message are collected, not only the
						// matching one.
						list.addAll(fsList);
						added.add(bean);
					}
				}
				// 加载缩略图;
				loadThumbnail(list);
			}
			showOnMainThread(msgsShow, added, replaced);
		} else {
			// Clearing the upload files makes a later restartPublish resend with restart true, so
			// the files are not uploaded again.
			mssageBean.setSendingStatus(2);
			mssageBean.getUploadFiles().clear();
			mChatDBHelper.updateMsg(mssageBean);
			List<MessageBean> beans = messageApi.getMessageBeans();
			if (beans.size() > 0) {
				for (int i = 0; i < beans.size(); i++) {
					MessageBean bean = beans.get(i);
					if (bean != null) {
						list.addAll(bean.getMyFiles());
						added.add(bean);
					}
				}
			}
			showOnMainThread(msgsShow, added, null);
			// A result containing "被冻结" also raises the freeze broadcast before the toast.
			if (result.contains("被冻结")) {
				Intent intent=new Intent("MESSAGE_CHAT_USER_FREEZE_BROADCAST");
				AppContextData.getInstance().sendBroadcast(intent);
			}
			// The toast goes through the handler because this method runs off the main thread.
			Message msg=new Message();
			msg.obj=result;
			handler.sendMessage(msg);
		}
		if(list.size()>0){
			loadThumbnail(list);
		}
		
		// Sent messages are removed from both queues here.
		synchronized (addRuningMsgs) {
			// Removal happens on both paths, success or failure, so a failed message must be added
			// again to be retried.
			if(mRuningAccMsgs.contains(mssageBean)){
				mAddMsgs.remove(mssageBean);
				mRuningAccMsgs.remove(mssageBean);
			}else{
				mAddMsgs.remove(mssageBean);
			}
		}
	}
	/**
	 * Created without a Looper argument, so it binds to the thread that builds the manager; that
	 * thread must have a Looper for the toasts and showOnMainThread to run.
	 */
	Handler handler=new Handler(){
		@Override
		public void handleMessage(Message msg) {
			String result=(String)msg.obj;
			Toast.makeText(AppContextData.getInstance().getContext(), result, Toast.LENGTH_LONG).show();
			super.handleMessage(msg);
		}
	};
	
	/**
	 * The shown list is the chat screen's adapter data, so it changes on the main thread only,
	 * then the broadcast redraws it: the server's copies go in, and the sent copy that one of them
	 * replaces leaves; the avatars of the list are loaded when copies came.
	 */
	private void showOnMainThread(final List<MessageBean> msgsShow, final List<MessageBean> added,
			final MessageBean replaced) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				msgsShow.addAll(added);
				if (replaced != null) {
					msgsShow.remove(replaced);
				}
				if (added.size() > 0) {
					loadPhoto(msgsShow);
				}
				sendAction(1);
			}
		});
	}

	/**
	 * Type 0 files are skipped and only type 1 files become requests. An image not yet uploaded
	 * has no remote id, so its tempId is used as photo id and key.
	 */
	private void loadThumbnail(List<FileBean> list) {
		List<PhotoBean> photos = new ArrayList<PhotoBean>();
		for (FileBean fileBean : list) {
			int fileType = fileBean.getFileType();
			if (fileType == 0) {
				continue;
			} else if (fileType == 1) {
				String remoteId = fileBean.getRemoteId();
				if (remoteId == null || remoteId.equals("")) {
					remoteId = fileBean.getTempId();
				}
				PhotoBean photoBean = new PhotoBean();
				photoBean.setPhotoType(1);
				photoBean.setPhotoId(remoteId);
				photoBean.setKey(remoteId);
				photoBean.setExtType(fileBean.getExtType());
				photoBean.setSize(fileBean.getSize());
				photoBean.setObj(fileBean.getLocalPath());
				photos.add(photoBean);
			}
		}
		if (photos.size() > 0) {
			DownLoadThumbnailTask downLoadThumbnailTask = new DownLoadThumbnailTask();
			downLoadThumbnailTask.setDownType(1);
			downLoadThumbnailTask.execute(photos);
		}
	}

	// 更新头像
	private void loadPhoto(List<MessageBean> beans) {
		// Entries with sender id 0 get no request; the key is the sender id as text, e.g. 42 gives
		// "42".
		if (beans == null) {
			return;
		}
		int size = beans.size();
		List<PhotoBean> photos = new ArrayList<PhotoBean>();
		for (int i = 0; i < size; i++) {
			MessageBean bean = beans.get(i);
			if (bean == null || bean.getFromId() == 0)
				continue;
			PhotoBean photoBean = new PhotoBean();
			photoBean.setKey(bean.getFromId() + "");
			photoBean.setPhotoType(1);
			photoBean.setPhotoId(bean.getPhotoId());
			photos.add(photoBean);
		}
		if (photos.size() > 0) {
			ZKDownLoadPhotoTask downLoadPhotoTask = new ZKDownLoadPhotoTask();
			downLoadPhotoTask.setPhotoType(1);
			downLoadPhotoTask.execute(photos);
		}
	}
	/**
	 * Filled by getMsgUploadTasks and by the rebuild loop under the key "file_" plus tempId; read
	 * after an upload to give each task's file id back to its bean.
	 */
	HashMap<String, FileBean> fileHm = new HashMap<String, FileBean>();
	/**
	 * Sent as the last order id when the shown list is not empty.
	 */
	private String mOrderIdLast = "-1";
	private ChatDBHelper mChatDBHelper=null;

	/**
	 * 上传单个文件的任务分派
	 * 
	 * @return
	 */
	public TweetUploadTask getUploadTask(String formId, String fileName,
			String parentId, int fileType, String filePath,String tempId){
		// A null or blank form id becomes "-1".
		if(formId==null||"".equals(formId.trim()))
			formId="-1";
		// If hashing fails with IOException or OutOfMemoryError, the md5 stays empty and the URL
		// is still built.
		String md5 = "";
		try {
			md5 = MD5Util.md5File(filePath);
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		File file=new File(filePath);
		// The size comes from File.length, which is 0 for a missing file; the name is URL-encoded
		// and the folder id is passed as given.
		String url = ConstData.GENERAL_URL
				+AppContextData.getInstance().getUserBeanInstance().getRemoteId()
				+ "/fcommon/" + "-1" + "/"
				+ "get_super_file_blocks?file_name="
				+ URLEncoder.encode(fileName) + "&file_size="
				+ file.length()+ "&type=" + fileType
				+ "&folder_id=" + parentId + "&file_md5="+md5;
		return new TweetUploadTask(file.length(),formId, fileName, url, filePath,tempId);
	}

	/**
	 * 重新发送
	 * 
	 * @param messageBean
	 */
	public void restartPublish(MessageBean messageBean) {
		// A null message can only be reported to the user.
		if(messageBean==null){
			Toast.makeText(AppContextData.getInstance().getContext(), "该信息已经无法重新发送", Toast.LENGTH_LONG).show();
		}else{
			List<FileBean> ufs = messageBean.getUploadFiles();
			// Only an empty, non-null upload list takes the restart path. A null list goes through
			// the upload queue like a message with files.
			if (ufs != null && ufs.size() == 0) {
				addSendMsg(messageBean, true);
			}else{
				addSendMsg(messageBean, false);
				sendAction(3);
			}
			
		}
	}

	/**
	 * Every upload task is set to status 4, and each one that already has a server file id gets
	 * that file deleted on its own thread. The message then leaves the queues, the database and
	 * the shown list.
	 */
	public void cancelPublish(MessageBean messageBean) {
		List<TweetUploadTask> tasks = messageBean.getUploadTasks();
		if (tasks != null) {
			for (TweetUploadTask task : tasks) {
				task.setTaskStatus(4);
				String fid = task.getFileId();
				if(fid!=null&&!fid.equals("")){
					new DeleteTask(fid).start();
				}
			}
		}
		synchronized (addRuningMsgs) {
			mAddMsgs.remove(messageBean);
			mRuningAccMsgs.remove(messageBean);
			mChatDBHelper.deleteMsg(messageBean.getSendTag());
			List<MessageBean> msgLlist=getMessage4Show(messageBean.getFromId()+"_"+messageBean.getToUid());
			msgLlist.remove(messageBean);
			sendAction(2);
		}
	}

	/**
	 * 删除线程 删除地址服务器的文件
	 */
	class DeleteTask extends Thread {
		/**
		 * Server id of the file to delete.
		 */
		String fid = null;

		public DeleteTask(String fid) {
			this.fid = fid;
		}

		@Override
		public void run() {
			FileApi fileApi = new FileApi();
			fileApi.deleteFile(fid);
			super.run();
		}
	}

	public void cancelAllPublish() {
		try {
			// cancelPublish removes each message from mAddMsgs, so this loop walks a copy. If
			// iteration throws, the catch empties both queues.
			for (MessageBean tweetBean : new ArrayList<MessageBean>(mAddMsgs)) {
				cancelPublish(tweetBean);
			}
		} catch (Exception e) {
			mAddMsgs.clear();
			mRuningAccMsgs.clear();
		}
	}

	public void pauseAllPublish() {
		try {
			// This loop walks mAddMsgs without the lock. If it throws, the catch empties both
			// queues.
			for (MessageBean bean : mAddMsgs) {
					bean.setSendingStatus(1);

			}
		} catch (Exception e) {
			mAddMsgs.clear();
			mRuningAccMsgs.clear();
		}
	}

	/**
	 * Each pass handles at most one message and sleeps one second when nothing is eligible.
	 */
	class MsgAccPublish extends Thread {

		@Override
		public void run() {
			while (mRunning) {
				// The size is read without the lock only as a quick check; the pick below is made
				// under it.
				if (mRuningAccMsgs.size() > 0) {
					mRunningAccMsg = null;
					synchronized (addRuningMsgs) {
						// The first message with status 1 or 3 is chosen. For a queue [A status 2,
						// B status 3], B is chosen and A stays queued.
						for (MessageBean msgBean : mRuningAccMsgs) {
							if (msgBean.getSendingStatus() == 1
									|| msgBean.getSendingStatus() == 3) {
								mRunningAccMsg = msgBean;
								break;
							}
						}
					}
				
					String result=null;
					if (mRunningAccMsg != null) {
						// A non-null result blocks the upload and send below.
						boolean hasSdCard=new CommonUtils().sdCardExist();
						if(!hasSdCard){
							result="没有发现sdCard";
							mRunningAccMsg.setSendingStatus(2);
							mChatDBHelper.updateMsg(mRunningAccMsg);
							sendAction(2);
						}
						// On a first pass there are no tasks yet, so getMsgUploadTasks builds
						// them; on a resend the existing tasks are checked instead.
						List<TweetUploadTask> uTasks=mRunningAccMsg.getUploadTasks();
						if(uTasks==null||uTasks.size()==0){
							if(result==null){
								result=getMsgUploadTasks(mRunningAccMsg);
								if(result!=null){
									mRunningAccMsg.setSendingStatus(2);
									mChatDBHelper.updateMsg(mRunningAccMsg);
									sendAction(2);
								}
							}
						}else{
							// 已有上传任务时，文件被修改或尚未上传的重新建立任务
							List<FileBean> files=mRunningAccMsg.getUploadFiles();
							// Upload file i is paired with task i, so both lists must keep the
							// same order and length.
							int size=files.size();
							for (int i = 0; i < size; i++) {
								FileBean fileBean=files.get(i);
								File file=new File(fileBean.getLocalPath());
								if(file.exists()){
									long lastModified=file.lastModified();
									String remote=fileBean.getRemoteId();
									// A file is uploaded again if it changed since it was recorded
									// or never got a remote id. For example, recorded 1000 and now
									// 2000: the old server copy is deleted, the task at i is
									// replaced and 2000 is stored.
									if(fileBean.getLastModified()!=lastModified||(remote==null||remote.equals(""))){
										String fid=uTasks.get(i).getFileId();
										if(fid!=null&&!fid.equals("")){
											FileApi fileApi=new FileApi();
											fileApi.deleteFile(fid);
										}
										// Removing and inserting at the same index keeps the
										// file-to-task pairing.
										uTasks.remove(i);
										String key = "file_" + fileBean.getTempId();
										fileHm.put(key, fileBean);
										TweetUploadTask tweetUploadTask = getUploadTask(
												"-1", fileBean.getDisplayName(), "-1",
												1,
												fileBean.getLocalPath(),fileBean.getTempId());
										uTasks.add(i, tweetUploadTask);
										fileBean.setLastModified(lastModified);
									}else{
										continue;
									}
								}else{
									// One missing file fails the whole message and stops the
									// check.
									result="文件已经不存在";
									mRunningAccMsg.setSendingStatus(2);
									mChatDBHelper.updateMsg(mRunningAccMsg);
									sendAction(2);
									break;
								}
							}
						}
						// Completion is judged right after statrUpload returns, by comparing the
						// complete index with the task count.
						if (result == null) {
							uTasks=mRunningAccMsg.getUploadTasks();
							mTweetFileUploadManager = new TweetFileUploadManager(uTasks);
							mTweetFileUploadManager.statrUpload();
							CommonUtils.log(
									"i", "tweet", 
									(mTweetFileUploadManager.getCompleteIndex() + 1)
											+ "=="
											+ mTweetFileUploadManager
													.getUploadTasksSize()+"");
						}
						// When all tasks are complete, the message's file list is rebuilt in task
						// order from fileHm. Each bean gets its task's file id before the message
						// is posted on this thread.
						if (mTweetFileUploadManager != null
								&& mTweetFileUploadManager.getCompleteIndex() == mTweetFileUploadManager
										.getUploadTasksSize()) {
							List<FileBean> box=mRunningAccMsg.getMyFiles();
							box.clear();							
							for (TweetUploadTask task : uTasks) {
								String key = "file_" + task.getTempId();
								FileBean bean = fileHm.get(key);
								bean.setRemoteId(task.getFileId());
								box.add(bean);
							}
							sendMsg(mRunningAccMsg);
						} else {
							 // An incomplete upload is marked failed unless the manager reports
							 // hasStopNext.
							 if(mTweetFileUploadManager!=null&&!mTweetFileUploadManager.hasStopNext()){
								 mRunningAccMsg.setSendingStatus(2);
								 mChatDBHelper.updateMsg(mRunningAccMsg);
								 sendAction(2);
							 }
						}
						// Cleared so the next pass starts clean.
						mRunningAccMsg=null;
						mTweetFileUploadManager=null;
					} else {
						try {
							sleep(1000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				} else {
					try {
						sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
			super.run();
		}

		/**
		 * Every file is put in fileHm, and a task is added for each file that exists, with its
		 * modification time recorded. The first missing file returns an error text and leaves the
		 * tasks added so far; a null file list returns null.
		 */
		private String getMsgUploadTasks(MessageBean msgBean) {
			List<FileBean> files = msgBean.getUploadFiles();
			if (files != null) {
				for (FileBean fileBean : files) {
					String key = "file_" + fileBean.getTempId();
					fileHm.put(key, fileBean);
					File file = new File(fileBean.getLocalPath());
					if (file.exists()) {
						TweetUploadTask tweetUploadTask = getUploadTask(
								"-1", fileBean.getDisplayName(), "-1",
								1,
								fileBean.getLocalPath(),fileBean.getTempId());
						msgBean.getUploadTasks().add(tweetUploadTask);
						long lastModified=file.lastModified();
						fileBean.setLastModified(lastModified);
					} else {
						return "要发布的文件不存在";
					}
					
				}
			}
			return null;
		}
	}

	public TweetFileUploadManager getTweetFileUploadManager() {
		return mTweetFileUploadManager;
	}

	/**
	 * Returns the live queue itself, which the worker threads also change.
	 */
	public LinkedList<MessageBean> getAddTweets() {
		return mAddMsgs;
	}

	/**
	 * Linear search by sendTag; null when no queued message matches.
	 */
	public MessageBean getTweetByFormId(String formId) {
		for (MessageBean msgBean : mAddMsgs) {
			if (msgBean.getSendTag().equals(formId))
				return msgBean;
		}
		return null;
	}

	/**
	 * One thread per direct send, so the network call in sendMsg stays off the caller's thread.
	 */
	class MsgPublis extends Thread {

		private MessageBean msgBean = null;

		public MsgPublis(MessageBean msgBean) {
			this.msgBean = msgBean;
		}

		@Override
		public void run() {

			sendMsg(msgBean);
			super.run();
		}

	}

}
