package me.twig.twigme.models;

import java.util.ArrayList;

/**
 * One section of the filter dialog: its label, the key its choices are sent under, and its
 * elements.
 */
public class FilterModel {

    private String key;
    private String label;
    private boolean select;
    private boolean hasInnerSelected;
    private ArrayList<FilterElementsModel> filterElements;

    public String getKey() {
        return key;
    }

    public String getLabel() {
        return label;
    }

    public boolean getSelect() {
        return select;
    }

    public void setSelect(boolean select) {
        this.select = select;
    }

    public boolean isHasInnerSelected() {
        return hasInnerSelected;
    }

    public void setHasInnerSelected(boolean hasInnerSelected) {
        this.hasInnerSelected = hasInnerSelected;
    }

    public ArrayList<FilterElementsModel> getFilterElements() {
        return filterElements;
    }
}
