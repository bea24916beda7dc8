/*
 * Stores one circle's data: owner, type, permission list, storage sizes, grade, membership and
 * visibility flags. It has only getters and setters and no logic.
 */
package com.lanvolia.android.zhiku.model;

import java.util.List;

public class CircleBean {
	/**
	 * Null until setRemoteId is called; nothing here ensures that it is set.
	 */
	private String mRemoteId = null;
	private String mName;
	private int mOwnerId;
	private String mOwnerName;
	private int mType;
	private List<PermissionBean> mPermissionList;
	/**
	 * The sizes are floats stored as given, with no check that the used size stays within the
	 * total.
	 */
	private float mTotalSize;
	private float mUsedSize;
	private String mNote;
	private String mPhotoId;
	/** 权限等级 **/
	private int mGrade;
	/**
	 * 是否是成员
	 **/
	private boolean mIsMember;

	/**
	 * Both flags default to false and are set on their own; setting one never changes the other.
	 */
	private boolean isVisible;
	private boolean isDeny;

	public boolean isDeny() {
		return isDeny;
	}

	public void setDeny(boolean isDeny) {
		this.isDeny = isDeny;
	}

	public boolean isVisible() {
		return isVisible;
	}

	public void setVisible(boolean isVisible) {
		this.isVisible = isVisible;
	}

	/**
	 * Returns the stored list, which is null until set, and not a copy.
	 */
	public List<PermissionBean> getPermissionList() {
		return mPermissionList;
	}

	public void setPermissionList(List<PermissionBean> permissionList) {
		this.mPermissionList = permissionList;
	}

	public String getPhotoId() {
		return mPhotoId;
	}

	public void setPhotoId(String photoId) {
		this.mPhotoId = photoId;
	}

	public float getTotalSize() {
		return mTotalSize;
	}

	public void setTotalSize(float totalSize) {
		this.mTotalSize = totalSize;
	}

	public float getUsedSize() {
		return mUsedSize;
	}

	public void setUsedSize(float usedSize) {
		this.mUsedSize = usedSize;
	}

	public String getNote() {
		return mNote;
	}

	public void setNote(String note) {
		this.mNote = note;
	}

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

	public int getOwnerId() {
		return mOwnerId;
	}

	public void setOwnerId(int ownerId) {
		this.mOwnerId = ownerId;
	}

	public String getOwnerName() {
		return mOwnerName;
	}

	public void setOwnerName(String ownerName) {
		this.mOwnerName = ownerName;
	}

	public int getType() {
		return mType;
	}

	public void setType(int type) {
		this.mType = type;
	}

	/**
	 * The grade is stored as given, with no range check.
	 */
	public int getGrade() {
		return mGrade;
	}

	public void setGrade(int grade) {
		this.mGrade = grade;
	}

	public boolean isMember() {
		return mIsMember;
	}

	public void setMember(boolean isMember) {
		this.mIsMember = isMember;
	}

}
