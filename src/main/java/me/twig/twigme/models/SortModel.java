package me.twig.twigme.models;

/**
 * One sort order offered in the sort tab: the label shown and the value sent as fns_sort.
 */
public class SortModel {

    private String label;
    private String value;
    private boolean select;

    public String getLabel() {
        return label;
    }

    public String getValue() {
        return value;
    }

    public boolean getSelect() {
        return select;
    }

    public void setSelect(boolean select) {
        this.select = select;
    }
}
