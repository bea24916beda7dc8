/*
 * Holds one approval-flow node: its member list, a numeric node type, a countersign flag, a
 * visibility flag, and a local id. The id is built once, when the object is created, by appending
 * a random number to DateUtil.getCurrentDate().
 */
package com.lanvolia.android.zhiku.model;

import com.lanvolia.android.zhiku.utils.DateUtil;

import java.util.List;

public class FormNodeBean {

	/**
	 * 节点人员头像+名字,也有可能是"频道"
	 */
	private List<ContactsBean> mMemberList;
	/**
	 * 节点类型 1：接收人 2：自定义流程节点 3：固定流程节点
	 */
	private int mType;
	/**
	 * 是否会签
	 */
	private boolean isCounterSign;
	/**
	 * 是否可见，这是内部标志，不用去管
	 */
	private boolean isVisible;
	/**
	 * 本地id,默认为timeStamp
	 */
	private String mLocalId = DateUtil.getCurrentDate() + ""+random();

	public List<ContactsBean> getMemberList() {
		return mMemberList;
	}

	public void setMemberList(List<ContactsBean> memberList) {
		this.mMemberList = memberList;
	}

	public int getType() {
		return mType;
	}

	public void setType(int type) {
		this.mType = type;
	}

	public boolean isCounterSign() {
		return isCounterSign;
	}

	public void setCounterSign(boolean isCounterSign) {
		this.isCounterSign = isCounterSign;
	}

	/**
	 * No setter exists, so every call returns the id built at construction. Two nodes get distinct
	 * ids only if the date strings or the random suffixes differ.
	 */
	public String getLocalId() {
		return mLocalId;
	}
	public boolean isVisible() {
		return isVisible;
	}

	public void setVisible(boolean isVisible) {
		this.isVisible = isVisible;
	}

	/**
	 * Math.random() lies in [0,1), so the cast yields 0 to 999; for example, 0.4567 gives 456.
	 */
	private long random(){
		return (long) (Math.random()*1000);
	}
}
