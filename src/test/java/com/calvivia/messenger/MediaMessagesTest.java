/*
 * Exercises the app's photo, video and voice messages under Robolectric with native graphics, so
 * bitmaps are really encoded and decoded. Each test registers the user, connects a Peer, and opens
 * a direct chat or a group the peer created. Media reaches the app through captured intents, the
 * DeviceMedia provider or the Microphone recorder shadow. The test then downloads what the peer
 * received from StandInServer and checks its dimensions or bytes. In the other direction, receive
 * has the peer upload a file, and the test checks the app's downloaded copy in its external data
 * directory and the viewer or player it opens.
 */
package com.calvivia.messenger;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.bumptech.glide.load.resource.bitmap.GlideBitmapDrawable;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.calvivia.messenger.activity.AudioPlayerDialogActivity;
import com.calvivia.messenger.activity.ChatActivity;
import com.calvivia.messenger.activity.GroupChatActivity;
import com.calvivia.messenger.activity.ImageViewerActivity;
import com.calvivia.messenger.activity.MainActivity;
import com.calvivia.messenger.activity.SendAudioActivity;
import com.calvivia.messenger.activity.SendPhotoActivity;
import com.calvivia.messenger.activity.SendPhotoToGroupActivity;
import com.calvivia.messenger.activity.SendVideoActivity;
import com.calvivia.messenger.activity.SendVideoToGroupActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import vn.tungdx.mediapicker.activities.MediaPickerActivity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.calvivia.messenger.Screens.await;
import static com.calvivia.messenger.Screens.nextIntent;
import static org.robolectric.Shadows.shadowOf;

/**
 * Photos, videos and voice messages in a chat and in a group: picked or recorded on the app's screens,
 * compressed or transcoded, uploaded; sent by the other person, downloaded, opened and played.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = MediaMessagesTest.Microphone.class)
public class MediaMessagesTest {

    @BeforeClass
    public static void server() throws Exception {
        // Started once for the class; media state that outlives a test is reset in device()
        // instead.
        StandInServer.start();
    }

    /**
     * The device: it plays the app's message sounds (Robolectric's media player knows only the sources it is
     * told of), its media store starts without videos and its microphone has recorded nothing yet.
     */
    @Before
    public void device() {
        for (String sound : new String[]{"sound_in", "sound_out"}) {
            // Each raw sound is registered as 300 ms long with no preparation delay.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(Screens.app(), Uri.parse("android.resource://"
                    + Screens.app().getPackageName() + "/raw/" + sound)), new ShadowMediaPlayer.MediaInfo(300, 0));
        }
        // Installs DeviceMedia as the media store for each test. Its video list and Microphone's
        // fields are static, so they are cleared here; otherwise a file or the busy flag from an
        // earlier test would carry over.
        Robolectric.setupContentProvider(DeviceMedia.class, MediaStore.AUTHORITY);
        DeviceMedia.videos.clear();
        Microphone.recording = null;
        Microphone.busy = false;
    }

    /** The app's process ends between tests: its screens close and its socket goes down. */
    @After
    public void closeApp() {
        Screens.closeApp();
    }

    @Test
    public void galleryPhotoIsSentAndPeersPhotoIsDownloadedAndOpens() throws Exception {
        MainActivity main = SignIn.register("994501110001", "Aysel");
        Peer peer = peer("994501110002");
        ChatActivity chat = openChat(main, peer, "994501110001");

        chat.findViewById(R.id.choose_photo_btn).performClick();
        Intent gallery = nextIntent(intent -> Intent.ACTION_GET_CONTENT.equals(intent.getAction()));
        // The gallery's answer is a 1224×1632 solid red JPEG file.
        shadowOf(chat).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(jpeg(1224, 1632, Color.RED))));
        Screens.next(SendPhotoActivity.class).findViewById(R.id.btn_send).performClick();

        JSONObject sent = await("the photo at the peer", () -> last(peer, 1));
        // A photo is fetched by the peer's number, its uuid and the message id.
        Bitmap atPeer = decode(download("chat/getPhoto/" + peer.msisdn + "/" + peer.uuid + "/" + sent.getString("_id")));
        // The uploaded photo is half the picked one on each side: 1224×1632 arrives as 612×816, so
        // the app scales the picture before sending.
        assertEquals(612, atPeer.getWidth());
        assertEquals(816, atPeer.getHeight());
        await("the row turned sent", () -> lastRow(chat).findViewById(R.id.right_msgStatus_sent).isShown());

        // The peer's photo is a 40×30 blue JPEG; receive returns its message id once the chat
        // shows the row.
        String id = receive(chat, peer, "photo", "994501110001", "direct", jpeg(40, 30, Color.BLUE));
        View row = lastRow(chat);
        // The app stores a received photo as photos/<id>.jpg under its external data directory.
        await("the peer's photo downloaded", () -> appFile(chat, "photos/" + id + ".jpg").exists());
        row.findViewById(R.id.left_imgMsg).performClick();
        ImageView image = Screens.next(ImageViewerActivity.class).findViewById(R.id.imageViewerImage);
        await("the photo shown", () -> image.getDrawable() != null);
        // Glide wraps the shown picture in a GlideBitmapDrawable; only the centre pixel is
        // checked.
        Bitmap shown = ((GlideBitmapDrawable) image.getDrawable()).getBitmap();
        int center = shown.getPixel(shown.getWidth() / 2, shown.getHeight() / 2);
        // Loose thresholds, because JPEG compression shifts a solid colour slightly.
        assertTrue("the blue photo is shown", Color.blue(center) > 200 && Color.red(center) < 60);
    }

    @Test
    public void cameraPhotoIsSentToGroup() throws Exception {
        MainActivity main = SignIn.register("994501110011", "Aysel");
        Peer peer = peer("994501110012");
        // The group is created before the chat list is reloaded, so the group is the row
        // openFirstChat taps.
        String group = createGroup(peer, "994501110011");
        GroupChatActivity chat = (GroupChatActivity) openFirstChat(main, GroupChatActivity.class);

        // the first picture is cancelled on the send screen, which closes
        SendPhotoToGroupActivity cancelled = takePhoto(chat);
        cancelled.findViewById(R.id.btn_cancel).performClick();
        assertTrue(cancelled.isFinishing());
        takePhoto(chat).findViewById(R.id.btn_send).performClick();

        JSONObject sent = await("the photo in the group", () -> last(peer, 1));
        assertEquals("group", sent.getString("target"));
        assertEquals(group, sent.getString("to"));
        // The 300-pixel-wide camera picture arrives still 300 wide, unlike the 1224-wide gallery
        // photo above, which was halved.
        assertEquals(300, decode(download("chat/getPhoto/" + peer.msisdn + "/" + peer.uuid + "/" + sent.getString("_id"))).getWidth());
    }

    /** The camera button: the camera writes a picture where the app asked, and the group's send screen opens. */
    private static SendPhotoToGroupActivity takePhoto(GroupChatActivity chat) throws Exception {
        chat.findViewById(R.id.take_photo_btn).performClick();
        Intent camera = nextIntent(intent -> MediaStore.ACTION_IMAGE_CAPTURE.equals(intent.getAction()));
        // The app chooses where the camera writes; the picture is written to that path, as a
        // camera app would.
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        copy(jpeg(300, 200, Color.GREEN), new File(output.getPath()));
        // No data intent is returned, since the picture is already at the output location.
        shadowOf(chat).receiveResult(camera, Activity.RESULT_OK, null);
        return Screens.next(SendPhotoToGroupActivity.class);
    }

    @Test
    public void videoIsTranscodedAndSentAndPeersVideoIsDownloadedAndPlays() throws Exception {
        MainActivity main = SignIn.register("994501110021", "Aysel");
        Peer peer = peer("994501110022");
        ChatActivity chat = openChat(main, peer, "994501110021");
        // Puts the fixture clip in the public Movies directory and lists it in DeviceMedia, so the
        // picker shows it.
        File clip = deviceVideo("clip.mp4", fixture("clip.mp4"));

        pickVideo(chat, "clip.mp4");
        Screens.next(SendVideoActivity.class).findViewById(R.id.btn_send).performClick();

        JSONObject sent = await("the video at the peer", () -> last(peer, 4));
        byte[] atPeer = download(sent.getString("message"));
        // Bytes 4 to 7 of an MP4 file are the "ftyp" box type, which follows the 4-byte box size.
        assertEquals("an MP4", "ftyp", new String(atPeer, 4, 4, StandardCharsets.US_ASCII));
        // The uploaded bytes differ from the picked file, so the app re-encoded the video rather
        // than sending the original.
        assertFalse("transcoded, not the picked file", Arrays.equals(Files.readAllBytes(clip.toPath()), atPeer));
        await("the row turned sent", () -> lastRow(chat).findViewById(R.id.right_msgStatus_sent).isShown());

        // The peer sends the original clip back as a video message.
        String id = receive(chat, peer, "video", "994501110021", "direct", clip);
        lastRow(chat).findViewById(R.id.leftVideoDownloadBtn).performClick();
        File local = appFile(chat, "videos/" + id + ".mp4");
        // The download is complete when the local copy is as long as the uploaded clip.
        await("the peer's video downloaded", () -> local.length() == clip.length());
        lastRow(chat).findViewById(R.id.leftVideoPlayBtn).performClick();
        Intent play = nextIntent(intent -> Intent.ACTION_VIEW.equals(intent.getAction()));
        // Playback is handed to another app as a VIEW intent on the local file with the MP4 type.
        assertEquals(Uri.fromFile(local), play.getData());
        assertEquals("video/mp4", play.getType());
    }

    @Test
    public void videoIsSentToGroup() throws Exception {
        MainActivity main = SignIn.register("994501110031", "Aysel");
        Peer peer = peer("994501110032");
        String group = createGroup(peer, "994501110031");
        GroupChatActivity chat = (GroupChatActivity) openFirstChat(main, GroupChatActivity.class);
        deviceVideo("clip.mp4", fixture("clip.mp4"));

        pickVideo(chat, "clip.mp4");
        Screens.next(SendVideoToGroupActivity.class).findViewById(R.id.btn_send).performClick();

        JSONObject sent = await("the video in the group", () -> last(peer, 4));
        assertEquals(group, sent.getString("to"));
        assertEquals("ftyp", new String(download(sent.getString("message")), 4, 4, StandardCharsets.US_ASCII));

        // the device's copy is gone: the row offers the download, with the video placeholder as its picture
        await("the video's copy on the device", () -> appFile(chat, "videos/" + sent.getString("_id") + ".mp4").delete());
        // The peer's text makes the chat redraw its rows, which now find no local copy of the
        // video.
        peer.sendText(group, "group", "got it?");
        // Scans only the visible rows. The first one showing its download button passes if its
        // thumbnail is a GlideDrawable; if none shows one yet, await polls again.
        await("the row offering the download", () -> {
            ListView rows = chat.findViewById(R.id.listMessages);
            for (int i = 0; i < rows.getChildCount(); i++) {
                View row = rows.getChildAt(i);
                if (row.findViewById(R.id.rightVideoDownloadBtn).isShown()) {
                    return ((ImageView) row.findViewById(R.id.rightVideoThumbImage)).getDrawable() instanceof GlideDrawable;
                }
            }
            return false;
        });
    }

    @Test
    public void videoThatCannotBeTranscodedShowsTheErrorAndIsNotSent() throws Exception {
        MainActivity main = SignIn.register("994501110041", "Aysel");
        Peer peer = peer("994501110042");
        ChatActivity chat = openChat(main, peer, "994501110041");
        File broken = File.createTempFile("broken", ".mp4");
        // A few text bytes with an .mp4 name, which cannot be decoded as a video.
        Files.write(broken.toPath(), "not a video".getBytes(StandardCharsets.US_ASCII));
        deviceVideo("broken.mp4", broken);

        pickVideo(chat, "broken.mp4");
        Screens.next(SendVideoActivity.class).findViewById(R.id.btn_send).performClick();

        String error = chat.getString(R.string.videoCanNotBeCompressed);
        // The app reports the failure as a toast carrying its videoCanNotBeCompressed string.
        await("the app's error", () -> error.equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(lastRow(chat).findViewById(R.id.right_msgStatus_not_sent).isShown());
        // the row offers to send it again, as after a failed upload
        await("the send-again button", () -> lastRow(chat).findViewById(R.id.rightVideoUploadBtn).isShown());
        assertNull(last(peer, 4));
    }

    @Test
    public void voiceHeldInChatIsSentAndPeersVoiceIsDownloadedAndPlays() throws Exception {
        List<MediaPlayer> players = new ArrayList<>();
        // Collects every MediaPlayer the app creates, so playing() can find the one playing the
        // downloaded voice.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        MainActivity main = SignIn.register("994501110051", "Aysel");
        Peer peer = peer("994501110052");
        ChatActivity chat = openChat(main, peer, "994501110051");

        // the voice answers the peer's text: once it is sent, the reply bar is gone
        DirectChatTest.menu(chat, "Salam", R.string.replyMessage);
        View record = chat.findViewById(R.id.chat_voice_record_and_send_btn);
        // Holding the button for 1.5 s of looper time records: Microphone copies the voice fixture
        // to the recorder's output path when it starts.
        touch(record, MotionEvent.ACTION_DOWN);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        touch(record, MotionEvent.ACTION_UP);
        JSONObject sent = await("the voice at the peer", () -> last(peer, 5));
        // The upload is byte-for-byte the recorded file, so voice messages are sent without
        // re-encoding.
        assertArrayEquals(Files.readAllBytes(fixture("voice.m4a").toPath()), download(sent.getString("message")));
        assertFalse(chat.findViewById(R.id.replyMessageHolder).isShown());
        await("the row turned sent", () -> lastRow(chat).findViewById(R.id.right_msgStatus_sent).isShown());

        String id = receive(chat, peer, "audio", "994501110051", "direct", fixture("voice.m4a"));
        // A received voice is stored as audios/<id>.mp3, whatever format the uploaded file has.
        File local = appFile(chat, "audios/" + id + ".mp3");
        await("the peer's voice downloaded", () -> local.length() == fixture("voice.m4a").length());
        // The downloaded file is registered as 1000 ms long under both its path and its file Uri,
        // so either form the app gives the player is known.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(local.getPath()), new ShadowMediaPlayer.MediaInfo(1000, 0));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(Screens.app(), Uri.fromFile(local)), new ShadowMediaPlayer.MediaInfo(1000, 0));
        // Returns the last row once its play button shows; until then it returns null and await
        // retries.
        View row = await("the play button", () -> {
            View last = lastRow(chat);
            return last.findViewById(R.id.leftAudioPlayBtn).isShown() ? last : null;
        });
        row.findViewById(R.id.leftAudioPlayBtn).performClick();
        await("the voice playing", () -> playing(players, local) != null);
        // The row's seek bar range is the clip's duration in milliseconds, here 1000.
        assertEquals(1000, ((SeekBar) row.findViewById(R.id.leftAudioSeekBar)).getMax());

        // The player screen takes the message id as musicPath, not a file path.
        AudioPlayerDialogActivity dialog = Screens.launch(AudioPlayerDialogActivity.class,
                new Intent(Screens.app(), AudioPlayerDialogActivity.class).putExtra("musicPath", id));
        assertTrue(dialog.findViewById(R.id.imgvw_pause).isShown());
        assertEquals(1000, ((SeekBar) dialog.findViewById(R.id.media_seekbar)).getMax());
        // 1200 ms of looper time outlasts the 1000 ms clip, so playback completes: the play icon
        // returns and the time reads 00:00.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1200));
        assertTrue("played to its end", dialog.findViewById(R.id.imgvw_play).isShown());
        assertEquals("00:00", ((TextView) dialog.findViewById(R.id.txt_playback_time)).getText().toString());

        // a voice whose file is gone closes the player instead of starting it
        assertTrue(Screens.launch(AudioPlayerDialogActivity.class,
                new Intent(Screens.app(), AudioPlayerDialogActivity.class).putExtra("musicPath", "gone")).isFinishing());
    }

    @Test
    public void voiceHeldUnderASecondIsDiscarded() throws Exception {
        MainActivity main = SignIn.register("994501110061", "Aysel");
        Peer peer = peer("994501110062");
        ChatActivity chat = openChat(main, peer, "994501110061");
        int rows = ((ListView) chat.findViewById(R.id.listMessages)).getAdapter().getCount();

        View record = chat.findViewById(R.id.chat_voice_record_and_send_btn);
        touch(record, MotionEvent.ACTION_DOWN);
        // A 500 ms hold is under the one-second minimum.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        touch(record, MotionEvent.ACTION_UP);
        // Gives any delayed work from the release time to run before the checks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));

        // Microphone.recording is the file the recorder wrote when it started; the short recording
        // was deleted afterwards.
        assertFalse("the recording is deleted", Microphone.recording.exists());
        assertEquals(rows, ((ListView) chat.findViewById(R.id.listMessages)).getAdapter().getCount());
        assertNull(last(peer, 5));
    }

    @Test
    public void voiceRecordedOnTheVoiceScreenIsSentToGroup() throws Exception {
        MainActivity main = SignIn.register("994501110071", "Aysel");
        Peer peer = peer("994501110072");
        String group = createGroup(peer, "994501110071");
        GroupChatActivity chat = (GroupChatActivity) openFirstChat(main, GroupChatActivity.class);

        // held in the chat while another app has the microphone: nothing is recorded, nothing goes out
        Microphone.busy = true;
        View record = chat.findViewById(R.id.chat_voice_record_and_send_btn);
        touch(record, MotionEvent.ACTION_DOWN);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        touch(record, MotionEvent.ACTION_UP);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertNull(last(peer, 5));
        // Cleared before the voice screen, so its recorder starts normally.
        Microphone.busy = false;

        chat.findViewById(R.id.send_voice_sms_btn).performClick();
        SendAudioActivity voice = Screens.next(SendAudioActivity.class);
        touch(voice.findViewById(R.id.recordBtn), MotionEvent.ACTION_DOWN);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        // Releasing the voice screen's button after 1.5 s sends the recording to the group and
        // closes the screen.
        touch(voice.findViewById(R.id.recordBtn), MotionEvent.ACTION_UP);

        JSONObject sent = await("the voice in the group", () -> last(peer, 5));
        assertEquals(group, sent.getString("to"));
        assertArrayEquals(Files.readAllBytes(fixture("voice.m4a").toPath()), download(sent.getString("message")));
        assertTrue(voice.isFinishing());
    }

    // ---- the device: its media store (videos for the picker, the scanner the system asks about a camera's file)

    public static class DeviceMedia extends EmptyProvider {
        /**
         * Shared with deviceVideo; cleared by device() before each test.
         */
        static final List<File> videos = new ArrayList<>();

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            // Ignores the URI and the selection and returns one row per listed video, using the
            // caller's projection as columns.
            MatrixCursor cursor = new MatrixCursor(projection);
            for (File video : videos) {
                Object[] row = new Object[projection.length];
                for (int i = 0; i < projection.length; i++) {
                    // The DATA column holds the absolute path and every other column the file
                    // name. For Movies/clip.mp4, DATA is its full path and every other column
                    // reads "clip.mp4"; pickVideo matches the picker's items against that name.
                    row[i] = MediaStore.Video.Media.DATA.equals(projection[i]) ? video.getAbsolutePath() : video.getName();
                }
                cursor.addRow(row);
            }
            return cursor;
        }

        /** A file:// camera output is scanned into the store first (apps targeting below API 30); it stays where it is. */
        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            // Whatever method is called, returns a file Uri for the path given as arg under
            // EXTRA_STREAM, leaving the file where it is.
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
            return out;
        }
    }

    /**
     * The microphone: what the recorder records is the voice fixture, written where the recorder writes.
     * While another app holds it (busy) the recorder does not start, and, as on a device, a recorder
     * that did not start can't be stopped.
     */
    @Implements(MediaRecorder.class)
    public static class Microphone extends ShadowMediaRecorder {
        /**
         * Static, so the tests can reach the file of the most recent recorder and set the busy
         * flag before any recorder exists; device() resets both.
         */
        static File recording;
        static boolean busy;
        /**
         * Per recorder, so one recorder's stop() depends only on its own start().
         */
        private boolean started;

        @Implementation
        @Override
        protected void start() {
            // Throws before started is set, so a refused recorder later fails in stop() too.
            if (busy) {
                throw new IllegalStateException("the microphone is in use");
            }
            started = true;
            super.start();
            // The recorder's own output path, set by the app, is where the fixture is written.
            recording = new File(getOutputPath());
            try {
                copy(fixture("voice.m4a"), recording);
            } catch (Exception e) {
                // Any copy failure is rethrown unchecked, since start() declares no checked
                // exceptions.
                throw new IllegalStateException(e);
            }
        }

        @Implementation
        @Override
        protected void stop() {
            if (!started) {
                throw new IllegalStateException("stop() before start()");
            }
            super.stop();
        }
    }

    private static void touch(View view, int action) {
        // The event's down time and event time are the same instant, at (10, 10) with no meta
        // state.
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 10, 10, 0));
        // Lets the handlers the touch posted run before the test continues.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The app's media player that is playing this file, if any. */
    private static MediaPlayer playing(List<MediaPlayer> players, File file) {
        for (MediaPlayer player : players) {
            ShadowMediaPlayer shadow = shadowOf(player);
            // A player matches only if its data source is this file's path and it is playing right
            // now; otherwise the search returns null.
            if (DataSource.toDataSource(file.getPath()).equals(shadow.getDataSource()) && player.isPlaying()) {
                return player;
            }
        }
        return null;
    }

    private static File deviceVideo(String name, File content) throws Exception {
        // Lives in the public Movies directory, where the picker looks, and is listed in
        // DeviceMedia so queries return it.
        File video = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES), name);
        copy(content, video);
        DeviceMedia.videos.add(video);
        return video;
    }

    /** Taps the video button and picks the named video in the picker; the picker's result goes back to the chat. */
    private static void pickVideo(Activity chat, String name) {
        chat.findViewById(R.id.send_video_btn).performClick();
        Intent open = nextIntent(intent -> intent.getComponent() != null
                && intent.getComponent().getClassName().equals(MediaPickerActivity.class.getName()));
        // The picker is launched from the exact intent the chat issued, so the result can be sent
        // back against that intent.
        MediaPickerActivity picker = Screens.launch(MediaPickerActivity.class, open);
        ListView list = ChatListTest.find(picker.getWindow().getDecorView(), ListView.class);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // The picker's adapter items are the names DeviceMedia returned; every item equal to
            // the name is clicked, and child index i is taken to be position i.
            if (name.equals(list.getAdapter().getItem(i))) {
                list.performItemClick(list.getChildAt(i), i, i);
            }
        }
        // Whatever code and intent the picker set as its result are delivered to the chat as its
        // activity result.
        shadowOf(chat).receiveResult(open, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
    }

    // ---- the app's screens

    /** The peer writes first; the app shows the chat once it reloads its chat list (as on coming back to it). */
    private static ChatActivity openChat(MainActivity main, Peer peer, String me) throws Exception {
        peer.sendText(me, "direct", "Salam");
        await("the message at the app", () -> peer.received("ok").size() > 0);
        return (ChatActivity) openFirstChat(main, ChatActivity.class);
    }

    private static Activity openFirstChat(MainActivity main, Class<? extends Activity> type) {
        // Finds the controller that runs main among the started screens, then pauses and resumes
        // it so the main screen reloads its chat list.
        for (ActivityController<? extends Activity> controller : Screens.started) {
            if (controller.get() == main) {
                controller.pause().resume();
            }
        }
        ListView chats = main.findViewById(R.id.chat_list_view);
        await("the chat in the list", () -> chats.getChildCount() > 0);
        chats.getChildAt(0).performClick();
        return Screens.next(type);
    }

    /** The last message row, scrolled into view as the user does to see it. */
    private static View lastRow(Activity chat) {
        ListView list = chat.findViewById(R.id.listMessages);
        int last = list.getAdapter().getCount() - 1;
        list.setSelection(last);
        shadowOf(Looper.getMainLooper()).idle();
        return list.getChildAt(last - list.getFirstVisiblePosition());
    }

    private static File appFile(Activity activity, String path) {
        // Builds the path under the external storage root as Android/data/<package>/<path>, where
        // the app keeps downloaded and sent media.
        return new File(Environment.getExternalStorageDirectory(), "Android/data/" + activity.getPackageName() + "/" + path);
    }

    // ---- the peer's side

    private Peer peer(String msisdn) throws Exception {
        return Peer.signIn(msisdn, "Murad").connect();
    }

    /** The peer's group; its socket is bound to its number first (an emit of its own), so the group's messages reach it. */
    private static String createGroup(Peer peer, String member) throws Exception {
        peer.emit("getChatList", new JSONObject());
        await("the peer online", () -> peer.received("chatList").size() > 0);
        // Form field pairs: the group's name, the app's number as the only member, and no picture.
        // The reply's payload carries the new group's id.
        return peer.post("chat/createGroup", "g_name", "Family", "u_MSISDN[0]", member, "picture", "")
                .getJSONObject("payload").getString("chatGroupId");
    }

    private static JSONObject last(Peer peer, int type) throws Exception {
        List<JSONObject> received = peer.received("newMessage");
        for (int i = received.size() - 1; i >= 0; i--) {
            JSONObject payload = received.get(i).getJSONObject("payload");
            if (payload.getInt("m_type") == type) {
                return payload;
            }
        }
        return null;
    }

    /** The peer uploads a file to the chat open on the app; returns the message id once the chat shows it. */
    private static String receive(Activity chat, Peer peer, String kind, String to, String target, File file) throws Exception {
        ListView rows = chat.findViewById(R.id.listMessages);
        // Row count before the upload, so the await can tell when the new row has been added.
        int shown = rows.getAdapter().getCount();
        // The upload's reply carries the new message id in payload._id.
        String id = peer.upload(kind, to, target, file).getJSONObject("payload").getString("_id");
        await("the peer's " + kind + " in the chat", () -> rows.getAdapter().getCount() > shown);
        return id;
    }

    static byte[] download(String path) throws Exception {
        // StandInServer.url turns the server path into a full URL.
        return read(new URL(StandInServer.url(path)).openStream());
    }

    static byte[] read(InputStream in) throws Exception {
        // Closes the given stream even if reading fails.
        try (InputStream stream = in) {
            return stream.readAllBytes();
        }
    }

    // ---- test input

    static File fixture(String name) throws Exception {
        // Each call copies the classpath resource /media/<name> into a new temp file, so callers
        // may move or modify their copy freely.
        File file = File.createTempFile("fixture", name);
        try (InputStream in = MediaMessagesTest.class.getResourceAsStream("/media/" + name)) {
            Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        return file;
    }

    static File jpeg(int width, int height, int color) throws Exception {
        // A solid-colour ARGB bitmap of the given size; under native graphics mode it is really
        // encoded.
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        File file = File.createTempFile("photo", ".jpg");
        try (OutputStream out = new FileOutputStream(file)) {
            // JPEG quality 90.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }

    private static Bitmap decode(byte[] bytes) {
        Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        // Fails the test with "not an image" when the bytes do not decode to a bitmap.
        assertNotNull("not an image", bitmap);
        return bitmap;
    }

    private static void copy(File from, File to) throws Exception {
        // Creates the target's directories first; an existing file is replaced.
        to.getParentFile().mkdirs();
        Files.copy(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }
}
