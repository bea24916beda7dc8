/*
 * Helpers for file names, MIME types, preview checks, folder size and clearing folders;
 * getFolderSize and delFolder both walk a folder tree recursively.
 */
package com.lanvolia.android.zhiku.utils;

import android.content.Context;
import android.webkit.MimeTypeMap;

import java.io.File;

/**
 * 文件工具
 */
public class FileUtil {

	/**
	 * 走在线预览的文档类型
	 */
	private static final String[] PREVIEW_TYPE = { "doc", "docx", "xls", "xlsx",
			"ppt", "pptx", "pdf", "txt" };

	/**
	 * 计算文件大小，格式同CommonUtils.calculateFileSize，如 "1.5MB"
	 */
	public static String calculateFileSize(long size) {
		return new CommonUtils().calculateFileSize(size);
	}

	/**
	 * 是否为可在线预览的文档类型
	 */
	public boolean isPreviewType(String extType) {
		if (extType == null) {
			return false;
		}
		for (int i = 0; i < PREVIEW_TYPE.length; i++) {
			if (PREVIEW_TYPE[i].equalsIgnoreCase(extType)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 拆分文件名为 [名称, 扩展名]，如 "a.b.txt" 为 ["a.b", "txt"]，没有扩展名时扩展名为""
	 */
	public String[] splitFileName(String fileName) {
		int index = fileName.lastIndexOf(".");
		// index > 0 keeps a leading dot as part of the name: ".nomedia" gives [".nomedia", ""],
		// while "a." gives ["a", ""].
		if (index > 0) {
			return new String[] { fileName.substring(0, index),
					fileName.substring(index + 1) };
		}
		return new String[] { fileName, "" };
	}

	/**
	 * 根据扩展名取打开文件的MIME类型，未知类型用通配类型
	 */
	public String getMIMEType(File file) {
		String type = null;
		String[] names = splitFileName(file.getName());
		if (!names[1].equals("")) {
			// The extension is lowercased before the lookup, so "PDF" and "pdf" give the same
			// type.
			type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
					names[1].toLowerCase());
		}
		if (type == null) {
			type = "*/*";
		}
		return type;
	}

	/**
	 * 文件夹大小，如 "0.0B"
	 */
	public String getFolderSize(String path) {
		return calculateFileSize(getSize(new File(path)));
	}

	private long getSize(File file) {
		long size = 0;
		// listFiles returns null for a plain file or an unreadable folder, so such a path counts
		// as 0 bytes.
		File[] files = file.listFiles();
		if (files != null) {
			for (int i = 0; i < files.length; i++) {
				if (files[i].isDirectory()) {
					size += getSize(files[i]);
				} else {
					size += files[i].length();
				}
			}
		}
		return size;
	}

	/**
	 * 清空文件夹内的所有文件，文件夹本身保留
	 */
	public Boolean delFolder(Context context, String path) {
		return delContent(new File(path));
	}

	private boolean delContent(File folder) {
		boolean isSuccess = true;
		File[] files = folder.listFiles();
		if (files != null) {
			for (int i = 0; i < files.length; i++) {
				if (files[i].isDirectory()) {
					// The recursive call comes first in the &&, so it always runs even after an
					// earlier failure. The folder is emptied before its own delete, which fails on
					// a non-empty folder.
					isSuccess = delContent(files[i]) && isSuccess;
				}
				// Every child is still tried after a failure, and the result is false if any
				// delete failed.
				isSuccess = files[i].delete() && isSuccess;
			}
		}
		return isSuccess;
	}
}
