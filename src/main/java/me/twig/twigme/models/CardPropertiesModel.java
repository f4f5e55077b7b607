package me.twig.twigme.models;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Card look set by the page theme (key "cardProperties").
 */
public class CardPropertiesModel implements Serializable {

    @SerializedName("title_text_color")
    private String titleTextColor;

    public String getTitleTextColor() {
        return titleTextColor;
    }
}
