package me.twig.twigme.models;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;

/**
 * Search box, filter sections and sort orders of a list page ("data.searchAndFilter"). The filter
 * dialog edits a deep copy and hands it back on Apply; the lists send the choices as fns_filter
 * and fns_sort.
 */
public class SearchFilterSortModel {

    private boolean showSearch;
    private SearchModel searchModel;
    private ArrayList<FilterModel> filterModel;
    private ArrayList<SortModel> sortModel;

    public boolean isShowSearch() {
        return showSearch;
    }

    public SearchModel getSearchModel() {
        return searchModel;
    }

    public ArrayList<FilterModel> getFilterModel() {
        return filterModel;
    }

    public ArrayList<SortModel> getSortModel() {
        return sortModel;
    }

    /**
     * An independent copy: a Gson round trip, so no list or element is shared with this model.
     */
    public SearchFilterSortModel deepClone() {
        Gson gson = new Gson();
        return gson.fromJson(gson.toJson(this), SearchFilterSortModel.class);
    }

    /**
     * The chosen filter as a JSON object keyed by section key: an array of the selected values,
     * or {"min": ..., "max": ...} for a range section. For example
     * {"status":["Open","Closed"],"price":{"min":"10","max":"90"}}. Null when nothing is selected.
     */
    public String getKeyValueTypeFilter() {
        if (filterModel == null) {
            return null;
        }
        JsonObject filter = new JsonObject();
        for (FilterModel section : filterModel) {
            if (section == null || section.getFilterElements() == null) {
                continue;
            }
            String key = sectionKey(section);
            JsonArray values = new JsonArray();
            for (FilterElementsModel element : section.getFilterElements()) {
                if (element == null || !element.getSelect()) {
                    continue;
                }
                if (isRange(element)) {
                    filter.add(key, range(element));
                } else {
                    values.add(element.getValue());
                }
            }
            if (values.size() > 0) {
                filter.add(key, values);
            }
        }
        return filter.size() > 0 ? filter.toString() : null;
    }

    /**
     * The chosen filter as a JSON array with one object per selected element:
     * {"key","type","value"}, or {"key","type":"Range","min","max"} for a range. For example
     * [{"key":"status","type":"CheckBox","value":"Open"}]. Null when nothing is selected.
     */
    public String getAdvanceSelectedFilter() {
        if (filterModel == null) {
            return null;
        }
        JsonArray filter = new JsonArray();
        for (FilterModel section : filterModel) {
            if (section == null || section.getFilterElements() == null) {
                continue;
            }
            for (FilterElementsModel element : section.getFilterElements()) {
                if (element == null || !element.getSelect()) {
                    continue;
                }
                JsonObject item = isRange(element) ? range(element) : new JsonObject();
                item.addProperty("key", sectionKey(section));
                item.addProperty("type", element.getType());
                if (!isRange(element)) {
                    item.addProperty("value", element.getValue());
                }
                filter.add(item);
            }
        }
        return filter.size() > 0 ? filter.toString() : null;
    }

    /**
     * The values of the selected sort orders as a JSON array, in list order, e.g. ["price_asc"].
     * Null when none is selected.
     */
    public String getSelectedSort() {
        if (sortModel == null) {
            return null;
        }
        JsonArray sort = new JsonArray();
        for (SortModel item : sortModel) {
            if (item != null && item.getSelect()) {
                sort.add(item.getValue());
            }
        }
        return sort.size() > 0 ? sort.toString() : null;
    }

    /**
     * A section without a key is sent under its label.
     */
    private static String sectionKey(FilterModel section) {
        return section.getKey() != null ? section.getKey() : String.valueOf(section.getLabel());
    }

    private static boolean isRange(FilterElementsModel element) {
        return "Range".equalsIgnoreCase(element.getType());
    }

    private static JsonObject range(FilterElementsModel element) {
        JsonObject range = new JsonObject();
        range.addProperty("min", element.getCurrMinVal());
        range.addProperty("max", element.getCurrMaxVal());
        return range;
    }

    /**
     * The search box: where the query goes (url, method, jsondata plus "searchQuery"), its hint
     * and starting text, and whether the loaded cards are searched on the device instead.
     */
    public static class SearchModel {
        private String url;
        private String method;
        /**
         * A JSON text; "null" counts as none.
         */
        private String jsondata;
        private String hint;
        private String defaultText;
        private boolean inAppSearch;

        public String getUrl() {
            return url;
        }

        public String getMethod() {
            return method;
        }

        public String getJsondata() {
            return jsondata;
        }

        public String getHint() {
            return hint;
        }

        public String getDefaultText() {
            return defaultText;
        }

        public boolean isInAppSearch() {
            return inAppSearch;
        }
    }
}
