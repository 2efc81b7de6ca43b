/*
 * Shows three privacy switches (typing indicator, read status, last seen) and a language entry,
 * and pushes each switch change to the server. getSettingConfiguration fills the switch states
 * from the session's stored user data. A click on a switch or its row calls updateSetting with a
 * setting key and 1 or 0. updateSetting sends the change through ChatVolleyRequest and refills the
 * switches from the session after any reply. The language entry opens LanguageSelectorActivity,
 * and onResume restarts this screen when the stored language differs from the one read in
 * onCreate.
 */
package com.calvivia.messenger.activity;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import com.calvivia.messenger.R;
import com.calvivia.messenger.helper.SessionManager;
import com.calvivia.messenger.request.ChatVolleyRequest;
import com.calvivia.messenger.util.DialogUtils;
import com.calvivia.messenger.util.NetworkUtil;
import com.calvivia.messenger.view.CustomDialogClass;

public class SettingActivity extends AppCompatActivity {
    private static final String TAG = "SettingActivity";

    CheckBox switchMessageTyping;
    CheckBox switchShowReadStatus;
    CheckBox switchShowLastSeen;

    SessionManager sessionManager;
    TextView LanguageTextView;
    ChatVolleyRequest volleyRequest;
    NetworkUtil networkUtil;
    /**
     * Holds the lower-cased language code captured in onCreate, which onResume compares against to
     * notice a change made on another screen.
     */
    String userLang = "en";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);

        init();

        // A CheckBox toggles itself before its click listener runs, so these listeners send 1 for
        // a box that is now checked and 0 for one now unchecked.
        switchMessageTyping.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean isChecked = switchMessageTyping.isChecked();
                Log.e(TAG, "onClick: "+ isChecked);
                if (isChecked) {
                 updateSetting("TYPING",1);
                } else {
                    updateSetting("TYPING",0);
                }
            }
        });
        switchShowReadStatus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean isChecked = switchShowReadStatus.isChecked();
                Log.e(TAG, "onClick: "+ isChecked);
                if (isChecked) {
                    updateSetting("SEEN",1);
                } else {
                    updateSetting("SEEN",0);
                }
            }
        });
        switchShowLastSeen.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean isChecked = switchShowLastSeen.isChecked();
                Log.e(TAG, "onClick: "+ isChecked);
                if (isChecked) {
                    updateSetting("LAST_ONLINE",1);
                } else {
                    updateSetting("LAST_ONLINE",0);
                }
            }
        });

        LanguageTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(SettingActivity.this, LanguageSelectorActivity.class);
                startActivity(intent);
            }
        });

        // Read after init because sessionManager is only created there.
        userLang = sessionManager.getLocalization().toLowerCase();

        getSettingConfiguration();
        setupToolbar();

    }

    public void onLanguageClicked(View v){
        Intent intent = new Intent(SettingActivity.this, LanguageSelectorActivity.class);
        startActivity(intent);
    }

    /**
     * Sends the opposite of the box's current state without touching the box. For example, an
     * unchecked box sends TYPING 1, and the box only changes when getSettingConfiguration runs
     * after the reply.
     */
    public void onTypingClicked(View v){
        boolean isChecked = switchMessageTyping.isChecked()?false:true;
        Log.e(TAG, "onClick: "+ isChecked);
        if (isChecked) {
            updateSetting("TYPING",1);
        } else {
            updateSetting("TYPING",0);
        }
    }
    /**
     * Uses the same inversion as onTypingClicked, for the "SEEN" key.
     */
    public void onSeenClicked(View v){
        boolean isChecked = switchShowReadStatus.isChecked()?false:true;
        Log.e(TAG, "onClick: "+ isChecked);
        if (isChecked) {
            updateSetting("SEEN",1);
        } else {
            updateSetting("SEEN",0);
        }
    }

    public void onLastOnlineClicked(View v){
        boolean isChecked = switchShowLastSeen.isChecked()?false:true;
        Log.e(TAG, "onClick: "+ isChecked);
        if (isChecked) {
            updateSetting("LAST_ONLINE",1);
        } else {
            updateSetting("LAST_ONLINE",0);
        }
    }

    public  void init(){
        switchMessageTyping= (CheckBox) findViewById(R.id.switchTyping);
        switchShowLastSeen= (CheckBox) findViewById(R.id.switchLastSeen);
        switchShowReadStatus= (CheckBox) findViewById(R.id.switchReadStatus);
        LanguageTextView = (TextView) findViewById(R.id.LanguageTextView);
        sessionManager = new SessionManager(getApplicationContext());
        volleyRequest = new ChatVolleyRequest(getApplicationContext());
        networkUtil = new NetworkUtil();
        // NetworkUtil is given the application context here, before updateSetting calls
        // isConnected on it.
        networkUtil.init(getApplicationContext());
        Resources res = getResources();
        Log.e(TAG, "init: resume  "+ res.getConfiguration().locale);
    }

    public  void setupToolbar(){
        //Initializing toolbar
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(getResources().getString(R.string.Setting));
        // setTextAlignment needs API 17 (JELLY_BEAN_MR1), so older devices keep the default title
        // alignment.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            toolbar.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        }


        // The icon read here is the up indicator enabled above. SRC_ATOP keeps its shape and
        // paints it white.
        final Drawable myIcon = toolbar.getNavigationIcon();
        myIcon.setColorFilter(ContextCompat.getColor(this, R.color.colorWhite), PorterDuff.Mode.SRC_ATOP);
        toolbar.setTitleTextColor(getResources().getColor(R.color.colorWhite));
        // The toolbar's up arrow acts like the back button.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();

            }
        });

    }

    public void getSettingConfiguration(){
        Log.e(TAG, "getSettingConfiguration: "+sessionManager.getMyData().toString() );
        Log.e(TAG, "getSettingConfiguration: "+sessionManager.getMyData().getSettingLastOnline() );
        // Each switch is checked only when its stored value is exactly 1, and any other value
        // leaves it unchecked.
        if(sessionManager.getMyData().getSettingLastOnline() == 1){
            switchShowLastSeen.setChecked(true);
        }else{
            switchShowLastSeen.setChecked(false);
        }

        if(sessionManager.getMyData().getSettingTyping() == 1){
            switchMessageTyping.setChecked(true);
        }else{
            switchMessageTyping.setChecked(false);
        }

        if(sessionManager.getMyData().getSettingSeen() == 1){
            switchShowReadStatus.setChecked(true);
        }else{
            switchShowReadStatus.setChecked(false);
        }
    }

    /**
     * Sends settingType with its value only when the network is connected. Otherwise it shows the
     * no-connection dialog, sends nothing and reloads nothing. A progress dialog is shown first
     * and hidden in each of the three callbacks. Each callback also reloads the switches from
     * session data, so after the reply the boxes show what the session holds, not what was tapped.
     */
    public void updateSetting(String settingType,Integer value){
        if(networkUtil.isConnected()){
            DialogUtils dialogUtils = new DialogUtils();
            DialogUtils.showProgressDialog(this);
            volleyRequest.updateChatSetting(settingType, value, new ChatVolleyRequest.VolleyCallBackUpdateChatSettingResponse() {

                @Override
                public void onSuccess(Boolean status, Integer code) {
                    dialogUtils.hideProgressDialog();
                    Toast.makeText(getApplicationContext(), R.string.settingUpdated, Toast.LENGTH_LONG).show();
                    getSettingConfiguration();
                }

                @Override
                public void onError(String message, Integer code) {
                    dialogUtils.hideProgressDialog();
                    showErrorDialog(R.string.somethingWentWrong);
                    getSettingConfiguration();
                }

                @Override
                public void onVolleyNetworkError() {
                    dialogUtils.hideProgressDialog();
                    showErrorDialog(R.string.serverError);
                    getSettingConfiguration();

                }
            });
        }else{
            showErrorDialog(R.string.noInternetConnection);
        }
    }

    /**
     * Maps true to 1 and false to 0, the values updateSetting sends. A null argument throws
     * NullPointerException on unboxing.
     */
    public Integer getIntValueFromBoolean(Boolean value){
       return (value) ? 1 : 0;
    }

    public void showErrorDialog(Integer msgId){
        CustomDialogClass cdd = new CustomDialogClass(this);
        // The dialog window's own background is made transparent, so only the dialog's layout is
        // drawn.
        cdd.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        cdd.setText(getString(msgId));
        cdd.show();
    }
    @Override
    protected void onResume() {
        super.onResume();
        Log.e(TAG, "onResume: ---  " + userLang +"  "+sessionManager.getLocalization().toLowerCase());
        // If the language read in onCreate, say "en", is now "fr" after LanguageSelectorActivity,
        // the screen finishes and starts a fresh copy of itself. On the first onResume after
        // onCreate both values match and nothing happens.
        if(!userLang.equals(sessionManager.getLocalization().toLowerCase())){
            Log.e(TAG, "onResume: restarting...");
            Intent refresh = new Intent(getBaseContext(), SettingActivity.class);
            finish();
            startActivity(refresh);
        }
    }
}
