/*
 * Holds seven strings set once by the constructor and never changed afterward, since no setter
 * exists.
 */
package me.twig.twigme.models;

/**
 * One data source offered to an AUTO_COMPLETE element in the form designer ("ElementDataSource"
 * entries). Columns is the JSON text of its column list.
 */
public class FormDataSourceModel {

    private String dataSourceName;
    private String displayName;
    private String url;
    private String method;
    private String jsonData;
    /**
     * columns is kept as unparsed text. A caller that needs the columns must parse it itself, and
     * malformed text is found only then.
     */
    private String columns;
    private String dataSourceKey;

    /**
     * All seven parameters are Strings taken in field order, so swapping two arguments still
     * compiles and silently stores them in the wrong fields.
     */
    public FormDataSourceModel(String dataSourceName, String displayName, String url, String method, String jsonData, String columns, String dataSourceKey) {
        this.dataSourceName = dataSourceName;
        this.displayName = displayName;
        this.url = url;
        this.method = method;
        this.jsonData = jsonData;
        this.columns = columns;
        this.dataSourceKey = dataSourceKey;
    }

    public String getDataSourceName() {
        return dataSourceName;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getUrl() {
        return url;
    }

    public String getMethod() {
        return method;
    }

    public String getJsonData() {
        return jsonData;
    }

    public String getColumns() {
        return columns;
    }

    public String getDataSourceKey() {
        return dataSourceKey;
    }
}
