/*
 * Describes one form instance as Gson reads it from JSON. It covers who submitted and last changed
 * it, whom it was on behalf of, its title and ID, and its creation and modification strings. It
 * also holds the element tree and the image lists. The image fields use lowercase JSON keys while
 * the rest are capitalised, so each annotation must match the JSON's spelling exactly. Elements
 * holds the top-level ElementModel objects, and each of them may nest further elements.
 */
package me.twig.form.models;

import com.google.gson.annotations.SerializedName;

import me.twig.twigme.providers.InputWidgetDataSource;

public class FormModel {

    /**
     * A two-level array: Gson reads a JSON array of arrays of InputWidgetDataSource objects. It is
     * null when the key is missing.
     */
    @SerializedName("imageactions")
    private InputWidgetDataSource[][] imageActions;

    public InputWidgetDataSource[][] getImageActions() {
        return imageActions;
    }

    public void setImageActions(InputWidgetDataSource[][] imageActions) {
        this.imageActions = imageActions;
    }

    /**
     * Thumbnails and full images are separate arrays that Gson reads independently of each other.
     */
    @SerializedName("imagethumbsurls")
    private String[] imageThumbsUrls;

    public String[] getImageThumbsUrls() {
        return imageThumbsUrls;
    }

    public void setImageThumbsUrls(String[] imageThumbsUrls) {
        this.imageThumbsUrls = imageThumbsUrls;
    }

    @SerializedName("imageurls")
    private String[] imageUrls;

    public String[] getImageUrls() {
        return imageUrls;
    }

    public void setImageUrls(String[] imageUrls) {
        this.imageUrls = imageUrls;
    }

    @SerializedName("LastModifiedBy")
    private String lastModifiedBy;

    public String getLastModifiedBy() {
        return lastModifiedBy;
    }

    public void setLastModifiedBy(String lastModifiedBy) {
        this.lastModifiedBy = lastModifiedBy;
    }

    @SerializedName("OnBehalfOfName")
    private String onBehalfOfName;
    public String getOnBehalfOfName() {
        return onBehalfOfName;
    }
    public void setOnBehalfOfName(String onBehalfOfName) {
        this.onBehalfOfName = onBehalfOfName;
    }

    @SerializedName("OnBehalfOfZviceID")
    private String onBehalfOfZviceID;
    public String getOnBehalfOfZviceID() {
        return onBehalfOfZviceID;
    }
    public void setOnBehalfOfZviceID(String onBehalfOfZviceID) {
        this.onBehalfOfZviceID = onBehalfOfZviceID;
    }

    @SerializedName("SubmittedBy")
    private String submittedBy;
    public String getSubmittedBy() {return submittedBy;}
    public void setSubmittedBy(String submittedBy) {
        this.submittedBy = submittedBy;
    }

    @SerializedName("FormID")
    private String formId;
    public String getFormId()  {return formId;}
    public void setFormId(String formId) {
        this.formId = formId;
    }

    @SerializedName("FormTitle")
    private String formTitle;
    public String getFormTitle() {return formTitle;}
    public void setFormTitle(String formTitle) {
        this.formTitle = formTitle;
    }

    /**
     * Top-level elements only. Nested ones are reached through each ElementModel's own
     * getElements.
     */
    @SerializedName("Elements")
    private ElementModel[] elements;
    public ElementModel[] getElements() {return elements;}
    public void setElements(ElementModel[] elements) {
        this.elements = elements;
    }

    /**
     * Dates are kept as the raw JSON strings. No parsing or format check happens in this class.
     */
    @SerializedName("DateCreated")
    private String dateCreated;
    public String getDateCreated() {return dateCreated;}
    public void setDateCreated(String dateCreated) {
        this.dateCreated = dateCreated;
    }

    @SerializedName("DateModified")
    private String dateModified;
    /**
     * The accessors are spelled DateModifed, while the field is dateModified and the key is
     * DateModified. Gson maps by field, so this spelling does not affect reading.
     */
    public String getDateModifed() {return dateModified;}
    public void setDateModifed(String date) {
        this.dateModified = date;
    }
}
