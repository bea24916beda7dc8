/*
 * Turns a "yyyy-MM-dd HH:mm:ss" timestamp into display text, and derives a number from an id
 * string. showTime picks relative text (seconds or minutes ago) for gaps under an hour; otherwise
 * it shows "今天" plus the time, or the date with or without the year. showFormRecordTime applies
 * only the year rule. Each formatting method builds its own GMT+8 parser, so calls share no state.
 */
package com.lanvolia.android.zhiku.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.TimeZone;

/**
 * 显示时间的一些时间间距算法
 *
 */
public class ShowTime {

    private SimpleDateFormat sdformat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"); // 输入

    public ShowTime() {
        TimeZone time = TimeZone.getTimeZone("GMT+8");
        sdformat.setTimeZone(time);
    }

    /**
     * 显示根据当前系统时间来显示时间的不同显示格式
     *
     * @param dateStr 格式为yyyy-MM-dd HH:mm:ss的时间
     * @return 显示用的时间文字，解析失败时原样返回
     */
    public String showTime(String dateStr) {
        SimpleDateFormat sdformat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"); // 输入
        TimeZone time = TimeZone.getTimeZone("GMT+8");
        sdformat.setTimeZone(time);

        try {
            long nowtimelong = System.currentTimeMillis();
            long ctimelong = 0;
            ctimelong = sdformat.parse(dateStr).getTime();
            // The gap is absolute, so a future time also gets the "前" text. For example, a gap of
            // 125000 ms misses the first branch and gives 125000 / 60000 = "2分钟前".
            long result = Math.abs(nowtimelong - ctimelong);

            if (result < 60000) {
                // 低于一分钟内显示相对时间（以秒为单位）
                dateStr = (result / 1000) + "秒钟前";
            } else if (result >= 60000 && result < 3600000) {
                // 一小时内的显示相对时间，
                dateStr = (result / 60000) + "分钟前";
            } else {
                // Past one hour, a day that DateUtil.getDateStr reports as today gives "今天HH:mm".
                // Otherwise the year prefix, compared with the device calendar year, decides
                // between "MM-dd HH:mm" and "yyyy-MM-dd HH:mm".
                if (DateUtil.getDateStr(dateStr).equals(
                        DateUtil.getDateStr(DateUtil.getCurrentDate()))) {
                    // 超过一小时且为今天的显示今天以及时分
                    dateStr = "今天" + dateStr.substring(11, 16);
                } else {
                    // 非今天的显示日期和时间
                    Calendar cal = Calendar.getInstance();
                    String yearCur = cal.get(Calendar.YEAR) + "";
                    String yearShow = dateStr.substring(0, 4);
                    if (yearCur.equals(yearShow)) {
                        // 本年数据不显示年份
                        dateStr = dateStr.substring(5, 16);
                    } else {
                        // 非本年数据显示年份
                        dateStr = dateStr.substring(0, 16);
                    }
                }
            }
        } catch (ParseException e) {
        }
        // On ParseException the input string comes back unchanged.
        return dateStr;
    }

    /**
     * 显示表单记录的一些日志时间的格式
     *
     * @param dateStr 格式为yyyy-MM-dd HH:mm:ss的时间
     */
    public String showFormRecordTime(String dateStr) {
        // Null, empty or shorter-than-16-character strings are returned as given, which keeps the
        // substring calls below in range.
        if (dateStr != null && !dateStr.equals("") && dateStr.length() >= 16) {
            SimpleDateFormat sdformat = new SimpleDateFormat(
                    "yyyy-MM-dd HH:mm:ss"); // 输入
            TimeZone time = TimeZone.getTimeZone("GMT+8");
            sdformat.setTimeZone(time);

            Calendar cal = Calendar.getInstance();
            String yearCur = cal.get(Calendar.YEAR) + "";
            String yearShow = dateStr.substring(0, 4);
            if (yearCur.equals(yearShow)) {
                // 本年数据不显示年份
                dateStr = dateStr.substring(5, 16);
            } else {
                // 非本年数据显示年份
                dateStr = dateStr.substring(0, 16);
            }
        }
        return dateStr;
    }

    /**
     * 获取文章的发布时间
     *
     * @param id 文章id
     * @return 时间毫秒
     */
    public long getTimeLong(String id) {
        int len = id.length();
        // Sums two hex fields: the first 8 characters and the last 6. For example, "0000001a" (26)
        // plus "000010" (16) gives 42. Ids under 8 characters, or with non-hex characters in those
        // parts, throw.
        long time = Long.parseLong(id.substring(0, 8), 16)
                + Long.parseLong(id.substring(len - 6, len), 16);
        return time;
    }
}
