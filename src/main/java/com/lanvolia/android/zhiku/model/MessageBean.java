/*
 * Represents one mail message: sender and recipient ids, remote id, content, time, read and friend
 * flags, and the attached files and folders. It also carries upload state: files to upload, upload
 * tasks, a sending status code and a send tag. All lists start as empty ArrayLists and the remote
 * id and content start as empty strings, so their getters return non-null values until a setter
 * passes null. getAllUploadCount caches the upload file count the first time it is nonzero.
 */
package com.lanvolia.android.zhiku.model;

import com.lanvolia.android.zhiku.activity.sendtweet.uploadfiles.TweetUploadTask;

import java.util.ArrayList;
import java.util.List;

/**
 * 表示一条邮件
 * 
 * 
 */
public class MessageBean {
	/**
	 * 收件人uid
	 */
	private int mToUid;
	/**
	 * 发件人uid
	 */
	private int mSenderId;
	/**
	 * 邮件远程id
	 */
	private String mRemoteId = "";
	/**
	 * 邮件发送者id
	 */
	private int mFromId;
	/**
	 * 发件人姓名
	 */
	private String mFromName;
	/**
	 * 发件人头像远程id
	 */
	private String mPhotoId;
	/**
	 * 邮件时间
	 */
	private String mMsgTime;
	/**
	 * 邮件内容
	 */
	private String mMsgContent = "";
	/**
	 * 该用户是否读取过该邮件
	 */
	private boolean mIsRead;
	/**
	 * 邮件包含的文件
	 */
	private List<FileBean> mMyFiles = new ArrayList<FileBean>();
	/**
	 * 邮件包含的文件夹
	 */
	private List<FolderBean> mMyFolders = new ArrayList<FolderBean>();

	/**
	 * ************附件列表需要用到*********************
	 */
	private int mAllCount = 0;

	/**
	 * 上传的附件文件
	 */
	private List<FileBean> mUploadFiles = new ArrayList<FileBean>();
	/**
	 * 新消息数目
	 */
	private int mNewMsgNum;
	/**
	 * 0 发送成功 1正在发送 2 发送失败
	 */
	private int mSendingStatus;
	/**
	 * 需要往服务器中发送的文件任务
	 */
	private List<TweetUploadTask> mUploadTasks = new ArrayList<TweetUploadTask>();
	/**
	 * Send tag with no doc comment; it stays null until setSendTag is called, unlike the remote
	 * id, which starts as an empty string.
	 */
	private String mSendTag;
	/**
	 * 该用户是否为好友
	 */
	private boolean mIsFriend;

	public int getSendingStatus() {
		return mSendingStatus;
	}

	/**
	 * No check against the documented 0, 1 and 2; an unset message reads as 0.
	 */
	public void setSendingStatus(int sendingStatus) {
		this.mSendingStatus = sendingStatus;
	}

	public int getToUid() {
		return mToUid;
	}

	public void setToUid(int toUid) {
		this.mToUid = toUid;
	}

	public int getSenderId() {
		return mSenderId;
	}

	public void setSenderId(int senderId) {
		this.mSenderId = senderId;
	}

	public String getPhotoId() {
		return mPhotoId;
	}

	public void setPhotoId(String mPhotoId) {
		this.mPhotoId = mPhotoId;
	}

	public boolean isFriend() {
		return mIsFriend;
	}

	public void setFriend(boolean isFriend) {
		this.mIsFriend = isFriend;
	}

	public String getRemoteId() {
		return mRemoteId;
	}

	public void setRemoteId(String mRemoteId) {
		this.mRemoteId = mRemoteId;
	}

	public int getFromId() {
		return mFromId;
	}

	public void setFromId(int mFromId) {
		this.mFromId = mFromId;
	}

	/**
	 * Capitalised name, unlike the usual isX form; it returns the raw read flag.
	 */
	public boolean IsRead() {
		return mIsRead;
	}

	public void setIsRead(boolean isRead) {
		this.mIsRead = isRead;
	}

	public String getFromName() {
		return mFromName;
	}

	public void setFromName(String mFromName) {
		this.mFromName = mFromName;
	}

	public String getMsgTime() {
		return mMsgTime;
	}

	public void setMsgTime(String mMsgTime) {
		this.mMsgTime = mMsgTime;
	}

	public String getMsgContent() {
		return mMsgContent;
	}

	public void setMsgContent(String mMsgContent) {
		this.mMsgContent = mMsgContent;
	}

	public List<FileBean> getMyFiles() {
		return mMyFiles;
	}

	/**
	 * Replaces the list outright; passing null makes getMyFiles return null instead of an empty
	 * list.
	 */
	public void setMyFiles(List<FileBean> myFiles) {
		this.mMyFiles = myFiles;
	}

	public List<FolderBean> getMyFolders() {
		return mMyFolders;
	}

	public void setMyFolders(List<FolderBean> myFolders) {
		this.mMyFolders = myFolders;
	}

	/**
	 * Lazily caches the size of mUploadFiles. For example, with 3 files the first call stores and
	 * returns 3; if a fourth file is added later, it still returns 3. With an empty list the count
	 * stays 0, so the size is re-read on every call. If the list was set to null while the cache
	 * is 0, the size call throws.
	 */
	public int getAllUploadCount() {
		if (mAllCount == 0) { 
			mAllCount = mUploadFiles.size();
		}
		return mAllCount;

	}

	public List<FileBean> getUploadFiles() {
		return mUploadFiles;
	}

	/**
	 * Does not reset mAllCount, so a count cached from an earlier list remains in effect.
	 */
	public void setUploadFiles(List<FileBean> uploadFiles) {
		this.mUploadFiles = uploadFiles;
	}

	public int getNewMsgNum() {
		return mNewMsgNum;
	}

	public void setNewMsgNum(int newMsgNum) {
		this.mNewMsgNum = newMsgNum;
	}

	public String getSendTag() {
		return mSendTag;
	}

	public void setSendTag(String mSendTag) {
		this.mSendTag = mSendTag;
	}

	public List<TweetUploadTask> getUploadTasks() {
		return mUploadTasks;
	}

	/**
	 * Replaces the task list by reference; the list shared through getUploadTasks is the one
	 * passed in.
	 */
	public void setUploadTasks(List<TweetUploadTask> mUploadTasks) {
		this.mUploadTasks = mUploadTasks;
	}
}
