/*
 * Holds a company space's details: id, names, banner, status, service contacts, expiry text and
 * the enabled-module map. getSpaceName can return either the stored name or a shortened form for
 * display. The shortened form falls back to a default name when the stored one is empty.
 */
package com.lanvolia.android.zhiku.model;

import com.lanvolia.android.zhiku.utils.CommonUtils;

import java.util.Map;

public class CompanyBean {
	/**
	 * 空间号
	 **/
	private int mRemoteId;

	/**
	 * 空间名称
	 **/
	private String mName;
	/**
	 * 空间bannerWord
	 **/
	private String mBannerWord;
	/**
	 * 空间名称首页显示
	 **/
	private String mSpaceName = "组织云盘";
	/** 空间banner **/
	private String mBannerId;

	/** 空间状态 **/
	private int mCompanyStatus;
	/**
	 * 服务电话
	 */
	private String mServicePhone;
	/**
	 * 服务qq
	 */
	private String mServiceQQ;
	/**
	 * 服务邮箱
	 */
	private String mServiceMail;
	/** 服务时限--到期信息 **/
	private String mExpireInfo;

	/**
	 * openModule
	 **/
	private Map<String, OpenModuleBean> mOpenModuleHm;

	/**
	 * The map has no initializer, so it is null until setOpenModuleHm is called; it returns the
	 * stored map itself.
	 */
	public Map<String, OpenModuleBean> getOpenModuleHm() {
		return mOpenModuleHm;
	}

	public void setOpenModuleHm(Map<String, OpenModuleBean> openModuleHm) {
		this.mOpenModuleHm = openModuleHm;
	}

	/**
	 * The id is an int here, unlike the string ids in the other beans, and it defaults to 0.
	 */
	public int getRemoteId() {
		return mRemoteId;
	}

	public void setRemoteId(int remoteId) {
		this.mRemoteId = remoteId;
	}

	public String getName() {
		return mName;
	}

	public void setName(String name) {
		this.mName = name;
	}

	public String getBannerWord() {
		return mBannerWord;
	}

	public void setBannerWord(String bannerWord) {
		this.mBannerWord = bannerWord;
	}

	/**
	 * With true it returns the shortened or default name. With false it returns the stored value,
	 * which can be null or "" because the setter accepts anything.
	 */
	public String getSpaceName(boolean isSplit) {
		if (isSplit) {
			return splitSpaceName();
		} else {
			return mSpaceName;
		}
	}

	public void setSpaceName(String spaceName) {
		this.mSpaceName = spaceName;
	}

	public String getBannerId() {
		return mBannerId;
	}

	public void setBannerId(String bannerId) {
		this.mBannerId = bannerId;
	}

	private String splitSpaceName() {
		// Logs on every call, so each shortened lookup writes a log line.
		CommonUtils.log("i", "i", "=====>" + mSpaceName);
		String newStr = mSpaceName;
		// A null or "" name is replaced with the same default text the field starts with.
		if (mSpaceName == null || mSpaceName.equals("")) {
			newStr = "组织云盘";
		} else {
			// Names longer than 5 characters become the first 2 + "..." + the last 2, so "ABCDEFG"
			// turns into "AB...FG". Names of 5 or fewer characters are returned unchanged.
			if (mSpaceName.length() > 5) {
				newStr = new StringBuilder(mSpaceName.substring(0, 2)).append("...").append(
						mSpaceName.substring(mSpaceName.length() - 2, mSpaceName.length()))
						.toString();
			}
		}
		return newStr;
	}

	/**
	 * 获取空间状态
	 * 
	 * @return
	 */
	public int getCompanyStatus() {
		return mCompanyStatus;
	}

	public void setCompanyStatus(int companyStatus) {
		this.mCompanyStatus = companyStatus;
	}

	public String getServiceQQ() {
		return mServiceQQ;
	}

	public void setServiceQQ(String serviceQQ) {
		this.mServiceQQ = serviceQQ;
	}

	public String getServicePhone() {
		return mServicePhone;
	}

	public void setServicePhone(String servicePhone) {
		this.mServicePhone = servicePhone;
	}

	public String getServiceMail() {
		return mServiceMail;
	}

	public void setServiceMail(String serviceMail) {
		this.mServiceMail = serviceMail;
	}

	public String getExpireInfo() {
		return mExpireInfo;
	}

	public void setExpireInfo(String expireInfo) {
		this.mExpireInfo = expireInfo;
	}

}
