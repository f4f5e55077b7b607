package me.twig.twigme.models;

import com.google.gson.annotations.SerializedName;

/**
 * A request to make: url, method and json data (e.g. the Gantt page's "apis").
 */
public class UrlMethodJsonDataModel {

    @SerializedName("url")
    private String url;

    @SerializedName("method")
    private String method;

    @SerializedName("jsonData")
    private String jsonData;

    public String getUrl() {
        return url;
    }

    public String getMethod() {
        return method;
    }

    public String getJsonData() {
        return jsonData;
    }
}
