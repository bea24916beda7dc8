/*
 * Carries one conversation entry: discussion and circle ids, sender, times, content, unread count,
 * send tag and sending status, along with lists of upload files and tasks, personal and group
 * files and folders, and members. Every list starts as an empty ArrayList, and each getter returns
 * the stored list itself, so callers add to it in place. Setters replace a list with the caller's
 * own. getAllUploadCount caches the upload file count once that count is nonzero.
 */
package com.lanvolia.android.zhiku.model;

import com.lanvolia.android.zhiku.activity.sendtweet.uploadfiles.TweetUploadTask;

import java.util.ArrayList;
import java.util.List;

public class TalkBean {
	private String mToDiscussionId;
	public String getToDiscussionId() {
		return mToDiscussionId;
	}

	public void setToDiscussionId(String mToId) {
		this.mToDiscussionId = mToId;
	}

	private boolean mIsFriend;

	public boolean isFriend() {
		return mIsFriend;
	}

	public void setFriend(boolean mIsFriend) {
		this.mIsFriend = mIsFriend;
	}

	private String mPhotoId;
	/**
	 * mTime (set by setTime) and mTalkTime (set by setTalkTime) are separate fields, and setting
	 * one leaves the other unchanged.
	 */
	private String mTime;
	public String getPhotoId() {
		return mPhotoId;
	}

	public void setPhotoId(String mPhotoId) {
		this.mPhotoId = mPhotoId;
	}

	private String mRemoteId;

	public String getRemoteId() {
		return mRemoteId;
	}

	public void setRemoteId(String mRemoteId) {
		this.mRemoteId = mRemoteId;
	}

	public String getTime() {
		return mTime;
	}

	public void setTime(String time) {
		this.mTime = time;
	}

	private int mFromId;

	public int getFromId() {
		return mFromId;
	}

	public void setFromId(int mFromId) {
		this.mFromId = mFromId;
	}

	private String mFromName;

	public String getFromName() {
		return mFromName;
	}

	public void setFromName(String mFromName) {
		this.mFromName = mFromName;
	}

	private String mTalkTime;

	public String getTalkTime() {
		return mTalkTime;
	}

	public void setTalkTime(String mTime) {
		this.mTalkTime = mTime;
	}

	/**
	 * Starts as an empty string, so getTalkContent returns non-null unless a caller sets null.
	 */
	private String mTalkContent = "";

	public String getTalkContent() {
		return mTalkContent;
	}

	public void setTalkContent(String mMsg) {
		this.mTalkContent = mMsg;
	}

	private int mNewTalkNum;

	public int getNewTalkNum() {
		return mNewTalkNum;
	}

	/**
	 * Writes mNewTalkNum, the value that getNewTalkNum reads.
	 */
	public void setNewMsgNum(int mNewMsgNum) {
		this.mNewTalkNum = mNewMsgNum;
	}

	/**
	 * Defaults to 1 when never set.
	 */
	private int mType = 1;
	public int getType() {
		return mType;
	}

	public void setType(int type) {
		this.mType = type;
	}
	private String mCircleId;
	public String getCircleId() {
		return mCircleId;
	}

	public void setCircleId(String mCircleId) {
		this.mCircleId = mCircleId;
	}
	private String mSendTag;
	public String getSendTag() {
		return mSendTag;
	}

	public void setSendTag(String mSendTag) {
		this.mSendTag = mSendTag;
	}
	private int mSendingStatus;
	public int getSendingStatus() {
		return mSendingStatus;
	}

	public void setSendingStatus(int mSendingStatus) {
		this.mSendingStatus = mSendingStatus;
	}
	/**
	 * Only mUploadFiles feeds getAllUploadCount. The tasks in mUploadTasks are not counted there.
	 */
	private List<FileBean> mUploadFiles = new ArrayList<FileBean>();
	private List<TweetUploadTask> mUploadTasks = new ArrayList<TweetUploadTask>();
	public List<TweetUploadTask> getUploadTasks() {
		return mUploadTasks;
	}

	public List<FileBean> getMyFiles() {
		return mMyFiles;
	}

	public void setMyFiles(List<FileBean> mMyFiles) {
		this.mMyFiles = mMyFiles;
	}

	public List<FolderBean> getMyFolders() {
		return mMyFolders;
	}

	public void setMyFolders(List<FolderBean> mMyFolders) {
		this.mMyFolders = mMyFolders;
	}

	private List<FileBean> mMyFiles = new ArrayList<FileBean>();
	private List<FolderBean> mMyFolders = new ArrayList<FolderBean>();
	public List<ContactsBean> getMembers() {
		return mMembers;
	}

	public void setMembers(List<ContactsBean> mMembers) {
		this.mMembers = mMembers;
	}

	private List<ContactsBean> mMembers = new ArrayList<ContactsBean>();
	private List<FileBean> mGroupFiles = new ArrayList<FileBean>();

	public List<FileBean> getGroupFiles() {
		return mGroupFiles;
	}

	public void setGroupFiles(List<FileBean> mGroupFiles) {
		this.mGroupFiles = mGroupFiles;
	}
	private List<FolderBean> mGroupFolders = new ArrayList<FolderBean>();

	public List<FolderBean> getGroupFolders() {
		return mGroupFolders;
	}

	public void setGroupFolders(List<FolderBean> mGroupFolders) {
		this.mGroupFolders = mGroupFolders;
	}
	/**
	 * A value of zero means the count has not been computed yet.
	 */
	private int mAllCount = 0;

	/**
	 * While mAllCount is 0, this reads the size of mUploadFiles and keeps it. With 3 files the
	 * first call returns 3, and after two more files are added it still returns 3. An empty list
	 * leaves mAllCount at 0, so the size is read again on each call.
	 */
	public int getAllUploadCount() {
		if (mAllCount == 0) {
			mAllCount = mUploadFiles.size();
		}
		return mAllCount;
	}

	public void setUploadTasks(List<TweetUploadTask> mUploadTasks) {
		this.mUploadTasks = mUploadTasks;
	}

	public List<FileBean> getUploadFiles() {
		return mUploadFiles;
	}

	/**
	 * Replacing the list does not reset mAllCount, so an already cached count stays in place.
	 */
	public void setUploadFiles(List<FileBean> mUploadFiles) {
		this.mUploadFiles = mUploadFiles;
	}
}
