package me.twig.twigme.models;

import com.google.gson.annotations.SerializedName;

/**
 * One server button of the bottom bar (page key "bottom_bar"). The icon is a mipmap name.
 */
public class BottomBarModal {

    @SerializedName("title")
    private String title;

    @SerializedName("icon")
    private String icon;

    @SerializedName("url")
    private String url;

    @SerializedName("method")
    private String method;

    @SerializedName("json_data")
    private String jsonData;

    public String getTitle() {
        return title;
    }

    public String getIcon() {
        return icon;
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
}
