/*
 * Holds per-element display and media settings that Gson fills from an element's MetaData JSON.
 * The display flags and Columns have field initializers. Gson builds the object through its
 * no-argument constructor, so a missing key keeps the initializer: ShowLabel true, the others
 * false or 0. The media fields describe an attached file. SelectedAutoComplete nests another model
 * object.
 */
package me.twig.form.models;

import com.google.gson.annotations.SerializedName;

public class FormElementMetaData {

    public boolean isHideElement() {
        return hideElement;
    }

    public void setHideElement(boolean hideElement) {
        this.hideElement = hideElement;
    }

    /**
     * HideElement is the same key that UploadDialogFragment writes into its metadata JSON.
     */
    @SerializedName("HideElement")
    private boolean hideElement = false;

    public boolean isShowAsProgress() {
        return ShowAsProgress;
    }

    public void setShowAsProgress(boolean showAsProgress) {
        ShowAsProgress = showAsProgress;
    }

    @SerializedName("ShowAsProgress")
    private boolean ShowAsProgress = false;

    /**
     * The JSON key ShowLabel maps to the field showOnlyLabel. It defaults to true, unlike every
     * other flag here.
     */
    @SerializedName("ShowLabel")
    private boolean showOnlyLabel = true;
    public boolean isShowOnlyLabel() {return showOnlyLabel;}

    public void setShowOnlyLabel(boolean showOnlyLabel) {this.showOnlyLabel = showOnlyLabel;}

    @SerializedName("ShowBalance")
    private boolean showBalance = false;
    public boolean isShowBalance() {return showBalance;}

    public void setShowBalance(boolean showBalance) {this.showBalance = showBalance;}

    @SerializedName("ShowTotal")
    private boolean showTotal = false;
    public boolean isShowTotal() {return showTotal;}

    public void setShowTotal(boolean showTotal) {this.showTotal = showTotal;}

    /**
     * 0 when Columns is absent.
     */
    @SerializedName("Columns")
    private int columns = 0;
    public int getColumns() { return columns; }

    public void setColumns(int columns) { this.columns = columns; }


    @SerializedName("media_name")
    private String media_name;
    public String getMedia_name() {
        return media_name;
    }
    public void setMedia_name(String media_name) {
        this.media_name = media_name;
    }

    @SerializedName("media_ext")
    private String media_ext;
    public String getMedia_ext() {
        return media_ext;
    }
    public void setMedia_ext(String media_ext) {
        this.media_ext = media_ext;
    }

    /**
     * A boxed Long, so an absent media_size stays null rather than 0. Unboxing that null into a
     * long throws NullPointerException.
     */
    @SerializedName("media_size")
    private Long media_size;
    public Long getMedia_size() {
        return media_size;
    }
    public void setMedia_size(Long media_size) {
        this.media_size = media_size;
    }

    /**
     * Primitive, so an absent key reads as false.
     */
    @SerializedName("media_compressed")
    private boolean media_compressed;
    public boolean getMedia_compressed() {
        return media_compressed;
    }
    public void setMedia_compressed(boolean media_compressed) {
        this.media_compressed = media_compressed;
    }

    @SerializedName("media_type")
    private String media_type;

    @SerializedName("Formula")
    private String formula;
    public String getFormula() {
        return formula;
    }
    public void setFormula(String formula) {
        this.formula = formula;
    }

    /**
     * Only a getter is declared, so this nested object is set only through Gson's field mapping.
     */
    @SerializedName("SelectedAutoComplete")
    private FormElementMetaDataSelectedAutoComplete SelectedAutoComplete;
    public FormElementMetaDataSelectedAutoComplete getSelectedAutoComplete() {
        return SelectedAutoComplete;
    }
}
