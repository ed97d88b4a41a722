package me.twig.twigme.models;

/**
 * One suggestion of a search or auto-complete list. A chosen suggestion gives its select value;
 * search suggestions also carry the page they open. Entries of a local list take their display
 * text as title and their return value as select, with the dependency ids of the list.
 */
public class SearchSuggestionModel {

    private String title;
    private String subtitle;
    private String imgurl;
    private String select;
    private String url;
    private String method;
    private String jsondata;
    private String dep_id;
    private String on_dep_id;
    private boolean localList;

    public SearchSuggestionModel(String title, String subtitle, String imgurl, String select) {
        this.title = title;
        this.subtitle = subtitle;
        this.imgurl = imgurl;
        this.select = select;
    }

    public SearchSuggestionModel(String title, String subtitle, String imgurl, String select, String url, String method, String jsondata) {
        this(title, subtitle, imgurl, select);
        this.url = url;
        this.method = method;
        this.jsondata = jsondata;
    }

    public SearchSuggestionModel(String displayText, String returnObject, String dep_id, String on_dep_id, String subtitle, String imgurl, boolean localList) {
        this(displayText, subtitle, imgurl, returnObject);
        this.dep_id = dep_id;
        this.on_dep_id = on_dep_id;
        this.localList = localList;
    }

    public String getTitle() {
        return title;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public String getImgurl() {
        return imgurl;
    }

    public String getSelect() {
        return select;
    }

    public String getUrl() {
        return url;
    }

    public String getMethod() {
        return method;
    }

    public String getJsondata() {
        return jsondata;
    }

    /**
     * The text shown for the entry, which is its title.
     */
    public String getDisplayText() {
        return title;
    }

    public String getDep_id() {
        return dep_id;
    }

    public String getOn_dep_id() {
        return on_dep_id;
    }

    public boolean isLocalList() {
        return localList;
    }

    /**
     * The text an auto-complete field shows once the entry is picked.
     */
    @Override
    public String toString() {
        return title;
    }
}
