/*
 * Mutable holder for one chat message, filled through setters. Writing it with Java serialization
 * also writes the UserModel in user, which must itself be serializable or the write throws
 * NotSerializableException.
 */
package me.twig.twigme.models;

import java.io.Serializable;

/**
 * One chat message. sent_flag is 0 for a message sent from here and 1 for a received one;
 * message_sent_status is 0 until the server has taken it.
 */
public class MessageModel implements Serializable {

    private String id;
    private String message;
    /**
     * Kept as text; this class does not parse it.
     */
    private String createdAt;
    private String chat_roomname;
    /**
     * Both int flags start at 0. A new object therefore reads as a message sent from here that the
     * server has not yet taken, until the setters say otherwise.
     */
    private int sent_flag;
    private int message_sent_status;
    private UserModel user;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(String createdAt) {
        this.createdAt = createdAt;
    }

    public String getChat_roomname() {
        return chat_roomname;
    }

    public void setChat_roomname(String chat_roomname) {
        this.chat_roomname = chat_roomname;
    }

    public int getSent_flag() {
        return sent_flag;
    }

    public void setSent_flag(int sent_flag) {
        this.sent_flag = sent_flag;
    }

    public int getMessage_sent_status() {
        return message_sent_status;
    }

    public void setMessage_sent_status(int message_sent_status) {
        this.message_sent_status = message_sent_status;
    }

    public UserModel getUser() {
        return user;
    }

    public void setUser(UserModel user) {
        this.user = user;
    }
}
