/*
 * Provides fixed time-zone constants, whole-day numbering from epoch milliseconds, and a bit-flag
 * formatter. The formatter can emit a date, a time and an hour offset, and it separates the parts
 * it chooses with single spaces.
 */
package com.dalvolin.common.util;

import java.util.Calendar;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

/**
 * 有关时间的一些操作
 */
public class TimeUtils {

    public static final TimeZone UTC = new SimpleTimeZone(0, "UTC");
    /**
     * 28800000 ms is 8 hours east of UTC, the same offset as GMT_PLUS_8.
     */
    public static final TimeZone CST = new SimpleTimeZone(28800000, "CST");
    public static final TimeZone GMT_PLUS_8 = TimeZone.getTimeZone("GMT+8");

    public static int toDayNumber(long timestamp) {
        // Integer division by one day in milliseconds truncates, so 2 days plus 5 ms gives day 2.
        return (int)(timestamp / 86400000L);
    }

    public static int currentDayNumber() {
        // Shifting by 8 hours first makes the day number change at GMT+8 midnight instead of UTC
        // midnight.
        return toDayNumber(System.currentTimeMillis() + 28800000L);//加了GMT偏移8小时的毫秒数再换算成天数
    }

    public static Calendar calendarOf(long timestamp) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(timestamp);
        return calendar;
    }

    public static String format(Calendar calendar, int option) {
        StringBuilder sb = new StringBuilder(64);
        // Bit 1 adds the date, bit 2 the time and bit 4 the zone offset; for example option 3
        // gives date and time separated by one space.
        boolean hasDate = (option & 0x01) != 0;//eq:00000001
        if (hasDate) {
            appendTwoDigits(sb, calendar.get(Calendar.YEAR)).append('-');
            // Calendar.MONTH is zero-based, so March (2) is printed as "03".
            appendTwoDigits(sb, calendar.get(Calendar.MONTH)+1).append('-');
            appendTwoDigits(sb, calendar.get(Calendar.DAY_OF_MONTH));
        }

        boolean hasTime = (option & 0X02)!= 0;//eq:00000010
        if (hasTime) {
            if (hasDate){
                sb.append(' ');
            }

            appendTwoDigits(sb, calendar.get(Calendar.HOUR_OF_DAY)).append(':');
            appendTwoDigits(sb, calendar.get(Calendar.MINUTE)).append(':');
            appendTwoDigits(sb, calendar.get(Calendar.SECOND));
        }

        boolean appendTimeZone = (option & 0X04)!= 0;//eq:00000100
        if (appendTimeZone){
            if (hasDate || hasTime){
                sb.append(' ');
            }

            // Converts the millisecond offset to whole hours by integer division, so 28800000
            // gives "+8" and -18000000 gives "-5", with the minus sign coming from append(int).
            int zoneOffset = calendar.get(Calendar.ZONE_OFFSET) / (60 * 60* 1000);
            if (zoneOffset >= 0){
                sb.append('+');
            }
            sb.append(zoneOffset);
        }
        return sb.toString();
    }

    private static StringBuilder appendTwoDigits(StringBuilder sb, int i) {
        if (i < 10){
            sb.append('0');
        }
        sb.append(i);
        return sb;
    }
}
