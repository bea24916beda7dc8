/*
 * Lists directory contents into BaseMyBoxBean lists and formats sizes as short text. Both listing
 * methods clear the caller's list first, so it ends empty when the path is missing or cannot be
 * listed. getFileSize is the formatter that FileBean uses for its display size.
 */
package com.lanvolia.android.zhiku.model;

import java.io.File;
import java.math.BigDecimal;
import java.util.List;

public class FileManager {
	public void getFilesByPath(String path, List<BaseMyBoxBean> list) {
		File f = new File(path);
		File[] fileList = f.listFiles();
		list.clear();
		if (fileList != null && fileList.length > 0) {
			int fileLen = fileList.length;
			for (int i = 0; i < fileLen; i++) {
				File file = fileList[i];
				if (file.canRead() && file.exists() && !file.isHidden()) {
					// Directories are inserted at the front, so they come before files and in
					// reverse listing order; a directory whose listFiles returns null goes through
					// the file branch instead.
					if (file.isDirectory() && file.listFiles() != null) {
						FolderBean folder = new FolderBean();
						folder.setName(file.getName());
						folder.setFolderPath(file.getPath());
						list.add(0, folder);
					} else {
						FileBean fileBean = new FileBean();
						// The id is built from the path and the array index, so ids shift if the
						// directory contents change between calls.
						fileBean.setRemoteId("sdcard" + path + i);
						String name = file.getName();
						int dotIndex = name.lastIndexOf(".");
						// A name with no dot keeps a null extension and is typed
						// FILE_DEFAULT_TYPE; a.tar.gz splits into name a.tar and extension gz.
						if (dotIndex > 0) {
							String extName = name.substring(dotIndex + 1, name.length());
							String dispaleName = name.substring(0, dotIndex);
							fileBean.setName(dispaleName);
							fileBean.setExtType(extName);
						}else {
							fileBean.setName(name);
						}
						fileBean.setFileType(fileBean.getFileType());
						fileBean.setSize(file.length());
						fileBean.setLocalPath(file.getPath());
						list.add(list.size(), fileBean);
					}
				}
			}
		}
	}

	/**
	 * Each constant is 1024 times the previous one and serves in getFileSize as the exclusive
	 * upper bound of the unit it is compared against, e.g. sizes below SIZE_KB (1048576) print as
	 * KB.
	 */
	public static final long SIZE_BT   = 1024L;
	public static final long SIZE_KB   = SIZE_BT*SIZE_BT;
	public static final long SIZE_MB   = SIZE_KB*SIZE_BT;
	public static final long SIZE_GB   = SIZE_MB*SIZE_BT;
	public static final long SIZE_TB   = SIZE_GB*SIZE_BT;
	public static final int SACLE = 2;//means 10^2
	/**
	 * Sizes of 0 or less print as 0B; larger sizes are divided by the unit and kept to one
	 * decimal. E.g. 5242880 lies in the MB range: round(52428800/1048576) is 50, and 50/10 gives
	 * 5.0MB.
	 */
	public String getFileSize(float myFileSize) throws RuntimeException{
		float resultSize;
		String resultSizeText;
	    if(myFileSize <= 0){
	    	resultSizeText = "0B";
	    }else if(myFileSize>=0&&myFileSize<SIZE_BT){
	    	resultSizeText = Math.round(myFileSize*10)/10.0F +"B";
	    }else if(myFileSize>=SIZE_BT&&myFileSize<SIZE_KB){
	    	resultSize = Math.round(myFileSize*10/1024);
	    	resultSizeText = resultSize/10+ "KB";
	    }else if(myFileSize>=SIZE_KB&&myFileSize<SIZE_MB){
	    	resultSize = Math.round(myFileSize*10/SIZE_KB);
	    	resultSizeText = resultSize/10 + "MB";
	    }else if(myFileSize>=SIZE_MB&&myFileSize<SIZE_GB){
	    	// The GB and TB branches divide through BigDecimal to two decimals, rounding half up,
	    	// then round to one decimal; e.g. 1610612736 gives 1.50, then 15/10, so 1.5GB.
	    	BigDecimal longs = new BigDecimal(Double.valueOf(""+myFileSize).toString());
	    	BigDecimal sizeMB = new BigDecimal(Double.valueOf(""+SIZE_MB).toString());
	    	String result = longs.divide(sizeMB,SACLE,BigDecimal.ROUND_HALF_UP).toString();
	    	float resu = Float.parseFloat(result);
	    	resultSize = Math.round(resu*10);
	    	resultSizeText = resultSize/10 + "GB";
	    }else {
	    	BigDecimal longs = new BigDecimal(Double.valueOf(""+myFileSize).toString());
	    	BigDecimal sizeMB = new BigDecimal(Double.valueOf(""+SIZE_GB).toString());
	    	String result = longs.divide(sizeMB,SACLE,BigDecimal.ROUND_HALF_UP).toString();
	    	float resu = Float.parseFloat(result);
	    	resultSize = Math.round(resu*10);
	    	resultSizeText = resultSize/10 + "TB";
	    }
	    return resultSizeText;
	}
	
	/**
	 * Unlike getFilesByPath, this checks canWrite, keeps only directories, including ones whose
	 * contents cannot be listed, and appends them in listing order.
	 */
	public void getFoldersByPath(String path,List<BaseMyBoxBean> list) {
		File f = new File(path);
		File[] fileList = f.listFiles();
		list.clear();
		if (fileList != null && fileList.length > 0) {
			int fileLen = fileList.length;
			for (int i = 0; i < fileLen; i++) {
				File file = fileList[i];
				if (file.canWrite() && file.exists() && !file.isHidden()) {
					if (file.isDirectory()) {
						FolderBean folder = new FolderBean();
						folder.setName(file.getName());
						folder.setFolderPath(file.getPath());
						list.add(folder);
					} 
				}
			}
		}
	}
}
