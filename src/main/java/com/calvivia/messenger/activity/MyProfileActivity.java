/*
 * Shows the signed-in user's profile: their name, their number with a "+" prefix, an avatar
 * fetched from a URL built from number, uuid and file name, and a label for the chosen language.
 * The row handlers open other screens, and onResume either redraws the views or, if the stored
 * language changed meanwhile, finishes and restarts this screen. Logout asks for confirmation,
 * then sends a server request. Only on success does it clear the session cache, the local table,
 * the notification and launcher badge, close the shared socket and send the user to the splash
 * screen.
 */
package com.calvivia.messenger.activity;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.bumptech.glide.Glide;
import com.calvivia.messenger.R;
import com.calvivia.messenger.app.AppConfig;
import com.calvivia.messenger.app.AppController;
import com.calvivia.messenger.helper.SQLiteHandler;
import com.calvivia.messenger.helper.SessionManager;
import com.calvivia.messenger.helper.SocketManager;
import com.calvivia.messenger.model.User;
import com.calvivia.messenger.request.ChatVolleyRequest;
import com.calvivia.messenger.view.CircleTransform;
import com.calvivia.messenger.view.CustomDialogClass;
import com.calvivia.messenger.view.CustomDialogTwoButtonClass;

import de.hdodenhof.circleimageview.CircleImageView;

import io.socket.client.Socket;

import me.leolin.shortcutbadger.ShortcutBadger;

public class MyProfileActivity extends AppCompatActivity {

    private static final String TAG = "MyProfileActivity";

    @BindView(R.id.toolbar)
    Toolbar toolbar;

    @BindView(R.id.profile_image_avatar)
    CircleImageView profileImageAvatar;

    @BindView(R.id.userNameLabel)
    TextView userNameLabel;

    @BindView(R.id.msisdnLabel)
    TextView msisdnLabel;

    @BindView(R.id.photoAndNameHolder)
    ConstraintLayout photoAndNameHolder;

    @BindView(R.id.chatSettingsTxt)
    TextView chatSettingsTxt;

    @BindView(R.id.chatSettingsHolder)
    RelativeLayout chatSettingsHolder;

    @BindView(R.id.languagetxt)
    TextView languagetxt;

    @BindView(R.id.currentLanguage)
    TextView currentLanguage;

    @BindView(R.id.idNext)
    ImageView idNext;

    @BindView(R.id.languageHolder)
    RelativeLayout languageHolder;

    @BindView(R.id.logoutTxt)
    TextView logoutTxt;

    @BindView(R.id.logoutHolder)
    RelativeLayout logoutHolder;

    @BindView(R.id.constraintLayout)
    ConstraintLayout constraintLayout;

    /**
     * True when the last setDataToView found a non-empty avatar name and started loading it.
     */
    boolean isPhoto;
    SessionManager sessionManager;
    SQLiteHandler db;
    /**
     * Taken in the constructor from the shared SocketManager; logoutUser disconnects it.
     */
    Socket socket;
    User currentUser;
    String uuid;
    /**
     * Language code captured by setDataToView; onResume compares it with the stored code to notice
     * a change made on the language screen.
     */
    String userLang;


    /**
     * Runs before onCreate, so the shared socket is connected and the socket field is set as soon
     * as the object exists.
     */
    public MyProfileActivity() {
        SocketManager.getInstance().connectSocket();
        socket = SocketManager.getInstance().getSocket();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_profile);
        // Must follow setContentView so the layout's views exist; fills the @BindView fields
        // through MyProfileActivity_ViewBinding.
        ButterKnife.bind(this);
        sessionManager = new SessionManager(getApplicationContext());
        db = new SQLiteHandler(getApplicationContext());

        setupToolbar();

        setDataToView();
    }


    public void setupToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        // setTextAlignment exists only from API 17, hence the guard.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
            toolbar.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);

        Drawable drawable = toolbar.getNavigationIcon();
        drawable.setColorFilter(ContextCompat.getColor(this, R.color.colorWhite), PorterDuff.Mode.SRC_ATOP);


        toolbar.setTitleTextColor(getResources().getColor(R.color.colorWhite));
        // The up arrow behaves like Back and closes this screen.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
    }

    public void setDataToView() {
        sessionManager = new SessionManager(getApplicationContext());
        db = new SQLiteHandler(getApplicationContext());
        userNameLabel.setText(sessionManager.getMyData().getDefinedName());
        // With a stored msisdn of 12345 the label reads "+12345".
        msisdnLabel.setText("+" + sessionManager.getMyData().getMsisdn());

        Log.e(TAG, "setDataToView: s" + sessionManager.getMyData().getAvatar() + "s");
        // An empty avatar name shows the placeholder drawable. getAvatar must not return null
        // here, or isEmpty throws.
        if (sessionManager.getMyData().getAvatar().isEmpty()) {
            isPhoto = false;
            profileImageAvatar.setImageDrawable(getResources().getDrawable(R.drawable.ic_user_photo));
        } else {
            // For example, msisdn 123, uuid abc and avatar p.jpg give URL_PHOTO_PATH_BASE +
            // "123/abc/p.jpg".
            String path = AppConfig.URL_PHOTO_PATH_BASE + sessionManager.getMyData().getMsisdn() + "/" + sessionManager.getUuid() + "/" + sessionManager.getMyData().getAvatar();
            Log.e(TAG, "setDataToView: " + sessionManager.getMyData().getAvatar());
            // Glide loads asynchronously, tied to this activity's lifecycle; CircleTransform crops
            // the picture to a circle.
            Glide.with(this)
                    .load(path)
                    .transform(new CircleTransform(getApplicationContext()))
                    .into(profileImageAvatar);
            isPhoto = true;
        }

        userLang = sessionManager.getLocalization();

        // Only az, ru and en have their own labels; any other code is shown as English.
        switch (sessionManager.getLocalization()) {
            case "az":
                currentLanguage.setText(getString(R.string.Azerbaijani));
                break;
            case "ru":
                currentLanguage.setText(getString(R.string.Russian));
                break;
            case "en":
                currentLanguage.setText(getString(R.string.English));
                break;
            default:
                currentLanguage.setText(getString(R.string.English));
                break;
        }
    }

    /**
     * The transparent window background lets the dialog's own layout shape show instead of the
     * default window frame.
     */
    public void showErrorDialog(Integer resId) {
        CustomDialogClass cdd = new CustomDialogClass(this);
        cdd.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        cdd.setText(getString(resId));
        cdd.show();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }




    /**
     * Each row handler takes the clicked View so it can serve as a click callback. When the opened
     * screen returns, onResume refreshes this one.
     */
    public void onProfileClicked(View view) {
        Intent intent = new Intent(this, ChangeProfileActivity.class);
        startActivity(intent);
    }

    public void onChatSettingsClicked(View view) {
        Intent intent = new Intent(this, SettingActivity.class);
        startActivity(intent);
    }

    public void onLanguageClicked(View view) {
        Intent intent = new Intent(this, LanguageSelectorActivity.class);
        startActivity(intent);
    }

    public void onLogoutClicked(View view) {
        askForLogout();
    }

    /**
     * The buttons are looked up after show() because the dialog's content view is created when it
     * is first shown. cdd is captured by the listeners, which hide it before acting.
     */
    public void askForLogout() {
        CustomDialogTwoButtonClass cdd = new CustomDialogTwoButtonClass(this);
        cdd.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        cdd.setText(getResources().getString(R.string.doYouWantToLogout));
        cdd.show();
        TextView tv = (TextView) cdd.findViewById(R.id.yes_button);
        tv.setText(R.string.yes);
        tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                cdd.hide();
                logoutUser();
            }
        });

        tv = (TextView) cdd.findViewById(R.id.no_button);
        tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                cdd.hide();
            }
        });
        tv.setText(R.string.no);
    }

    /**
     * Nothing happens on a server error code or a network error, so local data and the socket stay
     * untouched unless the server confirms the logout.
     */
    private void logoutUser() {
        new ChatVolleyRequest(getApplicationContext()).logout(new ChatVolleyRequest.LogoutListener() {
            @Override
            public void onError(int errorCode) {
            }

            @Override
            public void onVolleyNetworkError() {
            }

            @Override
            public void onSuccess() {
                // Local data is cleared before the socket is disconnected and its manager
                // destroyed. The splash screen then starts and this screen finishes.
                clearEverything();
                socket.disconnect();
                SocketManager.getInstance().destroy();
                Intent intent = new Intent(MyProfileActivity.this, SplashScreenActivity.class);
                startActivity(intent);
                finish();
            }
        });
    }

    /**
     * Wipes the session cache, the table behind SQLiteHandler and the visible notification state.
     */
    private void clearEverything() {
        sessionManager.clearCache();
        db.truncateTable();

        clearAllNotification();
    }

    public void clearAllNotification() {
        NotificationManager nMgr = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
        // Cancels only the notification with AppConfig.NOTIFICATION_ID, then clears the launcher
        // icon's badge count.
        nMgr.cancel(AppConfig.NOTIFICATION_ID);
        ShortcutBadger.removeCount(AppController.getInstance().getApplicationContext());
    }


    @Override
    protected void onResume() {
        super.onResume();
        // The stored code is lowercased before comparing. On a difference the screen restarts so
        // its strings reload in the new language; otherwise setDataToView redraws name, number and
        // avatar, which may have changed on the profile screen.
        if (userLang != null && !userLang.equals(sessionManager.getLocalization().toLowerCase())) {
            Log.e(TAG, "onResume: restarting...");
            Intent intent = new Intent(getBaseContext(), MyProfileActivity.class);
            finish();
            startActivity(intent);
        } else {
            setDataToView();
        }
    }
}
