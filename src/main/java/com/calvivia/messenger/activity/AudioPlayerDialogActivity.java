/*
 * Plays an mp3 from the app's audios folder on external storage in a small screen with a seek bar,
 * an elapsed-time label and play/pause buttons. onCreate finds the views, builds the file URI from
 * the "musicPath" extra, prepares a MediaPlayer synchronously and starts playback right away.
 * While audio plays, a Handler reruns mUpdateProgress every 100 ms to move the seek bar and update
 * the label. The loop reschedules itself only while the player is playing, so pausing or reaching
 * the end stops it. onDestroy releases the player and drops the handler.
 */
package com.calvivia.messenger.activity;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.calvivia.messenger.R;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

public class AudioPlayerDialogActivity extends AppCompatActivity {

    /**
     * Milliseconds between seek bar and time label refreshes.
     */
    private static final int AUDIO_PROGRESS_UPDATE_TIME = 100;

    private static final String TAG = "AudioPlayerDialogActivi";

    MediaPlayer mMediaPlayer;
    /**
     * Set only after prepare() returns without an exception, and checked by onCreate.
     */
    boolean prepared;
    private Handler mProgressUpdateHandler;
    SeekBar mSeekBar;
    ImageView mPauseButton;
    ImageView mPlayButton;
    TextView mPlaybackTime;

    String musicPath;
    Uri musicUri;
    private static final String ERROR_PLAYVIEW_NULL = "Play view cannot be null";
    private static final String ERROR_PLAYTIME_TOTAL_NEGATIVE = "Total playback time cannot be negative";
    private static final String ERROR_PLAYTIME_CURRENT_NEGATIVE = "Current playback time cannot be negative";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.activity_audio_player_dialog);

        initializeViews();
        // This must run before initPlayer, which reads musicUri.
        getExtras();

        // The handler must exist before play() posts the progress runnable to it.
        mProgressUpdateHandler = new Handler();

        initPlayer(getApplicationContext());
        // A file that can't be opened or prepared closes the screen: the player is never started.
        if (!prepared) {
            mMediaPlayer.release();
            mMediaPlayer = null;
            finish();
            return;
        }
        initMediaSeekBar();
        initOnPauseClick();
        initOnPlayClick();

        play();

    }

    @Override
    protected void onDestroy() {

        release();

        super.onDestroy();
    }

    private void initializeViews()
    {
        mSeekBar = (SeekBar) findViewById(R.id.media_seekbar);
        mPlayButton = (ImageView) findViewById(R.id.imgvw_play);
        mPauseButton = (ImageView) findViewById(R.id.imgvw_pause);
        mPlaybackTime = (TextView) findViewById(R.id.txt_playback_time);
    }

    private void initPlayer(Context ctx) {
        mMediaPlayer = new MediaPlayer();
        mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

        try {
            // Failures are printed, and a player that is not prepared below is released by onCreate.
            mMediaPlayer.setDataSource(ctx, musicUri);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e){
            e.printStackTrace();
        }

        try {
            mMediaPlayer.prepare();
            // prepare() blocks until the file is ready, so the duration read in initMediaSeekBar
            // is known.
            prepared = true;
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e){
            e.printStackTrace();
        }

        mMediaPlayer.setOnCompletionListener(mOnCompletion);
    }

    private MediaPlayer.OnCompletionListener mOnCompletion = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mp) {
            // At the end of the track, the seek bar and label go back to 00:00 and the play button
            // is shown. Calling start() on a completed MediaPlayer plays again from the beginning.
            int currentPlayTime = 0;
            mSeekBar.setProgress(currentPlayTime);
            updateRuntime(currentPlayTime);
            setPlayable();
        }
    };

    private void getExtras()
    {
        musicPath = getIntent().getStringExtra("musicPath");

        // The extra is a name without its extension. For example, "abc" becomes <external
        // storage>/Android/data/<package>/audios/abc.mp3.
        musicUri = Uri.fromFile(new File(getDirectory() + musicPath+".mp3"));
    }

    public String getDirectory() {
        return Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "Android/data/" + getApplicationContext().getPackageName() + "/audios/";
    }

    /**
     * Each of the three checks throws if setup is incomplete. Playback starts only when not
     * already playing, and the progress loop is posted before start().
     */
    public void play() {
        if (mPlayButton == null) {
            throw new IllegalStateException(ERROR_PLAYVIEW_NULL);
        }

        if (musicUri == null) {
            throw new IllegalStateException("Uri cannot be null. Call init() before calling this method");
        }

        if (mMediaPlayer == null) {
            throw new IllegalStateException("Call init() before calling this method");
        }

        if (!mMediaPlayer.isPlaying()) {
            mProgressUpdateHandler.postDelayed(mUpdateProgress, AUDIO_PROGRESS_UPDATE_TIME);
            // The three views are made visible here, and setPausable then hides the play button,
            // so only pause remains visible.
            setViewsVisibility();
            mMediaPlayer.start();
            setPausable();
        }
    }

    private void setPausable() {
        if (mPlayButton != null) {
            mPlayButton.setVisibility(View.GONE);
        }
        if (mPauseButton != null) {
            mPauseButton.setVisibility(View.VISIBLE);
        }
    }

    private void setViewsVisibility() {

        if (mSeekBar != null) {
            mSeekBar.setVisibility(View.VISIBLE);
        }
        if (mPlaybackTime != null) {
            mPlaybackTime.setVisibility(View.VISIBLE);
        }
        if (mPlayButton != null) {
            mPlayButton.setVisibility(View.VISIBLE);
        }
        if (mPauseButton != null) {
            mPauseButton.setVisibility(View.VISIBLE);
        }
    }

    private void initOnPlayClick() {
        if (mPlayButton == null) {
            throw new NullPointerException(ERROR_PLAYVIEW_NULL);
        }

        mPlayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                play();
            }
        });
    }

    private void initOnPauseClick() {
        if (mPauseButton == null) {
            throw new NullPointerException("Pause view cannot be null");
        }

        mPauseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pause();
            }
        });
    }

    /**
     * Setting the handler to null also ends the progress loop. An already posted run checks the
     * handler before touching the player, so it does not use the released player.
     */
    public void release() {
        if (mMediaPlayer != null) {
            mMediaPlayer.stop();
            mMediaPlayer.reset();
            mMediaPlayer.release();
            mMediaPlayer = null;
            mProgressUpdateHandler = null;
        }
    }

    private void initMediaSeekBar() {
        if (mSeekBar != null) {
            // The duration in milliseconds becomes the seek bar's maximum, so progress values are
            // playback positions in milliseconds.
            long finalTime = mMediaPlayer.getDuration();

            mSeekBar.setMax((int) finalTime);
            mSeekBar.setProgress(0);

            mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    // The player seeks only when the user lets go of the thumb, not on every
                    // progress change.
                    mMediaPlayer.seekTo(seekBar.getProgress());
                    updateRuntime(seekBar.getProgress());
                }
            });
        }
    }
    private Runnable mUpdateProgress = new Runnable() {
        @Override
        public void run() {
            // The handler check comes before isPlaying(), so the player is never queried after
            // release.
            if (mSeekBar != null && mProgressUpdateHandler != null && mMediaPlayer.isPlaying()) {

                mSeekBar.setProgress(mMediaPlayer.getCurrentPosition());
                int currentTime = mMediaPlayer.getCurrentPosition() ;

                updateRuntime(currentTime);

                mProgressUpdateHandler.postDelayed(this, AUDIO_PROGRESS_UPDATE_TIME);
            }
        }
    };

    /**
     * The time is shown as minutes:seconds. For example, 125300 ms gives 2 minutes and 125 - 120 =
     * 5 seconds, which shows as "02:05". Minutes are not wrapped at 60.
     */
    private void updateRuntime(int currentTime) {
        if (mPlaybackTime != null) {

            if (currentTime < 0) {
                throw new IllegalArgumentException(ERROR_PLAYTIME_CURRENT_NEGATIVE);
            }
            StringBuilder playbackStr = new StringBuilder();
            playbackStr.append(String.format("%02d:%02d",
                    TimeUnit.MILLISECONDS.toMinutes(currentTime),
                    TimeUnit.MILLISECONDS.toSeconds(currentTime) -
                            TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(currentTime))
            ));
            mPlaybackTime.setText(playbackStr);
        }
    }

    /**
     * Pausing only changes the buttons. The progress loop stops by itself on its next run, because
     * the player is no longer playing.
     */
    public void pause() {
        if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
            mMediaPlayer.pause();
            setPlayable();
        }
    }

    private void setPlayable() {
        if (mPlayButton != null) {
            mPlayButton.setVisibility(View.VISIBLE);
        }
        if (mPauseButton != null) {
            mPauseButton.setVisibility(View.GONE);
        }
    }


}
