/*
 * Plain mutable holder for one contact-list row: every field has a getter and a setter, and
 * nothing is checked or derived.
 */
package me.twig.twigme.models;

/**
 * One chat room of the contact list: the other person, the last message and the unread count.
 */
public class ChatRoomModel {

    private String id;
    private String name;
    private String email;
    /**
     * Kept in snake_case, so its accessors are getImage_profile and setImage_profile rather than
     * camelCase names.
     */
    private String image_profile;
    private String lastMessage;
    /**
     * The time is stored as text; this class neither parses nor formats it.
     */
    private String timestamp;
    /**
     * Starts at 0 until setUnreadCount is called.
     */
    private int unreadCount;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getImage_profile() {
        return image_profile;
    }

    public void setImage_profile(String image_profile) {
        this.image_profile = image_profile;
    }

    public String getLastMessage() {
        return lastMessage;
    }

    public void setLastMessage(String lastMessage) {
        this.lastMessage = lastMessage;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }

    public int getUnreadCount() {
        return unreadCount;
    }

    public void setUnreadCount(int unreadCount) {
        this.unreadCount = unreadCount;
    }
}
