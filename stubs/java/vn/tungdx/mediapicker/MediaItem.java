/*
 * Stand-in for the MediaPicker library (not served here): one video picked in MediaPickerActivity,
 * known by its file path.
 */
package vn.tungdx.mediapicker;

import android.content.Context;

public class MediaItem {

    private final String path;

    public MediaItem(String path) {
        this.path = path;
    }

    public String getPathOrigin(Context context) {
        return path;
    }
}
