/*
 * Carries download progress as total and finished sizes in longs, plus a Bitmap; all stay 0 or
 * null until set, and nothing here computes a ratio or checks that finished stays within total.
 */
package com.lanvolia.android.zhiku.model;

import android.graphics.Bitmap;

public class DownStatus {
	private long mTotalSize;
	private long mFinishSize;
	private Bitmap mBitmap;
	public long getTotalSize() {
		return mTotalSize;
	}
	public void setTotalSize(long mTotalSize) {
		this.mTotalSize = mTotalSize;
	}
	public long getFinishSize() {
		return mFinishSize;
	}
	public void setFinishSize(long mFinishSize) {
		this.mFinishSize = mFinishSize;
	}
	public Bitmap getBitmap() {
		return mBitmap;
	}
	public void setBitmap(Bitmap mBitmap) {
		this.mBitmap = mBitmap;
	}
}
