package me.twig.twigme.models;

import java.util.ArrayList;

/**
 * The tabs of a table page ("data.table"), handed whole to TableReportPagerFragment: the name of
 * each table, in cardInTabTableIndex order.
 */
public class TableReportTabsModel {

    private ArrayList<String> tabs;

    public ArrayList<String> getTabs() {
        return tabs;
    }
}
