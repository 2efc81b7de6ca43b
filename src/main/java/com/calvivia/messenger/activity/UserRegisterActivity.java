/*
 * Runs the profile setup step after number verification: the user picks an avatar and enters a
 * username, and the screen registers them and loads their data. A picked image is shown at once as
 * a circle. In the background it is compressed and turned into a Base64 data string kept in
 * photoBase64. Saving sends the session msisdn, the trimmed username and whatever photoBase64
 * holds at that moment to register. On success it marks the session logged in, then calls
 * getMyData, which opens MainActivity. Every failure along this path ends in showErrorDialog with
 * a string resource.
 */
package com.calvivia.messenger.activity;

import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.design.widget.BottomSheetDialogFragment;
import android.support.v7.app.AppCompatActivity;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.calvivia.messenger.R;
import com.calvivia.messenger.helper.SessionManager;
import com.calvivia.messenger.request.LoginAndRegisterVolleyRequest;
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

import pl.aprilapps.easyphotopicker.DefaultCallback;
import pl.aprilapps.easyphotopicker.EasyImage;

import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

public class UserRegisterActivity extends AppCompatActivity {
    private static final String TAG = "UserRegisterActivity";
    /**
     * Compressed copy of the picked image, assigned on the main thread by the compressImage
     * success callback.
     */
    public File compressedImage;
    private TextView username;
    public BottomSheetDialogFragment bottomSheetDialogFragment;
    private LoginAndRegisterVolleyRequest volleyRequests;

    public SessionManager sessionManager;
    public CircleImageView avatarImage;
    /**
     * Once true, openDialogForChooseImage does nothing; nothing in this class sets it back to
     * false.
     */
    public Boolean isSetImage = false;
    NetworkUtil networkUtil;
    public DialogUtils dialogUtils;
    /**
     * Empty until compression and encoding succeed, so register receives "" when no image was
     * picked or compression has not finished yet.
     */
    public String photoBase64 = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_register);

        username = findViewById(R.id.txt_audio_name);
        avatarImage = findViewById(R.id.profile_image);

        volleyRequests = new LoginAndRegisterVolleyRequest(getApplicationContext());
        sessionManager = new SessionManager(this);
        networkUtil = new NetworkUtil();
        networkUtil.init(getApplicationContext());
        dialogUtils = new DialogUtils();
    }

    /**
     * Shows the picker bottom sheet only while no image has been set, so the avatar can be chosen
     * once per instance of this screen.
     */
    public void openDialogForChooseImage(View view) {
        if (isSetImage == false) {
            bottomSheetDialogFragment = new CustomBottomSheetDialogFragment();
            bottomSheetDialogFragment.show(getSupportFragmentManager(), bottomSheetDialogFragment.getTag());
        }
    }

    @Override
    protected void onActivityResult(int requestCode,
                                    int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // EasyImage matches the request code against its own picker requests and reports through
        // the callback below.
        EasyImage.handleActivityResult(requestCode, resultCode, data, this,
                new DefaultCallback() {
                    @Override
                    public void onImagePickerError(Exception e, EasyImage.ImageSource source, int type) {
                        Log.e(TAG, "onImagePickerError: " + e);

                    }

                    @Override
                    public void onImagePicked(File imageFile, EasyImage.ImageSource source,
                                              int type) {
                        //Handle the image
                        Bitmap myBitmap = BitmapFactory.decodeFile(String.valueOf(imageFile));
                        // Compression is asynchronous, so photoBase64 is filled in later, after
                        // this callback has returned.
                        compressImage(imageFile);

                        // The preview loads the original picked file, not the compressed one,
                        // cropped to a circle by CircleTransform.
                        Glide.with(getApplicationContext())
                                .load(imageFile)
                                .transform(new CircleTransform(getApplicationContext()))
                                .into(avatarImage);

                        // bottomSheetDialogFragment is assigned in openDialogForChooseImage; a screen
                        // recreated while the picker was open has not assigned it.
                        if (bottomSheetDialogFragment != null) {
                            bottomSheetDialogFragment.dismiss();
                        }
                        isSetImage = true;

                    }
                });

    }

    /**
     * Checks run in order (username, then connectivity) before any request. Each failed check
     * shows its own message.
     */
    public void saveButtonPressed(View view) {
        // Trimming means a name of only spaces, such as "   ", counts as empty and is rejected.
        if (!username.getText().toString().trim().isEmpty()) {
            if (networkUtil.isConnected()) {
                dialogUtils.showProgressDialog(this);
                volleyRequests.register(sessionManager.getMsisdn(), username.getText().toString().trim(), photoBase64, new LoginAndRegisterVolleyRequest.VolleyCallBackRegisterResponse() {
                    @Override
                    public void onSuccess(Boolean register) {
                        dialogUtils.hideProgressDialog();
                        // The login flag is stored before getMyData runs, so it stays set even if
                        // that second request fails.
                        sessionManager.setLogin(true);
                        getMyData();
                    }

                    @Override
                    public void onError(String message, int status) {
                        dialogUtils.hideProgressDialog();
                        showErrorDialog(R.string.somethingWentWrong);
                    }

                    @Override
                    public void onVolleyNetworkError() {
                        dialogUtils.hideProgressDialog();
                        showErrorDialog(R.string.serverError);
                    }
                });


            } else {
                showErrorDialog(R.string.noInternetConnection);
            }
        } else {
            showErrorDialog(R.string.youHaveToWriteUsername);
        }

    }

    /**
     * Second request of the registration chain; only its success leaves this screen.
     */
    public void getMyData() {
        dialogUtils.showProgressDialog(UserRegisterActivity.this);
        volleyRequests.myData(new LoginAndRegisterVolleyRequest.VolleyCallBackMyDataResponse() {
            @Override
            public void onSuccess(Boolean status) {
                dialogUtils.hideProgressDialog();

                Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivity(intent);
                // Finishing removes this screen from the back stack, so Back from MainActivity
                // does not return here.
                finish();
            }

            @Override
            public void onError(String message, int code) {
                dialogUtils.hideProgressDialog();
                // Code 992 gets its own message; every other code falls back to the generic one.
                if (code == 992) {
                    showErrorDialog(R.string.uuidisWrong);
                } else {
                    showErrorDialog(R.string.somethingWentWrong);
                }

            }

            @Override
            public void onVolleyNetworkError() {
                dialogUtils.hideProgressDialog();
                showErrorDialog(R.string.serverError);
            }
        });
    }


    /**
     * Takes a string resource id, resolves it with getString and shows it in a CustomDialogClass
     * whose window background is transparent.
     */
    public void showErrorDialog(Integer stringid) {
        CustomDialogClass cdd = new CustomDialogClass(this);
        cdd.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        cdd.setText(getString(stringid));
        cdd.show();
    }

    /**
     * Decodes the file into an ARGB_8888 bitmap, re-encodes it as JPEG at quality 50 and
     * Base64-encodes the bytes behind a data URI header. If decoding fails, temp is null, the
     * compress call throws, and the catch returns the initial "".
     */
    public String prepareBase64Photo(File compressedImage) {
        Bitmap temp;
        String photo_base64 = "";
        try {

            ContentResolver cr = getApplicationContext().getContentResolver();

            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;

            temp = BitmapFactory.decodeStream(new FileInputStream(compressedImage), null, options);

            temp.compress(Bitmap.CompressFormat.JPEG, 50, baos);
            // NO_WRAP keeps the encoded text on one line with no line breaks inside the string.
            photo_base64 = Base64.encodeToString(baos.toByteArray(), Base64.NO_WRAP);
            photo_base64 = "data:image/png;base64," + photo_base64;
            Log.d(TAG, "onCreate: photo is : " + photo_base64);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return photo_base64;
    }

    /**
     * Compressor runs on the io scheduler, and results are delivered on the main thread. As a
     * result, the field writes and the Base64 encoding in prepareBase64Photo happen on the UI
     * thread.
     */
    public void compressImage(File file) {
        Compressor.getDefault(this)
                .compressToFileAsObservable(file)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<File>() {
                    @Override
                    public void call(File file) {
                        compressedImage = file;
                        photoBase64 = prepareBase64Photo(compressedImage);
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        // On failure photoBase64 keeps its earlier value, normally "", and the
                        // user only sees the error dialog.
                        showErrorDialog(R.string.compressImageError);
                    }
                });

    }
}
