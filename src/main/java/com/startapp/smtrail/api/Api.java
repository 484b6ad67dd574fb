/*
 * Declares the server's endpoints as Retrofit calls, with request bodies and answers turned to and
 * from JSON by Gson. The shared service is built when the interface is first initialised. Logins
 * answer an ApiToken, and the other calls take that token in the Authorization header. Callers
 * either enqueue a call, with callbacks on the main thread, or execute it on their own thread.
 */
package com.startapp.smtrail.api;

import android.os.Handler;
import android.os.Looper;

import com.startapp.smtrail.R;
import com.startapp.smtrail.SMTApp;
import com.startapp.smtrail.api.credentials.LoginCredentials;
import com.startapp.smtrail.api.credentials.LoginGoogleCredentials;
import com.startapp.smtrail.api.credentials.RegisterCredentials;
import com.startapp.smtrail.api.credentials.ResetPasswordCredentials;
import com.startapp.smtrail.model.MTrack;
import com.startapp.smtrail.model.Poi;
import com.startapp.smtrail.model.Sponsor;
import com.startapp.smtrail.model.UserAccount;
import com.startapp.smtrail.model.UserProfile;

import java.util.List;

import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.Path;

/**
 * The app's server. Its address is the string api_url; authorization is always "Bearer " + token.
 */
public interface Api {

    /**
     * This reads SMTApp.getContext(), so nothing may touch Api.service before SMTApp.onCreate has
     * stored the context. Retrofit also rejects a base URL that does not end in a slash.
     */
    Api service = new Retrofit.Builder()
            .baseUrl(SMTApp.getContext().getString(R.string.api_url))
            .addConverterFactory(GsonConverterFactory.create())
            // enqueue's callbacks run on the main thread, as Retrofit does by itself on Android.
            .callbackExecutor(new Handler(Looper.getMainLooper())::post)
            .build()
            .create(Api.class);

    @POST("oauth/token")
    Call<ApiToken> login(@Body LoginCredentials credentials);

    @POST("oauth/google")
    Call<ApiToken> loginGoogle(@Body LoginGoogleCredentials credentials);

    @POST("register")
    Call<ResponseBody> register(@Body RegisterCredentials credentials);

    @POST("password/reset")
    Call<DefaultResponse> resetPassword(@Body ResetPasswordCredentials credentials);

    @GET("user")
    Call<UserAccount> myAccount(@Header("Authorization") String authorization);

    @POST("user/profile")
    Call<ResponseBody> setProfile(@Header("Authorization") String authorization, @Body UserProfile profile);

    @GET("tracking/invite")
    Call<String> sharePos(@Header("Authorization") String authorization);

    @GET("sponsors/{idLang}")
    Call<List<Sponsor>> listSponsors(@Path("idLang") int idLang, @Header("Authorization") String authorization);

    /**
     * Both the zone and the language id go into the path, for example zone 3 and language 1 give
     * tracks/3/1.
     */
    @GET("tracks/{zone}/{idLang}")
    Call<List<MTrack>> listTracks(@Path("zone") int zone, @Path("idLang") int idLang, @Header("Authorization") String authorization);

    /**
     * The position is sent as the JSON body, as {"smart_lat": ..., "smart_lon": ...}, and the
     * answer is a list of points.
     */
    @POST("pois/nearby")
    Call<List<Poi>> listPois(@Header("Authorization") String authorization, @Body LocTemp loc);
}
