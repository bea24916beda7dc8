/*
 * Plain mutable holder for one contact-list entry: each field has a getter and setter that store
 * or return it with no checks or conversion. Nothing is initialised, so a fresh instance reports 0
 * for every int, false for every flag and null for every string until a setter runs.
 */
package com.lanvolia.android.zhiku.model;

public class ContactsBean {
	private String mPhotoId;
	/**
	 * Protected rather than private, so subclasses and classes in this package can write these
	 * three fields directly, bypassing the setters.
	 */
	protected int mRemoteId;
	protected String mName;
	protected int mType;
	/**
	 * Three entry-kind constants; no method here compares mType against them or rejects other
	 * values, so keeping setType within them is up to callers.
	 */
	public final static int USER_TYPE = 1;
	public final static int DEPARTMENT_TYPE = 2;
	public final static int PROJECT_TYPE = 3;
	private int mParentId;
	private boolean isChangedState;
	private boolean isVisible;
	private String mConAccount;
	private String mPhoneNum;
	private int mFriendId;
	private String mCircleId;
	private boolean isFriend;
	private String mSignature;
	private boolean isForceVisible; //用于强制显示的控制
	private String mReadTime;
	
	private boolean isAllowDel;
	
	public String getCircleId() {
		return mCircleId;
	}
	public void setCircleId(String mCircleId) {
		this.mCircleId = mCircleId;
	}
	/**
	 * Flags named with an is prefix get accessors that drop it, e.g. the field isChangedState is
	 * read by isChangedState and written by setChangedState.
	 */
	public boolean isChangedState() {
		return isChangedState;
	}
	public void setChangedState(boolean isChangedState) {
		this.isChangedState = isChangedState;
	}
	public boolean isVisible() {
		return isVisible;
	}
	public void setVisible(boolean isVisible) {
		this.isVisible = isVisible;
	}
	public int getFriendId() {
		return mFriendId;
	}
	public void setFriendId(int mFriendId) {
		this.mFriendId = mFriendId;
	}
	public String getPhotoId() {
		return mPhotoId;
	}
	public void setPhotoId(String mPhotoId) {
		this.mPhotoId = mPhotoId;
	}
	public int getRemoteId() {
		return mRemoteId;
	}
	public void setRemoteId(int mRemoteId) {
		this.mRemoteId = mRemoteId;
	}
	public String getName() {
		return mName;
	}
	public void setName(String mName) {
		this.mName = mName;
	}
	public int getType() {
		return mType;
	}
	public void setType(int mType) {
		this.mType = mType;
	}
	public int getParentId() {
		return mParentId;
	}
	public void setParentId(int mParentId) {
		this.mParentId = mParentId;
	}
	public String getConAccount() {
		return mConAccount;
	}
	public void setConAccount(String mConAccount) {
		this.mConAccount = mConAccount;
	}
	public String getPhoneNum() {
		return mPhoneNum;
	}
	public void setPhoneNum(String mPhoneNum) {
		this.mPhoneNum = mPhoneNum;
	}
	public boolean isFriend() {
		return isFriend;
	}
	public void setFriend(boolean isFriend) {
		this.isFriend = isFriend;
	}
	public boolean isForceVisible() {
		return isForceVisible;
	}
	public void setForceVisible(boolean isForceVisible) {
		this.isForceVisible = isForceVisible;
	}
	public String getSignature() {
		return mSignature;
	}
	public void setSignature(String mSignature) {
		this.mSignature = mSignature;
	}
	public String getReadTime() {
		return mReadTime;
	}
	public void setReadTime(String mReadTime) {
		this.mReadTime = mReadTime;
	}
	public boolean isAllowDel() {
		return isAllowDel;
	}
	public void setAllowDel(boolean isAllowDel) {
		this.isAllowDel = isAllowDel;
	}
}
