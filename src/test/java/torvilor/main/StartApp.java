/*
 * Launches Splash against a local AppServer and reports what a user would see. It waits until
 * Splash finishes, shows retry, or shows a dialog. It then builds the activity Splash started, or
 * keeps Splash, and prints the visible non-empty text views and any dialog still showing.
 */
package torvilor.main;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import torvilor.call.StaticVar;
import torvilor.server.AppServer;

/**
 * The start: runs the app the way its host does. It starts the app-server stand-in, points
 * StaticVar.domain at it, launches Splash, lets the network and the main looper run, and prints the
 * screen that opened. Run it with mvn -q test -Dtest=StartApp; the default test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        AppServer appServer = new AppServer();
        StaticVar.domain = appServer.start();
        Activity splash = Robolectric.buildActivity(Splash.class).setup().get();
        View retry = splash.findViewById(torvilor.app.com.R.id.retry);
        // Any of the three ends the wait, which covers success, a failed request and the
        // update-required case.
        Wait.until(() -> splash.isFinishing() || retry.getVisibility() == View.VISIBLE
                || ShadowAlertDialog.getLatestAlertDialog() != null);
        Intent next = shadowOf(splash).getNextStartedActivity();
        // No started intent means Splash stayed up on retry or a dialog, so Splash itself is
        // printed.
        Activity screen = next == null ? splash
                : Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
                        .asSubclass(Activity.class), next).setup().get();
        System.out.println("Screen: " + screen.getClass().getSimpleName());
        print(screen.getWindow().getDecorView());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // getLatestAlertDialog can return a dialog that was already dismissed, so only one that is
        // still showing is printed.
        if (dialog != null && dialog.isShowing()) {
            System.out.println("Dialog: " + shadowOf(dialog).getTitle() + ": " + shadowOf(dialog).getMessage());
        }
        appServer.server.shutdown();
    }

    private static void print(View view) {
        // Hidden views are skipped along with their children, so retry is printed only when it is
        // shown.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // TextViews with no text, including empty buttons, print nothing.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
