/*
 * Holds tabbed pager data: arrays of tab headers, column counts, page types, tab contents and
 * action lists, plus extra APIs.
 */
package me.twig.twigme.providers;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.LinkedList;

import me.twig.twigme.models.UrlMethodJsonDataModel;

public class CardPagerDataSource {
    @SerializedName("tabheader")
    public String[] tabheader;
    @SerializedName("tabNumColumns")
    public int[] tabNumColumns;
    @SerializedName("tabpagetype")
    public int[] tabPageType;
    /**
     * Stays -1 when the JSON has no activetab key, because Gson builds the object through its
     * default constructor.
     */
    @SerializedName("activetab")
    public int activeTab = -1;
    @SerializedName("elements")
    public CardPagerTabDataSource[] elements;
    @SerializedName("actions")
    public LinkedList<InputWidgetDataSource>[] actions;


    @SerializedName("apis")
    public ArrayList<UrlMethodJsonDataModel> apis;
}
