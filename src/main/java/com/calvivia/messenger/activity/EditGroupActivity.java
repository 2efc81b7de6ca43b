/*
 * Lets a user view and edit one chat group's name and photo. onCreate reads the group id from the
 * launching intent, loads the group from the local SQLite store, fills the name field and avatar,
 * then asks the server for fresh details and reloads from SQLite when that call succeeds. The
 * member's status in the group decides the role flags: 2 sets both isOwner and isAdmin, 1 sets
 * isAdmin only, and any other value sets neither. That role decides whether tapping the photo
 * opens the edit menu or only the viewer. A picked or captured image is compressed, encoded into
 * the shared base64Image field, and uploaded. Renaming and photo removal use the same request
 * helper, and a progress dialog covers each request.
 */
package com.calvivia.messenger.activity;

import android.Manifest;
import android.content.Context;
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
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.bumptech.glide.Glide;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.MultiplePermissionsReport;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.multi.MultiplePermissionsListener;
import com.calvivia.messenger.R;
import com.calvivia.messenger.app.AppConfig;
import com.calvivia.messenger.helper.SQLiteHandler;
import com.calvivia.messenger.helper.SessionManager;
import com.calvivia.messenger.model.Group;
import com.calvivia.messenger.model.User;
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

/**
 * Activity behind the group edit screen; its public methods taking a View are reached from the
 * layout, and the rest are called from its own callbacks.
 */
public class EditGroupActivity extends AppCompatActivity {

    private static final String TAG = "GroupDetailsActivity";

    SQLiteHandler db;
    String chatGroupId;
    User currentUser;
    public String uuid;
    ChatVolleyRequest volleyRequest;
    @BindView(R.id.toolbarGroupDetails)
    Toolbar toolbarGroupDetails;
    @BindView(R.id.groupNameEditText)
    EditText groupNameEditText;
    private boolean isFirst = true;

    @BindView(R.id.button3)
    Button button3;

    public File compressedImage;
    Context context;
    Group group;
    @BindView(R.id.group_image)
    CircleImageView groupImage;

    /**
     * Static, so one value is shared by every instance of this activity. It holds the last encoded
     * image: either the downloaded current avatar from getFileToByte or the freshly compressed
     * pick from compressImage. addGroupPhoto sends whatever it holds at that moment.
     */
    static String base64Image = "";

    ChatVolleyRequest chatVolleyRequest;

    /**
     * Set in getGroupDetailsFromSqlite and read by viewGroupPhoto; setGroupDetailsDataToLabel
     * builds its own local copy instead of using this field.
     */
    String groupAvatarPath;

    /**
     * True once the group is known to have an avatar or a new photo has been sent for upload.
     */
    Boolean isPhoto = false;
    Boolean isOwner = false;
    Boolean isAdmin = false;

    Boolean isOpenedEditText = false;

    Integer chatGroupStatus;

    DialogUtils dialogUtils;


    SessionManager sessionManager;
    @BindView(R.id.statusLabel)
    TextView statusLabel;

    CustomBottomSheetDialogFragment bottomSheetDialogFragment;

    NetworkUtil networkUtil;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_group);
        // Must follow setContentView, because binding looks the annotated views up in the layout
        // just inflated; every later step uses those fields.
        ButterKnife.bind(this);

        // Runs before anything that reads chatGroupId, the helpers or the session data.
        init();

        groupNameEditText.clearFocus();
        setupToolbar();

        /**
         * Get Group Details from database
         * */
        getGroupDetailsFromSqlite();
        // Local data is shown first, so the screen is filled even before or without a server
        // reply.
        setGroupDetailsDataToLabel();

        /**
         * Refresh group details from server
         * */
        getGroupDetailsFromServer();

        closeKeyboard();
    }

    public void init() {

        context = getApplicationContext();

        db = new SQLiteHandler(this);
        volleyRequest = new ChatVolleyRequest(getApplicationContext());
        sessionManager = new SessionManager(getApplicationContext());
        chatVolleyRequest = new ChatVolleyRequest(getApplicationContext());
        // The launching intent must carry a "group_id" string extra, because getExtras() returns
        // null when the intent has no extras at all.
        chatGroupId = getIntent().getExtras().getString("group_id");
        currentUser = sessionManager.getMyData();
        uuid = sessionManager.getUuid();
        dialogUtils = new DialogUtils();
        networkUtil = new NetworkUtil();
        networkUtil.init(getApplicationContext());
    }

    public void setupToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbarGroupDetails);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            toolbar.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        }
        // The navigation icon exists only because up navigation was enabled above. SRC_ATOP tints
        // its drawn pixels white while keeping the icon's shape.
        Drawable drawable = toolbar.getNavigationIcon();
        drawable.setColorFilter(
                ContextCompat.getColor(this, R.color.colorWhite),
                PorterDuff.Mode.SRC_ATOP);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    /**
     * Updating group details in sqlite
     */
    private void getGroupDetailsFromServer() {
        // The callbacks carry no data, so on success the screen is refreshed by re-reading SQLite.
        // Both failure callbacks do nothing, which leaves the locally loaded details on screen.
        volleyRequest.getGroupDetails(chatGroupId, new ChatVolleyRequest.VolleyCallBackGetGroupDetailsResponse() {
            @Override
            public void onSuccess() {
                getGroupDetailsFromSqlite();
                setGroupDetailsDataToLabel();
            }


            @Override
            public void onError() {

            }

            @Override
            public void onVolleyNetworkError() {

            }
        });
    }

    public void saveButtonPressed(View view) {
        // Checks run in a fixed order: length, then whether the name changed, then connectivity.
        // Only when all pass is a request sent. A length above 2 means at least three characters,
        // so "ab" is rejected and "abc" passes.
        if (groupNameEditText.getText().length() > 2) {
            // Compares against the name loaded into group, so group must already have been read
            // from SQLite.
            if (!group.getName().equals(groupNameEditText.getText().toString())) {
                if (networkUtil.isConnected()) {
                    dialogUtils.showProgressDialog(this);
                    volleyRequest.renameGroupName(chatGroupId, String.valueOf(groupNameEditText.getText()), new ChatVolleyRequest.RenameGroupNameListener() {
                        @Override
                        public void onSuccess() {
                            group.setName(groupNameEditText.getText().toString());
                            setGroupDetailsDataToLabel();
                            isOpenedEditText = false;
                            closeKeyboard();
                            Toast.makeText(context, R.string.groupNameChanged, Toast.LENGTH_SHORT).show();
                            dialogUtils.hideProgressDialog();

                            // The screen closes only on success; on either failure it stays open
                            // with the typed name, so the user can retry.
                            finish();
                        }

                        @Override
                        public void onError() {
                            Toast.makeText(context, R.string.somethingWentWrong, Toast.LENGTH_SHORT).show();
                            dialogUtils.hideProgressDialog();
                        }

                        @Override
                        public void onVolleyNetworkError() {
                            Toast.makeText(context, R.string.serverError, Toast.LENGTH_SHORT).show();
                            dialogUtils.hideProgressDialog();
                        }
                    });
                } else
                    showErrorDialog(R.string.noInternetConnection);
            } else
                showErrorDialog(R.string.groupNameDoesntChanged);

        } else
            showErrorDialog(R.string.groupNameCouldntBeLessThan2);
    }

    public void getGroupDetailsFromSqlite() {
        group = new Group();
        group = db.getGroup(chatGroupId);

        // The chain below sets both flags for every status value, so this first assignment is
        // always overwritten.
        isOwner = group.getGroupMyStatus() == 2;


        // For example, status 2 gives owner and admin, status 1 gives admin only, and status 0 or
        // any other value gives neither.
        if (group.getGroupMyStatus() == 2) {
            isOwner = true;
            isAdmin = true;
        } else if (group.getGroupMyStatus() == 1) {
            isOwner = false;
            isAdmin = true;
        } else {
            isOwner = false;
            isAdmin = false;
        }


        // The URL is built as base, then msisdn, uuid and group id separated by slashes, then the
        // avatar value with ".png" appended. For example, avatar "abc" for group 7 ends in
        // "/7/abc.png".
        groupAvatarPath = AppConfig.URL_CHAT_GROUP_PHOTO_BASE + sessionManager.getMyData().getMsisdn() + "/" +
                sessionManager.getUuid() + "/" + group.getId() + "/" + group.getAvatar() + ".png";
    }

    public void setGroupDetailsDataToLabel() {
        // Re-reads the group rather than trusting the field, so values saved by a server refresh
        // are picked up.
        group = db.getGroup(chatGroupId);
        String groupAvatarPath = AppConfig.URL_CHAT_GROUP_PHOTO_BASE + sessionManager.getMyData().getMsisdn() + "/" +
                sessionManager.getUuid() + "/" + group.getId() + "/" + group.getAvatar() + ".png";
        if (group != null) {
            // A null or "0" avatar means the group has no photo. The URL is still loaded, but the
            // placeholder is shown while it loads or when it fails.
            if (group.getAvatar() == null || group.getAvatar().equals("0")) {
                isPhoto = false;
                Glide.with(getApplicationContext()).load(groupAvatarPath)
                        .transform(new CircleTransform(getApplicationContext()))
                        .placeholder(R.drawable.ic_user_photo)
                        .into(groupImage);
            } else {
                // Starts a background download that fills base64Image with the current avatar, so
                // that value exists before any new photo is picked.
                getFileToByte(groupAvatarPath);
                Glide.with(getApplicationContext()).load(groupAvatarPath)
                        .transform(new CircleTransform(getApplicationContext()))
                        .into(groupImage);
                isPhoto = true;
            }

            Log.e(TAG, "setGroupDetailsDataToLabel: " + group.getGroupMyStatus());

            // The name is put into the field only when the user's status is non-zero, so for
            // status 0 the field keeps whatever it already shows.
            if (group.getGroupMyStatus() != 0){
                groupNameEditText.setText(group.getName());}

            // The watcher only logs; it does not change state or enable saving.
            groupNameEditText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    Log.e(TAG, "onTextChanged: TEXT  CHANGED/");
                    Log.e(TAG, "onTextChanged: " + group.getName());
                    Log.e(TAG, "onTextChanged: " + groupNameEditText.getText().toString());
                }

                @Override
                public void afterTextChanged(Editable editable) {

                }
            });

            closeKeyboard();
        }
    }

    /**
     * Downloads the image at path on a background thread and decodes it as ARGB_8888. The bitmap
     * is then re-encoded back on the main thread as JPEG at quality 50, base64 encoded without
     * line breaks, and stored in base64Image with a data-URI prefix. Any download or decode
     * failure yields a null bitmap, and then base64Image keeps its previous value. The path comes
     * from the method parameter, not from the params array.
     */
    public void getFileToByte(String path) {
        try {
            new AsyncTask<String, Void, Bitmap>() {

                @Override
                protected Bitmap doInBackground(String... params) {
                    Bitmap mIcon11 = null;

                    try {
                        URL url = new URL(path);
                        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                        connection.setDoInput(true);
                        connection.connect();
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                        mIcon11 = BitmapFactory.decodeStream(connection.getInputStream(), null, options);
                    } catch (Exception e) {
                        Log.e("Error for image ", e.getMessage());
                        e.printStackTrace();
                    }
                    return mIcon11;
                }

                @Override
                protected void onPostExecute(Bitmap result) {
                    if (result != null) {
                        ByteArrayOutputStream baos = new ByteArrayOutputStream();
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

    /**
     * Users with admin rights (status 1 or 2) get the edit menu; everyone else can only open the
     * viewer.
     */
    public void openMyPhoto(View view){
        Log.e(TAG, "openMyPhoto: " + isPhoto);
        Log.e(TAG, "openMyPhoto: " + isAdmin);

        if (isAdmin) {
            onPressedGroupPhoto();
        } else {
            viewGroupPhoto();
        }

    }

    public void onPressedGroupPhoto() {
        AlertDialog.Builder adb = new AlertDialog.Builder(this);
        String[] Colors;
        // The menu has four items when an avatar exists and two otherwise. Items are dispatched by
        // position, so view and delete (positions 2 and 3) can only be chosen from the four-item
        // list.
        if (group.getAvatar() != null && !group.getAvatar().equals("0")) {
            Colors = new String[]{getString(R.string.takePhoto), getString(R.string.choosePhoto), getString(R.string.viewImage),
                    getString(R.string.deletePhoto)};
        } else {
            Colors = new String[]{getString(R.string.takePhoto), getString(R.string.choosePhoto)};
        }
        final String[] finalColors = Colors;
        adb.setItems(Colors, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                String clickedItemValue = Arrays.asList(finalColors).get(which);
                Log.e(TAG, "onClick: " + clickedItemValue + "  " + which);
                switch (which) {
                    case 0: {
                        checkPermission(true);
                        break;
                    }
                    case 1: {
                        checkPermission(false);
                        break;
                    }
                    case 2: {
                        viewGroupPhoto();
                        break;
                    }
                    case 3: {
                        removeImage();
                        break;
                    }
                }
            }
        });
        adb.show();
    }

    public void removeImage() {
        // The progress dialog is shown before the connectivity check, which is why the offline
        // branch must hide it before showing the error.
        dialogUtils.showProgressDialog(this);
        if (networkUtil.isConnected()) {
            volleyRequest.removeGroupPhoto(chatGroupId, new ChatVolleyRequest.RemoveGroupPhotoListener() {
                @Override
                public void onSuccess() {
                    // Refreshes from SQLite; the displayed photo changes only if the stored group
                    // record no longer has the avatar.
                    setGroupDetailsDataToLabel();
                    dialogUtils.hideProgressDialog();
                }

                @Override
                public void onError() {
                    showErrorDialog(R.string.somethingWentWrong);
                    dialogUtils.hideProgressDialog();

                }

                @Override
                public void onVolleyNetworkError() {
                    showErrorDialog(R.string.serverError);
                    dialogUtils.hideProgressDialog();

                }
            });
        } else {
            dialogUtils.hideProgressDialog();
            showErrorDialog(R.string.noInternetConnection);
        }
    }

    public void checkPermission(final Boolean isTakePhoto) {
        // Both permissions are requested for camera and gallery alike. If either one is denied,
        // onPermissionsChecked returns without opening anything.
        Dexter.withActivity(this)
                .withPermissions(
                        Manifest.permission.CAMERA,
                        Manifest.permission.READ_EXTERNAL_STORAGE
                ).withListener(new MultiplePermissionsListener() {
            @Override
            public void onPermissionsChecked(MultiplePermissionsReport report) {
                if (!report.areAllPermissionsGranted())
                    return;
                // EasyImage starts the picker with type 0; the chosen file comes back through
                // onActivityResult.
                if (isTakePhoto)
                    EasyImage.openCamera(EditGroupActivity.this, 0);
                else
                    EasyImage.openGallery(EditGroupActivity.this, 0);
            }

            @Override
            public void onPermissionRationaleShouldBeShown(List<PermissionRequest> permissions, PermissionToken token) {
                // The request continues without showing the user any rationale.
                token.continuePermissionRequest();
                Log.e(TAG, "onPermissionsChecked: oke");
            }
        }).check();
    }

    private void closeKeyboard() {
    }

    /**
     * Decodes the file, re-encodes it as JPEG at quality 50, and returns it base64 encoded with a
     * data-URI prefix. If decoding fails, temp is null, the resulting exception is caught, and the
     * method returns the empty string.
     */
    public String prepareBase64Photo(File compressedImage) {
        ByteArrayOutputStream baos;
        String photo_base64 = "";
        try {

            getApplicationContext().getContentResolver();
            baos = new ByteArrayOutputStream();

            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;

            Bitmap temp = BitmapFactory.decodeStream(new FileInputStream(compressedImage), null, options);
            temp.compress(Bitmap.CompressFormat.JPEG, 50, baos);
            photo_base64 = Base64.encodeToString(baos.toByteArray(), Base64.NO_WRAP);
            photo_base64 = "data:image/png;base64," + photo_base64;

            Log.d(TAG, "onCreate: photo is : " + photo_base64);

        } catch (Exception e) {

            e.printStackTrace();
        }
        return photo_base64;
    }

    /**
     * Called once compression and encoding have finished, so base64Image is ready to upload.
     */
    public interface CallBackCompressImage {
        void onSuccess();
    }

    /**
     * Compression runs on the io scheduler and the result is delivered on the main thread, so the
     * callback may touch views. On error, only a dialog is shown and the callback is never
     * invoked, so nothing is uploaded.
     */
    public void compressImage(File file, CallBackCompressImage callback) {
        Compressor.getDefault(this)
                .compressToFileAsObservable(file)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<File>() {
                    @Override
                    public void call(File file) {
                        Log.w(TAG, "call: SCOMPRESS IMAGE");
                        // The compressed file must be assigned before encoding, because
                        // prepareBase64Photo reads this field's value.
                        compressedImage = file;
                        base64Image = prepareBase64Photo(compressedImage);
                        callback.onSuccess();
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        showErrorDialog(R.string.compressImageError);
                    }
                });
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // The server request is asynchronous, so the next line first shows SQLite data; the server
        // result replaces it later through the success callback.
        getGroupDetailsFromServer();
        setGroupDetailsDataToLabel();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.e(TAG, "onActivityResult: " + requestCode);
        Log.e(TAG, "onActivityResult: " + data);
        // Hands camera and gallery results to EasyImage, which reports either the picked file or
        // an error.
        EasyImage.handleActivityResult(requestCode, resultCode, data, this, new DefaultCallback() {
            @Override
            public void onImagePickerError(Exception e, EasyImage.ImageSource source, int type) {
                Log.e(TAG, "onImagePickerError: " + e);
            }

            @Override
            public void onImagePicked(File imageFile, EasyImage.ImageSource source, int type) {
                Log.e(TAG, "onImagePicked: image picked");
                BitmapFactory.decodeFile(String.valueOf(imageFile));
                // The upload starts only after compression has produced base64Image; the progress
                // dialog appears only at that point.
                compressImage(imageFile, new CallBackCompressImage() {
                    @Override
                    public void onSuccess() {
                        dialogUtils.showProgressDialog(EditGroupActivity.this);
                        chatVolleyRequest.addGroupPhoto(chatGroupId, base64Image, new ChatVolleyRequest.addGroupPhotoListener() {
                            @Override
                            public void onSuccess() {
                                Log.e(TAG, "onImagePicked: image picked22222222");
                                Toast.makeText(getApplicationContext(), R.string.photoUpdated, Toast.LENGTH_SHORT).show();
                                dialogUtils.hideProgressDialog();
                                // After a successful upload the group is fetched again, so the new
                                // avatar name reaches SQLite and the screen.
                                getGroupDetailsFromServer();
                            }

                            @Override
                            public void onError() {
                                Toast.makeText(getApplicationContext(), R.string.photoCouldntUpdated, Toast.LENGTH_SHORT).show();
                                dialogUtils.hideProgressDialog();
                            }

                            @Override
                            public void onVolleyNetworkError() {
                                Toast.makeText(getApplicationContext(), R.string.serverError, Toast.LENGTH_LONG).show();
                                dialogUtils.hideProgressDialog();
                            }
                        });
                        // This is set as soon as the upload request is sent, before its outcome is
                        // known.
                        isPhoto = true;
                    }
                });

                if (bottomSheetDialogFragment != null) {
                    bottomSheetDialogFragment.dismiss();
                }
            }
        });
    }

    public void viewGroupPhoto() {
        Log.e(TAG, "viewGroupPhoto: View" + group.getAvatar());
        // The viewer opens only when an avatar exists; otherwise the tap does nothing.
        if (group.getAvatar() != null && !group.getAvatar().equals("0")) {
            Intent intent = new Intent(this, ImageViewerActivity.class);
            intent.putExtra("imagePath", groupAvatarPath);
            intent.putExtra("isMessage", false);
            intent.putExtra("isMe", false);
            intent.putExtra("name", group.getName());
            intent.putExtra("date", "");
            // The activity is started from the application context rather than an activity
            // context, which requires FLAG_ACTIVITY_NEW_TASK.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            this.getApplicationContext().startActivity(intent);
        }
    }


    public void showErrorDialog(Integer messageId) {
        CustomDialogClass cdd = new CustomDialogClass(this);
        // The transparent window background leaves only the dialog's own layout visible.
        cdd.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        cdd.setText(getString(messageId));
        cdd.show();
    }
}
