/*
 * Mutable record for one dynamic entry: the posting user's id, name and photo id, the content and
 * creation time, and the folder, circle and object it refers to. Each field has a getter and
 * setter that store and return it unchanged. Only the default constructor exists, so every string
 * starts null and every int 0.
 */
package com.lanvolia.android.zhiku.model;

public class DynamicBean {
	/**
	 * Identifier types are mixed: the entry, folder, circle and object ids are Strings, while the
	 * user and share-user ids are ints.
	 */
	private String mRemoteId;
	private int mUserId;
	private String mUserName;
	private String mContent;
	private String mCreateTime;
	private String mUserPhotoId;
	private String mParentFolderId;
	private String mParentFolderName;
	private String mCircleId;
	private String mObjName;
	private String mObjId;
	/**
	 * These two ints read 0 when never set, which callers cannot tell apart from an explicit 0.
	 */
	private int mShareUserId;
	private int mDiskType;
	
	public String getRemoteId() {
		return mRemoteId;
	}
	public void setRemoteId(String mRemoteId) {
		this.mRemoteId = mRemoteId;
	}
	public int getUserId() {
		return mUserId;
	}
	public void setUserId(int mUserId) {
		this.mUserId = mUserId;
	}
	public String getUserName() {
		return mUserName;
	}
	public void setUserName(String mUserName) {
		this.mUserName = mUserName;
	}
	public String getContent() {
		return mContent;
	}
	public void setContent(String mContent) {
		this.mContent = mContent;
	}

	/**
	 * Times are kept as Strings exactly as set; no parsing or formatting happens here.
	 */
	public String getCreateTime() {
		return mCreateTime;
	}
	public void setCreateTime(String mCreateTime) {
		this.mCreateTime = mCreateTime;
	}
	public String getUserPhotoId() {
		return mUserPhotoId;
	}
	public void setUserPhotoId(String mUserPhotoId) {
		this.mUserPhotoId = mUserPhotoId;
	}
	public String getParentFolderId() {
		return mParentFolderId;
	}
	public void setParentFolderId(String mParentFolderId) {
		this.mParentFolderId = mParentFolderId;
	}
	public String getParentFolderName() {
		return mParentFolderName;
	}
	public void setParentFolderName(String mParentFolderName) {
		this.mParentFolderName = mParentFolderName;
	}
	public String getCircleId() {
		return mCircleId;
	}
	public void setCircleId(String mCircleId) {
		this.mCircleId = mCircleId;
	}
	public String getObjName() {
		return mObjName;
	}
	public void setObjName(String mObjName) {
		this.mObjName = mObjName;
	}
	public String getObjId() {
		return mObjId;
	}
	public void setObjId(String mObjId) {
		this.mObjId = mObjId;
	}
	public int getShareUserId() {
		return mShareUserId;
	}
	public void setShareUserId(int mShareUserId) {
		this.mShareUserId = mShareUserId;
	}
	public int getDiskType() {
		return mDiskType;
	}
	public void setDiskType(int mDiskType) {
		this.mDiskType = mDiskType;
	}
}
