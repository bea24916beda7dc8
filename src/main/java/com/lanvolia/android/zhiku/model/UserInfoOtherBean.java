/*
 * Holds one extra contact entry of a user. UserJson.parseUser fills it from "others" items, with
 * the value URL-decoded, and updateInfoJson writes the same five fields back.
 */
package com.lanvolia.android.zhiku.model;

/**
 * 用户的其他联系方式
 */
public class UserInfoOtherBean {
	private String mId;
	/**
	 * 类型 phone：电话 email：邮箱 custom：自定义
	 */
	private String mType;
	/**
	 * 名称
	 */
	private String mKey;
	/**
	 * 内容
	 */
	private String mValue;
	/**
	 * 是否可编辑
	 */
	private int mEditable;

	public String getId() {
		return mId;
	}

	public void setId(String id) {
		this.mId = id;
	}

	public String getType() {
		return mType;
	}

	public void setType(String type) {
		this.mType = type;
	}

	public String getKey() {
		return mKey;
	}

	public void setKey(String key) {
		this.mKey = key;
	}

	public String getValue() {
		return mValue;
	}

	public void setValue(String value) {
		this.mValue = value;
	}

	public int getEditable() {
		return mEditable;
	}

	/**
	 * Kept as the int the server sent; it is read with optInt, so a missing key gives 0.
	 */
	public void setEditable(int editable) {
		this.mEditable = editable;
	}
}
