/*
 * Holds one entry that is either an application or an application module, told apart by mType. The
 * entry carries a module name, a module type and an ApplicationBean reference, all set and read
 * through plain accessors.
 */
package com.lanvolia.android.zhiku.model;

/**
 * 应用模块
 * 
 */
public class ModuleBean {
	/**
	 * 用来区分是应用 还是 应用模块
	 */
	private int mType;
	/**
	 * 模块名字
	 */
	private String mModuleName;
	/**
	 * 模块类型
	 */
	private int mModuleType;
	/**
	 * 应用
	 */
	ApplicationBean mAppBean;

	public int getType() {
		return mType;
	}

	public void setType(int type) {
		this.mType = type;
	}

	public String getModuleName() {
		return mModuleName;
	}

	public void setModuleName(String moduleName) {
		this.mModuleName = moduleName;
	}

	public int getModuleType() {
		return mModuleType;
	}

	public void setModuleType(int moduleType) {
		this.mModuleType = moduleType;
	}

	public ApplicationBean getAppBean() {
		return mAppBean;
	}

	/**
	 * Stores the reference as given. mAppBean has package access, so classes in the same package
	 * can also change it directly.
	 */
	public void setAppBean(ApplicationBean appBean) {
		this.mAppBean = appBean;
	}

}
