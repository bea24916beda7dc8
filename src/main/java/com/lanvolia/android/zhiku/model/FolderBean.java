/*
 * Folder entry built on the inherited box fields, adding a folder path and an object size string
 * that starts as "-1". Both constructors set the inherited type to "folder".
 */
package com.lanvolia.android.zhiku.model;

public class FolderBean extends BaseMyBoxBean{
	private String mFolderPath;
	
	private String mObjectSize = "-1";

	public FolderBean(){
		mType = "folder";
	}
	
	/**
	 * The third argument becomes the parent folder id, and the modify time fills the update time.
	 */
	public FolderBean(String boxRemoteId,String boxName, String boxFolderRemoteId2,
			String createTime, boolean isShared, String boxModifyTime) {
		

		this.mRemoteId = boxRemoteId;
		this.mName = boxName;
		this.mParentFolderRemoteId = boxFolderRemoteId2;
		this.mUpdateTime = boxModifyTime;
		this.mCreateTime = createTime;
		this.mShared = isShared;
		this.mType = "folder";
	}
	
	public void setObjectSize(String size) {
		mObjectSize = size;
	}

	public String getFolderPath() {
		return mFolderPath;
	}

	public void setFolderPath(String mFolderPath) {
		this.mFolderPath = mFolderPath;
	}

}
