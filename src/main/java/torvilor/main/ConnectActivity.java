/*
 * Shows a waiting screen with a ripple animation and a banner ad, then, after a delay, checks the
 * microphone permission and asks a remote service for call configuration. The timer runnable
 * either requests RECORD_AUDIO or calls getroom, and a granted permission result also calls
 * getroom. getroom reverses and hex-decodes each returned id into a JSON object, copies its fields
 * into StaticVar's static fields, then calls connectToRoom. connectToRoom builds a CallActivity
 * intent from shared preferences, or from this activity's intent extras, and the screen finishes.
 * StaticVar.callme is written on every exit path: false in onCreate and on stop, true after a
 * fetch, a failure or onStop.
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
import android.os.Handler;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.gson.Gson;
import com.skyfishjy.library.RippleBackground;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import torvilor.app.com.R;
import torvilor.call.CallActivity;
import torvilor.call.StaticVar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.HttpException;
import retrofit2.Response;

/**
 * Fetches the room details from the server and starts the call.
 */
public class ConnectActivity extends Activity {
    /**
     * Tag for the Log calls made by the preference helpers and by connectToRoom.
     */
    private static final String TAG = "ConnectActivity";

    /**
     * Request code passed to startActivityForResult for CallActivity. onActivityResult ignores any
     * result that carries a different code.
     */
    private static final int CONNECTION_REQUEST = 1;
    private static final int REMOVE_FAVORITE_INDEX = 0;
    /**
     * Static, so the value outlives one instance of this activity. connectToRoom sets it, and
     * onActivityResult clears it after passing the call's result on.
     */
    private static boolean commandLineRun;

    private ArrayAdapter<String> adapter;
    /**
     * Preference key names resolved from string resources in onCreate. connectToRoom reads the
     * resolution, fps, bitrate and room server URL settings through these fields.
     */
    private String keyprefResolution;
    private String keyprefFps;
    private String keyprefVideoBitrateType;
    private String keyprefVideoBitrateValue;
    private String keyprefAudioBitrateType;
    private String keyprefAudioBitrateValue;
    private String keyprefRoomServerUrl;
    private String keyprefRoom;
    private String keyprefRoomList;
    private ArrayList<String> roomList;
    /**
     * Sent as the fourth argument of the config request in getroom. It is initialised to an empty
     * string rather than null.
     */
    public @NonNull String phoneno = "";
    /**
     * Milliseconds since startTime, recomputed on every run of updateTimerThread.
     */
    long timeInMilliseconds = 0L;
    /**
     * Default shared preferences, assigned in onCreate. connectToRoom and the sharedPrefGet
     * helpers dereference it, so they must not run before onCreate.
     */
    private SharedPreferences sharedPref;
    /**
     * Stop button. Its listener cancels the pending fetch and closes the screen.
     */
    private Button stop;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Get setting keys.
        PreferenceManager.setDefaultValues(this, R.xml.preferences, false);
        // setDefaultValues with false writes the defaults from R.xml.preferences only if they have
        // not been applied before, so every key declared there already has a stored value when it
        // is read here.
        sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        // Key names are resolved once here, so connectToRoom does not repeat the resource lookups
        // for these settings.
        keyprefResolution = getString(R.string.pref_resolution_key);
        keyprefFps = getString(R.string.pref_fps_key);
        keyprefVideoBitrateType = getString(R.string.pref_maxvideobitrate_key);
        keyprefVideoBitrateValue = getString(R.string.pref_maxvideobitratevalue_key);
        keyprefAudioBitrateType = getString(R.string.pref_startaudiobitrate_key);
        keyprefAudioBitrateValue = getString(R.string.pref_startaudiobitratevalue_key);
        keyprefRoomServerUrl = getString(R.string.pref_room_server_url_key);
        keyprefRoom = getString(R.string.pref_room_key);
        keyprefRoomList = getString(R.string.pref_room_list_key);
        // The layout must be inflated before the findViewById calls below, or those calls return
        // null.
        setContentView(R.layout.activity_connect);
        // Cleared while this screen waits. The getroom callbacks and onStop set it back to true.
        StaticVar.callme = false;
        RippleBackground rippleBackground=findViewById(R.id.content);
        rippleBackground.startRippleAnimation();
        // startTime anchors the elapsed-time figure in updateTimerThread. uptimeMillis does not
        // count time the device spends in deep sleep.
        startTime = SystemClock.uptimeMillis();
        // The first permission check and fetch run 2000 ms after creation. onRestart posts the
        // runnable again with the same delay, because onStop removes it.
        customHandler.postDelayed(updateTimerThread, 2000);


        // The banner is built in code and placed inside the LinearLayout with id adView. Its unit
        // id comes from StaticVar.banner_home_footer.
        AdView mAdView = new AdView(this);
        mAdView.setAdSize(AdSize.BANNER);
        mAdView.setAdUnitId(StaticVar.banner_home_footer);
        LinearLayout layout = findViewById(R.id.adView);
        layout.addView(mAdView);
        AdRequest adRequest = new AdRequest.Builder()
                .build();
        // loadAd runs asynchronously, and nothing on this screen waits for the ad to load.
        mAdView.loadAd(adRequest);


        stop = findViewById(R.id.stop);
        // stops is declared further down, but field initialisers run during construction, before
        // onCreate, so it is already non-null here.
        stop.setOnClickListener(stops);
        stop.setVisibility(View.VISIBLE);
        final Intent intent = getIntent();
        if (Intent.ACTION_VIEW.equals(intent.getAction()) && !commandLineRun) {

        }
    }
    /**
     * Holds the most recently decoded config text. It starts as "0" and is overwritten for each
     * element of the response.
     */
    @NonNull
    String hostJson = "0";
    /**
     * Requests the call config with StaticVar.iid, lan and deviceid plus phoneno through Retrofit.
     * enqueue performs the request in the background, and on Android Retrofit delivers the
     * callbacks on the main thread by default, so the StaticVar writes and finish below run on the
     * UI thread.
     */
    public void getroom() {
        RetrofitClient.getInstance().create(Call_interface.class)
                .getPost(StaticVar.iid, StaticVar.lan, StaticVar.deviceid, phoneno, "789")
                .enqueue(new Callback<List<Call_model>>() {
                    @Override
                    public void onResponse(Call<List<Call_model>> call, Response<List<Call_model>> response) {
                        // Non-2xx responses are routed into onFailure wrapped in an HttpException.
                        // Network errors and HTTP errors therefore take the same path: callme
                        // becomes true and the screen finishes.
                        if (!response.isSuccessful()) {
                            onFailure(call, new HttpException(response));
                            return;
                        }
                        // The body list is serialised back to JSON with Gson and then re-parsed
                        // with org.json, only to read each element's "id" string.
                        String result = new Gson().toJson(response.body());
                        // Bodies whose JSON text has five characters or fewer are skipped, for
                        // example "null" (length 4) or "[]" (length 2). In that case nothing
                        // happens: callme stays false and the screen stays open.
                        if (result.length() > 5) {
                            String s = "";
                            JSONObject personaljson;
                            try {
                                JSONArray array = new JSONArray(result);
                                // finish does not break this loop. With several elements, each one
                                // overwrites the StaticVar fields and calls connectToRoom again.
                                for (int i = 0; i < array.length(); i++) {
                                    s = array.getJSONObject(i).getString("id");
                                    // The nested reverse and trim calls net out to the trimmed id
                                    // reversed once. For example, " ab12 " becomes "21ba". encrypt
                                    // hex-decodes that string, and new String turns the bytes into
                                    // text using the platform default charset.
                                    hostJson = new String(encrypt("##$$%*7887", new StringBuffer(new StringBuffer(new StringBuffer(s).reverse().toString().trim()).reverse().toString().trim()).reverse().toString()));
                                    // The decoded config holds credentials, so only its arrival is logged.
                                    Log.d("hostreport_id", "host config received");
                                    // If the decoded text is not a JSON object, or any field read
                                    // below is missing, a JSONException is thrown and control goes
                                    // to the catch.
                                    personaljson = new JSONObject(hostJson);

                                    // StaticVar.iid is overwritten here. It was also a request
                                    // parameter, so the next getroom call sends the value taken
                                    // from this response.
                                    StaticVar.iid = personaljson.getString("id");
                                    StaticVar.hosts = personaljson.getString("host");
                                    StaticVar.user = personaljson.getString("user");
                                    StaticVar.pass = personaljson.getString("pass");
                                    StaticVar.wsUrl = personaljson.getString("wsUrl");
                                    StaticVar.turn = personaljson.getString("turn");
                                    // getBoolean accepts a JSON boolean or the strings "true" and
                                    // "false". Any other value for offer, serverme or ads throws a
                                    // JSONException, which skips connectToRoom.
                                    StaticVar.initiatorcheck = personaljson.getBoolean("offer");
                                    StaticVar.serverme = personaljson.getBoolean("serverme");
                                    // Only block and update are trimmed. The other strings are
                                    // stored exactly as received.
                                    StaticVar.block = personaljson.getString("block").trim();
                                    StaticVar.updates = personaljson.getString("update").trim();
                                    StaticVar.notice = personaljson.getString("notice");
                                    StaticVar.msg = personaljson.getString("msg");
                                    StaticVar.mediaurl = personaljson.getString("video");
                                    StaticVar.intad = personaljson.getString("intad");
                                    StaticVar.ads = personaljson.getBoolean("ads");
                                    // All flags are false, so no loopback and no command-line
                                    // mode. Every setting comes from shared preferences rather
                                    // than from this activity's intent.
                                    connectToRoom(StaticVar.iid, false, false, false, 0);
                                    // callme and first are set to true only on this success path,
                                    // after CallActivity has been started.
                                    StaticVar.callme = true;
                                    StaticVar.first = true;
                                    // Finishing right after starting CallActivity keeps this
                                    // waiting screen out of the back stack once the call begins.
                                    finish();

                                }
                            } catch (JSONException e) {
                                // On a JSON error callme becomes true, but unlike onFailure the
                                // screen is not finished and the timer is not re-armed.
                                Log.d("hostreport_id", "json error");
                                StaticVar.callme = true;
                                e.printStackTrace();
                            }
                        }
                    }

                    @Override
                    public void onFailure(Call<List<Call_model>> call, Throwable t) {
                        // Reached for network errors and, through onResponse, for non-success HTTP
                        // codes. The waiting screen closes in both cases.
                        StaticVar.callme = true;
                        Log.d("hostreport_id", "json error onFailure");
                        finish();
                    }
                });
    }


    @Override
    public void onStop() {
        super.onStop();
        // Leaving the screen sets callme to true and cancels the pending runnable, so no
        // permission prompt or fetch starts while the activity is stopped.
        StaticVar.callme = true;
        customHandler.removeCallbacks(updateTimerThread);
    }

    @Override
    public void onRestart() {
        super.onRestart();
        // Re-arms the 2000 ms delay that onStop removed. startTime is not reset, so the logged
        // elapsed time keeps counting from onCreate.
        customHandler.postDelayed(updateTimerThread, 2000);
    }

    @Override
    public void onPause() {
        super.onPause();

    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Created during construction on the main thread, so it is bound to the main looper and its
     * runnables run on the UI thread.
     */
    private
    @NonNull
    Handler customHandler = new Handler();
    /**
     * timeSwapBuff is added to the elapsed time to form updatedTime.
     */
    long timeSwapBuff = 0L;
    long updatedTime = 0L;
    private long startTime = 0L;
    private @NonNull
    Runnable updateTimerThread = new Runnable() {

        public void run() {

            // Milliseconds since startTime. Because startTime is not reset, this keeps growing
            // across restarts.
            timeInMilliseconds = SystemClock.uptimeMillis() - startTime;

            updatedTime = timeSwapBuff + timeInMilliseconds;

            // Only the seconds within the current minute are logged. For example, 125000 ms gives
            // 125 s, and 125 % 60 = 5.
            int secs = (int) (updatedTime / 1000);
            secs = secs % 60;

            Log.d("timetime", "" + secs);
            // This repeat post is cancelled by the removeCallbacks at the end of the same run. If
            // the code in between throws, the catch skips that removal, and the runnable fires
            // again 5000 ms later.
            customHandler.postDelayed(this, 5000);

            try {
                // Without the microphone permission, the runnable only requests it. getroom then
                // starts from onRequestPermissionsResult if the user grants it. After a denial,
                // only onRestart posts the runnable again.
                if (ContextCompat.checkSelfPermission(ConnectActivity.this,
                        Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                    // Permission to record microphone is missing.
                    ActivityCompat.requestPermissions(ConnectActivity.this,
                            new String[]{Manifest.permission.RECORD_AUDIO}, 123);
                } else {
                    getroom();
                }
                customHandler.removeCallbacks(updateTimerThread);
            } catch (Exception ex) {
                ex.printStackTrace();
            }

        }
    };
    /**
     * Get a value from the shared preference or from the intent, if it does not
     * exist the default is used.
     */
    @Nullable
    private String sharedPrefGetString(
            int attributeId, String intentName, int defaultId, boolean useFromIntent) {
        // The default string is looked up on every call, even when a stored preference or an
        // intent extra will be used instead.
        String defaultValue = getString(defaultId);
        // In intent mode the stored preference is never consulted. A missing extra falls back to
        // the resource default, not to the user's saved value.
        if (useFromIntent) {
            String value = getIntent().getStringExtra(intentName);
            if (value != null) {
                return value;
            }
            return defaultValue;
        } else {
            String attributeName = getString(attributeId);
            // The stored value wins whenever the key exists. The resource default applies only
            // when the key is absent.
            return sharedPref.getString(attributeName, defaultValue);
        }
    }

    private boolean sharedPrefGetBoolean(
            int attributeId, String intentName, int defaultId, boolean useFromIntent) {
        // Defaults live as string resources, so parseBoolean turns anything other than "true" (in
        // any letter case) into false.
        boolean defaultValue = Boolean.parseBoolean(getString(defaultId));
        if (useFromIntent) {
            // getBooleanExtra returns the resource default when the extra is absent.
            return getIntent().getBooleanExtra(intentName, defaultValue);
        } else {
            String attributeName = getString(attributeId);
            return sharedPref.getBoolean(attributeName, defaultValue);
        }
    }

    /**
     * Get a value from the shared preference or from the intent, if it does not
     * exist the default is used.
     */
    private int sharedPrefGetInteger(
            int attributeId, String intentName, int defaultId, boolean useFromIntent) {
        String defaultString = getString(defaultId);
        // Only the parse of the stored value is guarded. A non-numeric default resource makes this
        // line throw NumberFormatException.
        int defaultValue = Integer.parseInt(defaultString);
        if (useFromIntent) {
            return getIntent().getIntExtra(intentName, defaultValue);
        } else {
            String attributeName = getString(attributeId);
            // Integer settings are stored as strings, so the value is read with getString and
            // parsed. For example, a stored "abc" logs an error and returns the default.
            String value = sharedPref.getString(attributeName, defaultString);
            try {
                return Integer.parseInt(value);
            } catch (NumberFormatException e) {
                Log.e(TAG, "Wrong setting for: " + attributeName + ":" + value);
                return defaultValue;
            }
        }
    }

    /**
     * Collects every call setting and starts CallActivity for result. For each setting, an intent
     * extra is used when useValuesFromIntent is true; otherwise the shared preference, falling
     * back to the resource default.
     */
    private void connectToRoom(
            String roomId, boolean commandLineRun, boolean loopback, boolean useValuesFromIntent, int runTimeMs) {
        // commandLineRun is static, so this assignment through this changes the value seen by
        // every instance and by onActivityResult.
        this.commandLineRun = commandLineRun;

        // Loopback calls use a random room id.
        if (loopback) {
            // nextInt(100000000) yields a value from 0 to 99999999, for example "4821". The roomId
            // argument is discarded in loopback mode.
            roomId = Integer.toString(new Random().nextInt(100000000));
        }

        // The room server URL always comes from preferences, even in intent mode.
        String roomUrl = sharedPref.getString(keyprefRoomServerUrl, getString(R.string.pref_room_server_url_default));

        // Video call enabled flag.
        boolean videoCallEnabled = StaticVar.calltype;


        // Use screencapture option.
        boolean useScreencapture = sharedPrefGetBoolean(R.string.pref_screencapture_key,
                "org.appspot.apprtc.SCREENCAPTURE", R.string.pref_screencapture_default, useValuesFromIntent);

        // Use Camera2 option.
        boolean useCamera2 = sharedPrefGetBoolean(R.string.pref_camera2_key, "org.appspot.apprtc.CAMERA2",
                R.string.pref_camera2_default, useValuesFromIntent);

        // Get default codecs.
        String videoCodec =
                sharedPrefGetString(R.string.pref_videocodec_key, "org.appspot.apprtc.VIDEOCODEC",
                        R.string.pref_videocodec_default, useValuesFromIntent);
        // The codec strings pass through unchanged, so CallActivity receives whatever name is
        // stored, with no check against supported codecs here.
        String audioCodec =
                sharedPrefGetString(R.string.pref_audiocodec_key, "org.appspot.apprtc.AUDIOCODEC",
                        R.string.pref_audiocodec_default, useValuesFromIntent);

        // Check HW codec flag.
        boolean hwCodec =
                sharedPrefGetBoolean(R.string.pref_hwcodec_key, "org.appspot.apprtc.HWCODEC",
                        R.string.pref_hwcodec_default, useValuesFromIntent);

        // Check Capture to texture.
        boolean captureToTexture = sharedPrefGetBoolean(R.string.pref_capturetotexture_key,
                "org.appspot.apprtc.CAPTURETOTEXTURE", R.string.pref_capturetotexture_default,
                useValuesFromIntent);

        // Check FlexFEC.
        boolean flexfecEnabled =
                sharedPrefGetBoolean(R.string.pref_flexfec_key, "org.appspot.apprtc.FLEXFEC",
                        R.string.pref_flexfec_default, useValuesFromIntent);

        // Check Disable Audio Processing flag.
        boolean noAudioProcessing =
                sharedPrefGetBoolean(R.string.pref_noaudioprocessing_key, "org.appspot.apprtc.NOAUDIOPROCESSING",
                        R.string.pref_noaudioprocessing_default, useValuesFromIntent);

        // Check Aecdump flag.
        boolean aecDump = sharedPrefGetBoolean(
                R.string.pref_aecdump_key, "org.appspot.apprtc.AECDUMP", R.string.pref_aecdump_default,
                useValuesFromIntent);

        // Check Enable SaveInputAudioToFile flag.
        boolean saveInputAudioToFile =
                sharedPrefGetBoolean(R.string.pref_enable_save_input_audio_to_file_key,
                        "org.appspot.apprtc.SAVE_INPUT_AUDIO_TO_FILE",
                        R.string.pref_enable_save_input_audio_to_file_default, useValuesFromIntent);

        // Check OpenSL ES enabled flag.
        boolean useOpenSLES =
                sharedPrefGetBoolean(R.string.pref_opensles_key, "org.appspot.apprtc.OPENSLES",
                        R.string.pref_opensles_default, useValuesFromIntent);

        // Check Disable built-in AEC flag.
        boolean disableBuiltInAEC =
                sharedPrefGetBoolean(R.string.pref_disable_built_in_aec_key, "org.appspot.apprtc.DISABLE_BUILT_IN_AEC",
                        R.string.pref_disable_built_in_aec_default, useValuesFromIntent);

        // Check Disable built-in AGC flag.
        boolean disableBuiltInAGC =
                sharedPrefGetBoolean(R.string.pref_disable_built_in_agc_key, "org.appspot.apprtc.DISABLE_BUILT_IN_AGC",
                        R.string.pref_disable_built_in_agc_default, useValuesFromIntent);

        // Check Disable built-in NS flag.
        boolean disableBuiltInNS =
                sharedPrefGetBoolean(R.string.pref_disable_built_in_ns_key, "org.appspot.apprtc.DISABLE_BUILT_IN_NS",
                        R.string.pref_disable_built_in_ns_default, useValuesFromIntent);

        // Check Disable gain control
        boolean disableWebRtcAGCAndHPF = sharedPrefGetBoolean(
                R.string.pref_disable_webrtc_agc_and_hpf_key, "org.appspot.apprtc.DISABLE_WEBRTC_GAIN_CONTROL",
                R.string.pref_disable_webrtc_agc_and_hpf_default, useValuesFromIntent);

        // Get video resolution from settings.
        int videoWidth = 0;
        // Zero means not set. Intent values are kept if either dimension is non-zero.
        int videoHeight = 0;
        if (useValuesFromIntent) {
            videoWidth = getIntent().getIntExtra("org.appspot.apprtc.VIDEO_WIDTH", 0);
            videoHeight = getIntent().getIntExtra("org.appspot.apprtc.VIDEO_HEIGHT", 0);
        }
        // The preference is used only when both dimensions are 0. For example, an intent width of
        // 0 with a height of 720 passes 0 x 720 to CallActivity.
        if (videoWidth == 0 && videoHeight == 0) {
            String resolution =
                    sharedPref.getString(keyprefResolution, getString(R.string.pref_resolution_default));
            // Splits on runs of spaces or 'x', so "1280 x 720" gives ["1280", "720"]. Any other
            // token count leaves both dimensions at 0.
            String[] dimensions = resolution.split("[ x]+");
            if (dimensions.length == 2) {
                try {
                    videoWidth = Integer.parseInt(dimensions[0]);
                    videoHeight = Integer.parseInt(dimensions[1]);
                } catch (NumberFormatException e) {
                    // Both dimensions are reset, so one bad half never leaves a partly parsed
                    // resolution.
                    videoWidth = 0;
                    videoHeight = 0;
                    Log.e(TAG, "Wrong video resolution setting: " + resolution);
                }
            }
        }

        // Get camera fps from settings.
        int cameraFps = 0;
        if (useValuesFromIntent) {
            cameraFps = getIntent().getIntExtra("org.appspot.apprtc.VIDEO_FPS", 0);
        }
        // Only a zero intent fps, or intent mode being off, falls back to the preference.
        if (cameraFps == 0) {
            String fps = sharedPref.getString(keyprefFps, getString(R.string.pref_fps_default));
            // The same splitter is used, but only the first token is read, and only when there are
            // exactly two tokens. "30 fps" gives 30, while a bare "30" is one token and leaves 0.
            String[] fpsValues = fps.split("[ x]+");
            if (fpsValues.length == 2) {
                try {
                    cameraFps = Integer.parseInt(fpsValues[0]);
                } catch (NumberFormatException e) {
                    cameraFps = 0;
                    Log.e(TAG, "Wrong camera fps setting: " + fps);
                }
            }
        }

        // Check capture quality slider flag.
        boolean captureQualitySlider = sharedPrefGetBoolean(R.string.pref_capturequalityslider_key,
                "org.appsopt.apprtc.VIDEO_CAPTUREQUALITYSLIDER",
                R.string.pref_capturequalityslider_default, useValuesFromIntent);

        // Get video and audio start bitrate.
        int videoStartBitrate = 0;
        if (useValuesFromIntent) {
            videoStartBitrate = getIntent().getIntExtra("org.appspot.apprtc.VIDEO_BITRATE", 0);
        }
        if (videoStartBitrate == 0) {
            String bitrateTypeDefault = getString(R.string.pref_maxvideobitrate_default);
            String bitrateType = sharedPref.getString(keyprefVideoBitrateType, bitrateTypeDefault);
            // A value is read only when the type preference differs from its default. Otherwise
            // the start bitrate stays 0.
            if (!bitrateType.equals(bitrateTypeDefault)) {
                String bitrateValue = sharedPref.getString(keyprefVideoBitrateValue,
                        getString(R.string.pref_maxvideobitratevalue_default));
                // This parse is unguarded. A non-numeric value throws NumberFormatException out of
                // connectToRoom, and the JSONException catch in getroom does not handle it.
                videoStartBitrate = Integer.parseInt(bitrateValue);
            }
        }

        int audioStartBitrate = 0;
        if (useValuesFromIntent) {
            audioStartBitrate = getIntent().getIntExtra("org.appspot.apprtc.AUDIO_BITRATE", 0);
        }
        if (audioStartBitrate == 0) {
            String bitrateTypeDefault = getString(R.string.pref_startaudiobitrate_default);
            String bitrateType = sharedPref.getString(keyprefAudioBitrateType, bitrateTypeDefault);
            // Same rule as for video: the audio bitrate value is read only when the type
            // preference is not the default.
            if (!bitrateType.equals(bitrateTypeDefault)) {
                String bitrateValue = sharedPref.getString(keyprefAudioBitrateValue,
                        getString(R.string.pref_startaudiobitratevalue_default));
                // Unguarded like the video parse, so a non-numeric stored value throws out of
                // connectToRoom.
                audioStartBitrate = Integer.parseInt(bitrateValue);
            }
        }

        // Check statistics display option.
        boolean displayHud = sharedPrefGetBoolean(R.string.pref_displayhud_key,
                "org.appspot.apprtc.DISPLAY_HUD", R.string.pref_displayhud_default, useValuesFromIntent);

        // Tracing and the options below follow the same intent-or-preference rule as the earlier
        // flags.
        boolean tracing = sharedPrefGetBoolean(R.string.pref_tracing_key, "org.appspot.apprtc.TRACING",
                R.string.pref_tracing_default, useValuesFromIntent);

        // Check Enable RtcEventLog.
        boolean rtcEventLogEnabled = sharedPrefGetBoolean(R.string.pref_enable_rtceventlog_key,
                "org.appspot.apprtc.ENABLE_RTCEVENTLOG", R.string.pref_enable_rtceventlog_default,
                useValuesFromIntent);

        // Check legacy audio device flag.
        boolean useLegacyAudioDevice = sharedPrefGetBoolean(R.string.pref_use_legacy_audio_device_key,
                "org.appspot.apprtc.USE_LEGACY_AUDIO_DEVICE", R.string.pref_use_legacy_audio_device_default,
                useValuesFromIntent);

        // Get datachannel options
        boolean dataChannelEnabled = sharedPrefGetBoolean(R.string.pref_enable_datachannel_key,
                "org.appspot.apprtc.DATA_CHANNEL_ENABLED", R.string.pref_enable_datachannel_default,
                useValuesFromIntent);
        // The data channel options are always read, but they are put on the intent only when
        // dataChannelEnabled is true.
        boolean ordered = sharedPrefGetBoolean(R.string.pref_ordered_key, "org.appspot.apprtc.ORDERED",
                R.string.pref_ordered_default, useValuesFromIntent);
        boolean negotiated = sharedPrefGetBoolean(R.string.pref_negotiated_key,
                "org.appspot.apprtc.NEGOTIATED", R.string.pref_negotiated_default, useValuesFromIntent);
        // The integer options go through sharedPrefGetInteger, so bad stored values fall back to
        // defaults instead of throwing.
        int maxRetrMs = sharedPrefGetInteger(R.string.pref_max_retransmit_time_ms_key,
                "org.appspot.apprtc.MAX_RETRANSMITS_MS", R.string.pref_max_retransmit_time_ms_default,
                useValuesFromIntent);
        int maxRetr =
                sharedPrefGetInteger(R.string.pref_max_retransmits_key, "org.appspot.apprtc.MAX_RETRANSMITS",
                        R.string.pref_max_retransmits_default, useValuesFromIntent);
        int id = sharedPrefGetInteger(
                R.string.pref_data_id_key, "org.appspot.apprtc.ID", R.string.pref_data_id_default,
                useValuesFromIntent);
        String protocol =
                sharedPrefGetString(R.string.pref_data_protocol_key, "org.appspot.apprtc.PROTOCOL",
                        R.string.pref_data_protocol_default, useValuesFromIntent);

        // Start the call activity.
        Log.d(TAG, "Connecting to room " + roomId + " at URL " + roomUrl);
        // The room server URL travels as the intent's data URI, and the room id as a separate
        // extra.
        Uri uri = Uri.parse(roomUrl);
        Intent intent = new Intent(this, CallActivity.class);
        intent.setData(uri);
        intent.putExtra("org.appspot.apprtc.ROOMID", roomId);
        intent.putExtra("org.appspot.apprtc.LOOPBACK", loopback);
        intent.putExtra("org.appspot.apprtc.VIDEO_CALL", videoCallEnabled);
        intent.putExtra("org.appspot.apprtc.SCREENCAPTURE", useScreencapture);
        intent.putExtra("org.appspot.apprtc.CAMERA2", useCamera2);
        intent.putExtra("org.appspot.apprtc.VIDEO_WIDTH", videoWidth);
        intent.putExtra("org.appspot.apprtc.VIDEO_HEIGHT", videoHeight);
        intent.putExtra("org.appspot.apprtc.VIDEO_FPS", cameraFps);
        // This extra key uses the same string as the lookup above, so the two must change together
        // or CallActivity will read the default.
        intent.putExtra("org.appsopt.apprtc.VIDEO_CAPTUREQUALITYSLIDER", captureQualitySlider);
        intent.putExtra("org.appspot.apprtc.VIDEO_BITRATE", videoStartBitrate);
        intent.putExtra("org.appspot.apprtc.VIDEOCODEC", videoCodec);
        intent.putExtra("org.appspot.apprtc.HWCODEC", hwCodec);
        intent.putExtra("org.appspot.apprtc.CAPTURETOTEXTURE", captureToTexture);
        intent.putExtra("org.appspot.apprtc.FLEXFEC", flexfecEnabled);
        intent.putExtra("org.appspot.apprtc.NOAUDIOPROCESSING", noAudioProcessing);
        intent.putExtra("org.appspot.apprtc.AECDUMP", aecDump);
        intent.putExtra("org.appspot.apprtc.SAVE_INPUT_AUDIO_TO_FILE", saveInputAudioToFile);
        intent.putExtra("org.appspot.apprtc.OPENSLES", useOpenSLES);
        intent.putExtra("org.appspot.apprtc.DISABLE_BUILT_IN_AEC", disableBuiltInAEC);
        intent.putExtra("org.appspot.apprtc.DISABLE_BUILT_IN_AGC", disableBuiltInAGC);
        intent.putExtra("org.appspot.apprtc.DISABLE_BUILT_IN_NS", disableBuiltInNS);
        intent.putExtra("org.appspot.apprtc.DISABLE_WEBRTC_GAIN_CONTROL", disableWebRtcAGCAndHPF);
        intent.putExtra("org.appspot.apprtc.AUDIO_BITRATE", audioStartBitrate);
        intent.putExtra("org.appspot.apprtc.AUDIOCODEC", audioCodec);
        intent.putExtra("org.appspot.apprtc.DISPLAY_HUD", displayHud);
        intent.putExtra("org.appspot.apprtc.TRACING", tracing);
        intent.putExtra("org.appspot.apprtc.ENABLE_RTCEVENTLOG", rtcEventLogEnabled);
        // Tells CallActivity whether this is a command-line run. onActivityResult relays the
        // result only in that mode.
        intent.putExtra("org.appspot.apprtc.CMDLINE", commandLineRun);
        intent.putExtra("org.appspot.apprtc.RUNTIME", runTimeMs);
        intent.putExtra("org.appspot.apprtc.USE_LEGACY_AUDIO_DEVICE", useLegacyAudioDevice);
        intent.putExtra("org.appspot.apprtc.DATA_CHANNEL_ENABLED", dataChannelEnabled);

        // When the data channel is off, these extras are absent rather than false or 0.
        if (dataChannelEnabled) {
            intent.putExtra("org.appspot.apprtc.ORDERED", ordered);
            intent.putExtra("org.appspot.apprtc.MAX_RETRANSMITS_MS", maxRetrMs);
            intent.putExtra("org.appspot.apprtc.MAX_RETRANSMITS", maxRetr);
            intent.putExtra("org.appspot.apprtc.PROTOCOL", protocol);
            intent.putExtra("org.appspot.apprtc.NEGOTIATED", negotiated);
            intent.putExtra("org.appspot.apprtc.ID", id);
        }

        // The file-related extras are copied only when present. This lets CallActivity tell an
        // absent option from a 0 or null one with hasExtra.
        if (useValuesFromIntent) {
            if (getIntent().hasExtra("org.appspot.apprtc.VIDEO_FILE_AS_CAMERA")) {
                String videoFileAsCamera =
                        getIntent().getStringExtra("org.appspot.apprtc.VIDEO_FILE_AS_CAMERA");
                intent.putExtra("org.appspot.apprtc.VIDEO_FILE_AS_CAMERA", videoFileAsCamera);
            }

            if (getIntent().hasExtra("org.appspot.apprtc.SAVE_REMOTE_VIDEO_TO_FILE")) {
                String saveRemoteVideoToFile =
                        getIntent().getStringExtra("org.appspot.apprtc.SAVE_REMOTE_VIDEO_TO_FILE");
                intent.putExtra("org.appspot.apprtc.SAVE_REMOTE_VIDEO_TO_FILE", saveRemoteVideoToFile);
            }

            if (getIntent().hasExtra("org.appspot.apprtc.SAVE_REMOTE_VIDEO_TO_FILE_WIDTH")) {
                int videoOutWidth =
                        getIntent().getIntExtra("org.appspot.apprtc.SAVE_REMOTE_VIDEO_TO_FILE_WIDTH", 0);
                intent.putExtra("org.appspot.apprtc.SAVE_REMOTE_VIDEO_TO_FILE_WIDTH", videoOutWidth);
            }

            if (getIntent().hasExtra("org.appspot.apprtc.SAVE_REMOTE_VIDEO_TO_FILE_HEIGHT")) {
                int videoOutHeight =
                        getIntent().getIntExtra("org.appspot.apprtc.SAVE_REMOTE_VIDEO_TO_FILE_HEIGHT", 0);
                intent.putExtra("org.appspot.apprtc.SAVE_REMOTE_VIDEO_TO_FILE_HEIGHT", videoOutHeight);
            }
        }
        // CONNECTION_REQUEST identifies this launch when the call returns to onActivityResult.
        startActivityForResult(intent, CONNECTION_REQUEST);
    }


    /**
     * Hex-decodes s into bytes, two characters per byte, and separately rebuilds
     * StaticVar.encriptedkey from arr. arr never affects the returned bytes.
     */
    @NonNull
    public byte[] encrypt(String arr, @NonNull String s) {
        int len = s.length();
        // An input of len characters yields len / 2 bytes. The loop assumes an even length: with
        // an odd length, charAt(i + 1) throws StringIndexOutOfBoundsException.
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            // The high nibble is shifted left by 4 and the low nibble added, so "4a" gives 4 << 4
            // + 10 = 74. Character.digit returns -1 for a non-hex character, which produces an
            // arbitrary byte rather than an exception.
            data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
                    + Character.digit(s.charAt(i + 1), 16));
        }
        // The key restarts as a copy of arr on every call. One character chosen from arr's sixth
        // character is then appended.
        StaticVar.encriptedkey = "" + arr;
        // arr shorter than six characters makes charAt(5) throw. The empty catch then leaves the
        // key equal to arr with nothing appended.
        try {
            // The sixth character is lower-cased first, so upper- and lower-case letters pick the
            // same case.
            switch (Character.toLowerCase(StaticVar.encriptedkey.charAt(5))) {
                case 'a':
                    StaticVar.encriptedkey = StaticVar.encriptedkey + "{";
                    break;
                case 'b':
                    StaticVar.encriptedkey = StaticVar.encriptedkey + "}";
                    break;
                case 'c':
                    StaticVar.encriptedkey = StaticVar.encriptedkey + "#";
                    break;
                case 'd':
                    StaticVar.encriptedkey = StaticVar.encriptedkey + "~";
                    break;
                case 'e':
                    StaticVar.encriptedkey = StaticVar.encriptedkey + "+";
                    break;
                case 'f':
                    StaticVar.encriptedkey = StaticVar.encriptedkey + "-";
                    break;
                case 'g':
                    StaticVar.encriptedkey = StaticVar.encriptedkey + "*";
                    break;
                case 'h':
                    StaticVar.encriptedkey = StaticVar.encriptedkey + "@";
                    break;
                case 'i':
                    StaticVar.encriptedkey = StaticVar.encriptedkey + "/";
                    break;
                case 'j':
                    StaticVar.encriptedkey = StaticVar.encriptedkey + "\\";
                    break;
                case 'k':
                    StaticVar.encriptedkey = StaticVar.encriptedkey + "?";
                    break;
                case 'l':
                    StaticVar.encriptedkey = StaticVar.encriptedkey + "$";
                    break;
                case 'm':
                    StaticVar.encriptedkey = StaticVar.encriptedkey + "!";
                    break;
                case 'n':
                    StaticVar.encriptedkey = StaticVar.encriptedkey + "^";
                    break;
                case 'o':
                    StaticVar.encriptedkey = StaticVar.encriptedkey + "(";
                    break;
                case 'p':
                    StaticVar.encriptedkey = StaticVar.encriptedkey + ")";
                    break;
                case 'q':
                    StaticVar.encriptedkey = StaticVar.encriptedkey + "<";
                    break;
                case 'r':
                    StaticVar.encriptedkey = StaticVar.encriptedkey + ">";
                    break;
                case 's':
                    StaticVar.encriptedkey = StaticVar.encriptedkey + "=";
                    break;
                case 't':
                    StaticVar.encriptedkey = StaticVar.encriptedkey + ";";
                    break;
                case 'u':
                    StaticVar.encriptedkey = StaticVar.encriptedkey + ",";
                    break;
                case 'v':
                    StaticVar.encriptedkey = StaticVar.encriptedkey + "_";
                    break;
                case 'w':
                    StaticVar.encriptedkey = StaticVar.encriptedkey + "[";
                    break;
                case 'x':
                    StaticVar.encriptedkey = StaticVar.encriptedkey + "]";
                    break;
                case 'y':
                    StaticVar.encriptedkey = StaticVar.encriptedkey + ":";
                    break;
                case 'z':
                    StaticVar.encriptedkey = StaticVar.encriptedkey + "\"";
                    break;
                case '0':
                    StaticVar.encriptedkey = StaticVar.encriptedkey + "z";
                    break;
                case '1':
                    StaticVar.encriptedkey = StaticVar.encriptedkey + "r";
                    break;
                case '2':
                    StaticVar.encriptedkey = StaticVar.encriptedkey + "k";
                    break;
                case '3':
                    StaticVar.encriptedkey = StaticVar.encriptedkey + "b";
                    break;
                case '4':
                    StaticVar.encriptedkey = StaticVar.encriptedkey + "e";
                    break;
                case '5':
                    StaticVar.encriptedkey = StaticVar.encriptedkey + "q";
                    break;
                case '6':
                    StaticVar.encriptedkey = StaticVar.encriptedkey + "h";
                    break;
                case '7':
                    StaticVar.encriptedkey = StaticVar.encriptedkey + "u";
                    break;
                case '8':
                    StaticVar.encriptedkey = StaticVar.encriptedkey + "y";
                    break;
                case '9':
                    StaticVar.encriptedkey = StaticVar.encriptedkey + "w";
                    break;
                case ' ':
                    StaticVar.encriptedkey = StaticVar.encriptedkey + " ";
                    break;
                case '.':
                    StaticVar.encriptedkey = StaticVar.encriptedkey + "3";
                    break;
                case '!':
                    StaticVar.encriptedkey = StaticVar.encriptedkey + "8";
                    break;
                // In Java, default runs only when no case label matches, whatever its position in
                // the switch. Each branch, including default, appends exactly one character.
                default:
                    StaticVar.encriptedkey = StaticVar.encriptedkey + "0";
                    break;
                case '?':
                    StaticVar.encriptedkey = StaticVar.encriptedkey + "2";
                    break;
                case '(':
                    StaticVar.encriptedkey = StaticVar.encriptedkey + "4";
                    break;
                case ')':
                    StaticVar.encriptedkey = StaticVar.encriptedkey + "7";
                    break;
                case '"':
                    StaticVar.encriptedkey = StaticVar.encriptedkey + "5";
                    break;
                case ',':
                    StaticVar.encriptedkey = StaticVar.encriptedkey + "1";
                    break;
                case '%':
                    StaticVar.encriptedkey = StaticVar.encriptedkey + "9";
                    break;
                case '-':
                    StaticVar.encriptedkey = StaticVar.encriptedkey + "6";
                    break;
            }
        } catch (Exception e) {
        }
        // The returned bytes depend only on s. The key side effect is the only use of arr.
        return data;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // 123 must match the request code passed to requestPermissions in updateTimerThread.
        if (requestCode == 123 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            // Only the first result is checked, because exactly one permission was requested. A
            // denial does nothing, and the screen keeps waiting.
            getroom();
        }
    }

    @Override
    protected void onActivityResult(
            int requestCode, int resultCode, Intent data) {
        // The result is relayed only for command-line runs. For normal launches it is ignored.
        if (requestCode == CONNECTION_REQUEST && commandLineRun) {
            Log.d(TAG, "Return: " + resultCode);
            setResult(resultCode);
            // The static flag is cleared so that a later normal launch does not also finish when
            // its call returns.
            commandLineRun = false;
            finish();
        }
    }


    @Override
    public void onBackPressed() {
        // Back does not leave directly. It asks for confirmation first.
        final AlertDialog.Builder builder = new AlertDialog.Builder(ConnectActivity.this);
        builder.setTitle("Close Application");
        // setCancelable(false) means the dialog closes only through its two buttons, not through
        // back or an outside tap.
        builder.setMessage("Do you want to Close this Application")
                .setCancelable(false)
                .setNegativeButton("ok", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The button labelled "ok" ends the app. The task is moved to the
                        // background, the process is killed, and System.exit is a fallback if the
                        // kill has not taken effect.
                        moveTaskToBack(true);
                        android.os.Process.killProcess(android.os.Process.myPid());
                        System.exit(1);
                    }
                })
                .setPositiveButton("cancel", new DialogInterface.OnClickListener() {
                    // The button labelled "cancel" only dismisses the dialog. The waiting screen
                    // and its timer are left unchanged.
                    @Override
                    public void onClick(DialogInterface dialog, int id) {

                    }
                });
        final AlertDialog alert = builder.create();
        // The dialog is shown on top of this activity, so it needs the activity to still be
        // running.
        alert.show();
    }
    private final View.OnClickListener stops = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // finish leads to onStop, which sets callme back to true.
            StaticVar.callme = false;
            // Removes the pending runnable so no permission prompt or fetch starts after the user
            // presses stop. A getroom request already in flight can still call connectToRoom.
            customHandler.removeCallbacks(updateTimerThread);
            finish();
        }
    };

}
