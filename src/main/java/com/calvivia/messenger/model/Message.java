/*
 * Mutable bean whose field names use the snake_case column spelling, such as conv_id and
 * message_type. Gson uses these same names as JSON keys when a message is stored in an Event
 * description, so renaming a field changes both the JSON written and the JSON that can be read
 * back.
 */
package com.calvivia.messenger.model;

/**
 * One chat message, a row of table message. Stored as Gson JSON in Event descriptions.
 * message_type: 0 text, 1 photo, 2 group notification, 3 location, 4 video, 5 audio, 6 contact,
 * 7 location request, 10 removed, -1 history cleared. status: "[-2]" sending, "[-1]" failed,
 * "[-5]" downloading, "[0]" sent, "[1]" or "[<msisdn>]" seen. time is UTC
 * yyyy-MM-dd'T'HH:mm:ss.SSS'Z'.
 */
public class Message {

    private String id;
    private String conv_id;
    private String from;
    private String to;
    private int message_type;
    /**
     * Status is a bracketed string rather than an int so that it can hold either a numeric code
     * such as "[0]" or a peer msisdn such as "[<msisdn>]".
     */
    private String status;
    private String target;
    /**
     * For audio, text holds a path rather than words: AudioSenderUtil stores the local recording
     * path here, and AudioDownloaderUtil appends text to AppConfig.MAIN_SERVER to build the
     * download URL.
     */
    private String text;
    private String time;
    /**
     * A string, not a flag; AudioSenderUtil sets it to "0" on every new message.
     */
    private String deleted;
    /**
     * Holds the id of the replied-to message; AudioSenderUtil copies it from repliedMessageId and
     * reads it back on resend.
     */
    private String reply;

    public Message() {
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getConv_id() {
        return conv_id;
    }

    public void setConv_id(String conv_id) {
        this.conv_id = conv_id;
    }

    public String getFrom() {
        return from;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public String getTo() {
        return to;
    }

    public void setTo(String to) {
        this.to = to;
    }

    public int getMessage_type() {
        return message_type;
    }

    public void setMessage_type(int message_type) {
        this.message_type = message_type;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getTarget() {
        return target;
    }

    public void setTarget(String target) {
        this.target = target;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public String getDeleted() {
        return deleted;
    }

    public void setDeleted(String deleted) {
        this.deleted = deleted;
    }

    public String getReply() {
        return reply;
    }

    public void setReply(String reply) {
        this.reply = reply;
    }
}
