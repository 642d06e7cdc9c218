/*
 * Checks MainActivity's buttons, menu and back key. The first call tap shows the rules dialog
 * until idName is stored in the callme preferences. The call buttons set StaticVar.lan and
 * calltype before opening ConnectActivity. Missing permissions are requested together, and a
 * denial offers the app's settings page. The helpers pre-accept the rules, grant both permissions,
 * and press a dialog button and then drain the looper so its handler runs.
 */
package torvilor.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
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
import android.preference.PreferenceManager;
import android.provider.Settings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowActivity;

import torvilor.app.com.R;
import torvilor.call.StaticVar;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private MainActivity activity;

    @Before
    public void setUp() {
        // Set before the activity is built, so the value is in place while it is created.
        StaticVar.callme = true;
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    static void press(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        // A dialog button click posts its callback to the main looper; idle runs it before the
        // test checks the outcome.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void acceptRules() {
        // Stores 1 under idName, the value that accepting the rules writes, so the rules dialog is
        // skipped.
        activity.getSharedPreferences("callme", 0).edit().putInt("idName", 1).commit();
    }

    private void grant() {
        shadowOf(RuntimeEnvironment.getApplication())
                .grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA);
    }

    @Test
    public void firstTapShowsRulesAndAcceptEnablesButtons() {
        grant();
        activity.findViewById(R.id.connect_button).performClick();
        AlertDialog rules = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("CamLady", shadowOf(rules).getTitle().toString());
        // While the rules are not accepted, a tap starts nothing.
        assertNull(shadowOf(activity).getNextStartedActivity());

        press(rules, DialogInterface.BUTTON_POSITIVE);
        // Accepting writes 1, the same value that acceptRules stores.
        assertEquals(1, activity.getSharedPreferences("callme", 0).getInt("idName", 0));
        activity.findViewById(R.id.connect_button).performClick();
        assertEquals(ConnectActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void audioAndVideoCallsOpenConnectActivityWithTheirKind() {
        acceptRules();
        grant();
        activity.findViewById(R.id.connect_button).performClick();
        assertEquals(ConnectActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // The audio button sets lan to audio and calltype to false; the video button below sets
        // video and true.
        assertEquals("audio", StaticVar.lan);
        assertFalse(StaticVar.calltype);

        activity.findViewById(R.id.video_connect_button).performClick();
        assertEquals(ConnectActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertEquals("video", StaticVar.lan);
        assertTrue(StaticVar.calltype);
    }

    @Test
    public void withoutPermissionsBothAreAskedAndDenialLeadsToAppSettings() {
        acceptRules();
        // Without grant(), the click requests both permissions with code 123 instead of starting
        // ConnectActivity.
        activity.findViewById(R.id.video_connect_button).performClick();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(123, request.requestCode);
        assertEquals(2, request.requestedPermissions.length);

        // One denial out of the two is enough to bring up the dialog.
        activity.onRequestPermissionsResult(123, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        AlertDialog denied = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Permission required", shadowOf(denied).getTitle().toString());
        press(denied, DialogInterface.BUTTON_POSITIVE);
        Intent details = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.getAction());
        // The package: URI names this app, so the settings page opens on its details.
        assertEquals("package:torvilor.app.com", details.getDataString());
    }

    @Test
    public void settingsButtonOpensSettingsPageWhoseValuesAreSaved() {
        acceptRules();
        activity.findViewById(R.id.settings_button).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(SettingsPage.class.getName(), intent.getComponent().getClassName());

        SettingsPage page = Robolectric.buildActivity(SettingsPage.class, intent).setup().get();
        ListPreference codec = (ListPreference) page.findPreference(page.getString(R.string.pref_videocodec_key));
        assertNotNull(codec);
        // setValue saves at once, so the default shared preferences hold H264 right away.
        codec.setValue("H264");
        assertEquals("H264", PreferenceManager.getDefaultSharedPreferences(page)
                .getString(page.getString(R.string.pref_videocodec_key), null));
    }

    @Test
    public void shareSendsTheStoreLink() {
        // Clicking action_loopback shows a dialog, and only its positive button starts the
        // chooser.
        shadowOf(activity).clickMenuItem(R.id.action_loopback);
        press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser carries the plain share intent in EXTRA_INTENT.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("https://play.google.com/store/apps/details?id=torvilor.app.com",
                share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void privacyPolicyOpensThePolicyPage() {
        shadowOf(activity).clickMenuItem(R.id.action_settings);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        // Built from StaticVar.domain, so the link follows whatever domain is current.
        assertEquals(StaticVar.domain + "/policy_torvilor.php", intent.getDataString());
    }

    @Test
    public void backGoesToTheHomeScreen() {
        activity.onBackPressed();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_MAIN, intent.getAction());
        assertTrue(intent.hasCategory(Intent.CATEGORY_HOME));
        // Back starts the home screen instead of finishing the activity.
        assertFalse(activity.isFinishing());
    }
}
