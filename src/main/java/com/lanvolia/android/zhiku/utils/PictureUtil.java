/*
 * Shrinks a picture file by decoding it at a power-of-two sample size chosen from its dimensions,
 * then saving it as JPEG at quality 80. getSmallBitmap reads the bounds first and then decodes the
 * reduced bitmap; compressImage writes that bitmap out and recycles it.
 */
package com.lanvolia.android.zhiku.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 图片压缩
 */
public class PictureUtil {

	private static final int MAX_WIDTH = 480;
	private static final int MAX_HEIGHT = 800;
	private static final int JPEG_QUALITY = 80;

	/**
	 * 按2的倍数缩小解码，缩小后长宽仍不小于480x800
	 */
	public Bitmap getSmallBitmap(String filePath) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		// With inJustDecodeBounds set, decodeFile only fills outWidth and outHeight and allocates
		// no pixels.
		BitmapFactory.decodeFile(filePath, options);
		options.inSampleSize = calculateInSampleSize(options, MAX_WIDTH, MAX_HEIGHT);
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeFile(filePath, options);
	}

	private int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
		int inSampleSize = 1;
		// The loop doubles while both halved sides still reach the limits. For 2000x3000,
		// 1000x1500 passes, giving 2; 500x750 then fails the 800 height, so the result is 2.
		// Images smaller than 960x1600 keep 1.
		while (options.outWidth / (inSampleSize * 2) >= reqWidth
				&& options.outHeight / (inSampleSize * 2) >= reqHeight) {
			inSampleSize *= 2;
		}
		return inSampleSize;
	}

	/**
	 * 压缩图片为jpg保存到toPath，toPath可与fromPath相同
	 */
	public void compressImage(String fromPath, String toPath) throws FileNotFoundException {
		// The bitmap is fully decoded before the output stream opens, so toPath can equal fromPath
		// without truncating the source first.
		Bitmap bitmap = getSmallBitmap(fromPath);
		if (bitmap == null) {
			throw new FileNotFoundException("无法读取图片：" + fromPath);
		}
		FileOutputStream out = new FileOutputStream(toPath);
		bitmap.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, out);
		try {
			out.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		bitmap.recycle();
	}
}
