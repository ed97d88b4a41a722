package me.twig.calendar;

import java.util.Calendar;
import java.util.List;

/**
 * Loads the WeekView's events one month at a time from its MonthChangeListener. A month is named
 * by its period index, year * 12 + the 0-based month.
 */
public class MonthLoader {

    public interface MonthChangeListener {
        /**
         * Returns the events to show for a month; newMonth is 0-based, as Calendar.MONTH.
         */
        List<? extends WeekViewEvent> onMonthChanged(int newYear, int newMonth);
    }

    private MonthChangeListener mOnMonthChangeListener;

    public MonthLoader(MonthChangeListener listener) {
        this.mOnMonthChangeListener = listener;
    }

    public static int toPeriodIndex(Calendar day) {
        return day.get(Calendar.YEAR) * 12 + day.get(Calendar.MONTH);
    }

    public List<? extends WeekViewEvent> onLoad(int periodIndex) {
        return mOnMonthChangeListener.onMonthChanged(periodIndex / 12, periodIndex % 12);
    }
}
