/*
 * One tag's title and colour string, both read by Gson; it is Serializable so it can be written
 * along with a serialized card.
 */
package me.twig.twigme.models;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * One coloured tag of a card (key "labels").
 */
public class LabelsModel implements Serializable {

    @SerializedName("title")
    private String title;

    @SerializedName("label_color")
    private String labelColor;

    public String getTitle() {
        return title;
    }

    public String getLabelColor() {
        return labelColor;
    }
}
