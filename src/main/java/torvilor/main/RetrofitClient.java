/*
 * Builds a new Retrofit on every call, so a change to StaticVar.domain applies to the next
 * request. The slash makes relative paths resolve under the domain's last segment: with a domain
 * ending in /videotalk, menu_splash_torvilor.php becomes /videotalk/menu_splash_torvilor.php.
 */
package torvilor.main;

import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

import torvilor.call.StaticVar;

/**
 * Retrofit for the app server at StaticVar.domain, read at each call. Callbacks run on the main
 * looper, where the screens touch their views.
 */
public class RetrofitClient {

    @NonNull
    public static Retrofit getInstance() {
        return new Retrofit.Builder()
                .baseUrl(StaticVar.domain + "/")
                .addConverterFactory(GsonConverterFactory.create())
                .callbackExecutor(r -> new Handler(Looper.getMainLooper()).post(r))
                .build();
    }
}
