/*
 * Has no setters or constructors, so its values arrive only through deserialization. It holds two
 * request triples of url, method and request data: one for the search itself and one for
 * auto-complete.
 */
package me.twig.twigme.models;

/**
 * Search screen settings: an action's "searchData", handed to SearchActivity as JSON.
 */
public class SearchActionModel {

    private String search_hint;
    private String search_url;
    private String search_method;
    /**
     * A String field, so the request data is kept as text rather than as a nested object.
     */
    private String search_json_data;
    /**
     * A separate triple from the search one, so suggestions can come from another address and
     * method than the search.
     */
    private String auto_complete_url;
    private String auto_complete_method;
    private String auto_complete_json_data;

    public String getSearch_hint() {
        return search_hint;
    }

    public String getSearch_url() {
        return search_url;
    }

    public String getSearch_method() {
        return search_method;
    }

    public String getSearch_json_data() {
        return search_json_data;
    }

    public String getAuto_complete_url() {
        return auto_complete_url;
    }

    public String getAuto_complete_method() {
        return auto_complete_method;
    }

    public String getAuto_complete_json_data() {
        return auto_complete_json_data;
    }
}
