/*
 * Mutable holder for one dialog entry, filled through setters. Which fields matter depends on
 * whether the entry is built in or comes from the server, and the class itself enforces neither
 * case.
 */
package me.twig.twigme.models;

import me.twig.twigme.providers.InputWidgetDataSource;

/**
 * One entry of a custom list/grid dialog: a built-in choice (id is its R.string id) or a
 * server action (url, method, json data, or the action itself).
 */
public class CustomDialogModel {

    private int id;
    private String title;
    /**
     * Stored as an int, so it reads as 0 when never set.
     */
    private int image;
    private String url;
    private String method;
    private String jsonData;
    /**
     * Read through getIsDefault and written through setIsDefault, not through the isX() form that
     * other models here use for booleans.
     */
    private boolean isDefault;
    /**
     * Null unless set; holds the whole server action when the entry carries one instead of a
     * separate url, method and json data.
     */
    private InputWidgetDataSource inputWidgetDataSource;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public int getImage() {
        return image;
    }

    public void setImage(int image) {
        this.image = image;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getMethod() {
        return method;
    }

    public void setMethod(String method) {
        this.method = method;
    }

    public String getJsonData() {
        return jsonData;
    }

    public void setJsonData(String jsonData) {
        this.jsonData = jsonData;
    }

    public boolean getIsDefault() {
        return isDefault;
    }

    public void setIsDefault(boolean isDefault) {
        this.isDefault = isDefault;
    }

    public InputWidgetDataSource getInputWidgetDataSource() {
        return inputWidgetDataSource;
    }

    public void setInputWidgetDataSource(InputWidgetDataSource inputWidgetDataSource) {
        this.inputWidgetDataSource = inputWidgetDataSource;
    }
}
