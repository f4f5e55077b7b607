/*
 * A plain mutable holder of per-request options in which every field has a getter and a setter and
 * nothing more, so it does no validation and has no behaviour of its own. Fields without an
 * explicit value start at Java defaults: uniqueId and cardInTableIndex at 0, the three strings at
 * null, and the booleans at false, except showToastMessage, which starts true.
 */
package me.twig.twigme.helpers;

public class APILocalHelper {
    /**
     * A primitive long, so a holder that was never given an id reports 0, and readers cannot tell
     * an unset id from a real id of 0.
     */
    long uniqueId;
// to show the toast message
    boolean showToastMessage = true;
    boolean setOfflineConnectionTimeOut;
    String horizontalFilterClickUrl;
    /**
     * Both strings are declared together and stay null until their setters are called.
     */
    String onClickUrl,onClickId;
    boolean isWorkflowTaskView = false;
    /**
     * A primitive int, so an unset index reads as 0, which is also a valid first position.
     */
    int cardInTableIndex;

    boolean onRefreshRemoveTillTopAndThenRefresh = false;

    public String getHorizontalFilterClickUrl() {
        return horizontalFilterClickUrl;
    }

    public void setHorizontalFilterClickUrl(String horizontalFilterClickUrl) {
        this.horizontalFilterClickUrl = horizontalFilterClickUrl;
    }
    public long getUniqueId() {
        return uniqueId;
    }

    public void setUniqueId(long uniqueId) {
        this.uniqueId = uniqueId;
    }

    public boolean isShowToastMessage() {
        return showToastMessage;
    }

    public void setShowToastMessage(boolean showToastMessage) {
        this.showToastMessage = showToastMessage;
    }

    public boolean isSetOfflineConnectionTimeOut() {
        return setOfflineConnectionTimeOut;
    }

    /**
     * The doubled "set" comes from the field name already starting with "set"; the getter likewise
     * becomes isSetOfflineConnectionTimeOut.
     */
    public void setSetOfflineConnectionTimeOut(boolean setOfflineConnectionTimeOut) {
        this.setOfflineConnectionTimeOut = setOfflineConnectionTimeOut;
    }

    public String getOnClickUrl() {
        return onClickUrl;
    }

    public void setOnClickUrl(String onClickUrl) {
        this.onClickUrl = onClickUrl;
    }

    public String getOnClickId() {
        return onClickId;
    }

    public void setOnClickId(String onClickId) {
        this.onClickId = onClickId;
    }

    public boolean isWorkflowTaskView() {
        return isWorkflowTaskView;
    }

    /**
     * The field keeps its "is" prefix while the accessors drop it, so this setter writes
     * isWorkflowTaskView.
     */
    public void setWorkflowTaskView(boolean workflowTaskView) {
        isWorkflowTaskView = workflowTaskView;
    }
    public int getCardInTableIndex() {
        return cardInTableIndex;
    }

    public void setCardInTableIndex(int cardInTableIndex) {
        this.cardInTableIndex = cardInTableIndex;
    }

    public boolean isOnRefreshRemoveTillTopAndThenRefresh() {
        return onRefreshRemoveTillTopAndThenRefresh;
    }

    public void setOnRefreshRemoveTillTopAndThenRefresh(boolean onRefreshRemoveTillTopAndThenRefresh) {
        this.onRefreshRemoveTillTopAndThenRefresh = onRefreshRemoveTillTopAndThenRefresh;
    }
}
