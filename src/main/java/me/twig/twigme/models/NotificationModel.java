/*
 * Holds either one stored notification or a group of them, in the same type. A plain row fills the
 * title, message, images and request fields, while a group row fills groupTitle,
 * notificationUnreadCount and children. All fields are set through setters and nothing is derived,
 * so a group's unread count is not computed from its children; it is whatever was last set.
 */
package me.twig.twigme.models;

import java.util.ArrayList;

/**
 * A stored push notification. A group row carries groupTitle, its unread count and its
 * notifications as children.
 */
public class NotificationModel {

    private int rowId;
    private int notificationId;
    private String businessId;
    private String cardId;
    private String title;
    private String message;
    private String imgurl;
    private String cardImgUrl;
    private String url;
    private String method;
    private String jsonData;
    /**
     * The time is kept as text and is not parsed here, so any ordering by time is up to the
     * caller.
     */
    private String timestamp;
    /**
     * An int rather than a boolean; it is 0 when never set.
     */
    private int read;
    private String groupTitle;
    private int notificationUnreadCount;
    /**
     * Of the same type as its parent, so a child could itself hold children. It stays null until
     * setChildren is called, so a plain row has no list to iterate.
     */
    private ArrayList<NotificationModel> children;

    public int getRowId() {
        return rowId;
    }

    public void setRowId(int rowId) {
        this.rowId = rowId;
    }

    public int getNotificationId() {
        return notificationId;
    }

    public void setNotificationId(int notificationId) {
        this.notificationId = notificationId;
    }

    public void setBusinessId(String businessId) {
        this.businessId = businessId;
    }

    public void setCardId(String cardId) {
        this.cardId = cardId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getImgurl() {
        return imgurl;
    }

    public void setImgurl(String imgurl) {
        this.imgurl = imgurl;
    }

    public String getCardImgUrl() {
        return cardImgUrl;
    }

    public void setCardImgUrl(String cardImgUrl) {
        this.cardImgUrl = cardImgUrl;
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

    public String getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }

    public int getRead() {
        return read;
    }

    public void setRead(int read) {
        this.read = read;
    }

    public String getGroupTitle() {
        return groupTitle;
    }

    public void setGroupTitle(String groupTitle) {
        this.groupTitle = groupTitle;
    }

    public int getNotificationUnreadCount() {
        return notificationUnreadCount;
    }

    public void setNotificationUnreadCount(int notificationUnreadCount) {
        this.notificationUnreadCount = notificationUnreadCount;
    }

    public ArrayList<NotificationModel> getChildren() {
        return children;
    }

    public void setChildren(ArrayList<NotificationModel> children) {
        this.children = children;
    }
}
