/*
 * Holds three strings set once by the constructor and read through getters. Nothing is checked, so
 * any of them may be null or empty as passed.
 */
package me.twig.twigme.models;

/**
 * One column of a form data source ("Columns" entries).
 */
public class FormDataSourceFieldModel {

    private String displayName;
    private String columnName;
    private String query;

    public FormDataSourceFieldModel(String displayName, String columnName, String query) {
        this.displayName = displayName;
        this.columnName = columnName;
        this.query = query;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getColumnName() {
        return columnName;
    }

    public String getQuery() {
        return query;
    }
}
