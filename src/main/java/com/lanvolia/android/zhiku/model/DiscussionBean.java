/*
 * Mutable holder for one discussion, with a getter and setter per field that store values without
 * validation. The remote id is a String, while the owner id is an int.
 */
package com.lanvolia.android.zhiku.model;

import java.util.List;

public class DiscussionBean {
	private String mRemoteId;
	private String mSubject;
	private int mOwnerId;
	private String mOwnerName;
	/**
	 * Starts null, not empty. setUsers keeps the caller's list reference, so later changes to that
	 * list show through getUsers.
	 */
	private List<UserBean> mUsers = null;
	private String mTime;
	/**
	 * Starts at 0; nothing here increments it, so callers set the count outright.
	 */
	private int mUnReadCount = 0;
	private int mType;
	private String mCircleId;
	
	public String getRemoteId() {
		return mRemoteId;
	}
	public void setRemoteId(String mRemoteId) {
		this.mRemoteId = mRemoteId;
	}
	public String getSubject() {
		return mSubject;
	}
	public void setSubject(String mSubject) {
		this.mSubject = mSubject;
	}
	public int getOwnerId() {
		return mOwnerId;
	}
	public void setOwnerId(int mOwnerId) {
		this.mOwnerId = mOwnerId;
	}
	public String getOwnerName() {
		return mOwnerName;
	}
	public void setOwnerName(String mOwnerName) {
		this.mOwnerName = mOwnerName;
	}
	public List<UserBean> getUsers() {
		return mUsers;
	}
	public void setUsers(List<UserBean> mUsers) {
		this.mUsers = mUsers;
	}
	public String getTime() {
		return mTime;
	}
	public void setTime(String mTime) {
		this.mTime = mTime;
	}

	public int getUnReadCount() {
		return mUnReadCount;
	}
	public void setUnReadCount(int mUnReadCount) {
		this.mUnReadCount = mUnReadCount;
	}
	public int getType() {
		return mType;
	}
	public void setType(int mType) {
		this.mType = mType;
	}
	public String getCircleId() {
		return mCircleId;
	}
	public void setCircleId(String mCircleId) {
		this.mCircleId = mCircleId;
	}
}
