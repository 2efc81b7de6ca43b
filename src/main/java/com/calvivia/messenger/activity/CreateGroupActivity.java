/*
 * Builds a new chat group in three steps: choose members, optionally set an avatar, then name the
 * group and send it to the server. On creation it opens the contact picker, asking for the
 * contacts permission first if needed, and the picker's result fills msisdnList and moves the
 * screen to the naming step. Tapping the avatar opens a bottom sheet once camera and storage
 * access are granted; the picked image is shown at once and compressed in the background into
 * photoBase64. The next button sends the list, the typed name and photoBase64 to createNewGroup
 * and returns to MainActivity on success.
 */
package com.calvivia.messenger.activity;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.BottomSheetDialogFragment;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.MultiplePermissionsReport;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.multi.MultiplePermissionsListener;
import com.calvivia.messenger.R;
import com.calvivia.messenger.app.AppViewController;
import com.calvivia.messenger.contactPicker.SimpleContact;
import com.calvivia.messenger.contactPicker.ui.ContactPickerActivity;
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
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

import pl.aprilapps.easyphotopicker.DefaultCallback;
import pl.aprilapps.easyphotopicker.EasyImage;

import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

public class CreateGroupActivity extends AppViewController {

    /**
     * READ_CONTACT_REQUEST is matched in onRequestPermissionsResult, and CONTACT_PICKER_REQUEST is
     * matched in onActivityResult.
     */
    private static final int READ_CONTACT_REQUEST = 888;
    private static final int CONTACT_PICKER_REQUEST = 421;
    private static final String TAG = "CreateGroupActivity";
    /**
     * Only these two codes are passed to EasyImage in onActivityResult; any other code not handled
     * there goes to the superclass.
     */
    private static final int IMAGE_PICKER_REQUEST = 7458;
    private static final int PHOTO_PICKER_REQUEST = 7459;
    BottomSheetDialogFragment bottomSheetDialogFragment;
    ChatVolleyRequest volleyRequests;
    DialogUtils dialogUtils;
    SessionManager sessionManager;
    /**
     * Set to true once an image has been picked, after which openDialogForChooseImage does
     * nothing, so the avatar can be chosen only once per activity instance.
     */
    public Boolean isSetImage = false;
    public File compressedImage;
    /**
     * Stays empty until background compression finishes, so createNewGroup receives an empty
     * string when no image was chosen, when compression is still running or when it failed.
     */
    public String photoBase64 = "";
    public EditText groupName;
    public CircleImageView avatarImage;
    /**
     * Null until the picker returns RESULT_OK; each accepted pick replaces it with a new list.
     */
    public List<String> msisdnList;
    /**
     * True while the naming step is showing, meaning contacts have been chosen; onBackPressed
     * reads it to choose between reopening the picker and closing.
     */
    private boolean isNameOpened = false;
    NetworkUtil networkUtil;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_group);
        groupName = (EditText) findViewById(R.id.grupNameText);
        avatarImage = (CircleImageView) findViewById(R.id.profile_image_avatar);
        sessionManager = new SessionManager(getApplicationContext());
        volleyRequests = new ChatVolleyRequest(getApplicationContext());
        networkUtil = new NetworkUtil();
        networkUtil.init(getApplicationContext());
        isNameOpened = false;
        // Either starts the picker at once or first asks for the contacts permission, in which
        // case the picker is started from onRequestPermissionsResult.
        launchContactPicker();
        setupToolbar();
    }

    public void openDialogForChooseImage(View view) {
        // Once an avatar is set, taps are ignored and no permission prompt appears.
        if (!isSetImage) {
            Dexter.withActivity(CreateGroupActivity.this)
                    .withPermissions(Manifest.permission.CAMERA,
                            Manifest.permission.READ_EXTERNAL_STORAGE)
                    .withListener(new MultiplePermissionsListener() {
                        @Override
                        public void onPermissionsChecked(MultiplePermissionsReport report) {
                            // The two checks are independent: with every permission granted the
                            // sheet opens; with any permission permanently denied only the toast
                            // shows; with a plain denial nothing happens.
                            if (report.areAllPermissionsGranted()) {
                                bottomSheetDialogFragment = new CustomBottomSheetDialogFragment();
                                bottomSheetDialogFragment.show(getSupportFragmentManager(), bottomSheetDialogFragment.getTag());
                            }
                            if (report.isAnyPermissionPermanentlyDenied()) {
                                Toast.makeText(CreateGroupActivity.this, R.string.youShouldAccess, Toast.LENGTH_LONG).show();
                            }
                        }

                        @Override
                        public void onPermissionRationaleShouldBeShown(List<PermissionRequest> permissions, PermissionToken token) {
                            // Continues without showing a rationale, so the system prompt appears
                            // again straight away.
                            token.continuePermissionRequest();
                        }
                    }).check();
        }
    }

    public void nextButtonPressed(View view) {
        // Connectivity is checked before the name, so offline users see the connection error even
        // when the name is blank.
        if (networkUtil.isConnected()) {
            // The trim applies only to this blank check; the name is sent exactly as typed, so "
            // Team " is accepted and sent with its spaces.
            if (!groupName.getText().toString().trim().isEmpty()) {
                dialogUtils.showProgressDialog(this);
                volleyRequests.createNewGroup(msisdnList, groupName.getText().toString(), photoBase64, new ChatVolleyRequest.VolleyCallBackCreateNewGroupResponse() {
                    @Override
                    public void onSuccess(Boolean isSuccess, Integer code) {
                        dialogUtils.hideProgressDialog();
                        // The isSuccess and code values are not read, so any onSuccess callback
                        // leads to MainActivity and closes this screen.
                        Intent intent = new Intent(CreateGroupActivity.this, MainActivity.class);
                        startActivity(intent);
                        finish();
                    }

                    @Override
                    public void onError(String message, Integer code) {
                        dialogUtils.hideProgressDialog();
                        // The server's message is not shown; a generic string is used in its
                        // place.
                        showErrorDialog(R.string.somethingWentWrong);
                    }

                    @Override
                    public void onVolleyNetworkError() {
                        dialogUtils.hideProgressDialog();
                        showErrorDialog(R.string.serverError);
                    }
                });
            } else {
                showErrorDialog(R.string.pleaseWriteGroupName);
            }
        } else {
            showErrorDialog(R.string.noInternetConnection);
        }
    }

    public void setupToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbarGroupDetails);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(getResources().getString(R.string.createNewGroup));
        // setTextAlignment exists only from API 17 onward, hence the version check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            toolbar.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        }
        // Read after home-as-up is enabled, which is what gives the toolbar a navigation icon to
        // tint white.
        final Drawable drawable = toolbar.getNavigationIcon();
        drawable.setColorFilter(ContextCompat.getColor(this, R.color.colorWhite), PorterDuff.Mode.SRC_ATOP);
        toolbar.setTitleTextColor(getResources().getColor(R.color.colorWhite));
        // Routes the toolbar arrow through onBackPressed, so it follows the same step logic as the
        // system back key.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    public void launchContactPicker() {
        // Cleared because the picker is showing again; if the user then cancels, the flag stays
        // false and the next back press closes the activity.
        isNameOpened = false;
        Log.e(TAG, "launchContactPicker: open contact picker by Tovel");
        int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS);

        // The picker is started only when contacts can already be read.
        if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
            Intent contactPicker = new Intent(this, ContactPickerActivity.class);
            startActivityForResult(contactPicker, CONTACT_PICKER_REQUEST);
        } else {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_CONTACTS}, READ_CONTACT_REQUEST);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Contacts allowed at the prompt: the picker opens as when they were allowed before.
        if (requestCode == READ_CONTACT_REQUEST && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            launchContactPicker();
        }
    }

    @Override
    public void onBackPressed() {
        // From the naming step, back returns to member selection instead of leaving; a new pick
        // then rebuilds msisdnList from scratch.
        if (isNameOpened) {
            launchContactPicker();
        } else {
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.e(TAG, "onActivityResult: " + requestCode);
        Log.e(TAG, "onActivityResult: activity result by Tovel");
        switch (requestCode) {
            case CONTACT_PICKER_REQUEST:
                if (resultCode == Activity.RESULT_OK) {
                    Log.e(TAG, "onActivityResult: heeeeeeeeeeeeee");
                    isNameOpened = true;
                    msisdnList = new ArrayList<>();
                    // The picker returns a TreeSet, so contacts come out unique and in the set's
                    // own order; three chosen contacts give three communication strings in that
                    // order.
                    TreeSet<SimpleContact> selectedContacts = (TreeSet<SimpleContact>) data.getSerializableExtra("CP_SELECTED_CONTACTS");
                    for (SimpleContact selectedContact : selectedContacts) {
                        msisdnList.add(selectedContact.getCommunication());
                    }
                } else {
                    // A cancelled picker leaves msisdnList and isNameOpened as they were.
                    Toast.makeText(CreateGroupActivity.this, "No contacts selected", Toast.LENGTH_LONG).show();
                }
                break;
            case IMAGE_PICKER_REQUEST:
                // The error callback is empty, so on a picker error nothing changes and the bottom
                // sheet stays open.
                EasyImage.handleActivityResult(requestCode, resultCode, data, this, new DefaultCallback() {
                    @Override
                    public void onImagePickerError(Exception e, EasyImage.ImageSource imageSource, int type) {
                    }

                    @Override
                    public void onImagePicked(final File imagesFile, EasyImage.ImageSource source, int type) {
                        Bitmap bitmap = BitmapFactory.decodeFile(String.valueOf(imagesFile));
                        // Compression runs asynchronously, so the lines below run before
                        // photoBase64 is ready; Glide displays the original file, not the
                        // compressed one.
                        compressImage(imagesFile);
                        Glide.with(getApplicationContext()).load(imagesFile).transform(new CircleTransform(getApplicationContext())).into(avatarImage);
                        // Closes the sheet opened in openDialogForChooseImage; the avatar is
                        // locked once isSetImage is set below.
                        bottomSheetDialogFragment.dismiss();
                        isSetImage = true;
                    }
                });
                break;
            case PHOTO_PICKER_REQUEST:
                // Handled the same way as the IMAGE_PICKER_REQUEST case above.
                EasyImage.handleActivityResult(requestCode, resultCode, data, this, new DefaultCallback() {
                    @Override
                    public void onImagePickerError(Exception e, EasyImage.ImageSource imageSource, int type) {
                    }

                    @Override
                    public void onImagePicked(final File imagesFile, EasyImage.ImageSource source, int type) {
                        Bitmap bitmap = BitmapFactory.decodeFile(String.valueOf(imagesFile));
                        compressImage(imagesFile);
                        Glide.with(getApplicationContext()).load(imagesFile).transform(new CircleTransform(getApplicationContext())).into(avatarImage);
                        bottomSheetDialogFragment.dismiss();
                        isSetImage = true;
                    }
                });
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    public void compressImage(File file) {
        // Compression runs on the io scheduler and delivers its result on the main thread, so the
        // fields below are written on the UI thread.
        Compressor.getDefault(this)
                .compressToFileAsObservable(file)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<File>() {
                    @Override
                    public void call(File file) {
                        compressedImage = file;
                        // The Base64 string is built from the compressed file and is what
                        // nextButtonPressed later sends.
                        photoBase64 = prepareBase64Photo(compressedImage);
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        // On failure photoBase64 keeps its earlier value, which is the empty
                        // string when no image was encoded before.
                        showErrorDialog(R.string.compressImageError);
                    }
                });
    }

    public void showErrorDialog(Integer messageId) {
        final CustomDialogClass cdd = new CustomDialogClass(CreateGroupActivity.this);
        // A transparent window background means only the dialog's own layout is drawn.
        cdd.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        cdd.setText(getString(messageId));
        cdd.show();
    }

    public String prepareBase64Photo(File compressedImage) {
        // Returned unchanged when decoding or encoding throws, so callers get an empty string on
        // failure.
        String photo_base64 = "";
        try {
            ContentResolver mcr = getApplicationContext().getContentResolver();
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            // Decoding at ARGB_8888 gives a full-colour bitmap to re-encode below.
            Bitmap temp = BitmapFactory.decodeStream(new FileInputStream(compressedImage), null, options);
            // Re-encodes as JPEG at quality 50 (on a 0 to 100 scale), which shrinks the payload
            // again after the Compressor step.
            temp.compress(Bitmap.CompressFormat.JPEG, 50, baos);
            // NO_WRAP keeps the Base64 text on one line with no inserted newlines, which a
            // data-URI string needs.
            photo_base64 = Base64.encodeToString(baos.toByteArray(), Base64.NO_WRAP);
            // The data-URI header literal is placed in front of the encoded bytes to form the
            // string sent as the group photo.
            photo_base64 = "data:image/png;base64," + photo_base64;
            Log.d(TAG, "onCreate: photo is : " + photo_base64);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return photo_base64;
    }
}
