/*
 * Home screen that shows a banner ad and routes three buttons. The first tap after install shows
 * only a rules dialog, and accepting it stores idName = 1 in the "callme" preferences so that
 * later taps reach the buttons' actions. The audio and video buttons open ConnectActivity only
 * when RECORD_AUDIO and CAMERA are both granted and StaticVar.callme is true. Before starting it
 * they set StaticVar.lan and StaticVar.calltype; otherwise they request both permissions under
 * code 123, and onRequestPermissionsResult offers the app's settings page if either was refused.
 * The options menu holds a share prompt and a policy page, and Back goes to the launcher instead
 * of closing the screen.
 */
package torvilor.main;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import torvilor.app.com.R;
import torvilor.call.StaticVar;

public class MainActivity extends Activity
    implements View.OnClickListener {

    /**
     * The ad unit id comes from StaticVar.banner_home_footer, which Splash assigns from its
     * response before starting this activity. The AdView is built in code and placed into the
     * R.id.adView container, so the layout only supplies that LinearLayout.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        AdView mAdView = new AdView(MainActivity.this);
        mAdView.setAdSize(AdSize.SMART_BANNER);
        mAdView.setAdUnitId(StaticVar.banner_home_footer);
        Log.d("mmoo","strmain: "+StaticVar.banner_home_footer);
        LinearLayout topLayout = findViewById(R.id.adView);
        topLayout.addView(mAdView);
        AdRequest adRequest = new AdRequest.Builder()
                .build();
        mAdView.loadAd(adRequest);
        // All three buttons share the one onClick below, which tells them apart by view id.
        findViewById(R.id.connect_button).setOnClickListener(this);
        findViewById(R.id.video_connect_button).setOnClickListener(this);
        findViewById(R.id.settings_button).setOnClickListener(this);
    }
    /**
     * Every button first checks the stored acceptance flag, so the rules gate applies to the
     * settings button too, not only to calls.
     */
    @Override
    public void onClick(@NonNull View v) {
        // A missing key reads as 0, so on a fresh install a tap on any button only shows the
        // dialog. The button's own action needs another tap after ACCEPT. The dialog has no other
        // button, so dismissing it leaves the flag at 0 and the dialog returns on the next tap.
        int idName = getSharedPreferences("callme", MODE_PRIVATE).getInt("idName", 0);
        if (idName == 0) {
            new AlertDialog.Builder(this)
                    .setTitle("CamLady")
                    .setMessage("Be polite and respectful. Sexual, smoking, violent content or nudity display behaviours are strictly prohibited, otherwise your account will be banned.")
                    .setPositiveButton("ACCEPT", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // apply() writes to disk in the background but updates the in-memory
                            // preferences at once, so the very next tap already reads 1.
                            SharedPreferences.Editor editor0 = getSharedPreferences("callme", MODE_PRIVATE).edit();
                            editor0.putInt("idName", 1);
                            editor0.apply();
                        }
                    })
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .show();


        }else {
            switch (v.getId()) {
                case R.id.connect_button:
                    // Both permissions are required even for the audio button. If either is
                    // missing, or StaticVar.callme is false, the tap falls through to the
                    // permission request instead.
                    boolean result = ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
                    boolean result1 = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;

                    if (result == true && result1 == true && StaticVar.callme) {
                        // Audio pairs lan "audio" with calltype false. Both shared values are set
                        // before ConnectActivity is started.
                        StaticVar.lan = "audio";
                        StaticVar.calltype = false;
                        Intent intent = new Intent(getApplicationContext(), ConnectActivity.class);
                        startActivity(intent);
                    } else {
                        // Request code 123 must match the check in onRequestPermissionsResult. The
                        // order RECORD_AUDIO then CAMERA fixes the indexes of the grant results
                        // there.
                        ActivityCompat.requestPermissions(this,
                                new String[]{Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA},
                                123);
                    }
                    break;
                case R.id.video_connect_button:
                    boolean result2 = ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
                    boolean result3 = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
                    // Same gate as the audio button, but calltype becomes true and lan "video".
                    if (result2 == true && result3 == true && StaticVar.callme) {
                        StaticVar.calltype = true;
                        StaticVar.lan = "video";
                        Intent intent1 = new Intent(getApplicationContext(), ConnectActivity.class);
                        startActivity(intent1);
                    } else {
                        ActivityCompat.requestPermissions(this,
                                new String[]{Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA},
                                123);
                    }
                    break;
                case R.id.settings_button:
                    // Settings opens with no permission check, though only after the rules have
                    // been accepted.
                    startActivity(new Intent(getApplicationContext(), SettingsPage.class));
                    break;
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.connect_menu, menu);
        // Returning true lets the inflated menu be shown.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        // The action_loopback item shows a share prompt. It returns true so the item counts as
        // handled.
        if (item.getItemId() == R.id.action_loopback) {

            AlertDialog.Builder alertDialog = new AlertDialog.Builder(
                    MainActivity.this);

            // Setting Dialog Title
            alertDialog.setTitle("Share");

            // Setting Dialog Message
            alertDialog.setMessage("Share this app with your friends and get more chance to meet highly recommended people");

            // Cancelable, so Back or an outside tap closes it with nothing shared. There is no
            // negative button.
            alertDialog.setCancelable(true);

            // Setting Positive "Yes" Button
            alertDialog.setPositiveButton("Yes",
                    new DialogInterface.OnClickListener() {
                        public void onClick(@NonNull DialogInterface dialog, int which) {
                            Intent share = new Intent(Intent.ACTION_SEND);
                            share.setType("text/plain");
                            share.putExtra(Intent.EXTRA_SUBJECT, "Sharing URL");
                            // The shared text is the store listing built from this app's own
                            // package name, so it follows whatever application id the build uses.
                            share.putExtra(Intent.EXTRA_TEXT, "https://play.google.com/store/apps/details?id=" + getApplicationContext().getPackageName());
                            // createChooser makes the system show the app picker every time
                            // instead of reusing a remembered default.
                            startActivity(Intent.createChooser(share, "Share: "));
                            dialog.cancel();
                        }
                    });


            // Showing Alert Message
            alertDialog.create().show();

            return true;
        }
        if (item.getItemId() == R.id.action_settings) {
            // Opens the policy page in a browser, with the address built from StaticVar.domain.
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(StaticVar.domain+"/policy_torvilor.php"));
            startActivity(intent);

            return true;
        }

        // Any other item falls back to the default handling.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only code 123 is handled, and both call buttons use it. grantResults can be empty if the
        // request is interrupted, which the length check covers. Index 0 is RECORD_AUDIO and index
        // 1 is CAMERA, matching the request order.
        if (requestCode == 123) {

            // Both permissions granted: nothing to do
            if (grantResults.length > 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
            } else {
                // Not cancelable, so the user must pick a button. "ok" opens this app's system
                // details page, where permissions can be switched on. Nothing retries the call
                // afterwards, so the user must tap the call button again.
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(MainActivity.this);
                alertDialog.setTitle("Permission required");
                alertDialog
                        .setMessage("Please put the Microphone or Camera permission")
                        .setCancelable(false)
                        .setPositiveButton("ok",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        MainActivity.this.startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", MainActivity.this.getPackageName(), null)));
                                    }
                                })

                        .setNegativeButton("Not Now",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(@NonNull DialogInterface dialog, int id) {
                                        dialog.cancel();
                                    }
                                });

                alertDialog.create().show();
            }
        }
    }
    @Override
    public void onBackPressed(){
        // Launching the home screen with NEW_TASK, without calling super, leaves this activity
        // alive in the background, so reopening the app returns here.
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);

    }
}
