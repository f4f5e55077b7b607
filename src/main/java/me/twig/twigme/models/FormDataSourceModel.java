/*
 * Describes one form data source as seven plain strings: a source name, a display name, a request
 * URL and method, JSON request data, a columns string and a key. All are fixed by one constructor
 * and can be replaced through setters. Nothing here sends a request or parses the JSON or the
 * columns text.
 */
package me.twig.twigme.models;

public class FormDataSourceModel {
    private String DataSourceName;
    private String DisplayName;
    private String Url;
    private String Method;
    private String JsonData;
    private String Columns;
    private String DataSourceKey;


    /**
     * All seven parameters are Strings, so a swapped pair such as url and method still compiles;
     * keep the order name, display name, url, method, JSON data, columns, key.
     */
    public FormDataSourceModel(String dataSourceName, String displayName, String url, String method, String jsonData, String columns, String dataSourceKey) {
        DataSourceName = dataSourceName;
        DisplayName = displayName;
        Url = url;
        Method = method;
        JsonData = jsonData;
        Columns = columns;
        DataSourceKey = dataSourceKey;
    }

    public String getDataSourceName() {
        return DataSourceName;
    }

    public void setDataSourceName(String dataSourceName) {
        DataSourceName = dataSourceName;
    }

    public String getDisplayName() {
        return DisplayName;
    }

    public void setDisplayName(String displayName) {
        DisplayName = displayName;
    }

    public String getUrl() {
        return Url;
    }

    public void setUrl(String url) {
        Url = url;
    }

    public String getMethod() {
        return Method;
    }

    public void setMethod(String method) {
        Method = method;
    }

    public String getJsonData() {
        return JsonData;
    }

    public void setJsonData(String jsonData) {
        JsonData = jsonData;
    }

    public String getColumns() {
        return Columns;
    }

    public void setColumns(String columns) {
        Columns = columns;
    }

    public String getDataSourceKey() {
        return DataSourceKey;
    }

    public void setDataSourceKey(String dataSourceKey) {
        DataSourceKey = dataSourceKey;
    }
}
