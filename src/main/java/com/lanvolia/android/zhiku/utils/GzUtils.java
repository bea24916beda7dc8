/*
 * Turns a gzip payload that is carried as a one-char-per-byte string back into UTF-8 text, and
 * returns the input unchanged on any read error.
 */
package com.lanvolia.android.zhiku.utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.GZIPInputStream;

/**
 * Gzip解压：压缩数据以ISO-8859-1字符传输（每个字符一个字节），解压结果按UTF-8读取
 */
public class GzUtils {

	/**
	 * 解压失败时原样返回
	 */
	public static String deCompress(String str) {
		try {
			GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(
					str.getBytes("ISO-8859-1")));
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int len;
			while ((len = in.read(buffer)) != -1) {
				out.write(buffer, 0, len);
			}
			in.close();
			// Decoding runs once, after all chunks are collected, so a multi-byte UTF-8 character
			// split across two 1024-byte reads stays intact.
			return out.toString("UTF-8");
		} catch (IOException e) {
			e.printStackTrace();
			return str;
		}
	}
}
