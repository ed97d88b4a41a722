package me.twig.calendar;

import android.graphics.Color;

import java.util.Calendar;

public class WeekViewUtil {

    /**
     * True when both calendars fall on the same calendar day (year and day of year).
     */
    public static boolean isSameDay(Calendar dayOne, Calendar dayTwo) {
        return dayOne.get(Calendar.YEAR) == dayTwo.get(Calendar.YEAR) && dayOne.get(Calendar.DAY_OF_YEAR) == dayTwo.get(Calendar.DAY_OF_YEAR);
    }

    /**
     * A copy of the given day at 00:00:00.000.
     */
    static Calendar startOfDay(Calendar day) {
        Calendar start = (Calendar) day.clone();
        start.set(Calendar.HOUR_OF_DAY, 0);
        start.set(Calendar.MINUTE, 0);
        start.set(Calendar.SECOND, 0);
        start.set(Calendar.MILLISECOND, 0);
        return start;
    }

    /**
     * Parses a colour such as "#3F86D2"; a missing or unreadable value gives the fallback.
     */
    static int parseColor(String color, int fallback) {
        if (color == null || color.trim().isEmpty()) {
            return fallback;
        }
        try {
            String value = color.trim();
            return Color.parseColor(value.startsWith("#") ? value : "#" + value);
        } catch (IllegalArgumentException e) {
            return fallback;
        }
    }
}
