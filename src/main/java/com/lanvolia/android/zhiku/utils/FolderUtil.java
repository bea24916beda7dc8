/*
 * Holds the app's storage paths as constant strings under the external storage root, and creates a
 * folder when it is missing. The instance method only forwards to the static creator.
 */
package com.lanvolia.android.zhiku.utils;

import android.os.Environment;

import java.io.File;

/**
 * SD卡上知库的目录
 */
public class FolderUtil {

	/**
	 * 知库根目录，用户文件在 GENERAL_ZHIKU_PATH + uid + "/files/"
	 */
	public static final String GENERAL_ZHIKU_PATH = Environment
			.getExternalStorageDirectory() + "/zhiku/";

	/**
	 * 缓存目录，与NewDocumentActivity.GENERAL_ZHIKU_CACHE相同
	 */
	public static final String GENERAL_ZHIKU_CACHE = GENERAL_ZHIKU_PATH + "cache/";

	/**
	 * 头像、缩略图和原图缓存目录
	 */
	public static final String GENERAL_ZHIKU_THUMBNAIL_PHOTO = GENERAL_ZHIKU_PATH + "thumbnail/";

	/**
	 * 目录不存在时创建
	 */
	public static void createSdcardFolder(String filePath) {
		File file = new File(filePath);
		if (!file.exists()) {
			// mkdirs also creates any missing parent folders, so a single call builds the cache
			// folder together with its zhiku parent.
			file.mkdirs();
		}
	}

	public void folderIsExists(String filePath) {
		createSdcardFolder(filePath);
	}
}
