/*
 * Holds the data block of a card-list reply: cards, follow-up APIs, actions, floating buttons,
 * search and filter settings, top filters, attachments, comments, theme, table tabs and day-view
 * actions. No field has an initializer, so any key missing from the JSON leaves its field null.
 */
package me.twig.twigme.providers;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.LinkedList;

import me.twig.twigme.models.CalendarDayViewModel;
import me.twig.twigme.models.CardAttachmentModel;
import me.twig.twigme.models.CardCommentModel;
import me.twig.twigme.models.CardModel;
import me.twig.twigme.models.CustomThemeModel;
import me.twig.twigme.models.HorizontalTopFilterModel;
import me.twig.twigme.models.SearchFilterSortModel;
import me.twig.twigme.models.TableReportTabsModel;
import me.twig.twigme.models.UrlMethodJsonDataModel;

public class CardListDataSource {

    @SerializedName("elements")
    public LinkedList<CardModel> elements;

    @SerializedName("apis")
    public ArrayList<UrlMethodJsonDataModel> apis;

    @SerializedName("actions")
    public LinkedList<InputWidgetDataSource> actions ;

    @SerializedName("floating_buttons")
    public LinkedList<InputWidgetDataSource> floating_buttons ;

    @SerializedName("searchAndFilter")
    public SearchFilterSortModel searchAndFilter;

    /**
     * Filled from the JSON key upFrontTopFilter, not from the field name.
     */
    @SerializedName("upFrontTopFilter")
    public ArrayList<HorizontalTopFilterModel> horizontalFilterArr;

    @SerializedName("attachments")
    public CardAttachmentModel attachments;

    @SerializedName("comments")
    public CardCommentModel comments;

    @SerializedName("custom_theme")
    public CustomThemeModel custom_theme;

    @SerializedName("table")
    public TableReportTabsModel table;

    /**
     * Filled from the JSON key dayViewLongPressActions.
     */
    @SerializedName("dayViewLongPressActions")
    public CalendarDayViewModel calendarDayViewActions;

}
