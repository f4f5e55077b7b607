package me.twig.twigme.models;

import java.io.Serializable;

import me.twig.twigme.providers.InputWidgetDataSource;

/**
 * A card's "group_actions" (also upper_ and lower_): {"actions":[Action…]}, shown as one row of
 * buttons (an event's RSVP answers).
 */
public class GroupActionsModel implements Serializable {

    private InputWidgetDataSource[] actions;

    public InputWidgetDataSource[] getActions() {
        return actions;
    }
}
