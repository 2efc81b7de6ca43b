/*
 * Drives the profile screens through the UI under Robolectric and checks three places after each
 * change: the screen itself, the data SessionManager keeps, and what a second signed-in Peer reads
 * back from users/opponentData. The helpers chain in order: myProfile, then changeProfile, then
 * photoMenu, pick or choosePhoto, and finally save. Each navigation helper clicks, pauses and
 * stops the current screen, then takes the next started one from Screens.next. save undoes this by
 * destroying the change screen and restarting My Profile. The pending photo is read from the
 * screen's private base64Image field, and each test registers its own number so saved profiles
 * never mix.
 */
package com.calvivia.messenger;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.calvivia.messenger.activity.ChangeProfileActivity;
import com.calvivia.messenger.activity.ImageViewerActivity;
import com.calvivia.messenger.activity.MainActivity;
import com.calvivia.messenger.activity.MyProfileActivity;
import com.calvivia.messenger.helper.SessionManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import static com.calvivia.messenger.Screens.controllerOf;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The signed-in user's own profile: what MyProfileActivity shows and what ChangeProfileActivity saves. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MyProfileTest {

    /**
     * Static, so the server is started once for the whole class rather than before every test.
     */
    @BeforeClass
    public static void server() throws Exception {
        StandInServer.start();
    }

    /**
     * Runs after each test so that no screen opened by one test is still alive when the next test
     * starts.
     */
    @After
    public void closeApp() {
        Screens.closeApp();
    }

    @Test
    public void newNameAndPhotoShowInMyProfileAndToTheOtherSide() throws Exception {
        MainActivity main = SignIn.register("994502000001", "Aysel");
        Peer rashad = Peer.signIn("994552000001", "Rashad");
        MyProfileActivity mine = myProfile(main);
        assertEquals("Aysel", text(mine, R.id.userNameLabel));
        assertEquals("+994502000001", text(mine, R.id.msisdnLabel));

        ChangeProfileActivity change = changeProfile(mine);
        EditText name = change.findViewById(R.id.name);
        assertEquals("Aysel", name.getText().toString());
        // With no saved photo the menu has two entries. Once a saved photo has been fetched it has
        // four, and positions 2 and 3 view and remove that photo (see further down).
        assertEquals(2, photoMenu(change).getCount());
        name.setText("Aysel Mammadova");
        choosePhoto(change);
        save(change, mine);
        assertEquals(change.getString(R.string.userUpdate), ShadowToast.getTextOfLatestToast());
        assertEquals("Aysel Mammadova", text(mine, R.id.userNameLabel));
        // A GlideDrawable shows that the saved photo was loaded through Glide rather than left as
        // the default image. Loading runs asynchronously, so the check polls until it passes.
        Screens.waitUntil("the new photo in My Profile", () -> photo(mine) instanceof GlideDrawable);
        // The other user reads this profile through users/opponentData. NAME and AVATAR in its
        // payload are what a contact sees.
        JSONObject seen = rashad.post("users/opponentData", "Omsisdn", "994502000001").getJSONObject("payload");
        assertEquals("Aysel Mammadova", seen.getString("NAME"));
        String avatar = seen.getString("AVATAR");
        assertNotEquals("", avatar);
        assertEquals(avatar, new SessionManager(mine).getMyData().getAvatar());

        // the saved photo comes slowly: a name saved before it is fetched must not delete it
        List<Runnable> fetches = new ArrayList<>();
        // From here on, AsyncTask work is collected into the list instead of being run. This keeps
        // the fetch of the saved photo pending while the name is saved.
        ShadowPausedAsyncTask.overrideExecutor(fetches::add);
        ChangeProfileActivity slow = changeProfile(mine);
        ((EditText) slow.findViewById(R.id.name)).setText("Aysel M.");
        Screens.clickText(slow, slow.getString(R.string.screen_save));
        // Saving while the photo fetch is still pending shows the serverError dialog. The next
        // assertion checks that the server's AVATAR is left as it was.
        assertEquals(slow.getString(R.string.serverError),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dialogMessageTxt)).getText().toString());
        assertEquals(avatar, rashad.post("users/opponentData", "Omsisdn", "994502000001").getJSONObject("payload").getString("AVATAR"));
        // The real executor is restored first and only then are the held runnables run on it. Any
        // tasks they start therefore run normally instead of being collected again.
        ShadowPausedAsyncTask.overrideExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        fetches.forEach(AsyncTask.THREAD_POOL_EXECUTOR::execute);
        Screens.waitUntil("the saved photo fetched for the next save", () -> base64Image(slow).startsWith("data:image"));
        change = slow;
        ListView menu = photoMenu(change);
        assertEquals(4, menu.getCount());
        // Position 2 opens the viewer. Its imagePath extra ends with "/" plus the server's avatar
        // name, which ties the viewer to the saved photo.
        menu.performItemClick(null, 2, 2);
        ImageViewerActivity viewer = Screens.next(ImageViewerActivity.class);
        assertTrue(viewer.getIntent().getStringExtra("imagePath").endsWith("/" + avatar));

        // Position 3 removes the photo. The next save must then clear AVATAR on the server and in
        // the session, and the menu must drop back to two entries.
        photoMenu(change).performItemClick(null, 3, 3);
        assertEquals(change.getString(R.string.photoRemoved), ShadowToast.getTextOfLatestToast());
        save(change, mine);
        assertEquals("", rashad.post("users/opponentData", "Omsisdn", "994502000001").getJSONObject("payload").getString("AVATAR"));
        assertEquals("", new SessionManager(mine).getMyData().getAvatar());
        assertFalse(photo(mine) instanceof GlideDrawable);
        assertEquals(2, photoMenu(changeProfile(mine)).getCount());
        // the screens name the photo in the log, never the address that carries the session's uuid
        Screens.assertNotLogged(new SessionManager(mine).getUuid(), "MyProfileActivity");
    }

    @Test
    public void aPhotoPickedAndLeftUnsavedIsNotSavedWithTheNameLater() throws Exception {
        MainActivity main = SignIn.register("994502000003", "Aysel");
        MyProfileActivity mine = myProfile(main);
        ChangeProfileActivity change = changeProfile(mine);
        choosePhoto(change);
        // The picked photo is abandoned with Back. Robolectric does not drive the lifecycle on its
        // own, so both screens are moved through it by hand.
        change.onBackPressed();
        controllerOf(change).pause().stop().destroy();
        controllerOf(mine).restart().resume();

        change = changeProfile(mine);
        ((EditText) change.findViewById(R.id.name)).setText("Aysel Mammadova");
        save(change, mine);
        // Only the name was changed in this second visit, so the avatar must still be empty
        // locally and at the peer.
        assertEquals("", new SessionManager(mine).getMyData().getAvatar());
        assertEquals("", Peer.signIn("994552000003", "Rashad").post("users/opponentData", "Omsisdn", "994502000003")
                .getJSONObject("payload").getString("AVATAR"));
    }

    @Test
    public void emptyNameIsRefused() throws Exception {
        MainActivity main = SignIn.register("994502000002", "Aysel");
        ChangeProfileActivity change = changeProfile(myProfile(main));
        ((EditText) change.findViewById(R.id.name)).setText("");
        Screens.clickText(change, change.getString(R.string.screen_save));

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // An empty name is rejected with the nameCouldntBeLessThan1 message in the app's own
        // dialog layout.
        assertEquals(change.getString(R.string.nameCouldntBeLessThan1),
                ((TextView) dialog.findViewById(R.id.dialogMessageTxt)).getText().toString());
        dialog.findViewById(R.id.ok_button).performClick();
        // nothing else is left over the screen: it stays open for another name
        for (Dialog shown : ShadowDialog.getShownDialogs()) {
            assertFalse(shown.isShowing());
        }
        assertFalse(change.isFinishing());
        // The refused save leaves the stored name, both in the session and on the server, at the
        // value given at registration.
        assertEquals("Aysel", new SessionManager(change).getMyData().getDefinedName());
        assertEquals("Aysel", Peer.signIn("994552000002", "Rashad").post("users/opponentData", "Omsisdn", "994502000002")
                .getJSONObject("payload").getString("NAME"));
    }

    @Test
    public void aPickedFileThatIsNoPictureLeavesNoProgressOverTheScreen() throws Exception {
        MainActivity main = SignIn.register("994502000004", "Aysel");
        ChangeProfileActivity change = changeProfile(myProfile(main));
        // A file with a .jpg name but plain ASCII text inside. The test passes once no
        // ProgressDialog is still showing after the pick.
        File notes = new File(change.getCacheDir(), "notes.jpg");
        Files.write(notes.toPath(), "not a picture".getBytes(StandardCharsets.US_ASCII));
        pick(change, notes);
        Screens.waitUntil("the progress hidden", () -> ShadowDialog.getShownDialogs().stream()
                .noneMatch(dialog -> dialog instanceof ProgressDialog && dialog.isShowing()));
    }

    private static MyProfileActivity myProfile(MainActivity main) {
        // The left profile photo on the main screen opens My Profile. Main is paused and stopped
        // as it would be when covered by the new screen.
        main.findViewById(R.id.left_profile_photo).performClick();
        controllerOf(main).pause().stop();
        return Screens.next(MyProfileActivity.class);
    }

    private static ChangeProfileActivity changeProfile(MyProfileActivity mine) {
        // Tapping the photo-and-name block opens the change screen. My Profile is stopped like
        // main in myProfile.
        mine.findViewById(R.id.photoAndNameHolder).performClick();
        controllerOf(mine).pause().stop();
        return Screens.next(ChangeProfileActivity.class);
    }

    /** Saves, waits for the screen to close and brings My Profile back to the front. */
    private static void save(ChangeProfileActivity change, MyProfileActivity mine) {
        Screens.clickText(change, change.getString(R.string.screen_save));
        // Saving is asynchronous, so the helper waits until the screen finishes itself and only
        // then moves the lifecycles.
        Screens.waitUntil("the saved profile", change::isFinishing);
        // The change screen is destroyed before My Profile is restarted and resumed. My Profile
        // then shows the saved data as the user comes back to it.
        controllerOf(change).pause().stop().destroy();
        controllerOf(mine).restart().resume();
    }

    /** Taps the photo; the menu that opens, as a list. */
    private static ListView photoMenu(ChangeProfileActivity change) {
        change.findViewById(R.id.profile_image_avatar).performClick();
        // The menu dialog may appear after the tap returns, so the helper polls until the latest
        // dialog is a showing AlertDialog. Its ListView lets callers pick entries by position.
        Screens.waitUntil("the photo menu", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().isShowing());
        return ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
    }

    /** "Choose photo" in the photo menu; the gallery hands back a picture file. */
    private static void choosePhoto(ChangeProfileActivity change) throws Exception {
        File file = new File(change.getCacheDir(), "gallery.jpg");
        // A solid-colour 200 by 150 bitmap written as JPEG at quality 90 gives the screen a real,
        // decodable picture.
        Bitmap picture = Bitmap.createBitmap(200, 150, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.rgb(30, 120, 200));
        try (FileOutputStream out = new FileOutputStream(file)) {
            picture.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        pick(change, file);
        // base64Image starts with the "data:image" data-URI prefix only once the picked picture
        // has been compressed and encoded.
        Screens.waitUntil("the photo compressed and encoded", () -> base64Image(change).startsWith("data:image"));
    }

    /** "Choose photo" in the photo menu; the gallery hands back this file. */
    private static void pick(ChangeProfileActivity change, File file) {
        // Position 1 of the photo menu is the choose-photo entry.
        photoMenu(change).performItemClick(null, 1, 1);
        // Pending permission requests are handled first. Only after that is the started gallery
        // activity read.
        Screens.runPermissionRequests();
        ShadowActivity.IntentForResult gallery = shadowOf(change).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, gallery.intent.getAction());
        // The gallery intent must be ACTION_GET_CONTENT. The result is then delivered as RESULT_OK
        // with a file Uri, as a gallery would return it.
        shadowOf(change).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
    }

    /** The photo the screen will send with the next save (its own encoded copy). */
    private static String base64Image(ChangeProfileActivity change) {
        try {
            // The field is private, so it is read by reflection. Any reflective failure becomes an
            // AssertionError, which fails the test directly instead of surfacing as a checked
            // exception.
            Field field = ChangeProfileActivity.class.getDeclaredField("base64Image");
            field.setAccessible(true);
            return (String) field.get(change);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * The drawable My Profile currently shows in its avatar view.
     */
    private static Drawable photo(MyProfileActivity mine) {
        return ((ImageView) mine.findViewById(R.id.profile_image_avatar)).getDrawable();
    }

    /**
     * Assumes the view with this id is a TextView and returns its text.
     */
    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
