/*
 * Lets the user pick a location on a map and send it as a location message to a group. onCreate
 * reads the group id, optional reply id and origin from the intent extras and wires the buttons.
 * onResume asks for the map, and the map-ready callback installs drag handlers and starts a single
 * location request. A location fix and a marker drag both write the same "lat,lng" string into
 * myLocation, which the send button turns into a socket payload, a locally stored message and a
 * resend event. An EventBus subscription, registered in onCreate and removed in onDestroy, lets a
 * posted event close the screen.
 */
package com.calvivia.messenger.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.calvivia.messenger.R;
import com.calvivia.messenger.app.AppConfig;
import com.calvivia.messenger.helper.SQLiteHandler;
import com.calvivia.messenger.helper.SessionManager;
import com.calvivia.messenger.helper.SocketManager;
import com.calvivia.messenger.model.Event;
import com.calvivia.messenger.model.Group;
import com.calvivia.messenger.model.Message;
import com.calvivia.messenger.model.User;
import com.calvivia.messenger.util.ArbitaryEvent;
import com.calvivia.messenger.util.SingleShotLocationProvider;

import io.socket.client.Socket;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONObject;

public class SendLocationToGroupActivity extends AppCompatActivity implements OnMapReadyCallback{

    /**
     * Null until onMapReady; the location callback checks it, so a fix that arrives first only
     * sets myLocation and places no marker.
     */
    private GoogleMap mMap;
    SupportMapFragment mapFragment;
    /**
     * Coordinates as "latitude,longitude", e.g. a fix at 52.5 and 13.4 gives "52.5,13.4". Null
     * until the first fix or drag, and send refuses to run while it is null.
     */
    String myLocation;
    /**
     * Created on the first fix that finds the map ready, then only moved. It is draggable, and
     * dragging it rewrites myLocation.
     */
    private Marker myLocationMarker;
    private GoogleApiClient mGoogleApiClient;
    private static Location lastLocation;
    private EventBus _eventBus;
    private String TAG = "SendLocationToGroupActivity";

    String from,group_id;
    TextView username_view;
    Context context;
    SQLiteHandler db;
    SessionManager sessionManager;
    private User currentUser;
    private String uuid;
    Group group;
    /**
     * Stays "0" when no "reply_message_id" extra is given; it is sent as the "reply" field and
     * stored on the local message.
     */
    String reply_message_id = "0";

    FrameLayout btn_send,btn_update_location,btn_cancel;
    ImageView btn_back;


    Socket socket;
    ProgressDialog loadingLocation;
    {
        // Instance initializer: it runs for every instance before onCreate, so socket is set
        // before any click handler reads it.
        SocketManager.getInstance().connectSocket();
        socket = SocketManager.getInstance().getSocket();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_send_location_to_group);
        _eventBus = EventBus.getDefault();
        _eventBus.register(this);

        btn_send = (FrameLayout)findViewById(R.id.btn_send);
        btn_update_location = (FrameLayout)findViewById(R.id.btn_update_location);
        btn_cancel = (FrameLayout)findViewById(R.id.btn_cancel);
        btn_back = (ImageView)findViewById(R.id.btn_back);
        username_view = (TextView)findViewById(R.id.txt_audio_name);

        context = getApplicationContext();
        db = new SQLiteHandler(context);
        // A "from" extra below replaces this value. The cancel and back buttons only act when it
        // is "chat" or "notification".
        from = "notification";
        // getExtras() is dereferenced without a check, so this screen must be started with extras.
        // The id is both the database key and the message recipient.
        group_id = getIntent().getExtras().getString("group_id");
        sessionManager = new SessionManager(context);
        if(getIntent().getExtras().containsKey("reply_message_id")){
            reply_message_id = getIntent().getExtras().getString("reply_message_id");
        }
        // The two-argument getString keeps "notification" when the extra is absent.
        from = getIntent().getExtras().getString("from", from);
        Log.d(TAG, "onCreate: group id is : " + group_id);
        // The result is dereferenced at once for the title, so the group must already exist in the
        // local database.
        group = db.getGroup(group_id);

        username_view.setText("Share location at : " + group.getName());
        currentUser = sessionManager.getMyData();
        uuid = sessionManager.getUuid();

        // Kept so that onResume can request the map asynchronously with this activity as the
        // callback.
        mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.map);

        // Starts a fresh location request, which shows the spinner again and may move the marker
        // back to the new fix.
        btn_update_location.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getLocation();
            }
        });

        btn_send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Nothing to send before a fix arrives or the marker is dragged.
                if (myLocation == null) {
                    Toast.makeText(context, "Your location is not detected yet", Toast.LENGTH_SHORT).show();
                    return;
                }
                try{
                    JSONObject jsonMessage = new JSONObject();
                    // The same millisecond value goes into the payload's "r" field and becomes the
                    // local message id, so both refer to one message.
                    String tempId = String.valueOf(new Date().getTime());
                    jsonMessage.put("msisdn",currentUser.getMsisdn());
                    // Type 3 is sent here and also set on the stored Message below, so the two
                    // records match.
                    jsonMessage.put("m_type",3);
                    jsonMessage.put("uuid",uuid);
                    // For group sends the group id fills the "Omsisdn" field and "target" is
                    // "group".
                    jsonMessage.put("Omsisdn",group_id);
                    jsonMessage.put("message",myLocation);
                    jsonMessage.put("r",tempId);
                    jsonMessage.put("target","group");
                    jsonMessage.put("reply",reply_message_id);

                    System.out.println("json is "+jsonMessage);


                    Message message = new Message();
                    message.setText(myLocation);
                    message.setId(tempId);
                    message.setFrom(currentUser.getMsisdn());
                    message.setTo(group_id);
                    message.setMessage_type(3);
                    message.setStatus("[-1]");
                    message.setDeleted("0");
                    message.setTarget("group");
                    message.setReply(reply_message_id);
                    message.setConv_id(group_id);
                    Date messageDate = new Date();
                    // Produces millisecond timestamps ending in a literal 'Z'. That suffix is
                    // accurate only because the next line sets the formatter to UTC. Locale.US
                    // keeps the digits ASCII.
                    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'",Locale.US);
                    format.setTimeZone(TimeZone.getTimeZone("UTC"));
                    message.setTime(format.format(messageDate));
                    System.out.println(message);
                    // With no connection nothing is emitted, but the message is still stored and
                    // the resend event is still recorded below.
                    if(socket.connected()){

                        socket.emit("sendMessage",jsonMessage);
                        Log.d(TAG, "onClick: socket is connected... emitting...");
                    }else {
                        Log.d(TAG, "onClick: socket is not connected");
                    }
                    db.addMessage(message);
                    // The event links the new message id to EVENT_TYPE_RESEND_MESSAGE, and it is
                    // added on every send whether or not the emit happened.
                    Event event = new Event();
                    event.setMessageId(message.getId());
                    event.setEventType(AppConfig.EVENT_TYPE_RESEND_MESSAGE);
                    event.setDescription("");
                    db.addEvent(event);


                    // The screen closes right after storing, so each tap stores at most one
                    // message before the activity goes away.
                    finish();
                    btn_send.setEnabled(false);


                }catch (Exception e){
                    // JSON or database failures are only printed, and because finish() was not
                    // reached the screen stays open.
                    e.printStackTrace();
                }
            }
        });

        btn_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(SendLocationToGroupActivity.this.from.equals("chat")){
                    finish();
                }else if(SendLocationToGroupActivity.this.from.equals("notification")){
                    // When opened from a notification, the group chat for this group is started
                    // before closing, so the user lands in that conversation.
                    Intent groupChatIntent = new Intent(SendLocationToGroupActivity.this,GroupChatActivity.class);
                    groupChatIntent.putExtra("group_id",group_id);
                    SendLocationToGroupActivity.this.startActivity(groupChatIntent);
                    finish();
                }
            }
        });

        Toast.makeText(context, "In order to change location drag and drop marker on map", Toast.LENGTH_SHORT).show();

        // Same behaviour as the cancel button.
        btn_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if(SendLocationToGroupActivity.this.from.equals("chat")){
                    finish();
                }else if(SendLocationToGroupActivity.this.from.equals("notification")){
                    Intent groupChatIntent = new Intent(SendLocationToGroupActivity.this,GroupChatActivity.class);
                    groupChatIntent.putExtra("group_id",group_id);
                    SendLocationToGroupActivity.this.startActivity(groupChatIntent);
                    finish();
                }
            }
        });


    }

    /**
     * Called after onResume's getMapAsync. Because onResume asks for the map on every resume, this
     * can run several times, and each run shows a new spinner and requests a new fix.
     */
    @Override
    public void onMapReady(final GoogleMap googleMap) {


        Log.d(TAG, "onMapReady: map is ready");
        mMap =googleMap;
        mMap.getUiSettings().setCompassEnabled(false);

        // Both the drag and drag-end events rewrite myLocation and recenter the camera, so the
        // value sent follows the marker even while it is being dragged.
        mMap.setOnMarkerDragListener(new GoogleMap.OnMarkerDragListener() {
            @Override
            public void onMarkerDragStart(Marker marker) {
                Log.d("System out", "onMarkerDragStart..."+marker.getPosition().latitude+"..."+marker.getPosition().longitude);
            }

            @Override
            public void onMarkerDragEnd(Marker marker) {
                Log.d("System out", "onMarkerDragEnd..."+marker.getPosition().latitude+"..."+marker.getPosition().longitude);
                myLocation = marker.getPosition().latitude+","+marker.getPosition().longitude;
                mMap.animateCamera(CameraUpdateFactory.newLatLng(marker.getPosition()));
            }

            @Override
            public void onMarkerDrag(Marker marker) {
                Log.i("System out", "onMarkerDrag...");
                myLocation = marker.getPosition().latitude+","+marker.getPosition().longitude;
                mMap.animateCamera(CameraUpdateFactory.newLatLng(marker.getPosition()));
            }
        });


        getLocation();

    }

    /**
     * Shows a modal spinner, then asks SingleShotLocationProvider for one update. Each callback
     * hides the spinner, and only a successful fix changes myLocation and the marker. Called from
     * onMapReady and from the update button.
     */
    public void getLocation(){
        loadingLocation = new ProgressDialog(SendLocationToGroupActivity.this);
        loadingLocation.setMessage("Detecting your location...");
        loadingLocation.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        // Back and outside touches cannot dismiss it, so it stays until a callback hides it or its
        // CANCEL button closes the whole screen.
        loadingLocation.setCancelable(false);
        loadingLocation.setButton(DialogInterface.BUTTON_NEGATIVE, "CANCEL", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                finish();
            }
        });
        loadingLocation.show();
        Log.d(TAG, "getLocation: Detecting your location...");
        SingleShotLocationProvider.requestSingleUpdate(this, new SingleShotLocationProvider.LocationCallback() {

            @Override
            public void onNewLocationAvailable(SingleShotLocationProvider.GPSCoordinates location) {
                final LatLng myLocationCoordinates = new LatLng(location.getLatitude(),location.getLongitude());
                Log.d(TAG, "onNewLocationAvailable: Location is available");
                // hide() leaves the dialog attached. onDestroy dismisses it, after which a late fix
                // finds no dialog.
                if (loadingLocation != null) {
                    loadingLocation.hide();
                }
                myLocation = location.getLatitude()+","+location.getLongitude();

                // Before the map is ready, only the coordinates string is updated.
                if(mMap != null){
                    // The first fix adds the marker, and later fixes move it, overwriting any
                    // position set by dragging.
                    if(myLocationMarker == null) {
                        myLocationMarker = mMap.addMarker(new MarkerOptions().position(myLocationCoordinates).draggable(true).title("You are here"));
                    }else {
                        myLocationMarker.setPosition(myLocationCoordinates);
                    }

                    // Centers on the fix at zoom 15 with a 60 degree tilt.
                    CameraPosition cameraPosition = new CameraPosition.Builder()
                            .target(myLocationCoordinates)      // Centers the map on the detected location
                            .zoom(15)                   // Sets the zoom
                            .tilt(60)                   // Sets the tilt of the camera to 60 degrees
                            .build();                   // Creates a CameraPosition from the builder
                    mMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
                }
            }

            // Shows a dialog that the user cannot skip. "Activate" opens the system location
            // settings, and when the user returns, onResume asks for the map again, whose callback
            // starts a new request. "Back" closes the screen.
            @Override
            public void onNoProviderEnabled() {
                loadingLocation.hide();
                new AlertDialog.Builder(SendLocationToGroupActivity.this)
                        .setTitle("Enable location")
                        .setMessage("To use app lease activate any location service?")
                        .setPositiveButton("Activate", new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                // Open the location settings to activate a location service
                                startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                            }
                        })
                        .setNegativeButton("Back", new DialogInterface.OnClickListener()
                        {

                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                finish();
                            }
                        }).setCancelable(false).show();

            }

            // Only informs the user. No permission request is made here, and myLocation keeps its
            // previous value.
            @Override
            public void onPermissionNeeded() {
                loadingLocation.hide();
                Toast.makeText(SendLocationToGroupActivity.this, "Permission needed for this operation", Toast.LENGTH_SHORT).show();
            }
        });
    }



    /**
     * Unregistering stops the bus from delivering to a destroyed activity. Dismissing the spinner
     * and nulling the field removes its window, and a late fix then skips hiding it.
     */
    @Override
    public void onDestroy(){
        super.onDestroy();
        if (_eventBus != null) {
            _eventBus.unregister(this);
        }
        if (loadingLocation!=null){
            loadingLocation.dismiss();
            loadingLocation = null;
        }
    }

    /**
     * Runs on each resume, including after returning from the location settings, so the map
     * callback and a new location request follow.
     */
    @Override
    protected void onResume() {
        super.onResume();

        mapFragment.getMapAsync(this);


    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }


    /**
     * Delivered on the main thread, so finish() is called on the UI thread. Event types other than
     * 4 are logged and ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void eventHandler(ArbitaryEvent arbitaryEvent){
        Log.d(TAG, "eventHandler: new event --- " + arbitaryEvent.toString());
        switch (arbitaryEvent.getEventType()){
            // event type 4 closes this screen
            case 4:
                finish();
                break;

        }
    }
}
