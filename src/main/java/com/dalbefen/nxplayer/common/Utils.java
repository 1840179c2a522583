/*
 * Formats durations and timestamps as display strings.
 */
package com.dalbefen.nxplayer.common;

import android.content.Context;
import android.text.format.DateUtils;
import android.text.format.Time;

import java.text.SimpleDateFormat;
import java.util.Date;

public class Utils {
    /**
     * Precomputed "00:00", the text for a zero duration.
     */
    public static String DURATION_0 = formatDuration(0);

    /**
     * Takes milliseconds and truncates them to whole seconds. Example: 3,725,000 ms is 1 h 2 min 5
     * s and prints " 1:02:05", with the hour padded by a space to two characters; 125,000 ms
     * prints "02:05".
     */
    public static String formatDuration(int nDuration) {
        int nS = nDuration / 1000;
        int nM = nS / 60;
        int nH = nM / 60;
        nM %= 60;
        nS %= 60;

        return nH == 0 ? String.format("%02d:%02d", nM, nS) : String.format("%2d:%02d:%02d", nH, nM, nS);
    }

    public static String formatTime(Context context, long millis) {
        final Time then = new Time();
        then.set(millis);
        final Time now = new Time();
        now.setToNow();

        int formatFlags = DateUtils.FORMAT_NO_NOON_MIDNIGHT;
        formatFlags |= DateUtils.FORMAT_ABBREV_ALL;
        // Shows the date with its year for a time in another year, the date alone for another day
        // this year, and only the time for today.
        if (then.year != now.year) {
            formatFlags |= DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_DATE;
        } else if (then.yearDay != now.yearDay) {
            formatFlags |= DateUtils.FORMAT_SHOW_DATE;
        } else {
            formatFlags |= DateUtils.FORMAT_SHOW_TIME;
        }

        return DateUtils.formatDateTime(context, millis, formatFlags);
    }

    public static String getDateDesc(long time) {
        Date stime = new Date(time);
        // Uses the default locale and time zone.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        return sdf.format(stime);
    }
}
