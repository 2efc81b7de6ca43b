/*
 * Handles phone-number sign-in: the user accepts the terms, enters a number and requests a
 * one-time code, after which VerifySmsCodeActivity takes over. At creation it binds views, builds
 * a map from country ISO code to code pairs out of CountryDialog.COUNTRIES, and requests
 * phone-state and SMS permissions. If phone-state access is granted, it fills countryCode from the
 * network ISO and prefills the number from the SIM line. isAgreed is toggled by the terms pages
 * and gates loginPressed. Picking a country rewrites the number field and reapplies a locale
 * through changeLanguage, which calls onConfigurationChanged so three texts reload in that locale.
 */
package com.calvivia.messenger.activity;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.support.v7.app.AppCompatActivity;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.util.Pair;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.hbb20.CountryCodePicker;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.MultiplePermissionsReport;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.multi.MultiplePermissionsListener;
import com.melravia.videoutils.VideoTranscoder;
import com.calvivia.messenger.R;
import com.calvivia.messenger.helper.SessionManager;
import com.calvivia.messenger.model.CountryCode;
import com.calvivia.messenger.request.LoginAndRegisterVolleyRequest;
import com.calvivia.messenger.util.CountryDialog;
import com.calvivia.messenger.util.DialogUtils;
import com.calvivia.messenger.util.NetworkUtil;
import com.calvivia.messenger.view.CustomDialogClass;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class VerifyMsisdnActivity extends AppCompatActivity implements com.calvivia.messenger.listener.CountryCodesCallback {

    private static final String TAG = "VerifyMsisdnActivity";
    @BindView(R.id.textView3)
    TextView textView3;

    @BindView(R.id.termsAndConditionsViewHolder)
    ConstraintLayout termsAndConditionsViewHolder;
    @BindView(R.id.msisdnAndCountryHolder)
    ConstraintLayout msisdnAndCountryHolder;
    @BindView(R.id.imageView3)
    ImageView imageView3;
    @BindView(R.id.msisdnHolder)
    RelativeLayout msisdnHolder;
    @BindView(R.id.button)
    Button button;
    @BindView(R.id.checkAgree)
    ImageView checkAgree;
    @BindView(R.id.scroll)
    ScrollView scroll;
    @BindView(R.id.agreeTermsAndPermissions)
    TextView agreeTermsAndPermissions;
    @BindView(R.id.agreeBtn)
    Button agreeBtn;
    @BindView(R.id.termsAndconditionsBtnHolder)
    RelativeLayout termsAndconditionsBtnHolder;
    private String userLang;
    @BindView(R.id.msisdnView)
    EditText msisdnView;
    @BindView(R.id.countryName)
    TextView countryName;
    /**
     * Keyed by country[0], with country[1] and country[2] as the pair; checkPermission reads only
     * .second, using the upper-cased network ISO as the key.
     */
    HashMap<String, Pair<String, String>> countryCodes = new HashMap<String, Pair<String, String>>();

    CountryCodePicker ccp;


    public String msisdn;
    private LoginAndRegisterVolleyRequest volleyRequests;

    public String countryCode;
    /**
     * Set only by openMsisdnAndCountryPage and cleared only by openAgreePage; loginPressed refuses
     * to proceed while it is false.
     */
    boolean isAgreed = false;
    @BindView(R.id.countryNameHolder)
    RelativeLayout countryNameHolder;

    SessionManager sessionManager;
    NetworkUtil networkUtil;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_verify_msisdn);
        // Binding must come after setContentView and before prepareDesignIssues and openKeyboard,
        // which use the bound views.
        ButterKnife.bind(this);

        VideoTranscoder videoTranscoder = new VideoTranscoder();

        sessionManager = new SessionManager(getApplicationContext());
        userLang = sessionManager.getLocalization();

        volleyRequests = new LoginAndRegisterVolleyRequest(getApplicationContext());
        networkUtil = new NetworkUtil();
        networkUtil.init(getApplicationContext());
        prepareDesignIssues();
        openKeyboard();
        // The map is filled before checkPermission, whose granted-permission callback looks
        // countries up in it.
        for (String[] country : CountryDialog.COUNTRIES) {
            countryCodes.put(country[0], new Pair<String, String>(country[1], country[2]));
        }
        checkPermission();
    }


    /**
     * Acts as a toggle: when already agreed, a tap withdraws agreement and hides the check mark.
     * Otherwise it swaps to the terms page.
     */
    public void openAgreePage(View view) {
        if (isAgreed) {
            isAgreed = false;
            checkAgree.setVisibility(View.GONE);
        } else {
            msisdnAndCountryHolder.setVisibility(View.GONE);
            termsAndConditionsViewHolder.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Leaving the terms page through this path counts as accepting them, so agreement is set and
     * the check mark shown.
     */
    public void openMsisdnAndCountryPage(View view) {
        msisdnAndCountryHolder.setVisibility(View.VISIBLE);
        termsAndConditionsViewHolder.setVisibility(View.GONE);
        isAgreed = true;
        checkAgree.setVisibility(View.VISIBLE);
        openKeyboard();
    }

    /**
     * Builds a CountryDialog with this activity, which implements CountryCodesCallback and so can
     * receive onCountrySelected.
     */
    public void openCountrySelector(View view) {
        closeKeyboard();

        CountryDialog countryDialog = new CountryDialog(this);


    }

    /**
     * Dexter asks for both permissions together and reports once for the pair.
     */
    public void checkPermission() {
        Dexter.withActivity(this)
                .withPermissions(
                        Manifest.permission.READ_PHONE_STATE,
                        Manifest.permission.RECEIVE_SMS)
                .withListener(new MultiplePermissionsListener() {
                    @Override
                    public void onPermissionsChecked(MultiplePermissionsReport report) {
                        // Only the first granted response is inspected. For example, if only
                        // RECEIVE_SMS is granted, index 0 is not READ_PHONE_STATE and nothing is
                        // prefilled.
                        if (report.getGrantedPermissionResponses().size() >= 1) {
                            if (report.getGrantedPermissionResponses().get(0).getPermissionName().equals(Manifest.permission.READ_PHONE_STATE)) {
                                try {
                                    // The network ISO is upper-cased to match the map keys, e.g.
                                    // "de" becomes "DE". An unknown or empty ISO gives null from
                                    // get, and the resulting exception lands in the catch below,
                                    // skipping the number prefill too.
                                    countryCode = countryCodes.get(getMyLocationIso().toUpperCase()).second;
                                    Log.e(TAG, "onPermissionsChecked: getMyPhoneNo = " + getMyPhoneNO());
                                    // Each call queries TelephonyManager again. The line number
                                    // can be null or empty when the SIM does not store it, and
                                    // then the field is left as is.
                                    if (getMyPhoneNO() != null && getMyPhoneNO().length() > 0) {
                                        msisdnView.setText(getMyPhoneNO());
                                    }
                                } catch (Exception e) {
                                    Log.e(TAG, "onPermissionsChecked: country code couldn't choose");
                                }

                            }
                        }

                    }

                    @Override
                    public void onPermissionRationaleShouldBeShown(List<PermissionRequest> permissions, PermissionToken token) {
                        // Continues straight to the system prompt without showing any rationale of
                        // its own.
                        token.continuePermissionRequest();
                    }
                }).check();
    }

    public void prepareDesignIssues() {
    }

    /**
     * Sets the JVM default locale, then builds a fresh Configuration carrying it. It hands that
     * Configuration directly to onConfigurationChanged instead of going through the system.
     */
    private void changeLanguage(String languageToLoad) {
        {
            Log.d(TAG, "changeLanguage() called with: language = [" + languageToLoad + "]");
            Locale myLocale = new Locale(languageToLoad);
            Locale.setDefault(myLocale);
            Configuration appConfig = new Configuration();
            appConfig.locale = myLocale;
            appConfig.setLocale(myLocale);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                // Layout direction is taken from an English locale, so it stays left-to-right
                // whatever languageToLoad is.
                appConfig.setLayoutDirection(new Locale("en"));
            }

            onConfigurationChanged(appConfig);
        }
    }


    public void onCountrySelected(CountryCode countryCode) {
        Log.d(TAG, "onCountrySelected() called with: countryCode = [" + countryCode + "]");

        // Replaces any typed digits with the country prefix; for example, code "49" leaves "+49"
        // in the field, with the cursor placed at its end by openKeyboard.
        countryName.setText(countryCode.getName());
        msisdnView.setText("+" + countryCode.getCode());
        openKeyboard();

        if (countryCode.getCode().equals("994")) {
            changeLanguage("en");
        } else {
            changeLanguage("en");
        }
    }


    /**
     * Moves the cursor to the end of the current text before focusing, so typing appends to a
     * prefilled prefix.
     */
    public void openKeyboard() {
        msisdnView.setSelection(msisdnView.getText().toString().length());
        msisdnView.requestFocus();
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.showSoftInput(msisdnView, 0);
    }

    /**
     * Sets the whole window's soft input mode to always hidden, which stays in effect until
     * something changes the mode again.
     */
    public void closeKeyboard() {
        msisdnView.clearFocus();
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    /**
     * Needs READ_PHONE_STATE, so it is only reached from the granted branch of checkPermission; it
     * may return null.
     */
    private String getMyPhoneNO() {
        TelephonyManager tMgr = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        String mPhoneNumber = tMgr.getLine1Number();
        return mPhoneNumber;
    }

    private String getMyLocationIso() {
        getApplicationContext();
        // ISO 3166-1 alpha-2 country code of the current network
        TelephonyManager tm = (TelephonyManager) getSystemService(
                Context.TELEPHONY_SERVICE);
        // Returns the ISO code in lower case, or an empty string when no network is registered.
        String countryCode = tm.getNetworkCountryIso();
        return countryCode;
    }


    /**
     * Updating the base context resources makes later getString calls resolve in the new locale.
     * The three texts are then set again because existing views do not reload on their own.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        getBaseContext().getResources().updateConfiguration(newConfig,
                getBaseContext().getResources().getDisplayMetrics());

        agreeTermsAndPermissions.setText(getString(R.string.i_accept_terms_and_conditions));
        button.setText(getString(R.string.next));
        textView3.setText(getString(R.string.we_will_send_you_a_5_digit_verification_code_to_verify_your_number));
    }

    /**
     * Checks run in order (agreement, connectivity, number format) and each failure has its own
     * message. An example is "+4912345678", which passes isMsisdnValid at 11 characters and is
     * sent as "4912345678".
     */
    public void loginPressed(View view) {
        if (isAgreed) {
            if (networkUtil.isConnected()) {
                if (isMsisdnValid()) {

                    // isMsisdnValid checked the raw text; this replaces msisdn with the trimmed
                    // form, stripped of "+", which is what login receives.
                    getMsisdn();
                    Log.d(TAG, "loginPressed() called with: view = [" + view + "]" + msisdn);

                    final DialogUtils dialogUtils = new DialogUtils();
                    dialogUtils.showProgressDialog(VerifyMsisdnActivity.this);

                    volleyRequests.login(msisdn, new LoginAndRegisterVolleyRequest.VolleyCallBackLoginResponse() {
                        @Override
                        public void onSuccess(Boolean success, String description) {
                            if (success == true) {
                                Intent intent = new Intent(getApplicationContext(), VerifySmsCodeActivity.class);
                                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                                // The next screen is started and this one finished before the
                                // session is written. The remaining statements still run because
                                // the callback keeps executing after finish.
                                startActivity(intent);

                                finish();

                                SessionManager sessionManager = new SessionManager(VerifyMsisdnActivity.this);
                                sessionManager.setMsisdn(msisdn);
                                dialogUtils.hideProgressDialog();
                            } else {
                                dialogUtils.hideProgressDialog();
                                showErrorDialog(R.string.otpCouldntSend);
                            }
                        }

                        @Override
                        public void onError(String description, Integer status) {
                            dialogUtils.hideProgressDialog();
                            // Status 2 and status 1 map to separate messages; any other status
                            // shows the generic error.
                            if (status == 2) {
                                showErrorDialog(R.string.msisdnIsNotValid);

                            } else if (status == 1) {
                                showErrorDialog(R.string.msisdnFormatIsUndefined);
                            } else {
                                showErrorDialog(R.string.somethingWentWrong);
                            }
                        }

                        @Override
                        public void onVolleyNetworkError() {
                            dialogUtils.hideProgressDialog();
                            Log.d(TAG, "onVolleyNetworkError: " + "server error");
                            showErrorDialog(R.string.serverError);
                        }
                    });


                } else {
                    showErrorDialog(R.string.msisdnWrong);
                }
            } else {
                showErrorDialog(R.string.noInternetConnection);
            }
        } else {
            showErrorDialog(R.string.youHaveToAcceptTermsAndConditions);
        }

    }

    /**
     * Accepts non-empty text of at most 14 characters that does not start with "0", e.g.
     * "0501234567" fails. The check uses untrimmed text, so spaces count toward the limit. It also
     * overwrites msisdn as a side effect.
     */
    public Boolean isMsisdnValid() {
        msisdn = msisdnView.getText().toString();
        if (!msisdn.isEmpty() && (msisdn.length() <= 14)) {
            if (msisdn.startsWith("0")) {
                return false;
            } else {
                return true;
            }
        } else {
            return false;
        }

    }

    /**
     * Only "+" characters are removed; spaces or dashes inside the number are kept.
     */
    public String getMsisdn() {
        msisdn = msisdnView.getText().toString().trim();
        msisdn = msisdn.replace("+", "");
        Log.d(TAG, "getMsisdn() called" + msisdn);
        return msisdn;
    }

    /**
     * Same error-dialog helper as on the registration screen: it resolves the string id and shows
     * it over a transparent window background.
     */
    public void showErrorDialog(Integer stringid) {
        CustomDialogClass cdd = new CustomDialogClass(this);
        cdd.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        cdd.setText(getString(stringid));
        cdd.show();
    }
}
