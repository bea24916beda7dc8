/*
 * Formats and parses times as text in a fixed GMT+8 zone, and decides whether a time string is
 * more than three days old. Each call builds its own SimpleDateFormat through getFormat.
 */
package com.lanvolia.android.zhiku.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * 日期工具，时间统一为GMT+8的yyyy-MM-dd HH:mm:ss，与服务器及ShowTime一致
 */
public class DateUtil {

	private static final String DATE_TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";
	private static final String DATE_FORMAT = "yyyy-MM-dd";
	private static final String TIME_ZONE = "GMT+8";

	/**
	 * 过期时间：3天
	 */
	private static final long EXPIRE_TIME = 259200000L;

	private static SimpleDateFormat getFormat(String pattern) {
		// A fresh formatter per call means no SimpleDateFormat, which is not thread-safe, is
		// shared between threads.
		SimpleDateFormat format = new SimpleDateFormat(pattern);
		format.setTimeZone(TimeZone.getTimeZone(TIME_ZONE));
		return format;
	}

	/**
	 * 当前时间 yyyy-MM-dd HH:mm:ss
	 */
	public static String getCurrentDate() {
		return getDate(getCurrentDateTimeLong());
	}

	public static long getCurrentDateTimeLong() {
		return System.currentTimeMillis();
	}

	/**
	 * 当前年份，如 "2015"
	 */
	public static String getCurrentYearStr() {
		// The year is taken in GMT+8, so near midnight at year end it can differ from the device's
		// local year.
		return getFormat("yyyy").format(new Date());
	}

	/**
	 * 毫秒转为 yyyy-MM-dd HH:mm:ss
	 */
	public static String getDate(long time) {
		return getFormat(DATE_TIME_FORMAT).format(new Date(time));
	}

	/**
	 * 取日期部分 yyyy-MM-dd，解析失败时原样返回
	 */
	public static String getDateStr(String dateStr) {
		try {
			Date date = getFormat(DATE_TIME_FORMAT).parse(dateStr);
			return getFormat(DATE_FORMAT).format(date);
		} catch (ParseException e) {
			// Only a ParseException falls back to the input. parse reads from the start of the
			// text, so extra text after the time is ignored.
			return dateStr;
		}
	}

	/**
	 * 输入的时间是否已超过3天，为空或无法解析也视为过期
	 */
	public static boolean isInputExpired(String dateStr) {
		return isExpired(dateStr);
	}

	/**
	 * 创建时间是否已超过3天（未超过的为新应用）
	 */
	public static boolean isCurrentExpired(String dateStr) {
		return isExpired(dateStr);
	}

	private static boolean isExpired(String dateStr) {
		if (dateStr == null || dateStr.equals("")) {
			return true;
		}
		try {
			long time = getFormat(DATE_TIME_FORMAT).parse(dateStr).getTime();
			// EXPIRE_TIME is 3 × 24 × 60 × 60 × 1000 = 259200000 ms. Because the comparison is
			// strictly greater, a time exactly three days old does not yet count as expired.
			return getCurrentDateTimeLong() - time > EXPIRE_TIME;
		} catch (ParseException e) {
			return true;
		}
	}
}
