/*
 * Sends discussion chat messages: it queues each outgoing message, uploads any attached files
 * first, then posts the message through DiscussionApi and reports every stage by broadcast.
 * addSendMsg routes a message in one of three ways. With no network it is marked failed. Messages
 * without uploads, and restarts, go straight to a TalkPublis thread that calls sendMsg. Messages
 * with uploads join mRuningAccMsgs, where one MsgAccPublish thread, started on first need, builds
 * TweetUploadTask lists, runs TweetFileUploadManager, writes the returned file ids back and then
 * calls sendMsg itself. Callers and the worker share mAddMsgs and mRuningAccMsgs under the
 * addRuningMsgs lock, and UI lists change only through the handler.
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
import com.lanvolia.android.zhiku.api.DiscussionApi;
import com.lanvolia.android.zhiku.api.FileApi;
import com.lanvolia.android.zhiku.db.ChatDBHelper;
import com.lanvolia.android.zhiku.model.ContactsBean;
import com.lanvolia.android.zhiku.model.FileBean;
import com.lanvolia.android.zhiku.model.FolderBean;
import com.lanvolia.android.zhiku.model.PhotoBean;
import com.lanvolia.android.zhiku.model.TalkBean;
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

public class DiscussionSendManager {
	
	// 存储对话和讨论组里的消息
	private HashMap<String, List<TalkBean>> mMessage4ShowHm = new HashMap<String, List<TalkBean>>();
	
	// 当前正在发送的消息
	private TalkBean mRunningAccMsg  = null;
	
	/**
	 * Holds the upload run for the current message; it is null between messages, so
	 * getTweetFileUploadManager may return null.
	 */
	private TweetFileUploadManager mTweetFileUploadManager= null;
	
	// 因为要在界面显示，所以要使用这个列表 供界面使用，为了方便取消的时候的使用
	LinkedList<TalkBean> mAddMsgs = new LinkedList<TalkBean>();

	// 已经准备要发的动态
	LinkedList<TalkBean> mRuningAccMsgs= new LinkedList<TalkBean>();
	
	private boolean mRunning = true;
		
	/**
	 * One lock guards both mAddMsgs and mRuningAccMsgs, so a message is added to or removed from
	 * the two lists together.
	 */
	private Object addRuningMsgs = new Object();
	
	/**
	 * Created and started once by addSendMsg, the first time a message with uploads arrives.
	 */
	private MsgAccPublish mMsgAccPublish = null;
	
	/**
	 * Maps "file_" plus a file's tempId to its FileBean when an upload task is built, so after
	 * upload each task's file id can be written back onto the right bean.
	 */
	HashMap<String, FileBean> fileHm = new HashMap<String, FileBean>();
	/**
	 * Sent as the order id for existing discussions; new discussions pass the literal "-1"
	 * instead.
	 */
	private String mOrderIdLast = "-1";//上一次会话的orderId
	
	private ChatDBHelper mChatDBHelper = null;
	
	public DiscussionSendManager (){
		mChatDBHelper = AppContextData.getInstance().getChatDBHelperInstance();
	};
	
	public List<TalkBean> getMessage4Show(String chatUid){
		return mMessage4ShowHm.get(chatUid);
	}
	
	public void setmMessage4Show(String chatUid, List<TalkBean> message4Show){
		this.mMessage4ShowHm.put(chatUid, message4Show);
	}
	
	/**
	 * Status codes set here: 2 when offline, 1 for a direct send, 3 for a message waiting on
	 * uploads. With restart true, the message skips both lists and the database write and is
	 * posted at once.
	 */
	public void addSendMsg(TalkBean msgBean, boolean restart){
		int type = msgBean.getType();
		// The offline case returns before the message enters any list, so nothing will retry it
		// until restartPublish is called.
		if(ListenNetState.haveInternet() == false)
		{
			msgBean.setSendingStatus(2);
			mChatDBHelper.updateDisMsg(msgBean);
			sendAction(2, msgBean.getToDiscussionId(), null);
			return;
		}
		
		//重试发布
		if(restart)
		{
			msgBean.setSendingStatus(1);
			new TalkPublis(msgBean).start();
			return;
		}
		// The contains check keeps a re-added message, for example from restartPublish, from
		// appearing twice.
		synchronized(addRuningMsgs){ 
			if (!mAddMsgs.contains(msgBean)) {
				mAddMsgs.add(msgBean);
			}
		}
		int fileSize = msgBean.getAllUploadCount();
		if(fileSize>0){
			// Type 0 takes its files from getMyFiles and any other type from getGroupFiles;
			// sendMsg and the worker use the same choice.
			if(type == 0){
				loadThumbnail(msgBean.getMyFiles(), type);//加载预览图
			}else{
				loadThumbnail(msgBean.getGroupFiles(), type);//加载预览图
			}
			//正在发布中
			sendAction(1, msgBean.getToDiscussionId(), null);
			synchronized(addRuningMsgs){ 
				if (!mRuningAccMsgs.contains(msgBean)) {
					mRuningAccMsgs.add(msgBean);
				}
			}
			// Status 3 is one of the two values the worker picks up; the database row is written
			// before the worker can see it.
			msgBean.setSendingStatus(3);
			mChatDBHelper.updateDisMsg(msgBean);//把要发布的消息保存到数据库
		
			if(mMsgAccPublish == null){
				mMsgAccPublish = new MsgAccPublish();
				mMsgAccPublish.start();
			}
		}else{
			msgBean.setSendingStatus(1);
			mChatDBHelper.updateDisMsg(msgBean);//把要发布的消息保存到数据库
			new TalkPublis(msgBean).start();
		}	
	}
	
	/**
	 * One short-lived thread per message, so the network post in sendMsg runs off the caller's
	 * thread.
	 */
	class TalkPublis extends Thread{
		private TalkBean msgBean = null;
		
		public TalkPublis(TalkBean msgBean) {
			super();
			this.msgBean = msgBean;
		}
		@Override
		public void run() {
			sendMsg(msgBean);
			super.run();
		}
	}
	
	/**
	 * Status codes broadcast by this class: 1 when uploading starts or after a failed send to an
	 * existing discussion, 2 for failure, cancel or a plain refresh, 3 on restart, and -1 when a
	 * new discussion was created, with its title.
	 */
	private void sendAction(int status, String dissionId, String title){
		
		Intent intent = new Intent("TALK_RESEND_BROADCAST");
       	Bundle bundle = new Bundle();
       	bundle.putInt("status", status);
       	bundle.putString("dis_id", dissionId);
       	bundle.putString("title",title );
       	intent.putExtras(bundle);
        AppContextData.getInstance().sendBroadcast(intent);
		
        // A second broadcast without extras follows every status broadcast.
        Intent intent2 = new Intent("LOAD_FAIL_TALK");
        AppContextData.getInstance().sendBroadcast(intent2);
	}
	
	/**
	 * Builds comma lists of remote ids, each with a trailing comma (ids 7 and 9 give "7,9,"),
	 * posts them, then on success swaps the local copy for the server's copies in the shown list.
	 * On failure it marks the message failed and toasts the result. In both cases it removes the
	 * message from both queues.
	 */
	private void sendMsg(TalkBean mssageBean){
		Log.i("www", "发送");
		int type=mssageBean.getType();
		String did=mssageBean.getToDiscussionId();
		Log.i("=====================", did);
		// Read before did can change, so a new discussion's list is still found under its old key.
		List<TalkBean> msgsShow = mMessage4ShowHm.get(did);
		String sendTag = mssageBean.getSendTag();
		StringBuffer fileSb = new StringBuffer();
		StringBuffer folderSb = new StringBuffer();
		List<FolderBean> folders = mssageBean.getMyFolders();
		for(FolderBean f:folders){
			folderSb.append(f.getRemoteId()+",");
		}
		// Maps each attached file's remote id to the local FileBean, so the server's copies of
		// images can get back the local tempId.
		HashMap<String , FileBean> imagesHm = new HashMap<String, FileBean>();
		List<FileBean> files = mssageBean.getMyFiles();
		for(FileBean f:files){
			String remoteId = f.getRemoteId();
			fileSb.append(remoteId+",");
			imagesHm.put(remoteId, f);
		}
		StringBuffer groupFileSb = new StringBuffer();
		StringBuffer groupFolderSb = new StringBuffer();
		List<FolderBean> groupFolders = mssageBean.getGroupFolders();
		for(FolderBean f:groupFolders){
			groupFolderSb.append(f.getRemoteId()+",");
		}
		List<FileBean> groupFiles = mssageBean.getGroupFiles();
		for(FileBean f:groupFiles){
			String remoteId = f.getRemoteId();
			groupFileSb.append(remoteId+",");
			imagesHm.put(remoteId, f);
		}
		String result;
		DiscussionApi messageApi = new DiscussionApi();
		//新会话
		if(did == null || did.equals("-1")){
			String ids = "";
			List<ContactsBean> beans = mssageBean.getMembers();
			if(beans != null && beans.size()>0){
				for(int i = 0; i<beans.size();i++){
					ids = ids+beans.get(i).getRemoteId()+",";
				}
			}
			result = messageApi.sendDiscussionChat(did,mssageBean.getTalkContent(), fileSb.toString(), folderSb.toString(), groupFileSb.toString(), groupFolderSb.toString(), "-1", ids,mssageBean.getSendTag(),type);
		}else{//有会话id
			result = messageApi.sendDiscussionChat(did,mssageBean.getTalkContent(), fileSb.toString(), folderSb.toString(), groupFileSb.toString(), groupFolderSb.toString(), mOrderIdLast, null,mssageBean.getSendTag(),type);
		}
		List<FileBean> thumbnailList = new ArrayList<FileBean>();
		List<TalkBean> added = new ArrayList<TalkBean>();
		// Any reply other than "success" is treated as an error text and shown in the toast below.
		if(result.equals("success")){
			// The local draft row, keyed by sendTag, is deleted because the server's copies
			// replace it.
			mChatDBHelper.deleteDis(sendTag);
			String title = "";
			List<TalkBean> beans = messageApi.getTalks();
			if(beans.size()>0){
				for(int i = 0; i<beans.size();i++){
					TalkBean bean = beans.get(i);
					bean.setSendingStatus(0);
					// Only the first returned bean can match, since did is overwritten here; its
					// discussion id becomes the key for the shown list, and its content becomes
					// the title.
					if(did == null || did.equals("-1") || did.equals("")){
						did = bean.getToDiscussionId();
						mMessage4ShowHm.put(did, msgsShow);
						mMessage4ShowHm.remove("-1");
						title = bean.getTalkContent();
					}
					if(bean != null){
						Log.i("=====================33333", did);
						List<FileBean> fsList ;
						if(type == 0){
							fsList = bean.getMyFiles();
						}else{
							fsList = bean.getGroupFiles();
						}
						// Only the bean carrying this message's sendTag has its image files
						// matched, by remote id, to the local files.
						if(bean.getSendTag().equals(sendTag) && fsList != null && fsList.size()>0){
							for(FileBean fileBean:fsList){
								if(fileBean.getFileType() == 1){
									String rid  = fileBean.getRemoteId();
									if(imagesHm.containsKey(rid)){
										FileBean iFileBean = imagesHm.get(rid);
										fileBean.setTempId(iFileBean.getTempId());
									}
								}
							}
						}
						thumbnailList.addAll(fsList);
						added.add(bean);
					}
				}
				loadThumbnail(thumbnailList, type);
			}
			//添加新的会话
			if(title == ""){
				showOnMainThread(msgsShow, added, mssageBean, 2, did, title);
				
			} else {
				mssageBean.setToDiscussionId(did);
				//发送成功
				showOnMainThread(msgsShow, added, mssageBean, -1, did, title);
			}
		}else{
			// Clearing the upload files makes a later restartPublish take the direct resend path
			// instead of uploading again.
			mssageBean.setSendingStatus(2);
			mssageBean.getUploadFiles().clear();
			// A failed new discussion has no list to update, so its draft row is deleted and only
			// the toast reports the failure.
			if(did == null || did.equals("-1")){
				mChatDBHelper.deleteDis(sendTag);
			}else{
				mChatDBHelper.updateDisMsg(mssageBean);
				// Talks the server returns with the failure are still merged into the shown list,
				// and their thumbnails are loaded.
				List<TalkBean> beans = messageApi.getTalks();
				if(beans.size()>0){
					for(int i = 0; i<beans.size();i++){
						TalkBean bean = beans.get(i);
						if(bean != null){
							if(type == 0){
								thumbnailList.addAll(bean.getMyFiles());
							}else{
								thumbnailList.addAll(bean.getGroupFiles());
							}
							added.add(bean);
						}
					}
				}
				//更新失败
				showOnMainThread(msgsShow, added, null, 1, did, null);
			}
			//发送失败
			Message msg = new Message();
			msg.obj = result;
			handler.sendMessage(msg);
			if(thumbnailList.size()>0){
				loadThumbnail(thumbnailList, type);
			}
		}
		// Runs after success and failure alike, so a finished message never stays queued.
		synchronized(addRuningMsgs){ 
			//发送完成后，无论成功还是失败，都从列表除去
			mAddMsgs.remove(mssageBean);
			if(mRuningAccMsgs.contains(mssageBean)){
				mRuningAccMsgs.remove(mssageBean);
			}
		}
	}
	
	/**
	 * The shown list is the chat screen's adapter data, so it changes on the main thread only,
	 * then the broadcast redraws it. The server's copies go in before the sent copy leaves, so the
	 * list never runs empty while the chat screen may read its last message.
	 */
	private void showOnMainThread(final List<TalkBean> msgsShow, final List<TalkBean> added,
			final TalkBean sent, final int status, final String did, final String title) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				msgsShow.addAll(added);
				if (sent != null) {
					msgsShow.remove(sent);
				}
				if (added.size() > 0) {
					// Avatars are requested for the whole shown list, not only for the newly added
					// messages.
					loadPhoto(msgsShow);
				}
				sendAction(status, did, title);
			}
		});
	}

	/**
	 * Queues one thumbnail per image file (file type 1), keyed by remote id or, when that is
	 * empty, by tempId. Type 0 uses photo and download type 1, other types use 2. Lists without
	 * images start no task.
	 */
	private void loadThumbnail(List<FileBean> list, int type){
		//下载预览图
		List<PhotoBean> photos = new ArrayList<PhotoBean>();
		for(FileBean fileBean : list){
			int fileType = fileBean.getFileType();
			if(fileType != 1){//不是图片
				continue;
			}
			if(fileType == 1){//是图片
				//有预览图
				String remoteId = fileBean.getRemoteId();
				if(remoteId == null || remoteId.equals("")){
					remoteId = fileBean.getTempId();
				}
				PhotoBean photoBean = new PhotoBean();
				if(type == 0){//动态
					photoBean.setPhotoType(1);//预览图
				}else{
					photoBean.setPhotoType(2);//预览讨论组图片
					
				}
				photoBean.setPhotoId(remoteId);
				photoBean.setKey(remoteId);
				photoBean.setExtType(fileBean.getExtType());
				photoBean.setSize(fileBean.getSize());
				// The local path travels with the request as its object.
				photoBean.setObj(fileBean.getLocalPath());
				photos.add(photoBean);
					
			}
		}
		if(photos.size()>0){
			//开始下载预览图
			DownLoadThumbnailTask downLoadThumbnailTask = new DownLoadThumbnailTask();
			if(type == 0){//动态
				downLoadThumbnailTask.setDownType(1);
			}else{
				downLoadThumbnailTask.setDownType(2);
			}
			downLoadThumbnailTask.execute(photos);
		}
	}
	
	/**
	 * Makes one avatar request per message whose sender id is not 0, keyed by that id as text; a
	 * sender with three messages yields three requests.
	 */
	private void loadPhoto(List<TalkBean> beans){
		if(beans != null ){
			int size = beans.size();
			List<PhotoBean> photos = new ArrayList<PhotoBean>();
			for(int i = 0; i<size;i++){
				TalkBean bean = beans.get(i);
				if(bean != null && bean.getFromId() != 0){
					PhotoBean photoBean = new PhotoBean();
					photoBean.setKey(bean.getFromId()+"");
					photoBean.setPhotoType(1);
					photoBean.setPhotoId(bean.getPhotoId());
					photos.add(photoBean);
				}
			}
			if(photos.size()>0){
				//开始下载人物头像
				ZKDownLoadPhotoTask downLoadPhotoTask = new ZKDownLoadPhotoTask();
				downLoadPhotoTask.setPhotoType(1);
				downLoadPhotoTask.execute(photos);
			}
		}
	}


	/**
	 * The no-argument Handler binds to the looper of the thread that builds this manager, and
	 * every message it receives is a result string to toast.
	 */
	Handler handler= new Handler(){
		@Override
		public void handleMessage(Message msg) {
			//发送失败的提示
			String result=(String)msg.obj;
			Toast.makeText(AppContextData.getInstance().getContext(), result, Toast.LENGTH_LONG).show();
			super.handleMessage(msg);
		};
	};
	
	/**
	 * Polls mRuningAccMsgs every second. It takes the first message with status 1 or 3, prepares
	 * or refreshes its upload tasks, uploads, and on full completion sends the message on this
	 * same thread.
	 */
	class MsgAccPublish extends Thread{

		@Override
		public void run() {
		
			while(mRunning){
				// The size is read without the lock; only the selection loop runs under it.
				if(mRuningAccMsgs.size() > 0){
					synchronized(addRuningMsgs){
					for ( TalkBean msgBean:mRuningAccMsgs) {
						if(msgBean.getSendingStatus() == 1 || msgBean.getSendingStatus() == 3){// 取第一个待发送的消息
							mRunningAccMsg = msgBean;
							break;
						}
					}		
					}

					// Every queued message is failed (status 2), so the thread waits a second;
					// continue is safe because mRunningAccMsg is already null.
					if (mRunningAccMsg == null) {
						try {
							sleep(1000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						continue;
					} else {
						String resultString = null;
						
						// 检查sd卡
						CommonUtils commonUtils = new CommonUtils();
						boolean result = commonUtils.sdCardExist();
						if (!result) {
							resultString = "没有发现sdCard";
							mRunningAccMsg.setSendingStatus(2);
							mChatDBHelper.updateDisMsg(mRunningAccMsg);
						}
						//更新界面
						sendAction(2, mRunningAccMsg.getToDiscussionId(), null);
						//取这条动态上传的任务
						List<TweetUploadTask> uploadTasks = mRunningAccMsg.getUploadTasks();
						// First attempt: tasks are built from the upload files, in the same order,
						// so task i belongs to file i.
						if (uploadTasks == null || uploadTasks.size() == 0) { //这条动态还没有准备上传任务
							//取出任务，并检查
							if (resultString == null) {
								resultString = getMsgUploadTasks(mRunningAccMsg);
								if (resultString != null) {
									mRunningAccMsg.setSendingStatus(2);
									mChatDBHelper.updateDisMsg(mRunningAccMsg);
									sendAction(2, mRunningAccMsg.getToDiscussionId(), null);
								}
							}
						}
						else { //已经有上传任务
							//判断当前的文件是否改变，如果改变，则重新生成uploadtask
							List<FileBean> files = mRunningAccMsg.getUploadFiles();
							int size = files.size();
							String circleId =mRunningAccMsg
									.getCircleId();
							int type = mRunningAccMsg.getType();
							for (int i=0; i<size; i++) {
								FileBean fileBean = files.get(i);
								String localPath = fileBean.getLocalPath();
								File file = new File(localPath);
								if (file.exists()) {
									long lastModified = file.lastModified();
									String remote = fileBean.getRemoteId();
									if (fileBean.getLastModified() != lastModified || remote == null || remote.equals("")) {
										//删除已经上传的版本
										String fid = uploadTasks.get(i).getFileId();
										if (fid!= null && !fid.equals("")) {
											//删除文件
											FileApi fileApi = new FileApi();
											fileApi.deleteFile(fid);
										}
										//删除旧的任务
										uploadTasks.remove(i);
										
										String tempId = fileBean.getTempId();
										fileHm.put("file_" + tempId, fileBean);
										TweetUploadTask tweetUploadTask = getUploadTask("-1", fileBean.getDisplayName(), "-1", type,
												localPath, tempId, circleId);
										uploadTasks.add(i, tweetUploadTask);
										fileBean.setLastModified(lastModified);
									}
								}
								else {
									resultString = "文件已经不存在";
									mRunningAccMsg.setSendingStatus(2);
									mChatDBHelper.updateDisMsg(mRunningAccMsg);
									sendAction(2, mRunningAccMsg.getToDiscussionId(), null);
									break;
								}
							}
						}
						
						// Upload runs only if no earlier check set an error; otherwise
						// mUploadManager stays null and neither branch below runs.
						if (resultString==null) {
							//取动态上传的任务
							uploadTasks = mRunningAccMsg.getUploadTasks();
							mTweetFileUploadManager = new TweetFileUploadManager(
								uploadTasks);

							resultString = mTweetFileUploadManager
									.statrUpload();

							CommonUtils
									.log("i",
											"tweet",
											mTweetFileUploadManager
													.getCompleteIndex()
													+ 1
													+ "=="
													+ mTweetFileUploadManager
															.getUploadTasksSize());
						}
						
						//判断所有的任务都是已经返回，并且成功
						if (mTweetFileUploadManager!=null && mTweetFileUploadManager.getCompleteIndex()==mTweetFileUploadManager.getUploadTasksSize()) {
							List<FileBean> box;
							if(mRunningAccMsg.getType() == 0){//动态
								box = mRunningAccMsg.getMyFiles();
							}else{
								box = mRunningAccMsg.getGroupFiles();
							}
							box.clear();
							FileBean fileBean;
							for (TweetUploadTask task : uploadTasks) {
								fileBean = fileHm.get("file_" + task.getTempId());
								fileBean.setRemoteId(task.getFileId());
								box.add(fileBean);
							}
							
							sendMsg(mRunningAccMsg);

						} else if (mTweetFileUploadManager!=null && !mTweetFileUploadManager.hasStopNext()) {// 上传出错
							if(mRunningAccMsg.getSendingStatus() != 2){
								mRunningAccMsg.setSendingStatus(2);
								//更新界面
								mChatDBHelper.updateDisMsg(mRunningAccMsg);
								sendAction(2, mRunningAccMsg.getToDiscussionId(), null);
							}
							
							// 重新将状态设置为：失败
							mRunningAccMsg.setSendingStatus(2);
							if (resultString != null) {
								if(resultString!=null && resultString.equals("帐号不存在或密码错误"))
									//账号不存在或密码错误
									mRunningAccMsg.setSendingStatus(2);
								mRunningAccMsg.setSendingStatus(2);
							}
							//失败后，更新TALK到数据库
							mChatDBHelper.updateDisMsg(mRunningAccMsg);
							//更新界面
							sendAction(2, mRunningAccMsg.getToDiscussionId(), null);
						}
						
					}

					// Clearing both fields lets the next pass pick afresh.
					mRunningAccMsg = null;
					mTweetFileUploadManager = null;
				}
				else {//没有等待上传的动态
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
		 * Adds one task per upload file to the message's own task list and records each file's
		 * timestamp. It stops at the first missing file and returns its error text, keeping tasks
		 * already added; a null file list returns null.
		 */
		private String getMsgUploadTasks(TalkBean msgBean){
			String resultString=null;
			
				List<FileBean> files = msgBean.getUploadFiles();
				String circleId =msgBean.getCircleId();
				int type = msgBean.getType();
				if (files!=null) {
					List<TweetUploadTask> list= msgBean.getUploadTasks();
					String localPath ;
					for (FileBean fileBean:files) {
						String tempId = fileBean.getTempId();
						fileHm.put("file_"+tempId, fileBean);
						localPath = fileBean.getLocalPath();
						File file = new File(localPath);
						if (file.exists()) {
							TweetUploadTask tweetUploadTask = getUploadTask("-1", fileBean.getDisplayName(), "-1", type, localPath, tempId, circleId);
							list.add(tweetUploadTask);
							long lastModified = file.lastModified();
							fileBean.setLastModified(lastModified);
						}else{
							resultString = "要发布的文件不存在";
							break;
						}
					}
				}
			return resultString;
		}
	}
	
	
	/**
	 * Builds the upload task and its block-query URL. An empty remote id becomes "-1". An empty
	 * circle id becomes null, which string concatenation writes as "null". A failed MD5 leaves the
	 * hash empty.
	 */
	public TweetUploadTask getUploadTask(String remoteId, String fileName, String parentId, int type,
			String localPath, String tempId, String circleId) {
		if(remoteId == null || "".equals(remoteId.trim())){
			remoteId = "-1";
		}
		if (circleId == null || circleId.equals(""))
			circleId = null;
		// 上传类型为 type + 1，其中 3 改为 5
		int type1 = type;
		// Resulting upload types: type 0 gives 1, type 1 gives 2, type 2 gives 5, type 3 gives 4.
		if ((type1 + 1) == 3) {
			type1 = 4;
		}
		String md5 = "";
		try {
			md5 = MD5Util.md5File(localPath);
		}catch (OutOfMemoryError e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		File file = new File(localPath);
		// A file missing from disk gives File.length() of 0, which is sent as its size.
		int originType = type1 + 1;
		String url = ConstData.GENERAL_URL
				+ AppContextData.getInstance().getUserBeanInstance()
						.getRemoteId()
				+ "/fcommon/-1/get_super_file_blocks?file_name=" + URLEncoder.encode(fileName)
				+ "&circle_id=" + circleId + "&file_size=" + file.length()
				+ "&type=" + originType + "&folder_id=" + parentId
				+ "&file_md5=" + md5;
		return new TweetUploadTask(file.length(), remoteId, fileName, url,
				localPath, tempId);
	}



    /**
     * A message with no upload files left (cleared by a failed send) is resent directly; otherwise
     * it is queued again with status 3 and the screen gets status 3.
     */
    public void restartPublish(TalkBean messageBean) {
		if(messageBean.getUploadFiles().size() == 0){//没有图在这里发送
			addSendMsg(messageBean, true);
		}else{
			addSendMsg(messageBean, false);//有图在这里发送
			sendAction(3, messageBean.getToDiscussionId(), null);
		}
	}
	
	/***
	 * 取消发布
	 */
	public void cancelPublish( TalkBean messageBean) {
		List<TweetUploadTask> tasks = messageBean.getUploadTasks();

		if (tasks != null) {
			for (TweetUploadTask task : tasks) {
				task.setTaskStatus(4);// 中止任务
				String fid = task.getFileId();//得到文件id
				if(fid != null && !fid.equals("")){//删除文件
					new DeleteTask(fid).start();
				}
			}
		}
		
		synchronized(addRuningMsgs){
			mAddMsgs.remove(messageBean);
			mRuningAccMsgs.remove(messageBean);
			mChatDBHelper.deleteDis(messageBean.getSendTag());
			getMessage4Show(messageBean.getToDiscussionId()).remove(messageBean);
			//取消发送
			sendAction(2, messageBean.getToDiscussionId(), null);
		}
	}

	
    /**
     * Runs the server-side file delete off the caller's thread.
     */
    class DeleteTask extends Thread{
		String fid = null;
		
    	public DeleteTask(String fid) {
			super();
			this.fid = fid;
		}
    	
		@Override
		public void run() {
			
			FileApi fileApi = new FileApi();
			fileApi.deleteFile(fid);//删除动态的文件
			
			super.run();
		}
    }
	
	/***
	 * 取消所有发布
	 */
	public void cancelAllPublish(){
		try{
			for(TalkBean tweetBean :new ArrayList<TalkBean>(mAddMsgs)){
				cancelPublish(tweetBean);
			}
		}catch (Exception e) {
			mAddMsgs.clear();
			mRuningAccMsgs.clear();
		}
	}
	
	/***
	 * 暂停所有发布
	 */
	 public void pauseAllPublish(){
		try {
			for(TalkBean tweetBean :mAddMsgs){
				tweetBean.setSendingStatus(1);
			}
		} catch (Exception e) {
			mAddMsgs.clear();
			mRuningAccMsgs.clear();
		}
	}
	 
	public TweetFileUploadManager getTweetFileUploadManager() {
		return mTweetFileUploadManager;
	}
	
	public LinkedList<TalkBean> getAddTweets(){
		return mAddMsgs;
	}
	

	
	/***
	 * 根据发布tag获取动态
	 */
	public TalkBean getTweetByFormId(String sendTag){
		TalkBean msgBean = null;
		for(TalkBean bean : mAddMsgs){
			if(bean.getSendTag().equals(sendTag)){
				return bean;
			}
		}
		return msgBean;
	}


}
