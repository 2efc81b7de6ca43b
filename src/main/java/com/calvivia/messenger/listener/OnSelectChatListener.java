/*
 * Callbacks for a chat list: plain chats are selected by key, group chats by id, and long presses
 * pass the whole Chat.
 */
package com.calvivia.messenger.listener;

import com.calvivia.messenger.model.Chat;

public interface OnSelectChatListener {
    void onSelectChat(String chatKey);
    void onSelectGroupChat(String groupId);
    void onLongClickChat(Chat chat);
}
