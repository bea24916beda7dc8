/*
 * Describes one picture: its id, key, type, path, size and a bitmap held through a SoftReference,
 * which the runtime may clear under memory pressure. getPhotoBitmap rebuilds a cleared bitmap from
 * mPath, so a path must be set for reloading to work. getObjKey derives a key from the type and
 * key and caches it.
 */
package com.lanvolia.android.zhiku.model;

import android.graphics.Bitmap;

import com.lanvolia.android.zhiku.utils.PictureUtil;

import java.io.File;
import java.lang.ref.SoftReference;

public class PhotoBean {

	/**
	 * Values for mPhotoType. getObjKey puts this number before the underscore.
	 */
	public final static int PHOTO_USER = 1;
	public final static int PHOTO_CIRCLE = 2;
	public final static int PHOTO_BANNER = 3;
	public final static int PHOTO_APP_ICON = 4;
	public final static int PHOTO_APP_MIDDLE_PIC = 5;
	public final static int PHOTO_APP_PIC = 6;



	private boolean mSelect = true;
	public boolean isSelect() {
		return mSelect;
	}
	public void setSelect(boolean mSelect) {
		this.mSelect = mSelect;
	}
	private String mPhotoId = null;
	public String getPhotoId() {
		return mPhotoId;
	}

	public void setPhotoId(String photoId) {
		this.mPhotoId = photoId;
	}

	private SoftReference<Bitmap> mPhotoBitmap = null;

	/**
	 * Returns the bitmap while the soft reference still holds it. Otherwise, if mPath names an
	 * existing file, it decodes a small bitmap through PictureUtil, caches it again and returns
	 * it. With no path, or a missing file, it returns null.
	 */
	public Bitmap getPhotoBitmap() {
		Bitmap bitmap = null;
		if (mPhotoBitmap != null) {
			bitmap = mPhotoBitmap.get();
			if (bitmap == null && mPath != null) {
				File temp = new File(mPath);
				if(temp.exists()){
					PictureUtil pu = new PictureUtil();
					bitmap = pu.getSmallBitmap(mPath);
					mPhotoBitmap = new SoftReference<Bitmap>(bitmap);
				}
			}
		}else if (mPath != null) {
			File temp = new File(mPath);
			if(temp.exists()){
				PictureUtil pu = new PictureUtil();
				bitmap = pu.getSmallBitmap(mPath);
				mPhotoBitmap = new SoftReference<Bitmap>(bitmap);
			}
		}
		return bitmap;
	}

	/**
	 * Stores the bitmap and its path together, so a bitmap the runtime clears can later be
	 * reloaded from that path.
	 */
	public void setPhotoBitmap(Bitmap photoBitmap,String path) {
		this.mPhotoBitmap = new SoftReference<Bitmap>(photoBitmap);
		mPath = path;
	}

	public void setPath(String mPath) {
		this.mPath = mPath;
	}

	public String getPath() {
		return mPath;
	}

	private long mDateTime;

	public long getDateTime() {
		return mDateTime;
	}

	public void setDateTime(long mDateTime) {
		this.mDateTime = mDateTime;
	}

	private String mPath = null;
	private String mKey;

	public String getKey() {
		return mKey;
	}

	public void setKey(String mKey) {
		this.mKey = mKey;
	}
	private boolean mDownning;
	public boolean isDownning() {
		return mDownning;
	}

	public void setDownning(boolean mDownning) {
		this.mDownning = mDownning;
	}

	private int mPhotoType;

	public int getPhotoType() {
		return mPhotoType;
	}

	public void setPhotoType(int mPhotoType) {
		this.mPhotoType = mPhotoType;
	}
	private String mObjKey=null;

	/**
	 * Built on the first call and then kept. Type 2 with key "abc" gives "2_abc", and a null key
	 * gives "2_null". Later changes to the type or key do not alter the cached value.
	 */
	public String getObjKey() {
		if(mObjKey==null){
			mObjKey = mPhotoType+"_"+mKey;
		}
		return mObjKey;

	}

	public void setObjKey(String objKey) {
		this.mObjKey = objKey;
	}

	private String mObj;

	public String getObj() {
		return mObj;
	}

	public void setObj(String t) {
		this.mObj = t;
	}
	private long mSize;
	public long getSize() {
		return mSize;
	}

	public void setSize(long mSize) {
		this.mSize = mSize;
	}
	private String mExtType;
	public String getExtType() {
		return mExtType;
	}

	public void setExtType(String mExtType) {
		this.mExtType = mExtType;
	}
}
