/*
 * Maps one JSON sort option with keys "label", "value" and "selected" onto fields through Gson
 * names; Serializable lets it be written with Java serialization.
 */
package me.twig.twigme.models;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class SortModel implements Serializable {
    @SerializedName("label")
    private String elementLabel;

    @SerializedName("value")
    private String value;

    @SerializedName("selected")
    private boolean selected;

    public String getElementLabel() {
        return elementLabel;
    }

    public void setElementLabel(String elementLabel) {
        this.elementLabel = elementLabel;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    /**
     * Exposes the "selected" field as getSelect and setSelect; when the JSON omits that key, the
     * primitive stays false.
     */
    public boolean getSelect() {
        return selected;
    }

    public void setSelect(boolean selected) {
        this.selected = selected;
    }

}
