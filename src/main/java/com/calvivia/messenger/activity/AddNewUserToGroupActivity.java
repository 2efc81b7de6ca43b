/*
 * Shows the locally stored users who are not yet in a group, lets the user filter them by name or
 * number, and adds the chosen one to the group on the server after a yes/no confirmation. The
 * group id comes from the launching intent's "group_id" extra and is used for every database query
 * here. The adapter is given one list object, user_list. Filtering and resetting clear and refill
 * that same object and then notify the adapter, so the list view keeps working without being
 * handed a new list. The toolbar switches between a normal view and a search view, and row taps
 * come back from the adapter through onUserSelected.
 */
package com.calvivia.messenger.activity;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.google.gson.Gson;
import com.calvivia.messenger.R;
import com.calvivia.messenger.adapter.UsersAdapter;
import com.calvivia.messenger.app.AppViewController;
import com.calvivia.messenger.helper.SQLiteHandler;
import com.calvivia.messenger.helper.SessionManager;
import com.calvivia.messenger.helper.SocketManager;
import com.calvivia.messenger.listener.UserInteractionListener;
import com.calvivia.messenger.model.User;
import com.calvivia.messenger.request.ChatVolleyRequest;
import com.calvivia.messenger.util.DialogUtils;
import com.calvivia.messenger.util.NetworkUtil;
import com.calvivia.messenger.view.CustomDialogClass;
import com.calvivia.messenger.view.CustomDialogTwoButtonClass;

import io.socket.client.Socket;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class AddNewUserToGroupActivity extends AppViewController implements UserInteractionListener{

    private String TAG = AddNewUserToGroupActivity.class.getSimpleName();

    ChatVolleyRequest chatVolleyRequest;
    User currentUser;
    SessionManager sessionManager;
    String uuid;
    /**
     * The list the adapter displays. It is replaced once in onCreate, before the adapter is built,
     * and after that it is only cleared and refilled in place.
     */
    ArrayList<User> user_list;
    ImageView btn_back, btn_search;
    ImageView searchBackBtn;
    EditText searchTextView;
    RelativeLayout normalView;
    RelativeLayout searchView;
    Context context;
    ListView user_list_view;
    UsersAdapter adapter;
    Gson gson;
    SQLiteHandler db;
    /**
     * A fresh database result, reloaded on every filter pass and whenever the normal view is
     * restored.
     */
    List<User> tempList;
    String searchText = "";
    /**
     * Set in onCreate to the same list object as user_list, so it changes whenever the displayed
     * list is filtered.
     */
    List<User> staticUserList;
    private Socket socket;
    String group_id;
    EventBus eventBus;
    DialogUtils dialogUtils;
    NetworkUtil networkUtil;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_add_new_user_to_group);


        chatVolleyRequest = new ChatVolleyRequest(getApplicationContext());
        sessionManager = new SessionManager(getApplicationContext());
        currentUser = sessionManager.getMyData();
        uuid = sessionManager.getUuid();

        user_list = new ArrayList<>();
        dialogUtils = new DialogUtils();
        networkUtil = new NetworkUtil();
        // The static init runs here, before any isConnected check that onUserSelected makes later.
        NetworkUtil.init(getApplicationContext());

        socket = SocketManager.getInstance().getSocket();

        Bundle extras = getIntent().getExtras();
        // The activity must be started with extras. getExtras returns null when there are none,
        // and this call would then throw.
        group_id = extras.getString("group_id");

        db = new SQLiteHandler(getApplicationContext());
        // This replaces the empty list created above. It has to happen before the adapter is
        // built, because the adapter keeps this exact list.
        user_list = db.getUserListNotInGroup(group_id);
        Log.d(TAG, "onCreate: size -->" + user_list.size());

        // The activity is passed both as the host and as the UserInteractionListener that receives
        // onUserSelected.
        adapter = new UsersAdapter(this,getApplicationContext(), user_list, this);
        staticUserList = user_list;
        btn_back = (ImageView) findViewById(R.id.btn_back);
        btn_search = (ImageView) findViewById(R.id.search_btn);

        normalView = (RelativeLayout) findViewById(R.id.toolbar_normal_view);
        searchView = (RelativeLayout) findViewById(R.id.toolbar_search_view);

        searchBackBtn = (ImageView) findViewById(R.id.search_back_btn);
        searchTextView = (EditText) findViewById(R.id.search_field);

        user_list_view = (ListView) findViewById(R.id.user_list_view_in_activity_select);
        user_list_view.setAdapter(adapter);
        btn_search.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openSearchView();
                openKeyboardWhenActivityOpen();
            }
        });

        btn_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        searchBackBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openNormalView();
                closeKeyboard();
            }
        });

        searchTextView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The list is rebuilt from the database on every change. A user matches when the
                // lowercased name or msisdn contains the lowercased text. For example, "ali"
                // matches the name "Alice". Empty text matches everyone, because contains("") is
                // true.
                searchText = searchTextView.getText().toString();
                // The adapter's list is cleared in place rather than replaced, so the adapter
                // still holds the object that gets refilled.
                user_list.clear();
                tempList = db.getUserListNotInGroup(group_id);
                for(int i = 0; i < tempList.size(); i++)
                {
                    if(tempList.get(i).getName().toLowerCase().contains(searchText.toLowerCase()) || tempList.get(i).getMsisdn().toLowerCase().contains(searchText.toLowerCase()))
                    {
                        user_list.add(tempList.get(i));
                    }
                }
                adapter.notifyDataSetChanged();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });


    }

    public void openKeyboardWhenActivityOpen()
    {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // SHOW_FORCED with toggleSoftInput shows the keyboard if it is hidden and hides it if it
        // is showing.
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
    }

    public void closeKeyboard()
    {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

        // The keyboard is hidden using the window token of the focused view. In search mode that
        // is the search field, which openSearchView focused.
        imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
    }

    private void openSearchView(){

        normalView.setVisibility(View.GONE);
        searchView.setVisibility(View.VISIBLE);
        searchText = "";
        // Clearing the field also fires the TextWatcher, which refills the list with every user
        // not in the group.
        searchTextView.setText("");
        searchTextView.setFocusable(true);
        searchTextView.requestFocus();

    }

    /**
     * Leaves search mode and restores the full, unfiltered list of users not in the group from a
     * fresh database query.
     */
    private void openNormalView()
    {
        normalView.setVisibility(View.VISIBLE);
        searchView.setVisibility(View.GONE);
        searchText = "";
        user_list.clear();
        tempList = db.getUserListNotInGroup(group_id);
        for(int i = 0; i < tempList.size(); i++)
        {
            user_list.add(tempList.get(i));
        }
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onUserSelected(final User user) {
        final CustomDialogTwoButtonClass cdd = new CustomDialogTwoButtonClass(AddNewUserToGroupActivity.this);
        // The transparent background lets only the dialog's own layout show.
        cdd.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        cdd.setText(getResources().getString(R.string.doYouWantToAddNewUser, user.getName()));
        cdd.show();
        // The buttons are looked up after show(), once the dialog's layout exists.
        Button yesButton = (Button) cdd.findViewById(R.id.yes_button);
        yesButton.setText(R.string.yes);
        yesButton.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v) {

                // When offline, no request is sent. The error dialog opens on top, and the
                // confirmation dialog is left open.
                if(networkUtil.isConnected())
                {
                    dialogUtils.showProgressDialog(AddNewUserToGroupActivity.this);
                    // The member to add is identified to the server by msisdn.
                    chatVolleyRequest.addUserToGroup(group_id,   user.getMsisdn(), new ChatVolleyRequest.AddUserToGroupListener() {
                        @Override
                        public void onSuccess() {
                            Toast.makeText(getApplicationContext(), R.string.userAdded, Toast.LENGTH_LONG).show();
                            // On success, the screen closes and the user returns to the previous
                            // one.
                            finish();
                            dialogUtils.hideProgressDialog();
                        }

                        @Override
                        public void onError() {
                            showErrorDialog(R.string.somethingWentWrong);
                            dialogUtils.hideProgressDialog();
                        }

                        @Override
                        public void onVolleyNetworkError() {
                            showErrorDialog(R.string.serverError);
                            dialogUtils.hideProgressDialog();
                        }
                    });


                }else{
                    showErrorDialog(R.string.noInternetConnection);
                }
            }
        });

        Button noButton = (Button) cdd.findViewById(R.id.no_button);
        noButton.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v) {

                // Hides the confirmation dialog, and nothing is sent.
                cdd.hide();
            }
        });

        noButton.setText(R.string.no);

    }

    /**
     * Shows a one-button dialog with the text of the given string resource.
     */
    public void showErrorDialog(Integer messageId) {
        CustomDialogClass cdd = new CustomDialogClass(AddNewUserToGroupActivity.this);
        cdd.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        cdd.setText(getString(messageId));
        cdd.show();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
}
