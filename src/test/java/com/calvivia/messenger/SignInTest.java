/*
 * Drives the app's sign-in and sign-up flow end to end under Robolectric, against a StandInServer
 * started once for the class. Tests reach screens through SignIn and the private helpers below,
 * which launch the splash screen, answer permission requests, and move on through Screens.next.
 * They also feed the app what the outside world would send: gallery results, a SIM number, an SMS
 * broadcast and a refreshed push token. They then check the app's views and session, and what the
 * server now holds. Screens.closeApp runs after each test, because the screens and socket would
 * otherwise carry over into the next test.
 */
package com.calvivia.messenger;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.Telephony;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.calvivia.messenger.activity.MainActivity;
import com.calvivia.messenger.activity.MyProfileActivity;
import com.calvivia.messenger.activity.SplashScreenActivity;
import com.calvivia.messenger.activity.UserRegisterActivity;
import com.calvivia.messenger.activity.VerifyMsisdnActivity;
import com.calvivia.messenger.activity.VerifySmsCodeActivity;
import com.calvivia.messenger.app.AppConfig;
import com.calvivia.messenger.helper.SQLiteHandler;
import com.calvivia.messenger.helper.SessionManager;
import com.calvivia.messenger.helper.SocketManager;
import com.calvivia.messenger.service.FirebaseIDService;
import com.google.firebase.iid.FirebaseInstanceId;

import org.json.JSONObject;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.URL;
import java.time.Duration;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import static com.calvivia.messenger.Screens.controllerOf;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {

    /**
     * Static and run once, so every test shares one server; each test therefore uses its own
     * msisdn to keep the server's records apart.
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
    public void newNumberSignsInAndRegisters() throws Exception {
        String msisdn = "994501112233";
        UserRegisterActivity register = codeAccepted(msisdn, UserRegisterActivity.class);

        // the photo, picked once from the gallery through the bottom sheet
        register.findViewById(R.id.profile_image).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The sheet's dialog only exists after the main looper has run the fragment transaction,
        // which is why the looper was idled just before.
        register.bottomSheetDialogFragment.getDialog().findViewById(R.id.choosePhotoBtn).performClick();
        ShadowActivity.IntentForResult gallery = shadowOf(register).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, gallery.intent.getAction());
        File photo = jpeg(new File(register.getExternalCacheDir(), "gallery.jpg"), 48, 32);
        // Answers the gallery intent with a real JPEG file so the app has actual pixels to
        // compress; receiveResult pairs the result with the pending request by its intent.
        shadowOf(register).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        // Compression finishes off the calling step, so the test polls until photoBase64 fills
        // instead of reading it at once.
        Screens.waitUntil("the compressed photo", () -> !register.photoBase64.isEmpty());
        assertFalse(register.bottomSheetDialogFragment.isAdded());
        // A second tap must open no fragment at all, so the photo can be picked only once.
        register.findViewById(R.id.profile_image).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(register.getSupportFragmentManager().getFragments().isEmpty());

        ((EditText) register.findViewById(R.id.txt_audio_name)).setText(" Aysel ");
        Screens.clickText(register, register.getString(R.string.screen_save));
        MainActivity main = Screens.next(MainActivity.class);
        Screens.runPermissionRequests();
        SessionManager session = new SessionManager(main);
        assertTrue(session.isLoggedIn());

        JSONObject held = StandInServer.post("users/myData", session.getUuid(), Peer.form("msisdn", msisdn))
                .getJSONObject("payload");
        assertEquals("Aysel", held.getString("NAME"));
        // The avatar URL is built from the msisdn, the session uuid and the AVATAR value the
        // server returned, so it only resolves if all three agree.
        BufferedImage avatar = ImageIO.read(new URL(StandInServer.url("chat/getAvatar/" + msisdn + "/"
                + session.getUuid() + "/" + held.getString("AVATAR"))));
        // The 48×32 image from jpeg must come back with the same size, so the server keeps the
        // photo's dimensions.
        assertEquals(48, avatar.getWidth());
        assertEquals(32, avatar.getHeight());

        main.findViewById(R.id.left_profile_photo).performClick();
        MyProfileActivity profile = Screens.next(MyProfileActivity.class);
        assertEquals("Aysel", ((TextView) profile.findViewById(R.id.userNameLabel)).getText().toString());
    }

    @Test
    public void numberWithCountryFromDialogGetsCodeScreenWithCountdown() throws Exception {
        VerifyMsisdnActivity verify = numberScreen();
        verify.findViewById(R.id.countryNameHolder).performClick();
        Dialog countries = ShadowDialog.getLatestDialog();
        // Picking a country must close the dialog and prefill the number field with only "+994",
        // so the national digits are appended after it.
        tapCountry((ListView) countries.findViewById(R.id.countryListView), "Azerbaijan");
        assertFalse(countries.isShowing());
        assertEquals("Azerbaijan", ((TextView) verify.findViewById(R.id.countryName)).getText().toString());
        EditText number = verify.findViewById(R.id.msisdnView);
        assertEquals("+994", number.getText().toString());
        number.append("501110002");
        agree(verify);
        verify.findViewById(R.id.button).performClick();

        VerifySmsCodeActivity codeScreen = Screens.next(VerifySmsCodeActivity.class);
        // users/msisdnVerify: the server's SMS gateway sent the number its code
        assertTrue(StandInServer.smsText("994501110002").matches(".*\\d{4}.*"));
        TextView countdown = codeScreen.findViewById(R.id.verificationTextWithNumber);
        // The countdown text is only drawn once the main looper has run its first tick.
        shadowOf(Looper.getMainLooper()).idle();
        int left = secondsLeft(countdown.getText().toString());
        assertEquals(codeScreen.getString(R.string.verificationText, "994501110002", String.valueOf(left)), countdown.getText().toString());
        // left must lie in (50, WAITING_TIME_IN_SECOND], so some seconds may already have passed
        // but the count has started from the configured wait.
        assertTrue(left > 50 && left <= AppConfig.WAITING_TIME_IN_SECOND);
        // One second of looper time must take exactly one off the displayed count, e.g. 59 becomes
        // 58.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(left - 1, secondsLeft(countdown.getText().toString()));
    }

    @Test
    public void numberIsRefusedWithoutAgreementWhenEmptyAndWhenStartingWithZero() throws Exception {
        VerifyMsisdnActivity verify = numberScreen();
        EditText number = verify.findViewById(R.id.msisdnView);
        number.setText("+994501110003");
        verify.findViewById(R.id.button).performClick();
        // A valid number is refused while the terms are not agreed, so the terms check comes
        // before the number check.
        assertEquals(verify.getString(R.string.youHaveToAcceptTermsAndConditions), shownError());

        agree(verify);
        number.setText("");
        verify.findViewById(R.id.button).performClick();
        assertEquals(verify.getString(R.string.msisdnWrong), shownError());
        // A number without "+" and starting with 0 gets the same msisdnWrong error as an empty
        // field.
        number.setText("0501110003");
        verify.findViewById(R.id.button).performClick();
        assertEquals(verify.getString(R.string.msisdnWrong), shownError());

        shadowOf(Looper.getMainLooper()).idle();
        // None of the three refusals may have started another screen.
        assertNull(shadowOf(Screens.app()).getNextStartedActivity());
    }

    @Test
    public void numberIsPrefilledFromSim() throws Exception {
        // Permissions are granted before launch so the number screen is allowed to read the SIM's
        // line number.
        SignIn.grantPermissions();
        TelephonyManager sim = (TelephonyManager) Screens.app().getSystemService(TelephonyManager.class);
        shadowOf(sim).setLine1Number("+994501110004");
        shadowOf(sim).setNetworkCountryIso("az");
        Screens.launch(SplashScreenActivity.class, null);
        VerifyMsisdnActivity verify = Screens.next(VerifyMsisdnActivity.class);
        Screens.runPermissionRequests();
        assertEquals("+994501110004", ((EditText) verify.findViewById(R.id.msisdnView)).getText().toString());
        // The country code is taken without the "+", e.g. "+994501110004" gives "994".
        assertEquals("994", verify.countryCode);
    }

    @Test
    public void wrongSmsCodeShowsErrorAndStays() throws Exception {
        SignIn.grantPermissions();
        VerifySmsCodeActivity codeScreen = SignIn.requestCode("994501110005");
        // Picks a code that always differs from the real one: 2222 if the real code is 1111,
        // otherwise 1111.
        String wrong = SignIn.smsCode("994501110005").equals("1111") ? "2222" : "1111";
        ((EditText) codeScreen.findViewById(R.id.codeText)).setText(wrong);
        codeScreen.findViewById(R.id.nextButton).performClick();
        Screens.waitUntil("the error", () -> codeScreen.getString(R.string.smsCodeIsNotTrue).equals(shownError()));
        assertFalse(codeScreen.isFinishing());
        assertNull(shadowOf(Screens.app()).getNextStartedActivity());
    }

    @Test
    public void incomingSmsFillsCodeAndVerifiesByItself() throws Exception {
        String msisdn = "994501110006";
        SignIn.grantPermissions();
        VerifySmsCodeActivity codeScreen = SignIn.requestCode(msisdn);
        // The broadcast carries the server's SMS text exactly as sent, from the first configured
        // originator, so the app's own receiver must read the code and submit it.
        deliverToManifestReceivers(smsReceived(AppConfig.ORIGINATORS.get(0), StandInServer.smsText(msisdn)));
        // Reaching the register screen without a tap on next shows that the code was verified by
        // itself.
        Screens.next(UserRegisterActivity.class);
        assertEquals(SignIn.smsCode(msisdn), ((EditText) codeScreen.findViewById(R.id.codeText)).getText().toString());
    }

    @Test
    public void codeScreenOfflineShowsOnlyTheErrorAndOnceLeftNeverReturnsToNumberEntry() throws Exception {
        SignIn.grantPermissions();
        VerifySmsCodeActivity codeScreen = SignIn.requestCode("994501110016");
        ((EditText) codeScreen.findViewById(R.id.codeText)).setText(SignIn.smsCode("994501110016"));
        ConnectivityManager network = (ConnectivityManager) Screens.app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the app see no connection when next is pressed.
        shadowOf(network).setActiveNetworkInfo(null);
        codeScreen.findViewById(R.id.nextButton).performClick();
        assertEquals(codeScreen.getString(R.string.noInternetConnection), shownError());
        // A progress dialog still showing next to the error would hide the error, so none may
        // remain showing.
        for (Dialog shown : ShadowDialog.getShownDialogs()) {
            assertFalse(shown instanceof ProgressDialog && shown.isShowing());
        }

        // back before the countdown ends: the number screen must not open by itself later
        codeScreen.onBackPressed();
        // The screen is fully destroyed before the countdown would run out; idling past
        // WAITING_TIME_IN_SECOND + 1 then proves that no timer left behind starts a screen.
        controllerOf(codeScreen).pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(AppConfig.WAITING_TIME_IN_SECOND + 1));
        assertNull(shadowOf(Screens.app()).getNextStartedActivity());
    }

    @Test
    public void registerScreenRecreatedWhileThePickerIsOpenTakesThePhoto() throws Exception {
        UserRegisterActivity register = codeAccepted("994501110017", UserRegisterActivity.class);
        register.findViewById(R.id.profile_image).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        register.bottomSheetDialogFragment.getDialog().findViewById(R.id.choosePhotoBtn).performClick();
        ShadowActivity.IntentForResult gallery = shadowOf(register).getNextStartedActivityForResult();
        // the screen is rotated while the gallery is open
        UserRegisterActivity recreated = (UserRegisterActivity) controllerOf(register).recreate().get();
        File photo = jpeg(new File(recreated.getExternalCacheDir(), "gallery.jpg"), 48, 32);
        // The result goes straight to the recreated instance with the request code the first
        // instance used, since the activity that made the request no longer exists.
        shadowOf(recreated).callOnActivityResult(gallery.requestCode, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        Screens.waitUntil("the compressed photo", () -> !recreated.photoBase64.isEmpty());
    }

    @Test
    public void registeredNumberSigningInAgainGoesToMain() throws Exception {
        String msisdn = "994501110007";
        // Registering the number first through Peer makes the later code sign-in take the
        // registered-user path to MainActivity.
        Peer.signIn(msisdn, "Kamran");
        MainActivity main = codeAccepted(msisdn, MainActivity.class);
        assertEquals("Kamran", new SessionManager(main).getMyData().getDefinedName());
        assertTrue(new SessionManager(main).isLoggedIn());
    }

    @Test
    public void emptyNameIsRefused() throws Exception {
        String msisdn = "994501110008";
        UserRegisterActivity register = codeAccepted(msisdn, UserRegisterActivity.class);
        ((EditText) register.findViewById(R.id.txt_audio_name)).setText("   ");
        Screens.clickText(register, register.getString(R.string.screen_save));
        assertEquals(register.getString(R.string.youHaveToWriteUsername), shownError());
        assertNull(shadowOf(Screens.app()).getNextStartedActivity());
        // Without a uuid, the server's myData for this number must answer with error code 991.
        assertEquals(991, StandInServer.post("users/myData", null, Peer.form("msisdn", msisdn))
                .getJSONObject("error").getInt("code"));
    }

    @Test
    public void pushTokenIsSentAndSentAgainWhenRefreshed() throws Exception {
        String msisdn = "994501110009";
        SignIn.register(msisdn, "Leyla");
        // Waits for MainActivity's log of a successful users/setFirebaseID, since the token upload
        // runs after the screen opens.
        Screens.waitUntil("users/setFirebaseID", () -> logged("MainActivity", "firebase sent successfully"));
        Peer peer = Peer.signIn("994501110010", "Orkhan");
        String token = FirebaseInstanceId.getInstance().getToken();
        peer.post("chat/createGroup", "g_name", "Family", "u_MSISDN", msisdn);
        // Creating a group with this number as member must push exactly once to the token the app
        // uploaded.
        assertEquals(1, StandInServer.pushes(token).length());

        // Firebase hands this install a new token
        Screens.app().getSharedPreferences("instance_id", 0).edit().clear().commit();
        String refreshed = FirebaseInstanceId.getInstance().getToken();
        assertNotEquals(token, refreshed);
        // The service is built by Robolectric and its callback called directly, as if a refresh
        // had been delivered.
        Robolectric.setupService(FirebaseIDService.class).onTokenRefresh();
        Screens.waitUntil("users/setFirebaseID again", () -> logged("FirebaseIDService", "firebase id sent"));
        peer.post("chat/createGroup", "g_name", "Friends", "u_MSISDN", msisdn);
        // The next group must reach the refreshed token once, so the server replaced the stored
        // token.
        assertEquals(1, StandInServer.pushes(refreshed).length());
    }

    @Test
    public void logoutFromProfileClearsEverythingAndAnotherNumberSignsIn() throws Exception {
        String msisdn = "994501110011";
        MainActivity main = SignIn.register(msisdn, "Nigar");
        SessionManager session = new SessionManager(main);
        String uuid = session.getUuid();
        // Peer signs in a second number and opens its own socket so it can send a direct message
        // to this user.
        Peer peer = Peer.signIn("994501110012", "Rauf").connect();
        peer.sendText(msisdn, "direct", "Salam");
        SQLiteHandler db = new SQLiteHandler(main);
        // Waits until the message is stored locally, so the later empty check proves that logout
        // deleted it.
        Screens.waitUntil("the message in the local database", () -> !db.getMessagesWithUser(peer.msisdn).isEmpty());
        peer.disconnect();

        main.findViewById(R.id.left_profile_photo).performClick();
        MyProfileActivity profile = Screens.next(MyProfileActivity.class);
        profile.findViewById(R.id.logoutHolder).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.yes_button).performClick();
        // Logout leads back through the splash screen to the number screen, in that order.
        Screens.next(SplashScreenActivity.class);
        Screens.next(VerifyMsisdnActivity.class);
        assertFalse(session.isLoggedIn());
        assertNull(session.getMyData());
        assertTrue(db.getMessagesWithUser(peer.msisdn).isEmpty());
        // Logout must also drop the shared socket held by SocketManager.
        assertNull(SocketManager.getInstance().getSocket());
        // The server must refuse the old uuid with 992, so logout also ended the session on the
        // server.
        assertEquals(992, StandInServer.post("users/myData", uuid, Peer.form("msisdn", msisdn))
                .getJSONObject("error").getInt("code"));

        // Another number must register afterwards in the same app, so nothing left from the first
        // session blocks it.
        MainActivity second = SignIn.register("994501110013", "Samir");
        assertEquals("994501110013", new SessionManager(second).getMyData().getMsisdn());
    }

    @Test
    public void mainLogsOutByItselfWhenTheNumberSignsInOnAnotherDevice() throws Exception {
        String msisdn = "994501110014";
        MainActivity main = SignIn.register(msisdn, "Ulvi");
        // Signing the same number in from Peer makes the server end this device's session, and the
        // app must notice by itself.
        Peer.signIn(msisdn, "Ulvi");
        Screens.next(SplashScreenActivity.class);
        assertTrue(main.isFinishing());
        assertFalse(new SessionManager(main).isLoggedIn());
    }

    @Test
    public void mainLogsOutByItselfWhenTheServerAnswers992() throws Exception {
        String msisdn = "994501110015";
        MainActivity main = SignIn.register(msisdn, "Aytan");
        // the server no longer takes this uuid, without telling the app
        StandInServer.post("users/logout", new SessionManager(main).getUuid(), Peer.form("msisdn", msisdn));
        // the user comes back to the app: the chat list is asked for again
        ActivityController<? extends Activity> controller = controllerOf(main);
        // Pausing and resuming main makes it ask the server again, and the 992 answer must send it
        // back to the splash screen.
        controller.pause().resume();
        Screens.next(SplashScreenActivity.class);
        assertTrue(main.isFinishing());
        assertFalse(new SessionManager(main).isLoggedIn());
    }

    /** The start up to the number screen, with the permission requests answered. */
    private static VerifyMsisdnActivity numberScreen() {
        // Granted before launch, so the splash screen's permission requests are answered by
        // runPermissionRequests without a prompt.
        SignIn.grantPermissions();
        Screens.launch(SplashScreenActivity.class, null);
        VerifyMsisdnActivity verify = Screens.next(VerifyMsisdnActivity.class);
        Screens.runPermissionRequests();
        return verify;
    }

    private static void agree(VerifyMsisdnActivity verify) {
        // The terms holder opens the terms first; agreeBtn can only be clicked after that.
        verify.findViewById(R.id.termsAndconditionsBtnHolder).performClick();
        verify.findViewById(R.id.agreeBtn).performClick();
    }

    /** Signs the number in with the code its SMS brought; ends on the screen the app opens next. */
    private static <T extends Activity> T codeAccepted(String msisdn, Class<T> next) throws Exception {
        // Must come before requestCode, whose launch asks for the permissions.
        SignIn.grantPermissions();
        VerifySmsCodeActivity codeScreen = SignIn.requestCode(msisdn);
        EditText code = codeScreen.findViewById(R.id.codeText);
        // typed after a tap into the field, which takes the focus (Robolectric keeps the activity's focus apart)
        code.requestFocus();
        // Robolectric tracks the activity's focus apart from the view's, so both are set.
        shadowOf(codeScreen).setCurrentFocus(code);
        code.setText(SignIn.smsCode(msisdn));
        codeScreen.findViewById(R.id.nextButton).performClick();
        // Only the registered-user path needs the extra waits: the session's myData must be
        // stored, then one second of looper time lets the screen leave.
        if (next == MainActivity.class) {
            // a registered number: users/myData, then the screen waits one second before leaving
            Screens.waitUntil("users/myData", () -> new SessionManager(Screens.app()).getMyData() != null);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
        return Screens.next(next);
    }

    private static int secondsLeft(String countdown) {
        // Takes the last digit run that has only non-digits after it, e.g. "sent to 994501110002,
        // 58 s" gives 58 and not the number.
        Matcher seconds = Pattern.compile("(\\d+)\\D*$").matcher(countdown);
        assertTrue(countdown, seconds.find());
        return Integer.parseInt(seconds.group(1));
    }

    private static void tapCountry(ListView list, String name) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each row is built fresh with a null convertView, so the row exists even though the
            // list was never laid out.
            View row = list.getAdapter().getView(i, null, list);
            // contentEquals compares the characters of any CharSequence, so styled text in the row
            // still matches the plain name.
            if (name.contentEquals(((TextView) row.findViewById(R.id.countryNameTxt)).getText())) {
                row.performClick();
                return;
            }
        }
        // Fails the test when no row carries the name, rather than clicking nothing quietly.
        throw new AssertionError("no country " + name);
    }

    /** The text of the message dialog on screen, or null. */
    private static String shownError() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Null when there is no dialog, when the latest one is closed, or when it has no
        // dialogMessageTxt view.
        TextView text = dialog == null || !dialog.isShowing() ? null : (TextView) dialog.findViewById(R.id.dialogMessageTxt);
        return text == null ? null : text.getText().toString();
    }

    private static boolean logged(String tag, String text) {
        // Substring match over every entry logged under the tag, so any earlier log line with the
        // text also counts.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            if (item.msg.contains(text)) {
                return true;
            }
        }
        return false;
    }

    private static File jpeg(File file, int width, int height) throws Exception {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < width; x++) {
            for (int y = 0; y < height; y++) {
                // The left half gets one colour and the right half another, e.g. with width 48
                // columns 0 to 23 and 24 to 47, so the image is not uniform.
                image.setRGB(x, y, x < width / 2 ? 0xC03020 : 0x2040C0);
            }
        }
        // The cache directory may not exist yet on the Robolectric file system, and ImageIO.write
        // needs it to.
        file.getParentFile().mkdirs();
        ImageIO.write(image, "jpg", file);
        return file;
    }

    /**
     * Delivers the broadcast as the system does, to each receiver the manifest declares for it
     * (this Robolectric setup registers no manifest receivers itself).
     */
    private static void deliverToManifestReceivers(Intent intent) throws Exception {
        // Limits the query to this app's receivers for the action.
        intent.setPackage(Screens.app().getPackageName());
        List<ResolveInfo> receivers = Screens.app().getPackageManager().queryBroadcastReceivers(intent, 0);
        // An empty list would mean the manifest declares no receiver for SMS_RECEIVED.
        assertFalse(receivers.isEmpty());
        // Each receiver is built with its no-arg constructor and run synchronously on the test
        // thread, so its effects happen before the next line.
        for (ResolveInfo info : receivers) {
            ((BroadcastReceiver) Class.forName(info.activityInfo.name).getDeclaredConstructor().newInstance())
                    .onReceive(Screens.app(), intent);
        }
    }

    /** SMS_RECEIVED as the radio delivers it: one GSM 7-bit SMS-DELIVER PDU from an international number. */
    private static Intent smsReceived(String from, String text) {
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        pdu.write(0x00);
        pdu.write(0x04);
        String digits = from.replace("+", "");
        // The sender length counts digits, not bytes.
        pdu.write(digits.length());
        pdu.write(0x91);
        // Digits go two per byte with each pair swapped, padded with F when odd, e.g. "12345"
        // becomes "12345F" and gives 0x21, 0x43, 0xF5.
        String padded = digits.length() % 2 == 0 ? digits : digits + "F";
        for (int i = 0; i < padded.length(); i += 2) {
            pdu.write(Integer.parseInt("" + padded.charAt(i + 1) + padded.charAt(i), 16));
        }
        pdu.write(0x00);
        pdu.write(0x00);
        for (int i = 0; i < 7; i++) {
            pdu.write(0x11);
        }
        // The length written is the character count, not the packed byte count.
        pdu.write(text.length());
        int bits = 0;
        int pending = 0;
        for (char c : text.toCharArray()) {
            // Each character adds 7 bits above those still pending, and every full byte is written
            // low byte first, e.g. "AB" gives pending 0x2141, writes 0x41, and keeps 0x21 for
            // later.
            pending |= (c & 0x7F) << bits;
            bits += 7;
            while (bits >= 8) {
                pdu.write(pending & 0xFF);
                pending >>>= 8;
                bits -= 8;
            }
        }
        // Writes the last bits left over, e.g. the 0x21 from "AB", so two characters take two
        // bytes.
        if (bits > 0) {
            pdu.write(pending & 0xFF);
        }
        // The PDU goes in a one-element "pdus" array with format "3gpp", which is how the
        // platform's SMS reader expects the extras.
        return new Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION)
                .putExtra("pdus", new Object[]{pdu.toByteArray()})
                .putExtra("format", "3gpp");
    }
}
