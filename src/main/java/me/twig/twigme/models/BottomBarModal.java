package me.twig.twigme.models;

/**
 * One bottom bar button ("bottom_bar"): its title, mipmap icon name and the page it opens.
 */
public class BottomBarModal {

    private String title;
    private String icon;
    private String url;
    private String method;
    private String jsonData;

    public String getTitle() {
        return title;
    }

    public String getIcon() {
        return icon;
    }

    public String getUrl() {
        return url;
    }

    public String getMethod() {
        return method;
    }

    public String getJsonData() {
        return jsonData;
    }
}
