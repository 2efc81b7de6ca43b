package com.calvivia.messenger;

import android.Manifest;
import android.widget.EditText;

import com.calvivia.messenger.activity.MainActivity;
import com.calvivia.messenger.activity.SplashScreenActivity;
import com.calvivia.messenger.activity.UserRegisterActivity;
import com.calvivia.messenger.activity.VerifyMsisdnActivity;
import com.calvivia.messenger.activity.VerifySmsCodeActivity;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.robolectric.Shadows.shadowOf;

/** Signs a number in through the app's own screens, from its start, as a user does. */
public final class SignIn {

    private SignIn() {
    }

    /** Every permission the app asks Dexter for, granted as a user who allows them would. */
    public static void grantPermissions() {
        shadowOf(Screens.app()).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.RECEIVE_SMS,
                Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS, Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.RECORD_AUDIO);
    }

    /** The start up to the number screen, with the terms agreed and the number typed ("+" and digits). */
    public static VerifyMsisdnActivity enterNumber(String msisdn) {
        Screens.launch(SplashScreenActivity.class, null);
        VerifyMsisdnActivity verify = Screens.next(VerifyMsisdnActivity.class);
        Screens.runPermissionRequests();
        verify.findViewById(R.id.termsAndconditionsBtnHolder).performClick();
        verify.findViewById(R.id.agreeBtn).performClick();
        ((EditText) verify.findViewById(R.id.msisdnView)).setText("+" + msisdn);
        return verify;
    }

    /** The code screen after next was pressed on the number screen. */
    public static VerifySmsCodeActivity requestCode(String msisdn) {
        VerifyMsisdnActivity verify = enterNumber(msisdn);
        verify.findViewById(R.id.button).performClick();
        return Screens.next(VerifySmsCodeActivity.class);
    }

    /** The code that the server's SMS gateway sent to the number. */
    public static String smsCode(String msisdn) throws Exception {
        Matcher code = Pattern.compile("(\\d{4})").matcher(StandInServer.smsText(msisdn));
        code.find();
        return code.group(1);
    }

    /** Signs a new number in and registers it under the name; ends on the main screen. */
    public static MainActivity register(String msisdn, String name) throws Exception {
        grantPermissions();
        VerifySmsCodeActivity codeScreen = requestCode(msisdn);
        ((EditText) codeScreen.findViewById(R.id.codeText)).setText(smsCode(msisdn));
        codeScreen.findViewById(R.id.nextButton).performClick();
        UserRegisterActivity register = Screens.next(UserRegisterActivity.class);
        ((EditText) register.findViewById(R.id.txt_audio_name)).setText(name);
        Screens.clickText(register, register.getString(R.string.screen_save));
        MainActivity main = Screens.next(MainActivity.class);
        Screens.runPermissionRequests();
        return main;
    }
}
