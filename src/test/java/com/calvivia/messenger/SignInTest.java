package com.calvivia.messenger;

import android.widget.TextView;

import com.calvivia.messenger.activity.MainActivity;
import com.calvivia.messenger.helper.SessionManager;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {

    @BeforeClass
    public static void server() throws Exception {
        StandInServer.start();
    }

    @Test
    public void newNumberSignsInAndRegisters() throws Exception {
        MainActivity main = SignIn.register("994501112233", "Aysel");
        assertTrue(new SessionManager(main).isLoggedIn());
    }
}
