/*
 * Drives two CallActivity screens through the local AppServer. Each one first runs
 * ConnectActivity's search to get a room and then opens the call that search started. The first
 * caller of a kind waits as the offering side, and the second joins the same room. The test waits
 * until both status lines read connected, then hangs up one side and checks that its bye ends the
 * other.
 */
package torvilor.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import torvilor.app.com.R;
import torvilor.call.CallActivity;
import torvilor.call.StaticVar;
import torvilor.server.AppServer;

@RunWith(RobolectricTestRunner.class)
public class CallActivityTest {

    private final AppServer appServer = new AppServer();

    @After
    public void tearDown() throws Exception {
        // Shuts the server down after each test so its port is released.
        appServer.server.shutdown();
    }

    /** Finds a partner through ConnectActivity and opens the call that it starts. */
    private CallActivity call() throws Exception {
        ConnectActivity connect = ConnectActivityTest.search();
        Wait.until(connect::isFinishing);
        // The intent ConnectActivity started carries the room id and call kind that CallActivity
        // reads.
        Intent intent = shadowOf(connect).getNextStartedActivity();
        return Robolectric.buildActivity(CallActivity.class, intent).setup().get();
    }

    private static boolean connected(Activity call) {
        // Matches only the audio wording, which is why the test sets calltype to false before
        // opening the calls.
        return ((TextView) call.findViewById(R.id.call_status)).getText().toString().equals("Audio call connected");
    }

    @Test
    public void aMatchedCallConnectsAndAHangUpEndsBothSides() throws Exception {
        StaticVar.domain = appServer.start();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        StaticVar.lan = "audio";
        StaticVar.calltype = false;
        CallActivity offering = call();
        // Built second, so AppServer gives it the room the first caller waits in; if the offer was
        // sent before this side registered, the relay holds it and delivers it on registration.
        CallActivity answering = call();
        Wait.until(() -> connected(offering) && connected(answering));
        assertTrue(connected(offering));
        assertTrue(connected(answering));

        answering.findViewById(R.id.hangup).performClick();
        assertTrue(answering.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(answering).getResultCode());
        Wait.until(offering::isFinishing);
        assertTrue(offering.isFinishing());
    }
}
