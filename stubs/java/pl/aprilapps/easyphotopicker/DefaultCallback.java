/*
 * Stand-in for the EasyImage library (not served here): a Callbacks base whose error and cancel
 * handlers do nothing, so callers only implement onImagePicked.
 */
package pl.aprilapps.easyphotopicker;

public abstract class DefaultCallback implements EasyImage.Callbacks {

    @Override
    public void onImagePickerError(Exception e, EasyImage.ImageSource source, int type) {
    }

    @Override
    public void onCanceled(EasyImage.ImageSource source, int type) {
    }
}
