package me.twig.twigme.models;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * This class holds a single search model
 *
 */
public class SearchModel implements Serializable {

    /**
     * url, method and jsondata together describe the search request; each may be null if absent
     * from the JSON.
     */
    @SerializedName("url")
    private String url;

    @SerializedName("method")
    private String method;

    @SerializedName("jsondata")
    private String jsondata;

    @SerializedName("hint")
    private String hint;

    /**
     * Text prefilled in the search box, separate from hint which is shown only when empty.
     */
    @SerializedName("defaultText")
    private String defaultText;

    /**
     * Primitive flag defaulting to false when the JSON omits "isInAppSearch".
     */
    @SerializedName("isInAppSearch")
    private boolean isInAppSearch = false;


    /**
     * @return the url
     */
    public String getUrl() {
        return url;
    }

    /**
     * @param url
     * the url to set
     */
    public void setUrl(String url) {
        this.url = url;
    }

    /**
     * @return the method
     */
    public String getMethod() {
        return method;
    }

    /**
     * @param method
     * the method to set
     */
    public void setMethod(String method) {
        this.method = method;
    }

    /**
     * @return the jsondata
     */
    public String getJsondata() {
        return jsondata;
    }

    /**
     * @param jsondata
     * the jsondata to set
     */
    public void setJsondata(String jsondata) {
        this.jsondata = jsondata;
    }

    /**
     * @return the defaultText
     */
    public String getDefaultText() {
        return defaultText;
    }

    /**
     * @param defaultText
     * the defaultText to set
     */
    public void setDefaultText(String defaultText) {
        this.defaultText = defaultText;
    }

    /**
     * @return the hint
     */
    public String getHint() {
        return hint;
    }

    /**
     * @param hint
     * the hint to set
     */
    public void setHint(String hint) {
        this.hint = hint;
    }

    public boolean isInAppSearch() {
        return isInAppSearch;
    }

    /**
     * Bean name is inAppSearch while the JSON key stays "isInAppSearch" through the annotation.
     */
    public void setInAppSearch(boolean inAppSearch) {
        isInAppSearch = inAppSearch;
    }
}
