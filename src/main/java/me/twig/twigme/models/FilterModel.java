/*
 * Holds one filter group as parsed from JSON: a label, the list of FilterElementsModel entries
 * under the key "elements", and two flags. SearchFilterSortModel walks these groups and their
 * elements to build its filter strings and counts. The list getter hands back the stored list
 * itself, so selection changes made through it show up in those results.
 */
package me.twig.twigme.models;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * This class holds a single filter item
 *
 */
public class FilterModel implements Serializable {

    @SerializedName("label")
    private String label;

    @SerializedName("elements")
    private ArrayList<FilterElementsModel> filterElements;

    /**
     * Read from the JSON key "selected", while the element-level flag in FilterElementsModel uses
     * "select" instead.
     */
    @SerializedName("selected")
    private boolean select = false;
    @SerializedName("hasInnerSelected")
    private boolean hasInnerSelected = false;

    /**
     * @return the label
     */


    public String getLabel() {
        return label;
    }

    /**
     * @param label
     * the label to set
     */
    public void setLabel(String label) {
        this.label = label;
    }

    /**
     * @return the filterElements
     */
    public ArrayList<FilterElementsModel> getFilterElements() {
        return filterElements;
    }

    /**
     * @param filterElements
     * the filterElements to set
     */
    public void setFilterElements(ArrayList<FilterElementsModel> filterElements) {
        this.filterElements = filterElements;
    }

    public boolean getSelect() {
        return select;
    }

    public void setSelect(boolean select) {
        this.select = select;
    }

    public boolean getHasInnerSelected() {
        return hasInnerSelected;
    }

    public void setHasInnerSelected(boolean hasInnerSelected) {
        this.hasInnerSelected = hasInnerSelected;
    }

}
