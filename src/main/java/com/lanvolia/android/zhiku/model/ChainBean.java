/*
 * Holds one on-chain record as fields with getters and setters and no other logic. The status is
 * kept twice: as display text in mStatus and as a code in mStatusType. The setters do not keep the
 * two in step.
 */
package com.lanvolia.android.zhiku.model;

public class ChainBean {
	/**
	 * 区块链远程主键
	 **/
	private String mRemoteId;

	/**
	 * 区块链记录中的编号
	 * **/
	private String mOrderId;
	/**
	 * 主题
	 **/
	private String mTitle;
	/**
	 * 对象的数量
	 **/
	private int mObjNum;
	/**
	 * 上链状态（中文）
	 **/
	private String mStatus;
	/**
	 * 上链状态类型
	 **/
	private int mStatusType;
	/**
	 * 上链网址
	 **/
	private String mChainUrl;
	/**
	 * 上链编号
	 **/
	private String mChainCode;
	/**
	 * 查看数量
	 **/
	private int mViewNum;

	/**
	 * 备注
	 **/
	private String mNote;

	/**
	 * 创建时间
	 **/
	private String mCreateTime;

	/**
	 * 修改时间
	 **/

	private String mModifyTime;

	public String getRemoteId() {
		return mRemoteId;
	}

	public void setRemoteId(String remoteId) {
		this.mRemoteId = remoteId;
	}

	/**
	 * The order id is a second identifier, stored apart from the remote id; nothing here links or
	 * checks the two.
	 */
	public String getOrderId() {
		return mOrderId;
	}

	public void setOrderId(String orderId) {
		this.mOrderId = orderId;
	}

	public String getTitle() {
		return mTitle;
	}

	public void setTitle(String title) {
		this.mTitle = title;
	}

	/**
	 * The counts default to 0 and the setters accept any int, negative values included.
	 */
	public int getObjNum() {
		return mObjNum;
	}

	public void setObjNum(int objNum) {
		this.mObjNum = objNum;
	}

	/**
	 * Returns only the display text; compare codes through getStatusType instead.
	 */
	public String getStatus() {
		return mStatus;
	}

	public void setStatus(String status) {
		this.mStatus = status;
	}

	/**
	 * Returns 0 until set, because the field has no initializer.
	 */
	public int getStatusType() {
		return mStatusType;
	}

	public void setStatusType(int statusType) {
		this.mStatusType = statusType;
	}

	public String getChainUrl() {
		return mChainUrl;
	}

	public void setChainUrl(String chainUrl) {
		this.mChainUrl = chainUrl;
	}

	public String getChainCode() {
		return mChainCode;
	}

	public void setChainCode(String chainCode) {
		this.mChainCode = chainCode;
	}

	public int getViewNum() {
		return mViewNum;
	}

	public void setViewNum(int viewNum) {
		this.mViewNum = viewNum;
	}

	public String getNote() {
		return mNote;
	}

	public void setNote(String note) {
		this.mNote = note;
	}

	/**
	 * The create and modify times are plain strings that are never parsed, so their order cannot
	 * be compared here.
	 */
	public String getCreateTime() {
		return mCreateTime;
	}

	public void setCreateTime(String createTime) {
		this.mCreateTime = createTime;
	}

	public String getModifyTime() {
		return mModifyTime;
	}

	public void setModifyTime(String modifyTime) {
		this.mModifyTime = modifyTime;
	}

}
