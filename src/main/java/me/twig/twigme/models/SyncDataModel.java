package me.twig.twigme.models;

/**
 * TEMPORARY copy for the api branch only, so that helpers.OfflineDbHelper compiles here: the
 * models branch writes the real SyncDataModel. Drop this file when the branches are joined.
 */
public class SyncDataModel {
    private long id;
    private String cardId, url, method, jsonData;
    private int syncStatus, syncRetryCount;
    private long created_at, updated_at;

    public void setId(long id) { this.id = id; }
    public void setCardId(String cardId) { this.cardId = cardId; }
    public void setUrl(String url) { this.url = url; }
    public void setMethod(String method) { this.method = method; }
    public void setJsonData(String jsonData) { this.jsonData = jsonData; }
    public void setSyncStatus(int syncStatus) { this.syncStatus = syncStatus; }
    public int getSyncRetryCount() { return syncRetryCount; }
    public void setSyncRetryCount(int syncRetryCount) { this.syncRetryCount = syncRetryCount; }
    public void setCreated_at(long created_at) { this.created_at = created_at; }
    public void setUpdated_at(long updated_at) { this.updated_at = updated_at; }
}
