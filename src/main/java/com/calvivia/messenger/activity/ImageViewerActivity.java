/*
 * Reads the launch extras once in onCreate, fills the header, then chooses one source for the
 * picture and hands it to Glide. For a photo message, a downloaded copy found by
 * PhotoDownloaderUtil replaces the given path. The final path is then loaded either as a remote
 * URL with full disk caching or as a local File.
 */
package com.calvivia.messenger.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.calvivia.messenger.R;
import com.calvivia.messenger.util.PhotoDownloaderUtil;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Shows one image full screen: a photo message or an avatar. "imagePath" is a server URL or a local
 * path; for a photo message ("messageId") an already downloaded copy is shown instead of the URL.
 * The header holds the sender ("You" when "isMe") and, for messages, the message time.
 */
public class ImageViewerActivity extends AppCompatActivity {

    private static final String TAG = "ImageViewerActivity";

    ImageView imageView;
    ImageView backBtn;
    TextView nameTxt;
    TextView dateTxt;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_viewer);

        imageView = (ImageView) findViewById(R.id.imageViewerImage);
        backBtn = (ImageView) findViewById(R.id.imageViewerBackBtn);
        nameTxt = (TextView) findViewById(R.id.imageViewerNameTxt);
        dateTxt = (TextView) findViewById(R.id.imageViewerDateTxt);

        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        // Every extra has a default except messageId, which stays null when absent; that null is
        // what skips the local-copy lookup below.
        Bundle extras = getIntent().getExtras();
        String imagePath = extras.getString("imagePath", "");
        boolean isMessage = extras.getBoolean("isMessage", false);
        boolean isMe = extras.getBoolean("isMe", false);
        String name = extras.getString("name", "");
        String date = extras.getString("date", "");
        String messageId = extras.getString("messageId");

        // isMe wins over any name passed in, so the name extra is ignored for the user's own
        // images.
        if (isMe) {
            nameTxt.setText(R.string.you);
        } else {
            nameTxt.setText(name);
        }

        // Avatars (isMessage false) and messages with an empty time hide the time row instead of
        // showing it blank.
        if (isMessage && date != null && date.length() > 0) {
            dateTxt.setText(formatDate(date));
            dateTxt.setVisibility(View.VISIBLE);
        } else {
            dateTxt.setVisibility(View.GONE);
        }

        if (messageId != null) {
            PhotoDownloaderUtil photoDownloaderUtil = new PhotoDownloaderUtil();
            // Only when a copy exists is imagePath replaced; otherwise the original path or URL is
            // loaded.
            if (photoDownloaderUtil.checkPhotoExist(messageId)) {
                imagePath = photoDownloaderUtil.getFullPath(messageId);
            }
        }
        // Only the last path segment is logged, e.g. a path ending in /photos/abc.jpg logs
        // abc.jpg.
        Log.d(TAG, "onCreate: showing " + new File(imagePath).getName());

        // The scheme test is case-sensitive; anything else, an empty path included, is loaded as a
        // file on the device.
        if (imagePath.startsWith("http://") || imagePath.startsWith("https://")) {
            Glide.with(this)
                    .load(imagePath)
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .into(imageView);
        } else {
            Glide.with(this)
                    .load(new File(imagePath))
                    .into(imageView);
        }
    }

    /**
     * Message times come in the server format (UTC); they are shown in local time.
     */
    private String formatDate(String date) {
        // Only this exact shape with the literal Z parses. Setting UTC makes the parsed instant
        // right, and the output formatter uses the device zone, e.g. 14:05 UTC shows as 18:05 in a
        // zone four hours ahead.
        SimpleDateFormat serverFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        serverFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            Date dateValue = serverFormat.parse(date);
            return new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.US).format(dateValue);
        } catch (Exception e) {
            return date;
        }
    }
}
