/*
 * Describes one module a company has switched on; parseCompany fills it and files it in a map
 * under its code.
 */
package com.lanvolia.android.zhiku.model;

/**
 * 公司开通的模块，按code保存
 */
public class OpenModuleBean {
	private String mId;
	/**
	 * 模块名字
	 */
	private String mName;
	/**
	 * 模块编码，如 my_space、group_space、share
	 */
	private String mCode;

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

	public String getCode() {
		return mCode;
	}

	/**
	 * The code is the map key, so changing it after insertion leaves the entry under the old key.
	 */
	public void setCode(String code) {
		this.mCode = code;
	}
}
