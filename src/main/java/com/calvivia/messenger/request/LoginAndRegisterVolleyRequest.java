/*
 * Sends the sign-in and account-setup POST requests to the server with Volley and reports each
 * outcome through a callback interface passed per call. Every public method builds a StringRequest
 * for one AppConfig URL, parses the JSON reply in its listener, and routes success payloads,
 * server error objects and transport failures to the matching callback methods. The SMS-verify,
 * register and my-data flows share state through SessionManager: the first two store the uuid that
 * myData later reads and sends as its Authorization header. All requests use a 10-second initial
 * timeout with Volley's default retry count and backoff, and go onto the shared AppController
 * queue.
 */
package com.calvivia.messenger.request;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.gson.Gson;
import com.calvivia.messenger.app.AppConfig;
import com.calvivia.messenger.app.AppController;
import com.calvivia.messenger.helper.SQLiteHandler;
import com.calvivia.messenger.helper.SessionManager;
import com.calvivia.messenger.model.User;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginAndRegisterVolleyRequest {

    private static final String TAG = LoginAndRegisterVolleyRequest.class.getSimpleName();
    int LOGOUT = -1;
    /**
     * Used to build SessionManager instances inside the response listeners and to show the toast
     * in checkVersionCode, so it must stay valid until replies arrive.
     */
    private Context context;
    /**
     * Static, so each new instance replaces the handler shared by every instance of this class.
     */
    private static SQLiteHandler db;

    public LoginAndRegisterVolleyRequest(Context context) {
        this.context = context;
        db = new SQLiteHandler(context);
    }

    /**
     * Used for the timeout and network-error logs, while TAG is used for the response logs.
     */
    private String LOG_TAG= "LoginAndRegisterVolleyRequest";

    /**
     * Login outcome: onSuccess gets true plus the server's payload message, onError gets the
     * server's error message and code, and onVolleyNetworkError signals a transport failure with
     * no details.
     */
    public interface VolleyCallBackLoginResponse{
        void onSuccess(Boolean isSuccess, String message);
        void onError(String error, Integer errorCode);
        void onVolleyNetworkError();
    }   public interface VolleyCallBackVersionCode{
        void onSuccess(Integer criticalVersionCode, Integer latestVersionCode);
        void onVolleyNetworkError();
    }

    /**
     * SMS-verify outcome: onSuccess reports whether the number is already registered, and onError
     * also covers a wrong SMS code.
     */
    public interface VolleyCallBackCheckSmsCodeVerifyResponse{
        void onSuccess(Boolean isMsisdnRegistered);
        void onError(String error, int errorCode);
        void onVolleyNetworkError();
    }



    /**
     * Registration outcome; onSuccess only ever receives true, after the new uuid has been saved
     * to the session.
     */
    public interface VolleyCallBackRegisterResponse{
        void onSuccess(Boolean result);
        void onError(String error, int errorCode);
        void onVolleyNetworkError();
    }

    /**
     * Profile-fetch outcome; onSuccess only ever receives true, after the user data has been saved
     * to the session.
     */
    public interface VolleyCallBackMyDataResponse{
        void onSuccess(Boolean result);
        void onError(String error, int errorCode);
        void onVolleyNetworkError();
    }


    /**
     * Posts to the version-code URL with no parameters and reports the critical and latest version
     * codes from the reply.
     */
    public void checkVersionCode(VolleyCallBackVersionCode volleyCallBackVersionCode){
        String URL = AppConfig.URL_VERSION_CODE;
        StringRequest request = new StringRequest(
                Request.Method.POST,
                URL,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            Log.d(TAG, "onResponse() called with: response = [" + jsonObject + "]");
                            // This reply is tested on its "status" key, whereas the other methods
                            // here test "success"; a missing key throws JSONException and ends in
                            // the catch below.
                            Boolean isSuccess = jsonObject.getBoolean("status");
                            if (isSuccess) {
                                JSONObject payloadObject = jsonObject.getJSONObject("payload");
                                    Integer criticalVersionResponseCode = payloadObject.getInt("criticalVersionResponseCode");
                                    Integer latestVersionResponseCode = payloadObject.getInt("latestVersionResponseCode");

                                    volleyCallBackVersionCode.onSuccess(criticalVersionResponseCode, latestVersionResponseCode);

                            }
                            else {
                                // Server-side failure: the error code is parsed but only a fixed
                                // toast is shown, and the callback receives nothing in this
                                // branch.
                                JSONObject errorObject = jsonObject.getJSONObject("error");
                                Integer code = errorObject.getInt("code");
                                Toast.makeText(context, "Something get wrong", Toast.LENGTH_SHORT).show();

                            }


                        } catch (JSONException e) {
                            // A reply that is not the expected JSON is only printed, so no
                            // callback method runs for it.
                            e.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // String.valueOf turns a null error message into the text "null" before
                        // logging.
                        Log.e(LOG_TAG, String.valueOf(error.getMessage()));
                        volleyCallBackVersionCode.onVolleyNetworkError();
                    }
                }){

        };
        // Per-attempt timeout in milliseconds. DefaultRetryPolicy grows the timeout by the backoff
        // multiplier on each retry, so with Volley's defaults of one retry and multiplier 1 the
        // attempts get 10000 ms and then 20000 ms.
        int MY_SOCKET_TIMEOUT_MS = 10000;
        Log.d(LOG_TAG, "default volley timeout: "+ DefaultRetryPolicy.DEFAULT_TIMEOUT_MS);
        //retry policy, 2500 ms is Volley's default timeout
        request.setRetryPolicy(new DefaultRetryPolicy(
                MY_SOCKET_TIMEOUT_MS,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        // add to Volley Request Queue
        AppController.getInstance().addToRequestQueue(request , "request");
    }


    /**
     * Posts the phone number to the login URL; the server's payload code decides whether the
     * caller hears success.
     */
    public void login(String msisdn, VolleyCallBackLoginResponse volleyCallBackLoginResponse){
        String URL = AppConfig.URL_LOGIN;
        StringRequest request = new StringRequest(
                Request.Method.POST,
                URL,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            // Logs the full raw reply at error level before parsing.
                            Log.e(TAG, "onResponse: "+response );
                            JSONObject jsonObject = new JSONObject(response);
                            Boolean isSuccess = jsonObject.getBoolean("success");
                            if (isSuccess) {
                                JSONObject payloadObject = jsonObject.getJSONObject("payload");
                                String message = payloadObject.getString("message");
                                Integer code = payloadObject.getInt("code");
                                // Only payload code 100 reaches onSuccess; a successful reply
                                // carrying any other code produces no callback at all.
                                if (code == 100){
                                    volleyCallBackLoginResponse.onSuccess(true, message);
                                }
                            }
                            else {
                                JSONObject errorObject = jsonObject.getJSONObject("error");
                                int errorCode = errorObject.getInt("code");
                                String errorMessage = errorObject.getString("message");
                                volleyCallBackLoginResponse.onError(errorMessage, errorCode);
                            }
                        } catch (JSONException e) {
                            // Malformed replies, or replies missing any of the keys read above,
                            // end here with no callback.
                            e.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Every Volley failure, including timeouts after the retry and HTTP error
                        // statuses, is reported only as a network error, without the VolleyError.
                        volleyCallBackLoginResponse.onVolleyNetworkError();
                    }
                }) {
            // Volley calls this when it builds the form body, so msisdn is read from the captured
            // parameter at send time, and a null msisdn would throw NullPointerException there.
            @Override
            public HashMap<String, String> getParams() {
                HashMap<String, String> params = new HashMap<>();
                // Every "+" is removed, not only a leading one; for example "+123" is sent as
                // "123".
                params.put("msisdn", msisdn.replace("+", ""));
                return params;
            }

        };
        int MY_SOCKET_TIMEOUT_MS = 10000;
        Log.d(LOG_TAG, "default volley timeout: "+ DefaultRetryPolicy.DEFAULT_TIMEOUT_MS);
        //retry policy, 2500 ms is Volley's default timeout
        request.setRetryPolicy(new DefaultRetryPolicy(
                MY_SOCKET_TIMEOUT_MS,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        // add to Volley Request Queue
        AppController.getInstance().addToRequestQueue(request , "request");
    }

    /**
     * Posts the phone number and the SMS code the user typed, and on a match reports whether the
     * number already has an account.
     */
    public void checkSmsCodeVerify(String msisdn, String smsCode, VolleyCallBackCheckSmsCodeVerifyResponse volleyCallBackCheckSmsCodeVerifyResponse){
        String URL = AppConfig.URL_VERIFY_SMS;
        StringRequest request = new StringRequest(
                Request.Method.POST,
                URL,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            Log.e(TAG, "onResponse received");
                            Boolean isSuccess = jsonObject.getBoolean("success");
                            if (isSuccess) {
                                JSONObject payloadObject = jsonObject.getJSONObject("payload");
                                // Payload flag telling whether the submitted SMS code matched; the
                                // payload code is read first so it can be passed to onError on a
                                // mismatch.
                                Boolean smsCode = payloadObject.getBoolean("smsCode");
                                Integer code = payloadObject.getInt("code");
                                if (smsCode) {
                                    // Both registered and uuid are read before the registered
                                    // check, so the payload must carry a uuid even for
                                    // unregistered numbers, or JSONException skips every callback.
                                    Boolean isRegistered = payloadObject.getBoolean("registered");
                                    String uuid = payloadObject.getString("uuid");
                                    // The uuid is saved only for already registered numbers; for
                                    // others the session uuid is left unchanged.
                                    if (isRegistered){
                                        SessionManager sessionManager = new SessionManager(context);
                                        sessionManager.setUuid(uuid);
                                    }

                                    // Runs after the uuid is stored, so a caller that goes on to
                                    // myData for a registered number finds the uuid in the
                                    // session.
                                    volleyCallBackCheckSmsCodeVerifyResponse.onSuccess(isRegistered);

                                }else {
                                    // A wrong code is reported with fixed text and the payload's
                                    // code, not with the server error object.
                                    volleyCallBackCheckSmsCodeVerifyResponse.onError("False SMS code", code);
                                }
                            }
                            else {
                                // Failures flagged by the top-level success key carry their own
                                // error object, whose code and message are passed on unchanged.
                                JSONObject errorObject = jsonObject.getJSONObject("error");
                                int errorCode = errorObject.getInt("code");
                                String errorMessage = errorObject.getString("message");
                                volleyCallBackCheckSmsCodeVerifyResponse.onError(errorMessage, errorCode);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        volleyCallBackCheckSmsCodeVerifyResponse.onVolleyNetworkError();
                    }
                }) {
            @Override
            public HashMap<String, String> getParams() {
                HashMap<String, String> params = new HashMap<>();
                params.put("msisdn", msisdn.replace("+", ""));
                // The SMS code is sent exactly as given, with no trimming or "+" removal.
                params.put("smsCode", smsCode);
                return params;
            }

        };
        int MY_SOCKET_TIMEOUT_MS = 10000;
        Log.d(LOG_TAG, "default volley timeout: "+ DefaultRetryPolicy.DEFAULT_TIMEOUT_MS);
        //retry policy, 2500 ms is Volley's default timeout
        request.setRetryPolicy(new DefaultRetryPolicy(
                MY_SOCKET_TIMEOUT_MS,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        // add to Volley Request Queue
        AppController.getInstance().addToRequestQueue(request , "request");
    }

    /**
     * Posts the phone number, chosen username and picture string to create an account, then stores
     * the uuid the server assigns.
     */
    public void register(String msisdn, String username, String picture, VolleyCallBackRegisterResponse volleyCallBackRegisterResponse){
        String URL = AppConfig.URL_REGISTER;
        StringRequest request = new StringRequest(
                Request.Method.POST,
                URL,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            Log.e(TAG, "onResponse received");
                            Boolean isSuccess = jsonObject.getBoolean("success");
                            if (isSuccess) {
                                JSONObject payloadObject = jsonObject.getJSONObject("payload");
                                // The payload must contain code and uuid; if either is missing,
                                // JSONException skips the session update and every callback.
                                Integer code = payloadObject.getInt("code");
                                String uuid = payloadObject.getString("uuid");
                                SessionManager sessionManager = new SessionManager(context);
                                // This stored uuid is what myData later sends as its Authorization
                                // header.
                                sessionManager.setUuid(uuid);
                                volleyCallBackRegisterResponse.onSuccess(true);

                            }
                            else {
                                JSONObject errorObject = jsonObject.getJSONObject("error");
                                int errorCode = errorObject.getInt("code");
                                String errorMessage = errorObject.getString("message");
                                volleyCallBackRegisterResponse.onError(errorMessage, errorCode);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        volleyCallBackRegisterResponse.onVolleyNetworkError();
                    }
                }) {
            @Override
            public HashMap<String, String> getParams() {
                HashMap<String, String> params = new HashMap<>();
                // Only msisdn is stripped of "+"; username and picture go through exactly as
                // passed.
                params.put("msisdn", msisdn.replace("+", ""));
                params.put("username", username);
                params.put("picture", picture);
                return params;
            }

        };
        int MY_SOCKET_TIMEOUT_MS = 10000;
        Log.d(LOG_TAG, "default volley timeout: "+ DefaultRetryPolicy.DEFAULT_TIMEOUT_MS);
        //retry policy, 2500 ms is Volley's default timeout
        request.setRetryPolicy(new DefaultRetryPolicy(
                MY_SOCKET_TIMEOUT_MS,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        // add to Volley Request Queue
        AppController.getInstance().addToRequestQueue(request , "request");
    }

    /**
     * Fetches the signed-in user's profile, authenticated by the session uuid, and saves it to the
     * session.
     */
    public void myData(VolleyCallBackMyDataResponse volleyCallBackMyDataResponse){
        // The phone number and uuid are read once, when the call is made, so changes to the
        // session after this point do not affect the request being built.
        SessionManager sessionManager = new SessionManager(context);
        String msisdn = sessionManager.getMsisdn();
        // Captured for getHeaders; it must already have been stored by checkSmsCodeVerify,
        // register or an earlier myData.
        final String uuid = sessionManager.getUuid();
        String URL = AppConfig.URL_MY_DATA;
        StringRequest request = new StringRequest(
                Request.Method.POST,
                URL,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            Log.e(TAG, "getMyData: getting my DATA come");
                            JSONObject jsonObject = new JSONObject(response);
                            Log.e(TAG, "Data onResponse received");
                            Boolean isSuccess = jsonObject.getBoolean("success");
                            if (isSuccess) {
                                JSONObject payloadObject = jsonObject.getJSONObject("payload");
                                Integer code = payloadObject.getInt("code");
                                Gson gson;
                                gson = new Gson();
                                // Each field comes from an upper-case payload key, and every
                                // getter throws if its key is absent, which skips setMyData and
                                // the callback.
                                User user = new User();
                                user.setId(payloadObject.getInt("ID"));
                                user.setMsisdn(payloadObject.getString("MSISDN"));
                                // Overwrites the session uuid with the server's value, so later
                                // authenticated requests use whatever uuid the server returned
                                // here.
                                sessionManager.setUuid(payloadObject.getString("UUID"));
                                user.setDefinedName(payloadObject.getString("NAME"));
                                user.setAvatar(payloadObject.getString("AVATAR"));
                                user.setMoodMessage(payloadObject.getString("MOOD_MESSAGE"));
                                user.setSettingTyping(payloadObject.getInt("TYPING"));
                                user.setSettingSeen(payloadObject.getInt("SEEN"));
                                user.setSettingLastOnline(payloadObject.getInt("LAST_ONLINE"));
                                // Saved before onSuccess fires, so the callback can read the new
                                // profile from SessionManager.
                                sessionManager.setMyData(user);

                                volleyCallBackMyDataResponse.onSuccess(true);

                            }
                            else {
                                JSONObject errorObject = jsonObject.getJSONObject("error");
                                int errorCode = errorObject.getInt("code");
                                String errorMessage = errorObject.getString("message");
                                volleyCallBackMyDataResponse.onError(errorMessage, errorCode);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        volleyCallBackMyDataResponse.onVolleyNetworkError();
                    }
                }) {
            @Override
            public HashMap<String, String> getParams() {
                HashMap<String, String> params = new HashMap<>();
                params.put("msisdn", msisdn.replace("+", ""));
                // Logs the outgoing parameters, including the phone number, at error level.
                Log.e(TAG, "getParams: "+params );
                return params;
            }

            // Volley calls this while sending; the header carries the raw uuid with no scheme
            // prefix.
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String>  params = new HashMap<>();

                // The uuid is put into the header exactly as stored, with no "Bearer" or other
                // prefix.
                params.put("Authorization", uuid);                    //Important

                return params;
            }

        };
        // The profile fetch uses the same timeout and retry settings as the other requests here.
        int MY_SOCKET_TIMEOUT_MS = 10000;
        Log.d(LOG_TAG, "default volley timeout: "+ DefaultRetryPolicy.DEFAULT_TIMEOUT_MS);
        //retry policy, 2500 ms is Volley's default timeout
        request.setRetryPolicy(new DefaultRetryPolicy(
                MY_SOCKET_TIMEOUT_MS,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        // add to Volley Request Queue
        AppController.getInstance().addToRequestQueue(request , "request");
    }

}
