/*
 * Gson fills both arrays from the reply, and each is null when its key is absent. Nothing here
 * checks that the header columns and the rows agree in count.
 */
package me.twig.twigme.models;

/**
 * The header columns and rows of a read-only dynamic table.
 */
public class DynamicTableFormCardDataModel {

    private HeaderRowColumn[] headerRowColumns;
    private DynamicTableRowsFormCardModel[] dynamicTableRowsModel;

    public HeaderRowColumn[] getHeaderRowColumns() {
        return headerRowColumns;
    }

    public DynamicTableRowsFormCardModel[] getDynamicTableRowsModel() {
        return dynamicTableRowsModel;
    }

    public static class HeaderRowColumn {
        private String fieldLabel;

        public String getFieldLabel() {
            return fieldLabel;
        }
    }
}
