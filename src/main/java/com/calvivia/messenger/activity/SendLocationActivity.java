/*
 * Lets the user pick a point on a Google map and send it as a direct chat message to the contact
 * given by the "msisdn" extra. onResume asks the map fragment for the map. onMapReady wires marker
 * dragging and starts a single location request, whose callback places one draggable marker and
 * stores "lat,lng" in myLocation; dragging the marker keeps rewriting that string. The send button
 * builds both a socket payload and a local Message from myLocation, emits only while the socket is
 * connected, stores the message and a resend event in SQLite either way, then closes. An EventBus
 * subscription, registered in onCreate and unregistered in onDestroy, closes the screen on event
 * type 4.
 */
package com.calvivia.messenger.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MenuItem;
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

public class SendLocationActivity  extends AppCompatActivity implements OnMapReadyCallback {
    private EventBus _eventBus;

    private GoogleApiClient mGoogleApiClient;
    private GoogleMap mMap;

    private Marker myLocationMarker;
    private static Location lastLocation;
    SupportMapFragment mapFragment;
    ImageView btn_back;
    FrameLayout btn_send;
    FrameLayout btn_cancel;
    FrameLayout btn_update_location;
    private String TAG = "SendLocationActivity";
    private String uuid;
    /**
     * Runs when the system instantiates the activity, before onCreate, so the socket field is
     * already set when any click handler reads it.
     */
    public SendLocationActivity(){
        SocketManager.getInstance().connectSocket();
        socket=SocketManager.getInstance().getSocket();
    }
    private User currentUser;
    Context context;
    TextView username_view;
    String msisdn;
    /**
     * Sent as the "reply" value unless the launching Intent supplies a "reply_message_id" extra.
     */
    String reply_message_id = "0";
    SQLiteHandler db;
    User user;
    String from ;
    /**
     * Holds "latitude,longitude" from the last fix or drag. It stays null until one of those
     * happens, and the send handler refuses to send while it is null.
     */
    String myLocation;
    SessionManager sessionManager;
    Socket socket;
     @Override
     protected void onCreate(Bundle savedInstanceState) {
          super.onCreate(savedInstanceState);
          setContentView(R.layout.activity_send_location);

          _eventBus       = EventBus.getDefault();

          // The registration must be paired with the unregister in onDestroy, or the bus keeps a
          // reference to the finished activity and keeps delivering events to it.
          _eventBus.register(this);

          btn_send=(FrameLayout) findViewById(R.id.btn_send);
          btn_update_location=(FrameLayout) findViewById(R.id.btn_update_location);
          btn_cancel =(FrameLayout) findViewById(R.id.btn_cancel);
          btn_back=(ImageView) findViewById(R.id.btn_back);
          username_view=(TextView) findViewById(R.id.txt_audio_name);
          context=getApplicationContext();
          db = new SQLiteHandler(context);
          from="notification";
          // Requires the launching Intent to carry extras with "msisdn", because getExtras() is
          // dereferenced directly here and in the lines below.
          msisdn=getIntent().getExtras().getString("msisdn");
          sessionManager= new SessionManager(context);
          if(getIntent().getExtras().containsKey("reply_message_id")) {
              reply_message_id = getIntent().getExtras().getString("reply_message_id");
          }
          // A "from" extra replaces the "notification" default set above, which the cancel and
          // back handlers keep without one.
          from=getIntent().getExtras().getString("from", from);

          Log.d(TAG, "onCreate: msisdn is : "+msisdn);
          // The contact must exist in the local database, since its name is read on the next two
          // lines without a null check on the returned user.
          user=db.getUser(msisdn);
          Log.d(TAG, "onCreate: name  is : "+user.getName());
          // Falls back to the number when the name is null or empty. For example, with no name and
          // msisdn "49123" the label reads "Send location to : +49123".
          username_view.setText("Send location to : "+(user.getName() == null || user.getName().length() == 0 ? "+" + user.getMsisdn() : user.getName()));
          currentUser=sessionManager.getMyData();
          uuid=sessionManager.getUuid();
          mapFragment = (SupportMapFragment) getSupportFragmentManager()
                  .findFragmentById(R.id.map);

        // Each tap runs getLocation again, which opens a fresh progress dialog and replaces the
        // marker position and myLocation when the new fix arrives.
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

                  try {




                      JSONObject jsonMessage = new JSONObject();

                      // Milliseconds since the epoch, used both as the payload's "r" value and as
                      // the local message id, so the stored row and the emitted message share one
                      // key.
                      String tempId=String.valueOf(new Date().getTime());




                      jsonMessage.put("msisdn",currentUser.getMsisdn());
                      // The type 3 here must match setMessage_type(3) on the local Message below,
                      // so the sent and stored copies agree.
                      jsonMessage.put("m_type",3);
                      jsonMessage.put("uuid", uuid);
                      jsonMessage.put("Omsisdn",msisdn);
                      jsonMessage.put("message",myLocation);
                      jsonMessage.put("r",tempId);
                      jsonMessage.put("target","direct");
                      jsonMessage.put("reply",reply_message_id);

                      System.out.println("json is "+jsonMessage);

                      Message message=new Message();
                              message.setText(myLocation);
                              message.setId(tempId);
                              message.setFrom(currentUser.getMsisdn());
                              message.setTo(msisdn);
                              message.setMessage_type(3);
                              message.setStatus("[-1]");
                              message.setDeleted("0");
                              message.setTarget("direct");
                              message.setReply(reply_message_id);

                              // Orders the two numbers as strings so that both sides of the chat
                              // derive the same conversation id. For example,
                              // "200".compareTo("1000") is positive because '2' > '1', so the id
                              // becomes "1000_200" whichever user sends.
                              if(currentUser.getMsisdn().compareTo(msisdn)<0)
                              {
                                  message.setConv_id(currentUser.getMsisdn()+"_"+msisdn);
                              }
                              else
                              {
                                  message.setConv_id(msisdn+"_"+currentUser.getMsisdn());
                              }

                      Date messageDate = new Date();
                      // UTC timestamp with milliseconds and a literal Z. Locale.US keeps the
                      // digits ASCII whatever the device locale is.
                      SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
                      dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                      String date = dateFormat.format(messageDate);
                      message.setTime(date);

                      System.out.println(message);


                      // When the socket is down nothing is emitted, but the code below still
                      // writes the message row and an EVENT_TYPE_RESEND_MESSAGE event, so the
                      // message is kept locally in both cases.
                      if(socket.connected())
                      {

                          socket.emit("sendMessage",jsonMessage);
                          Log.d(TAG, "onClick: socket is connected... emitting...");
                      }
                      else
                      {
                          Log.d(TAG, "onClick: socket is not connected");

                      }
                      db.addMessage(message);
                      Event event=new Event();
                      event.setMessageId(message.getId());
                      event.setEventType(AppConfig.EVENT_TYPE_RESEND_MESSAGE);
                      event.setDescription("");
                      db.addEvent(event);
                      // finish() does not destroy the activity at once. Disabling the button
                      // afterwards still blocks a second tap from sending a duplicate before the
                      // screen closes.
                      finish();
                      btn_send.setEnabled(false);
                  }

                  catch (Exception e) {
                      e.printStackTrace();
                  }
              }
          });
          btn_cancel.setOnClickListener(new View.OnClickListener() {
              @Override
              public void onClick(View v) {


                  // Only "chat" and "notification" are handled here. For any other origin, such as
                  // "profile", cancel does nothing, while the back button below also handles
                  // "profile".
                  if(from.equals("chat")) {
                      finish();
                  }
                  else if(from.equals("notification"))
                  {
                      Intent  intent= new Intent(SendLocationActivity.this, ChatActivity.class);
                      intent.putExtra("msisdn",msisdn);
                      startActivity(intent);
                      finish();
                  }
              }
          });
         Toast.makeText(context,"In order to change location drag and drop marker on map",Toast.LENGTH_SHORT).show();
         btn_back.setOnClickListener(new View.OnClickListener() {
             @Override
             public void onClick(View view) {
                 // "chat" simply returns to the existing chat screen. "profile" and "notification"
                 // open ChatActivity for this contact first, because there may be no chat screen
                 // underneath.
                 if(from.equals("chat")) {
                     finish();
                 }
                 else if(from.equals("profile"))
                 {
                     Intent  intent= new Intent(SendLocationActivity.this, ChatActivity.class);
                     intent.putExtra("msisdn",msisdn);
                     startActivity(intent);
                     finish();
                 }
                 else if(from.equals("notification"))
                 {
                     Intent  intent= new Intent(SendLocationActivity.this, ChatActivity.class);
                     intent.putExtra("msisdn",msisdn);
                     startActivity(intent);
                     finish();
                 }
             }
         });
    }
    /**
     * Returns true for every item, so all menu selections count as consumed, though only the home
     * button does anything.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        int id=item.getItemId();
        if(id== android.R.id.home){
            finish();
        }
        return true;
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        Log.d(TAG, "onMapReady: map is ready");
        mMap=googleMap;
        //Set which UI elements will be visible:
        mMap.getUiSettings().setCompassEnabled(false);

        mMap.setOnMarkerDragListener(new GoogleMap.OnMarkerDragListener() {
            @Override
            public void onMarkerDragStart(Marker marker) {
                Log.d("System out", "onMarkerDragStart..." + marker.getPosition().latitude + "..." + marker.getPosition().longitude);
            }
            @Override
            public void onMarkerDragEnd(Marker marker) {
                Log.d("System out", "onMarkerDragEnd..." + marker.getPosition().latitude + "..." + marker.getPosition().longitude);
                // A dragged position overrides the detected fix, so the send button sends wherever
                // the marker was dropped. A later getLocation overwrites it again.
                myLocation=marker.getPosition().latitude+","+ marker.getPosition().longitude;
                mMap.animateCamera(CameraUpdateFactory.newLatLng(marker.getPosition()));
            }
            @Override
            public void onMarkerDrag(Marker marker) {
                Log.i("System out", "onMarkerDrag...");
                // Updated on every drag step, not only at the end, so myLocation always reflects
                // the marker's current position.
                myLocation=marker.getPosition().latitude+","+ marker.getPosition().longitude;
                mMap.animateCamera(CameraUpdateFactory.newLatLng(marker.getPosition()));
            }
        });

        getLocation();
    }

    ProgressDialog loadingLocation;

    /**
     * Creates a new non-cancelable ProgressDialog on each call and replaces the field. Its CANCEL
     * button closes the whole activity rather than just stopping detection.
     */
    public void getLocation() {


        loadingLocation = new ProgressDialog(this);
        loadingLocation.setMessage("Detecting your location...");
        loadingLocation.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        loadingLocation.setCancelable(false);
        loadingLocation.setButton(DialogInterface.BUTTON_NEGATIVE, "CANCEL", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });

        loadingLocation.show();

        Log.d(TAG, "getLocation: Detecting your location...");

        // Exactly one of the three callbacks below is expected per request. Each one hides the
        // progress dialog so the screen is no longer blocked.
        SingleShotLocationProvider.requestSingleUpdate(this, new SingleShotLocationProvider.LocationCallback() {


            @Override
            public void onNewLocationAvailable(SingleShotLocationProvider.GPSCoordinates location) {

                LatLng myLocationCoordinates=new LatLng(location.getLatitude(),location.getLongitude());
                Log.d(TAG, "onNewLocationAvailable: Location is available");

                // Hidden rather than dismissed. The dialog is dismissed in onDestroy, after which a
                // late fix finds no dialog.
                if (loadingLocation != null) {
                    loadingLocation.hide();
                }
                myLocation=location.getLatitude()+","+location.getLongitude();
                // If the map is not ready yet, only myLocation is set and no marker is drawn.
                // Sending still works with the detected coordinates.
                if (mMap != null) {


                    // Reuses a single marker across repeated requests, so refreshing moves the
                    // existing marker instead of adding another.
                    if (myLocationMarker==null) {

                        myLocationMarker = mMap.addMarker(new MarkerOptions().position(myLocationCoordinates).draggable(true).title("You are here"));
                    }
                    else
                    {
                        myLocationMarker.setPosition(myLocationCoordinates);
                    }
                    CameraPosition cameraPosition = new CameraPosition.Builder()
                            .target(myLocationCoordinates)      // Sets the center of the map to current Location
                            .zoom(15)                   // Sets the zoom
                            .tilt(60)                   // Sets the tilt of the camera to 60 degrees
                            .build();                   // Creates a CameraPosition from the builder
                    mMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
                }


            }

            @Override
            public void onNoProviderEnabled() {

                // The alert cannot be dismissed by tapping outside, so the user must choose.
                // "Activate" opens the system location settings without closing this screen, and
                // returning from them resumes the activity, which triggers a new location request
                // through onResume and onMapReady.
                loadingLocation.hide();

                new AlertDialog.Builder(SendLocationActivity.this)
                        .setTitle("Enable location")
                        .setMessage("To use app lease activate any location service?")
                        .setPositiveButton("Activate", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                startActivity(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS));

                            }
                        })
                        .setNegativeButton("Back", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                finish();
                            }
                        })
                        .setCancelable(false)
                        .show();
            }

            @Override
            public void onPermissionNeeded() {

                // After a permission failure myLocation stays null unless the marker is dragged,
                // so the send button keeps showing the "not detected yet" toast.
                loadingLocation.hide();
                Toast.makeText(SendLocationActivity.this, "Permission needed for this operation", Toast.LENGTH_SHORT).show();
            }
        });

    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        _eventBus.unregister(this);

        if (loadingLocation != null) {
            // Dismissing the dialog here stops the window from outliving the activity. Nulling the
            // field lets a late location callback skip its hide call.
            loadingLocation.dismiss();
            loadingLocation = null;
        }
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
     * Delivered on the main thread, so finish() is called from the UI thread even when the event
     * is posted from another thread.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void eventHandler(ArbitaryEvent event)
    {
        Log.d(TAG, "eventHandler: new event --- "+event.toString());
        // Only event type 4 closes the screen; every other type is logged and ignored.
        switch (event.getEventType())
        {
            case 4:
                finish();
                break;

            default:
                break;
        }
    }
    @Override
    protected void onResume() {
        super.onResume();
        // Called on every resume, not once in onCreate, so the map callback and its location
        // request are repeated whenever the user comes back to this screen.
        mapFragment.getMapAsync(this);

    }
}
