/*
 * Holds per-user settings: storage sizes, the first-lock-screen flag, the lock gesture, a revision
 * number and the sync time. It has setters and getters only.
 */
package com.lanvolia.android.zhiku.model;

public class ConfigBean {
	private int mUserId;
	/**
	 * The sizes are floats stored as given, with no check between used and total.
	 */
	private float mTotalSize;
	private float mUsedSize;
	/**
	 * False by default until setFirstLockScreen is called.
	 */
	private boolean isFirstLockScreen;
	private String mLockScreenGesture;
	/**
	 * Starts at 0; the setter accepts any int with no ordering check.
	 */
	private int mRevision = 0;
	/** 同步时间 **/
	private String mSyncTime;

	public boolean isFirstLockScreen() {
		return isFirstLockScreen;
	}

	public void setFirstLockScreen(boolean isFirstLockScreen) {
		this.isFirstLockScreen = isFirstLockScreen;
	}

	public String getLockScreenGesture() {
		return mLockScreenGesture;
	}

	public void setLockScreenGesture(String lockScreenGesture) {
		this.mLockScreenGesture = lockScreenGesture;
	}

	public int getUserId() {
		return mUserId;
	}

	public void setUserId(int userId) {
		this.mUserId = userId;
	}

	public void setTotalSize(float totalSize) {
		this.mTotalSize = totalSize;
	}

	public float getTotalSize() {
		return mTotalSize;
	}

	public void setUsedSize(float usedSize) {
		this.mUsedSize = usedSize;
	}

	public float getUsedSize() {
		return mUsedSize;
	}

	public int getRevision() {
		return mRevision;
	}

	public void setRevision(int revision) {
		this.mRevision = revision;
	}

	public String getSyncTime() {
		return mSyncTime;
	}

	public void setSyncTime(String syncTime) {
		this.mSyncTime = syncTime;
	}

}
