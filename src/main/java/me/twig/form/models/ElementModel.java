package me.twig.form.models;

import java.util.ArrayList;
import java.util.List;

/**
 * One element of a form as a card shows it (Gson). A group element holds its own elements, such
 * as the cells of one row of a read-only dynamic table.
 */
public class ElementModel {

    private String elementType;

    private String fieldLabel;

    private FormElementMetaData metaData;

    private List<ElementModel> elements;

    public String getElementType() {
        return elementType;
    }

    public void setElementType(String elementType) {
        this.elementType = elementType;
    }

    public String getFieldLabel() {
        return fieldLabel;
    }

    public void setFieldLabel(String fieldLabel) {
        this.fieldLabel = fieldLabel;
    }

    public FormElementMetaData getMetaData() {
        return metaData;
    }

    /**
     * Never null: an element without "elements" has none.
     */
    public List<ElementModel> getElements() {
        if (elements == null) {
            elements = new ArrayList<>();
        }
        return elements;
    }
}
