/*
 * Checks Splash's startup request to menu_splash_torvilor.php on the local AppServer. Below 7
 * updates, it stores the ad units, update level and app link in StaticVar and opens MainActivity.
 * At 7 or more, it shows an update dialog that can't be cancelled. A failed request or an
 * incomplete body shows the retry button instead. Each test gets a fresh server through
 * StaticVar.domain and uses Wait.until so the reply reaches the main looper.
 */
package torvilor.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import torvilor.app.com.R;
import torvilor.call.StaticVar;
import torvilor.server.AppServer;

@RunWith(RobolectricTestRunner.class)
public class SplashTest {

    private final AppServer appServer = new AppServer();

    @Before
    public void setUp() throws Exception {
        StaticVar.domain = appServer.start();
    }

    @After
    public void tearDown() throws Exception {
        appServer.server.shutdown();
    }

    @Test
    public void belowSevenStoresTheServerValuesAndOpensMainActivity() throws Exception {
        Splash splash = Robolectric.buildActivity(Splash.class).setup().get();
        Wait.until(splash::isFinishing);
        // Splash sends vc=7 with its request.
        assertEquals("7", appServer.server.takeRequest().getRequestUrl().queryParameter("vc"));
        assertEquals("banner-unit", StaticVar.banner_home_footer);
        assertEquals("interstitial-unit", StaticVar.interstitial_full_screen);
        assertEquals(appServer.appurl, StaticVar.appurl);
        // AppServer's updates defaults to 1, so the stored update level is 1.
        assertEquals(1, StaticVar.update);
        assertEquals(MainActivity.class.getName(),
                shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void sevenOrMoreBlocksOnTheUpdateDialog() throws Exception {
        // 7 reaches the blocking case; the default of 1 is below it.
        appServer.updates = 7;
        Splash splash = Robolectric.buildActivity(Splash.class).setup().get();
        Wait.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog update = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Update required !", shadowOf(update).getTitle().toString());
        assertFalse(shadowOf(update).isCancelable());

        // The negative button only opens appurl: Splash neither finishes nor opens MainActivity.
        MainActivityTest.press(update, DialogInterface.BUTTON_NEGATIVE);
        Intent store = shadowOf(splash).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals(appServer.appurl, store.getDataString());
        assertNull(shadowOf(splash).getNextStartedActivity());
        assertFalse(splash.isFinishing());
    }

    @Test
    public void aFailedRequestShowsRetryAndRetryAsksAgain() throws Exception {
        // Kept so that retry can point back at the working server.
        String up = StaticVar.domain;
        AppServer down = new AppServer();
        // Started and then shut down, so the request hits a closed port and fails.
        StaticVar.domain = down.start();
        down.server.shutdown();
        Splash splash = Robolectric.buildActivity(Splash.class).setup().get();
        View retry = splash.findViewById(R.id.retry);
        Wait.until(() -> retry.getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, retry.getVisibility());

        // RetrofitClient builds a new Retrofit for each request, so retry picks up the restored
        // domain.
        StaticVar.domain = up;
        retry.performClick();
        Wait.until(splash::isFinishing);
        assertEquals(MainActivity.class.getName(),
                shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aBodyWithoutAFieldShowsRetry() throws Exception {
        // With appurl null the answer has no usable app link, and Splash shows retry rather than
        // going on.
        appServer.appurl = null;
        Splash splash = Robolectric.buildActivity(Splash.class).setup().get();
        View retry = splash.findViewById(R.id.retry);
        Wait.until(() -> retry.getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, retry.getVisibility());
        assertFalse(splash.isFinishing());
    }
}
