/*
 * Holds one chat message with plain getters and setters and no checks. The sender is a nested
 * UserModel, which is itself Serializable, so the whole message serializes with its user.
 */
package me.twig.twigme.models;

import java.io.Serializable;

/**
 * One chat message. Serializable because it travels in the chat broadcast's extras.
 */
public class MessageModel implements Serializable {

    /**
     * Kept as a String, while UserModel uses a long id.
     */
    private String id;
    private String message;
    /**
     * Must stay a Serializable type, or serializing the message fails at run time.
     */
    private UserModel user;
    /**
     * Stored as the text it arrives as; nothing here parses it into a date.
     */
    private String createdAt;
    /**
     * 1 for a received message.
     */
    private int sent_flag;
    /**
     * A plain int with no default beyond 0, which is what it holds until set.
     */
    private int message_sent_status;
    private String chat_roomname;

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

    public UserModel getUser() {
        return user;
    }

    public void setUser(UserModel user) {
        this.user = user;
    }

    public String getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(String createdAt) {
        this.createdAt = createdAt;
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

    public String getChat_roomname() {
        return chat_roomname;
    }

    public void setChat_roomname(String chat_roomname) {
        this.chat_roomname = chat_roomname;
    }
}
