/*
 * Gson fills the row and its nested rowWidgets array. Every field has a getter only, so a row read
 * from the reply is not changed through this class.
 */
package me.twig.twigme.models;

/**
 * One saved row of an editable dynamic table: its widgets and the ids it is saved back under.
 */
public class DynamicTableRowsModel {

    private NestedSubmissionModel nestedSubmissionModel;
    private String operationType;
    private String parentFormMetaID;
    private String parentFormSubmissionID;
    private String formSubmissionID;

    public NestedSubmissionModel getNestedSubmissionModel() {
        return nestedSubmissionModel;
    }

    public String getOperationType() {
        return operationType;
    }

    public String getParentFormMetaID() {
        return parentFormMetaID;
    }

    public String getParentFormSubmissionID() {
        return parentFormSubmissionID;
    }

    public String getFormSubmissionID() {
        return formSubmissionID;
    }

    /**
     * Static nesting lets Gson build this without an outer row instance.
     */
    public static class NestedSubmissionModel {
        /**
         * rowWidgets is null when the submission has no "rowWidgets" key.
         */
        private InputWidgetDataModel[] rowWidgets;

        public InputWidgetDataModel[] getRowWidgets() {
            return rowWidgets;
        }
    }
}
