package com.dratebex.DGMobile;

import app.dratebex.GameApi;
import app.dratebex.RequestParams;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Response;

/**
 * The app's session with the server. Every session shares one GameApi service, and so one cookie
 * jar: pages read after a login are read as the logged-in user until a session is closed.
 */
public class NetworkService {
    static GameApi service;
    private boolean connected = false;

    public NetworkService() {
        if (service == null) {
            try {
                service = ApiClientFactory.createApiService();
            } catch (GeneralSecurityException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Posts the login form. The request runs on a thread of its own, since callers may be on the
     * main thread.
     */
    public void login(Map<String, String> params) throws IOException {
        Call<String> call = service.login(params.get("login"), params.get("password"));
        IOException[] failure = new IOException[1];
        Thread request = new Thread(() -> {
            try {
                read(call);
            } catch (IOException e) {
                failure[0] = e;
            }
        });
        request.start();
        try {
            request.join();
        } catch (InterruptedException e) {
            throw new InterruptedIOException();
        }
        if (failure[0] != null)
            throw failure[0];
        connected = true;
    }

    public boolean isConnected() {
        return connected;
    }

    /**
     * Ends the session: the next session gets a new service with an empty cookie jar.
     */
    public void close() {
        connected = false;
        service = null;
    }

    /**
     * The lines of the page at the request's path.
     */
    public ArrayList get(RequestParams request) throws IOException {
        return read(service.fetchPage(request.name));
    }

    /**
     * Sends a MatchReader request: the next-game form (params hold commit) as a move submission,
     * with the chat when there is one; a request without fields as a page fetch; any other as a
     * form post of its headers.
     */
    public ArrayList fetch(RequestParams request) throws IOException {
        Map<String, String> fields = request.headers;
        Call<String> call;
        if (request.params.containsKey("commit")) {
            if (fields.containsKey("chat"))
                call = service.submitMoveWithChat(request.name, fields.get("commit"), fields.get("submit"),
                        fields.get("chat"));
            else
                call = service.submitMove(request.name, fields.get("commit"), fields.get("submit"));
        } else if (fields.isEmpty()) {
            call = service.fetchPage(request.name);
        } else {
            call = service.postForm(request.name, fields);
        }
        return read(call);
    }

    private static ArrayList read(Call<String> call) throws IOException {
        Response<String> response = call.execute();
        if (!response.isSuccessful() || response.body() == null)
            throw new IOException("HTTP " + response.code() + " for " + call.request().url());
        return new ArrayList<>(Arrays.asList(response.body().split("\n")));
    }
}
