/*
 * Shows and edits the signed-in user's display name and avatar, then sends both to the server.
 * onCreate wires the views and helpers and fills them from the session. If an avatar exists, its
 * URL is shown in the circle view and also downloaded in the background into base64Image. Tapping
 * the photo opens a menu that leads to the camera, the gallery (both after Dexter permission
 * checks), the viewer or removal. A picked file returns through onActivityResult, is compressed
 * off the main thread, and its base64 string replaces base64Image. updateUserData sends the name
 * with whatever base64Image holds, so isPhoto and base64Image together decide what is saved.
 */
package com.calvivia.messenger.activity;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.MultiplePermissionsReport;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.multi.MultiplePermissionsListener;
import com.calvivia.messenger.R;
import com.calvivia.messenger.app.AppConfig;
import com.calvivia.messenger.helper.SessionManager;
import com.calvivia.messenger.request.ChatVolleyRequest;
import com.calvivia.messenger.util.DialogUtils;
import com.calvivia.messenger.util.NetworkUtil;
import com.calvivia.messenger.view.CircleTransform;
import com.calvivia.messenger.view.CustomBottomSheetDialogFragment;
import com.calvivia.messenger.view.CustomDialogClass;

import de.hdodenhof.circleimageview.CircleImageView;

import id.zelory.compressor.Compressor;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.List;

import pl.aprilapps.easyphotopicker.DefaultCallback;
import pl.aprilapps.easyphotopicker.EasyImage;

import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

public class ChangeProfileActivity extends AppCompatActivity {

    EditText name;
    CircleImageView avatarImage;
    TextView msisdn;
    ChatVolleyRequest chatVolleyRequest;
    SessionManager sessionManager;
    NetworkUtil networkUtil;
    /**
     * True while the avatar view shows a real photo, either the server avatar or a newly picked
     * file. It controls whether the view and delete menu entries appear, and it drives the save
     * guard in updateUserData.
     */
    Boolean isPhoto = false;
    CustomBottomSheetDialogFragment bottomSheetDialogFragment;
    private static final String TAG = "MyProfileActivity";
    public  File imageFile;
    public File compressedImage;
    /**
     * Photo sent on save, as a data URI string. It is filled asynchronously by getFileToByte or
     * compressImage, and an empty string means no photo.
     */
    String base64Image = "";
    DialogUtils dialogUtils;
    /**
     * Set only in setDataToView when the session has an avatar, and otherwise left null.
     */
    String avatarPath;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_profile);
        name = (EditText) findViewById(R.id.name);
        avatarImage = (CircleImageView) findViewById(R.id.profile_image_avatar);
        msisdn=(TextView)findViewById(R.id.msisdnLabel);
        chatVolleyRequest = new ChatVolleyRequest(getApplicationContext());
        sessionManager = new SessionManager(getApplicationContext());
        networkUtil = new NetworkUtil();
        networkUtil.init(getApplicationContext());
        imageFile = null;
        dialogUtils = new DialogUtils();
        setupToolbar();
        setDataToView();
    }

    public void setupToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar3);
        // Registering the toolbar as the support action bar is what lets the getSupportActionBar()
        // calls below reach it.
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(getResources().getString(R.string.MyProfile));
        // setTextAlignment only exists from API 17, hence the version guard.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
            toolbar.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        // The navigation icon is present because the up button was enabled above, and it is tinted
        // white to match the title.
        Drawable drawable = toolbar.getNavigationIcon();
        drawable.setColorFilter(ContextCompat.getColor(this, R.color.colorWhite), PorterDuff.Mode.SRC_ATOP);
        toolbar.setTitleTextColor(getResources().getColor(R.color.colorWhite));
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    public void setDataToView() {
        name.setText(sessionManager.getMyData().getDefinedName());
        // The stored number is shown with a leading plus sign.
        msisdn.setText("+"+sessionManager.getMyData().getMsisdn());
        Log.e(TAG, "setDataToView: s" + sessionManager.getMyData().getAvatar() + "s");
        // An empty avatar name in the session means no photo, so the placeholder is shown and
        // isPhoto is cleared.
        if (sessionManager.getMyData().getAvatar().isEmpty()) {
            isPhoto = false;
            avatarImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_user_photo));
        } else {
             // Path layout is base, msisdn, uuid, file name. For example, msisdn 123 and avatar
             // a.jpg give URL_PHOTO_PATH_BASE + "123/" + uuid + "/a.jpg".
             avatarPath = AppConfig.URL_PHOTO_PATH_BASE + sessionManager.getMyData().getMsisdn() + "/" + sessionManager.getUuid() + "/" + sessionManager.getMyData().getAvatar();
            Log.e(TAG, "setDataToView: "+sessionManager.getMyData().getAvatar());
            // The base64 download runs alongside Glide's display load. base64Image stays empty
            // until it completes.
            getFileToByte(avatarPath);
            Glide.with(this)
                    .load(avatarPath)
                    .transform(new CircleTransform(getApplicationContext()))
                    .into(avatarImage);

            isPhoto = true;

        }
    }

    public void onPressedProfilePhoto() {
        AlertDialog.Builder adb = new AlertDialog.Builder(this);
        final String[] finalOptions;
        // View and delete are offered only when the session has an avatar and the view still shows
        // a photo. After removal (isPhoto false), or when a new photo was picked but the session
        // avatar is empty, only the two capture options appear.
        if (!sessionManager.getMyData().getAvatar().isEmpty() && isPhoto) {
            finalOptions= new String[]{getString(R.string.takePhoto), getString(R.string.choosePhoto), getString(R.string.viewImage), getString(R.string.deletePhoto)};

        } else {
            finalOptions = new String[]{getString(R.string.takePhoto), getString(R.string.choosePhoto)};
        }

        adb.setItems(finalOptions, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String clickedItemValue = Arrays.asList(finalOptions).get(which);
                Log.e(TAG, "onClick: " + clickedItemValue + "  " + which);
                DialogUtils dilaogUtils = new DialogUtils();
                // Switching on the index works because the two-option array is a prefix of the
                // four-option one. Indexes 0 and 1 mean the same in both, and 2 and 3 occur only
                // with four options.
                switch (which) {
                    case 0:
                        takePhoto();
                        break;
                    case 1:
                        chooseImage();
                        break;
                    case 2:
                        viewImage();
                        break;
                    case 3:
                        removeImage();
                        break;
                }
            }
        });
        adb.show();

    }

    public void updateUserData(View view) {

        if (networkUtil.isConnected()) {
            // This local instance shadows the field, and the response callbacks below hide the
            // progress dialog through it.
            DialogUtils dialogUtils = new DialogUtils();
            // The name needs at least two characters: "a" is rejected with the error dialog, while
            // "ab" passes.
            if (name.getText().length() > 1
                    ) {
                // The shown photo is not fetched (or a picked one not yet encoded): saving now would delete it.
                if (isPhoto && base64Image.isEmpty()) {
                    showErrorDialog(R.string.serverError);
                    return;
                }
                dialogUtils.showProgressDialog(this);
                // An empty base64Image is sent as-is, which with isPhoto false represents a
                // profile with no photo. Each callback hides the progress dialog, but only success
                // closes the screen.
                chatVolleyRequest.updateUserProfile(name.getText().toString(), base64Image, new ChatVolleyRequest.VolleyCallBackUpdateUserProfileResponse() {
                    @Override
                    public void onSuccess() {
                        dialogUtils.hideProgressDialog();

                        Log.e(TAG, "onSuccess: OKKKKKKKKK");
                        Toast.makeText(getApplicationContext(), R.string.userUpdate, Toast.LENGTH_LONG).show();
                        ChangeProfileActivity.this.finish();
                    }

                    @Override
                    public void onError() {
                        dialogUtils.hideProgressDialog();

                        Toast.makeText(getApplicationContext(), R.string.somethingWentWrong, Toast.LENGTH_LONG).show();

                    }

                    @Override
                    public void onVolleyNetworkError() {
                        dialogUtils.hideProgressDialog();

                        Toast.makeText(getApplicationContext(), R.string.serverError, Toast.LENGTH_LONG).show();

                    }

                });
            } else
                showErrorDialog(R.string.nameCouldntBeLessThan1);
        } else {
            showErrorDialog(R.string.noInternetConnection);
        }
    }

    /**
     * Removal is local only. The server learns of it on the next save, when the empty base64Image
     * is sent.
     */
    public void removeImage() {
        removeImageFrom();
        base64Image="";
        Toast.makeText(this, R.string.photoRemoved, Toast.LENGTH_SHORT).show();

    }

    public void openMyPhoto(View view) {
        Log.e(TAG, "openMyPhoto: "+isPhoto);
        onPressedProfilePhoto();
        Log.e(TAG, "openMyPhoto: test");
    }
    public void viewImage(){
        Log.e(TAG, "viewImage: "+sessionManager.getMyData().getAvatar() );
       // Reached only through menu index 2, which requires a session avatar, so avatarPath was
       // built in setDataToView. A URL ending in the text "null" is not opened.
       if(!avatarPath.endsWith("null")){
        Intent intent = new Intent(this, ImageViewerActivity.class);
        intent.putExtra("imagePath", avatarPath);
        intent.putExtra("isMessage", false);
        intent.putExtra("isMe", false);
        intent.putExtra("name", getString(R.string.myProfile));
        intent.putExtra("date","");
        // The activity is started from the application context, and Android requires
        // FLAG_ACTIVITY_NEW_TASK when starting from a non-Activity context.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        getApplicationContext().startActivity(intent);}
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // EasyImage decodes the result of the camera or gallery request opened with type 0 in
        // takePhoto and chooseImage.
        EasyImage.handleActivityResult(requestCode, resultCode, data, this, new DefaultCallback() {
            @Override
            public void onImagePickerError(Exception e, EasyImage.ImageSource source, int type) {
                Log.e(TAG, "onImagePickerError: " + e);
            }

            @Override
            public void onImagePicked(File imageFile, EasyImage.ImageSource source, int type) {
                //Handle the image
                dialogUtils.showProgressDialog(ChangeProfileActivity.this);
                Bitmap myBitmap = BitmapFactory.decodeFile(String.valueOf(imageFile));
                // Compression is asynchronous, so base64Image keeps its previous value until
                // compressImage's callback replaces it.
                compressImage(imageFile);
                // The parameter shadows the field, so the field is set explicitly through the
                // outer instance.
                ChangeProfileActivity.this.imageFile = imageFile;
                Glide.with(getApplicationContext())
                        .load(imageFile)
                        .listener(new RequestListener<File, GlideDrawable>() {
                            @Override
                            public boolean onException(Exception e, File model, Target<GlideDrawable> target, boolean isFirstResource) {
                                dialogUtils.hideProgressDialog();
                                // Returning false lets Glide continue with its default handling
                                // after the dialog is hidden.
                                return false;
                            }

                            @Override
                            public boolean onResourceReady(GlideDrawable resource, File model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                                dialogUtils.hideProgressDialog();
                                return false;
                            }
                        })
                        .transform(new CircleTransform(getApplicationContext()))
                        .into(avatarImage);
                // Set right away, before compression finishes. A save in that window depends on
                // the current base64Image.
                isPhoto=true;

            }
        });
    }

    /**
     * Resets the view and both state fields together, so the menu and the save both treat the
     * profile as having no photo.
     */
    public void removeImageFrom() {
        avatarImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_user_photo));
        isPhoto = false;
        base64Image="";
    }

    public void takePhoto() {

        // Camera and storage read access are requested together. The camera opens only when both
        // are granted, a permanent denial shows a hint toast, and any other outcome does nothing.
        Dexter.withActivity(this)
                .withPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE)
                .withListener(new MultiplePermissionsListener() {
                    @Override
                    public void onPermissionsChecked(MultiplePermissionsReport report) {

                        if (report.areAllPermissionsGranted()) {
                            EasyImage.openCamera(ChangeProfileActivity.this, 0);
                        }
                        if (report.isAnyPermissionPermanentlyDenied()) {
                            Toast.makeText(ChangeProfileActivity.this, R.string.youShouldAccess, Toast.LENGTH_LONG).show();
                        }

                    }

                    @Override
                    public void onPermissionRationaleShouldBeShown(List<PermissionRequest> permissions, PermissionToken token) {
                        // Continuing the request lets the system permission dialog appear again
                        // without showing a custom rationale.
                        token.continuePermissionRequest();
                    }
                }).check();

    }

    public void chooseImage() {

        Dexter.withActivity(this)
                .withPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE)
                .withListener(new MultiplePermissionsListener() {
                    @Override
                    public void onPermissionsChecked(MultiplePermissionsReport report) {

                        if (report.areAllPermissionsGranted()) {
                            EasyImage.openGallery(ChangeProfileActivity.this, 0);
                        }
                        if (report.isAnyPermissionPermanentlyDenied()) {
                            Toast.makeText(ChangeProfileActivity.this, R.string.youShouldAccess, Toast.LENGTH_LONG).show();
                        }

                    }

                    @Override
                    public void onPermissionRationaleShouldBeShown(List<PermissionRequest> permissions, PermissionToken token) {
                        token.continuePermissionRequest();
                    }
                }).check();
    }

    /**
     * Decodes the file, re-encodes it as JPEG at quality 50, and base64-encodes it behind a data
     * URI header. Any failure, such as an undecodable file making decodeStream return null, is
     * caught and yields an empty string.
     */
    public String prepareBase64Photo(File compressedImage) {
        String photo_base64 = "";
        try {
            getApplicationContext().getContentResolver();

            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            try {
                BitmapFactory.Options options = new BitmapFactory.Options();

                options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                Bitmap temp = BitmapFactory.decodeStream(new FileInputStream(compressedImage), null, options);

                temp.compress(Bitmap.CompressFormat.JPEG, 50, baos);
                // NO_WRAP keeps the encoded string free of line breaks, so the whole value is one
                // continuous token.
                photo_base64 = Base64.encodeToString(baos.toByteArray(), Base64.NO_WRAP);
                photo_base64 = "data:image/png;base64," + photo_base64;

                Log.d(TAG, "onCreate: photo is : " + photo_base64);

            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (Exception ee) {
            ee.printStackTrace();
        }

        return photo_base64;

    }

    /**
     * Compressor works on the io scheduler and delivers on the main thread, so the field writes
     * and the error dialog happen on the UI thread. On error, base64Image is left unchanged.
     */
    public void compressImage(File imageFile) {
        Compressor.getDefault(this)
                .compressToFileAsObservable(imageFile)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<File>() {
                    @Override
                    public void call(File file) {
                        compressedImage = file;
                        base64Image = prepareBase64Photo(compressedImage);
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        showErrorDialog(R.string.compressImageError);
                    }
                });
    }


    /**
     * Takes a string resource id. The window background is made transparent so only the custom
     * dialog layout is drawn.
     */
    public void showErrorDialog(Integer r) {

        CustomDialogClass cdd = new CustomDialogClass(ChangeProfileActivity.this);
        cdd.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        cdd.setText(getString(r));
        cdd.show();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        this.finish();
    }


    // Downloads the current avatar and keeps it as base64, so saving without a new photo resends it.
    public void getFileToByte(final String path){
        try {
            // doInBackground does the network read on a worker thread, and onPostExecute writes
            // base64Image on the main thread.
            new AsyncTask<String, Void, Bitmap>() {
                @Override
                protected Bitmap doInBackground(String... params) {
                    URL imageUrl = null;
                    Bitmap bm = null;
                    try {
                        // Uses the captured path rather than params, which carries the same value
                        // from execute(path).
                        imageUrl = new URL(path);
                        HttpURLConnection conn = (HttpURLConnection) imageUrl.openConnection();
                        conn.setDoInput(true);
                        conn.connect();
                        BitmapFactory.Options options = new BitmapFactory.Options();

                        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                        bm= BitmapFactory.decodeStream(conn.getInputStream(), null, options);
                    }
                    catch (Exception ex) {
                        Log.e("Error for image ", ex.getMessage());
                        ex.printStackTrace();
                    }
                    // Null when the connection or the decoding fails. The exception is only
                    // logged.
                    return bm;
                }

                @Override
                protected void onPostExecute(Bitmap result) {
                    // On failure base64Image stays empty, so with isPhoto true the save guard in
                    // updateUserData blocks the request.
                    if (result != null) {
                        ByteArrayOutputStream baos = new ByteArrayOutputStream();
                        // Same JPEG quality and prefix as prepareBase64Photo, so a resent avatar
                        // and a new one reach the server in the same format.
                        result.compress(Bitmap.CompressFormat.JPEG, 50, baos);
                        String encodeString = Base64.encodeToString(baos.toByteArray(), Base64.NO_WRAP);
                        base64Image = "data:image/png;base64," + encodeString;
                    }
                }

            }.execute(path);

        } catch (Exception e) {
            e.printStackTrace();

        }
    }

}
