/*
 * Holds one available app update: the numeric version compared with the installed versionCode, the
 * name shown to the user and the description. It also holds whether the update is forced, the
 * download address and the package size. Plain getters and setters with no checks.
 */
package com.lanvolia.android.zhiku.model;

/**
 * 软件更新信息
 */
public class SoftwareInfoBean {
	/**
	 * 版本号，与本地versionCode比较
	 */
	private int mVersionCode;
	/**
	 * 显示的版本名
	 */
	private String mAppVersion;
	/**
	 * 更新描述
	 */
	private String mDescription;
	/**
	 * 是否强制更新
	 */
	private boolean isCompellent;
	/**
	 * 下载地址
	 */
	private String mUrl;
	/**
	 * 安装包大小
	 */
	private long mSize;

	public int getVersionCode() {
		return mVersionCode;
	}

	public void setVersionCode(int versionCode) {
		this.mVersionCode = versionCode;
	}

	public String getAppVersion() {
		return mAppVersion;
	}

	public void setAppVersion(String appVersion) {
		this.mAppVersion = appVersion;
	}

	public String getDescription() {
		return mDescription;
	}

	public void setDescription(String description) {
		this.mDescription = description;
	}

	public boolean isCompellent() {
		return isCompellent;
	}

	public void setCompellent(boolean isCompellent) {
		// The parameter has the same name as the field, so this. is needed to assign the field.
		this.isCompellent = isCompellent;
	}

	public String getUrl() {
		return mUrl;
	}

	public void setUrl(String url) {
		this.mUrl = url;
	}

	public long getSize() {
		return mSize;
	}

	public void setSize(long size) {
		this.mSize = size;
	}
}
