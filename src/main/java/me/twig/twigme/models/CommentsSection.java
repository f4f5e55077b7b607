package me.twig.twigme.models;

import java.io.Serializable;

/**
 * A card's "comments_section". Only carried along with the card.
 */
public class CommentsSection implements Serializable {
}
