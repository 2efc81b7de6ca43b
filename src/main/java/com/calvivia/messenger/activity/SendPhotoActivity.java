/*
 * Previews a picked photo before sending it to a single contact. onCreate looks up the contact
 * from the "msisdn" extra for the title, copies the "uri" extra into a file and compresses it on
 * an IO thread, then shows the compressed result with Glide on the main thread. Without a uri the
 * screen finishes. Send passes the uri string, not the compressed file, to PhotoSenderUtil with
 * target "direct" and the reply id, then closes.
 */
package com.calvivia.messenger.activity;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.calvivia.messenger.R;
import com.calvivia.messenger.helper.SQLiteHandler;
import com.calvivia.messenger.helper.SessionManager;
import com.calvivia.messenger.helper.SocketManager;
import com.calvivia.messenger.model.User;
import com.calvivia.messenger.util.PhotoSenderUtil;

import id.zelory.compressor.Compressor;
import id.zelory.compressor.FileUtil;

import io.socket.client.Socket;

import java.io.File;
import java.io.IOException;

import org.greenrobot.eventbus.EventBus;

import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

public class SendPhotoActivity extends AppCompatActivity {

    private static final String LOG_TAG = "SendPhotoActivity";


    Context context;
    String msisdn;
    SQLiteHandler db;
    SessionManager sessionManager;
    private User currentUser;
    private String uuid;
    FrameLayout btn_send,btn_cancel;
    ImageView image_view,back_btn;
    TextView username_view;
    EventBus _eventBus;
    Uri uri;
    User user;
    private String photo_base64;

    /**
     * Stays "0" unless a "reply_message_id" extra is given.
     */
    String reply_message_id = "0";

    Socket socket;
    {
        // Runs for every instance before onCreate, so socket is set before the activity starts.
        SocketManager.getInstance().connectSocket();
        socket = SocketManager.getInstance().getSocket();
    }

    private File actualImage;
    private File compressedImage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_send_photo);
        btn_send = (FrameLayout)findViewById(R.id.btn_send);
        btn_cancel = (FrameLayout)findViewById(R.id.btn_cancel);
        image_view = (ImageView)findViewById(R.id.image);
        back_btn = (ImageView)findViewById(R.id.btn_back);
        username_view = (TextView)findViewById(R.id.txt_audio_name);

        context = getApplicationContext();
        db = new SQLiteHandler(context);
        // The contact's number is both the database lookup key and the recipient passed to
        // PhotoSenderUtil.
        msisdn = getIntent().getExtras().getString("msisdn");
        if(getIntent().getExtras().containsKey("reply_message_id")){
            reply_message_id = getIntent().getExtras().getString("reply_message_id");
        }
        Log.d(LOG_TAG, "onCreate: msisdn is : " + msisdn);
        user = db.getUser(msisdn);

        // Falls back to "+" plus the number when the name is null or empty, e.g. an empty name
        // with number 123 gives "Send photo to : +123".
        username_view.setText("Send photo to : " + (user.getName() == null || user.getName().length() == 0 ? "+" + user.getMsisdn() : user.getName()));

        sessionManager = new SessionManager(context);
        currentUser = sessionManager.getMyData();
        uuid = sessionManager.getUuid();
        String uri_string = "";
        try{
            if(getIntent().getExtras().get("uri") != null){
                uri = (Uri) getIntent().getExtras().get("uri");
                // Copies the uri's content into a local file for the compressor. If this throws,
                // uri_string is never set and stays "", and no preview appears.
                actualImage = FileUtil.from(this,uri);
                uri_string = uri.toString();
                compressImage();

            }else {
                // finish() only schedules closing, so the rest of onCreate still runs and wires
                // the buttons.
                finish();
            }
        }catch (IOException e){
            e.printStackTrace();
        }
        btn_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // A final copy is needed for the anonymous listener to capture it. It holds "" when there
        // was no uri or the copy failed.
        final String finalUri_string = uri_string;
        btn_send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try{
                    PhotoSenderUtil photoSenderUtil = new PhotoSenderUtil();
                    // The recipient, "direct" target, reply id and uri string are handed over
                    // here, and this screen closes right after. Exceptions are only printed, which
                    // leaves the screen open.
                    photoSenderUtil.initPhoto(msisdn,"direct",reply_message_id,finalUri_string,false);
                    finish();


                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        });

        back_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });





    }

    /**
     * Loads with the application context, so the request is not tied to this activity's lifecycle.
     */
    private void setCompressedImage() {
        Glide.with(context)
                .load(compressedImage)
                .into(image_view);
    }

    /**
     * Compression runs on the IO scheduler, and results come back on the main thread, so Glide and
     * the error Toast touch views on the UI thread. A failure shows the throwable's message.
     */
    public void compressImage() {
        Compressor.getDefault(this)
                .compressToFileAsObservable(actualImage)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<File>() {
                    @Override
                    public void call(File file) {
                        compressedImage = file;
                        setCompressedImage();
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        showError(throwable.getMessage());
                    }
                });
    }

    public void showError(String errorMessage) {
        Toast.makeText(this, errorMessage, Toast.LENGTH_SHORT).show();
    }


}
