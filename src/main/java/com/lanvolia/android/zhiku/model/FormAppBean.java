/*
 * Plain holder for one form application: remote id, name, icon photo id, owner name, and creation
 * and last-update times. All are strings with matching getters and setters.
 */
package com.lanvolia.android.zhiku.model;

public class FormAppBean {

	/**
	 * 应用远程id
	 */
	private String mRemoteId;
	/**
	 * 应用名字
	 */
	private String mName;
	/**
	 * 应用图标id
	 */
	private String mPhotoId;
	/**
	 * 应用创建时间
	 */
	private String mCreateTime;
	/**
	 * Owner name has no doc comment of its own; like the other fields, it stays null until set.
	 */
	private String mOwnerName;
	/**
	 * 最近一次更新时间
	 */
	private String mModifiedTime;

	/**
	 * Getters return the stored reference and setters overwrite it without checks, so null and
	 * empty values pass through unchanged.
	 */
	public String getRemoteId() {
		return mRemoteId;
	}

	public void setRemoteId(String remoteId) {
		this.mRemoteId = remoteId;
	}

	public String getName() {
		return mName;
	}

	public void setName(String name) {
		this.mName = name;
	}

	public String getPhotoId() {
		return mPhotoId;
	}

	public void setPhotoId(String photoId) {
		this.mPhotoId = photoId;
	}

	public String getCreateTime() {
		return mCreateTime;
	}

	public void setCreateTime(String createTime) {
		this.mCreateTime = createTime;
	}

	public String getOwnerName() {
		return mOwnerName;
	}

	public void setOwnerName(String ownerName) {
		this.mOwnerName = ownerName;
	}

	public String getModifiedTime() {
		return mModifiedTime;
	}

	public void setModifiedTime(String modifiedTime) {
		this.mModifiedTime = modifiedTime;
	}

}
