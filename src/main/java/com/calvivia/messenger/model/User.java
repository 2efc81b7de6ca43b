/*
 * Mutable bean of a contact's columns with a no-argument constructor and one getter and setter per
 * field. Gson serialises it under these field names when the signed-in user is kept in the
 * session, so renaming a field changes what an existing session reads back. AudioSenderUtil takes
 * the current user's msisdn from that stored object.
 */
package com.calvivia.messenger.model;

/**
 * A contact or peer, a row of table user keyed by msisdn. The signed-in user is kept in the
 * session as Gson JSON.
 */
public class User {

    /**
     * A numeric row id, kept separate from msisdn, which is the key the table uses.
     */
    private int id;
    private String msisdn;
    private String name;
    /**
     * definedName is kept beside name as its own field; this class does not choose between the two
     * for display.
     */
    private String definedName;
    private String avatar;
    /**
     * These status and setting values are plain ints with no range enforced here, and a fresh User
     * has them all at 0.
     */
    private int chatStatus;
    private String moodMessage;
    private int blockStatus;
    private int settingTyping;
    private int settingLastOnline;
    private int settingSeen;
    /**
     * isRegistered and isMyContact are int flags rather than booleans, so any number can be set;
     * callers compare against whatever values they expect.
     */
    private int isRegistered;
    private int isMyContact;

    public User() {
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getMsisdn() {
        return msisdn;
    }

    public void setMsisdn(String msisdn) {
        this.msisdn = msisdn;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDefinedName() {
        return definedName;
    }

    public void setDefinedName(String definedName) {
        this.definedName = definedName;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public int getChatStatus() {
        return chatStatus;
    }

    public void setChatStatus(int chatStatus) {
        this.chatStatus = chatStatus;
    }

    public String getMoodMessage() {
        return moodMessage;
    }

    public void setMoodMessage(String moodMessage) {
        this.moodMessage = moodMessage;
    }

    public int getBlockStatus() {
        return blockStatus;
    }

    public void setBlockStatus(int blockStatus) {
        this.blockStatus = blockStatus;
    }

    public int getSettingTyping() {
        return settingTyping;
    }

    public void setSettingTyping(int settingTyping) {
        this.settingTyping = settingTyping;
    }

    public int getSettingLastOnline() {
        return settingLastOnline;
    }

    public void setSettingLastOnline(int settingLastOnline) {
        this.settingLastOnline = settingLastOnline;
    }

    public int getSettingSeen() {
        return settingSeen;
    }

    public void setSettingSeen(int settingSeen) {
        this.settingSeen = settingSeen;
    }

    public int getIsRegistered() {
        return isRegistered;
    }

    public void setIsRegistered(int isRegistered) {
        this.isRegistered = isRegistered;
    }

    public int getIsMyContact() {
        return isMyContact;
    }

    public void setIsMyContact(int isMyContact) {
        this.isMyContact = isMyContact;
    }
}
