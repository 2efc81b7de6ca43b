package com.calvivia.messenger.model;

/**
 * A pending outbound action, a row of table queue. eventType: 1 resend message, 2 send seen,
 * 3 delete only for me, 4 delete for both. description holds the Message as JSON or free text.
 */
public class Event {

    private String messageId;
    private int eventType;
    private String description;

    public Event() {
    }

    public Event(String messageId, int eventType, String description) {
        this.messageId = messageId;
        this.eventType = eventType;
        this.description = description;
    }

    public String getMessageId() {
        return messageId;
    }

    public void setMessageId(String messageId) {
        this.messageId = messageId;
    }

    public int getEventType() {
        return eventType;
    }

    public void setEventType(int eventType) {
        this.eventType = eventType;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
