/*
 * Renders a string as a 400x400 black-and-white QR bitmap with ZXing. It can make a plain code at
 * correction level M, or a level H code with a logo drawn over its centre. Both public methods go
 * through encode, which builds the bit matrix and copies it into ARGB pixels.
 */
package com.lanvolia.android.zhiku.utils;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.util.HashMap;
import java.util.Map;

/**
 * 生成二维码图片
 */
public class QrcodeBitmapUtil {

	private static final int QR_SIZE = 400;
	private static final int BLACK = 0xff000000;
	private static final int WHITE = 0xffffffff;

	/**
	 * 生成二维码，失败返回null
	 */
	public Bitmap createQRImage(String url) {
		try {
			return encode(url, ErrorCorrectionLevel.M);
		} catch (WriterException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * 生成中间带logo的二维码，logo边长为二维码的1/5
	 */
	public Bitmap cretaeBitmap(String url, Bitmap logo) throws WriterException {
		// Level H carries the most redundancy, so the code can still be read while the logo hides
		// its centre.
		Bitmap bitmap = encode(url, ErrorCorrectionLevel.H);
		int logoSize = QR_SIZE / 5;
		// With a 400 px code the logo is 80 px and starts at 160, so it covers 160 to 240 on both
		// axes.
		int left = (QR_SIZE - logoSize) / 2;
		Canvas canvas = new Canvas(bitmap);
		// A null source rect scales the whole logo into the destination square.
		canvas.drawBitmap(logo, null, new Rect(left, left, left + logoSize, left + logoSize), null);
		return bitmap;
	}

	private Bitmap encode(String url, ErrorCorrectionLevel level) throws WriterException {
		Map<EncodeHintType, Object> hints = new HashMap<EncodeHintType, Object>();
		hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
		hints.put(EncodeHintType.ERROR_CORRECTION, level);
		// A margin of 1 keeps a narrow quiet-zone border, measured in modules, around the code.
		hints.put(EncodeHintType.MARGIN, 1);
		BitMatrix matrix = new QRCodeWriter().encode(url, BarcodeFormat.QR_CODE,
				QR_SIZE, QR_SIZE, hints);
		int[] pixels = new int[QR_SIZE * QR_SIZE];
		for (int y = 0; y < QR_SIZE; y++) {
			for (int x = 0; x < QR_SIZE; x++) {
				// The row-major index y * QR_SIZE + x matches the stride of QR_SIZE passed to
				// setPixels.
				pixels[y * QR_SIZE + x] = matrix.get(x, y) ? BLACK : WHITE;
			}
		}
		Bitmap bitmap = Bitmap.createBitmap(QR_SIZE, QR_SIZE, Bitmap.Config.ARGB_8888);
		bitmap.setPixels(pixels, 0, QR_SIZE, 0, 0, QR_SIZE, QR_SIZE);
		return bitmap;
	}
}
