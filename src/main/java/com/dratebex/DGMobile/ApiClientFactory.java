/*
 * Creates the Retrofit client for GameApi. Bodies go through the scalars converter first and then
 * Gson. HTTP calls go through an OkHttpClient whose in-memory cookie jar keeps cookies between
 * requests made through the same service.
 */
package com.dratebex.DGMobile;

import app.dratebex.GameApi;

import okhttp3.JavaNetCookieJar;
import okhttp3.OkHttpClient;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.converter.scalars.ScalarsConverterFactory;

import java.net.CookieManager;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;

/**
 * Builds the GameApi service against the fixed server URL, or against the one that the
 * dratebex.server system property names.
 */
abstract class ApiClientFactory {

    static GameApi createApiService() throws KeyManagementException, KeyStoreException,
            NoSuchAlgorithmException, NoSuchProviderException {

        // Retrofit asks converter factories in the order they were added, so plain String and
        // primitive bodies are handled by the scalars converter and everything else falls through
        // to Gson. Each call builds a new OkHttpClient and CookieManager, so separately created
        // services never share cookies.
        return new Retrofit.Builder()
                .addConverterFactory(ScalarsConverterFactory.create())
                .addConverterFactory(GsonConverterFactory.create())
                .baseUrl(System.getProperty("dratebex.server", "https://www.game-server.example/"))
                .client(new OkHttpClient.Builder().cookieJar(new JavaNetCookieJar(new CookieManager())).build())
                .build()
                .create(GameApi.class);
    }
}
