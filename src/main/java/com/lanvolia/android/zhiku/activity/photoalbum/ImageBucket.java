/*
 * Plain holder for one album: its name, picture count and picture list.
 */
package com.lanvolia.android.zhiku.activity.photoalbum;

import java.util.List;

/**
 * 
 * @功能描述:相册
 */
public class ImageBucket {
	public int count = 0;
	public String bucketName;
	public List<ImageItem> imageList;
}
