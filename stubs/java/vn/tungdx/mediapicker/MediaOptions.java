/*
 * Stand-in for the MediaPicker library (not served here): what MediaPickerActivity may pick.
 * Only videos are offered; canSelectMultiVideo decides between one and several.
 */
package vn.tungdx.mediapicker;

public class MediaOptions {

    private final boolean canSelectVideo;
    private final boolean canSelectMultiVideo;

    private MediaOptions(Builder builder) {
        canSelectVideo = builder.canSelectVideo;
        canSelectMultiVideo = builder.canSelectMultiVideo;
    }

    public boolean canSelectVideo() {
        return canSelectVideo;
    }

    public boolean canSelectMultiVideo() {
        return canSelectMultiVideo;
    }

    public static class Builder {

        private boolean canSelectVideo;
        private boolean canSelectMultiVideo;

        public Builder selectVideo() {
            canSelectVideo = true;
            return this;
        }

        public Builder canSelectMultiVideo(boolean multi) {
            canSelectMultiVideo = multi;
            return this;
        }

        public MediaOptions build() {
            return new MediaOptions(this);
        }
    }
}
