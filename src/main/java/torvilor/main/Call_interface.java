/*
 * Describes a Retrofit GET to call_start.php, sending fixed go and vc values plus five
 * caller-supplied query strings and expecting a list of Call_model.
 */
package torvilor.main;

import android.support.annotation.NonNull;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

public interface Call_interface {

    @GET("call_start.php?go=retro&vc=7")
    @NonNull
    Call<List<Call_model>> getPost(@Query("iid") String iid, @Query("lan") String lan, @Query("myid") String myid, @Query("phoneno") String phoneno, @Query("hash") String hash);

}
