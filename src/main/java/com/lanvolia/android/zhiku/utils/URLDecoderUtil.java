/*
 * Decodes percent-encoded text as UTF-8, turning '+' into a space, and returns the input unchanged
 * if the charset is rejected.
 */
package com.lanvolia.android.zhiku.utils;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

/**
 * UTF-8的URL解码
 */
public class URLDecoderUtil {

	public static String decode(String str) {
		try {
			return URLDecoder.decode(str, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return str;
		}
	}
}
