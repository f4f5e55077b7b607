package me.twig.twigme.models;

import java.io.Serializable;

/**
 * One entry of a card's "sections". Only carried along with the card.
 */
public class SectionsModel implements Serializable {
}
