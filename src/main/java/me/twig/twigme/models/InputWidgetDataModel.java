/*
 * Describes one input widget parsed from JSON: a widget string under "widget" and an array of
 * WidgetProperties under "properties". Each property pairs a name with a single value, a list of
 * values and an array of WidgetMetadata. The metadata fields map to snake_case keys such as
 * "display_text" and "dep_id". The classes only carry data; any link between dep_id and on_dep_id
 * is left to the code that reads them.
 */
package me.twig.twigme.models;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class InputWidgetDataModel implements Serializable {
    @SerializedName("widget")
    private String widget;

    @SerializedName("properties")
    private WidgetProperties[] properties;

    public String getWidget() {
        return widget;
    }

    public void setWidget(String widget) {
        this.widget = widget;
    }

    public WidgetProperties[] getProperties() {
        return properties;
    }

    public void setProperties(WidgetProperties[] properties) {
        this.properties = properties;
    }

    /**
     * A non-static inner class, so each instance holds a reference to an enclosing
     * InputWidgetDataModel, and Java serialization writes that outer object along with it.
     */
    public class WidgetProperties implements Serializable{
        String name;
        String value;
        /**
         * Both a single value and an array are kept, and nothing here keeps the two consistent.
         */
        String[] values;
        WidgetMetadata[] metadata;

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getValue() {
            return value;
        }

        public void setValue(String value) {
            this.value = value;
        }

        public String[] getValues() {
            return values;
        }

        public void setValues(String[] values) {
            this.values = values;
        }

        public WidgetMetadata[] getMetadata() {
            return metadata;
        }

        public void setMetadata(WidgetMetadata[] metadata) {
            this.metadata = metadata;
        }
    }

    public class WidgetMetadata implements Serializable {
        @SerializedName("display_text")
        String displayText;

        @SerializedName("return_obj")
        String returnObject;

        @SerializedName("dep_id")
        String dep_id;

        @SerializedName("on_dep_id")
        String on_dep_id;

        public String getDisplayText() {
            return displayText;
        }

        public void setDisplayText(String displayText) {
            this.displayText = displayText;
        }

        public String getReturnObject() {
            return returnObject;
        }

        public void setReturnObject(String returnObject) {
            this.returnObject = returnObject;
        }

        public String getDep_id() {
            return dep_id;
        }

        public void setDep_id(String dep_id) {
            this.dep_id = dep_id;
        }

        public String getOn_dep_id() {
            return on_dep_id;
        }

        public void setOn_dep_id(String on_dep_id) {
            this.on_dep_id = on_dep_id;
        }
    }
}
