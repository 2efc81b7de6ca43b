/*
 * Mutable bean mirroring the chat_group columns plus membersCount. Fields are filled one by one
 * through setters, and nothing here checks that the status codes stay within the values the class
 * comment lists.
 */
package com.calvivia.messenger.model;

/**
 * A row of table chat_group. groupStatus: 0 active, 1 paused. groupMyStatus: 0 member,
 * 1 admin, 2 owner. membersCount is not stored.
 */
public class Group {

    private String id;
    private String name;
    private String avatar;
    /**
     * Int fields start at 0 in a fresh Group, which under the codes above reads as active, so a
     * partly filled object still looks like a valid row.
     */
    private int groupStatus;
    /**
     * Also 0 by default, which the codes above read as plain member rather than admin or owner.
     */
    private int groupMyStatus;
    private int mute;
    /**
     * Because membersCount is not stored, it stays 0 after loading a row unless a caller sets it
     * separately.
     */
    private int membersCount;

    public Group() {
    }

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

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public int getGroupStatus() {
        return groupStatus;
    }

    public void setGroupStatus(int groupStatus) {
        this.groupStatus = groupStatus;
    }

    public int getGroupMyStatus() {
        return groupMyStatus;
    }

    public void setGroupMyStatus(int groupMyStatus) {
        this.groupMyStatus = groupMyStatus;
    }

    public int getMute() {
        return mute;
    }

    public void setMute(int mute) {
        this.mute = mute;
    }

    public int getMembersCount() {
        return membersCount;
    }

    public void setMembersCount(int membersCount) {
        this.membersCount = membersCount;
    }
}
