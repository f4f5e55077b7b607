package me.twig.twigme.models;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * This class holds a single filter list item
 *
 */
public class FilterElementsModel implements Serializable {

    /**
     * Not bound by a SerializedName annotation, so it takes its value from setElementId rather
     * than from the "label"/"value" JSON keys.
     */
    private long elementId;

    @SerializedName("label")
    private String elementLabel;

    @SerializedName("value")
    private String value;

    @SerializedName("type")
    private String type;

    /**
     * True when this element is chosen; SearchFilterSortModel only emits or counts elements with
     * this flag set.
     */
    @SerializedName("select")
    private boolean select = false;

    /**
     * -1 is the default for min, max, step, defMin and defMax when the JSON omits them; other code
     * must treat -1 as "not given", so a real bound of -1 cannot be told apart.
     */
    @SerializedName("min")
    private double min = -1;

    @SerializedName("minLbl")
    private String minLbl;

    @SerializedName("max")
    private double max = -1;

    @SerializedName("maxLbl")
    private String maxLbl;

    @SerializedName("step")
    private int step = -1;

    @SerializedName("defMin")
    private double defMin = -1;

    @SerializedName("defMax")
    private double defMax = -1;

    /**
     * The user's current range bounds, kept as strings and carried by Java serialization;
     * SearchFilterSortModel parses them with Utils when building a key-value filter.
     */
    private String currMinVal;
    /**
     * Read together with currMinVal only when type is "Range" (case-insensitive).
     */
    private String currMaxVal;

    /**
     * @return the elementId
     */
    public long getElementId() {
        return elementId;
    }

    /**
     * @param elementId
     * the elementId to set
     */
    public void setElementId(long elementId) {
        this.elementId = elementId;
    }

    /**
     * @return the currMinVal
     */
    public String getCurrMinVal() {
        return currMinVal;
    }

    /**
     * @param currMinVal
     * the currMinVal to set
     */
    public void setCurrMinVal(String currMinVal) {
        this.currMinVal = currMinVal;
    }

    /**
     * @return the currMaxVal
     */
    public String getCurrMaxVal() {
        return currMaxVal;
    }

    /**
     * @param currMaxVal
     * the currMaxVal to set
     */
    public void setCurrMaxVal(String currMaxVal) {
        this.currMaxVal = currMaxVal;
    }

    /**
     * @return the minLbl
     */
    public String getMinLbl() {
        return minLbl;
    }

    /**
     * @param minLbl
     * the minLbl to set
     */
    public void setMinLbl(String minLbl) {
        this.minLbl = minLbl;
    }

    /**
     * @return the maxLbl
     */
    public String getMaxLbl() {
        return maxLbl;
    }

    /**
     * @param maxLbl
     * the maxLbl to set
     */
    public void setMaxLbl(String maxLbl) {
        this.maxLbl = maxLbl;
    }

    /**
     * @return the min
     */
    public double getMin() {
        return min;
    }

    /**
     * @param min
     * the min to set
     */
    public void setMin(double min) {
        this.min = min;
    }

    /**
     * @return the max
     */
    public double getMax() {
        return max;
    }

    /**
     * @param max
     * the max to set
     */
    public void setMax(double max) {
        this.max = max;
    }

    /**
     * @return the step
     */
    public int getStep() {
        return step;
    }

    /**
     * @param step
     * the step to set
     */
    public void setStep(int step) {
        this.step = step;
    }

    /**
     * @return the defMin
     */
    public double getDefMin() {
        return defMin;
    }

    /**
     * @param defMin
     * the defMin to set
     */
    public void setDefMin(double defMin) {
        this.defMin = defMin;
    }

    /**
     * @return the defMax
     */
    public double getDefMax() {
        return defMax;
    }

    /**
     * @param defMax
     * the defMax to set
     */
    public void setDefMax(double defMax) {
        this.defMax = defMax;
    }

    /**
     * @return the elementLabel
     */
    public String getElementLabel() {
        return elementLabel;
    }

    /**
     * @param elementLabel
     * the elementLabel to set
     */
    public void setElementLabel(String elementLabel) {
        this.elementLabel = elementLabel;
    }

    /**
     * @return the type
     */
    public String getType() {
        return type;
    }

    /**
     * @param type
     * the type to set
     */
    public void setType(String type) {
        this.type = type;
    }

    /**
     * @return the value
     */
    public String getValue() {
        return value;
    }

    /**
     * @param value
     * the value to set
     */
    public void setValue(String value) {
        this.value = value;
    }

    /**
     * @return the select
     */
    public boolean getSelect() {
        // Read by every selection walk in SearchFilterSortModel; changing it changes which values
        // are sent.
        return select;
    }

    /**
     * @param select
     * the select to set
     */
    public void setSelect(boolean select) {
        this.select = select;
    }

}
