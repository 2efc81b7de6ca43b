/*
 * A held press starts MediaRecorder writing AAC into a new timestamped MP4 file and starts a
 * one-second timer. Release, cancel and onPause all end in stopRecording, whose flag decides
 * whether the file goes to AudioSenderUtil with the chat extras or is deleted. isRecording keeps a
 * second press from starting twice and keeps stop from running without a recording. startTime
 * drives both the timer text and the one-second minimum.
 */
package com.calvivia.messenger.activity;

import android.Manifest;
import android.content.pm.PackageManager;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.SystemClock;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.calvivia.messenger.R;
import com.calvivia.messenger.util.AudioSenderUtil;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

/**
 * Records a voice message while the record button is held and sends it on release, the same way
 * ChatActivity's own recorder does. Extras: "oMsisdn" (peer msisdn or group id), "target"
 * ("direct"/"group") and "repliedMessageId". Without the microphone permission the first press asks
 * for it.
 */
public class SendAudioActivity extends AppCompatActivity {

    private static final String TAG = "SendAudioActivity";
    private static final int REQUEST_MICROPHONE = 312;
    private final static String AUDIO_RECORDER_FOLDER = "recorder";
    private final static String AUDIO_RECORDER_FILE_EXT_MP4 = ".mp4";

    String oMsisdn, target, repliedMessageId;
    private String fileName;
    private MediaRecorder recorder = null;
    private boolean isRecording = false;
    private long startTime = 0L;
    private Handler timerHandler = new Handler();

    TextView recordTimeText;
    ImageButton recordBtn;
    Button cancelBtn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_send_audio);

        Bundle extras = getIntent().getExtras();
        // oMsisdn has no default and is null when the extra is missing; target and
        // repliedMessageId fall back to direct and 0.
        oMsisdn = extras.getString("oMsisdn");
        target = extras.getString("target", "direct");
        repliedMessageId = extras.getString("repliedMessageId", "0");

        recordTimeText = (TextView) findViewById(R.id.recordTimeTxt);
        recordBtn = (ImageButton) findViewById(R.id.recordBtn);
        cancelBtn = (Button) findViewById(R.id.cancelRecordBtn);

        recordBtn.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                    if (ContextCompat.checkSelfPermission(SendAudioActivity.this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                        // This press only asks for the permission; recording needs a new press
                        // once it is granted.
                        ActivityCompat.requestPermissions(SendAudioActivity.this, new String[]{Manifest.permission.RECORD_AUDIO}, REQUEST_MICROPHONE);
                    } else if (!isRecording) {
                        startRecording();
                    }
                } else if (motionEvent.getAction() == MotionEvent.ACTION_UP || motionEvent.getAction() == MotionEvent.ACTION_CANCEL) {
                    // Example: releasing 800 ms after start passes false and the file is deleted;
                    // 1500 ms passes true and it is sent.
                    if (isRecording) {
                        // Like the chat screen, a recording shorter than a second is discarded.
                        stopRecording(SystemClock.uptimeMillis() - startTime > 1000);
                    }
                }
                // Consuming every event, ACTION_DOWN included, is what keeps the later UP and
                // CANCEL events coming to this listener.
                return true;
            }
        });

        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (isRecording) {
                    // Stopping with false deletes the partial file before the screen closes.
                    stopRecording(false);
                }
                finish();
            }
        });
    }

    private void defineFilename() {
        // Files go to <external storage>/Android/data/<package>/audios/recorder/, and mkdirs
        // creates any missing level of that path.
        String filepath = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "Android/data/" + getPackageName() + "/audios/";
        File file = new File(filepath, AUDIO_RECORDER_FOLDER);

        if (!file.exists()) {
            file.mkdirs();
        }
        // Named by the current millisecond count, so each recording gets its own file.
        fileName = file.getAbsolutePath() + "/" + System.currentTimeMillis() + AUDIO_RECORDER_FILE_EXT_MP4;
    }

    private void startRecording() {
        defineFilename();
        try {
            recorder = new MediaRecorder();
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            recorder.setOutputFile(fileName);
            recorder.prepare();
            recorder.start();
        } catch (IllegalStateException | IOException e) {
            e.printStackTrace();
        }
        isRecording = true;
        // uptimeMillis is the same clock the release check and the timer read, so both measure
        // from this instant.
        startTime = SystemClock.uptimeMillis();
        timerHandler.post(timerRunnable);
    }

    /**
     * Stops the recorder; a kept recording goes to AudioSenderUtil and the screen closes, a
     * discarded one is deleted.
     */
    private void stopRecording(boolean send) {
        // Removing the timer first keeps a pending tick from overwriting the reset 00:00 text.
        timerHandler.removeCallbacks(timerRunnable);
        recordTimeText.setText("00:00");
        isRecording = false;
        try {
            // stop throws when no valid audio was captured, e.g. on a very short press; catching
            // it lets reset and release still free the microphone.
            recorder.stop();
        } catch (Exception e) {
            e.printStackTrace();
        }
        recorder.reset();
        recorder.release();
        recorder = null;

        Log.d(TAG, "stopRecording: send = " + send + " file = " + fileName);
        File file = new File(fileName);
        // finish runs only on this path, so a discarded short recording leaves the screen open for
        // another try.
        if (send && file.exists()) {
            AudioSenderUtil audioSenderUtil = new AudioSenderUtil();
            audioSenderUtil.initAudio(oMsisdn, target, repliedMessageId, fileName);
            finish();
        } else if (file.exists()) {
            file.delete();
        }
    }

    private Runnable timerRunnable = new Runnable() {
        @Override
        public void run() {
            // Example: 75,300 ms elapsed gives 1 minute and 75 % 60 = 15 seconds, shown as 01:15.
            long elapsed = SystemClock.uptimeMillis() - startTime;
            recordTimeText.setText(String.format("%02d:%02d",
                    TimeUnit.MILLISECONDS.toMinutes(elapsed) % 60,
                    TimeUnit.MILLISECONDS.toSeconds(elapsed) % 60));
            // Re-posting itself every 1000 ms keeps the tick going until stopRecording removes it.
            timerHandler.postDelayed(this, 1000);
        }
    };

    @Override
    protected void onPause() {
        super.onPause();
        // Leaving the screen mid-recording discards the file and releases the microphone.
        if (isRecording) {
            stopRecording(false);
        }
    }
}
