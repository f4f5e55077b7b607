/*
 * Describes one action widget as read from JSON: its type, labels and icons, toggle labels,
 * request fields (actionUrl, method, data), a second target request, input fields, confirmation
 * and help texts, colors, and a set of behaviour flags. An action can hold further actions under
 * the key actions, typed as this same class, so menus nest to any depth. Fields are a mix of
 * public ones and private ones behind accessors, and Gson fills both kinds directly through
 * reflection. The field initializers give the values that remain when a key is absent. Because the
 * class is Serializable, Java serialization also walks every non-transient field it holds.
 */
package me.twig.twigme.providers;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

import me.twig.twigme.models.InputWidgetDataModel;
import me.twig.twigme.models.InteractionAttributesModel;
import me.twig.twigme.models.SearchActionModel;

public class InputWidgetDataSource implements Serializable {
    @SerializedName("actionType")
    public String actionType;
    @SerializedName("title")
    public String title;
    @SerializedName("icon")
    public String icon;
    @SerializedName("toggleTitle")
    public String toggleTitle;
    @SerializedName("toggleIcon")
    public String toggleIcon;
    @SerializedName("actionUrl")
    public String actionUrl;

    @SerializedName("method")
    public String method;
    @SerializedName("actionNative")
    public String actionNative;

    /**
     * nextIcon and nextValue have no annotation, so Gson fills them only from keys spelled exactly
     * nextIcon and nextValue.
     */
    public String nextIcon;
    public boolean nextValue;
    /**
     * Read from the key data as a raw string; nothing here parses its contents.
     */
    @SerializedName("data")
    public String data;
    @SerializedName("position")
    public String position;
    @SerializedName("scantitle")
    public String scanTitle;
    @SerializedName("autorun")
    public boolean autorun;
    @SerializedName("tableId")
    public String tableId;

    @SerializedName("tableCardId")
    public String tableCardId;

    /**
     * Null when the JSON has no inputs key, not an empty array.
     */
    @SerializedName("inputs")
    public InputWidgetDataModel[] inputs;

    /**
     * Filled from the JSON key cardID; an absent key leaves 0, which cannot be told apart from a
     * real id of 0.
     */
    @SerializedName("cardID")
    public int clickedCardId;

    /**
     * Read from the key attributes. For writeObject to succeed, the types of this field, inputs
     * and searchData must be serializable whenever they are non-null.
     */
    @SerializedName("attributes")
    public InteractionAttributesModel interactionAttributes;

    /**
     * Among the boolean flags from here down, withBorder, visibility and submitFetch default to
     * true and all others to false, and these values stand whenever a key is absent.
     */
    @SerializedName("longPressSendDateTime")
    private boolean longPressSendDateTime = false;

    @SerializedName("withBorder")
    private boolean withBorder = true;

    @SerializedName("visibility")
    private boolean visibility = true;
    @SerializedName("submitFetch")
    private boolean submitFetch = true;

    /**
     * The JSON key is isShowInDayView, while the field and its accessors drop the is prefix.
     */
    @SerializedName("isShowInDayView")
    private boolean showInDayView = false;

    @SerializedName("toggleSendOnlyData")
    private boolean toggleSendOnlyData = false;

    @SerializedName("fetchOnSamePage")
    private boolean fetchOnSamePage = false;

    /**
     * The key saveOffline lands in offlineMode, a public field that isOfflineMode and
     * setOfflineMode also reach.
     */
    @SerializedName("saveOffline")
    public boolean offlineMode = false;

    @SerializedName("showCancel")
    private boolean showCancel = false;

    /**
     * The key disableBack maps to backDisable.
     */
    @SerializedName("disableBack")
    private boolean backDisable = false;

    /**
     * Has no initializer, so it is false when absent.
     */
    @SerializedName("disable")
    private boolean disable;

    @SerializedName("callOnCardClick")
    private String callOnCardClick;

    @SerializedName("label_color")
    private String labelColor;



    @SerializedName("searchData")
    private SearchActionModel searchData;

    @SerializedName("helpInformation")
    private String helpInformation;

    @SerializedName("sendTimeZone")
    private boolean sendTimeZone;

    /**
     * Its accessors are getDoNotStoreInHistory and setDoNotStoreInHistory, not the snake_case
     * name.
     */
    @SerializedName("do_not_store_in_history")
    private boolean do_not_store_in_history;

    @SerializedName("confirmationMessage")
    private String confirmationMessage;

    @SerializedName("askForConfirmation")
    private boolean askForConfirmation;

    @SerializedName("bgColor")
    private String bgColor;

    /**
     * Child actions read from the key actions, each able to carry its own children; null when the
     * key is absent.
     */
    @SerializedName("actions")
    private InputWidgetDataSource[] inputWidgetDataSources;

    @SerializedName("geoFenceData")
    private String geoFenceData;

    @SerializedName("payData")
    private String payData;

    /**
     * A second request description read from targetActionUrl, targetMethod and targetJsondata; the
     * last key has a lowercase d.
     */
    @SerializedName("targetActionUrl")
    public String targetActionUrl;

    @SerializedName("targetMethod")
    public String targetMethod;

    @SerializedName("targetJsondata")
    public String targetJsondata;


    @SerializedName("submitTitle")
    private String submitTitle;

    public int getClickedCardId() {
        return clickedCardId;
    }

    public void setClickedCardId(int clickedCardId) {
        this.clickedCardId = clickedCardId;
    }

    @SerializedName("submitType")
    public String submitType;

    @SerializedName("cancelTitle")
    private String cancelTitle;

    public boolean isOfflineMode() {
        return offlineMode;
    }

    public void setOfflineMode(boolean offlineMode) {
        this.offlineMode = offlineMode;
    }

    public InteractionAttributesModel getInteractionAttributes() {
        return interactionAttributes;
    }

    public void setInteractionAttributes(InteractionAttributesModel interactionAttributes) {
        this.interactionAttributes = interactionAttributes;
    }

    public String getTableId() {
        return tableId;
    }

    public void setTableId(String tableId) {
        this.tableId = tableId;
    }

    public String getTableCardId() {
        return tableCardId;
    }

    public void setTableCardId(String tableCardId) {
        this.tableCardId = tableCardId;
    }

    public String getSubmitType() {
        return submitType;
    }

    public void setSubmitType(String submitType) {
        this.submitType = submitType;
    }

    public String getBgColor() {
        return bgColor;
    }

    public void setBgColor(String bgColor) {
        this.bgColor = bgColor;
    }

    public boolean isLongPressSendDateTime() {
        return longPressSendDateTime;
    }

    public void setLongPressSendDateTime(boolean longPressSendDateTime) {
        this.longPressSendDateTime = longPressSendDateTime;
    }

    public boolean isFetchOnSamePage() {
        return fetchOnSamePage;
    }

    public void setFetchOnSamePage(boolean fetchOnSamePage) {
        this.fetchOnSamePage = fetchOnSamePage;
    }

    public boolean isToggleSendOnlyData() {
        return toggleSendOnlyData;
    }

    public void setToggleSendOnlyData(boolean toggleSendOnlyData) {
        this.toggleSendOnlyData = toggleSendOnlyData;
    }

    public boolean isShowInDayView() {
        return showInDayView;
    }

    public void setShowInDayView(boolean showInDayView) {
        this.showInDayView = showInDayView;
    }

    public boolean isSubmitFetch() {
        return submitFetch;
    }

    public void setSubmitFetch(boolean submitFetch) {
        this.submitFetch = submitFetch;
    }

    public boolean isDisable() {
        return disable;
    }

    public void setDisable(boolean disable) {
        this.disable = disable;
    }

    public String getLabelColor() {
        return labelColor;
    }

    public void setLabelColor(String labelColor) {
        this.labelColor = labelColor;
    }

    public boolean isBackDisable() {
        return backDisable;
    }

    public void setBackDisable(boolean backDisable) {
        this.backDisable = backDisable;
    }

    public String getSubmitTitle() {
        return submitTitle;
    }

    public void setSubmitTitle(String submitTitle) {
        this.submitTitle = submitTitle;
    }

    public String getCancelTitle() {
        return cancelTitle;
    }

    public void setCancelTitle(String cancelTitle) {
        this.cancelTitle = cancelTitle;
    }

    public boolean isShowCancel() {
        return showCancel;
    }

    public void setShowCancel(boolean showCancel) {
        this.showCancel = showCancel;
    }

    public String getPayData() {
        return payData;
    }

    public void setPayData(String payData) {
        this.payData = payData;
    }

    public String getGeoFenceData() {
        return geoFenceData;
    }

    public void setGeoFenceData(String geoFenceData) {
        this.geoFenceData = geoFenceData;
    }

    /**
     * Several boolean accessors here use get rather than is: getVisibility, getWithBorder,
     * getSendTimeZone, getDoNotStoreInHistory and getNextValue.
     */
    public boolean getVisibility() {
        return visibility;
    }

    public void setVisibility(boolean visibility) {
        this.visibility = visibility;
    }

    public boolean getWithBorder() {
        return withBorder;
    }

    public void setWithBorder(boolean withBorder) {
        this.withBorder = withBorder;
    }

    public String getCallOnCardClick() {
        return callOnCardClick;
    }

    public void setCallOnCardClick(String callOnCardClick) {
        this.callOnCardClick = callOnCardClick;
    }

    public String getHelpInformation() {
        return helpInformation;
    }

    public void setHelpInformation(String helpInformation) {
        this.helpInformation = helpInformation;
    }

    public SearchActionModel getSearchData() {
        return searchData;
    }

    public void setSearchData(SearchActionModel searchData) {
        this.searchData = searchData;
    }

    public boolean getSendTimeZone() {
        return sendTimeZone;
    }

    public void setSendTimeZone(boolean sendTimeZone) {
        this.sendTimeZone = sendTimeZone;
    }

    public boolean getDoNotStoreInHistory() {
        return do_not_store_in_history;
    }

    public void setDoNotStoreInHistory(boolean do_not_store_in_history) {
        this.do_not_store_in_history = do_not_store_in_history;
    }

    public String getConfirmationMessage() {
        return confirmationMessage;
    }

    public void setConfirmationMessage(String confirmationMessage) {
        this.confirmationMessage = confirmationMessage;
    }

    public boolean isAskForConfirmation() {
        return askForConfirmation;
    }

    public void setAskForConfirmation(boolean askForConfirmation) {
        this.askForConfirmation = askForConfirmation;
    }

    /**
     * Returns the stored array itself, so changes to its elements show in this object.
     */
    public InputWidgetDataSource[] getInputWidgetDataSources() {
        return inputWidgetDataSources;
    }

    public void setInputWidgetDataSources(InputWidgetDataSource[] inputWidgetDataSources) {
        this.inputWidgetDataSources = inputWidgetDataSources;
    }

    /**
     * isNextValue and getNextValue both return the same nextValue field.
     */
    public boolean isNextValue() {
        return nextValue;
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

    public String getActionUrl() {
        return actionUrl;
    }

    public void setActionUrl(String actionUrl) {
        this.actionUrl = actionUrl;
    }

    public String getMethod() {
        return method;
    }

    public void setMethod(String method) {
        this.method = method;
    }

    public String getActionType() {
        return actionType;
    }

    public void setActionType(String actionType) {
        this.actionType = actionType;
    }

    public String getActionNative() {
        return actionNative;
    }

    public void setActionNative(String actionNative) {
        this.actionNative = actionNative;
    }

    public String getToggleTitle() {
        return toggleTitle;
    }

    public void setToggleTitle(String toggleTitle) {
        this.toggleTitle = toggleTitle;
    }

    public String getToggleIcon() {
        return toggleIcon;
    }

    public void setToggleIcon(String toggleIcon) {
        this.toggleIcon = toggleIcon;
    }

    public String getPosition() {
        return position;
    }

    public void setPosition(String position) {
        this.position = position;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    public String getScanTitle() {
        return scanTitle;
    }

    public void setScanTitle(String scanTitle) {
        this.scanTitle = scanTitle;
    }

    public InputWidgetDataModel[] getInputs() {
        return inputs;
    }

    /**
     * Stores the given array reference without copying it.
     */
    public void setInputs(InputWidgetDataModel[] inputs) {
        this.inputs = inputs;
    }

    public boolean isAutorun() {
        return autorun;
    }

    public void setAutorun(boolean autorun) {
        this.autorun = autorun;
    }

    public String getNextIcon() {
        return nextIcon;
    }

    /**
     * Reads the same field as isNextValue; setNextValue writes it.
     */
    public boolean getNextValue() {
        return nextValue;
    }

    public void setNextValue(boolean nextValue) {
        this.nextValue = nextValue;
    }

    public void setNextIcon(String nextIcon) {
        this.nextIcon = nextIcon;
    }


    /**
     * The target accessors read and write the public target fields, which callers can also reach
     * directly.
     */
    public String getTargetActionUrl() {
        return targetActionUrl;
    }

    public void setTargetActionUrl(String targetActionUrl) {
        this.targetActionUrl = targetActionUrl;
    }

    public String getTargetMethod() {
        return targetMethod;
    }

    public void setTargetMethod(String targetMethod) {
        this.targetMethod = targetMethod;
    }

    public String getTargetJsondata() {
        return targetJsondata;
    }

    public void setTargetJsondata(String targetJsondata) {
        this.targetJsondata = targetJsondata;
    }
}
