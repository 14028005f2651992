package com.dratebex.DGMobile;

import app.dratebex.GameApi;

import K0.A_2;
import K0.D_2;

import d1.M_2;

import f1.k_2;

import java.net.CookieManager;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;

/**
 * Builds the GameApi service against the fixed server URL.
 */
abstract class ApiClientFactory {

    /**
     * Callers must handle the checked security exceptions. Every call creates a new CookieManager.
     */
    static GameApi createApiService() throws KeyManagementException, KeyStoreException,
            NoSuchAlgorithmException, NoSuchProviderException {

        return new M_2.b_2()
                .a(k_2.f())
                .a(e1.a_2.f())
                .c("https://www.game-server.example/")
                .f(new D_2.a_2().b(new A_2(new CookieManager())).a())
                .d()
                .b(GameApi.class);
    }
}
