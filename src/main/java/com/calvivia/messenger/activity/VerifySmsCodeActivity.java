/*
 * Screen where the user enters the SMS code that was sent to the number kept in SessionManager.
 * onCreate starts a countdown, forces the keyboard open and enables the Next button only while
 * exactly four characters are typed. The code reaches checkSmsCodeWithServer in one of two ways:
 * from the button, or from a MessageEvent posted on EventBus, whose first run of digits fills the
 * field and is sent at once. A registered user is marked logged in and their data is fetched
 * before MainActivity opens. An unregistered user goes to UserRegisterActivity. If the countdown
 * ends first, the screen returns to VerifyMsisdnActivity, so each success path and onDestroy
 * cancel the shared timer.
 */
package com.calvivia.messenger.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.calvivia.messenger.R;
import com.calvivia.messenger.app.AppConfig;
import com.calvivia.messenger.helper.SessionManager;
import com.calvivia.messenger.model.MessageEvent;
import com.calvivia.messenger.request.LoginAndRegisterVolleyRequest;
import com.calvivia.messenger.util.DialogUtils;
import com.calvivia.messenger.util.NetworkUtil;
import com.calvivia.messenger.view.CustomDialogClass;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class VerifySmsCodeActivity extends AppCompatActivity{

    private static final String TAG = "VerifySmsCodeActivity";

    public TextView verificationTextwithNumber;
    /**
     * Assigned and started in updateTimer() during onCreate; later callbacks call cancel() on it,
     * so it must exist before any code can be checked.
     */
    public CountDownTimer timer;
    public SessionManager sessionManager;
    NetworkUtil networkUtil;
    public Button nextButton;
    public EditText codeText;
    /**
     * ThreadMode.MAIN delivers on the UI thread, so checkMessageContent may touch views. Events
     * arrive only while this screen is registered, between onStart and onStop.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MessageEvent event) {
        checkMessageContent(event.getMessage());
        Log.e(TAG, "onMessageEvent: called EVENTNUS"+event.getMessage());
    }

    private LoginAndRegisterVolleyRequest volleyRequests;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_verify_sms_code);
        NetworkUtil.init(this);
        volleyRequests = new LoginAndRegisterVolleyRequest(getApplicationContext());
        networkUtil = new NetworkUtil();
        NetworkUtil.init(getApplicationContext());

        verificationTextwithNumber = (TextView) findViewById(R.id.verificationTextWithNumber);
        nextButton = (Button) findViewById(R.id.nextButton);
        codeText = (EditText) findViewById(R.id.codeText);
        sessionManager = new SessionManager(this);
        // The countdown starts in onCreate, so its time runs from the moment the screen is
        // created, not from when it becomes visible.
        updateTimer();
        openKeyboardWhenActivityOpen();
        codeText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int j, int k) { }
            @Override
            public void onTextChanged(CharSequence charSequence, int i, int j, int k) {
                // onTextChanged also fires for setText, so a code filled in from an SMS updates
                // the button state too.
                checkCodeIsCompleted(charSequence);
            }
            @Override
            public void afterTextChanged(Editable editable) { }
        });
    }
    public void openKeyboardWhenActivityOpen(){
        InputMethodManager inputMethodManager = (InputMethodManager)getSystemService(Activity.INPUT_METHOD_SERVICE);
        // SHOW_FORCED keeps the keyboard up until it is hidden explicitly, which is why
        // hideKeyboardFrom runs before MainActivity opens.
        inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED,0);

    }
    public void checkCodeIsCompleted(CharSequence charSequence) {
            // The check is on exact length: "123" and "12345" disable the button, and "1234"
            // enables it. Characters are not checked to be digits here.
            if (charSequence.length() == 4) {
                setDisableOrEnableButton(nextButton, true);
            } else {
                setDisableOrEnableButton(nextButton, false);
            }
    }
    public void checkMessageContent(String message){

        // The whole pattern is one capture group, so groups 0 and 1 hold the same text. For "Code
        // 4821 expires" the first find() yields "4821". A message with no digits changes nothing.
        Pattern p = Pattern.compile("(\\d+)");
        Matcher m = p.matcher(message);
        if(m.find()) {
            Log.d(TAG, "checkMessageContent() called with: message = ["+message+"]" + m.group(0));
            try {
                // When checkConnection is false, the digits are not written into the field and
                // nothing is sent.
                if(NetworkUtil.checkConnection()){
                    codeText = (EditText) findViewById(R.id.codeText);
                    String code = m.group(AppConfig.SmsMessageRegexGroupId);
                    codeText.setText(code);
                    // The code is sent right away, without waiting for the Next button.
                    checkSmsCodeWithServer();
                }

            }catch(Exception e){

            }
        }
    }

    public void checkSmsCodeWithServer() {

        // The progress dialog opens before the connectivity check, so the offline branch below
        // must hide it again.
        DialogUtils.showProgressDialog(VerifySmsCodeActivity.this);
        // This local instance hides the field of the same name; the callback captures it to record
        // the login.
        final SessionManager sessionManager = new SessionManager(getApplicationContext());
        if(NetworkUtil.isConnected()){
            volleyRequests.checkSmsCodeVerify(
                    sessionManager.getMsisdn(),
                    codeText.getText().toString(),

                    new LoginAndRegisterVolleyRequest.VolleyCallBackCheckSmsCodeVerifyResponse(){
                        @Override
                        public void onSuccess(Boolean isRegistered) {
                            DialogUtils.hideProgressDialog();
                            // true sets the login flag and chains to getMyData(); false opens
                            // registration. In both cases the timer is then cancelled so onFinish
                            // cannot redirect afterwards.
                            if(isRegistered){
                                sessionManager.setLogin(true);
                                getMyData();
                            }else{
                                Intent intent = new Intent(getApplicationContext(), UserRegisterActivity.class);
                                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                                startActivity(intent);
                            }
                            //stop the code countdown
                            timer.cancel();

                        }

                        @Override
                        public void onError(String message, int code) {
                            DialogUtils.hideProgressDialog();
                            final CustomDialogClass cdd = new CustomDialogClass(VerifySmsCodeActivity.this);
                            cdd.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                            // Server code 107 selects the "code is not true" text; any other code
                            // shows the "not sent to number" text.
                            if(code == 107){
                                cdd.setText(getString(R.string.smsCodeIsNotTrue));
                            }else{
                                cdd.setText(getString(R.string.smsCodeNotSendToMsisdn));
                            }
                            cdd.show();
                        }

                        @Override
                        public void onVolleyNetworkError() {
                            DialogUtils.hideProgressDialog();
                            final CustomDialogClass cdd = new CustomDialogClass(VerifySmsCodeActivity.this);
                            cdd.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                            cdd.setText(getString(R.string.noInternetConnection));
                            cdd.show();
                        }

                    }
            );
        }else{
            DialogUtils.hideProgressDialog();
            showErrorDialog(R.string.noInternetConnection);
        }
    }
    /**
     * Takes the window token from the view that currently has focus, so it needs a focused view in
     * the activity.
     */
    public static void hideKeyboardFrom(Activity activity) {
        final InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        //Find the currently focused view, so we can grab the correct window token from it.
        imm.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), 0);
    }

    public void getMyData() {
        Log.e(TAG, "getMyData: getting my DATA" );
        final DialogUtils dialogUtils=new DialogUtils();
        DialogUtils.showProgressDialog(VerifySmsCodeActivity.this);
        volleyRequests.myData(
            new LoginAndRegisterVolleyRequest.VolleyCallBackMyDataResponse(){
                @Override
                public void onSuccess(Boolean success) {
                    Log.e(TAG, "onSuccess: getting my DATA success on activity" );
                    // The Handler posts to the looper of the thread that creates it and waits 1000
                    // ms. runOnUiThread then makes sure the screen change runs on the main thread.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            VerifySmsCodeActivity.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    DialogUtils.hideProgressDialog();
                                    hideKeyboardFrom(VerifySmsCodeActivity.this);
                                    Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                                    startActivity(intent);
                                    // finish() removes this screen, so Back from MainActivity does
                                    // not return to code entry.
                                    finish();

                                }
                            });

                        }
                    }, 1000);

                }

                @Override
                public void onError(String message, int code) {
                    DialogUtils.hideProgressDialog();
                    // Error code 992 shows the uuidisWrong text; every other code shows the
                    // generic failure text.
                    if(code == 992){
                        showErrorDialog(R.string.uuidisWrong);
                    }else{
                        showErrorDialog(R.string.somethingWentWrong);
                    }
                }

                @Override
                public void onVolleyNetworkError() {
                    DialogUtils.hideProgressDialog();
                    showErrorDialog(R.string.serverError);
                }

            }
        );
    }

    public void updateTimer() {
        // The total time is WAITING_TIME_IN_SECOND × 1000 ms, with a tick each 1000 ms.
        timer = new CountDownTimer(AppConfig.WAITING_TIME_IN_SECOND * 1000, 1000) {
            public void onTick(long millisUntilFinished) {
                // Integer division rounds down: 59987 ms remaining shows as "59".
                String sec = String.valueOf(millisUntilFinished / 1000);
                // The verificationText format string gets the stored number and the remaining
                // seconds as its two arguments, and is rewritten on every tick.
                verificationTextwithNumber.setText(
                        getString(
                                R.string.verificationText,
                                String.valueOf(sessionManager.getMsisdn()),
                                String.valueOf(sec)
                        )
                );
            }

            // Reached only if the countdown runs out without being cancelled; it sends the user
            // back to number entry and closes this screen.
            public void onFinish() {
                DialogUtils.hideProgressDialog();
                Intent intent = new Intent(getApplicationContext(), VerifyMsisdnActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivity(intent);
                finish();
            }
        }.start();
    }

    public void setDisableOrEnableButton(Button nextButton, Boolean trueOrFalse) {
        // Enabled state and look change together, so a greyed button is also not clickable.
        if (trueOrFalse) {
            nextButton.setEnabled(true);
            nextButton.setBackground(getResources().getDrawable(R.drawable.button_rounded));
            nextButton.setTextColor(getResources().getColor(R.color.colorPrimary));
        } else {
            nextButton.setEnabled(false);
            nextButton.setBackground(getResources().getDrawable(R.drawable.button_rounded_disabled));
            nextButton.setTextColor(getResources().getColor(R.color.colorGrey));
        }
    }
    @Override
    public void onStart() {
        super.onStart();
        // Paired with unregister in onStop, so SMS events are received only while this screen is
        // started.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {

        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A screen left before the countdown ends must not send the user back to number entry later.
        timer.cancel();
    }


    /**
     * The clicked view is ignored; the code sent is whatever codeText holds at that moment.
     */
    public void nextButtonPressed(View view) {
        checkSmsCodeWithServer();
    }

    /**
     * Takes a string resource id and shows its text in a dialog with a transparent window
     * background.
     */
    public void showErrorDialog(Integer errorText) {
        final CustomDialogClass cdd = new CustomDialogClass(this);
        cdd.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        cdd.setText(getString(errorText));
        cdd.show();
    }
}
