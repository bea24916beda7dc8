/*
 * Holds one processing record of a form: who acted, the status code and its description, the note,
 * the record type and the modification time. It also holds two attachment lists and the form
 * fields captured with the record. Plain getters and setters store values with no checks.
 */
package com.lanvolia.android.zhiku.model;

import java.util.List;

/**
 * 表单的处理记录
 */
public class FormRecordBean {
	private int mUserId;
	private String mUserName;
	/**
	 * 处理状态
	 */
	private int mStatus;
	/**
	 * 状态描述
	 */
	private String mStatusInfo;
	/**
	 * 处理意见
	 */
	private String mNote;
	/**
	 * 0 流程 1 接收
	 */
	private int mType;
	private String mModifiedTime;
	/**
	 * 附件列表
	 */
	private List<BaseMyBoxBean> mAttachmentList;
	/**
	 * 网络附件列表
	 */
	private List<BaseMyBoxBean> mAttachmentMineList;
	/**
	 * 记录中的表单信息
	 */
	private List<FormBaseInfoBean> mRecordBaseInfoList;

	public int getUserId() {
		return mUserId;
	}

	public void setUserId(int userId) {
		this.mUserId = userId;
	}

	public String getUserName() {
		return mUserName;
	}

	public void setUserName(String userName) {
		this.mUserName = userName;
	}

	public int getStatus() {
		return mStatus;
	}

	public void setStatus(int status) {
		this.mStatus = status;
	}

	public String getStatusInfo() {
		return mStatusInfo;
	}

	public void setStatusInfo(String statusInfo) {
		this.mStatusInfo = statusInfo;
	}

	public String getNote() {
		return mNote;
	}

	public void setNote(String note) {
		this.mNote = note;
	}

	public int getType() {
		return mType;
	}

	public void setType(int type) {
		this.mType = type;
	}

	public String getModifiedTime() {
		return mModifiedTime;
	}

	public void setModifiedTime(String modifiedTime) {
		this.mModifiedTime = modifiedTime;
	}

	public List<BaseMyBoxBean> getAttachmentList() {
		return mAttachmentList;
	}

	/**
	 * The list is stored as given and the getter returns that same object, so changes made through
	 * either reference are seen by both. This holds for all three list fields.
	 */
	public void setAttachmentList(List<BaseMyBoxBean> list) {
		this.mAttachmentList = list;
	}

	public List<BaseMyBoxBean> getAttachmentMineList() {
		return mAttachmentMineList;
	}

	public void setAttachmentMineList(List<BaseMyBoxBean> list) {
		this.mAttachmentMineList = list;
	}

	public List<FormBaseInfoBean> getRecordBaseInfoList() {
		return mRecordBaseInfoList;
	}

	public void setRecordBaseInfoList(List<FormBaseInfoBean> list) {
		this.mRecordBaseInfoList = list;
	}
}
