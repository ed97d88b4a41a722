package me.twig.calendar;

import java.util.Date;

/**
 * Callbacks of the month grid (CustomCalendarView).
 */
public interface CalendarListener {
    void onDateSelected(Date date);

    void onDateLongClicked(Date date);

    /**
     * Called with the first day of the month now shown.
     */
    void onMonthChanged(Date date);
}
