package me.twig.twigme.fragments;

import android.os.Bundle;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.TreeMap;

import me.twig.twigme.R;
import me.twig.twigme.models.CardModel;
import me.twig.twigme.models.SearchFilterSortModel;
import me.twig.twigme.models.TableReportTabsModel;
import me.twig.twigme.providers.CardListDataSource;

import org.json.JSONObject;

/**
 * A table page (pagetype 13): the page's cards are the rows, and each card's cardInTabTableIndex
 * names the table (tab) it belongs to; "data.table" (TableReportTabsModel) names the tables.
 * Each table is a page of rows one under the other, drawn by a CardsListFragment with the page's
 * search and filter.
 */
public class TableReportPagerFragment extends CardsPagerFragment {

    ArrayList<CardModel> valuesList;
    SearchFilterSortModel searchAndFilter;
    TableReportTabsModel tableTabs;
    /**
     * The page's search and filter as the pages read it (data.searchAndFilter).
     */
    JsonElement searchAndFilterJson;
    /**
     * The table to open first, as a cardInTabTableIndex; -1 for the first table.
     */
    int pageNumber = -1;
    boolean onRefreshRemoveTillTopAndThenRefresh = false;

    /**
     * The values live in fields, because the host replaces the arguments right after this. The
     * selected context (contextData) is not kept: the host adds it to every request itself.
     */
    @SuppressWarnings("unchecked")
    public static TableReportPagerFragment createInstance(ArrayList valuesList, TableReportTabsModel tableTabs, SearchFilterSortModel searchAndFilter, String contextData, int pageNumber, boolean onRefreshRemoveTillTopAndThenRefresh) {
        TableReportPagerFragment tableReportPagerFragment = new TableReportPagerFragment();
        tableReportPagerFragment.valuesList = valuesList;
        tableReportPagerFragment.searchAndFilter = searchAndFilter;
        tableReportPagerFragment.tableTabs = tableTabs;
        tableReportPagerFragment.pageNumber = pageNumber;
        tableReportPagerFragment.onRefreshRemoveTillTopAndThenRefresh = onRefreshRemoveTillTopAndThenRefresh;
        tableReportPagerFragment.initSearchAndFilterVariables();
        return tableReportPagerFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            onRefreshRemoveTillTopAndThenRefresh = savedInstanceState.getBoolean("onRefreshRemoveTillTopAndThenRefresh");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("onRefreshRemoveTillTopAndThenRefresh", onRefreshRemoveTillTopAndThenRefresh);
    }

    /**
     * True when a refresh of the workflow is to remove this page (and such pages above it) first.
     */
    public boolean isOnRefreshRemoveTillTopAndThenRefresh() {
        return onRefreshRemoveTillTopAndThenRefresh;
    }

    /**
     * Takes the rows, tables and search of a same-page reply; a reply that does not parse leaves
     * them empty.
     */
    public void refreshVariables(String cardsJson) {
        valuesList = null;
        searchAndFilter = null;
        tableTabs = null;
        try {
            JSONObject page = new JSONObject(cardsJson);
            if (page.has("data")) {
                CardListDataSource data = new Gson().fromJson(page.getString("data"), CardListDataSource.class);
                if (data != null) {
                    valuesList = data.elements != null ? new ArrayList<>(data.elements) : null;
                    searchAndFilter = data.searchAndFilter;
                    tableTabs = data.table;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void initSearchAndFilterVariables() {
        searchAndFilterJson = searchAndFilter != null ? new Gson().toJsonTree(searchAndFilter) : null;
    }

    /**
     * Shows the tables of the current rows; the table on screen stays.
     */
    public void setupPagerAndTabsForTables() {
        setupPagerAndTabs(false, false, buildTablesJson(), bgImgUrl, toolbarbgimgurl, businesstagid, 1, false, getActiveTab());
    }

    /**
     * Rows fill the width, one under the other.
     */
    @Override
    void showPages(int activeTab) {
        numColumns = 1;
        super.showPages(activeTab);
    }

    @Override
    String getPagesJson() {
        String pagesJson = buildTablesJson();
        initialTab = Math.max(0, tableIndices().indexOf(pageNumber));
        return pagesJson;
    }

    /**
     * The distinct cardInTabTableIndex values of the rows, ascending.
     */
    private ArrayList<Integer> tableIndices() {
        return new ArrayList<>(groupRows().keySet());
    }

    private TreeMap<Integer, ArrayList<CardModel>> groupRows() {
        TreeMap<Integer, ArrayList<CardModel>> tables = new TreeMap<>();
        if (valuesList != null) {
            for (CardModel row : valuesList) {
                if (row == null) {
                    continue;
                }
                if (!tables.containsKey(row.getCardInTabTableIndex())) {
                    tables.put(row.getCardInTabTableIndex(), new ArrayList<CardModel>());
                }
                tables.get(row.getCardInTabTableIndex()).add(row);
            }
        }
        return tables;
    }

    /**
     * A pager JSON with one page per table, in index order, titled by its name in the tabs,
     * else "Table n" (n = index + 1).
     */
    String buildTablesJson() {
        Gson gson = new Gson();
        JsonArray pages = new JsonArray();
        for (java.util.Map.Entry<Integer, ArrayList<CardModel>> table : groupRows().entrySet()) {
            JsonObject page = new JsonObject();
            page.addProperty("title", getTableTitle(table.getKey()));
            page.add("elements", gson.toJsonTree(table.getValue()));
            pages.add(page);
        }
        JsonObject data = new JsonObject();
        data.add("elements", pages);
        if (searchAndFilterJson != null) {
            data.add("searchAndFilter", searchAndFilterJson);
        }
        JsonObject tablesJson = new JsonObject();
        tablesJson.add("data", data);
        return tablesJson.toString();
    }

    private String getTableTitle(int index) {
        ArrayList<String> names = tableTabs != null ? tableTabs.getTabs() : null;
        String name = names != null && index >= 0 && index < names.size() ? names.get(index) : null;
        if (name != null && !name.isEmpty()) {
            return name;
        }
        return getContext() != null ? getString(R.string.table_report_tab_title, index + 1) : String.valueOf(index + 1);
    }
}
