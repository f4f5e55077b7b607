/*
 * Holds one data-source field as three strings (a display name, a column name and a query), none
 * of which is checked or parsed here.
 */
package me.twig.twigme.models;

public class FormDataSourceFieldModel {
    private String DisplayName;
    private String ColumnName;
    private String Query;

    /**
     * This is the only constructor, so every instance needs all three values up front, though each
     * may still be null.
     */
    public FormDataSourceFieldModel(String displayName, String columnName, String query) {
        DisplayName = displayName;
        ColumnName = columnName;
        Query = query;
    }

    public String getDisplayName() {
        return DisplayName;
    }

    public void setDisplayName(String displayName) {
        DisplayName = displayName;
    }

    public String getColumnName() {
        return ColumnName;
    }

    public void setColumnName(String columnName) {
        ColumnName = columnName;
    }

    public String getQuery() {
        return Query;
    }

    public void setQuery(String query) {
        Query = query;
    }
}
