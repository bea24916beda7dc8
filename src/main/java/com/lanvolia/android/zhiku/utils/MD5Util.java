/*
 * Computes MD5 digests of a UTF-8 string or of a file's bytes and writes them as lowercase hex.
 * toHex is package-visible and is shared with the SHA-1 helper.
 */
package com.lanvolia.android.zhiku.utils;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5工具，结果为小写十六进制
 */
public class MD5Util {

	public static String MD5Encode(String str) throws NoSuchAlgorithmException {
		MessageDigest md = MessageDigest.getInstance("MD5");
		return toHex(md.digest(str.getBytes(Charset.forName("UTF-8"))));
	}

	/**
	 * 文件的MD5，上传时的file_md5
	 */
	public static String md5File(String path) throws IOException {
		MessageDigest md;
		try {
			md = MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
			// Wrapping the error lets the file method declare a single checked exception type.
			throw new IOException(e);
		}
		InputStream in = new FileInputStream(path);
		// The finally block closes the file even when a read throws partway through.
		try {
			byte[] buffer = new byte[8192];
			int len;
			while ((len = in.read(buffer)) != -1) {
				md.update(buffer, 0, len);
			}
		} finally {
			in.close();
		}
		return toHex(md.digest());
	}

	static String toHex(byte[] bytes) {
		StringBuilder builder = new StringBuilder();
		for (int i = 0; i < bytes.length; i++) {
			// Masking with 0xff turns a signed byte such as -1 into 255, printed as "ff", and %02x
			// pads 10 to "0a". Each byte therefore gives exactly two chars, so an MD5 digest is 32
			// chars.
			builder.append(String.format("%02x", bytes[i] & 0xff));
		}
		return builder.toString();
	}
}
