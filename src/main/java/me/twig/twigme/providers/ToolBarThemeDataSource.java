/*
 * Holds the button's image address plus a url, method and jsonData triple for the page request. It
 * has plain getters and setters with no checks, so every field stays null until it is set.
 */
package me.twig.twigme.providers;

/**
 * One toolbar image button ("toolbar_theme"): its image and the page it opens.
 */
public class ToolBarThemeDataSource {

    private String imgUrl;
    private String url;
    private String method;
    /**
     * Kept as text; nothing in this class parses it.
     */
    private String jsonData;

    public String getImgUrl() {
        return imgUrl;
    }

    public void setImgUrl(String imgUrl) {
        this.imgUrl = imgUrl;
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

    public void setJsonData(String jsonData) {
        this.jsonData = jsonData;
    }
}
