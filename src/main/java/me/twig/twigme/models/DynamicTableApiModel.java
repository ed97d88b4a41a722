package me.twig.twigme.models;

/**
 * Where a dynamic table loads its rows ("api_details" of a form element), which row actions it
 * allows ("ADD", "DELETE") and its row limits.
 */
public class DynamicTableApiModel {

    private String url;
    private String method;
    private String jsonData;
    private String[] allowedActions;
    private int minRows;
    private int maxRows;

    public String getUrl() {
        return url;
    }

    public String getMethod() {
        return method;
    }

    public String getJsonData() {
        return jsonData;
    }

    public String[] getAllowedActions() {
        return allowedActions;
    }

    public int getMinRows() {
        return minRows;
    }

    public int getMaxRows() {
        return maxRows;
    }
}
