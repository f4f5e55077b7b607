/*
 * Holds a card payload of card elements and action widgets, read from the JSON keys elements and
 * actions.
 */
package me.twig.twigme.providers;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.LinkedList;

import me.twig.twigme.models.CardModel;

public class CardDataSource implements Serializable {
    @SerializedName("actions")
    public LinkedList<InputWidgetDataSource> actions;
    @SerializedName("elements")
    public LinkedList<CardModel> elements;
}
