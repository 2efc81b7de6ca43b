/*
 * Wraps backend POST endpoints in Volley requests: each public method gathers a uuid and msisdn
 * (from SessionManager, or from arguments in deleteMessage and setFireBaseID), builds a
 * StringRequest or VolleyMultipartRequest whose getHeaders sends the uuid as Authorization and
 * whose getParams supplies form fields, then queues it through AppController. Responses share one
 * envelope: a boolean success, then a payload object or an error object with code and message.
 * Some success paths write into SQLiteHandler or the session's own User before calling the
 * listener interface declared beside the method. Listeners run after the method returns, and a
 * JSONException in a handler is only printed, so no further listener runs.
 */
package com.calvivia.messenger.request;

import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.calvivia.messenger.activity.SplashScreenActivity;
import com.calvivia.messenger.app.AppConfig;
import com.calvivia.messenger.app.AppController;
import com.calvivia.messenger.helper.SQLiteHandler;
import com.calvivia.messenger.helper.SessionManager;
import com.calvivia.messenger.model.Group;
import com.calvivia.messenger.model.GroupMember;
import com.calvivia.messenger.model.Message;
import com.calvivia.messenger.model.User;
import com.calvivia.messenger.util.ArbitaryEvent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * An instance keeps the Context passed to its constructor and reuses it in every call: to build a
 * SessionManager, in some calls a SQLiteHandler, and later inside response listeners to show
 * Toasts. Volley delivers those listeners on the main thread after the public method has returned.
 * Until the response or error arrives, the queued request keeps referencing that context and the
 * listener objects passed in.
 */
public class ChatVolleyRequest {
    private static final String TAG = "ChatVolleyRequest";
    private String LOG_TAG = "ChatVolleyRequest";
    int LOGOUT = -1;
    /**
     * Used both when a request is built and when its response is handled, so it has to be usable
     * for Toast.makeText at response time, not only at call time.
     */
    private Context context;

    /**
     * Static, so every instance shares one handler: each constructor call replaces it for all
     * instances. The code that reads this field (getNewMessages, getGroupDetails, pauseGroup,
     * muteGroup, removeGroupPhoto, renameGroupName, clearEverything) uses whichever handler was
     * created last. opponentData and createNewGroup declare a local db that shadows it.
     */
    private static SQLiteHandler db;

    public ChatVolleyRequest(Context context) {
        this.context = context;

        // This assignment targets the static field. Constructing a second ChatVolleyRequest with
        // another Context therefore also changes the handler that the first instance's pending
        // responses will write through.
        db = new SQLiteHandler(context);
    }

    // ------------------------------------- USER BLOCK REQUEST FROM CONTACT ----------------------

    public void blockUser(final String omsisdn, final int block,
                          final VolleyCallBackUserBlockResponse volleyCallBackUserBlockResponse) {

        // Sends a block flag for the opponent omsisdn. The uuid and msisdn are read once here and
        // captured by the anonymous request as final Strings, so a later change in SessionManager
        // does not alter this queued request's headers or body. block is sent as its decimal text,
        // so 1 becomes "1" and 0 becomes "0"; no range check is made on it.
        final SessionManager sessionManager = new SessionManager(context);

        final String uuid = sessionManager.getUuid();
        // The stored number may carry a leading "+". It is kept in this variable and removed only
        // when getParams builds the body.
        final String msisdn = sessionManager.getMsisdn();

        // A StringRequest with POST sends the map from the getParams override below as a
        // form-encoded body. It delivers the raw reply text to onResponse, which does its own JSON
        // parsing.
        StringRequest strReq = new StringRequest(Request.Method.POST,
                AppConfig.URL_BLOCK_USER, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                try {
                    // The body must be a JSON object with a boolean "success". A missing key or
                    // non-JSON text throws JSONException and goes straight to the catch at the
                    // end.
                    JSONObject jObj = new JSONObject(response);
                    Boolean success = jObj.getBoolean("success");
                    if (success) {
                        JSONObject jPayload = jObj.getJSONObject("payload");
                        String message = jPayload.getString("message");
                        Integer code = jPayload.getInt("code");
                        // Codes 120, 121 and 122 all make the same onSuccess call with the code
                        // passed through, so the listener has to tell them apart itself. A success
                        // payload with any other code calls no listener method at all.
                        if (code == 120) {
                            volleyCallBackUserBlockResponse.onSuccess(true, message, code);
                        } else if (code == 121) {
                            volleyCallBackUserBlockResponse.onSuccess(true, message, code);
                        } else if (code == 122) {
                            volleyCallBackUserBlockResponse.onSuccess(true, message, code);
                        }
                    } else {
                        JSONObject jError = jObj.getJSONObject("error");
                        int code = jError.getInt("code");
                        // For 992 the EventBus post happens before onError, so subscribers to
                        // ArbitaryEvent and this listener both react. onError runs for every error
                        // code, 992 included.
                        if (code == 992) {
                            EventBus.getDefault().post(new ArbitaryEvent(13));
                        }
                        String errorMessage = jError.getString("message");
                        volleyCallBackUserBlockResponse.onError(errorMessage, code);
                    }
                } catch (JSONException e) {
                    // Reached when parsing or a getString/getInt lookup fails. The trace is
                    // printed and none of the three listener methods is called, so a caller
                    // waiting for a result gets none.
                    e.printStackTrace();
                }
            }

        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // Volley calls this for transport failures, for timeouts after the retry and for
                // HTTP statuses outside 2xx. The VolleyError is dropped, so the listener learns
                // only that the request failed.
                volleyCallBackUserBlockResponse.onVolleyNetworkError();

            }
        }) {

            @Override
            public HashMap<String, String> getParams() {
                HashMap<String, String> stringHashMap = new HashMap<>();
                // Only the own number loses its "+": "+123456" is sent as "123456". omsisdn goes
                // out exactly as the caller passed it.
                stringHashMap.put("msisdn", msisdn.replace("+", ""));
                stringHashMap.put("Omsisdn", omsisdn);
                stringHashMap.put("block", String.valueOf(block));
                return stringHashMap;
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> stringMap = new HashMap<>();
                // The session uuid is the whole Authorization value, with no scheme prefix. Volley
                // calls getHeaders on its network thread when it opens the connection, after this
                // method has returned.
                stringMap.put("Authorization", uuid);
                return stringMap;
            }
        };

        Log.d(LOG_TAG, "default volley timeout: 2500");
        // Sets a 10000 ms socket timeout and keeps the library's default retry count and backoff
        // multiplier. With those defaults (one retry, multiplier 1), the first attempt waits 10 s
        // and the retry 20 s before the error listener fires.
        strReq.setRetryPolicy(new DefaultRetryPolicy(
                10000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(strReq, "request");
    }

    /**
     * Listener for blockUser. Every onSuccess call made here passes isSuccess true and one of the
     * codes 120, 121 or 122. onError receives the server's message and code; onVolleyNetworkError
     * carries no detail.
     */
    public interface VolleyCallBackUserBlockResponse {
        void onSuccess(Boolean isSuccess, String message, Integer code);

        void onError(String message, Integer code);

        void onVolleyNetworkError();
    }

    // --------------------------------------------- OPPONENT DATA REQUEST ----------------------

    public void opponentData(final String omsisdn, final VolleyCallBackOpponentDataResponse volleyCallBackOpponentDataResponse) {
        // Fetches the opponent's profile. On code 130, a new User is filled from the payload keys
        // ID, BLOCK, MSISDN, NAME, AVATAR and MOOD_MESSAGE and handed to updateUser, then
        // onSuccess follows. Any other success code calls nothing; error code 992 also posts
        // ArbitaryEvent(13) before onError.
        final SessionManager sessionManager = new SessionManager(context);

        final String uuid = sessionManager.getUuid();
        final String msisdn = sessionManager.getMsisdn();
        // This local handler shadows the static field. The response therefore writes through a
        // handler built from this instance's context at call time, unaffected by later constructor
        // calls.
        final SQLiteHandler db = new SQLiteHandler(context);

        JsonObjectRequest jsonRequest = new JsonObjectRequest(Request.Method.POST,
                AppConfig.URL_OPPONENT_DATA, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        });

        // Posts msisdn and Omsisdn as form fields to the opponent-data endpoint and parses the raw
        // reply text in its own listener.
        StringRequest strReq = new StringRequest(
                Request.Method.POST,
                AppConfig.URL_OPPONENT_DATA,
                new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                try {
                    Log.e(LOG_TAG, "onResponse: " + response);
                    JSONObject jObj = new JSONObject(response);
                    Log.e(LOG_TAG, "onResponse: " + jObj);
                    Boolean success = jObj.getBoolean("success");
                    if (success) {
                        JSONObject jPayload = jObj.getJSONObject("payload");
                        Integer code = jPayload.getInt("code");
                        Log.e(LOG_TAG, "onResponse: " + jPayload);
                        if (code == 130) {
                            User user = new User();
                            // getInt and getString throw when a key is absent. A payload missing
                            // any of these six fields reaches the catch, and the user row is not
                            // updated.
                            user.setId(jPayload.getInt("ID"));
                            user.setBlockStatus(jPayload.getInt("BLOCK"));
                            user.setMsisdn(jPayload.getString("MSISDN"));
                            user.setDefinedName(jPayload.getString("NAME"));
                            user.setAvatar(jPayload.getString("AVATAR"));
                            user.setMoodMessage(jPayload.getString("MOOD_MESSAGE"));
                            user.setBlockStatus(jPayload.getInt("BLOCK"));
                            // The registration flag is set to 1 unconditionally; the payload has
                            // no field for it, so every user written by this path is recorded as
                            // registered.
                            user.setIsRegistered(1);

                            // updateUser is called before onSuccess, so a listener that reloads
                            // this user from the local store does so after the write was issued.
                            db.updateUser(user);

                            volleyCallBackOpponentDataResponse.onSuccess(true, code);
                        }
                    } else {
                        JSONObject jError = jObj.getJSONObject("error");
                        int code = jError.getInt("code");
                        String errorMessage = jError.getString("message");
                        // Here the message is read before the event is posted, so a missing
                        // "message" key skips both the event and onError. blockUser reads it after
                        // posting, so there the event still goes out.
                        if (code == 992) {
                            EventBus.getDefault().post(new ArbitaryEvent(13));
                        }
                        volleyCallBackOpponentDataResponse.onError(errorMessage, code);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // Every VolleyError ends here with no detail passed on, and no local row is
                // touched.
                volleyCallBackOpponentDataResponse.onVolleyNetworkError();
            }
        }) {

            @Override
            public HashMap<String, String> getParams() {
                HashMap<String, String> stringHashMap = new HashMap<>();
                // The own number loses its "+" as in blockUser; omsisdn is sent unchanged.
                stringHashMap.put("msisdn", msisdn.replace("+", ""));
                stringHashMap.put("Omsisdn", omsisdn);
                return stringHashMap;
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> stringMap = new HashMap<>();
                stringMap.put("Authorization", uuid);
                return stringMap;
            }
        };

        Log.d(LOG_TAG, "default volley timeout: 2500");
        // Same 10000 ms policy as blockUser: under Volley's default count and multiplier, one
        // retry at 20 s.
        strReq.setRetryPolicy(new DefaultRetryPolicy(
                10000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(strReq, "request");


    }

    /**
     * Listener for opponentData. onSuccess is called only for code 130, after updateUser, with
     * isSuccess true.
     */
    public interface VolleyCallBackOpponentDataResponse {
        void onSuccess(Boolean isSuccess, Integer code);

        void onError(String message, Integer code);

        void onVolleyNetworkError();
    }

    // -------------------------------------- CREATE NEW GROUP REQUEST -------------------

    public void createNewGroup(final List<String> msisdnList, final String groupName, final String picture,
                               final VolleyCallBackCreateNewGroupResponse volleyCallBackCreateNewGroupResponse) {

        Log.e(LOG_TAG, "createNewGroup: " + msisdnList + " " + groupName + " " + picture);

        // Creates a group on the server from msisdnList, groupName and picture. On code 503, only
        // the server-assigned chatGroupId and chatGroupName are copied into a new Group and passed
        // to addGroup before onSuccess; this method writes no status, avatar or member rows. In
        // this class, getGroupDetails is the method that stores those for a group.
        final SessionManager sessionManager = new SessionManager(context);
        final String uuid = sessionManager.getUuid();
        final String msisdn = sessionManager.getMsisdn();

        // A local handler that shadows the static field, as in opponentData.
        final SQLiteHandler db = new SQLiteHandler(context);

        StringRequest strReq = new StringRequest(Request.Method.POST,
                AppConfig.URL_CREATE_GROUP, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                try {
                    JSONObject jObj = new JSONObject(response);
                    Boolean success = jObj.getBoolean("success");
                    Log.e(LOG_TAG, "onResponse: " + jObj);
                    if (success) {
                        JSONObject jPayload = jObj.getJSONObject("payload");
                        Integer code = jPayload.getInt("code");
                        Log.e(LOG_TAG, "onResponse: " + jPayload);
                        // Only 503 counts as created; a success payload with another code calls no
                        // listener method.
                        if (code == 503) {

                            Group group = new Group();
                            // The group id is read as a String. On Android's org.json, getString
                            // also converts a numeric JSON value to its text, so an id sent as 42
                            // is stored as "42".
                            group.setId(jPayload.getString("chatGroupId"));
                            group.setName(jPayload.getString("chatGroupName"));
                            db.addGroup(group);

                            volleyCallBackCreateNewGroupResponse.onSuccess(true, code);

                        }
                    } else {
                        JSONObject jError = jObj.getJSONObject("error");
                        int code = jError.getInt("code");
                        if (code == 992) {
                            EventBus.getDefault().post(new ArbitaryEvent(13));
                        }
                        String errorMessage = jError.getString("message");
                        // Every error code reaches onError with the server message; 992 also posts
                        // ArbitaryEvent(13) first.
                        volleyCallBackCreateNewGroupResponse.onError(errorMessage, code);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(LOG_TAG, "onErrorResponse: " + error);
                // The VolleyError is only logged; the listener gets no detail.
                volleyCallBackCreateNewGroupResponse.onVolleyNetworkError();
            }
        }) {

            @Override
            public HashMap<String, String> getParams() {
                HashMap<String, String> stringHashMap = new HashMap<>();
                // The own number loses its leading "+"; the group name and picture are sent as
                // passed.
                stringHashMap.put("msisdn", msisdn.replace("+", ""));
                stringHashMap.put("g_name", groupName);
                stringHashMap.put("picture", picture);
                // Members go out as bracket-indexed keys in list order: for ["111","222"] the body
                // holds u_MSISDN[0]=111 and u_MSISDN[1]=222, with the brackets percent-encoded as
                // %5B and %5D by the form encoding. An empty list adds no member keys at all.
                // Member numbers keep any "+" they carry, unlike the own number.
                for (int i = 0; i < msisdnList.size(); i++) {
                    // With a String argument this resolves to String.valueOf(Object), so a null
                    // element is sent as the text "null" rather than failing.
                    stringHashMap.put("u_MSISDN[" + i + "]", String.valueOf(msisdnList.get(i)));
                }
                return stringHashMap;
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> stringMap = new HashMap<>();
                stringMap.put("Authorization", uuid);
                return stringMap;
            }
        };

        Log.d(LOG_TAG, "default volley timeout: 2500");
        strReq.setRetryPolicy(new DefaultRetryPolicy(
                10000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(strReq, "request");
    }

    public interface VolleyCallBackCreateNewGroupResponse {
        void onSuccess(Boolean isSuccess, Integer code);

        void onError(String message, Integer code);

        void onVolleyNetworkError();
    }

    // ---------------------------------------------- UPDATE CHAT SETTING REQUEST -------------------------

    public void updateChatSetting(final String setting, final Integer status,
                                  final VolleyCallBackUpdateChatSettingResponse volleyCallBackUpdateChatSettingResponse) {

        // Changes one chat setting on the server and, on code 534, mirrors the new status into the
        // session's own User. setting must match "SEEN", "TYPING" or "LAST_ONLINE" exactly,
        // because a String switch uses equals, so "seen" matches nothing. Any other value is still
        // sent. If the server answers 534, it is still reported as success, and the stored user is
        // written back unchanged.
        final SessionManager sessionManager = new SessionManager(context);

        final String uuid = sessionManager.getUuid();
        final String msisdn = sessionManager.getMsisdn();

        StringRequest strReq = new StringRequest(Request.Method.POST,
                AppConfig.URL_CHAT_SETTINGS, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {

                try {
                    JSONObject jObj = new JSONObject(response);
                    Boolean success = jObj.getBoolean("success");
                    Log.e(LOG_TAG, "onResponse: " + jObj);
                    if (success) {
                        JSONObject jPayload = jObj.getJSONObject("payload");
                        Integer code = jPayload.getInt("code");
                        Log.e(LOG_TAG, "onResponse: " + jPayload);
                        if (code == 534) {
                            // The session user is read when the response arrives, not when the
                            // call is made. Changes saved to it in between are kept, and only the
                            // one setting is overwritten.
                            User user = sessionManager.getMyData();

                            switch (setting) {
                                case "SEEN":
                                    user.setSettingSeen(status);
                                    break;
                                case "TYPING":
                                    user.setSettingTyping(status);
                                    break;
                                case "LAST_ONLINE":
                                    user.setSettingLastOnline(status);
                                    break;
                            }
                            // setMyData runs before onSuccess, so the listener can read the
                            // updated setting back from SessionManager.
                            sessionManager.setMyData(user);

                            volleyCallBackUpdateChatSettingResponse.onSuccess(true, code);

                        }
                    } else {
                        JSONObject jError = jObj.getJSONObject("error");
                        int code = jError.getInt("code");
                        // 992 posts ArbitaryEvent(13) first; every error code then reaches onError
                        // with the server message.
                        if (code == 992) {
                            EventBus.getDefault().post(new ArbitaryEvent(13));
                        }
                        String errorMessage = jError.getString("message");
                        volleyCallBackUpdateChatSettingResponse.onError(errorMessage, code);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }

        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(LOG_TAG, "onErrorResponse: " + error);
                volleyCallBackUpdateChatSettingResponse.onVolleyNetworkError();

            }
        }) {

            @Override
            public HashMap<String, String> getParams() {
                HashMap<String, String> stringHashMap = new HashMap<>();
                // The own number is sent without "+"; setting is sent exactly as given.
                stringHashMap.put("msisdn", msisdn.replace("+", ""));
                stringHashMap.put("setting", setting);
                // String.valueOf with an Integer picks the Object overload: status 1 is sent as
                // "1", and a null status as the text "null".
                stringHashMap.put("status", String.valueOf(status));
                Log.e(LOG_TAG, "getParams: " + stringHashMap);
                return stringHashMap;
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> stringMap = new HashMap<>();
                stringMap.put("Authorization", uuid);
                return stringMap;
            }
        };

        Log.d(LOG_TAG, "default volley timeout: 2500");
        strReq.setRetryPolicy(new DefaultRetryPolicy(
                10000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(strReq, "request");
    }

    /**
     * Listener for updateChatSetting. onSuccess fires only for code 534, after the session user
     * has been saved.
     */
    public interface VolleyCallBackUpdateChatSettingResponse {
        void onSuccess(Boolean isSuccess, Integer code);

        void onError(String message, Integer code);

        void onVolleyNetworkError();

    }

    // ---------------------------------------------- UPDATE USER PROFILE REQUEST -------------------------

    public interface VolleyCallBackUpdateUserProfileResponse {
        /**
         * onSuccess carries no data. By the time it runs, the session user already holds the new
         * name and the avatar returned by the server.
         */
        void onSuccess();

        void onError();

        void onVolleyNetworkError();
    }

    /**
     * Sends a new display name and base64 picture. The msisdn here comes from getMyData() rather
     * than getMsisdn() and is sent as stored, with no "+" removal. Both it and the uuid are read
     * now, at call time, and captured for the request.
     */
    public void updateUserProfile(final String name, final String base64Image,
                                  final VolleyCallBackUpdateUserProfileResponse callback) {

        final SessionManager sessionManager = new SessionManager(context);

        final String msisdn = sessionManager.getMyData().getMsisdn();
        final String uuid = sessionManager.getUuid();

        StringRequest strReq = new StringRequest(Request.Method.POST,
                AppConfig.URL_UPDATE_USER, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {

                try {
                    JSONObject jObj = new JSONObject(response);
                    Log.d(LOG_TAG, "update profile json result: " + jObj.toString());
                    Boolean success = jObj.getBoolean("success");
                    // This success branch reads no payload code. The name saved locally is the
                    // argument, while the avatar is taken from payload.AVATAR. A missing AVATAR
                    // throws before setMyData, so nothing is saved and onSuccess is not called.
                    if (success) {
                        User user = sessionManager.getMyData();
                        user.setDefinedName(name);
                        user.setAvatar(jObj.getJSONObject("payload").getString("AVATAR"));
                        sessionManager.setMyData(user);

                        callback.onSuccess();

                    } else {
                        JSONObject jError = jObj.getJSONObject("error");
                        int code = jError.getInt("code");
                        // 991 and 992 both post ArbitaryEvent(13) and show a Toast. Every error
                        // code, listed or not, then reaches onError, which carries no code.
                        switch (code) {
                            case 991:
                                EventBus.getDefault().post(new ArbitaryEvent(13));
                                Toast.makeText(context, "player not exist in DB", Toast.LENGTH_SHORT).show();
                                break;
                            case 992:
                                EventBus.getDefault().post(new ArbitaryEvent(13));
                                Toast.makeText(context, "Uuid is wrong for this player", Toast.LENGTH_SHORT).show();
                                break;
                        }
                        callback.onError();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }

        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // The listener is called before the log line; any VolleyError ends the request
                // with no local change.
                callback.onVolleyNetworkError();
                Log.e(LOG_TAG, "update profile volley server error " + error.toString());
            }
        }) {

            // These methods override Request.getHeaders and getParams even without @Override,
            // because their signatures match. If either were renamed, Volley would fall back to
            // the base versions, which send no Authorization header and no body fields.
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                params.put("Authorization", uuid);
                return params;
            }

            public Map<String, String> getParams() {
                Map<String, String> stringMap = new HashMap<>();
                stringMap.put("msisdn", msisdn);
                stringMap.put("name", name);
                // The base64 text goes into a form-encoded body, so its "+", "/" and "="
                // characters are percent-encoded as %2B, %2F and %3D on the way out.
                stringMap.put("picture", base64Image);
                return stringMap;
            }

        };
        strReq.setRetryPolicy(new DefaultRetryPolicy(
                10000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(strReq, "request");
    }

    // ---------------------------------------------------------------------------

    public interface DeleteMessageListener {
        void onSuccess();

        void onError();

        void onVolleyNetworkError();
    }

    /**
     * function make Volley request to delete chat message
     *
     * @param callback
     * @param msisdn
     * @param Omsisdn
     * @param messages_id
     * @param opponent
     * @param uuid
     */
    public void deleteMessage(
            final DeleteMessageListener callback,
            final String msisdn,
            final String Omsisdn,
            final List<String> messages_id,
            final int opponent,
            final String uuid,
            final String target
    ) {
        // Deletes messages by id for one conversation. Every identity value comes from the
        // arguments, not from SessionManager, and msisdn is sent as passed, including any "+". On
        // success onSuccess runs. A success:false reply shows Toasts for 300, 991 and 992 and
        // logs, but calls no listener method, so the listener hears only onSuccess or
        // onVolleyNetworkError.
        StringRequest strReq = new StringRequest(Request.Method.POST,
                AppConfig.URL_CHAT_DELETE_MESSAGE, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                try {
                    JSONObject jObj = new JSONObject(response);
                    Log.d(LOG_TAG, "delete message json result: " + jObj.toString());

                    Boolean success = jObj.getBoolean("success");
                    if (success) {
                        callback.onSuccess();

                    } else {
                        // Codes other than 300, 991 and 992 fall through the switch with no Toast,
                        // leaving only the log line.
                        JSONObject message = jObj.getJSONObject("error");
                        int code = message.getInt("code");
                        switch (code) {
                            case 300:
                                Toast.makeText(context, "opponent undefined", Toast.LENGTH_SHORT).show();
                                break;
                            case 991:
                                EventBus.getDefault().post(new ArbitaryEvent(13));
                                Toast.makeText(context, "player not exist in DB", Toast.LENGTH_SHORT).show();
                                break;
                            case 992:
                                EventBus.getDefault().post(new ArbitaryEvent(13));
                                Toast.makeText(context, "Uuid is wrong for this player", Toast.LENGTH_SHORT).show();
                                break;
                        }
                        Log.d(LOG_TAG, "onResponse: delete message not success ");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // For any VolleyError, the listener is called before the error is logged.
                callback.onVolleyNetworkError();
                Log.e(LOG_TAG, "delete message volley server error " + error.toString());
            }
        }) {

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                params.put("Authorization", uuid);
                return params;
            }

            @Override
            public Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("msisdn", msisdn);
                params.put("Omsisdn", Omsisdn);
                // The opponent int goes out as decimal text, for example 1 as "1"; target is sent
                // as given.
                params.put("opponent", String.valueOf(opponent));
                params.put("target", target);
                // Ids become m_id[0], m_id[1] and so on in list order: ["a1","b2"] yields
                // m_id[0]=a1 and m_id[1]=b2. An empty list sends no m_id keys, so only the four
                // fixed fields reach the server.
                for (int i = 0; i < messages_id.size(); i++) {
                    params.put("m_id[" + i + "]", messages_id.get(i));
                }

                return params;
            }
        };
        strReq.setRetryPolicy(new DefaultRetryPolicy(
                10000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(strReq, "request");
    }

    public interface SetFirebaseIDListener {
        void onSuccess();

        void onError();

        void onVolleyNetworkError();
    }

    /**
     * function make Volley request to set the firebase id of the user
     *
     * @param callback
     * @param msisdn
     * @param uuid
     * @param firebase_id
     */
    public void setFireBaseID(
            final SetFirebaseIDListener callback,
            final String msisdn,
            final String uuid,
            final String firebase_id
    ) {
        // Sends firebase_id under the form key fb_id for msisdn; both are passed in together with
        // the uuid. Success calls onSuccess. For error codes 991 and 992 this handler only shows a
        // Toast and posts no ArbitaryEvent, and no error code reaches onError.
        StringRequest strReq = new StringRequest(Request.Method.POST,
                AppConfig.URL_CHAT_SET_FIREBASE_ID, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                try {
                    JSONObject jObj = new JSONObject(response);
                    Log.d(LOG_TAG, "set firebase id json result: " + jObj.toString());
                    Boolean success = jObj.getBoolean("success");

                    if (success) {
                        callback.onSuccess();

                    } else {
                        JSONObject message = jObj.getJSONObject("error");
                        int code = message.getInt("code");
                        switch (code) {
                            case 991:
                                Toast.makeText(context, "user not exist in DB", Toast.LENGTH_SHORT).show();
                                break;
                            case 992:
                                Toast.makeText(context, "Uuid is wrong for this user", Toast.LENGTH_SHORT).show();
                                break;
                        }
                        Log.d(LOG_TAG, "set firebase id ");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                callback.onVolleyNetworkError();
                Log.e(LOG_TAG, "set firebase id server error " + error.toString());
            }
        }) {

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                params.put("Authorization", uuid);
                return params;
            }

            @Override
            public Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("msisdn", msisdn);
                // Neither value is altered; msisdn keeps any "+" the caller included.
                params.put("fb_id", firebase_id);

                return params;
            }
        };
        strReq.setRetryPolicy(new DefaultRetryPolicy(
                10000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(strReq, "request");
    }

    /**
     * onSuccess is declared to throw JSONException. getNewMessages calls it inside its try block,
     * so such an exception from the implementation is caught there and only printed.
     */
    public interface NewMessagesResponseListener {
        void onError();

        void onSuccess() throws JSONException;

        void onVolleyNetworkError();
    }

    public void getNewMessages(final NewMessagesResponseListener callback, final String OmsisdnOrGroupId, final String target) {
        // Pulls messages newer than the last one stored for a conversation and stores each through
        // addMessage before onSuccess. The last id is read synchronously when the call is made,
        // not when the reply arrives, so two overlapping calls for one conversation send the same
        // m_id.
        final SessionManager sessionManager = new SessionManager(context);

        final String uuid = sessionManager.getUuid();
        // The "+" is stripped once here, so conv_id, the status and delete comparisons and the
        // params all use the bare number.
        final String msisdn = sessionManager.getMsisdn().replace("+", "");

        String conv_id;
        // For "direct", the key joins both numbers in lexicographic order with "_", so both
        // participants derive the same id: own "111" with opponent "222" gives "111_222" from
        // either side. The comparison is on Strings, so "9" and "10" give "10_9". Any other target
        // uses the argument itself as the conversation id.
        if (target.equals("direct")) {
            if (msisdn.compareTo(OmsisdnOrGroupId) < 0) {
                conv_id = msisdn + "_" + OmsisdnOrGroupId;
            } else {
                conv_id = OmsisdnOrGroupId + "_" + msisdn;
            }
        } else {
            conv_id = OmsisdnOrGroupId;
        }
        // getLastMessageID is queried with this key through the shared static handler. When it
        // returns null, "0" is sent as the message id instead.
        String last_message_id = db.getLastMessageID(conv_id);
        if (last_message_id == null) {
            last_message_id = "0";
        }

        // The anonymous request can capture only effectively final locals, and last_message_id is
        // reassigned above, so it needs this final copy.
        final String finalLast_message_id = last_message_id;
        StringRequest strReq = new StringRequest(Request.Method.POST,
                AppConfig.URL_CHAT_GET_NEW_MESSAGES, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                try {
                    final JSONObject jObj = new JSONObject(response);
                    Log.d(LOG_TAG, "get new messages json result: " + jObj.toString());

                    Boolean success = jObj.getBoolean("success");

                    if (success) {

                        JSONObject jPayload = jObj.getJSONObject("payload");
                        JSONArray messages_json = jPayload.getJSONArray("result");
                        // An empty result array stores nothing and still calls onSuccess.
                        for (int i = 0; i < messages_json.length(); i++) {
                            JSONObject json_message = messages_json.getJSONObject(i);

                            Message message = new Message();
                            message.setId(json_message.getString("_id"));
                            // The con_id from the server is stored as received; the locally
                            // computed conv_id is used only for the lookup above.
                            message.setConv_id(json_message.getString("con_id"));
                            message.setFrom(json_message.getString("from"));
                            message.setTo(json_message.getString("to"));
                            message.setMessage_type(json_message.getInt("m_type"));
                            message.setTarget(json_message.getString("target"));
                            message.setText(json_message.getString("message"));
                            message.setTime(json_message.getString("message_time"));
                            message.setReply(json_message.getString("reply"));

                            JSONArray status_array = json_message.getJSONArray("status");
                            boolean status_flag = false;
                            // For someone else's message, the status list collapses to whether the
                            // own number is in it: own "111" with status ["111","333"] stores
                            // "[111]", and with ["333"] stores "[0]". For the own message the
                            // whole array is kept as its JSON text, so ["222","333"] is stored as
                            // that string, quotes included.
                            if (!message.getFrom().equals(msisdn)) {
                                for (int j = 0; j < status_array.length(); j++) {
                                    String x = status_array.getString(j);
                                    if (x.equals(msisdn)) {
                                        status_flag = true;
                                        break;
                                    }
                                }
                                if (status_flag) {
                                    message.setStatus("[" + msisdn + "]");
                                } else {
                                    message.setStatus("[" + 0 + "]");
                                }
                            } else {
                                message.setStatus(status_array.toString());
                            }

                            JSONArray delete_array = json_message.getJSONArray("delete");
                            boolean delete_flag = false;
                            // The delete list is scanned for every message, whoever sent it.
                            // deleted holds the own number when that number appears there, and "0"
                            // otherwise.
                            for (int j = 0; j < delete_array.length(); j++) {
                                String x = delete_array.getString(j);
                                if (x.equals(msisdn)) {
                                    delete_flag = true;
                                    break;
                                }
                            }
                            if (delete_flag) {
                                message.setDeleted(msisdn);
                            } else {
                                message.setDeleted("0");
                            }

                            // Each message is stored as soon as it is parsed. If a later element
                            // fails to parse, the earlier ones are already written and onSuccess
                            // does not run.
                            db.addMessage(message);

                        }
                        callback.onSuccess();

                    } else {
                        JSONObject jError = jObj.getJSONObject("error");
                        int code = jError.getInt("code");
                        switch (code) {
                            case 530:
                                // No new messages: a success, and only that.
                                callback.onSuccess();
                                // The return skips the log and onError that follow the switch;
                                // every other code, listed or not, reaches them.
                                return;
                            case 991:
                                EventBus.getDefault().post(new ArbitaryEvent(13));
                                Toast.makeText(context, "user not exist in DB", Toast.LENGTH_SHORT).show();
                                break;
                            case 992:
                                EventBus.getDefault().post(new ArbitaryEvent(13));
                                Toast.makeText(context, "Uuid is wrong for this player", Toast.LENGTH_SHORT).show();
                                break;
                        }
                        Log.d(LOG_TAG, "onResponse: new messages details not success ");
                        // Reached by 991 and 992 after their event and Toast, and directly by any
                        // unlisted code.
                        callback.onError();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                callback.onVolleyNetworkError();
                Log.e(LOG_TAG, "get new messages volley server error " + error.toString());
            }
        }) {

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                params.put("Authorization", uuid);
                // only the header names are logged, the token stays out of the log
                Log.e(TAG, "getHeaders: " + params.keySet());
                return params;
            }

            @Override
            public Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                // msisdn was already stripped above, so this replace finds no "+" to remove. m_id
                // is the value captured before the request was queued.
                params.put("msisdn", msisdn.replace("+", ""));
                params.put("Omsisdn", OmsisdnOrGroupId);
                params.put("m_id", finalLast_message_id);
                params.put("target", target);
                Log.e(TAG, "getParams: " + params);
                return params;
            }
        };
        // A 3000 ms timeout, shorter than the 10000 ms used by the other StringRequests here. With
        // Volley's default one retry and multiplier 1, the attempts wait 3 s and then 6 s.
        strReq.setRetryPolicy(new DefaultRetryPolicy(
                3000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(strReq, "request");
    }

    // ------------------------------------------ GET GROUP DETAILS REQUEST -----------------

    public interface VolleyCallBackGetGroupDetailsResponse {
        /**
         * Listener for getGroupDetails. onSuccess runs after every local write for the group has
         * been issued.
         */
        void onSuccess();

        void onError();

        void onVolleyNetworkError();
    }

    /**
     * Rebuilds the local record of one group from the server: first the group row, then the member
     * statuses, then any member users missing from the user table. A success:false reply shows
     * Toasts for 513, 991 and 992 and calls no listener method, so only onSuccess and
     * onVolleyNetworkError reach the listener.
     */
    public void getGroupDetails(final String groupId, final VolleyCallBackGetGroupDetailsResponse callback) {
        final SessionManager sessionManager = new SessionManager(context);

        // Read through getMsisdn() for the params. The own-member check further down compares
        // against getMyData().getMsisdn(), a separate read from SessionManager.
        final String msisdn = sessionManager.getMsisdn();
        final String uuid = sessionManager.getUuid();

        StringRequest strReq = new StringRequest(Request.Method.POST,
                AppConfig.URL_GROUP_DETAILS, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {

                try {
                    JSONObject jObj = new JSONObject(response);
                    Log.d(LOG_TAG, "getGroupDetails: " + jObj.toString());
                    String TAG = "Sam's TAG";
                    Boolean success = jObj.getBoolean("success");
                    if (success) {
                        Log.d(TAG, "onResponse: success");
                        JSONObject jPayload = jObj.getJSONObject("payload");
                        Group group = new Group();
                        List<GroupMember> group_members = new ArrayList<>();

                        group.setId(jPayload.getString("chatGroupId"));
                        group.setGroupStatus(jPayload.getInt("chatGroupStatus"));
                        group.setName(jPayload.getString("chatGroupName"));
                        // The avatar token is read as an int and stored as its decimal text, so a
                        // token of 57 is saved as "57". removeGroupPhoto later stores "0" in the
                        // same field.
                        group.setAvatar(String.valueOf(jPayload.getInt("chatGroupAvatarToken")));

                        JSONArray group_users = jPayload.getJSONArray("users");
                        // Each users entry needs msisdn, name, avatar, player_status and mute. One
                        // missing key aborts the whole response before anything is stored, because
                        // every database write comes after this loop.
                        for (int i = 0; i < group_users.length(); i++) {
                            JSONObject json = group_users.getJSONObject(i);
                            GroupMember member = new GroupMember();
                            User user = new User();
                            user.setMsisdn(json.getString("msisdn"));
                            user.setDefinedName(json.getString("name"));
                            user.setAvatar(json.getString("avatar"));

                            member.setStatus(json.getInt("player_status"));
                            member.setMute(json.getInt("mute"));

                            Log.e(TAG, "onResponse: " + member.getStatus() + " " + group.getGroupMyStatus());
                            // The entry whose msisdn equals the session user's number supplies the
                            // group's own status and mute. The match is exact String equality, so
                            // if no entry matches, these two fields stay as the new Group had
                            // them.
                            if (user.getMsisdn().equals(sessionManager.getMyData().getMsisdn())) {
                                group.setGroupMyStatus(member.getStatus());
                                group.setMute(member.getMute());
                            }
                            Log.e(TAG, "onResponse: " + member.getStatus() + " " + group.getGroupMyStatus());
                            member.setUser(user);
                            group_members.add(member);
                        }

                        // The group row is written first, and the status reset for the group is
                        // issued before the loop. The rows written by addGroupMember for the
                        // listed members are therefore the last writes for them in this response.
                        db.addGroup(group);
                        db.setAllGroupMembersStatusToRemoved(group.getId());
                        for (int i = 0; i < group_members.size(); i++) {
                            GroupMember member = group_members.get(i);
                            Log.d(TAG, "onResponse: adding member " + member.toString());
                            db.addGroupMember(group.getId(), member);
                            // checkUser decides for each member whether addUser runs. Users it
                            // reports as present are not passed to addUser, and new ones are
                            // inserted with only msisdn, name and avatar.
                            if (!db.checkUser(member.getUser().getMsisdn())) {
                                Log.d(TAG, "onResponse: user not exists adding him " + member.getUser().toString());
                                db.addUser(member.getUser());
                            }
                        }

                        callback.onSuccess();

                    } else {
                        JSONObject message = jObj.getJSONObject("error");
                        int code = message.getInt("code");
                        // No case calls onError, so the listener stays silent for 513, 991, 992
                        // and any other code.
                        switch (code) {
                            case 513:
                                Toast.makeText(context, "group not exist in DB", Toast.LENGTH_SHORT).show();
                                break;
                            case 991:
                                EventBus.getDefault().post(new ArbitaryEvent(13));
                                Toast.makeText(context, "player not exist in DB", Toast.LENGTH_SHORT).show();
                                break;
                            case 992:
                                EventBus.getDefault().post(new ArbitaryEvent(13));
                                Toast.makeText(context, "Uuid is wrong for this player", Toast.LENGTH_SHORT).show();
                                break;
                        }
                        Log.d(LOG_TAG, "onResponse: request location not success ");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }

        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                callback.onVolleyNetworkError();
                Log.e(LOG_TAG, "request location volley server error " + error.toString());
            }
        }) {

            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                params.put("Authorization", uuid);
                return params;
            }

            public Map<String, String> getParams() {
                Map<String, String> stringMap = new HashMap<>();
                // The "+" is stripped here. leaveGroup and the other group edits below send
                // getMyData().getMsisdn() as stored instead.
                stringMap.put("msisdn", msisdn.replace("+", ""));
                stringMap.put("chat_group_id", groupId);
                Log.e(TAG, "getParams: +" + stringMap);
                return stringMap;
            }

        };
        //Declare the timeout values for
        //connecting and retrieving the URL
        strReq.setRetryPolicy(new DefaultRetryPolicy(
                10000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(strReq, "request");
    }

    // *---------------------------------------------------------------------------------------------------*
    // *--------------------------- this function make Volley request to logout ---------------------------*
    // *---------------------------------------------------------------------------------------------------*
    public interface LogoutListener {
        /**
         * logout calls only onSuccess and onVolleyNetworkError on this listener.
         */
        void onSuccess();

        void onError(int code);

        void onVolleyNetworkError();
    }

    /**
     * Tells the server to end this session. Success calls onSuccess and nothing else; this method
     * clears no local data itself. For 991 and 992 it posts ArbitaryEvent(13), no server error
     * reaches onError, and other codes produce no visible effect.
     */
    public void logout(final LogoutListener callback) {
        final SessionManager sessionManager = new SessionManager(context);

        // Read from the session user at call time and sent without "+" removal.
        final String msisdn = sessionManager.getMyData().getMsisdn();
        final String uuid = sessionManager.getUuid();
        StringRequest strReq = new StringRequest(Request.Method.POST,
                AppConfig.URL_LOGOUT, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                try {
                    final JSONObject jObj = new JSONObject(response);

                    Log.d(LOG_TAG, "logout json result: " + jObj.toString());
                    Boolean success = jObj.getBoolean("success");
                    if (success) {

                        callback.onSuccess();

                    } else {                            // false - some error has occurred
                        JSONObject jError = jObj.getJSONObject("error");
                        int code = jError.getInt("code");
                        // 991 and 992 share the same action. Any other code ends here with no
                        // visible effect, and a reply without an error object throws into the
                        // catch.
                        switch (code) {
                            case 992:
                                EventBus.getDefault().post(new ArbitaryEvent(13));
                                break;
                            case 991:
                                EventBus.getDefault().post(new ArbitaryEvent(13));
                                break;
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {

                // Network failures reach the listener; nothing is cleared locally on this path.
                callback.onVolleyNetworkError();
                Log.e(LOG_TAG, "logout volley server error " + error.toString());
            }
        }) {

            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                params.put("Authorization", uuid);
                return params;
            }

            public Map<String, String> getParams() {
                Map<String, String> stringMap = new HashMap<>();
                stringMap.put("msisdn", msisdn);
                Log.e(TAG, "getParams: " + stringMap);
                return stringMap;
            }

        };
        //Declare the timeout values for
        //connecting and retrieving the URL
        strReq.setRetryPolicy(new DefaultRetryPolicy(
                10000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(strReq, "request");
    }

    // *------------------------------------------------*
    // *-------------- CLEAR EVERYTHING ----------------*
    // *------------------------------------------------*

    private void logout() {
        // The clearing runs first, so SplashScreenActivity is started only after clearCache and
        // truncateTable have been called.
        clearEverything();

        Intent intent = new Intent(context, SplashScreenActivity.class);
        context.startActivity(intent);
    }

    /**
     * The session cache is cleared first, then truncateTable runs on the shared static handler,
     * which is whichever one the last constructor call set.
     */
    private void clearEverything() {
        final SessionManager sessionManager = new SessionManager(context);
        sessionManager.clearCache();
        db.truncateTable();
    }

    // ------------------------------------------ LEAVE GROUP REQUEST ---------------------

    public interface LeaveGroupListener {
        /**
         * onError(code) receives every code other than 300, 991 and 992, which leaveGroup handles
         * itself with a Toast.
         */
        void onSuccess();

        void onError(int code);

        void onVolleyNetworkError();
    }

    /**
     * Leaves a group. Success calls onSuccess without touching local data. This is the one switch
     * in the class with a default: codes 300, 991 and 992 show a Toast and call no listener
     * method, while any other code calls onError with that code, so 515 gives onError(515).
     */
    public void leaveGroup(final String chat_group_id, final LeaveGroupListener callback) {

        final SessionManager sessionManager = new SessionManager(context);

        final String msisdn = sessionManager.getMyData().getMsisdn();
        final String uuid = sessionManager.getUuid();

        StringRequest strReq = new StringRequest(Request.Method.POST,
                AppConfig.URL_LEAVE_GROUP, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {

                try {
                    JSONObject jObj = new JSONObject(response);
                    Log.d(LOG_TAG, "leave group json result: " + jObj.toString());
                    Boolean success = jObj.getBoolean("success");
                    if (success) {

                        callback.onSuccess();

                    } else {
                        JSONObject message = jObj.getJSONObject("error");
                        int code = message.getInt("code");
                        switch (code) {
                            case 300:
                                Toast.makeText(context, "opponent undefined", Toast.LENGTH_SHORT).show();
                                break;
                            case 991:
                                EventBus.getDefault().post(new ArbitaryEvent(13));
                                Toast.makeText(context, "player not exist in DB", Toast.LENGTH_SHORT).show();
                                break;
                            case 992:
                                EventBus.getDefault().post(new ArbitaryEvent(13));
                                Toast.makeText(context, "Uuid is wrong for this player", Toast.LENGTH_SHORT).show();
                                break;
                            default:
                                callback.onError(code);
                                break;
                        }
                        Log.d(LOG_TAG, "onResponse: request location not success ");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }

        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                callback.onVolleyNetworkError();
                Log.e(LOG_TAG, "request location volley server error " + error.toString());
            }
        }) {

            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                params.put("Authorization", uuid);
                return params;
            }

            public Map<String, String> getParams() {
                Map<String, String> stringMap = new HashMap<>();
                // msisdn is sent as stored in the session user, "+" included if present.
                stringMap.put("msisdn", msisdn);
                stringMap.put("chat_group_id", chat_group_id);

                Log.e(TAG, "getParams: " + stringMap);

                return stringMap;
            }

        };
        //Declare the timeout values for
        //connecting and retrieving the URL
        strReq.setRetryPolicy(new DefaultRetryPolicy(
                10000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(strReq, "request");
    }

    // ------------------------------------------ ADD GROUP PHOTO ---------------------

    public interface addGroupPhotoListener {
        void onSuccess();

        void onError();

        void onVolleyNetworkError();
    }

    /**
     * Uploads a base64 group picture as a form field. Success calls onSuccess only; this method
     * does not change the local group avatar. Error replies show Toasts for 300, 991 and 992 and
     * reach no listener method.
     */
    public void addGroupPhoto(final String chat_group_id, final String pictureBase64, final addGroupPhotoListener callback) {

        final SessionManager sessionManager = new SessionManager(context);

        final String msisdn = sessionManager.getMyData().getMsisdn();
        final String uuid = sessionManager.getUuid();

        StringRequest strReq = new StringRequest(Request.Method.POST,
                AppConfig.URL_ADD_GROUP_PHOTO, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {

                try {
                    JSONObject jObj = new JSONObject(response);
                    Log.d(LOG_TAG, "add group json result: " + jObj.toString());
                    Boolean success = jObj.getBoolean("success");
                    if (success) {

                        callback.onSuccess();

                    } else {
                        JSONObject message = jObj.getJSONObject("error");
                        int code = message.getInt("code");
                        switch (code) {
                            case 300:
                                Toast.makeText(context, "opponent undefined", Toast.LENGTH_SHORT).show();
                                break;
                            case 991:
                                EventBus.getDefault().post(new ArbitaryEvent(13));
                                Toast.makeText(context, "player not exist in DB", Toast.LENGTH_SHORT).show();
                                break;
                            case 992:
                                EventBus.getDefault().post(new ArbitaryEvent(13));
                                Toast.makeText(context, "Uuid is wrong for this player", Toast.LENGTH_SHORT).show();
                                break;
                        }
                        Log.d(LOG_TAG, "onResponse: request location not success ");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }

        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                callback.onVolleyNetworkError();
                Log.e(LOG_TAG, "request location volley server error " + error.toString());
            }
        }) {

            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                params.put("Authorization", uuid);
                return params;
            }

            public Map<String, String> getParams() {
                Map<String, String> stringMap = new HashMap<>();
                stringMap.put("msisdn", msisdn);
                stringMap.put("chat_group_id", chat_group_id);
                // The whole picture travels inside the form body, so its upload has to fit within
                // the 10000 ms timeout of each attempt.
                stringMap.put("picture", pictureBase64);

                Log.e(TAG, "getParams: " + stringMap);

                return stringMap;
            }

        };
        //Declare the timeout values for
        //connecting and retrieving the URL
        strReq.setRetryPolicy(new DefaultRetryPolicy(
                10000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(strReq, "request");

    }

    // ------------------------------------------ MAKE ADMIN REQUEST ---------------------

    public interface MakeAdminListener {
        void onSuccess();

        void onError();

        void onVolleyNetworkError();
    }

    /**
     * Grants or revokes admin rights for user_msisdn in a group; the status int goes out as its
     * decimal text. Error code 525 is the only one that reaches onError. 516 and 518 show Toasts,
     * 991 and 992 also post ArbitaryEvent(13), and any other code is only logged.
     */
    public void makeAdmin(final String chat_group_id, final String user_msisdn, final int status, final MakeAdminListener callback) {

        final SessionManager sessionManager = new SessionManager(context);

        final String msisdn = sessionManager.getMyData().getMsisdn();
        final String uuid = sessionManager.getUuid();

        StringRequest strReq = new StringRequest(Request.Method.POST,
                AppConfig.URL_MAKE_ADMIN, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {

                try {
                    JSONObject jObj = new JSONObject(response);
                    Log.d(LOG_TAG, "make admin json result: " + jObj.toString());
                    Boolean success = jObj.getBoolean("success");
                    if (success) {

                        callback.onSuccess();

                    } else {
                        JSONObject message = jObj.getJSONObject("error");
                        int code = message.getInt("code");
                        switch (code) {
                            // 516 and 518 only show a Toast. 525 alone goes to onError, and it
                            // shows nothing itself.
                            case 516:
                                Toast.makeText(context, "you can't set admin OR user already admin", Toast.LENGTH_SHORT).show();
                                break;
                            case 518:
                                Toast.makeText(context, "you can't remove this user from admin OR user already removed from admin OR owner of group", Toast.LENGTH_SHORT).show();
                                break;
                            case 525:
                                callback.onError();
                                break;
                            case 991:
                                EventBus.getDefault().post(new ArbitaryEvent(13));
                                Toast.makeText(context, "player not exist in DB", Toast.LENGTH_SHORT).show();
                                break;
                            case 992:
                                EventBus.getDefault().post(new ArbitaryEvent(13));
                                Toast.makeText(context, "Uuid is wrong for this player", Toast.LENGTH_SHORT).show();
                                break;
                        }
                        Log.d(LOG_TAG, "onResponse: make admin not success ");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }

        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                callback.onVolleyNetworkError();
                Log.e(LOG_TAG, "make admin volley server error " + error.toString());
            }
        }) {

            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                params.put("Authorization", uuid);
                return params;
            }

            public Map<String, String> getParams() {
                Map<String, String> stringMap = new HashMap<>();
                stringMap.put("msisdn", msisdn);
                stringMap.put("chat_group_id", chat_group_id);
                stringMap.put("make_adm_msisdn", user_msisdn);
                stringMap.put("status", String.valueOf(status));

                Log.e(TAG, "getParams: " + stringMap);

                return stringMap;
            }

        };
        //Declare the timeout values for
        //connecting and retrieving the URL
        strReq.setRetryPolicy(new DefaultRetryPolicy(
                10000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(strReq, "request");
    }

    // ------------------------------------------ REMOVE USER FROM GROUP -----------------

    public interface RemoveUserFromGroupListener {
        void onSuccess();

        void onError();

        void onVolleyNetworkError();
    }

    /**
     * Removes user_msisdn from a group. As in makeAdmin, 525 is the only error code passed to
     * onError: 526 and 527 show Toasts, 991 and 992 also post the event, and other codes are only
     * logged. Success changes no local data.
     */
    public void removeUserFromGroup(final String chat_group_id, final String user_msisdn, final RemoveUserFromGroupListener callback) {

        final SessionManager sessionManager = new SessionManager(context);

        final String msisdn = sessionManager.getMyData().getMsisdn();
        final String uuid = sessionManager.getUuid();

        StringRequest strReq = new StringRequest(Request.Method.POST,
                AppConfig.URL_REMOVE_USER, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {

                try {
                    JSONObject jObj = new JSONObject(response);
                    Log.d(LOG_TAG, "remove user json result: " + jObj.toString());
                    Boolean success = jObj.getBoolean("success");
                    if (success) {

                        callback.onSuccess();

                    } else {
                        JSONObject message = jObj.getJSONObject("error");
                        int code = message.getInt("code");
                        switch (code) {
                            case 525:
                                callback.onError();
                                break;
                            case 526:
                                Toast.makeText(context, "you can't remove user", Toast.LENGTH_SHORT).show();
                                break;
                            case 527:
                                Toast.makeText(context, "users are not in same group", Toast.LENGTH_SHORT).show();
                                break;
                            case 991:
                                EventBus.getDefault().post(new ArbitaryEvent(13));
                                Toast.makeText(context, "player not exist in DB", Toast.LENGTH_SHORT).show();
                                break;
                            case 992:
                                EventBus.getDefault().post(new ArbitaryEvent(13));
                                Toast.makeText(context, "Uuid is wrong for this player", Toast.LENGTH_SHORT).show();
                                break;
                        }
                        Log.d(LOG_TAG, "onResponse: remove user not success ");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }

        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                callback.onVolleyNetworkError();
                Log.e(LOG_TAG, "remove user volley server error " + error.toString());
            }
        }) {

            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                params.put("Authorization", uuid);
                return params;
            }

            public Map<String, String> getParams() {
                Map<String, String> stringMap = new HashMap<>();
                stringMap.put("msisdn", msisdn);
                stringMap.put("chat_group_id", chat_group_id);
                stringMap.put("removed_msisdn", user_msisdn);

                Log.e(TAG, "getParams: " + stringMap);

                return stringMap;
            }

        };
        //Declare the timeout values for
        //connecting and retrieving the URL
        strReq.setRetryPolicy(new DefaultRetryPolicy(
                10000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(strReq, "request");
    }

    // ------------------------------------------ PAUSE GROUP REQUEST ---------------------

    public interface PauseGroupListener {
        void onSuccess();

        void onError();

        void onVolleyNetworkError();
    }

    /**
     * Sends a pause status String as given. On code 511, the stored group is loaded, its status is
     * replaced by payload.groupStatus (the server's value, not the argument) and saved, then
     * onSuccess runs. A success with another code calls nothing, and every error code reaches
     * onError after its Toast or event.
     */
    public void pauseGroup(final String chat_group_id, final String status, final PauseGroupListener callback) {

        final SessionManager sessionManager = new SessionManager(context);

        final String msisdn = sessionManager.getMyData().getMsisdn();
        final String uuid = sessionManager.getUuid();

        StringRequest strReq = new StringRequest(Request.Method.POST,
                AppConfig.URL_PAUSE_GROUP, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {

                try {
                    JSONObject jObj = new JSONObject(response);
                    Log.d(LOG_TAG, "remove user json result: " + jObj.toString());
                    Boolean success = jObj.getBoolean("success");
                    if (success) {

                        JSONObject jPayload = jObj.getJSONObject("payload");
                        Group group = new Group();
                        Integer code = jPayload.getInt("code");
                        if (code == 511) {
                            group = db.getGroup(chat_group_id);
                            // groupStatus must be present; otherwise getInt throws and neither
                            // updateGroup nor onSuccess runs.
                            int groupStatus = jPayload.getInt("groupStatus");
                            group.setGroupStatus(groupStatus);
                            db.updateGroup(group);
                            callback.onSuccess();

                        }

                    } else {
                        JSONObject message = jObj.getJSONObject("error");
                        int code = message.getInt("code");
                        // 510 and 526 show a Toast only, and 991 and 992 also post
                        // ArbitaryEvent(13). Whichever case runs, onError follows the switch.
                        switch (code) {
                            case 510:
                                Toast.makeText(context, "you are not owner you can't pause or resume group", Toast.LENGTH_SHORT).show();
                                break;
                            case 526:
                                Toast.makeText(context, "you can't remove user", Toast.LENGTH_SHORT).show();
                                break;
                            case 991:
                                EventBus.getDefault().post(new ArbitaryEvent(13));
                                Toast.makeText(context, "player not exist in DB", Toast.LENGTH_SHORT).show();
                                break;
                            case 992:
                                EventBus.getDefault().post(new ArbitaryEvent(13));
                                Toast.makeText(context, "Uuid is wrong for this player", Toast.LENGTH_SHORT).show();
                                break;
                        }
                        callback.onError();
                        Log.d(LOG_TAG, "onResponse: remove user not success ");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }

        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                callback.onVolleyNetworkError();
                Log.e(LOG_TAG, "remove user volley server error " + error.toString());
            }
        }) {

            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                params.put("Authorization", uuid);
                return params;
            }

            public Map<String, String> getParams() {
                Map<String, String> stringMap = new HashMap<>();
                stringMap.put("msisdn", msisdn);
                stringMap.put("chat_group_id", chat_group_id);
                stringMap.put("status", status);

                Log.e(TAG, "getParams: " + stringMap);

                return stringMap;
            }

        };
        //Declare the timeout values for
        //connecting and retrieving the URL
        strReq.setRetryPolicy(new DefaultRetryPolicy(
                10000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(strReq, "request");
    }

    // ------------------------------------------ MUTE REQUEST ------------------------------

    public interface MuteGroupListener {
        void onSuccess();

        void onError();

        void onVolleyNetworkError();
    }

    /**
     * Mutes or unmutes a group. On code 514 in a success payload, the stored group's mute is set
     * from payload.muteStatus and saved before onSuccess. The same number 514 also appears in the
     * error switch; the success flag tells the two apart, and every error code reaches onError.
     */
    public void muteGroup(final String chat_group_id, final String status, final MuteGroupListener callback) {

        final SessionManager sessionManager = new SessionManager(context);

        final String msisdn = sessionManager.getMyData().getMsisdn();
        final String uuid = sessionManager.getUuid();

        StringRequest strReq = new StringRequest(Request.Method.POST,
                AppConfig.URL_MUTE_GROUP, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {

                try {
                    JSONObject jObj = new JSONObject(response);
                    Log.d(LOG_TAG, "mute group json result: " + jObj.toString());
                    Boolean success = jObj.getBoolean("success");
                    if (success) {

                        JSONObject jPayload = jObj.getJSONObject("payload");
                        Group group = new Group();
                        Integer code = jPayload.getInt("code");
                        if (code == 514) {
                            group = db.getGroup(chat_group_id);
                            // muteStatus comes from the payload, so the stored value is what the
                            // server reports, not the status String that was sent.
                            int muteStatus = jPayload.getInt("muteStatus");
                            group.setMute(muteStatus);
                            db.updateGroup(group);
                            callback.onSuccess();

                        }

                    } else {
                        JSONObject message = jObj.getJSONObject("error");
                        int code = message.getInt("code");
                        switch (code) {
                            case 514:
                                Toast.makeText(context, "unknown status id", Toast.LENGTH_SHORT).show();
                                break;
                            case 526:
                                Toast.makeText(context, "you can't remove user", Toast.LENGTH_SHORT).show();
                                break;
                            case 991:
                                EventBus.getDefault().post(new ArbitaryEvent(13));
                                Toast.makeText(context, "player not exist in DB", Toast.LENGTH_SHORT).show();
                                break;
                            case 992:
                                EventBus.getDefault().post(new ArbitaryEvent(13));
                                Toast.makeText(context, "Uuid is wrong for this player", Toast.LENGTH_SHORT).show();
                                break;
                        }
                        callback.onError();
                        Log.d(LOG_TAG, "onResponse: remove user not success ");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }

        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                callback.onVolleyNetworkError();
                Log.e(LOG_TAG, "remove user volley server error " + error.toString());
            }
        }) {

            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                params.put("Authorization", uuid);
                return params;
            }

            public Map<String, String> getParams() {
                Map<String, String> stringMap = new HashMap<>();
                stringMap.put("msisdn", msisdn);
                stringMap.put("chat_group_id", chat_group_id);
                stringMap.put("status", status);

                Log.e(TAG, "getParams: " + stringMap);

                return stringMap;
            }

        };
        //Declare the timeout values for
        //connecting and retrieving the URL
        strReq.setRetryPolicy(new DefaultRetryPolicy(
                10000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(strReq, "request");
    }

    // ------------------------------------------- TRANSFER OWNERSHIP REQUEST -----------------

    public interface TransferOwnershipListener {
        void onSuccess();

        void onError();

        void onVolleyNetworkError();
    }

    /**
     * Hands group ownership to Omsisdn; success calls onSuccess with no local change. Errors show
     * Toasts for 536, 991 and 992 and are otherwise only logged; onError is not called.
     */
    public void transferOwnership(final String chat_group_id, final String Omsisdn, final TransferOwnershipListener callback) {

        final SessionManager sessionManager = new SessionManager(context);

        final String msisdn = sessionManager.getMyData().getMsisdn();
        final String uuid = sessionManager.getUuid();

        StringRequest strReq = new StringRequest(Request.Method.POST,
                AppConfig.URL_TRANSFER_OWNERSHIP, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {

                try {
                    JSONObject jObj = new JSONObject(response);
                    Log.d(LOG_TAG, "transfer ownership json result: " + jObj.toString());
                    Boolean success = jObj.getBoolean("success");
                    if (success) {

                        callback.onSuccess();

                    } else {
                        JSONObject message = jObj.getJSONObject("error");
                        int code = message.getInt("code");
                        switch (code) {
                            case 536:
                                Toast.makeText(context, "you can't use this API, you not owner", Toast.LENGTH_SHORT).show();
                                break;
                            case 991:
                                EventBus.getDefault().post(new ArbitaryEvent(13));
                                Toast.makeText(context, "player not exist in DB", Toast.LENGTH_SHORT).show();
                                break;
                            case 992:
                                EventBus.getDefault().post(new ArbitaryEvent(13));
                                Toast.makeText(context, "Uuid is wrong for this player", Toast.LENGTH_SHORT).show();
                                break;
                        }
                        Log.d(LOG_TAG, "onResponse: transfer ownership not success ");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }

        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                callback.onVolleyNetworkError();
                Log.e(LOG_TAG, "transfer ownership volley server error " + error.toString());
            }
        }) {

            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                params.put("Authorization", uuid);
                return params;
            }

            public Map<String, String> getParams() {
                Map<String, String> stringMap = new HashMap<>();
                stringMap.put("msisdn", msisdn);
                stringMap.put("chat_group_id", chat_group_id);
                stringMap.put("Omsisdn", Omsisdn);

                Log.e(TAG, "getParams: " + stringMap);

                return stringMap;
            }

        };
        //Declare the timeout values for
        //connecting and retrieving the URL
        strReq.setRetryPolicy(new DefaultRetryPolicy(
                10000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(strReq, "request");
    }

    // ------------------------------------------ REMOVE PHOTO REQUEST ----------------------

    public interface RemoveGroupPhotoListener {
        void onSuccess();

        void onError();

        void onVolleyNetworkError();
    }

    /**
     * Clears a group picture. On code 565, the stored group's avatar becomes the string "0", the
     * same text form getGroupDetails uses for the avatar token, and is saved before onSuccess.
     * Every error code reaches onError.
     */
    public void removeGroupPhoto(final String chat_group_id, final RemoveGroupPhotoListener callback) {

        final SessionManager sessionManager = new SessionManager(context);

        final String msisdn = sessionManager.getMyData().getMsisdn();
        final String uuid = sessionManager.getUuid();

        Log.e(LOG_TAG, "removeGroupPhoto: remove group photo");

        StringRequest strReq = new StringRequest(Request.Method.POST,
                AppConfig.URL_REMOVE_GROUP_PHOTO, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {

                try {
                    JSONObject jObj = new JSONObject(response);
                    Log.d(LOG_TAG, "remove  group photo json result: " + jObj.toString());
                    Boolean success = jObj.getBoolean("success");
                    if (success) {

                        JSONObject jPayload = jObj.getJSONObject("payload");
                        Group group = new Group();
                        Integer code = jPayload.getInt("code");
                        if (code == 565) {
                            group = db.getGroup(chat_group_id);
                            // The group is read through the shared static handler, and only its
                            // avatar changes before updateGroup.
                            group.setAvatar("0");
                            db.updateGroup(group);
                            callback.onSuccess();

                        }

                    } else {
                        JSONObject message = jObj.getJSONObject("error");
                        int code = message.getInt("code");
                        switch (code) {
                            case 526:
                                Toast.makeText(context, "you can't remove user", Toast.LENGTH_SHORT).show();
                                break;
                            case 991:
                                EventBus.getDefault().post(new ArbitaryEvent(13));
                                Toast.makeText(context, "player not exist in DB", Toast.LENGTH_SHORT).show();
                                break;
                            case 992:
                                EventBus.getDefault().post(new ArbitaryEvent(13));
                                Toast.makeText(context, "Uuid is wrong for this player", Toast.LENGTH_SHORT).show();
                                break;
                        }
                        callback.onError();
                        Log.d(LOG_TAG, "onResponse: remove user not success ");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }

        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                callback.onVolleyNetworkError();
                Log.e(LOG_TAG, "remove user volley server error " + error.toString());
            }
        }) {

            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                params.put("Authorization", uuid);
                return params;
            }

            public Map<String, String> getParams() {
                Map<String, String> stringMap = new HashMap<>();
                stringMap.put("msisdn", msisdn);
                stringMap.put("chat_group_id", chat_group_id);

                Log.e(TAG, "getParams: " + stringMap);

                return stringMap;
            }

        };
        //Declare the timeout values for
        //connecting and retrieving the URL
        strReq.setRetryPolicy(new DefaultRetryPolicy(
                10000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(strReq, "request");
    }

    // ------------------------------------------- ADD USER TO GROUP REQUEST -----------------

    public interface AddUserToGroupListener {
        void onSuccess();

        void onError();

        void onVolleyNetworkError();
    }

    /**
     * Adds Omsisdn to a group under the form key added_MSISDN. Success calls onSuccess with no
     * local write. 504 and 505 show Toasts, 991 and 992 also post ArbitaryEvent(13), and no error
     * reaches onError.
     */
    public void addUserToGroup(final String chat_group_id, final String Omsisdn, final AddUserToGroupListener callback) {

        final SessionManager sessionManager = new SessionManager(context);

        final String msisdn = sessionManager.getMyData().getMsisdn();
        final String uuid = sessionManager.getUuid();

        StringRequest strReq = new StringRequest(Request.Method.POST,
                AppConfig.URL_ADD_USER, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {

                try {
                    JSONObject jObj = new JSONObject(response);
                    Log.d(LOG_TAG, "add user json result: " + jObj.toString());
                    Boolean success = jObj.getBoolean("success");
                    if (success) {
                        callback.onSuccess();

                    } else {
                        JSONObject message = jObj.getJSONObject("error");
                        int code = message.getInt("code");
                        switch (code) {
                            case 504:
                                Toast.makeText(context, "you can't add user", Toast.LENGTH_SHORT).show();
                                break;
                            case 505:
                                Toast.makeText(context, "user exist in group", Toast.LENGTH_SHORT).show();
                                break;
                            case 991:
                                EventBus.getDefault().post(new ArbitaryEvent(13));
                                Toast.makeText(context, "player not exist in DB", Toast.LENGTH_SHORT).show();
                                break;
                            case 992:
                                EventBus.getDefault().post(new ArbitaryEvent(13));
                                Toast.makeText(context, "Uuid is wrong for this player", Toast.LENGTH_SHORT).show();
                                break;
                        }
                        Log.d(LOG_TAG, "onResponse: add user not success ");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }

        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                callback.onVolleyNetworkError();
                Log.e(LOG_TAG, "add user volley server error " + error.toString());
            }
        }) {

            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                params.put("Authorization", uuid);
                return params;
            }

            public Map<String, String> getParams() {
                Map<String, String> stringMap = new HashMap<>();
                stringMap.put("msisdn", msisdn);
                stringMap.put("chat_group_id", chat_group_id);
                stringMap.put("added_MSISDN", Omsisdn);

                Log.e(TAG, "getParams: " + stringMap);

                return stringMap;
            }

        };
        //Declare the timeout values for
        //connecting and retrieving the URL
        strReq.setRetryPolicy(new DefaultRetryPolicy(
                10000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(strReq, "request");
    }

    // ------------------------------------------ RENAME REQUEST ---------------------

    public interface RenameGroupNameListener {
        void onSuccess();

        void onError();

        void onVolleyNetworkError();
    }

    /**
     * Renames a group. success true is enough here; no payload code is read. The stored group is
     * loaded, given newGroupName and saved before onSuccess. Error codes show Toasts or post the
     * event but call no listener method.
     */
    public void renameGroupName(final String chat_group_id, final String newGroupName, final RenameGroupNameListener callback) {

        final SessionManager sessionManager = new SessionManager(context);

        final String msisdn = sessionManager.getMyData().getMsisdn();
        final String uuid = sessionManager.getUuid();

        StringRequest strReq = new StringRequest(Request.Method.POST,
                AppConfig.URL_RENAME_GROUP_NAME, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {

                try {
                    JSONObject jObj = new JSONObject(response);
                    Log.d(LOG_TAG, "add user json result: " + jObj.toString());
                    Boolean success = jObj.getBoolean("success");
                    if (success) {

                        Group group = new Group();
                        // getGroup reads through the shared static handler. The name written is
                        // newGroupName from the call, not a value echoed by the server.
                        group = db.getGroup(chat_group_id);
                        group.setName(newGroupName);
                        db.updateGroup(group);

                        callback.onSuccess();

                    } else {
                        JSONObject message = jObj.getJSONObject("error");
                        int code = message.getInt("code");
                        switch (code) {
                            case 504:
                                Toast.makeText(context, "you can't add user", Toast.LENGTH_SHORT).show();
                                break;
                            case 505:
                                Toast.makeText(context, "user exist in group", Toast.LENGTH_SHORT).show();
                                break;
                            case 991:
                                EventBus.getDefault().post(new ArbitaryEvent(13));
                                Toast.makeText(context, "player not exist in DB", Toast.LENGTH_SHORT).show();
                                break;
                            case 992:
                                EventBus.getDefault().post(new ArbitaryEvent(13));
                                Toast.makeText(context, "Uuid is wrong for this player", Toast.LENGTH_SHORT).show();
                                break;
                        }
                        Log.d(LOG_TAG, "onResponse: add user not success ");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }

        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                callback.onVolleyNetworkError();
                Log.e(LOG_TAG, "add user volley server error " + error.toString());
            }
        }) {

            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                params.put("Authorization", uuid);
                return params;
            }

            public Map<String, String> getParams() {
                Map<String, String> stringMap = new HashMap<>();
                stringMap.put("msisdn", msisdn);
                stringMap.put("chat_group_id", chat_group_id);
                stringMap.put("new_g_name", newGroupName);

                Log.e(TAG, "getParams: " + stringMap);

                return stringMap;
            }

        };
        //Declare the timeout values for
        //connecting and retrieving the URL
        strReq.setRetryPolicy(new DefaultRetryPolicy(
                10000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(strReq, "request");
    }

    // *------------------------------------------------------------------------------*
    // *-------------- this is function make volley request to upload photo ----------*
    // *------------------------------------------------------------------------------*

    public void uploadPhoto(final UploadPhotoCallback callback, final String Omsisdn, final String target, final byte[] file, final String tempId) {

        // Uploads a photo as a multipart request with three text fields and one file entry. The
        // reply is turned into a Message and handed to onSuccess together with tempId; nothing is
        // stored locally here. tempId is never sent, so it only lets the caller match the reply to
        // whatever it kept under that key.
        final SessionManager sessionManager = new SessionManager(context);

        final String msisdn = sessionManager.getMyData().getMsisdn();
        final String uuid = sessionManager.getUuid();

        Log.d(TAG, "uploadPhoto() called with: callback = [" + callback + "], Omsisdn = [" + Omsisdn + "], target = [" + target + "], file = [" + file + "], tempId = [" + tempId + "]");

        VolleyMultipartRequest multipartRequest = new VolleyMultipartRequest(
                Request.Method.POST,
                AppConfig.URL_UPLOAD_PHOTO,
                new Response.Listener<NetworkResponse>() {

                    @Override
                    public void onResponse(NetworkResponse response) {
                        try {
                            // new String(byte[]) decodes with the platform default charset, which
                            // is UTF-8 on Android.
                            JSONObject jObj = new JSONObject(new String(response.data));
                            Log.d(LOG_TAG, "upload photo json result: " + jObj.toString());
                            Boolean success = jObj.getBoolean("success");
                            if (success) {
                                JSONObject jPayload = jObj.getJSONObject("payload");

                                Message message = new Message();

                                message.setId(jPayload.getString("_id"));
                                message.setFrom(jPayload.getString("from"));
                                // "to" is the Omsisdn argument, not a payload field, so for a
                                // group upload it holds whatever id the caller passed.
                                message.setTo(Omsisdn);
                                message.setConv_id(jPayload.getString("con_id"));
                                message.setMessage_type(jPayload.getInt("m_type"));
                                message.setTarget(jPayload.getString("target"));
                                message.setText(jPayload.getString("message"));
                                message.setTime(jPayload.getString("message_time"));
                                // get() accepts any JSON type and String.valueOf turns it into
                                // text: a number 5 becomes "5", and JSON null becomes "null". A
                                // missing key still throws.
                                message.setReply(String.valueOf(jPayload.get("reply")));

                                JSONArray status_array = jPayload.getJSONArray("status");
                                boolean status_flag = false;
                                // There are three cases. The own upload keeps the whole status
                                // array as JSON text. Someone else's message of a type other than
                                // 2 collapses to "[own]" or "[0]" by membership. A type 2 message
                                // from someone else is stored as "[own]" without the array being
                                // checked. Here own is getMyData().getMsisdn() as stored, "+"
                                // included if present.
                                if (message.getFrom().equals(msisdn)) {
                                    message.setStatus(status_array.toString());
                                } else if (message.getMessage_type() != 2) {
                                    for (int j = 0; j < status_array.length(); j++) {
                                        String x = status_array.getString(j);
                                        if (x.equals(msisdn)) {
                                            status_flag = true;
                                            break;
                                        }
                                    }
                                    if (status_flag) {
                                        message.setStatus("[" + msisdn + "]");
                                    } else {
                                        message.setStatus("[" + 0 + "]");
                                    }
                                } else {
                                    message.setStatus("[" + msisdn + "]");
                                }

                                JSONArray delete_array = jPayload.getJSONArray("delete");
                                boolean delete_flag = false;
                                // Delete handling matches getNewMessages: the own number if it is
                                // listed, otherwise "0".
                                for (int j = 0; j < delete_array.length(); j++) {
                                    String x = delete_array.getString(j);
                                    if (x.equals(msisdn)) {
                                        delete_flag = true;
                                        break;
                                    }
                                }
                                if (delete_flag) {
                                    message.setDeleted(String.valueOf(msisdn));
                                } else {
                                    message.setDeleted("0");
                                }

                                callback.onSuccess(message, tempId);

                            } else {                            // false - some error has occurred
                                JSONObject jError = jObj.getJSONObject("error");
                                int code = jError.getInt("code");
                                switch (code) {
                                    // Only code 0 calls onError, and its Toast is shown
                                    // afterwards. 991 and 992 post the event and show a Toast, and
                                    // other codes pass silently.
                                    case 0:
                                        callback.onError();
                                        Toast.makeText(context, "error uploading file", Toast.LENGTH_SHORT).show();
                                        break;
                                    case 991:
                                        EventBus.getDefault().post(new ArbitaryEvent(13));
                                        Toast.makeText(context, "player not exist in DB", Toast.LENGTH_SHORT).show();
                                        break;
                                    case 992:
                                        EventBus.getDefault().post(new ArbitaryEvent(13));
                                        Toast.makeText(context, "Uuid is wrong for this player", Toast.LENGTH_SHORT).show();
                                        break;
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        callback.onVolleyNetworkError();
                        Log.e(LOG_TAG, "upload photo volley server error " + error.toString());
                    }
                }) {

            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                params.put("Authorization", uuid);
                return params;
            }

            @Override
            public Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                // Unlike in getNewMessages, msisdn here is not stripped of "+".
                params.put("msisdn", msisdn);
                params.put("Omsisdn", Omsisdn);
                params.put("target", target);
                return params;
            }

            /*
             * The file is sent as a part named after the sender's msisdn
             * */
            @Override
            protected Map<String, VolleyMultipartRequest.DataPart> getByteData() throws AuthFailureError {
                Map<String, VolleyMultipartRequest.DataPart> params = new HashMap<>();
                // One entry is put, keyed by the own msisdn, with the byte array as passed in;
                // this method does not re-encode or compress the data.
                params.put(msisdn, new VolleyMultipartRequest.DataPart(
                        msisdn, file
                ));
                return params;
            }
        };

        //adding the request to volley
        multipartRequest.setRetryPolicy(new DefaultRetryPolicy(
                60000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // The 60000 ms policy above gives a first attempt of 60 s and, with Volley's default one
        // retry and multiplier 1, a second of 120 s. The request is queued with the tag argument
        // "request", like the StringRequests.
        AppController.getInstance().addToRequestQueue(multipartRequest, "request");
    }

    /**
     * Listener for uploadPhoto. message is built from the reply and not yet stored, and tempId is
     * the value the caller passed in.
     */
    public interface UploadPhotoCallback {
        void onSuccess(Message message, String tempId);

        void onError();

        void onVolleyNetworkError();
    }

    /**
     * Listener for uploadAudio, with the same shape as UploadPhotoCallback. uploadAudio calls only
     * onSuccess and onVolleyNetworkError on it.
     */
    public interface UploadAudioListener {
        void onSuccess(Message message, String tempId);

        void onError();

        void onVolleyNetworkError();
    }

    // *------------------------------------------------*
    // *-------------- VOICE REQUEST REQUEST -------------*
    // *------------------------------------------------*

    public void uploadAudio(
            final String Omsisdn,
            final String target,
            final byte[] file,
            final String tempId,
            final UploadAudioListener callback) {

        // Uploads an audio clip with the same multipart shape as uploadPhoto and builds the
        // Message the same way, except that its text ends up as payload.pathAudio. For
        // success:false replies no listener method is called, including code 0, which only shows a
        // Toast.
        final SessionManager sessionManager = new SessionManager(context);

        final String msisdn = sessionManager.getMyData().getMsisdn();
        final String uuid = sessionManager.getUuid();

        VolleyMultipartRequest multipartRequest = new VolleyMultipartRequest(
                Request.Method.POST,
                AppConfig.URL_UPLOAD_AUDIO,
                new Response.Listener<NetworkResponse>() {

                    @Override
                    public void onResponse(NetworkResponse response) {
                        try {
                            JSONObject jObj = new JSONObject(new String(response.data));
                            Log.d(LOG_TAG, "upload audio json result: " + jObj.toString());
                            Boolean success = jObj.getBoolean("success");
                            if (success) {
                                JSONObject jPayload = jObj.getJSONObject("payload");

                                Message message = new Message();

                                message.setId(jPayload.getString("_id"));
                                message.setFrom(jPayload.getString("from"));
                                message.setTo(Omsisdn);
                                message.setConv_id(jPayload.getString("con_id"));
                                message.setMessage_type(jPayload.getInt("m_type"));
                                message.setTarget(jPayload.getString("target"));
                                message.setText(jPayload.getString("message"));
                                message.setTime(jPayload.getString("message_time"));
                                message.setReply(String.valueOf(jPayload.get("reply")));

                                JSONArray status_array = jPayload.getJSONArray("status");
                                boolean status_flag = false;
                                // Status and delete handling match uploadPhoto, including the type
                                // 2 case.
                                if (message.getFrom().equals(msisdn)) {
                                    message.setStatus(status_array.toString());
                                } else if (message.getMessage_type() != 2) {
                                    for (int j = 0; j < status_array.length(); j++) {
                                        String x = status_array.getString(j);
                                        if (x.equals(msisdn)) {
                                            status_flag = true;
                                            break;
                                        }
                                    }
                                    if (status_flag) {
                                        message.setStatus("[" + msisdn + "]");
                                    } else {
                                        message.setStatus("[" + 0 + "]");
                                    }
                                } else {
                                    message.setStatus("[" + msisdn + "]");
                                }

                                JSONArray delete_array = jPayload.getJSONArray("delete");
                                boolean delete_flag = false;
                                for (int j = 0; j < delete_array.length(); j++) {
                                    String x = delete_array.getString(j);
                                    if (x.equals(msisdn)) {
                                        delete_flag = true;
                                        break;
                                    }
                                }
                                if (delete_flag) {
                                    message.setDeleted(String.valueOf(msisdn));
                                } else {
                                    message.setDeleted("0");
                                }

                                // The text was first set from "message", so both keys must be
                                // present. A missing pathAudio throws after the Message is built,
                                // and onSuccess does not run.
                                String path = jPayload.getString("pathAudio");
                                message.setText(path);

                                callback.onSuccess(message, tempId);

                            } else {                            // false - some error has occurred
                                JSONObject jError = jObj.getJSONObject("error");
                                int code = jError.getInt("code");
                                switch (code) {
                                    case 0:
                                        Toast.makeText(context, "error uploading file", Toast.LENGTH_SHORT).show();
                                        break;
                                    case 991:
                                        EventBus.getDefault().post(new ArbitaryEvent(13));
                                        Toast.makeText(context, "player not exist in DB", Toast.LENGTH_SHORT).show();
                                        break;
                                    case 992:
                                        EventBus.getDefault().post(new ArbitaryEvent(13));
                                        Toast.makeText(context, "Uuid is wrong for this player", Toast.LENGTH_SHORT).show();
                                        break;
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        callback.onVolleyNetworkError();
                        Log.e(LOG_TAG, "upload audio volley server error " + error.toString());
                    }
                }) {

            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                params.put("Authorization", uuid);
                return params;
            }

            @Override
            public Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("msisdn", msisdn);
                params.put("Omsisdn", Omsisdn);
                params.put("target", target);
                return params;
            }

            /*
             * The file is sent as a part named after the sender's msisdn
             * */
            @Override
            protected Map<String, VolleyMultipartRequest.DataPart> getByteData() throws AuthFailureError {
                Map<String, VolleyMultipartRequest.DataPart> params = new HashMap<>();
                params.put(msisdn, new VolleyMultipartRequest.DataPart(
                        msisdn, file
                ));
                return params;
            }
        };

        //adding the request to volley
        multipartRequest.setRetryPolicy(new DefaultRetryPolicy(
                60000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // Passes tempId as the tag argument instead of "request", so this upload's tag differs
        // from call to call.
        AppController.getInstance().addToRequestQueue(multipartRequest, tempId);
    }

    // *------------------------------------------------*
    // *-------------- VIDEO REQUEST REQUEST ------------*
    // *------------------------------------------------*

    public interface UploadVideoListener {
        /**
         * Listener for uploadVideo. uploadVideo calls only onSuccess and onVolleyNetworkError on
         * it.
         */
        void onSuccess(Message message, String tempId);

        void onError();

        void onVolleyNetworkError();
    }

    /**
     * Video counterpart of uploadAudio: the same request shape and Message construction, with the
     * text replaced by payload.pathVideo, the same 60000 ms policy, and tempId as the tag
     * argument. As in uploadAudio, success:false replies reach no listener method.
     */
    public void uploadVideo(
            final String Omsisdn,
            final String target,
            final byte[] file,
            final String tempId,
            final UploadVideoListener callback) {

        final SessionManager sessionManager = new SessionManager(context);

        final String msisdn = sessionManager.getMyData().getMsisdn();
        final String uuid = sessionManager.getUuid();

        VolleyMultipartRequest multipartRequest = new VolleyMultipartRequest(
                Request.Method.POST,
                AppConfig.URL_UPLOAD_VIDEO,
                new Response.Listener<NetworkResponse>() {

                    @Override
                    public void onResponse(NetworkResponse response) {
                        try {
                            JSONObject jObj = new JSONObject(new String(response.data));
                            Log.d(LOG_TAG, "upload video json result: " + jObj.toString());
                            Boolean success = jObj.getBoolean("success");
                            if (success) {
                                JSONObject jPayload = jObj.getJSONObject("payload");

                                Message message = new Message();

                                message.setId(jPayload.getString("_id"));
                                message.setFrom(jPayload.getString("from"));
                                message.setTo(Omsisdn);
                                message.setConv_id(jPayload.getString("con_id"));
                                message.setMessage_type(jPayload.getInt("m_type"));
                                message.setTarget(jPayload.getString("target"));
                                message.setText(jPayload.getString("message"));
                                message.setTime(jPayload.getString("message_time"));
                                message.setReply(String.valueOf(jPayload.get("reply")));

                                JSONArray status_array = jPayload.getJSONArray("status");
                                boolean status_flag = false;
                                if (message.getFrom().equals(msisdn)) {
                                    message.setStatus(status_array.toString());
                                } else if (message.getMessage_type() != 2) {
                                    for (int j = 0; j < status_array.length(); j++) {
                                        String x = status_array.getString(j);
                                        if (x.equals(msisdn)) {
                                            status_flag = true;
                                            break;
                                        }
                                    }
                                    if (status_flag) {
                                        message.setStatus("[" + msisdn + "]");
                                    } else {
                                        message.setStatus("[" + 0 + "]");
                                    }
                                } else {
                                    message.setStatus("[" + msisdn + "]");
                                }

                                JSONArray delete_array = jPayload.getJSONArray("delete");
                                boolean delete_flag = false;
                                for (int j = 0; j < delete_array.length(); j++) {
                                    String x = delete_array.getString(j);
                                    if (x.equals(msisdn)) {
                                        delete_flag = true;
                                        break;
                                    }
                                }
                                if (delete_flag) {
                                    message.setDeleted(String.valueOf(msisdn));
                                } else {
                                    message.setDeleted("0");
                                }

                                // Both "message" and "pathVideo" are required, and the final text
                                // is the path.
                                String path = jPayload.getString("pathVideo");
                                message.setText(path);

                                callback.onSuccess(message, tempId);

                            } else {                            // false - some error has occurred
                                JSONObject jError = jObj.getJSONObject("error");
                                int code = jError.getInt("code");
                                switch (code) {
                                    case 0:
                                        Toast.makeText(context, "error uploading file", Toast.LENGTH_SHORT).show();
                                        break;
                                    case 991:
                                        EventBus.getDefault().post(new ArbitaryEvent(13));
                                        Toast.makeText(context, "player not exist in DB", Toast.LENGTH_SHORT).show();
                                        break;
                                    case 992:
                                        EventBus.getDefault().post(new ArbitaryEvent(13));
                                        Toast.makeText(context, "Uuid is wrong for this player", Toast.LENGTH_SHORT).show();
                                        break;
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        callback.onVolleyNetworkError();
                        Log.e(LOG_TAG, "upload video volley server error " + error.toString());
                    }
                }) {

            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                params.put("Authorization", uuid);
                return params;
            }

            @Override
            public Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("msisdn", msisdn);
                params.put("Omsisdn", Omsisdn);
                params.put("target", target);
                return params;
            }

            /*
             * The file is sent as a part named after the sender's msisdn
             * */
            @Override
            protected Map<String, VolleyMultipartRequest.DataPart> getByteData() throws AuthFailureError {
                Map<String, VolleyMultipartRequest.DataPart> params = new HashMap<>();
                params.put(msisdn, new VolleyMultipartRequest.DataPart(
                        msisdn, file
                ));
                return params;
            }
        };

        //adding the request to volley
        multipartRequest.setRetryPolicy(new DefaultRetryPolicy(
                60000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        AppController.getInstance().addToRequestQueue(multipartRequest, tempId);
    }

}
