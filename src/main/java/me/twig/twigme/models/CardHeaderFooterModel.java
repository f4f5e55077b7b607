package me.twig.twigme.models;

import java.io.Serializable;

/**
 * A card's "headerrow" / "footerrow". Only carried along with the card.
 */
public class CardHeaderFooterModel implements Serializable {
}
