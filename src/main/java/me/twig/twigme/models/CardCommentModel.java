package me.twig.twigme.models;

import com.google.gson.annotations.SerializedName;

/**
 * Where a chat page posts new comments (page key "comments").
 */
public class CardCommentModel {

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
