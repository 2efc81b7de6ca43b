/*
 * A plain holder filled through setters and read through getters, with no checks or derived
 * values; the no-argument constructor leaves every reference null and notSeenCount at 0.
 */
package com.calvivia.messenger.model;

/**
 * One row of the chat list or of the unseen-messages notification: the peer or group and its
 * last message.
 */
public class Chat {

    /**
     * Holds either kind of id in one field, alongside the separate groupId and groupName fields.
     */
    private String msisdnOrGroupid;
    private String name;
    private String avatarPath;
    /**
     * The last message is kept as a whole Message object rather than as separate text and time
     * fields.
     */
    private Message message;
    /**
     * A plain int, 0 until set.
     */
    private int notSeenCount;
    private String groupId;
    private String groupName;

    public Chat() {
    }

    public String getMsisdnOrGroupid() {
        return msisdnOrGroupid;
    }

    public void setMsisdnOrGroupid(String msisdnOrGroupid) {
        this.msisdnOrGroupid = msisdnOrGroupid;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAvatarPath() {
        return avatarPath;
    }

    public void setAvatarPath(String avatarPath) {
        this.avatarPath = avatarPath;
    }

    public Message getMessage() {
        return message;
    }

    public void setMessage(Message message) {
        this.message = message;
    }

    public int getNotSeenCount() {
        return notSeenCount;
    }

    public void setNotSeenCount(int notSeenCount) {
        this.notSeenCount = notSeenCount;
    }

    public String getGroupId() {
        return groupId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public String getGroupName() {
        return groupName;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }
}
