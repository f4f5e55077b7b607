/*
 * Wraps one WidgetDependencyModel read from the JSON key "widgetDependency". The field is public,
 * so it can be set directly as well as through the setter.
 */
package me.twig.twigme.models;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class InteractionAttributesModel implements Serializable{

@SerializedName("widgetDependency")
public WidgetDependencyModel widgetDependency;


    public WidgetDependencyModel getWidgetDependency() {
        return widgetDependency;
    }

    public void setWidgetDependency(WidgetDependencyModel widgetDependency) {
        this.widgetDependency = widgetDependency;
    }
}
