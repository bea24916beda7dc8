/*
 * Plain data holder for one pickable item: folder flag, unique id, name and header bitmap.
 */
package com.lanvolia.android.zhiku.activity.common;

import android.graphics.Bitmap;

public class ChooseUserInfo {
	public ChooseUserInfo() {
	}

	/**
	 * 是否文件夹
	 */
	public boolean mIsFolder;

	/**
	 * 唯一id
	 */
	public String mId;

	/**
	 * 名称
	 */
	public String mName;
	
	/**
	 * 图片
	 */
	public Bitmap mHeader;
}
