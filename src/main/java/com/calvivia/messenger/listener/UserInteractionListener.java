/*
 * Callback that reports which User was selected in a list of users.
 */
package com.calvivia.messenger.listener;

import com.calvivia.messenger.model.User;

public interface UserInteractionListener {
    void onUserSelected(User user);
}
