package com.calvivia.messenger.util;

/**
 * EventBus event telling the screens what changed, by an integer code: 1 chat list parsed,
 * 2 messages stored, 3 message or media state changed, 4 send acknowledged, 5 seen acknowledged,
 * 6 user online status, 7 seen status changed, 8 contacts synced, 9 typing, 10 conversation cleared,
 * 11 group details updated, 12 message deleted, 13 forced logout, 14 socket registered,
 * 15 socket connected, 17 group created, 18 group members changed, 19 upload or download finished,
 * 20 local media message inserted. user_msisdn is set for 6, 9 and 10; chat_status and
 * last_online for 6.
 */
public class ArbitaryEvent {

    private int eventType;
    private String user_msisdn;
    private int chat_status;
    private String last_online;

    public ArbitaryEvent(int eventType) {
        this.eventType = eventType;
    }

    public int getEventType() {
        return eventType;
    }

    public String getUser_msisdn() {
        return user_msisdn;
    }

    public void setUser_msisdn(String user_msisdn) {
        this.user_msisdn = user_msisdn;
    }

    public int getChat_status() {
        return chat_status;
    }

    public void setChat_status(int chat_status) {
        this.chat_status = chat_status;
    }

    public String getLast_online() {
        return last_online;
    }

    public void setLast_online(String last_online) {
        this.last_online = last_online;
    }

    @Override
    public String toString() {
        return "ArbitaryEvent{" +
                "eventType=" + eventType +
                ", user_msisdn='" + user_msisdn + '\'' +
                ", chat_status=" + chat_status +
                ", last_online='" + last_online + '\'' +
                '}';
    }
}
