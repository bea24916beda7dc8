/*
 * Holds the values for one form send: the flow app id, step, base info, three node lists, the
 * record, the form JSON and a form id. The nine-argument constructor fills most fields, but
 * mSendType and mFormId are set only through their setters.
 */
package com.lanvolia.android.zhiku.activity.flowapp;

import com.lanvolia.android.zhiku.model.FormBaseInfoBean;
import com.lanvolia.android.zhiku.model.FormNodeBean;
import com.lanvolia.android.zhiku.model.FormRecordBean;

import java.util.List;

public class TempSendObj {

	/**
	 * Stays 0 when the no-argument constructor is used.
	 */
	private int type = 0;
	/**
	 * Not set by either constructor, so it stays 0 until setSendType is called.
	 */
	private int mSendType;
	private String mFlowAppId;
	private int mStep;
	private List<FormBaseInfoBean> mBaseInfoList;
	/**
	 * These lists stay null under the no-argument constructor, so their getters can return null.
	 */
	private List<FormNodeBean> dynamicNodeList = null;
	private List<FormNodeBean> fixedNodeList = null;
	private List<FormNodeBean> acceptNodeList = null;
	private FormRecordBean mFormRecordBean = null;
	private String mFormInfoJson = null;
	/**
	 * Not set by either constructor; stays "-1" until setFormId is called.
	 */
	private String mFormId = "-1";
	
	public TempSendObj() {
		super();
	}

	/**
	 * The lists and the record are stored as the references passed in, so later changes the caller
	 * makes to them show through here.
	 */
	public TempSendObj(int type, String flowAppId, int step, List<FormBaseInfoBean> baseInfoList,
			List<FormNodeBean> dynamicNodeList, List<FormNodeBean> fixedNodeList,
			List<FormNodeBean> acceptNodeList, FormRecordBean formRecordBean, String formInfoJson) {
		super();
		this.type = type;
		this.mFlowAppId = flowAppId;
		this.mStep = step;
		this.mBaseInfoList = baseInfoList;
		this.dynamicNodeList = dynamicNodeList;
		this.fixedNodeList = fixedNodeList;
		this.acceptNodeList = acceptNodeList;
		this.mFormRecordBean = formRecordBean;
		this.mFormInfoJson = formInfoJson;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public int getSendType() {
		return mSendType;
	}

	public void setSendType(int sendType) {
		this.mSendType = sendType;
	}

	public String getFlowAppId() {
		return mFlowAppId;
	}

	public void setFlowAppId(String flowAppId) {
		this.mFlowAppId = flowAppId;
	}

	/**
	 * The getter names differ from their setters (getmStep with setStep, getmForRecordBean with
	 * setmFormRecordBean), so callers must use these exact names.
	 */
	public int getmStep() {
		return mStep;
	}

	public void setStep(int step) {
		this.mStep = step;
	}

	public List<FormBaseInfoBean> getBaseInfoList() {
		return mBaseInfoList;
	}

	public void setBaseInfoList(List<FormBaseInfoBean> baseInfoList) {
		this.mBaseInfoList = baseInfoList;
	}

	public List<FormNodeBean> getDynamicNodeList() {
		return dynamicNodeList;
	}

	public void setDynamicNodeList(List<FormNodeBean> dynamicNodeList) {
		this.dynamicNodeList = dynamicNodeList;
	}

	public List<FormNodeBean> getFixedNodeList() {
		return fixedNodeList;
	}

	public void setFixedNodeList(List<FormNodeBean> fixedNodeList) {
		this.fixedNodeList = fixedNodeList;
	}

	public List<FormNodeBean> getAcceptNodeList() {
		return acceptNodeList;
	}

	public void setAcceptNodeList(List<FormNodeBean> acceptNodeList) {
		this.acceptNodeList = acceptNodeList;
	}

	public FormRecordBean getmForRecordBean() {
		return mFormRecordBean;
	}

	public void setmFormRecordBean(FormRecordBean formRecordBean) {
		this.mFormRecordBean = formRecordBean;
	}

	public String getFormInfoJson() {
		return mFormInfoJson;
	}

	public void setmFormInfoJson(String formInfoJson) {
		this.mFormInfoJson = formInfoJson;
	}

	public String getFormId() {
		return mFormId;
	}

	public void setFormId(String formId) {
		this.mFormId = formId;
	}

}
