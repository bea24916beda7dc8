package com.lanvolia.android.zhiku.zhikulock;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

/**
 * 手势锁图片工具
 */
public class BitmapUtil {

	/**
	 * 把Drawable绘制成指定大小的Bitmap，width和height须大于0
	 */
	public Bitmap drawableToBitmap(Drawable drawable, int width, int height) {
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		drawable.setBounds(0, 0, width, height);
		drawable.draw(canvas);
		return bitmap;
	}
}
