/*
 * Immutable holder for one audio track's numeric id, title, duration, type and data string, all
 * set once through the constructor.
 */
package com.calvivia.messenger.model;

/**
 *  Holds the details of an audio track.
 */

public class Audio {

    private long mSongID;
    private String mSongTitle;
    private String mSongDuration;
    private String mSongType;
    private String mSongData;

    /**
     * There are no setters, so every value is fixed here; duration is kept as whatever text the
     * caller passes, not as a number.
     */
    public Audio(long songID, String songTitle, String songDuration, String songType, String songData) {
        mSongID = songID;
        mSongTitle = songTitle;
        mSongDuration = songDuration;
        mSongType = songType;
        mSongData = songData;
    }

    public long getSongID() {
        return mSongID;
    }

    public String getSongTitle() {
        return mSongTitle;
    }

    public String getSongDuration() {
        return mSongDuration;
    }

    public String getSongType() {
        return mSongType;
    }

    public String getSongData() {
        return mSongData;
    }


}
