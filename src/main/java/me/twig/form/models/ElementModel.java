/*
 * Plain data holder for one form element, filled by Gson from JSON whose key names come from each
 * @SerializedName. Elements nest: the Elements array holds more ElementModel objects, so a form is
 * a tree that callers walk by recursing into getElements. MetaData maps to a FormElementMetaData
 * object and Options to a string array. Every other field is a string except SequenceNo and
 * Required, which are ints. Keys absent from the JSON leave object fields null and int fields 0.
 */
package me.twig.form.models;

import com.google.gson.annotations.SerializedName;

public class ElementModel {


    /**
     * Gson maps through these annotations on the fields. Renaming a Java field keeps the mapping,
     * but changing an annotation value changes which JSON key is read.
     */
    @SerializedName("FormMetaID")
    private String formMetaID;
    public String getFormMetaID() {
        return formMetaID;
    }
    public void setFormMetaID(String formMetaID) {
        this.formMetaID = formMetaID;
    }

    @SerializedName("ElementID")
    private String elementID;
    public String getElementID() {
        return elementID;
    }
    public void setElementID(String elementID) {
        this.elementID = elementID;
    }

    @SerializedName("FieldLabel")
    private String fieldLabel;
    public String getFieldLabel() {
        return fieldLabel;
    }
    public void setFieldLabel(String fieldLabel) {
        this.fieldLabel = fieldLabel;
    }

    @SerializedName("ElementType")
    private String elementType;
    public String getElementType() {
        return elementType;
    }
    public void setElementType(String elementType) {
        this.elementType = elementType;
    }

    @SerializedName("Hint")
    private String hint;
    public String getHint() {
        return hint;
    }
    public void setHint(String hint) {
        this.hint = hint;
    }

    @SerializedName("DataType")
    private String dataType;
    public String getDataType() {
        return dataType;
    }
    public void setDataType(String dataType) {
        this.dataType = dataType;
    }

    @SerializedName("ValueType")
    private String valueType;
    public String getValueType() {
        return valueType;
    }
    public void setValueType(String valueType) {
        this.valueType = valueType;
    }

    @SerializedName("Value")
    private String value;
    public String getValue() {
        return value;
    }
    public void setValue(String value) {
        this.value = value;
    }

    @SerializedName("Regex")
    private String regex;
    public String getRegex() {
        return regex;
    }
    public void setRegex(String regex) {
        this.regex = regex;
    }

    @SerializedName("Icon")
    private String icon;
    public String getIcon() {
        return icon;
    }
    public void setIcon(String icon) {
        this.icon = icon;
    }

    @SerializedName("DefaultValue")
    private String defaultValue;
    public String getDefaultValue() {
        return defaultValue;
    }
    public void setDefaultValue(String defaultValue) {
        this.defaultValue = defaultValue;
    }

    /**
     * An int, so a missing SequenceNo reads as 0 and cannot be told apart from an explicit 0.
     */
    @SerializedName("SequenceNo")
    private int sequenceNo;
    public int getSequenceNo() {
        return sequenceNo;
    }
    public void setSequenceNo(int sequenceNo) {
        this.sequenceNo = sequenceNo;
    }

    /**
     * Stored as an int, not a boolean, so Gson expects a JSON number under Required.
     */
    @SerializedName("Required")
    private int required;
    public int getRequired() {
        return required;
    }
    public void setRequired(int required) {
        this.required = required;
    }

    @SerializedName("LinkedTo")
    private String linkedTo;
    public String getLinkedTo() {
        return linkedTo;
    }
    public void setLinkedTo(String linkedTo) {
        this.linkedTo = linkedTo;
    }

    @SerializedName("MetaData")
    private FormElementMetaData metaData;
    public FormElementMetaData getMetaData() {
        return metaData;
    }
    public void setMetaData(FormElementMetaData metaData) {
        this.metaData = metaData;
    }

    /**
     * Options and Elements are arrays that stay null when their key is missing, so check them
     * before reading a length.
     */
    @SerializedName("Options")
    private String[] options;
    public String[] getOptions() {
        return options;
    }
    public void setOptions(String[] options) {
        this.options = options;
    }

    /**
     * Child elements of the same type. Each child can hold its own Elements, so only the JSON sets
     * the depth.
     */
    @SerializedName("Elements")
    private ElementModel[] elements;
    public ElementModel[] getElements() {
        return elements;
    }
    public void setElements(ElementModel[] elements) {
        this.elements = elements;
    }
}
