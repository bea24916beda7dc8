/*
 * Hashes a UTF-8 string with SHA-1 and formats it with MD5Util's hex routine, which gives 40
 * lowercase hex chars.
 */
package com.lanvolia.android.zhiku.utils;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * SHA1工具，结果为小写十六进制，用于请求签名
 */
public class Sha1Util {

	public static String SHA1Encode(String str) {
		try {
			MessageDigest md = MessageDigest.getInstance("SHA-1");
			return MD5Util.toHex(md.digest(str.getBytes(Charset.forName("UTF-8"))));
		} catch (NoSuchAlgorithmException e) {
			// Rethrown as unchecked, so callers need no try block.
			throw new IllegalStateException(e);
		}
	}
}
