/*
 * Checks ConnectActivity's search against the local AppServer. After its 2 s delay it asks
 * call_start.php with the call kind and device id, fills StaticVar from the room config, and
 * starts CallActivity. Bad, failed or stopped searches leave the screen open or end it without a
 * call. setUp points StaticVar.domain at a fresh server and sets up a video caller with the
 * microphone granted. search() and resumed() are the two ways of opening the screen, and
 * Wait.until lets the server's reply reach the main looper.
 */
package torvilor.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.preference.ListPreference;

import com.skyfishjy.library.RippleBackground;

import java.time.Duration;

import okhttp3.HttpUrl;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import torvilor.app.com.R;
import torvilor.call.CallActivity;
import torvilor.call.StaticVar;
import torvilor.server.AppServer;

@RunWith(RobolectricTestRunner.class)
public class ConnectActivityTest {

    private final AppServer appServer = new AppServer();

    @Before
    public void setUp() throws Exception {
        StaticVar.domain = appServer.start();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        StaticVar.lan = "video";
        StaticVar.calltype = true;
        // The id the server must receive as myid, checked in the first test.
        StaticVar.deviceid = "me";
    }

    @After
    public void tearDown() throws Exception {
        appServer.server.shutdown();
    }

    /**
     * Opens ConnectActivity short of drawing it: under Robolectric the ripple's frames move the
     * clock past the 2 s once the screen is drawn.
     */
    private ConnectActivity resumed() {
        return Robolectric.buildActivity(ConnectActivity.class).create().start().resume().get();
    }

    /** Opens ConnectActivity and lets its 2 s pass. */
    static ConnectActivity search() {
        ConnectActivity connect = Robolectric.buildActivity(ConnectActivity.class).setup().get();
        // idleFor advances the paused main-looper clock, so the delayed search runs without real
        // waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        return connect;
    }

    @Test
    public void findsAPartnerAndStartsTheCallWithTheSettings() throws Exception {
        // The codec goes into the default shared preferences, and ConnectActivity copies it into
        // the call intent as VIDEOCODEC.
        SettingsPage page = Robolectric.buildActivity(SettingsPage.class).setup().get();
        ((ListPreference) page.findPreference(page.getString(R.string.pref_videocodec_key))).setValue("VP9");

        ConnectActivity connect = search();
        // Checked before Wait.until, while the search is still waiting on the server.
        assertTrue(((RippleBackground) connect.findViewById(R.id.content)).isRippleAnimationRunning());
        Wait.until(connect::isFinishing);
        assertTrue(connect.isFinishing());
        // takeRequest returns the first recorded request, here the call_start.php query.
        HttpUrl asked = appServer.server.takeRequest().getRequestUrl();
        assertEquals("video", asked.queryParameter("lan"));
        assertEquals("me", asked.queryParameter("myid"));
        assertEquals(appServer.wsUrl(), StaticVar.wsUrl);
        // The first caller of a kind gets a new room from AppServer, and with it the offer role.
        assertTrue(StaticVar.initiatorcheck);
        Intent call = shadowOf(connect).getNextStartedActivity();
        assertEquals(CallActivity.class.getName(), call.getComponent().getClassName());
        // The room id in the intent is the one stored in StaticVar.iid.
        assertEquals(StaticVar.iid, call.getStringExtra("org.appspot.apprtc.ROOMID"));
        assertTrue(call.getBooleanExtra("org.appspot.apprtc.VIDEO_CALL", false));
        assertEquals("VP9", call.getStringExtra("org.appspot.apprtc.VIDEOCODEC"));
    }

    @Test
    public void grantingTheMicrophoneStartsTheSearch() throws Exception {
        // With the microphone denied, resuming asks for it instead of searching.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.RECORD_AUDIO);
        ConnectActivity connect = resumed();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        ShadowActivity.PermissionsRequest asked = shadowOf(connect).getLastRequestedPermission();
        assertEquals(Manifest.permission.RECORD_AUDIO, asked.requestedPermissions[0]);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // Robolectric doesn't deliver a permission result on its own, so the test calls the
        // callback with a grant, as the system would.
        connect.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        Wait.until(connect::isFinishing);
        assertTrue(connect.isFinishing());
        // Exactly one request: the search ran once, after the grant, and not before it.
        assertEquals(1, appServer.server.getRequestCount());
    }

    @Test
    public void twoCallersOfOneKindShareARoom() throws Exception {
        // Both searches use the kind video, so AppServer pairs them: the first opens a room and
        // offers, and the second takes that waiting room.
        Wait.until(search()::isFinishing);
        String room = StaticVar.iid;
        assertTrue(StaticVar.initiatorcheck);
        Wait.until(search()::isFinishing);
        assertEquals(room, StaticVar.iid);
        assertFalse(StaticVar.initiatorcheck);
    }

    @Test
    public void aConfigThatIsNotJsonLeavesTheSearchOpen() throws Exception {
        MockWebServer canned = new MockWebServer();
        // A canned one-element array that, by the assertions below, sets callme but gives
        // ConnectActivity no call to start.
        canned.enqueue(new MockResponse().setBody("[{\"id\":\"f6c6c65686\"}]"));
        StaticVar.domain = canned.url("/videotalk").toString();
        ConnectActivity connect = search();
        // Waits for StaticVar.callme to turn true, which this test and the failure test both use
        // as the sign that the reply was handled.
        Wait.until(() -> StaticVar.callme);
        canned.shutdown();
        assertTrue(StaticVar.callme);
        assertFalse(connect.isFinishing());
    }

    @Test
    public void aFailedRequestEndsTheSearch() throws Exception {
        AppServer down = new AppServer();
        // Started and then shut down, so the domain names a closed port and the request fails to
        // connect.
        StaticVar.domain = down.start();
        down.server.shutdown();
        ConnectActivity connect = search();
        Wait.until(connect::isFinishing);
        assertTrue(connect.isFinishing());
        assertTrue(StaticVar.callme);
        // A failed search starts no call.
        assertNull(shadowOf(connect).getNextStartedActivity());
    }

    @Test
    public void stopEndsTheSearchBeforeItAsks() throws Exception {
        ConnectActivity connect = resumed();
        // Stop, pressed before the 2 s pass, finishes the screen and cancels the pending search,
        // as the zero request count after 3 s shows.
        connect.findViewById(R.id.stop).performClick();
        assertTrue(connect.isFinishing());
        assertFalse(StaticVar.callme);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(0, appServer.server.getRequestCount());
    }

    @Test
    public void backAsksToCloseTheApplication() {
        // Without the microphone the search only asks for it, so nothing else ends the screen
        // while the dialog's frames move the clock.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.RECORD_AUDIO);
        ConnectActivity connect = resumed();
        connect.onBackPressed();
        AlertDialog close = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Close Application", shadowOf(close).getTitle().toString());
        MainActivityTest.press(close, DialogInterface.BUTTON_POSITIVE);
        // Confirming the dialog doesn't finish this activity itself.
        assertFalse(connect.isFinishing());
    }
}
