/*
 * The day index comes from shifting UTC millis by the zone and DST offsets before flooring to
 * whole days. calendarFromDays goes back by adding days to a cleared 1 January 1970 in the default
 * zone.
 */
package com.dalvolin.husubao.utils;

import java.util.Calendar;

/**
 * 本地时间的“日索引”：自 1970-01-01（本地时间）起的天数，相邻两天相差 1
 */
public class CalendarUtils {

    private static final long DAY_MS = 24L * 60 * 60 * 1000;

    public static int dayFrom_CalendarLocal(Calendar c) {
        // In UTC+8, 02:00 on 2 January 1970 is 64,800,000 ms UTC; adding 28,800,000 gives
        // 93,600,000, which floors to day 1.
        long local = c.getTimeInMillis() + c.get(Calendar.ZONE_OFFSET) + c.get(Calendar.DST_OFFSET);
        // Flooring instead of an int cast keeps times before 1970 negative: -1 ms local gives day
        // -1, not 0.
        return (int) Math.floor(local / (double) DAY_MS);
    }

    /**
     * @return 指定日索引那一天本地时间 0 点的 Calendar
     */
    public static Calendar calendarFromDays(int day) {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(1970, Calendar.JANUARY, 1);
        c.add(Calendar.DAY_OF_MONTH, day);
        return c;
    }

    public static Calendar calendarLocal_FromMilliseconds(long milliseconds) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(milliseconds);
        return c;
    }

    public static int todayLocal() {
        return dayFrom_CalendarLocal(Calendar.getInstance());
    }

    public static int getCurrentDay() {
        return todayLocal();
    }
}
