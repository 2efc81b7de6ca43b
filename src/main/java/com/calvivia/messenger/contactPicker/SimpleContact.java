package com.calvivia.messenger.contactPicker;

import java.io.Serializable;

/**
 * One phone contact picked in ContactPickerActivity: display name and phone number. Ordered by
 * name, then number, so a TreeSet keeps one entry per name and number.
 */
public class SimpleContact implements Serializable, Comparable<SimpleContact> {

    private final String displayName;
    private final String communication;

    public SimpleContact(String displayName, String communication) {
        this.displayName = displayName == null ? "" : displayName;
        this.communication = communication == null ? "" : communication;
    }

    public String getDisplayName() {
        return displayName;
    }

    /**
     * The contact's phone number.
     */
    public String getCommunication() {
        return communication;
    }

    @Override
    public int compareTo(SimpleContact other) {
        int result = displayName.compareToIgnoreCase(other.displayName);
        if (result == 0) {
            result = communication.compareTo(other.communication);
        }
        return result;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof SimpleContact)) return false;
        return compareTo((SimpleContact) o) == 0;
    }

    @Override
    public int hashCode() {
        return (displayName.toLowerCase() + "|" + communication).hashCode();
    }
}
