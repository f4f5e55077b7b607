/*
 * Holds the settings for a search action read from JSON. There is one URL, method and JSON-data
 * triple for running a search, a second triple for auto-complete requests, and a hint, title and
 * subtitle. The class only stores these strings: it sends no request and does not check that a
 * triple is complete, so either set can be partly null.
 */
package me.twig.twigme.models;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class SearchActionModel implements Serializable {

    @SerializedName("search_url")
    private String search_url;

    @SerializedName("search_method")
    private String search_method;

    @SerializedName("search_json_data")
    private String search_json_data;

    /**
     * The auto-complete triple is independent of the search triple; neither falls back to the
     * other when a value is missing.
     */
    @SerializedName("auto_complete_url")
    private String auto_complete_url;

    @SerializedName("auto_complete_method")
    private String auto_complete_method;

    @SerializedName("auto_complete_json_data")
    private String auto_complete_json_data;

    /**
     * Read from "search_hint", which is a different key from the "hint" key used by SearchModel.
     */
    @SerializedName("search_hint")
    private String search_hint;

    @SerializedName("title")
    private String title;

    /**
     * The JSON key is lowercase "subtitle" while the field and accessors use subTitle. Renaming
     * the field keeps the mapping as long as the annotation stays.
     */
    @SerializedName("subtitle")
    private String subTitle;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getSubTitle() {
        return subTitle;
    }

    public void setSubTitle(String subTitle) {
        this.subTitle = subTitle;
    }

    public String getSearch_hint() {
        return search_hint;
    }

    public void setSearch_hint(String search_hint) {
        this.search_hint = search_hint;
    }

    public String getAuto_complete_url() {
        return auto_complete_url;
    }

    public void setAuto_complete_url(String auto_complete_url) {
        this.auto_complete_url = auto_complete_url;
    }

    public String getAuto_complete_method() {
        return auto_complete_method;
    }

    public void setAuto_complete_method(String auto_complete_method) {
        this.auto_complete_method = auto_complete_method;
    }

    public String getAuto_complete_json_data() {
        return auto_complete_json_data;
    }

    public void setAuto_complete_json_data(String auto_complete_json_data) {
        this.auto_complete_json_data = auto_complete_json_data;
    }

    public String getSearch_url() {
        return search_url;
    }

    public void setSearch_url(String search_url) {
        this.search_url = search_url;
    }

    public String getSearch_method() {
        return search_method;
    }

    public void setSearch_method(String search_method) {
        this.search_method = search_method;
    }

    public String getSearch_json_data() {
        return search_json_data;
    }

    public void setSearch_json_data(String search_json_data) {
        this.search_json_data = search_json_data;
    }
}
