/*
 * Callback that reports which ForwardItem the user selected in a forwarding list.
 */
package com.calvivia.messenger.listener;

import com.calvivia.messenger.model.ForwardItem;

public interface OnForwardCallback {
    void onSelected(ForwardItem forward);
}
