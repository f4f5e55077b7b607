package me.twig.twigme;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;

import me.twig.stubserver.StubServer;
import me.twig.twigme.activities.SplashActivity;
import me.twig.twigme.api.TwigmeAPI;

/**
 * The start (README): starts the stand-in server, launches SplashActivity under Robolectric,
 * follows the app from screen to screen, and prints what the screen it reaches shows. With
 * -Dstart.user=name:password the user is stored in the server and has logged in before, so the
 * splash logs in by itself. -Dstart.latest and -Dstart.minimum set the app versions the server
 * holds (the app's own by default); a dialog the screen shows is printed too. Not part of the test
 * run (pom: surefire excludes).
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    private boolean done;

    @Test
    public void start() throws Exception {
        StubServer server = new StubServer();
        server.accounts.latestVersion = System.getProperty("start.latest", server.accounts.latestVersion);
        server.accounts.minimumVersion = System.getProperty("start.minimum", server.accounts.minimumVersion);
        server.start();
        try {
            String user = System.getProperty("start.user");
            if (user != null && user.contains(":")) {
                final String name = user.substring(0, user.indexOf(':'));
                final String password = user.substring(user.indexOf(':') + 1);
                call(new TwigmeAPICall() {
                    public void run(TwigmeAPI.IAPICallback cb) {
                        TwigmeAPI.register(RuntimeEnvironment.getApplication(), name, name, password, "email", cb);
                    }
                });
                call(new TwigmeAPICall() {
                    public void run(TwigmeAPI.IAPICallback cb) {
                        TwigmeAPI.loginTwigMe(RuntimeEnvironment.getApplication(), name, password, null, cb);
                    }
                });
            }
            Activity screen = Robolectric.buildActivity(SplashActivity.class).setup().get();
            for (int step = 0; step < 10; step++) {
                Intent next = settle(screen);
                // a screen the app goes on to; one opened over it (a permission ask) is not followed
                if (next == null || next.getComponent() == null || !screen.isFinishing()) {
                    break;
                }
                Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
                screen = Robolectric.buildActivity(type, next).setup().get();
            }
            System.out.println("== " + screen.getClass().getSimpleName() + ": " + screen.getTitle());
            print(screen.getWindow().getDecorView());
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != null && dialog.isShowing()) {
                System.out.println("== dialog");
                print(dialog.getWindow().getDecorView());
            }
        } finally {
            server.stop();
        }
    }

    private interface TwigmeAPICall {
        void run(TwigmeAPI.IAPICallback callback);
    }

    private void call(TwigmeAPICall call) throws InterruptedException {
        done = false;
        call.run(new TwigmeAPI.IAPICallback() {
            public void success(TwigmeAPI.CallResult result) {
                done = true;
            }

            public void failure(TwigmeAPI.CallResult result) {
                done = true;
            }
        });
        for (int i = 0; i < 500 && !done; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Lets timers and server answers run, one task at a time, for a while; the activity the screen
     * started, as soon as it is started: on a device it is up before the screen's later tasks (a
     * server answer) run, and hears what they send.
     */
    private static Intent settle(Activity screen) throws InterruptedException {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        for (int i = 0; i < 40; i++) {
            long until = SystemClock.uptimeMillis() + 500;
            while (true) {
                if (looper.isIdle()) {
                    long next = looper.getNextScheduledTaskTime().toMillis();
                    if (next <= SystemClock.uptimeMillis() || next > until) {
                        break;
                    }
                    ShadowSystemClock.advanceBy(Duration.ofMillis(next - SystemClock.uptimeMillis()));
                }
                looper.runOneTask();
                if (shadowOf(screen).peekNextStartedActivity() != null) {
                    return shadowOf(screen).getNextStartedActivity();
                }
            }
            ShadowSystemClock.advanceBy(Duration.ofMillis(until - SystemClock.uptimeMillis()));
            Thread.sleep(25);
        }
        return null;
    }

    /** Every shown text, in the order of the views. */
    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.toString().trim().length() > 0) {
                System.out.println(text.toString().trim());
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i));
            }
        }
    }
}
