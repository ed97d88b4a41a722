/*
 * Holds one menu item, built through the empty default constructor and then its setters. Every
 * field starts at its Java default (0, false or null) until it is set. Which fields matter depends
 * on the item's kind: id and isDefault for default items; url, method and jsonData or
 * inputWidgetDataSource for page and action items; and the three myBusiness fields for a business
 * switch.
 */
package me.twig.twigme.models;

import me.twig.twigme.providers.InputWidgetDataSource;

/**
 * One item of a DialogPlus menu. Default items are told apart by their id; others run their
 * action, open their page, or switch to a business.
 */
public class CustomDialogModel {

    /**
     * Stays 0 until setId is called, so an item built without it shares id 0 with every other such
     * item.
     */
    private int id;
    /**
     * image is an int and is stored as given, with no lookup or check here.
     */
    private int image;
    private String title;
    /**
     * Its accessors are getIsDefault and setIsDefault; it is false unless set.
     */
    private boolean isDefault;
    private String url;
    private String method;
    private String jsonData;
    /**
     * A single action, not an array; it is null when the item only opens a page or switches
     * business.
     */
    private InputWidgetDataSource inputWidgetDataSource;
    /**
     * myBusinessType is false by default. Nothing here ties it to myBusinessId or
     * myBusinessLegacyTagId, so each of the three is set on its own.
     */
    private boolean myBusinessType;
    private String myBusinessId;
    private String myBusinessLegacyTagId;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getImage() {
        return image;
    }

    public void setImage(int image) {
        this.image = image;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public boolean getIsDefault() {
        return isDefault;
    }

    public void setIsDefault(boolean isDefault) {
        this.isDefault = isDefault;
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

    public InputWidgetDataSource getInputWidgetDataSource() {
        return inputWidgetDataSource;
    }

    public void setInputWidgetDataSource(InputWidgetDataSource inputWidgetDataSource) {
        this.inputWidgetDataSource = inputWidgetDataSource;
    }

    public boolean isMyBusinessType() {
        return myBusinessType;
    }

    public void setMyBusinessType(boolean myBusinessType) {
        this.myBusinessType = myBusinessType;
    }

    public String getMyBusinessId() {
        return myBusinessId;
    }

    public void setMyBusinessId(String myBusinessId) {
        this.myBusinessId = myBusinessId;
    }

    public String getMyBusinessLegacyTagId() {
        return myBusinessLegacyTagId;
    }

    public void setMyBusinessLegacyTagId(String myBusinessLegacyTagId) {
        this.myBusinessLegacyTagId = myBusinessLegacyTagId;
    }
}
