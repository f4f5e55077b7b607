package me.twig.twigme;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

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

    /** Lets timers and server answers run for a while; the activity the screen started, if any. */
    private static Intent settle(Activity screen) throws InterruptedException {
        for (int i = 0; i < 40; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            Thread.sleep(25);
            Intent next = shadowOf(screen).getNextStartedActivity();
            if (next != null) {
                return next;
            }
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
