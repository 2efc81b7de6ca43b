package com.calvivia.messenger;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.calvivia.messenger.activity.MainActivity;
import com.calvivia.messenger.activity.SplashScreenActivity;
import com.calvivia.messenger.activity.VerifyMsisdnActivity;
import com.calvivia.messenger.app.AppConfig;
import com.calvivia.messenger.helper.SocketManager;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /**
     * Runs once per class, before any test touches an app class, so the server's address is
     * already in the messenger.server system property; a second start() only returns the same
     * base.
     */
    @BeforeClass
    public static void server() throws Exception {
        StandInServer.start();
    }

    /** The screens of one test must not hear the next test's events, nor keep its socket. */
    @After
    public void closeScreens() {
        Screens.closeApp();
    }

    @Test
    public void launcherRoutesNewUserToNumberEntry() throws Exception {
        // Asks the package manager for every activity in the app's package that answers MAIN with
        // LAUNCHER, so the manifest must declare exactly one, and it must be the splash screen.
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(Screens.app().getPackageName());
        List<ResolveInfo> launchers = Screens.app().getPackageManager().queryIntentActivities(main, 0);
        assertEquals(1, launchers.size());
        assertEquals(SplashScreenActivity.class.getName(), launchers.get(0).activityInfo.name);

        SplashScreenActivity splash = Screens.launch(SplashScreenActivity.class, main);
        // With no signed-in user, the splash has already ended itself by the time launch returns.
        assertTrue(splash.isFinishing());
        VerifyMsisdnActivity verify = Screens.next(VerifyMsisdnActivity.class);
        assertTrue(verify.findViewById(R.id.msisdnView).isShown());
    }

    @Test
    public void signedInStartGoesToMainAndItsScheduledServiceReconnects() throws Exception {
        // Registers a number and a name before the launch, so the splash finds a signed-in user
        // and opens MainActivity instead of number entry.
        SignIn.register("994501120001", "Elvin");
        Screens.launch(SplashScreenActivity.class, null);
        Screens.next(MainActivity.class);

        // the connection drops; ConnectivityChangeService, scheduled by the start, brings it back
        SocketManager.getInstance().getSocket().disconnect();
        // Waits for the close before moving time on, so the connection checked afterwards cannot
        // be the old one that is still open.
        Screens.waitUntil("the socket closed", () -> !SocketManager.getInstance().getSocket().connected());
        // Moves the main looper's clock on by 30 seconds and runs every delayed task that falls
        // due in that span, such as a periodic run due within 30 seconds; the looper's clock does
        // not follow wall time by itself.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        // The socket is fetched again on each poll and may be null, so the null check keeps the
        // wait from throwing before a socket exists.
        Screens.waitUntil("the socket connected again", () -> SocketManager.getInstance().getSocket() != null
                && SocketManager.getInstance().getSocket().connected());
    }

    @Test
    public void termsPageLoadsFromServerAndTermsRowTogglesAgreement() throws Exception {
        SignIn.grantPermissions();
        SplashScreenActivity splash = Screens.launch(SplashScreenActivity.class, null);
        // Robolectric's WebView only records the URL it is given, so the plain HTTP request below
        // checks that the server really serves that page, with status 200 and an HTML content
        // type.
        splash.findViewById(R.id.textView).performClick();
        assertEquals(AppConfig.URL_TERMS_AND_CONDITION, shadowOf((WebView) splash.findViewById(R.id.webView)).getLastLoadedUrl());
        HttpURLConnection terms = (HttpURLConnection) new URL(AppConfig.URL_TERMS_AND_CONDITION).openConnection();
        assertEquals(200, terms.getResponseCode());
        assertTrue(terms.getContentType().startsWith("text/html"));

        VerifyMsisdnActivity verify = Screens.next(VerifyMsisdnActivity.class);
        Screens.runPermissionRequests();
        View form = verify.findViewById(R.id.msisdnAndCountryHolder);
        View page = verify.findViewById(R.id.termsAndConditionsViewHolder);
        View tick = verify.findViewById(R.id.checkAgree);
        // The first tap on the terms row hides the number form and shows the terms page in its
        // place.
        verify.findViewById(R.id.termsAndconditionsBtnHolder).performClick();
        assertEquals(View.GONE, form.getVisibility());
        assertEquals(View.VISIBLE, page.getVisibility());
        // Agree swaps back to the form and shows the tick.
        verify.findViewById(R.id.agreeBtn).performClick();
        assertEquals(View.VISIBLE, form.getVisibility());
        assertEquals(View.GONE, page.getVisibility());
        assertEquals(View.VISIBLE, tick.getVisibility());

        // a second tap on the row takes the agreement back
        verify.findViewById(R.id.termsAndconditionsBtnHolder).performClick();
        assertEquals(View.GONE, tick.getVisibility());
        assertEquals(View.VISIBLE, form.getVisibility());
        ((EditText) verify.findViewById(R.id.msisdnView)).setText("+994501120002");
        verify.findViewById(R.id.button).performClick();
        // getLatestDialog gives the last dialog shown; its message view must hold the terms error
        // text.
        Dialog error = ShadowDialog.getLatestDialog();
        assertEquals(verify.getString(R.string.youHaveToAcceptTermsAndConditions),
                ((TextView) error.findViewById(R.id.dialogMessageTxt)).getText().toString());
    }
}
