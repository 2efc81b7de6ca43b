package com.calvivia.messenger.model;

/**
 * EventBus event carrying the verification code (or text) of an incoming SMS.
 */
public class MessageEvent {

    private String message;

    public MessageEvent(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
