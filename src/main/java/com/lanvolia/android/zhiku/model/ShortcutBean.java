/*
 * Holds a shortcut's int type, a disk name, a list of folders and a single folder. Each setter
 * stores its argument as given. mType starts at 0 and the other fields start null until set.
 */
package com.lanvolia.android.zhiku.model;

import java.util.List;

public class ShortcutBean {

	private int mType;
	public int getType() {
		return mType;
	}

	public void setType(int mType) {
		this.mType = mType;
	}

	private String mDiskName;

	public String getDiskName() {
		return mDiskName;
	}

	public void setDiskName(String name) {
		this.mDiskName = name;
	}

	private List<FolderBean> mFolders;
	public List<FolderBean> getFolders() {
		return mFolders;
	}

	public void setFolders(List<FolderBean> folders) {
		this.mFolders = folders;
	}

	private FolderBean mFolder;
	public FolderBean getFolder() {
		return mFolder;
	}

	public void setFolder(FolderBean folder) {
		this.mFolder = folder;
	}
}
