package me.twig.twigme.providers;

import java.util.ArrayList;

import me.twig.twigme.models.CardModel;
import me.twig.twigme.models.SearchFilterSortModel;
import me.twig.twigme.models.TableReportTabsModel;

/**
 * The "data" object of a page as the search, table and floating-menu code reads it; also the whole
 * reply when it carries "floating_buttons" at the top.
 */
public class CardListDataSource {

    public SearchFilterSortModel searchAndFilter;
    public TableReportTabsModel table;
    public ArrayList<CardModel> elements;
    public ArrayList<InputWidgetDataSource> floating_buttons;
}
