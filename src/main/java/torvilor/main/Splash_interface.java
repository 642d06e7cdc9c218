/*
 * Describes a Retrofit GET to menu_splash_torvilor.php with fixed vc=7 and the device id,
 * expecting a list of Splash_model.
 */
package torvilor.main;

import android.support.annotation.NonNull;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

public interface Splash_interface {

    @GET("menu_splash_torvilor.php?vc=7")
    @NonNull
    Call<List<Splash_model>> getPost(@Query("deviceid") String deviceid);

}
