package me.twig.twigme.models;

/**
 * Reply of an editable dynamic table: the header widgets, one per column, and the saved rows.
 */
public class DynamicTableWidgetsModel {

    private Data data;

    public Data getData() {
        return data;
    }

    public static class Data {
        private InputWidgetDataModel[] headerWidgets;
        private DynamicTableRowsModel[] dynamicTableRowsModel;

        public InputWidgetDataModel[] getHeaderWidgets() {
            return headerWidgets;
        }

        public DynamicTableRowsModel[] getDynamicTableRowsModel() {
            return dynamicTableRowsModel;
        }
    }
}
