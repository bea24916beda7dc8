/*
 * Base record for file and folder entries: ids, names, owner, timestamps, sharing, permissions and
 * sync flags, held in protected fields that subclasses can read directly. The type defaults to
 * file and this class has no setter for it, so only subclasses can change mType. Two getters do
 * more than return a field: getOwnerName returns a shortened owner name, and getDisplayName
 * returns the plain name, which subclasses may override.
 */
package com.lanvolia.android.zhiku.model;

import java.util.List;

public class BaseMyBoxBean {
	public static final String FOLDER_TYPE = "folder";
	public static final String FILE_TYPE = "file";

	protected String mNote;
	protected int mOwnerId;
	protected String mOwnerName;
	/**
	 * Never initialized here, so it stays null until setPermissionBeanList is called.
	 */
	protected List<PermissionBean> mPermissionBeans;

	/**
	 * 临时保存的值
	 */
	protected String mTempValue;

	/**
	 * 父级文件夹id
	 */
	protected String mParentFolderRemoteId = "";

	/**
	 * 类型 folder: 文件夹 file: 文件
	 **/
	protected String mType = FILE_TYPE;

	protected String mRemoteId = null;
	protected String mName = null;
	/**
	 * 文件所隶属的空间id
	 */
	protected String mCircleId = null;
	protected String mCreateTime = null;
	protected String mUpdateTime = null;

	/**
	 * 是否是共享的标志 true 共享 false 非共享
	 */
	protected boolean mShared = false;

	/**
	 * 头像id
	 **/

	private String mPhotoId = null;
	/**
	 * Starts at 0 until setTaskId is called.
	 */
	protected long mTaskId = 0;

	/**
	 * 是否是同步文件统计文件夹标志位 0 不是 1 是
	 **/
	protected String mIsSyncFolder = "0";
	
	/**
	 * Shortcut类型
	 **/
	protected int mShortcutType ;

	public long getTaskId() {
		return mTaskId;
	}

	public void setTaskId(long taskId) {
		this.mTaskId = taskId;
	}

	/**
	 * Returns the stored list, not a copy, and may return null.
	 */
	public List<PermissionBean> getPermissionBeanList() {
		return mPermissionBeans;
	}

	public void setPermissionBeanList(List<PermissionBean> permissionBeans) {
		this.mPermissionBeans = permissionBeans;
	}

	public String getOwnerName() {

		// Returns the abbreviated form from splitSpaceName, not the stored name, so the getter can
		// differ from what the setter received.
		return splitSpaceName();
	}

	public void setOwnerName(String ownerName) {
		this.mOwnerName = ownerName;
	}

	public int getOwnerId() {
		return mOwnerId;
	}

	public void setOwnerId(int ownerId) {
		this.mOwnerId = ownerId;
	}

	public String getNote() {
		return mNote;
	}

	public void setNote(String note) {
		this.mNote = note;
	}

	public String getPhotoId() {
		return mPhotoId;
	}

	public void setPhotoId(String photoId) {
		this.mPhotoId = photoId;
	}

	public String getTempValue() {
		return mTempValue;
	}

	public void setTempValue(String tempValue) {
		this.mTempValue = tempValue;
	}

	public String getParentFolderRemoteId() {
		return mParentFolderRemoteId;
	}

	public void setParentFolderRemoteId(String parentFolderRemoteId) {
		this.mParentFolderRemoteId = parentFolderRemoteId;
	}

	/**
	 * Stays FILE_TYPE unless a subclass assigns mType, because this class has no setter for it.
	 */
	public String getType() {
		return mType;
	}

	public String getRemoteId() {
		return mRemoteId;
	}

	public void setRemoteId(String remoteId) {
		this.mRemoteId = remoteId;
	}

	public String getName() {
		return mName;
	}

	public void setName(String name) {
		this.mName = name;
	}

	/**
	 * 显示名称，文件夹即为名称，FileBean会加上扩展名
	 */
	public String getDisplayName() {
		// Same as getName at this level; subclasses can change the result by overriding this
		// method.
		return mName;
	}

	public String getCreateTime() {
		return mCreateTime;
	}

	public void setCreateTime(String createTime) {
		this.mCreateTime = createTime;
	}

	public String getUpdateTime() {
		return mUpdateTime;
	}

	public void setUpdateTime(String updateTime) {
		this.mUpdateTime = updateTime;
	}

	public boolean isShared() {
		return mShared;
	}

	public void setShared(boolean shared) {
		this.mShared = shared;
	}

	public String getCircleId() {
		return mCircleId;
	}

	public void setCircleId(String circleId) {
		this.mCircleId = circleId;
	}

	/**
	 * Names longer than 6 characters become the first 3 + "..." + the last 3, so "abcdefgh" turns
	 * into "abc...fgh". Names of 6 or fewer characters, and null or "", are returned unchanged.
	 */
	private String splitSpaceName() {
		String newStr = mOwnerName;
		if (mOwnerName != null && !mOwnerName.equals("")) {
			if (mOwnerName.length() > 6) {
				newStr = new StringBuilder(mOwnerName.substring(0, 3)).append("...").append(
						mOwnerName.substring(mOwnerName.length() - 3, mOwnerName.length()))
						.toString();
			}
		}
		return newStr;
	}

	/**
	 * Returns the raw flag string, which is "0" by default, rather than a boolean, so callers must
	 * compare strings.
	 */
	public String isSyncFolder() {
		return mIsSyncFolder;
	}

	public void setSyncFolder(String isSyncFolder) {
		this.mIsSyncFolder = isSyncFolder;
	}

	public int getShortcutType() {
		return mShortcutType;
	}

	public void setShortcutType(int shortcutType) {
		this.mShortcutType = shortcutType;
	}
	
}
