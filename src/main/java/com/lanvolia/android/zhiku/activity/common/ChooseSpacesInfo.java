/*
 * Pairs a parent space id with its child spaces' data maps and a folder-panel flag.
 */
package com.lanvolia.android.zhiku.activity.common;

import java.util.List;
import java.util.Map;

/**
 * 用于保存父空间Id以及所属的子空间信息（名称...）
 */
public class ChooseSpacesInfo {

	public boolean mIsSpace = false; // true文件夹空间面板
	/** 父空间Id */
	public String mSpaceId;
	/** 子空间数据 */
	public List<Map<String, Object>> mDatas;

}
