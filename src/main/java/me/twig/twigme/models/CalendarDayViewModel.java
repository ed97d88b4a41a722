package me.twig.twigme.models;

import me.twig.twigme.providers.InputWidgetDataSource;

/**
 * What a long press on an empty slot of the day view offers ("data.calendarDayViewActions"),
 * with a message shown above the view.
 */
public class CalendarDayViewModel {

    private String message;
    private InputWidgetDataSource[] actions;

    public String getMessage() {
        return message;
    }

    public InputWidgetDataSource[] getActions() {
        return actions;
    }
}
