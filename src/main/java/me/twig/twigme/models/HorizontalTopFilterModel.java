package me.twig.twigme.models;

/**
 * One tab of the bar above a card list ("data.horizontalFilterArr"): its label, a value that names
 * the tab, and the page it loads.
 */
public class HorizontalTopFilterModel {

    private String label;
    private String value;
    private String url;
    private String method;
    private String jsonData;

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getMethod() {
        return method;
    }

    public void setMethod(String method) {
        this.method = method;
    }

    public String getJsonData() {
        return jsonData;
    }
}
