package com.calvivia.messenger.listener;

import com.calvivia.messenger.model.Chat;

public interface OnSelectChatListener {
    void onSelectChat(String chatKey);
    void onSelectGroupChat(String groupName);
    void onLongClickChat(Chat chat);
}
