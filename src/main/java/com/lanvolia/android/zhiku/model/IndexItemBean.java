/*
 * Data holder for one index entry, carrying the item type, title, content, time, new-message
 * count, sender details, a tweet id and local id, and an attached discussion bean. The fields have
 * package access, so classes in the model package can read and write them without going through
 * the accessors.
 */
package com.lanvolia.android.zhiku.model;

/**
 * 索引类，有消息索引，未读动态，未读联系人等索引
 * 
 */
public class IndexItemBean {
	/**
	 * 类型
	 */
	int mItemType;
	/**
	 * 标题
	 */
	String mTitle;
	/**
	 * 内容不解释
	 */
	String content;
	/**
	 * 创建时间
	 */
	String mCreateTime;
	/**
	 * 新消息数目
	 */
	int mNewCount;
	/**
	 * 该次新消息来自那个好友
	 */
	int mFromUserId;
	/**
	 * 该次新消息来自那个好友的名字
	 */
	String mFromUserName;
	/**
	 * 该次新消息来自那个好友的头像
	 */
	String mFromUserPhoto;
	/**
	 * 作为discussionId保存在数据库中(唯一)
	 */
	String mTweetId;
	
	
	/**
	 * Numeric local id, separate from the string mTweetId; it starts at 0 until set.
	 */
	long mTweetLocalId = 0; 
	
	
	/**
	 * 处理后删除
	 */
	DiscussionBean mTalkBean;

	public int getItemType() {
		return mItemType;
	}

	public void setItemType(int itemType) {
		this.mItemType = itemType;
	}

	public String getTitle() {
		return mTitle;
	}

	public void setTitle(String title) {
		this.mTitle = title;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getCreateTime() {
		return mCreateTime;
	}

	public void setCreateTime(String createTime) {
		this.mCreateTime = createTime;
	}

	/**
	 * The count is a plain int with no lower bound, so negative values are stored as given.
	 */
	public int getNewCount() {
		return mNewCount;
	}

	public void setNewCount(int newCount) {
		this.mNewCount = newCount;
	}

	public int getFromUserId() {
		return mFromUserId;
	}

	public void setFromUserId(int fromUserId) {
		this.mFromUserId = fromUserId;
	}

	public String getFromUserPhoto() {
		return mFromUserPhoto;
	}

	public void setFromUserPhoto(String fromUserPhoto) {
		this.mFromUserPhoto = fromUserPhoto;
	}

	public String getFromUserName() {
		return mFromUserName;
	}

	public void setFromUserName(String fromUserName) {
		this.mFromUserName = fromUserName;
	}

	public DiscussionBean getTalkBean() {
		return mTalkBean;
	}

	/**
	 * Stores the reference as given; this class never clears it.
	 */
	public void setTalkBean(DiscussionBean talkBean) {
		this.mTalkBean = talkBean;
	}

	public String getTweetId() {
		return mTweetId;
	}

	public void setTweetId(String tweetId) {
		this.mTweetId = tweetId;
	}

	public long getTweetLocalId() {
		return mTweetLocalId;
	}

	/**
	 * Despite the parameter name, this writes mTweetLocalId, not mTweetId.
	 */
	public void setTweetLocalId(long mTweetId) {
		this.mTweetLocalId = mTweetId;
	}

}
