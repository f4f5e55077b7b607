package me.twig.twigme.models;

import com.google.gson.annotations.SerializedName;

import me.twig.twigme.providers.InputWidgetDataSource;

/**
 * Calendar day view settings (page key "dayViewLongPressActions"): the actions offered on a long
 * press of an empty slot, and a message shown above the week view.
 */
public class CalendarDayViewModel {

    @SerializedName("actions")
    private InputWidgetDataSource[] actions;

    @SerializedName("message")
    private String message;

    public InputWidgetDataSource[] getActions() {
        return actions;
    }

    public String getMessage() {
        return message;
    }
}
