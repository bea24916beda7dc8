/*
 * Holds one notification: remote id, icon photo id, content, an operation code, read and handled
 * flags, sender name, time, channel id, name and type, and the request and refusal reasons. Every
 * field starts as null or false and is changed only through the setters, which store values
 * without checks.
 */
package com.lanvolia.android.zhiku.model;

/**
 * 通知
 * 
 */
public class NoticeBean {

	/**
	 * 通知远程id
	 */
	private String mRemoteId;
	/**
	 * 应用图标id
	 */
	private String mPhotoId;
	/**
	 * 通知内容
	 */
	private String mNoticeContent;
	/**
	 * 通知操作 2- 你收到了频道的群组通知 3-你的好友发送了邮件给你
	 * 5-xxxxx向你的频道【通用概念】“邮件，文件夹，传递文件夹”【具体语义】提出了编辑等相应申诉 11--新消息：你收到了...
	 * 12--未读动态：频道...有..条未读动态 14--事务：处理事务 15--发送好友申请：....向你发出了好友申请，点同意 16--频道解散:
	 * ...频道已解散 17--频道申请：...向频道发出了申请，点同意 18--频道转让 19--被频道踢出：您已被管理员踢出频道 13--同意好友申请
	 * 20--同意频道申请
	 */
	private String mNoticeOperate;
	/**
	 * 当前通知是否已读 (true 为已读，false为未读)
	 */
	private boolean mIsRead;
	/**
	 * 发件人姓名
	 */
	private String mFromName;
	/**
	 * 通知时间
	 */
	private String mCreateTime;
	/**
	 * 频道id
	 */
	private String mCircleId;
	/**
	 * 频道名字
	 */
	private String mCircleName;
	/**
	 * 当前频道id类型 P-开放属性 M-私密属性
	 */
	private String mCircleType;
	/**
	 * 申请原由/转让原由
	 */
	private String mReason;
	/**
	 * 是否处理
	 */
	private boolean mTransact;
	/**
	 * 频道管理申请员拒绝原由
	 */
	private String mRefuseReason;

	public String getPhotoId() {
		return mPhotoId;
	}

	public void setPhotoId(String mPhotoId) {
		this.mPhotoId = mPhotoId;
	}

	public String getRemoteId() {
		return mRemoteId;
	}

	public void setRemoteId(String mRemoteId) {
		this.mRemoteId = mRemoteId;
	}

	/**
	 * The operation code is a String, so callers compare text such as "11" rather than ints; null
	 * means unset.
	 */
	public String getNoticeOperate() {
		return mNoticeOperate;
	}

	public void setNoticeOperate(String noticeOperate) {
		this.mNoticeOperate = noticeOperate;
	}

	public String getNoticeContent() {
		return mNoticeContent;
	}

	public void setNoticeContent(String noticeContent) {
		this.mNoticeContent = noticeContent;
	}

	/**
	 * Capitalised name, unlike isTransact below; true means read.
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

	public void setFromName(String fromName) {
		this.mFromName = fromName;
	}

	public String getCreateTime() {
		return mCreateTime;
	}

	public void setCreateTime(String createTime) {
		this.mCreateTime = createTime;
	}

	public String getCircleId() {
		return mCircleId;
	}

	public void setCircleId(String circleId) {
		this.mCircleId = circleId;
	}

	public String getCircleName() {
		return mCircleName;
	}

	public void setCircleName(String circleName) {
		this.mCircleName = circleName;
	}

	/**
	 * Stored as the raw letter string, "P" or "M" per the field note, with no check against those
	 * values.
	 */
	public String getCircleType() {
		return mCircleType;
	}

	public void setCircleType(String circleType) {
		this.mCircleType = circleType;
	}

	public String getReason() {
		return mReason;
	}

	public void setReason(String reason) {
		this.mReason = reason;
	}

	/**
	 * The handled flag starts false and changes only through setTransact.
	 */
	public boolean isTransact() {
		return mTransact;
	}

	public void setTransact(boolean isTransact) {
		this.mTransact = isTransact;
	}

	public String getRefuseReason() {
		return mRefuseReason;
	}

	/**
	 * Stored as given; nothing links it to mTransact, so setting a refusal reason does not mark
	 * the notice as handled.
	 */
	public void setRefuseReason(String refuseReason) {
		this.mRefuseReason = refuseReason;
	}
}
