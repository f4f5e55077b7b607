/*
 * Holds one card's definition as read from JSON by Gson, with one field per card attribute: text
 * and sizes, media and image URLs, action lists, request settings, layout and styling flags, and
 * client-side state such as positions and offline data. Gson builds an instance through the
 * no-argument constructor and fills each field from the JSON key named in its @SerializedName, or
 * from the field's own name where there is none. Other code then reads and changes the card only
 * through the plain getters and setters, or through the three public fields. None of these
 * accessors checks, copies or derives anything, so each returns exactly what was last stored.
 * Because the class is Serializable, a whole card, nested objects included, can also travel
 * through Java serialization, and logCard writes a subset of the fields to the app log.
 */
package me.twig.twigme.models;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

import me.twig.twigme.api.Constants;
import me.twig.twigme.logger.Log;
import me.twig.twigme.providers.InputWidgetDataSource;

/**
 * Java serialization walks every non-static field, including the nested model objects and the
 * InputWidgetDataSource arrays, so each of those types must be serializable too, or writing a card
 * throws NotSerializableException. The serial version ID is computed from the class shape, so
 * adding, removing or retyping a field changes it, and bytes written before the change fail to
 * read back with InvalidClassException.
 */
public class CardModel implements Serializable {

    //Default Constants
    public static String UpperTimeLineActive = "0";
    /**
     * Like UpperTimeLineActive above and the constant below, this is static, so Gson neither
     * writes it nor reads it from card JSON. It is also public and not final, so any reassignment
     * changes the value seen through every card at once. The values are Strings, so compare them
     * with equals, not ==.
     */
    public static String LowerTimeLineActive = "1";
    public static String UpperLowerTimeLineActive = "2";

    @SerializedName("tagId")
    private String tagId;

    /**
     * Because the key is all lowercase, the JSON {"cardType":"text"} leaves this field null, and
     * only {"cardtype":"text"} fills it.
     */
    @SerializedName("cardtype")
    private String cardType;

    @SerializedName("title")
    private String title;

    /**
     * No setter exists for titleIcon, so after construction it changes only through the long
     * constructor, Gson or Java deserialization.
     */
    @SerializedName("titleicon")
    private String titleIcon;

    @SerializedName("subtitle")
    private String subTitle;

    /**
     * Gson's String reader also accepts JSON booleans and numbers and turns them into text, so a
     * JSON true here is stored as "true" and callers must compare text, not a boolean.
     */
    @SerializedName("showcontent")
    private String showContent;

    @SerializedName("content")
    private String content;

    @SerializedName("youtubeurl")
    private String youTubeUrl;

    @SerializedName("youtubethumbnailurl")
    private String youTubeThumbnailUrl;

    @SerializedName("videourl")
    private String videoUrl;

    /**
     * Like titleIcon and imageCaptions, this array has a getter but no setter, so only the long
     * constructor, Gson or Java deserialization can set it.
     */
    @SerializedName("imagethumbsurls")
    private String[] imageThumbsUrls;

    @SerializedName("imageurls")
    private String[] imageUrls;

    @SerializedName("url")
    private String url;

    @SerializedName("method")
    private String method;

    @SerializedName("cardsjsonurl")
    private String cardsJsonUrl;

    @SerializedName("showHeader")
    private String showHeader;

    @SerializedName("backgroundImageUrl")
    private String backgroundImageUrl;

    @SerializedName("latlong")
    private String latLong;

    @SerializedName("address")
    private String address;

    /**
     * Field initializers such as this false take effect because Gson builds the object through the
     * no-argument constructor. A key missing from the JSON keeps the initializer, and a key that
     * is present overwrites it.
     */
    @SerializedName("verticalActionsCardType")
    private boolean verticalActionsCardType = false;

    /**
     * Defaults to 2 when "vActionsDefVisible" is absent. For example, JSON without the key gives
     * getvActionsDefVisible() == 2, while {"vActionsDefVisible":4} gives 4.
     */
    @SerializedName("vActionsDefVisible")
    private int vActionsDefVisible = 2;

    @SerializedName("verticalActions")
    private InputWidgetDataSource[] verticalActions;

    /**
     * Gson expects a JSON array of arrays here. For example, [[a,b],[c]] gives imageActions.length
     * 2, imageActions[0].length 2 and imageActions[1].length 1, and inner arrays need not share a
     * length.
     */
    @SerializedName("imageactions")
    private InputWidgetDataSource[][] imageActions;

    /**
     * The JSON key is "actions", but the accessors are getInputWidgetDataSources and
     * setInputWidgetDataSources, named after the field.
     */
    @SerializedName("actions")
    private InputWidgetDataSource[] inputWidgetDataSources;

    @SerializedName("longpressactions")
    private InputWidgetDataSource[] longpressactions;

    /**
     * With no initializer, this and the other two size ints below read 0 when the key is missing,
     * which cannot be told apart from an explicit 0 in the JSON.
     */
    @SerializedName("titlesize")
    private int titleSize;

    @SerializedName("subtitlesize")
    private int subtitleSize;

    @SerializedName("contentsize")
    private int contentSize;

    /**
     * ctUrl, ctMethod and ctJsonData are three independent Strings with separate accessors;
     * nothing here checks that they are set together.
     */
    @SerializedName("cturl")
    private String ctUrl;

    @SerializedName("ctmethod")
    private String ctMethod;

    @SerializedName("ctjsondata")
    private String ctJsonData;

    /**
     * A second trio, of the same shape as the ct fields above, read from the "lngCt..." keys and
     * stored separately from them.
     */
    @SerializedName("lngCtUrl")
    private String lngCtUrl;

    @SerializedName("lngCtMethod")
    private String lngCtMethod;

    @SerializedName("lngCtJsondata")
    private String lngCtJsonData;

    @SerializedName("jsondata")
    private String jsonData;

    /**
     * Read from "numcolumns", but exposed as getColumns and setColumns.
     */
    @SerializedName("numcolumns")
    private int numColumns;

    @SerializedName("isBusiness")
    private boolean isBusiness;

    @SerializedName("shifted")
    private boolean shifted;

    @SerializedName("moreContent")
    private String moreContent;

    @SerializedName("group_actions")
    private GroupActionsModel groupActions;

    @SerializedName("upper_group_actions")
    private GroupActionsModel upperGroupActions;

    @SerializedName("lower_group_actions")
    private GroupActionsModel lowerGroupActions;

    @SerializedName("sections")
    private SectionsModel[] sections;

    /**
     * The JSON key is "layout" while the accessors use layoutType.
     */
    @SerializedName("layout")
    private String layoutType;

    private boolean isShowActions = true;

    @SerializedName("labels")
    private LabelsModel[] labels;

    @SerializedName("cardProperties")
    private CardPropertiesModel cardProperties;

    /**
     * 0 when the key is absent.
     */
    @SerializedName("carouselInnerDefaultPosition")
    private int carouselInnerDefaultPosition = 0;

    @SerializedName("configureColor")
    private boolean configureColor;

    @SerializedName("configureIcon")
    private boolean configureIcon;

    @SerializedName("configureWidth")
    private boolean configureWidth;

    @SerializedName("configureHide")
    private boolean configureHide;

    @SerializedName("configureMovable")
    private boolean configureMovable;

    @SerializedName("refresh")
    private String refresh;

    @SerializedName("margin")
    private String margin;

    @SerializedName("cardColor")
    private String cardColor;

    @SerializedName("cardIcon")
    private String cardIcon;

    /**
     * The key is "cardID" with capital ID, while localId below is a separate long read from
     * "app_card_local_id".
     */
    @SerializedName("cardID")
    private int cardId;

    @SerializedName("fullwidth")
    private boolean fullWidthCard;

    @SerializedName("hidden")
    private boolean hidden;

    @SerializedName("app_card_local_id")
    private long localId;

    @SerializedName("profileId")
    private String profileId;

    @SerializedName("validity")
    private int validity;

    /**
     * Like imageThumbsUrls, only the long constructor, Gson or Java deserialization can set this
     * array, since there is no setter.
     */
    @SerializedName("captions")
    private String[] imageCaptions;

    @SerializedName("samePage")
    private boolean samePage;

    @SerializedName("retainState")
    private boolean retainState;

    /**
     * Stays false unless the JSON sets it.
     */
    @SerializedName("saveCardOffline")
    private boolean saveCardOffline = false;

    /**
     * Starts true, so only an explicit false in the JSON or a setter call turns it off.
     */
    @SerializedName("carouselAutoScroll")
    private boolean carouselAutoScroll = true;

    @SerializedName("qrData")
    private String qrData;

    /**
     * Starts at -1, which a missing key leaves in place, so -1 stands apart from any count a
     * server sends. The field name begins with a capital letter and matches its key exactly.
     */
    @SerializedName("LocTracCheckLastNPoints")
    private int LocTracCheckLastNPoints = -1;

    /**
     * With no annotation, Gson maps this field under its own name "offlineUnSyncDataOnCard". It is
     * also part of what Java serialization writes.
     */
    private SyncDataModel offlineUnSyncDataOnCard;

    @SerializedName("data")
    private String data;

    /**
     * Stored under a snake_case field name but exposed as getTitleTextColor and setTitleTextColor.
     */
    @SerializedName("title_text_color")
    private String title_text_color;

    /**
     * A String even though it reads like a count: a JSON 3 arrives as "3", so callers must parse
     * it and handle text that is not a number.
     */
    @SerializedName("carouselCardNumberOfVisibleColumns")
    private String carouselCardNumberOfVisibleColumns;

    @SerializedName("carouselPlaceHolderMessage")
    private String carouselPlaceHolderMessage;

    @SerializedName("isFlatLayout")
    private boolean isFlatLayout = false;

    @SerializedName("showFlatLayoutWithBorder")
    private boolean showFlatLayoutWithBorder = false;

    /**
     * Like cardPercentageHeight below, this arrives as text, so a JSON 50 becomes "50" and parsing
     * falls to the caller.
     */
    @SerializedName("cardPercentageWidth")
    private String cardPercentageWidth;

    @SerializedName("cardPercentageHeight")
    private String cardPercentageHeight;

    @SerializedName("chatCommentDateTime")
    private String chatCommentDateTime;

    @SerializedName("align")
    private String align;

    @SerializedName("headerrow")
    private CardHeaderFooterModel cardHeaderModel;

    @SerializedName("footerrow")
    private CardHeaderFooterModel cardFooterModel;

    @SerializedName("isTextCardHorizontal")
    private boolean isTextCardHorizontal = false;

    @SerializedName("isInsideCarouselCard")
    private boolean isInsideCarouselCard = false;

    /**
     * Reads Constants.SHOW_THREE_DOTS_ACTION when each object is constructed, so a JSON value, or
     * a later setter call, replaces that start value for this card only.
     */
    @SerializedName("showThreeDotsAction")
    private boolean showThreeDotsAction = Constants.SHOW_THREE_DOTS_ACTION;

    /**
     * This field and cardExpand below are public and also have accessors, so writes through either
     * path change the same value.
     */
    @SerializedName("isExpandCollapseType")
    public boolean isExpandCollapseType = Constants.FORM_CARD_EXPAND_COLLAPSE_TYPE;

    @SerializedName("cardExpand")
    public boolean cardExpand = Constants.FORM_CARD_IS_EXPAND;

    /**
     * Public and without an initializer, so it is null when "timeLineActive" is missing.
     */
    @SerializedName("timeLineActive")
    public String timeLineActive;

    @SerializedName("isInTimeLineView")
    private boolean isInTimeLineView = false;

    @SerializedName("showMoreLessLowerCards")
    private boolean showMoreLessLowerCards = false;

    @SerializedName("showMoreExpand")
    private boolean showMoreExpand = false;

    /**
     * The field is toplndicatorColor, its accessors are getToplndicatorColor and
     * setToplndicatorColor, and the key is "topIndicatorColor"; each name must be used exactly as
     * written.
     */
    @SerializedName("topIndicatorColor")
    private String toplndicatorColor;

    /**
     * The key "leftlndicatorColor" is matched exactly as spelled, and the accessors are
     * getlIndicatorColor and setlIndicatorColor.
     */
    @SerializedName("leftlndicatorColor")
    private String lIndicatorColor;

    @SerializedName("interaction")
    private InputWidgetDataSource cardInteraction;

    @SerializedName("chartData")
    private ChartModel chartData;

    @SerializedName("titleSubtitleAlign")
    private String titleSubtitleAlign;

    /**
     * Not annotated, so Gson uses the key "reduceChartCardHeight". Starts false.
     */
    private boolean reduceChartCardHeight = false;

    /**
     * Starts at -1, and like wid and tabPageNumber below, keeps -1 when the JSON leaves the key
     * out, which stays distinct from index 0.
     */
    @SerializedName("cardInTabTableIndex")
    private int cardInTabTableIndex = -1;

    /**
     * isSuperCard, isFooterCard, isHeaderCard and isDummyCard carry no annotation, so Gson maps
     * each under its own field name. Only isDummyCard has an explicit initializer.
     */
    private boolean isSuperCard;

    @SerializedName("wid")
    private int wid = -1;

    @SerializedName("tabPageNumber")
    private int tabPageNumber = -1;

    @SerializedName("cardMeta")
    private CardMetaModel cardMetaModel;

    @SerializedName("comments_section")
    private CommentsSection commentsSection;

    @SerializedName("workflowTaskView")
    private boolean isWorkflowTaskView;

    @SerializedName("wfMetaData")
    private String wfMetaData;

    private boolean isFooterCard;
    private boolean isHeaderCard;

    private boolean isDummyCard = false;

    /**
     * Gson uses this constructor to build cards, which is why the field initializers take effect.
     * Without any no-argument constructor, Gson allocates objects without running initializers, so
     * vActionsDefVisible would read 0 instead of 2, and wid would read 0 instead of -1.
     */
    public CardModel() {
    }

    /**
     * Sets only these twenty fields. Every other field keeps its initializer (vActionsDefVisible
     * 2, wid -1, carouselAutoScroll true) or its Java default of null, 0 or false. The three
     * arrays are stored by reference, so later changes to the caller's arrays show through this
     * card.
     */
    public CardModel(String tagId, String cardType, String title, String titleIcon, String subTitle, String showContent,
                     String content, String youTubeUrl, String youTubeThumbnailUrl, String videoUrl, String[] imageThumbsUrls,
                     String[] imageUrls, String url, String method, String cardsJsonUrl, String showHeader,
                     String backgroundImageUrl, String latLong, String address, String[] imageCaptions) {
        this.tagId = tagId;
        this.cardType = cardType;
        this.title = title;
        this.titleIcon = titleIcon;
        this.subTitle = subTitle;
        this.showContent = showContent;
        this.content = content;
        this.youTubeUrl = youTubeUrl;
        this.youTubeThumbnailUrl = youTubeThumbnailUrl;
        this.videoUrl = videoUrl;
        this.imageThumbsUrls = imageThumbsUrls;
        this.imageUrls = imageUrls;
        this.url = url;
        this.method = method;
        this.cardsJsonUrl = cardsJsonUrl;
        this.showHeader = showHeader;
        this.backgroundImageUrl = backgroundImageUrl;
        this.latLong = latLong;
        this.address = address;
        this.imageCaptions = imageCaptions;
    }

    public int getCarouselInnerDefaultPosition() {
        return carouselInnerDefaultPosition;
    }

    public void setCarouselInnerDefaultPosition(int carouselInnerDefaultPosition) {
        this.carouselInnerDefaultPosition = carouselInnerDefaultPosition;
    }

    public boolean isShowThreeDotsAction() {
        return showThreeDotsAction;
    }

    public void setShowThreeDotsAction(boolean showThreeDotsAction) {
        this.showThreeDotsAction = showThreeDotsAction;
    }

    public int getWid() {
        return wid;
    }

    public void setWid(int wid) {
        this.wid = wid;
    }

    public int getCardInTabTableIndex() {
        return cardInTabTableIndex;
    }

    public void setCardInTabTableIndex(int cardInTabTableIndex) {
        this.cardInTabTableIndex = cardInTabTableIndex;
    }

    public CardMetaModel getCardMetaModel() {
        return cardMetaModel;
    }

    public void setCardMetaModel(CardMetaModel cardMetaModel) {
        this.cardMetaModel = cardMetaModel;
    }

    public boolean isReduceChartCardHeight() {
        return reduceChartCardHeight;
    }

    public void setReduceChartCardHeight(boolean reduceChartCardHeight) {
        this.reduceChartCardHeight = reduceChartCardHeight;
    }

    public boolean isWorkflowTaskView() {
        return isWorkflowTaskView;
    }

    public void setWorkflowTaskView(boolean isWorkflowTaskView) {
        this.isWorkflowTaskView = isWorkflowTaskView;
    }

    public String getWfMetaData() {
        return wfMetaData;
    }

    public void setWfMetaData(String wfMetaData) {
        this.wfMetaData = wfMetaData;
    }

    public boolean isShowMoreExpand() {
        return showMoreExpand;
    }

    public void setShowMoreExpand(boolean showMoreExpand) {
        this.showMoreExpand = showMoreExpand;
    }

    public boolean isShowMoreLessLowerCards() {
        return showMoreLessLowerCards;
    }

    public void setShowMoreLessLowerCards(boolean showMoreLessLowerCards) {
        this.showMoreLessLowerCards = showMoreLessLowerCards;
    }

    public String getTimeLineActive() {
        return timeLineActive;
    }

    public void setTimeLineActive(String timeLineActive) {
        this.timeLineActive = timeLineActive;
    }

    public boolean isInTimeLineView() {
        return isInTimeLineView;
    }

    public void setInTimeLineView(boolean inTimeLineView) {
        isInTimeLineView = inTimeLineView;
    }

    public boolean isExpandCollapseType() {
        return isExpandCollapseType;
    }

    public void setExpandCollapseType(boolean expandCollapseType) {
        isExpandCollapseType = expandCollapseType;
    }

    public boolean isCardExpand() {
        return cardExpand;
    }

    public void setCardExpand(boolean cardExpand) {
        this.cardExpand = cardExpand;
    }

    public InputWidgetDataSource getCardInteraction() {
        return cardInteraction;
    }

    public void setCardInteraction(InputWidgetDataSource cardInteraction) {
        this.cardInteraction = cardInteraction;
    }

    public ChartModel getChartData() {
        return chartData;
    }

    public void setChartData(ChartModel chartData) {
        this.chartData = chartData;
    }

    public boolean isInsideCarouselCard() {
        return isInsideCarouselCard;
    }

    public void setInsideCarouselCard(boolean insideCarouselCard) {
        isInsideCarouselCard = insideCarouselCard;
    }

    public String getlIndicatorColor() {
        return lIndicatorColor;
    }

    public void setlIndicatorColor(String lIndicatorColor) {
        this.lIndicatorColor = lIndicatorColor;
    }

    public String getToplndicatorColor() {
        return toplndicatorColor;
    }

    public void setToplndicatorColor(String toplndicatorColor) {
        this.toplndicatorColor = toplndicatorColor;
    }

    public boolean isTextCardHorizontal() {
        return isTextCardHorizontal;
    }

    public void setTextCardHorizontal(boolean textCardHorizontal) {
        this.isTextCardHorizontal = textCardHorizontal;
    }

    public String getTitleSubtitleAlign() {
        return titleSubtitleAlign;
    }

    public void setTitleSubtitleAlign(String titleSubtitleAlign) {
        this.titleSubtitleAlign = titleSubtitleAlign;
    }

    public boolean isFlatLayout() {
        return isFlatLayout;
    }

    public void setFlatLayout(boolean flatLayout) {
        isFlatLayout = flatLayout;
    }

    public boolean isShowFlatLayoutWithBorder() {
        return showFlatLayoutWithBorder;
    }

    public void setShowFlatLayoutWithBorder(boolean showFlatLayoutWithBorder) {
        this.showFlatLayoutWithBorder = showFlatLayoutWithBorder;
    }

    public SectionsModel[] getSections() {
        return sections;
    }

    public void setSections(SectionsModel[] sections) {
        this.sections = sections;
    }

    public String getMoreContent() {
        return moreContent;
    }

    public void setMoreContent(String moreContent) {
        this.moreContent = moreContent;
    }

    public GroupActionsModel getUpperGroupActions() {
        return upperGroupActions;
    }

    public void setUpperGroupActions(GroupActionsModel upperGroupActions) {
        this.upperGroupActions = upperGroupActions;
    }

    public GroupActionsModel getLowerGroupActions() {
        return lowerGroupActions;
    }

    public void setLowerGroupActions(GroupActionsModel lowerGroupActions) {
        this.lowerGroupActions = lowerGroupActions;
    }


    public String getLngCtUrl() {
        return lngCtUrl;
    }

    public void setLngCtUrl(String lngCtUrl) {
        this.lngCtUrl = lngCtUrl;
    }

    public String getLngCtMethod() {
        return lngCtMethod;
    }

    public void setLngCtMethod(String lngCtMethod) {
        this.lngCtMethod = lngCtMethod;
    }

    public String getLngCtJsonData() {
        return lngCtJsonData;
    }

    public void setLngCtJsonData(String lngCtJsonData) {
        this.lngCtJsonData = lngCtJsonData;
    }

    public int getTabPageNumber() {
        return tabPageNumber;
    }

    public void setTabPageNumber(int tabPageNumber) {
        this.tabPageNumber = tabPageNumber;
    }

    public int getLocTracCheckLastNPoints() {
        return LocTracCheckLastNPoints;
    }

    /**
     * The parameter has a name different from the capitalised field, so the plain assignment
     * writes the field. Renaming the parameter to match would assign it to itself and leave the
     * field unchanged.
     */
    public void setLocTracCheckLastNPoints(int newLocTracCheckLastNPoints) {
        LocTracCheckLastNPoints = newLocTracCheckLastNPoints;
    }

    public CommentsSection getCommentsSection() {
        return commentsSection;
    }

    public void setCommentsSection(CommentsSection commentsSection) {
        this.commentsSection = commentsSection;
    }

    /**
     * Returns true unless the JSON or a setter call has turned it off.
     */
    public boolean getCarouselAutoScroll() {
        return carouselAutoScroll;
    }

    public void setCarouselAutoScroll(boolean carouselAutoScroll) {
        this.carouselAutoScroll = carouselAutoScroll;
    }

    public String getQrData() {
        return qrData;
    }

    public void setQrData(String qrData) {
        this.qrData = qrData;

    }

    public LabelsModel[] getLabels() {
        return labels;
    }

    public void setLabels(LabelsModel[] labels) {
        this.labels = labels;
    }

    public String getLayoutType() {
        return layoutType;
    }

    public void setLayoutType(String layoutType) {
        this.layoutType = layoutType;
    }

    public long getLocalId() {
        return localId;
    }

    public void setLocalId(long localId) {
        this.localId = localId;
    }

    public int getCardId() {
        return cardId;
    }

    public void setCardId(int cardId) {
        this.cardId = cardId;
    }

    public boolean isSaveCardOffline() {
        return saveCardOffline;
    }

    public void setSaveCardOffline(boolean saveCardOffline) {
        this.saveCardOffline = saveCardOffline;
    }

    public SyncDataModel getOfflineUnSyncDataOnCard() {
        return offlineUnSyncDataOnCard;
    }

    public void setOfflineUnSyncDataOnCard(SyncDataModel offlineUnSyncDataOnCard) {
        this.offlineUnSyncDataOnCard = offlineUnSyncDataOnCard;
    }

    /**
     * Returns the stored array itself, so changing an element in it changes this card. Null means
     * the JSON had no "longpressactions".
     */
    public InputWidgetDataSource[] getLongPressActions() {
        return longpressactions;
    }

    /**
     * Stores the given array by reference.
     */
    public void setLongPressActions(InputWidgetDataSource[] inputWidgetDataSources) {
        this.longpressactions = inputWidgetDataSources;
    }

    public String getChatCommentDateTime() {
        return chatCommentDateTime;
    }

    public void setChatCommentDateTime(String chatCommentDateTime) {
        this.chatCommentDateTime = chatCommentDateTime;
    }

    public String getAlign() {
        return align;
    }

    public void setAlign(String align) {
        this.align = align;
    }

    public GroupActionsModel getGroupActions() {
        return groupActions;
    }

    public void setGroupActions(GroupActionsModel groupActions) {
        this.groupActions = groupActions;
    }

    public String getCardPercentageWidth() {
        return cardPercentageWidth;
    }

    public void setCardPercentageWidth(String cardPercentageWidth) {
        this.cardPercentageWidth = cardPercentageWidth;
    }

    public String getCardPercentageHeight() {
        return cardPercentageHeight;
    }

    public void setCardPercentageHeight(String cardPercentageHeight) {
        this.cardPercentageHeight = cardPercentageHeight;
    }

    public String getCarouselCardNumberOfVisibleColumns() {
        return carouselCardNumberOfVisibleColumns;
    }

    public void setCarouselCardNumberOfVisibleColumns(String carouselCardNumberOfVisibleColumns) {
        this.carouselCardNumberOfVisibleColumns = carouselCardNumberOfVisibleColumns;
    }

    public String getCarouselPlaceHolderMessage() {
        return carouselPlaceHolderMessage;
    }

    public void setCarouselPlaceHolderMessage(String carouselPlaceHolderMessage) {
        this.carouselPlaceHolderMessage = carouselPlaceHolderMessage;
    }

    public CardHeaderFooterModel getCardHeaderModel() {
        return cardHeaderModel;
    }

    public void setCardHeaderModel(CardHeaderFooterModel cardHeaderModel) {
        this.cardHeaderModel = cardHeaderModel;
    }

    public CardHeaderFooterModel getCardFooterModel() {
        return cardFooterModel;
    }

    public void setCardFooterModel(CardHeaderFooterModel cardFooterModel) {
        this.cardFooterModel = cardFooterModel;
    }

    public boolean getSamePage() {
        return samePage;
    }

    public void setSamePage(boolean samePage) {
        this.samePage = samePage;
    }

    public boolean getRetainState() {
        return retainState;
    }

    public void setRetainState(boolean retainState) {
        this.retainState = retainState;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    public String getTitleTextColor() {
        return title_text_color;
    }

    public void setTitleTextColor(String title_text_color) {
        this.title_text_color = title_text_color;
    }

    public CardPropertiesModel getCardProperties() {
        return cardProperties;
    }

    public void setCardProperties(CardPropertiesModel cardProperties) {
        this.cardProperties = cardProperties;
    }


    public boolean isConfigureColor() {
        return configureColor;
    }

    public void setConfigureColor(boolean configureColor) {
        this.configureColor = configureColor;
    }

    public boolean isConfigureIcon() {
        return configureIcon;
    }

    public void setConfigureIcon(boolean configureIcon) {
        this.configureIcon = configureIcon;
    }

    public boolean isConfigureWidth() {
        return configureWidth;
    }

    public void setConfigureWidth(boolean configureWidth) {
        this.configureWidth = configureWidth;
    }

    public boolean isConfigureHide() {
        return configureHide;
    }

    public void setConfigureHide(boolean configureHide) {
        this.configureHide = configureHide;
    }

    public boolean isConfigureMovable() {
        return configureMovable;
    }

    public void setConfigureMovable(boolean configureMovable) {
        this.configureMovable = configureMovable;
    }

    public String getMargin() {
        return margin;
    }

    public void setMargin(String margin) {
        this.margin = margin;
    }

    public String getCardColor() {
        return cardColor;
    }

    public void setCardColor(String cardColor) {
        this.cardColor = cardColor;
    }

    public String getCardIcon() {
        return cardIcon;
    }

    public void setCardIcon(String cardIcon) {
        this.cardIcon = cardIcon;
    }

    public boolean isFullWidthCard() {
        return fullWidthCard;
    }

    public void setFullWidthCard(boolean fullWidthCard) {
        this.fullWidthCard = fullWidthCard;
    }

    public int getValidity() {
        return validity;
    }

    public void setValidity(int val) {
        this.validity = val;
    }

    public String getProfileId() {
        return profileId;
    }

    public void setProfileId(String val) {
        this.profileId = val;
    }

    public boolean isHidden() {
        return hidden;
    }

    public void setHidden(boolean hide) {
        this.hidden = hide;
    }

    public boolean isShifted() {
        return shifted;
    }

    public void setShifted(boolean shifted) {
        this.shifted = shifted;
    }

    /**
     * Builds one multi-line string from a subset of the fields and passes it with the tag "TwigMe"
     * to the app's Log.i. Null fields appear as the text null, and fields outside this list, such
     * as sections or labels, are not logged.
     */
    public void logCard() {
        Log.i("TwigMe", "tagId:" + tagId + ", cardType:" + cardType + "\ntitle:" + title + ", titleIcon:" + titleIcon + ", subtitle:" + subTitle
        + ", showHeader:" + showHeader + ", backgroundImageUrl:" + backgroundImageUrl + "\nshowContent:" + showContent + ", content:" + content
        + "\nurl:" + url + ", method:" + method + ", cardsJsonUrl:" + cardsJsonUrl + "\nimageUrls:" + imageUrls + ", imageActions" + imageActions
        + "\nlatlong:" + latLong + ", address:" + address + "\nrefresh:" + refresh + ", actions:" + inputWidgetDataSources
        + "\nyoutubeUrl" + youTubeUrl + ", youtubeThumbnailUrl:" + youTubeThumbnailUrl + "\nvideoUrl:" + videoUrl);
    }

    public boolean isDummyCard() {
        return isDummyCard;
    }

    /**
     * Nothing other than this setter or a JSON "isDummyCard" key changes the flag, which starts
     * false.
     */
    public void setIsDummyCard(boolean isDummyCard) {
        this.isDummyCard = isDummyCard;
    }

    public boolean isSuperCard() {
        return isSuperCard;
    }

    public boolean isFooterCard() {
        return isFooterCard;
    }

    public void setIsFooterCard(boolean isFooterCard) {
        this.isFooterCard = isFooterCard;
    }


    public boolean isHeaderCard() {
        return isHeaderCard;
    }

    public void setIsHeaderCard(boolean isHeaderCard) {
        this.isHeaderCard = isHeaderCard;
    }

    public void setIsSuperCard(boolean isSuperCard) {
        this.isSuperCard = isSuperCard;
    }

    public String getRefresh() {
        return refresh;
    }

    public void setRefresh(String refresh) {
        this.refresh = refresh;
    }

    public void setTagId(String tagId) {
        this.tagId = tagId;
    }

    public void setCardType(String cardType) {
        this.cardType = cardType;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setSubTitle(String subTitle) {
        this.subTitle = subTitle;
    }

    public void setShowContent(String showContent) {
        this.showContent = showContent;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setYouTubeUrl(String youTubeUrl) {
        this.youTubeUrl = youTubeUrl;
    }

    public void setYouTubeThumbnailUrl(String youTubeThumbnailUrl) {
        this.youTubeThumbnailUrl = youTubeThumbnailUrl;
    }

    public void setVideoUrl(String videoUrl) {
        this.videoUrl = videoUrl;
    }

    public void setImageUrls(String[] imageUrls) {
        this.imageUrls = imageUrls;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setMethod(String method) {
        this.method = method;
    }

    public void setCardsJsonUrl(String cardsJsonUrl) {
        this.cardsJsonUrl = cardsJsonUrl;
    }

    public void setShowHeader(String showHeader) {
        this.showHeader = showHeader;
    }

    public void setBackgroundImageUrl(String backgroundImageUrl) {
        this.backgroundImageUrl = backgroundImageUrl;
    }

    public void setLatLong(String latLong) {
        this.latLong = latLong;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getTagId() {
        return tagId;
    }

    public String getCardType() {
        return cardType;
    }

    public String getTitle() {
        return title;
    }

    public String getTitleIcon() {
        return titleIcon;
    }

    public String getSubTitle() {
        return subTitle;
    }

    public String getShowContent() {
        return showContent;
    }

    public String getContent() {
        return content;
    }

    public String getYouTubeUrl() {
        return youTubeUrl;
    }

    public String getYouTubeThumbnailUrl() {
        return youTubeThumbnailUrl;
    }

    public String getVideoUrl() {
        return videoUrl;
    }

    /**
     * Returns the stored array without copying it.
     */
    public String[] getImageUrls() {
        return imageUrls;
    }

    public String[] getImageThumbsUrls() {
        return imageThumbsUrls;
    }

    public String[] getImageCaptions() {
        return imageCaptions;
    }

    public String getUrl() {
        return url;
    }

    public String getMethod() {
        return method;
    }

    public String getCardsJsonUrl() {
        return cardsJsonUrl;
    }

    public String getShowHeader() {
        return showHeader;
    }

    public String getBackgroundImageUrl() {
        return backgroundImageUrl;
    }

    public String getLatLong() {
        return latLong;
    }

    public String getAddress() {
        return address;
    }

    public int getvActionsDefVisible() {
        return vActionsDefVisible;
    }

    public void setvActionsDefVisible(int vActionsDefVisible) {
        this.vActionsDefVisible = vActionsDefVisible;
    }

    public boolean isVerticalActionsCardType() {
        return verticalActionsCardType;
    }

    public void setVerticalActionsCardType(boolean verticalActionsCardType) {
        this.verticalActionsCardType = verticalActionsCardType;
    }


    public InputWidgetDataSource[] getVerticalActions() {
        return verticalActions;
    }

    public void setVerticalActions(InputWidgetDataSource[] verticalActions) {
        this.verticalActions = verticalActions;
    }


    /**
     * Returns the array read from the "actions" key, or null if it was absent.
     */
    public InputWidgetDataSource[] getInputWidgetDataSources() {
        return inputWidgetDataSources;
    }

    public void setInputWidgetDataSources(InputWidgetDataSource[] inputWidgetDataSources) {
        this.inputWidgetDataSources = inputWidgetDataSources;
    }

    /**
     * Returns the stored two-level array; inner arrays may differ in length or be null.
     */
    public InputWidgetDataSource[][] getImageActions() {
        return imageActions;
    }

    public void setImageActions(InputWidgetDataSource[][] imageActions) {
        this.imageActions = imageActions;
    }

    public int getTitleSize() {
        return titleSize;
    }

    public void setTitleSize(int titleSize) {
        this.titleSize = titleSize;
    }

    public int getSubtitleSize() {
        return subtitleSize;
    }

    public void setSubtitleSize(int subtitleSize) {
        this.subtitleSize = subtitleSize;
    }

    public int getContentSize() {
        return contentSize;
    }

    public void setContentSize(int contentSize) {
        this.contentSize = contentSize;
    }

    public String getCtUrl() {
        return ctUrl;
    }

    public void setCtUrl(String ctUrl) {
        this.ctUrl = ctUrl;
    }

    public String getCtMethod() {
        return ctMethod;
    }

    public void setCtMethod(String ctMethod) {
        this.ctMethod = ctMethod;
    }

    public String getCtJsonData() {
        return ctJsonData;
    }

    public void setCtJsonData(String ctJsonData) {
        this.ctJsonData = ctJsonData;
    }

    public String getJsonData() {
        return jsonData;
    }

    public void setJsonData(String jsonData) {
        this.jsonData = jsonData;
    }

    /**
     * Returns 0 when "numcolumns" was missing, since the field has no initializer.
     */
    public int getColumns() {
        return numColumns;
    }

    public void setColumns(int numColumns) {
        this.numColumns = numColumns;
    }

    public boolean getIsBusiness() {
        return isBusiness;
    }

    public void setIsBusiness(boolean isBusiness) {
        this.isBusiness = isBusiness;
    }

    /**
     * Returns true by default, from the field initializer.
     */
    public boolean getIsShowActions() {
        return isShowActions;
    }

    public void setIsShowActions(boolean isShowActions) {
        this.isShowActions = isShowActions;
    }

}
