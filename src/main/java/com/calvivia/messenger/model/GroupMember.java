package com.calvivia.messenger.model;

/**
 * A row of table group_member with its User. status: 0 member, 1 admin, 2 owner.
 */
public class GroupMember {

    private User user;
    private int status;
    private int mute;

    public GroupMember() {
    }

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getMute() {
        return mute;
    }

    public void setMute(int mute) {
        this.mute = mute;
    }
}
