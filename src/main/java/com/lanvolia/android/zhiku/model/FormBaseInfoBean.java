/*
 * Describes one field of a form: id, name, default value, description, a numeric type and
 * sub-type, a required flag, choice items, contact lists and attachment lists. Its state changes
 * only through setters, which store values as given with no range checks. FormBean.isBaseInfoLegal
 * reads the type, the required flag and the default value when it checks a list of these objects.
 */
package com.lanvolia.android.zhiku.model;

import java.util.List;

public class FormBaseInfoBean {

	/**
	 * id
	 */
	private String mId;
	/**
	 * 名字
	 */
	private String mName;
	/**
	 * 默认值
	 */
	private String mDefaultValue;
	/**
	 * 描述
	 */
	private String mDescription;
	/**
	 * 类型 （1-14）
	 */
	private int mType;// 1-14
	/**
	 * （只适用文本框）（1 单行， 2 多行）
	 */
	private int mItemType;// 1，2
	/**
	 * 是否必填 Y：必填 N:非必填
	 */
	private boolean isRequired;
	/**
	 * 只适应单选，多选
	 */
	private List<String> mSelectItems;

	/**
	 * 抄送人列表
	 */
	private List<ContactsBean> mMemberList;
	/**
	 * 抄送人员列表
	 */
	private List<ContactsBean> mContactsList;
	/**
	 * 网络附件列表
	 */
	private List<BaseMyBoxBean> mAttachmentMineList;
	/**
	 * A separate attachment list with its own getter and setter; nothing here merges it with the
	 * mine list or the general list.
	 */
	private List<BaseMyBoxBean> mAttachmentCircleList;
	/**
	 * General attachment list, kept apart from the two lists above; each of the three is set and
	 * read independently.
	 */
	private List<BaseMyBoxBean> mAttachmentList;
	/**
	 * 是否可编辑富文本
	 */
	private boolean isAllowEditRichtext;

	public String getId() {
		return mId;
	}

	public void setId(String id) {
		this.mId = id;
	}

	public String getName() {
		return mName;
	}

	public void setName(String name) {
		this.mName = name;
	}

	/**
	 * Returned as stored. For a required field of type 5 or 11, FormBean.isBaseInfoLegal treats a
	 * null or empty value here as not filled in.
	 */
	public String getDefaultValue() {
		return mDefaultValue;
	}

	public void setDefaultValue(String defaultValue) {
		this.mDefaultValue = defaultValue;
	}

	public String getDescription() {
		return mDescription;
	}

	public void setDescription(String discription) {
		this.mDescription = discription;
	}

	public int getType() {
		return mType;
	}

	/**
	 * Any int is stored, even though the field note gives a range of 1 to 14.
	 */
	public void setType(int type) {
		this.mType = type;
	}

	public int getItemType() {
		return mItemType;
	}

	/**
	 * No check against the documented 1 or 2, and nothing ties this value to the text-box type.
	 */
	public void setItemType(int itemType) {
		this.mItemType = itemType;
	}

	/**
	 * isBaseInfoLegal in FormBean reads this only for types 5 and 11.
	 */
	public boolean isRequired() {
		return isRequired;
	}

	public void setRequired(boolean isRequired) {
		this.isRequired = isRequired;
	}

	public List<String> getSelectItems() {
		return mSelectItems;
	}

	/**
	 * Keeps the caller's list reference, so later changes to that list show through
	 * getSelectItems.
	 */
	public void setSelectItems(List<String> list) {
		this.mSelectItems = list;
	}

	public List<BaseMyBoxBean> getAttachmentList() {
		return mAttachmentList;
	}

	public void setAttachmentList(List<BaseMyBoxBean> list) {
		this.mAttachmentList = list;
	}

	public List<BaseMyBoxBean> getAttachmentMineList() {
		return mAttachmentMineList;
	}

	public void setAttachmentMineList(List<BaseMyBoxBean> list) {
		this.mAttachmentMineList = list;
	}

	public List<BaseMyBoxBean> getAttachmentCircleList() {
		return mAttachmentCircleList;
	}

	public void setAttachmentCircleList(List<BaseMyBoxBean> list) {
		this.mAttachmentCircleList = list;
	}

	public List<ContactsBean> getMemberList() {
		return mMemberList;
	}

	/**
	 * Member and contact lists are stored by reference, like the attachment lists; the getters
	 * hand back those same list objects.
	 */
	public void setMemberList(List<ContactsBean> memberList) {
		this.mMemberList = memberList;
	}

	public List<ContactsBean> getContactsList() {
		return mContactsList;
	}

	public void setContactsList(List<ContactsBean> list) {
		this.mContactsList = list;
	}

	public boolean isAllowEditRichtext() {
		return isAllowEditRichtext;
	}

	public void setAllowEditRichtext(boolean isAllowEditRichtext) {
		this.isAllowEditRichtext = isAllowEditRichtext;
	}

}
