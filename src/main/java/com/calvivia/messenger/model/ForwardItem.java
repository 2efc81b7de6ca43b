/*
 * Plain mutable holder with a no-argument constructor and one getter and setter pair per field,
 * with no validation, so every field stays null until a caller sets it.
 */
package com.calvivia.messenger.model;

/**
 * A user or group that a message can be forwarded or shared to.
 */
public class ForwardItem {

    /**
     * One field holds either a user's msisdn or a group id, and nothing in this class records
     * which of the two it is.
     */
    private String msisdnOrGroupId;
    private String name;
    private String avatarPath;
    private String target;

    public ForwardItem() {
    }

    public String getMsisdnOrGroupId() {
        return msisdnOrGroupId;
    }

    public void setMsisdnOrGroupId(String msisdnOrGroupId) {
        this.msisdnOrGroupId = msisdnOrGroupId;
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

    public String getTarget() {
        return target;
    }

    public void setTarget(String target) {
        this.target = target;
    }
}
