/*
 * Launch screen that loads server configuration before the rest of the app. onCreate starts
 * Crashlytics, goes fullscreen, stores the device's ANDROID_ID in StaticVar.deviceid and then
 * calls splash(). That method sends the id through Splash_interface and, for each row returned,
 * copies the ad unit ids, updates and appurl into StaticVar. An updates value below 7 opens
 * MainActivity and finishes this screen; otherwise a blocking dialog points to appurl. The retry
 * button stays hidden while a request runs, appears on a network or JSON failure, and reruns
 * splash() when tapped.
 */
package torvilor.main;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;

import com.crashlytics.android.Crashlytics;
import com.google.gson.Gson;

import io.fabric.sdk.android.Fabric;

import java.util.List;

import torvilor.app.com.R;
import torvilor.call.StaticVar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class Splash extends Activity implements View.OnClickListener {
    /**
     * Retry button, made visible only when a request fails.
     */
    Button rButton;
    /**
     * When true, fixed ad unit ids replace the server's. It is false here and nothing in this
     * class changes it.
     */
    boolean dev = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Fabric.with(this, new Crashlytics());
        // requestWindowFeature has to come before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_splash);
        rButton = findViewById(R.id.retry);
        rButton.setOnClickListener(this);
        rButton.setVisibility(View.INVISIBLE);
        // A failure to read the id is only logged. deviceid keeps whatever it held, and the
        // request below is still sent.
        try{
            StaticVar.deviceid=getAndroidId();
        }catch (Exception ex){
            ex.printStackTrace();
        }
        splash();
    }

    @Override
    public void onClick(@NonNull View v) {
        // Hiding the button before resending means it cannot be tapped again until this request
        // fails, so requests do not pile up.
        if(v.getId() == R.id.retry){
            rButton.setVisibility(View.INVISIBLE);
            splash();
        }
    }

    /**
     * enqueue sends the request in the background, and Retrofit on Android delivers onResponse and
     * onFailure on the main thread, so they can touch views and start activities directly.
     */
    public void splash(){
        //<editor-fold desc="RestClient">
        Splash_interface api = RetrofitClient.getInstance().create(Splash_interface.class);

        // Only the device id is sent; vc=7 is fixed in the interface's path.
        Call<List<Splash_model>> call = api.getPost(StaticVar.deviceid);

        call.enqueue(new Callback<List<Splash_model>>() {
            @Override
            public void onResponse(Call<List<Splash_model>> call, Response<List<Splash_model>> response) {
                Gson json = new Gson();
                // The typed body is turned back into JSON text so org.json can read fields by key.
                // For a non-2xx reply body() is null and toJson gives "null". new
                // JSONArray("null") then throws, which lands in the catch and shows retry.
                String postlist = json.toJson(response.body());
                try {
                    JSONArray array = new JSONArray(postlist);
                    // Each element overwrites the same StaticVar fields and makes its own
                    // navigation decision, so with several rows the last one's values remain. An
                    // empty array runs no iteration, leaving the screen as is with retry hidden.
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject ObjValue = array.getJSONObject(i);
                        if(dev)  {
                            StaticVar.admob_app_id = "";
                            StaticVar.banner_home_footer = "ca-app-pub-3940256099942544/6300978111";
                            StaticVar.interstitial_full_screen = "ca-app-pub-3940256099942544/1033173712";
                        }else{
                            StaticVar.admob_app_id = "";
                            // Gson omits null fields by default, so a null banner_home_footer or
                            // interstitial_full_screen in the model makes the key absent.
                            // getString then throws and retry appears.
                            StaticVar.banner_home_footer = ObjValue.getString("banner_home_footer");
                            StaticVar.interstitial_full_screen = ObjValue.getString("interstitial_full_screen");
                        }
                        // This reads updates, not update. Being an int, it is always serialized,
                        // with 0 when the server sent none.
                        StaticVar.update=ObjValue.getInt("updates");
                        StaticVar.appurl=ObjValue.getString("appurl");
                        // For example, updates 6 opens MainActivity, while 7 or more shows the
                        // update dialog.
                        if(StaticVar.update < 7){
                            Intent intent = new Intent(Splash.this, MainActivity.class);
                            startActivity(intent);
                            // Finishing removes Splash from the back stack once MainActivity is
                            // started.
                            Splash.this.finish();

                        }else if(!Splash.this.isFinishing()){
                            // Guarded by isFinishing(), because showing a dialog from a finishing
                            // activity can throw a window token error.
                            AlertDialog.Builder alertDialog = new AlertDialog.Builder(Splash.this);
                            alertDialog.setTitle("Update required !");
                            // Not cancelable, and both buttons open StaticVar.appurl. Only the
                            // labels differ.
                            alertDialog
                                    .setMessage("Please update your app to continue")
                                    .setCancelable(false)
                                    .setPositiveButton("cancel",
                                            new DialogInterface.OnClickListener() {
                                                public void onClick(@NonNull DialogInterface dialog, int id) {
                                                    // startActivity throws if no app can open the url.
                                                    // Such a failure is only logged.
                                                    try {
                                                        Intent rate = new Intent(Intent.ACTION_VIEW);
                                                        rate.setData(Uri
                                                                .parse(StaticVar.appurl));
                                                        startActivity(rate);
                                                    } catch (Exception ex) {
                                                        ex.printStackTrace();
                                                    }
                                                }
                                            })

                                    .setNegativeButton("ok",
                                            new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int id) {
                                                    try {
                                                        Intent rate = new Intent(Intent.ACTION_VIEW);
                                                        rate.setData(Uri
                                                                .parse(StaticVar.appurl));
                                                        startActivity(rate);
                                                    } catch (Exception ex) {
                                                        ex.printStackTrace();
                                                    }
                                                }
                                            });
                            alertDialog.create().show();
                        }
                    }
                } catch (JSONException e) {
                    // A missing key or a non-array body ends here, and retry becomes visible.
                    rButton.setVisibility(View.VISIBLE);
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call<List<Splash_model>> call, Throwable t) {
                // Network or conversion failure. Only the retry button is shown, and t is not
                // used.
                rButton.setVisibility(View.VISIBLE);


            }
        });
        //</editor-fold>
    }

    @Nullable
    public String getAndroidId() {
        // Annotated nullable because Settings.Secure.getString may return null; splash() sends
        // whatever value results.
        return Settings.Secure.getString(this.getContentResolver(), Settings.Secure.ANDROID_ID);
    }


}
