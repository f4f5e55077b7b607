package me.twig.twigme.models;

/**
 * Page key "attachments". The client reads nothing from it.
 */
public class CardAttachmentModel {
}
