/*
 * Previews a local video file and, once the user confirms, hands it to VideoSenderUtil as a direct
 * message to one contact. onCreate runs init, setDataToView and initMediaPlayer in that order.
 * init reads the recipient's msisdn and optional reply id from the launching intent and loads the
 * contact, which the title then needs. initMediaPlayer takes the file path from the "uri" extra
 * and starts playback. Send passes that path and recipient on and closes the screen, while cancel
 * and back only close it.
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
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.VideoView;

import com.calvivia.messenger.R;
import com.calvivia.messenger.helper.SQLiteHandler;
import com.calvivia.messenger.helper.SessionManager;
import com.calvivia.messenger.model.User;
import com.calvivia.messenger.request.ChatVolleyRequest;
import com.calvivia.messenger.util.VideoSenderUtil;

import java.io.File;

public class SendVideoActivity extends AppCompatActivity {

    private static final String TAG = "SendVideoActivity";
    FrameLayout btn_send,btn_cancel;
    ImageView back_btn;
    TextView username_view;
    MediaController mediaControls;
    VideoView videoView;
    String path,Omsisdn;
    File file;
    SQLiteHandler db;
    SessionManager sessionManager;
    ChatVolleyRequest chatVolleyRequest;
    private User currentUser;
    private User user;
    /**
     * Stays "0" unless the launching intent carries a "reply_message_id" extra, and is passed
     * unchanged to VideoSenderUtil.
     */
    String reply_message_id = "0";
    Context context;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_send_video);

        init();
        setDataToView();
        initMediaPlayer();


        btn_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                finish();

            }
        });


        back_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                finish();

            }
        });



        btn_send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.d(TAG, "onClick() called with: view = [" + view + "]");
                sendVideo();
            }
        });
    }


    public  void init(){

        btn_send = (FrameLayout)findViewById(R.id.btn_send);
        btn_cancel = (FrameLayout)findViewById(R.id.btn_cancel);
        videoView = (VideoView)findViewById(R.id.video_view);
        back_btn = (ImageView)findViewById(R.id.btn_back);
        username_view = (TextView)findViewById(R.id.txt_audio_name);


        context = getApplicationContext();

        db = new SQLiteHandler(context);
        sessionManager = new SessionManager(context);
        chatVolleyRequest = new ChatVolleyRequest(context);
        // The launching intent must carry extras with "msisdn". The contact looked up from it is
        // read by setDataToView, so init has to run before that.
        Omsisdn = getIntent().getExtras().getString("msisdn");
        if(getIntent().getExtras().containsKey("reply_message_id")) {

            reply_message_id = getIntent().getExtras().getString("reply_message_id");
        }
        user = db.getUser(Omsisdn);
        currentUser = sessionManager.getMyData();

    }
    public  void setDataToView(){

        // Falls back to the msisdn with a leading plus when the stored name is null or empty, so a
        // contact with msisdn 123 and no name shows "Send video to : +123".
        username_view.setText("Send video to : "+(user.getName() == null || user.getName().length() == 0 ? "+" + user.getMsisdn() : user.getName()));

    }


    public void initMediaPlayer(){



        // The controller is created once, and the false argument leaves out its fast-forward and
        // rewind buttons.
        if (mediaControls == null) {
            mediaControls = new MediaController(SendVideoActivity.this,false);
        }

        mediaControls.setAnchorView(videoView);
        videoView.setMediaController(mediaControls);



        try {
            // Without a "uri" extra the screen closes at once. An exception while reading the path
            // or setting the video is only printed, and the screen stays open.
            if(getIntent().getExtras().get("uri") != null) {

                path = getIntent().getExtras().getString("uri");


// Fill in path to video
                videoView.setVideoURI(Uri.fromFile(new java.io.File(path)));

                videoView.start(); // Start video playback

            }else{
                finish();
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }





    }

    public void sendVideo(){

        Log.d(TAG, "sendVideo() called");


        // The Runnable is invoked with run() directly rather than on a new thread, so initVideo
        // runs on the click's thread and returns before finish() closes the screen. The type
        // argument is "direct", where the group screen passes "group".
        Runnable r = new Runnable() {
            @Override
            public void run() {

                VideoSenderUtil videoSenderUtil = new VideoSenderUtil();

                videoSenderUtil.initVideo(Omsisdn,"direct",reply_message_id,path);
            }
        };

        r.run();
        finish();
    }

}
