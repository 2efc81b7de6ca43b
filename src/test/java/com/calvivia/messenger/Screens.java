package com.calvivia.messenger;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.TextView;

import com.calvivia.messenger.helper.SocketManager;
import com.karumi.dexter.DexterActivity;

import org.greenrobot.eventbus.EventBus;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;
import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/** Drives the app's screens under Robolectric the way the system would. */
public final class Screens {

    /** Every activity this test started, oldest first, so a test can stop or finish them. */
    public static final List<ActivityController<? extends Activity>> started = new ArrayList<>();

    private Screens() {
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Runs the main looper (Volley, socket.io and EventBus results land there) until the condition holds. */
    public static void waitUntil(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    public static <T extends Activity> T launch(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent);
        started.add(controller);
        return controller.setup().get();
    }

    /**
     * Waits until the app starts an activity of this type and brings it up. Dexter's permission
     * activity, started on the way, is brought up too, so the app's permission listener runs.
     */
    public static <T extends Activity> T next(Class<T> type) {
        final Intent[] found = new Intent[1];
        waitUntil("the start of " + type.getSimpleName(), () -> {
            Intent intent;
            while ((intent = shadowOf(app()).getNextStartedActivity()) != null) {
                String name = intent.getComponent() == null ? "" : intent.getComponent().getClassName();
                if (name.equals(DexterActivity.class.getName())) {
                    launch(DexterActivity.class, intent);
                } else if (name.equals(type.getName())) {
                    found[0] = intent;
                    return true;
                }
            }
            return false;
        });
        return launch(type, found[0]);
    }

    /** Clicks the view that shows this text, as a user taps a labelled button. */
    public static void clickText(Activity activity, String text) {
        View view = findText(activity.getWindow().getDecorView(), text);
        if (view == null) {
            throw new AssertionError("no view shows \"" + text + "\"");
        }
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The shown TextView with exactly this text, inside the view, or null. */
    static View findText(View view, String text) {
        if (view instanceof TextView && view.isShown() && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = findText(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The controller that brought this screen up, to move it through its life as the system does. */
    @SuppressWarnings("unchecked")
    static ActivityController<Activity> controllerOf(Activity activity) {
        for (ActivityController<? extends Activity> controller : started) {
            if (controller.get() == activity) {
                return (ActivityController<Activity>) controller;
            }
        }
        throw new AssertionError("not brought up: " + activity);
    }

    /** Brings up the Dexter permission activities the app has started, if any. */
    public static void runPermissionRequests() {
        Intent intent;
        while ((intent = shadowOf(app()).peekNextStartedActivity()) != null
                && intent.getComponent() != null
                && intent.getComponent().getClassName().equals(DexterActivity.class.getName())) {
            shadowOf(app()).getNextStartedActivity();
            launch(DexterActivity.class, intent);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The next activity the app starts that matches; Dexter's permission activity is brought up on the way. */
    public static Intent nextIntent(Predicate<Intent> wanted) {
        Intent[] found = new Intent[1];
        await("the activity the app starts", () -> {
            Intent intent;
            while ((intent = shadowOf(app()).getNextStartedActivity()) != null) {
                if (intent.getComponent() != null && intent.getComponent().getClassName().equals(DexterActivity.class.getName())) {
                    launch(DexterActivity.class, intent);
                } else if (wanted.test(intent)) {
                    found[0] = intent;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    /** Like Screens.waitUntil, but lets the app's delayed main-looper work (Handler.postDelayed) come due. */
    public static <T> T await(String what, Check<T> check) {
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                T value = check.get();
                if (value != null && !Boolean.FALSE.equals(value)) {
                    return value;
                }
            } catch (Exception ignored) {
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Ends what a test started: every screen still alive (each lifecycle step tried on its own, as a
     * screen may be past it), the app's socket, the peers' sockets, and EventBus's default instance.
     */
    public static void closeApp() {
        for (int i = started.size() - 1; i >= 0; i--) {
            ActivityController<? extends Activity> controller = started.get(i);
            if (controller.get().isDestroyed()) {
                continue;
            }
            for (Runnable step : new Runnable[]{controller::pause, controller::stop, controller::destroy}) {
                try {
                    step.run();
                } catch (Throwable ignored) {
                    // already past that state
                }
            }
        }
        started.clear();
        SocketManager.getInstance().destroy();
        Peer.disconnectAll();
        resetEventBus();
    }

    /**
     * EventBus's default instance outlives the test's app, and its main-thread poster can stay
     * stuck on a delivery that the ended test's looper dropped: the next test gets a new one.
     */
    static void resetEventBus() {
        try {
            Field instance = EventBus.class.getDeclaredField("defaultInstance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** A finger held on the view past the long-press time and lifted, as the system delivers the touches. */
    public static void longPress(View view) {
        long down = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 1, 1, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 500));
        view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 1, 1, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Fails if a screen of these log tags wrote the text (a session's uuid, which photo addresses carry). */
    public static void assertNotLogged(String text, String... tags) {
        for (String tag : tags) {
            for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
                if (item.msg.contains(text)) {
                    throw new AssertionError(tag + " logged: " + item.msg);
                }
            }
        }
    }

    public interface Check<T> {
        T get() throws Exception;
    }
}
