/*
 * Checks the language choice under Robolectric by signing in, opening My Profile from the chat
 * list, picking a language in the selector, and comparing screen texts with the app's strings
 * resolved for a chosen locale. Lifecycles are moved by hand through controllerOf: a screen that
 * starts another is paused and stopped, the started one is taken with Screens.next, and the
 * starter is restarted and resumed on return. On resuming, a screen that finds the saved language
 * changed opens itself again. The second test closes the app and starts it from the launcher to
 * show the saved choice still applies.
 */
package com.calvivia.messenger;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.calvivia.messenger.activity.LanguageSelectorActivity;
import com.calvivia.messenger.activity.MainActivity;
import com.calvivia.messenger.activity.MyProfileActivity;
import com.calvivia.messenger.activity.SettingActivity;
import com.calvivia.messenger.activity.SplashScreenActivity;
import com.calvivia.messenger.helper.SessionManager;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Locale;

import static com.calvivia.messenger.Screens.controllerOf;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** LanguageSelectorActivity, reached from My Profile and from the chat settings. */
@RunWith(RobolectricTestRunner.class)
public class LanguageTest {

    @BeforeClass
    public static void server() throws Exception {
        StandInServer.start();
    }

    @After
    public void closeScreens() {
        // Closes every screen after each test, so the next one starts from no activity.
        Screens.closeApp();
    }

    @Test
    public void chosenLanguageIsKeptAndScreensShowTheirStringsInIt() throws Exception {
        MyProfileActivity mine = myProfile(SignIn.register("994504000001", "Aysel"));
        // a new user's saved language is Azerbaijani, which the signed-in screens apply
        assertEquals(in("az", R.string.screen_chat_settings), text(mine, R.id.chatSettingsTxt));
        assertEquals(in("az", R.string.Azerbaijani), text(mine, R.id.currentLanguage));

        mine.findViewById(R.id.languageHolder).performClick();
        // Row 2 saves "ru" and row 1 saves "az", as the assertions check.
        choose(mine, 2);
        assertEquals("ru", new SessionManager(mine).getLocalization());
        // My Profile comes back to the front, sees the new choice and opens itself again in it
        mine = Screens.next(MyProfileActivity.class);
        assertEquals(in("ru", R.string.screen_chat_settings), text(mine, R.id.chatSettingsTxt));
        assertEquals(in("ru", R.string.Russian), text(mine, R.id.currentLanguage));

        mine.findViewById(R.id.chatSettingsHolder).performClick();
        // The settings screen is started by the tap; the profile is stopped before the settings
        // screen is taken.
        controllerOf(mine).pause().stop();
        SettingActivity settings = Screens.next(SettingActivity.class);
        assertEquals(in("ru", R.string.Setting), title(settings));
        settings.findViewById(R.id.LanguageTextView).performClick();
        choose(settings, 1);
        assertEquals("az", new SessionManager(settings).getLocalization());
        settings = Screens.next(SettingActivity.class);
        assertEquals(in("az", R.string.Setting), title(settings));
        assertTrue(shows(settings.getWindow().getDecorView(), in("az", R.string.screen_show_typing)));

        // back in My Profile, which was opened in Russian
        settings.onBackPressed();
        controllerOf(mine).restart().resume();
        assertTrue(mine.isFinishing());
        mine = Screens.next(MyProfileActivity.class);
        assertEquals(in("az", R.string.Azerbaijani), text(mine, R.id.currentLanguage));
        assertEquals(in("az", R.string.screen_chat_settings), text(mine, R.id.chatSettingsTxt));
    }

    @Test
    public void savedLanguageIsAppliedWhenTheAppStartsAgain() throws Exception {
        MyProfileActivity mine = myProfile(SignIn.register("994504000011", "Aysel"));
        mine.findViewById(R.id.languageHolder).performClick();
        choose(mine, 2);
        Screens.next(MyProfileActivity.class);
        // The saved language outlives closing the app, and the relaunch reads it back.
        Screens.closeApp();

        // the launcher starts the app again; the start sets English for the sign-in screens
        Screens.launch(SplashScreenActivity.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
        MainActivity main = Screens.next(MainActivity.class);
        assertEquals(in("ru", R.string.screen_no_chats), text(main, R.id.emptyMessage));
        mine = myProfile(main);
        assertEquals(in("ru", R.string.screen_chat_settings), text(mine, R.id.chatSettingsTxt));
        assertEquals(in("ru", R.string.Russian), text(mine, R.id.currentLanguage));
    }

    /** Opens My Profile from the photo at the top of the chat list. */
    private static MyProfileActivity myProfile(MainActivity main) {
        main.findViewById(R.id.left_profile_photo).performClick();
        controllerOf(main).pause().stop();
        return Screens.next(MyProfileActivity.class);
    }

    /** Opens the selector the screen started, picks the language at this row; the screen comes back to the front. */
    private static void choose(Activity from, int row) {
        // The selector must list three languages; an item click finishes it, and then it is
        // destroyed and the starting screen brought back.
        controllerOf(from).pause().stop();
        LanguageSelectorActivity selector = Screens.next(LanguageSelectorActivity.class);
        ListView languages = selector.findViewById(R.id.languageListView);
        assertEquals(3, languages.getAdapter().getCount());
        languages.performItemClick(null, row, row);
        assertTrue(selector.isFinishing());
        controllerOf(selector).pause().stop().destroy();
        controllerOf(from).restart().resume();
    }

    /** The string as the app's resources hold it for this language. */
    private static String in(String language, int id) {
        // Resolves through a copied configuration in a new context, so the app's own locale is
        // left unchanged.
        Configuration config = new Configuration(Screens.app().getResources().getConfiguration());
        config.setLocale(new Locale(language));
        return Screens.app().createConfigurationContext(config).getString(id);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static boolean shows(View view, String text) {
        // Depth-first search for a TextView whose text equals this string exactly.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return true;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (shows(((ViewGroup) view).getChildAt(i), text)) {
                return true;
            }
        }
        return false;
    }

    private static String title(Activity activity) {
        // The screen's toolbar title, which carries the screen's name in the current language.
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle().toString();
    }
}
