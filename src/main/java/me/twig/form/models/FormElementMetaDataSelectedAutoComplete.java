package me.twig.form.models;

import com.google.gson.annotations.SerializedName;

/**
 * Gson model for MetaData.SelectedAutoComplete: the suggestion last chosen in an auto-complete
 * field.
 */
public class FormElementMetaDataSelectedAutoComplete {

    @SerializedName("title")
    private String title;

    @SerializedName("subtitle")
    private String subtitle;

    @SerializedName("imgurl")
    private String imgurl;

    @SerializedName("select")
    private String select;
}
