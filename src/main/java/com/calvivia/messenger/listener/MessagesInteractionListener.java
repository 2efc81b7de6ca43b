/*
 * Callbacks that carry user actions on a chat message, and its seen-receipt events, from the
 * message list to whatever handles them. Most receive the whole Message, but deleteMessage and the
 * two seen methods take only the message id string.
 */
package com.calvivia.messenger.listener;

import com.calvivia.messenger.model.Message;

public interface MessagesInteractionListener {
    void onReplySelected(Message message, String userName);
    void onReplyWithLocation(Message message);
    void onForwardSelected(Message message);
    void onMessageSelected(Message message);
    void deleteMessage(String id, boolean isMine);
    void reUpload(Message message);
    void download(Message message);
    void resendMessage(Message message);

    void sendSeen(String messageId);
    void sendIsSeen(String messageId);
}
