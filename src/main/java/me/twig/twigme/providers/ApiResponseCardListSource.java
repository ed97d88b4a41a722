package me.twig.twigme.providers;

import java.util.ArrayList;

import me.twig.twigme.models.CalendarDayViewModel;
import me.twig.twigme.models.CardModel;
import me.twig.twigme.models.CustomThemeModel;
import me.twig.twigme.models.HorizontalTopFilterModel;

/**
 * A page of cards as the list and calendar screens read it. The JSON keys are the field names.
 */
public class ApiResponseCardListSource {

    public boolean saveOffline;
    public Data data;

    public static class Data {
        public ArrayList<CardModel> elements;
        /**
         * Page menu actions.
         */
        public ArrayList<InputWidgetDataSource> actions;
        public CalendarDayViewModel calendarDayViewActions;
        public CustomThemeModel custom_theme;
        /**
         * Tabs shown above the list.
         */
        public ArrayList<HorizontalTopFilterModel> horizontalFilterArr;
    }
}
