/*
 * Holds one filter tab's label, value and request, read by Gson from the annotated keys. Label,
 * value, url and method can also be replaced later through setters.
 */
package me.twig.twigme.models;

import com.google.gson.annotations.SerializedName;

/**
 * One tab of the filter strip above a list (page key "upFrontTopFilter"); selecting it fetches url.
 */
public class HorizontalTopFilterModel {

    @SerializedName("label")
    private String label;

    /**
     * Kept apart from label, so the text shown and the value carried can differ.
     */
    @SerializedName("value")
    private String value;

    @SerializedName("url")
    private String url;

    @SerializedName("method")
    private String method;

    /**
     * The only field without a setter, so it keeps whatever was parsed.
     */
    @SerializedName("jsonData")
    private String jsonData;

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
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
}
