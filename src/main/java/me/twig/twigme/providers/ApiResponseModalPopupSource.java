/*
 * Holds a popup reply: error flag, message, title, description, card data and action widgets,
 * which are read from the JSON key actions into a private array behind a getter and setter.
 */
package me.twig.twigme.providers;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class ApiResponseModalPopupSource implements Serializable {

    public boolean error;
    public String message;
    /**
     * Java serialization also walks this array and data, and their types, InputWidgetDataSource
     * and CardDataSource, are both Serializable.
     */
    @SerializedName("actions")
    private InputWidgetDataSource[] inputWidgetDataSources;
    public CardDataSource data;
    public String description;
    public String title;

    public InputWidgetDataSource[] getInputWidgetDataSources() {
        return inputWidgetDataSources;
    }

    public void setInputWidgetDataSources(InputWidgetDataSource[] inputWidgetDataSources) {
        this.inputWidgetDataSources = inputWidgetDataSources;
    }

}
