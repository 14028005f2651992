/*
 * Tests NetworkService against a GameApi built as a dynamic proxy, so no network is used. api()
 * loads a queue of response bodies and records each interface call as its method name plus
 * arguments in the shared calls list. Each test puts the proxy into the static
 * NetworkService.service before constructing a NetworkService, then checks the returned lines and
 * the recorded call order. dropService resets that static field and MatchPlayer.currentMatch after
 * every test, so one test's proxy does not reach the next.
 */
package com.dratebex.DGMobile;

import static org.junit.Assert.*;

import app.dratebex.GameApi;
import app.dratebex.RequestParams;
import java.io.IOException;
import java.lang.reflect.Proxy;
import java.util.*;
import okhttp3.Request;
import okhttp3.ResponseBody;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import retrofit2.Call;
import retrofit2.Response;

@RunWith(RobolectricTestRunner.class)
public class NetworkServiceTest {
    /**
     * A synchronized list, so appends from whichever thread invokes the proxy stay consistent.
     */
    static final List<String> calls = Collections.synchronizedList(new ArrayList<>());
    /**
     * Guarded by locking on the deque itself inside the handler.
     */
    static final Deque<String> bodies = new ArrayDeque<>();

    @After
    public void dropService() {
        NetworkService.service = null;
        MatchPlayer.currentMatch = null;
    }

    /** A GameApi that records each call ("name [args]") and answers the next body (the last one repeats); an empty body is HTTP 500. */
    static GameApi api(String... pages) {
        calls.clear();
        bodies.clear();
        bodies.addAll(Arrays.asList(pages));
        return (GameApi) Proxy.newProxyInstance(GameApi.class.getClassLoader(), new Class<?>[] {GameApi.class}, (p, m, a) -> {
            // Any Map argument is copied into a TreeMap so its keys print in sorted order, which
            // keeps the expected strings in the assertions stable.
            Object[] x = a.clone();
            for (int i = 0; i < x.length; i++)
                if (x[i] instanceof Map) x[i] = new TreeMap<>((Map<?, ?>) x[i]);
            calls.add(m.getName() + " " + Arrays.asList(x));
            String body;
            // With two or more bodies left it takes the head; with one it only peeks. For example,
            // api("ok", "") answers "ok" to the first call and "" (HTTP 500) to every later one.
            synchronized (bodies) { body = bodies.size() > 1 ? bodies.poll() : bodies.peek(); }
            Response<String> r = body.isEmpty() ? Response.error(500, ResponseBody.create(null, "")) : Response.success(body);
            return Proxy.newProxyInstance(Call.class.getClassLoader(), new Class<?>[] {Call.class},
                    (q, n, b) -> n.getName().equals("execute") ? r : new Request.Builder().url("http://x/").build());
        });
    }

    @Test
    public void eachRequestKindGoesThroughItsCall() throws IOException {
        // The single body "a\nb" repeats for every call, and fetch and get are both expected to
        // split it into the lines a and b.
        NetworkService.service = api("a\nb");
        NetworkService s = new NetworkService();
        RequestParams r = new RequestParams("p1");
        assertEquals(List.of("a", "b"), s.fetch(r));
        // Adding commit is expected to switch a plain fetch from fetchPage to postForm, which
        // carries the headers.
        r.headers.put("commit", "1");
        s.fetch(r);
        // With the second argument true plus commit and submit, the request is expected to go to
        // submitMove; adding chat then selects submitMoveWithChat.
        r = new RequestParams("p2", true);
        r.headers.put("commit", "1");
        r.headers.put("submit", "To+Top");
        s.fetch(r);
        r.headers.put("chat", "hi");
        s.fetch(r);
        assertEquals(List.of("a", "b"), s.get(new RequestParams("p3")));
        assertEquals(List.of("fetchPage [p1]", "postForm [p1, {commit=1}]", "submitMove [p2, 1, To+Top]",
                "submitMoveWithChat [p2, 1, To+Top, hi]", "fetchPage [p3]"), calls);
    }

    @Test
    public void loginConnectsAndFailuresThrow() throws IOException {
        // The login call gets "ok", and every call after it gets the empty body, which is HTTP
        // 500.
        NetworkService.service = api("ok", "");
        NetworkService s = new NetworkService();
        s.login(Map.of("login", "alice", "password", "pw"));
        assertTrue(s.isConnected());
        assertEquals(List.of("login [alice, pw]"), calls);
        // t shares the same proxy, so its login receives the 500 and must throw and leave t
        // disconnected; a fetch on t must throw as well.
        NetworkService t = new NetworkService();
        assertThrows(IOException.class, () -> t.login(Map.of("login", "alice", "password", "no")));
        assertFalse(t.isConnected());
        assertThrows(IOException.class, () -> t.fetch(new RequestParams("p")));
        GameApi old = NetworkService.service;
        // close is expected to clear the static service, and the next constructor to install a new
        // one rather than the old proxy.
        s.close();
        assertFalse(s.isConnected());
        assertNull(NetworkService.service);
        new NetworkService();
        assertNotNull(NetworkService.service);
        assertNotSame(old, NetworkService.service);
    }
}
