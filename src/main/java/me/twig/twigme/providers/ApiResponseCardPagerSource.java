package me.twig.twigme.providers;

import java.util.LinkedList;

import me.twig.twigme.models.CardModel;
import me.twig.twigme.models.SearchFilterSortModel;

/**
 * A pager page: "data.elements" is an array of pages, each with its own cards and search and
 * filter settings.
 */
public class ApiResponseCardPagerSource {

    public Data data;

    public static class Data {
        public Page[] elements;
    }

    public static class Page {
        public LinkedList<CardModel> elements;
        private SearchFilterSortModel searchAndFilter;

        public SearchFilterSortModel getSearchAndFilter() {
            return searchAndFilter;
        }
    }
}
