/*
 * Holds one announcement as plain fields with getters and setters, plus the integer codes that
 * select which kind of announcement list to request. There is no logic beyond storing values.
 */
package com.lanvolia.android.zhiku.model;

import java.util.List;

public class AnnounceBean {
	/**
	 * The codes are plain ints, not an enum, so any int fits where one is expected. The values 1
	 * to 5 are each used exactly once.
	 */
	public static final int GET_ANNOUNCE_TYPE_ALL = 5; // 既包含已读公告,又包含未读公告
	public static final int GET_ANNOUNCE_TYPE_MANAGER = 1; // 管理员发布的公告
	public static final int GET_ANNOUNCE_TYPE_READ = 2; // 已读公告
	public static final int GET_ANNOUNCE_TYPE_UNREAD_BACKWORD = 3; // 未读公告--往前
	public static final int GET_ANNOUNCE_TYPE_UNREAD_FORWARD = 4; // 未读公告--往后

	/**
	 * Starts at 0 until set; the setter accepts any int without a range check.
	 */
	private int mAccCount;
	private String mContent;
	/**
	 * Times are kept as strings and never parsed here, so their format is whatever the setter was
	 * given.
	 */
	private String mCreateTime;
	private String mFromObj;
	private int mOwnerId;
	private String mReadtime;
	private String mRemoteId;
	private String mResFileExt;
	/**
	 * The Res fields together describe an attached resource: its id, name, folder name and
	 * extension are stored separately, and nothing here ties them to each other.
	 */
	private String mResFileId;
	private String mResFileName;
	private String mResFolderName;
	private String mTargets;
	private String mTitle;
	/**
	 * Stays null until setFileList is called, so callers must treat null and an empty list as
	 * separate cases.
	 */
	private List<BaseMyBoxBean> mFileList = null;

	public String getRemoteId() {
		return mRemoteId;
	}

	public void setRemoteId(String remoteId) {
		this.mRemoteId = remoteId;
	}

	public String getTitle() {
		return mTitle;
	}

	public void setTitle(String title) {
		this.mTitle = title;
	}

	public String getContent() {
		return mContent;
	}

	public void setContent(String content) {
		this.mContent = content;
	}

	public String getFromObj() {
		return mFromObj;
	}

	public void setFromObj(String fromObj) {
		this.mFromObj = fromObj;
	}

	public String getTargets() {
		return mTargets;
	}

	public void setTargets(String targets) {
		this.mTargets = targets;
	}

	/**
	 * 发布公告的时间
	 * 
	 * @return
	 */
	public String getCreateTime() {
		return mCreateTime;
	}

	/**
	 * 修改发布公告的时间
	 * 
	 * @param createTime
	 */
	public void setCreateTime(String createTime) {
		this.mCreateTime = createTime;
	}

	/**
	 * 获取隶属文件夹内的文件
	 * 
	 * @return
	 */
	public List<BaseMyBoxBean> getFileList() {
		// Returns the stored list itself, so changes made by the caller show up in this bean.
		return mFileList;
	}

	/**
	 * 设置隶属文件夹内的文件
	 * 
	 * @param fileList
	 */
	public void setFileList(List<BaseMyBoxBean> fileList) {
		this.mFileList = fileList;
	}

	public String getReadtime() {
		return mReadtime;
	}

	public void setReadtime(String readtime) {
		this.mReadtime = readtime;
	}

	public int getOwnerId() {
		return mOwnerId;
	}

	public void setOwnerId(int ownerId) {
		this.mOwnerId = ownerId;
	}

	public String getResFileName() {
		return mResFileName;
	}

	public void setResFileName(String resFileName) {
		this.mResFileName = resFileName;
	}

	public String getResFolderName() {
		return mResFolderName;
	}

	public void setResFolderName(String resFolderName) {
		this.mResFolderName = resFolderName;
	}

	public String getResFileId() {
		return mResFileId;
	}

	public void setResFileId(String resFileId) {
		this.mResFileId = resFileId;
	}

	public String getResFileExt() {
		return mResFileExt;
	}

	public void setResFileExt(String resFileExt) {
		this.mResFileExt = resFileExt;
	}

	public int getAccCount() {
		return mAccCount;
	}

	public void setAccCount(int accCount) {
		this.mAccCount = accCount;
	}

}
