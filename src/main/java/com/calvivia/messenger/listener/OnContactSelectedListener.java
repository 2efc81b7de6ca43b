package com.calvivia.messenger.listener;

public interface OnContactSelectedListener {
    /**
     * Callback for when an item has been selected.
     */
    void onContactSelected(String number);

    void onInviteContact(String msisdn);

}
