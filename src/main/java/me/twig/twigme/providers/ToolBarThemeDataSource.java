/*
 * Describes a toolbar theme entry read from JSON: an image url plus a request given by url, method
 * and json_data. The accessors use camel case, so getImgUrl and setImgUrl reach the field img_url.
 */
package me.twig.twigme.providers;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class ToolBarThemeDataSource implements Serializable {

    @SerializedName("img_url")
    public String img_url;

    @SerializedName("url")
    public String url;

    @SerializedName("method")
    public String method;

    @SerializedName("json_data")
    public String jsonData;

    /**
     * Gson builds instances through this no-arg constructor, so every field starts null until its
     * key is read.
     */
    public ToolBarThemeDataSource() {
    }

    public String getImgUrl() {
        return img_url;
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

    public void setImgUrl(String img_url){this.img_url = img_url;}
    public void setUrl (String url) { this.url = url; }
    public void setMethod(String method) { this.method = method; }
    public void setJsonData(String jsonData) { this.jsonData = jsonData; }
}
