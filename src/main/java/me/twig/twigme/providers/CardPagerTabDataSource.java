/*
 * Holds the content of one pager tab as read from JSON: cards, action and floating-button widgets,
 * search and filter settings, layout hints, a request description (url, method, jsonData), extra
 * APIs, attachments, comments and theme. Several fields keep their initializers when a key is
 * absent, because Gson builds the object through the implicit no-arg constructor: timeline false,
 * pageType -1, numcolumns 2 and fetchOnSamePage true. Every field is public, so the getters and
 * setters are only one of two ways to reach each value.
 */
package me.twig.twigme.providers;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.LinkedList;

import me.twig.twigme.models.CardAttachmentModel;
import me.twig.twigme.models.CardCommentModel;
import me.twig.twigme.models.CardModel;
import me.twig.twigme.models.CustomThemeModel;
import me.twig.twigme.models.SearchFilterSortModel;
import me.twig.twigme.models.UrlMethodJsonDataModel;

public class CardPagerTabDataSource {

    @SerializedName("elements")
    public LinkedList<CardModel> elements;
    @SerializedName("actions")
    public LinkedList<InputWidgetDataSource> actions;
    @SerializedName("floating_buttons")
    public LinkedList<InputWidgetDataSource> floating_buttons ;

    /**
     * Read from the JSON key timeline; isTimeLineView and setTimeLineView wrap it.
     */
    @SerializedName("timeline")
    public boolean timeLineView = false;

    public boolean isTimeLineView() {
        return timeLineView;
    }

    public void setTimeLineView(boolean timeLineView) {
        this.timeLineView = timeLineView;
    }

    @SerializedName("searchAndFilter")
    public SearchFilterSortModel searchAndFilter;

    public SearchFilterSortModel getSearchAndFilter() {
        return searchAndFilter;
    }

    public void setSearchAndFilter(SearchFilterSortModel searchAndFilter) {
        this.searchAndFilter = searchAndFilter;
    }

    /**
     * Keeps -1 when the reply has no pageType key.
     */
    @SerializedName("pageType")
    public int pageType = -1;
    @SerializedName("title")
    public String title;
    @SerializedName("icon")
    public String icon;
    /**
     * Becomes 2 when numcolumns is absent; any number sent, including 0 or a negative one, is
     * stored as given.
     */
    @SerializedName("numcolumns")
    public int numcolumns = 2;
    /**
     * Stays true unless the JSON sets fetchOnSamePage to false.
     */
    @SerializedName("fetchOnSamePage")
    public boolean fetchOnSamePage = true;

    /**
     * url, method and jsonData are held as plain strings; jsonData is not parsed here.
     */
    @SerializedName("url")
    public String url;
    @SerializedName("method")
    public String method;
    @SerializedName("jsonData")
    public String jsonData;

    @SerializedName("apis")
    public ArrayList<UrlMethodJsonDataModel> apis;


    @SerializedName("attachments")
    public CardAttachmentModel attachments;

    @SerializedName("comments")
    public CardCommentModel comments;

    @SerializedName("custom_theme")
    public CustomThemeModel custom_theme;



    public int getPageType() {
        return pageType;
    }

    public void setPageType(int pageType) {
        this.pageType = pageType;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public int getNumcolumns() {
        return numcolumns;
    }

    public void setNumcolumns(int numcolumns) {
        this.numcolumns = numcolumns;
    }

    public boolean isFetchOnSamePage() {
        return fetchOnSamePage;
    }

    public void setFetchOnSamePage(boolean fetchOnSamePage) {
        this.fetchOnSamePage = fetchOnSamePage;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getMethod() {
        return method;
    }

    public void setMethod(String method) {
        this.method = method;
    }

    public String getJsonData() {
        return jsonData;
    }

    public void setJsonData(String jsonData) {
        this.jsonData = jsonData;
    }

    public ArrayList<UrlMethodJsonDataModel> getApis() {
        return apis;
    }

    public void setApis(ArrayList<UrlMethodJsonDataModel> apis) {
        this.apis = apis;
    }
}
