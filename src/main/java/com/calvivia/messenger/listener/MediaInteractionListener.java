/*
 * Callbacks for a message's media: photo taps, video play taps and long presses, each given the
 * Message.
 */
package com.calvivia.messenger.listener;

import com.calvivia.messenger.model.Message;

public interface MediaInteractionListener {
    void onPhotoSelected(Message message);

    void onVideoPlaySelected(Message message);

    void onLongPressed(Message message);
}
