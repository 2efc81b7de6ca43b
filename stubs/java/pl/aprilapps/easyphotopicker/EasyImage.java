/*
 * Stand-in for the EasyImage library (not served here): starts the system gallery or camera with
 * the request codes the app expects (7458 gallery, 7459 camera) and turns the result into a File
 * for the caller's Callbacks.
 */
package pl.aprilapps.easyphotopicker;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class EasyImage {

    private static final int REQ_PICK_PICTURE_FROM_GALLERY = 7458;
    private static final int REQ_TAKE_PICTURE = 7459;

    // The activity may be recreated while the camera runs, so the pending file lives in preferences.
    private static final String PREFS = "easyimage_pending";
    private static final String KEY_PHOTO_PATH = "photo_path";
    private static final String KEY_TYPE = "type";

    /**
     * Here handleActivityResult only ever passes GALLERY or CAMERA to the callbacks and never
     * DOCUMENTS, unlike EasyImage, which reports DOCUMENTS for pictures chosen through its
     * openDocuments.
     */
    public enum ImageSource {
        GALLERY, DOCUMENTS, CAMERA
    }

    public interface Callbacks {
        void onImagePickerError(Exception e, ImageSource source, int type);

        void onImagePicked(File imageFile, ImageSource source, int type);

        void onCanceled(ImageSource source, int type);
    }

    public static void openGallery(Activity activity, int type) {
        prefs(activity).edit().putInt(KEY_TYPE, type).apply();
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        activity.startActivityForResult(intent, REQ_PICK_PICTURE_FROM_GALLERY);
    }

    public static void openCamera(Activity activity, int type) {
        File dir = activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        if (dir == null) {
            dir = activity.getCacheDir();
        }
        File photo = new File(dir, "camera_" + System.currentTimeMillis() + ".jpg");
        prefs(activity).edit()
                .putString(KEY_PHOTO_PATH, photo.getAbsolutePath())
                .putInt(KEY_TYPE, type)
                .apply();
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photo));
        activity.startActivityForResult(intent, REQ_TAKE_PICTURE);
    }

    public static void handleActivityResult(int requestCode, int resultCode, Intent data,
                                            Activity activity, Callbacks callbacks) {
        if (requestCode != REQ_PICK_PICTURE_FROM_GALLERY && requestCode != REQ_TAKE_PICTURE) {
            return;
        }
        ImageSource source = requestCode == REQ_TAKE_PICTURE ? ImageSource.CAMERA : ImageSource.GALLERY;
        SharedPreferences prefs = prefs(activity);
        int type = prefs.getInt(KEY_TYPE, 0);
        String photoPath = prefs.getString(KEY_PHOTO_PATH, null);

        if (resultCode != Activity.RESULT_OK) {
            if (source == ImageSource.CAMERA && photoPath != null) {
                new File(photoPath).delete();
                prefs.edit().remove(KEY_PHOTO_PATH).apply();
            }
            callbacks.onCanceled(source, type);
            return;
        }

        try {
            File picked;
            if (source == ImageSource.CAMERA) {
                if (photoPath == null || !new File(photoPath).exists()) {
                    throw new IOException("The camera wrote no picture");
                }
                picked = new File(photoPath);
                prefs.edit().remove(KEY_PHOTO_PATH).apply();
            } else {
                if (data == null || data.getData() == null) {
                    throw new IOException("The gallery returned no picture");
                }
                picked = copyToPickedFile(activity, data.getData());
            }
            callbacks.onImagePicked(picked, source, type);
        } catch (Exception e) {
            callbacks.onImagePickerError(e, source, type);
        }
    }

    private static File copyToPickedFile(Context context, Uri uri) throws IOException {
        File dir = new File(context.getCacheDir(), "EasyImage");
        if (!dir.mkdirs() && !dir.isDirectory()) {
            throw new IOException("Cannot create " + dir);
        }
        File target = new File(dir, "picked_" + System.currentTimeMillis() + ".jpg");
        InputStream in = context.getContentResolver().openInputStream(uri);
        if (in == null) {
            throw new IOException("Cannot open " + uri);
        }
        try {
            OutputStream out = new FileOutputStream(target);
            try {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
        return target;
    }

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
