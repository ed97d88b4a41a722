package me.twig.twigme.models;

/**
 * One choice of a filter section. A "Range" element carries bounds (min, max), optional defaults
 * (defMin, defMax; -1 for none) and the range the user chose (currMinVal, currMaxVal; "" for none).
 */
public class FilterElementsModel {

    /**
     * A range element gets a new id from the filter dialog each time its range changes.
     */
    private long elementId;
    private String elementLabel;
    /**
     * "CheckBox", "Radio" or "Range".
     */
    private String type;
    private String value;
    private boolean select;
    private double min;
    private double max;
    private double defMin = -1;
    private double defMax = -1;
    private String minLbl;
    private String maxLbl;
    private String currMinVal;
    private String currMaxVal;

    public long getElementId() {
        return elementId;
    }

    public void setElementId(long elementId) {
        this.elementId = elementId;
    }

    public String getElementLabel() {
        return elementLabel;
    }

    public String getType() {
        return type;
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

    public double getMin() {
        return min;
    }

    public double getMax() {
        return max;
    }

    public double getDefMin() {
        return defMin;
    }

    public double getDefMax() {
        return defMax;
    }

    public String getMinLbl() {
        return minLbl;
    }

    public String getMaxLbl() {
        return maxLbl;
    }

    public String getCurrMinVal() {
        return currMinVal;
    }

    public void setCurrMinVal(String currMinVal) {
        this.currMinVal = currMinVal;
    }

    public String getCurrMaxVal() {
        return currMaxVal;
    }

    public void setCurrMaxVal(String currMaxVal) {
        this.currMaxVal = currMaxVal;
    }
}
