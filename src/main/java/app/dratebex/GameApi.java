/*
 * Describes the HTTP calls to the game site as a Retrofit interface. Each method yields a Call
 * whose response body arrives as a String, and every request sends the same three fixed headers.
 * Paths bound to "any" are inserted with encoded = true, so callers pass them already escaped, and
 * they may contain slashes or a query.
 */
package app.dratebex;

import retrofit2.Call;

import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Headers;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.QueryMap;

import java.util.Map;

public interface GameApi {

    /**
     * Posts a form with commit and submit to the given path; with encoded = true both values are
     * sent as given, so the caller must percent-encode them first.
     */
    @FormUrlEncoded
    @Headers({"Connection: Keep-Alive", "User-Agent: com.dratebex.DGMobile/0.3.5.0", "Accept-Language: UTF-8"})
    @POST("{any}")
    Call<String> submitMove(@Path(encoded = true, value = "any") String path, @Field(encoded = true, value = "commit") String commit, @Field(encoded = true, value = "submit") String submit);

    /**
     * Posts login and password to bg/login; unlike the move calls, Retrofit percent-encodes these
     * two fields.
     */
    @FormUrlEncoded
    @Headers({"Connection: Keep-Alive", "User-Agent: com.dratebex.DGMobile/0.3.5.0", "Accept-Language: UTF-8"})
    @POST("bg/login")
    Call<String> login(@Field("login") String login, @Field("password") String password);

    /**
     * Sends no form body: the map's entries become query parameters of the URL and are taken as
     * already encoded.
     */
    @Headers({"Connection: Keep-Alive", "User-Agent: com.dratebex.DGMobile/0.3.5.0", "Accept-Language: UTF-8", "Content-Type: application/x-www-form-urlencoded"})
    @POST("{any}")
    Call<String> postForm(@Path(encoded = true, value = "any") String path, @QueryMap(encoded = true) Map<String, String> fields);

    /**
     * Fetches the fixed bg/nextgame page with a GET and no parameters.
     */
    @GET("bg/nextgame")
    @Headers({"Connection: Keep-Alive", "User-Agent: com.dratebex.DGMobile/0.3.5.0", "Accept-Language: UTF-8"})
    Call<String> fetchNextGame();

    @GET("{any}")
    @Headers({"Connection: Keep-Alive", "User-Agent: com.dratebex.DGMobile/0.3.5.0", "Accept-Language: UTF-8"})
    Call<String> fetchPage(@Path(encoded = true, value = "any") String path);

    /**
     * Works like submitMove but adds a third pre-encoded form field, chat.
     */
    @FormUrlEncoded
    @Headers({"Connection: Keep-Alive", "User-Agent: com.dratebex.DGMobile/0.3.5.0", "Accept-Language: UTF-8"})
    @POST("{any}")
    Call<String> submitMoveWithChat(@Path(encoded = true, value = "any") String path, @Field(encoded = true, value = "commit") String commit, @Field(encoded = true, value = "submit") String submit, @Field(encoded = true, value = "chat") String chat);
}
