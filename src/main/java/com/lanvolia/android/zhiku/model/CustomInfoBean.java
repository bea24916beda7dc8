/*
 * Holds display names and the module and shortcut lists, with getters that fill in built-in
 * defaults lazily. The four name getters replace a null or empty name with a fixed default and
 * keep it. getModuleList builds a ten-entry default list whenever it finds the list null or empty,
 * and isModuleClosed calls it first, so a module counts as open when no list was ever set.
 */
package com.lanvolia.android.zhiku.model;

import com.lanvolia.android.zhiku.AppContextData;

import java.util.ArrayList;
import java.util.List;

public class CustomInfoBean {
	private String mDiskMineName;
	private String mDiskGroupName;
	private String mDiskOrgName;
	private String mTweetMsgName;
	List<ModuleBean> mModuleList;
	List<ShortcutBean> mShortcutList;
	public String getDiskMineName() {
		// The default is written back into the field, so later calls skip the check; a later
		// setter call with null or an empty string brings the default back.
		if(mDiskMineName == null || mDiskMineName.equals("")) {
			mDiskMineName = "个人云盘";
		}
		return mDiskMineName;
	}
	public void setDiskMineName(String mDiskMineName) {
		this.mDiskMineName = mDiskMineName;
	}
	public String getDiskGroupName() {
		if(mDiskGroupName == null || mDiskGroupName.equals("")) {
			mDiskGroupName = "群组云盘";
		}
		return mDiskGroupName;
	}
	public void setDiskGroupName(String mDiskGroupName) {
		this.mDiskGroupName = mDiskGroupName;
	}
	public String getDiskOrgName() {
		if(mDiskOrgName == null || mDiskOrgName.equals("")) {
			mDiskOrgName = "组织云盘";
		}
		return mDiskOrgName;
	}
	public void setDiskOrgName(String mDiskOrgName) {
		this.mDiskOrgName = mDiskOrgName;
	}

	public String getTweetMsgName() {
		if(mTweetMsgName == null || mTweetMsgName.equals("")) {
			mTweetMsgName = "微博";
		}
		return mTweetMsgName;
	}
	public void setTweetMsgName(String mTweetMsgName) {
		this.mTweetMsgName = mTweetMsgName;
	}
	public List<ModuleBean> getModuleList() {
		// An empty list is treated like null, so a list set empty through setModuleList is
		// replaced by the defaults on the next read.
		if(mModuleList == null || mModuleList.size() == 0) {
			initDefaultModule();
		}
		return mModuleList;
	}
	public void setModuleList(List<ModuleBean> mModuleList) {
		this.mModuleList = mModuleList;
	}
	/**
	 * Unlike the module list, there is no default: this returns null until setShortcutList runs.
	 */
	public List<ShortcutBean> getShortcutList() {
		return mShortcutList;
	}
	public void setShortcutList(List<ShortcutBean> mShortcutList) {
		this.mShortcutList = mShortcutList;
	}
	public boolean isModuleClosed(int moduleType) {
		// makes sure the default modules exist
		getModuleList();
		boolean isClosed = true;
		// Only entries whose type is 0 can match. With the default list, isModuleClosed(4) finds
		// the fifth entry and returns false, while isModuleClosed(10) scans all ten entries and
		// returns true.
		for(int i=0;i<mModuleList.size();i++) {
			ModuleBean module = mModuleList.get(i);
			if(module.getType() == 0) {
				if(module.getModuleType() == moduleType) {
					isClosed = false;
					break;
				}
			}
		}
		return isClosed;
	}

	private void initDefaultModule() {
		mModuleList = new ArrayList<ModuleBean>();
		ModuleBean dync = new ModuleBean();
		dync.setType(0);
		dync.setModuleName("动态");
		dync.setModuleType(0);
		mModuleList.add(dync);
		
		// The tweet module's name comes from the instance AppContextData returns, which need not
		// be this object, so that instance's name or its default is used.
		CustomInfoBean customInfo = AppContextData.getInstance().getCustomInfoBeanInstance();
		ModuleBean tweet = new ModuleBean();
		tweet.setType(0);
		tweet.setModuleName(customInfo.getTweetMsgName());
		tweet.setModuleType(1);
		mModuleList.add(tweet);
		
		ModuleBean announce = new ModuleBean();
		announce.setType(0);
		announce.setModuleName("公告");
		announce.setModuleType(2);
		mModuleList.add(announce);
		
		ModuleBean notice = new ModuleBean();
		notice.setType(0);
		notice.setModuleName("系统通知");
		notice.setModuleType(3);
		mModuleList.add(notice);
		
		ModuleBean disk = new ModuleBean();
		disk.setType(0);
		disk.setModuleName("云盘");
		disk.setModuleType(4);
		mModuleList.add(disk);
		
		ModuleBean letter = new ModuleBean();
		letter.setType(0);
		letter.setModuleName("私信");
		letter.setModuleType(5);
		mModuleList.add(letter);
		
		ModuleBean talk = new ModuleBean();
		talk.setType(0);
		talk.setModuleName("讨论组");
		talk.setModuleType(6);
		mModuleList.add(talk);
		
		ModuleBean contacts = new ModuleBean();
		contacts.setType(0);
		contacts.setModuleName("联系人");
		contacts.setModuleType(7);
		mModuleList.add(contacts);
		
		ModuleBean form = new ModuleBean();
		form.setType(0);
		form.setModuleName("公文审批");
		form.setModuleType(8);
		mModuleList.add(form);
		
		ModuleBean appcenter = new ModuleBean();
		appcenter.setType(0);
		appcenter.setModuleName("应用中心");
		appcenter.setModuleType(9);
		mModuleList.add(appcenter);
	}
}
