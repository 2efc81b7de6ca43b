package com.calvivia.messenger;

import android.content.Intent;
import android.content.pm.ResolveInfo;

import com.calvivia.messenger.activity.SplashScreenActivity;
import com.calvivia.messenger.activity.VerifyMsisdnActivity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @BeforeClass
    public static void server() throws Exception {
        StandInServer.start();
    }

    @Test
    public void launcherRoutesNewUserToNumberEntry() throws Exception {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(Screens.app().getPackageName());
        List<ResolveInfo> launchers = Screens.app().getPackageManager().queryIntentActivities(main, 0);
        assertEquals(1, launchers.size());
        assertEquals(SplashScreenActivity.class.getName(), launchers.get(0).activityInfo.name);

        SplashScreenActivity splash = Screens.launch(SplashScreenActivity.class, main);
        assertTrue(splash.isFinishing());
        VerifyMsisdnActivity verify = Screens.next(VerifyMsisdnActivity.class);
        assertTrue(verify.findViewById(R.id.msisdnView).isShown());
    }
}
