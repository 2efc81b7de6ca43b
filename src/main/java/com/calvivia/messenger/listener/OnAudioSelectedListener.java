package com.calvivia.messenger.listener;

/**
 * Callback for when an audio track has been selected.
 */

public interface OnAudioSelectedListener {
    void onAudioSelected(String songData);

}
