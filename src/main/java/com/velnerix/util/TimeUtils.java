/*
 * Formats a second count as MM:SS, or HH:MM:SS once it reaches an hour.
 */
package com.velnerix.util;

public class TimeUtils {

    //格式化时间
    public static String FormatSecond(long cur_sec) {
        long hour = 0L;
        long minute = 0L;
        long second = 0L;

        minute = cur_sec / 60L;

        hour = minute / 60L;

        second = cur_sec % 60L;

        minute = minute % 60L;

        // E.g. 3725 gives "01:02:05"; 125 gives "02:05".
        if (hour > 0L) {
            return String.format("%02d:%02d:%02d", hour, minute, second);
        }
        return String.format("%02d:%02d", minute, second);

    }
}
