/*
 * Holds a decoded pager-style API reply; pagetype stays -1 when the payload omits it.
 */
package me.twig.twigme.providers;

public class ApiResponseCardPagerSource {
    public int error_code;
    public int pagetype = -1;
    public boolean error;
    public String message;
    public CardPagerDataSource data;
    public String sourceJson;
}
