/*
 * Holds one context-spinner user as three strings passed once to the constructor. There are no
 * setters, and selected is kept as text, not a boolean.
 */
package me.twig.twigme.models;

/**
 * One user of the context spinner, from the page's "users" entries.
 */
public class ContextModel {

    private String usertagid;
    private String usertagtitle;
    private String selected;

    public ContextModel(String usertagid, String usertagtitle, String selected) {
        this.usertagid = usertagid;
        this.usertagtitle = usertagtitle;
        this.selected = selected;
    }

    public String getUsertagid() {
        return usertagid;
    }

    public String getUsertagtitle() {
        return usertagtitle;
    }

    public String getSelected() {
        return selected;
    }
}
