/*
 * Previews a local video file and, once the user confirms, hands it to VideoSenderUtil as a
 * message to a group. init reads the group id and optional reply id from the launching intent and
 * loads the group from SQLiteHandler. setDataToView shows the group's name, so it must run after
 * init. initMediaPlayer takes the file path from the "uri" extra and starts playback. Send passes
 * the group id, the "group" type, the reply id and the path, then closes the screen, while cancel
 * and back just close it.
 */
package com.calvivia.messenger.activity;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.VideoView;

import com.calvivia.messenger.R;
import com.calvivia.messenger.helper.SQLiteHandler;
import com.calvivia.messenger.helper.SessionManager;
import com.calvivia.messenger.model.Group;
import com.calvivia.messenger.model.User;
import com.calvivia.messenger.request.ChatVolleyRequest;
import com.calvivia.messenger.util.VideoSenderUtil;

import java.io.File;

public class SendVideoToGroupActivity extends AppCompatActivity {

    private static final String TAG = "SendVideoToGroupActivity";
    FrameLayout btn_send,btn_cancel;
    ImageView back_btn;
    TextView username_view;
    MediaController mediaControls;
    VideoView videoView;
    String path,group_id;
    File file;
    SQLiteHandler db;
    SessionManager sessionManager;
    ChatVolleyRequest chatVolleyRequest;
    private User currentUser;
    Context context;

    private Group group;
    /**
     * "0" unless the launching intent has a "reply_message_id" extra.
     */
    String reply_message_id = "0";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_send_video_to_group);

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
            public void onClick(View v) {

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
        // Requires extras with "group_id". The group loaded from it is read by setDataToView for
        // the title.
        group_id = getIntent().getExtras().getString("group_id");
        if(getIntent().getExtras().containsKey("reply_message_id")) {

            reply_message_id = getIntent().getExtras().getString("reply_message_id");
        }
        group = db.getGroup(group_id);
        currentUser = sessionManager.getMyData();

    }
    public  void setDataToView(){

        username_view.setText("Send video to : "+group.getName());

    }


    public void initMediaPlayer(){



        // The false argument turns off the controller's fast-forward and rewind buttons. The
        // controller is anchored to the video view so that it appears over it.
        if (mediaControls == null) {
            mediaControls = new MediaController(SendVideoToGroupActivity.this,false);

        }

        mediaControls.setAnchorView(videoView);
        videoView.setMediaController(mediaControls);



        try {
            // A missing "uri" extra closes the screen, and an exception while setting up playback
            // is only printed.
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

        // initVideo is called directly on the click's thread, so the screen closes only after it
        // returns. path holds whatever initMediaPlayer stored from the "uri" extra.
        VideoSenderUtil videoSenderUtil = new VideoSenderUtil();

        videoSenderUtil.initVideo(group_id,"group",reply_message_id,path);


        finish();
    }

}
