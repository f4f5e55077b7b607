package me.twig.twigme.models;

import java.io.Serializable;

/**
 * A card's "group_actions" (also upper_ and lower_). Only carried along with the card.
 */
public class GroupActionsModel implements Serializable {
}
