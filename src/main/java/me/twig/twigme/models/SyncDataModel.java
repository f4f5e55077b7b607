/*
 * Holds one queued request and its bookkeeping: what to send (url, method, json data), what it
 * belongs to (card, project, page context, offline row) and its sync state (status, retry count,
 * times). Every field is a String or a primitive, so serializing the card that carries it adds no
 * further requirements.
 */
package me.twig.twigme.models;

import java.io.Serializable;

/**
 * A request kept for later sending (offline interactions, location points), with its row data.
 * A card carries its unsynced one, so this is Serializable.
 */
public class SyncDataModel implements Serializable {

    /**
     * 0 until setId is called, so an object built by either constructor has no row id yet.
     */
    private int id;
    private String url;
    private String method;
    private String jsonData;
    private String cardId;
    private String projectId;
    private String pageContext;
    private String offlineTableRowId;
    private String isResponseFetched;
    private int syncStatus;
    /**
     * Starts at 0 and changes only through setSyncRetryCount; this class never increments it.
     */
    private int syncRetryCount;
    /**
     * Plain longs set only by the caller; this class never stamps times itself.
     */
    private long created_at;
    private long updated_at;

    /**
     * Leaves every field at its default: null for the strings and 0 for the numbers.
     */
    public SyncDataModel() {
    }

    /**
     * Sets only the request itself; card, project, page context, status, retry count and times
     * stay at their defaults until set.
     */
    public SyncDataModel(String url, String method, String jsonData) {
        this.url = url;
        this.method = method;
        this.jsonData = jsonData;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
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

    public String getCardId() {
        return cardId;
    }

    public void setCardId(String cardId) {
        this.cardId = cardId;
    }

    public String getProjectId() {
        return projectId;
    }

    public void setProjectId(String projectId) {
        this.projectId = projectId;
    }

    public String getPageContext() {
        return pageContext;
    }

    public void setPageContext(String pageContext) {
        this.pageContext = pageContext;
    }

    public void setOfflineTableRowId(String offlineTableRowId) {
        this.offlineTableRowId = offlineTableRowId;
    }

    public void setIsResponseFetched(String isResponseFetched) {
        this.isResponseFetched = isResponseFetched;
    }

    public void setSyncStatus(int syncStatus) {
        this.syncStatus = syncStatus;
    }

    public int getSyncRetryCount() {
        return syncRetryCount;
    }

    public void setSyncRetryCount(int syncRetryCount) {
        this.syncRetryCount = syncRetryCount;
    }

    public void setCreated_at(long created_at) {
        this.created_at = created_at;
    }

    public void setUpdated_at(long updated_at) {
        this.updated_at = updated_at;
    }
}
