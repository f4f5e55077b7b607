/*
 * Holds a decoded API reply that carries a card list, its error state and its page context.
 */
package me.twig.twigme.providers;

public class ApiResponseCardListSource {
    public int error_code;
    public boolean error;
    public String message;
    public CardListDataSource data;
    public String sourceJson;
    public String pageContext;
    public boolean saveOffline = false;
}
