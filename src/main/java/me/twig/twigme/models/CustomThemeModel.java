/*
 * Gson fills these fields from the @SerializedName keys. Several of those keys differ from the
 * field names, for example "isFlat" fills flat and "timeline" fills timeLineView.
 */
package me.twig.twigme.models;

import com.google.gson.annotations.SerializedName;

/**
 * The page theme (key "custom_theme"), as set by the customize-cards screen.
 */
public class CustomThemeModel {

    @SerializedName("view_type")
    private String viewType;

    /**
     * A string, so callers must parse it before using it as a column count.
     */
    @SerializedName("number_of_columns")
    private String numberOfColumns;

    @SerializedName("cardProperties")
    private CardPropertiesModel cardProperties;

    /**
     * The primitive booleans here stay false when their key is absent.
     */
    @SerializedName("isFlat")
    private boolean flat;

    @SerializedName("showBorder")
    private boolean showBorder;

    @SerializedName("timeline")
    private boolean timeLineView;

    public String getViewType() {
        return viewType;
    }

    public String getNumberOfColumns() {
        return numberOfColumns;
    }

    public CardPropertiesModel getCardProperties() {
        return cardProperties;
    }

    public boolean isFlat() {
        return flat;
    }

    public boolean isShowBorder() {
        return showBorder;
    }

    public boolean isTimeLineView() {
        return timeLineView;
    }
}
