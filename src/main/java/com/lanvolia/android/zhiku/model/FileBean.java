/*
 * Describes one file on top of BaseMyBoxBean, adding extension, size, storage id and upload state,
 * and derives several values lazily. getFileType classifies the extension once against three fixed
 * lists and caches the result. getDisPlaySize formats the size once through FileManager.
 * getLocalPath probes candidate paths on disk and caches the first whose length equals getSize.
 * The cache-path helpers build file names from mPaasId under FolderUtil directories.
 */
package com.lanvolia.android.zhiku.model;

import com.lanvolia.android.zhiku.AppContextData;
import com.lanvolia.android.zhiku.utils.FolderUtil;

import java.io.File;

public class FileBean extends BaseMyBoxBean {
	/**
	 * whichType compares against these lists case-insensitively; an extension found in none of
	 * them is classed as FILE_DEFAULT_TYPE.
	 */
	public static final  String[] IMAGE_TYPE = {"jpg","png","bmp","ico","jpeg","gif",};
	public static final String[] AUDIO_TYPE = {"mp3","wma","amr","wave","mid","ram"};
	public static final String[] VIDEO_TYPE = {"avi","mpg","mov","asf","wmv","dat","3gp","3gpp","mkv","rmvb","mp4"};
	private String mMd5;
	public static final int FILE_NON_TYPE = -1;
	public static final int FILE_DEFAULT_TYPE = 0;
	public static final int FILE_IMAGE_TYPE = 1;
	public static final int FILE_AUDIO_TYPE = 2;
	public static final int FILE_VIDEO_TYPE = 3;
	protected String mExtType;
	protected String mLocalPath = null;
	protected long mSize = 0;
	protected int mFileType = FILE_NON_TYPE;
	protected String mDir;
	protected String mPaasId;
	private String mTempId = "";//临时文件的id 
	private String mDisPlaySize = null;
	private int mUploadState = 1;
	private boolean mDownningThumbl = false;
	private String mPageTime;
	private String mShareId;
	private int mResOrMyBoxType = 1;
	private long mLastModified = 0;//最后修改时间
	
	public FileBean() {
		super();
		this.mType = "file";
	}
	
	/**
	 * Assigns fields directly rather than through setters; a type of FILE_NON_TYPE is later
	 * re-derived by getFileType, while any other value is kept as given.
	 */
	public FileBean(String id,String parentFolderId,String name,String extType,int type,long size,
			boolean isShared,int state,String paasId,String createTime,String updateTime) {
		super();
		this.mType = "file";
		this.mRemoteId = id;
		this.mParentFolderRemoteId = parentFolderId;
		this.mName = name;
		this.mExtType = extType;
		this.mFileType = type;
		this.mSize = size;
		this.mShared = isShared;
		this.mUploadState = state;
		this.mPaasId = paasId;
		this.mCreateTime = createTime;
		this.mUpdateTime = updateTime;
	}

	public String getTempId() {
		return mTempId;
	}
	public void setTempId(String mTempId) {
		this.mTempId = mTempId;
	}

	public boolean isDownningThumbl() {
		return mDownningThumbl;
	}
	public void setDownningThumbl(boolean mDownningThumbl) {
		this.mDownningThumbl = mDownningThumbl;
	}
	public String getMd5() {
		return mMd5;
	}
	public void setMd5(String mMd5) {
		this.mMd5 = mMd5;
	}
	public String getDisPlaySize() {
		// Computed once and cached, so a later setSize has no effect until setDisPlaySize(null)
		// clears it. E.g. a size of 1536 formats as 1.5KB.
		if(mDisPlaySize == null){
			FileManager fileManager = new FileManager();
			mDisPlaySize = fileManager.getFileSize(getSize());
		}
		return mDisPlaySize;
	}
	public void setDisPlaySize(String mDisPlaySize) {
		this.mDisPlaySize = mDisPlaySize;
	}
	public int getUploadState() {
		return mUploadState;
	}


	public void setUploadState(int mUploadState) {
		this.mUploadState = mUploadState;
	}

	/**
	 *  方法作用：获取原图缓存路径
	 */
	public String getResPath() {
		// Uses mPaasId unchanged and always ends in .png, so this name differs from the res_
		// candidate that getLocalPath builds from the sanitised id and the real extension.
		StringBuilder builder = new StringBuilder();
		builder.append(FolderUtil.GENERAL_ZHIKU_THUMBNAIL_PHOTO)
		.append("res_")
		.append(mPaasId)
		.append(".png");
		return  builder.toString();
	}
	/**
	 *  方法作用：获取缩略图缓存路径
	 */
	public String getSmallPath() {
		StringBuilder builder = new StringBuilder();
		builder.append(FolderUtil.GENERAL_ZHIKU_THUMBNAIL_PHOTO)
		.append("small_")
		.append(mPaasId)
		.append(".png");
		return  builder.toString();
	}
	public String getPageTime() {
		return mPageTime;
	}
	public void setPageTime(String mPageTime) {
		this.mPageTime = mPageTime;
	}
	public String getShareId() {
		return mShareId;
	}
	public void setShareId(String mShareId) {
		this.mShareId = mShareId;
	}
	public void setPaasId(String paasId) {
		this.mPaasId = paasId;
	}
	public String getPaasId() {
		return mPaasId;
	}
	public String getDir() {
		return mDir;
	}
	public void setDir(String mDir) {
		this.mDir = mDir;
	}
	public String getExtType() {
		return mExtType;
	}
	public void setExtType(String mExtType) {
		this.mExtType = mExtType;
	}
	public void setLocalPath(String localPath) {
		this.mLocalPath = localPath;
	}
	
	public String getLocalPath() {
		// A set or cached path is used only if the file exists and its length equals getSize;
		// otherwise two computed locations are tried in order.
		if(mLocalPath != null && !mLocalPath.equals("")){
			File file = new File(mLocalPath);
			if(file.exists() && file.length() == getSize()){
				return mLocalPath.trim();
			}
		}
		
		// The base name is remoteId.ext, or the storage id with | and . replaced by _ when one
		// exists. E.g. id a|b.c with extension pdf and name report gives report_a_b_c.pdf.
		String passName = getRemoteId() + "." +getExtType();
		if(getPaasId()!=null && !getPaasId().equals("")){
			String pId = getPaasId();
			pId = pId.replace("|", "_").replace(".", "_");
			passName = pId + "." + getExtType();
		}
		String fileName = getName() +"_"+ passName;
		StringBuilder builder = new StringBuilder();
		// First candidate: the files folder under the app path for the current user, keyed by that
		// user's remote id from AppContextData.
		builder.append(FolderUtil.GENERAL_ZHIKU_PATH)
		.append(AppContextData.getInstance().getUserBeanInstance().getRemoteId())
		.append("/")
		.append("files/")
		.append(fileName);
		String path = builder.toString();
		File file = new File(path);
		if(file.exists() && file.length() == getSize()){
			mLocalPath = path;
			return mLocalPath;
		}
		
		builder = new StringBuilder();
		builder.append(FolderUtil.GENERAL_ZHIKU_THUMBNAIL_PHOTO)
		.append("res_")
		.append(passName);
		path = builder.toString();
		file = new File(path);
		if(file.exists() && file.length() == getSize()){
			mLocalPath = path;
			return mLocalPath;
		}
		
		// When nothing matched and no path was ever set, the per-user files path is cached and
		// returned even though no file is there yet; a non-empty path that failed the check is
		// returned unchanged.
		if(mLocalPath == null || mLocalPath.equals("")){
			String passName2 = getRemoteId() + "." +getExtType();
			if(getPaasId()!=null && !getPaasId().equals("")){
				String pId = getPaasId();
				pId = pId.replace("|", "_").replace(".", "_");
				passName2 = pId + "." + getExtType();
			}
			String fileName2 = getName() +"_"+ passName2;
			StringBuilder builder2 = new StringBuilder();
			builder2.append(FolderUtil.GENERAL_ZHIKU_PATH)
			.append(AppContextData.getInstance().getUserBeanInstance().getRemoteId())
			.append("/")
			.append("files/")
			.append(fileName2);
			mLocalPath = builder2.toString();
		}
		return mLocalPath;
	}
	public long getSize() {
		return mSize;
	}
	public void setSize(long size) {
		this.mSize = size;
	}
	public int getFileType() {
		// Classified once and cached, so a later setExtType has no effect unless
		// setFileType(FILE_NON_TYPE) resets it. A null extension matches nothing and gives
		// FILE_DEFAULT_TYPE.
		if(mFileType == FILE_NON_TYPE){
			if(whichType(IMAGE_TYPE,getExtType())){
				mFileType = FILE_IMAGE_TYPE;
			}else if(whichType(AUDIO_TYPE,getExtType())){
				mFileType = FILE_AUDIO_TYPE;
			}else if(whichType(VIDEO_TYPE,getExtType())){
				mFileType = FILE_VIDEO_TYPE;
			}else {
				mFileType = FILE_DEFAULT_TYPE;
			}
		}
		return mFileType;
	}
	
	private boolean whichType(String [] types,String extType){
		int len = types.length;
		for(int i = 0; i < len; i++){
			if(types[i].equalsIgnoreCase(extType)){
				return true;
			}
		}
		return false;
	}
	public void setFileType(int type){
		this.mFileType = type;
	}

	@Override
	public String getDisplayName() {
		// The literal string "null" counts as a missing extension, so the name is shown without
		// ".null".
		if(mExtType != null && !mExtType.equals("") && !mExtType.equals("null")){
			return mName + "." + mExtType;
		}else {
			return mName;
		}
	}

	public int getResOrMyBoxType() {
		return mResOrMyBoxType;
	}

	public void setResOrMyBoxType(int mResOrMyBoxType) {
		this.mResOrMyBoxType = mResOrMyBoxType;
	}

	public long getLastModified() {
		return mLastModified;
	}

	public void setLastModified(long mLastModified) {
		this.mLastModified = mLastModified;
	}
}
