/*
 * Previews a picked photo before sending it to a group. onCreate looks up the group from the
 * "group_id" extra for the title, registers with EventBus and, if a "uri" extra is present, copies
 * it to a file and compresses it off the main thread. A successful compression shows the preview
 * and then encodes the compressed file into a base64 data string in photo_base64. Send passes the
 * group id, "group" target, reply id and original uri string to PhotoSenderUtil, then closes.
 * Without a uri the screen stays open with no preview, and send passes an empty uri string.
 */
package com.calvivia.messenger.activity;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Base64;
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
import com.calvivia.messenger.model.Group;
import com.calvivia.messenger.model.User;
import com.calvivia.messenger.util.ArbitaryEvent;
import com.calvivia.messenger.util.PhotoSenderUtil;

import id.zelory.compressor.Compressor;
import id.zelory.compressor.FileUtil;

import io.socket.client.Socket;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

public class SendPhotoToGroupActivity extends AppCompatActivity {
    /**
     * This tag is "SendPhotoActivity", so this screen's log lines share the tag used by the
     * direct-photo screen.
     */
    private static final String LOG_TAG = "SendPhotoActivity";


    Context context;
    String group_id;
    SQLiteHandler db;
    SessionManager sessionManager;
    private User currentUser;
    private String uuid;
    FrameLayout btn_send,btn_cancel;
    ImageView image_view,back_btn;
    TextView username_view;
    EventBus _eventBus;
    Group group;
    /**
     * Stays "0" unless a "reply_message_id" extra is given.
     */
    String reply_message_id = "0";
    private String photo_base64;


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
        setContentView(R.layout.activity_send_photo_to_group);

        _eventBus = EventBus.getDefault();
        // Registered here and unregistered in onDestroy, so the screen can be closed by a posted
        // event for its whole lifetime.
        _eventBus.register(this);
        btn_send = (FrameLayout)findViewById(R.id.btn_send);
        btn_cancel = (FrameLayout)findViewById(R.id.btn_cancel);
        image_view = (ImageView)findViewById(R.id.image);
        back_btn = (ImageView)findViewById(R.id.btn_back);
        username_view = (TextView)findViewById(R.id.txt_audio_name);
        context = getApplicationContext();
        db = new SQLiteHandler(context);
        group_id = getIntent().getExtras().getString("group_id");
        if(getIntent().getExtras().containsKey("reply_message_id")){
            reply_message_id = getIntent().getExtras().getString("reply_message_id");
        }

        // The result is dereferenced at once for the title, so the group must exist locally.
        group = db.getGroup(group_id);

        username_view.setText("Share photo at : " + group.getName());

        sessionManager = new SessionManager(context);
        currentUser = sessionManager.getMyData();
        uuid = sessionManager.getUuid();
        String uri_string = "";
        try{
            // There is no else branch: without a uri nothing is compressed and the screen stays
            // open.
            if(getIntent().getExtras().get("uri") != null){
                Uri uri = (Uri) getIntent().getExtras().get("uri");
                actualImage = FileUtil.from(this,uri);
                uri_string = uri.toString();
                compressImage();

            }
        }catch (IOException e){
            e.printStackTrace();
        }
        // Cancel and back close the screen without sending.
        View.OnClickListener close = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        };
        btn_cancel.setOnClickListener(close);
        back_btn.setOnClickListener(close);
        // A final copy for the listener to capture. It stays "" when the uri is missing or the
        // file copy threw.
        final String finalUri_string = uri_string;
        btn_send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try{
                    PhotoSenderUtil photoSenderUtil = new PhotoSenderUtil();
                    // The original uri string is sent, not the compressed file or photo_base64.
                    photoSenderUtil.initPhoto(group_id,"group",reply_message_id,finalUri_string,false);
                    finish();



                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        });


    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (_eventBus != null) {
            _eventBus.unregister(this);
        }
    }

    /**
     * Delivered on the main thread. Only type 4 acts, and other types are logged and ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void eventHandler(ArbitaryEvent arbitaryEvent){
        Log.d(LOG_TAG, "eventHandler: new event --- " + arbitaryEvent.toString());
        switch (arbitaryEvent.getEventType()){
            // event type 4 closes this screen
            case 4:
                finish();
                break;

        }
    }

    private void setCompressedImage() {
        Glide.with(context)
                .load(compressedImage)
                .into(image_view);
    }

    /**
     * Compression runs on the IO scheduler, and the success callback on the main thread first
     * shows the preview and then builds the base64 string, so both happen on the UI thread.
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
                        prepareBASE64PHOTO();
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

    /**
     * Decodes the compressed file into an ARGB_8888 bitmap, re-encodes it as JPEG at quality 50
     * and base64-encodes the bytes behind a data-URI header. Any failure is printed and leaves
     * photo_base64 unchanged.
     */
    public void prepareBASE64PHOTO(){
        try{

            getApplicationContext().getContentResolver();
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;

            // decodeStream returns null for undecodable data, and the compress call would then
            // throw, which the catch below prints.
            Bitmap temp = BitmapFactory.decodeStream(new FileInputStream(compressedImage),null,options);
            temp.compress(Bitmap.CompressFormat.JPEG,50,baos);
            // NO_WRAP keeps the encoded text on one line with no inserted line breaks.
            photo_base64 = Base64.encodeToString(baos.toByteArray(),Base64.NO_WRAP);
            photo_base64 = "data:image/png;base64,"+photo_base64;
            Log.d(LOG_TAG, "onCreate: photo is : "+photo_base64);
        }catch (Exception e){
            e.printStackTrace();
        }
    }
}
