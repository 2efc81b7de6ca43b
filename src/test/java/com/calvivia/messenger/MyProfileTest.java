package com.calvivia.messenger;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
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
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;

import static com.calvivia.messenger.Screens.controllerOf;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The signed-in user's own profile: what MyProfileActivity shows and what ChangeProfileActivity saves. */
@RunWith(RobolectricTestRunner.class)
public class MyProfileTest {

    @BeforeClass
    public static void server() throws Exception {
        StandInServer.start();
    }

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
        assertEquals(2, photoMenu(change).getCount());
        name.setText("Aysel Mammadova");
        choosePhoto(change);
        save(change, mine);
        assertEquals(change.getString(R.string.userUpdate), ShadowToast.getTextOfLatestToast());
        assertEquals("Aysel Mammadova", text(mine, R.id.userNameLabel));
        Screens.waitUntil("the new photo in My Profile", () -> photo(mine) instanceof GlideDrawable);
        JSONObject seen = rashad.post("users/opponentData", "Omsisdn", "994502000001").getJSONObject("payload");
        assertEquals("Aysel Mammadova", seen.getString("NAME"));
        String avatar = seen.getString("AVATAR");
        assertNotEquals("", avatar);
        assertEquals(avatar, new SessionManager(mine).getMyData().getAvatar());

        // the copy held from the pick is dropped, as in a new process, to see the screen fetch the saved photo
        setBase64Image("");
        change = changeProfile(mine);
        Screens.waitUntil("the saved photo fetched for the next save", () -> base64Image().startsWith("data:image"));
        ListView menu = photoMenu(change);
        assertEquals(4, menu.getCount());
        menu.performItemClick(null, 2, 2);
        ImageViewerActivity viewer = Screens.next(ImageViewerActivity.class);
        assertTrue(viewer.getIntent().getStringExtra("imagePath").endsWith("/" + avatar));

        photoMenu(change).performItemClick(null, 3, 3);
        assertEquals(change.getString(R.string.photoRemoved), ShadowToast.getTextOfLatestToast());
        save(change, mine);
        assertEquals("", rashad.post("users/opponentData", "Omsisdn", "994502000001").getJSONObject("payload").getString("AVATAR"));
        assertEquals("", new SessionManager(mine).getMyData().getAvatar());
        assertFalse(photo(mine) instanceof GlideDrawable);
        assertEquals(2, photoMenu(changeProfile(mine)).getCount());
    }

    @Test
    public void emptyNameIsRefused() throws Exception {
        MainActivity main = SignIn.register("994502000002", "Aysel");
        ChangeProfileActivity change = changeProfile(myProfile(main));
        ((EditText) change.findViewById(R.id.name)).setText("");
        Screens.clickText(change, change.getString(R.string.screen_save));

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(change.getString(R.string.nameCouldntBeLessThan1),
                ((TextView) dialog.findViewById(R.id.dialogMessageTxt)).getText().toString());
        dialog.findViewById(R.id.ok_button).performClick();
        // nothing else is left over the screen: it stays open for another name
        for (Dialog shown : ShadowDialog.getShownDialogs()) {
            assertFalse(shown.isShowing());
        }
        assertFalse(change.isFinishing());
        assertEquals("Aysel", new SessionManager(change).getMyData().getDefinedName());
        assertEquals("Aysel", Peer.signIn("994552000002", "Rashad").post("users/opponentData", "Omsisdn", "994502000002")
                .getJSONObject("payload").getString("NAME"));
    }

    private static MyProfileActivity myProfile(MainActivity main) {
        main.findViewById(R.id.left_profile_photo).performClick();
        controllerOf(main).pause().stop();
        return Screens.next(MyProfileActivity.class);
    }

    private static ChangeProfileActivity changeProfile(MyProfileActivity mine) {
        mine.findViewById(R.id.photoAndNameHolder).performClick();
        controllerOf(mine).pause().stop();
        return Screens.next(ChangeProfileActivity.class);
    }

    /** Saves, waits for the screen to close and brings My Profile back to the front. */
    private static void save(ChangeProfileActivity change, MyProfileActivity mine) {
        Screens.clickText(change, change.getString(R.string.screen_save));
        Screens.waitUntil("the saved profile", change::isFinishing);
        controllerOf(change).pause().stop().destroy();
        controllerOf(mine).restart().resume();
    }

    /** Taps the photo; the menu that opens, as a list. */
    private static ListView photoMenu(ChangeProfileActivity change) {
        change.findViewById(R.id.profile_image_avatar).performClick();
        Screens.waitUntil("the photo menu", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().isShowing());
        return ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
    }

    /** "Choose photo" in the photo menu; the gallery hands back a picture file. */
    private static void choosePhoto(ChangeProfileActivity change) throws Exception {
        photoMenu(change).performItemClick(null, 1, 1);
        Screens.runPermissionRequests();
        ShadowActivity.IntentForResult gallery = shadowOf(change).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, gallery.intent.getAction());
        File file = new File(change.getCacheDir(), "gallery.jpg");
        Bitmap picture = Bitmap.createBitmap(200, 150, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.rgb(30, 120, 200));
        try (FileOutputStream out = new FileOutputStream(file)) {
            picture.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(change).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        Screens.waitUntil("the photo compressed and encoded", () -> base64Image().startsWith("data:image"));
    }

    /** The photo ChangeProfileActivity will send with the next save (its own encoded copy, kept in a static field). */
    private static String base64Image() {
        try {
            return (String) base64ImageField().get(null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static void setBase64Image(String value) throws Exception {
        base64ImageField().set(null, value);
    }

    private static Field base64ImageField() throws NoSuchFieldException {
        Field field = ChangeProfileActivity.class.getDeclaredField("base64Image");
        field.setAccessible(true);
        return field;
    }

    private static Drawable photo(MyProfileActivity mine) {
        return ((ImageView) mine.findViewById(R.id.profile_image_avatar)).getDrawable();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
