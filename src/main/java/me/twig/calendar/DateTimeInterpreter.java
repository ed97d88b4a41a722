package me.twig.calendar;

import java.util.Calendar;

/**
 * Formats the texts the WeekView draws: the weekday and date of each column header and the label
 * of each hour.
 */
public interface DateTimeInterpreter {
    String interpretDay(Calendar date);

    String interpretDate(Calendar date);

    String interpretTime(int hour);
}
