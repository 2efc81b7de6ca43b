/*
 * Entry screen. It forces English resources and chooses the next screen from the stored login
 * state: MainActivity when logged in, VerifyMsisdnActivity otherwise. Both branches call finish(),
 * but onCreate() carries on afterwards, so Crashlytics, the terms WebView and the connectivity
 * scheduling are still set up. The remaining public methods take a View and load the terms URL or
 * open verification.
 */
package com.calvivia.messenger.activity;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.calvivia.messenger.R;
import com.calvivia.messenger.app.AppConfig;
import com.calvivia.messenger.helper.SessionManager;
import com.calvivia.messenger.service.ConnectivityChangeService;

import io.fabric.sdk.android.Fabric;

import java.util.Locale;

public class SplashScreenActivity extends AppCompatActivity {

    private static final String TAG = "SplashScreenActivity";

    private SessionManager sessionManager;

    private WebView browser;
    private ImageView logo;
    private TextView termsAndCondition;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The locale is applied before setContentView so the layout inflates with the English
        // resources.
        setDefaultLocale("en");
        setContentView(R.layout.activity_splash_screen);

        sessionManager = new SessionManager(getApplicationContext());
        // finish() only marks the activity to close, so the statements below still run.
        checkLogin();


        Fabric.with(this, new Crashlytics());

        browser= (WebView) findViewById(R.id.webView);
        logo = (ImageView) findViewById(R.id.imageView);
        termsAndCondition=(TextView) findViewById(R.id.textView);
        // Shows the terms text from a string resource in the WebView until openWebView() loads the
        // remote page.
        browser.loadData(getApplicationContext().getString(R.string.termsAndConditionsComesHere), "", "");

        // Cancel is called before schedule on every launch.
        ConnectivityChangeService.cancelConnectivityChange(getApplicationContext());
        ConnectivityChangeService.scheduleConnectivityChange(getApplicationContext());
    }

    /**
     * Sets both the JVM default locale and the resource configuration of the base context. On API
     * 17 and later the layout direction is taken from an English locale.
     */
    public void setDefaultLocale(String lang){

        Locale myLocale = new Locale(lang);
        Locale.setDefault(myLocale);
        Configuration appConfig = new Configuration();
        appConfig.locale = myLocale;
        appConfig.setLocale(myLocale);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            appConfig.setLayoutDirection(new Locale("en"));
        }
        getBaseContext().getResources().updateConfiguration(appConfig, getBaseContext().getResources().getDisplayMetrics());
    }

    public void checkLogin(){
        if(sessionManager.isLoggedIn()){
            Intent intent = new Intent(getApplicationContext(), MainActivity.class);
            startActivity(intent);
            finish();
        }
        else {
            Intent intent = new Intent(getApplicationContext(), VerifyMsisdnActivity.class);
            startActivity(intent);
            finish();

        }
    }
    /**
     * Its View parameter fits the android:onClick signature. It replaces the WebView's content
     * with the terms URL.
     */
    public void openWebView(View view){
        browser.loadUrl(AppConfig.URL_TERMS_AND_CONDITION);
    }
    public void hideOtherElements(){
        termsAndCondition.setVisibility(View.GONE);
    }
    /**
     * Opens verification without finishing, so this screen stays on the back stack.
     */
    public void agreeButtonPressed(View view){
        Intent intent= new Intent(getApplicationContext(), VerifyMsisdnActivity.class);
        startActivity(intent);
    }
}
