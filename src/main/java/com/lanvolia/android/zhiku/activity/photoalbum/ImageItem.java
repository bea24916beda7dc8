/*
 * Serializable record for one picture, letting lists pass through intent extras; isSelected
 * mirrors grid selection.
 */
package com.lanvolia.android.zhiku.activity.photoalbum;

import java.io.Serializable;

/**
 * 
 * @功能描述:图片
 */
public class ImageItem implements Serializable {
	public String imageId;
	public String thumbnailPath;
	public String imagePath;
	public int imageSize;
	public boolean isSelected = false;
}
