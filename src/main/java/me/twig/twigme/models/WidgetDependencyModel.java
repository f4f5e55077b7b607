/*
 * Reads widget show and hide rules from JSON. "map" links each key string to lists of widgets to
 * show and to hide, and "showDefault" is a list of strings. Fields are public and also have
 * getters and setters. Both routes reach the same live map and lists, so edits through either
 * change the model.
 */
package me.twig.twigme.models;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Map;

public class WidgetDependencyModel implements Serializable {

    @SerializedName("map")
    public Map<String, ElementShowHide> widgetMap;

    @SerializedName("showDefault")
    public ArrayList<String> showDefault;

    public Map<String, ElementShowHide> getWidgetMap() {
        return widgetMap;
    }

    public void setWidgetMap(Map<String, ElementShowHide> widgetMap) {
        this.widgetMap = widgetMap;
    }

    public ArrayList<String> getShowDefault() {
        return showDefault;
    }

    public void setShowDefault(ArrayList<String> showDefault) {
        this.showDefault = showDefault;
    }

    public class ElementShowHide implements Serializable {
        @SerializedName("show")
        public ArrayList<String> showWidets;

        @SerializedName("hide")
        public ArrayList<String> hideWidgets;

        public ArrayList<String> getShowWidets() {
            return showWidets;
        }

        public void setShowWidets(ArrayList<String> showWidets) {
            this.showWidets = showWidets;
        }

        public ArrayList<String> getHideWidgets() {
            return hideWidgets;
        }

        public void setHideWidgets(ArrayList<String> hideWidgets) {
            this.hideWidgets = hideWidgets;
        }
    }
}
