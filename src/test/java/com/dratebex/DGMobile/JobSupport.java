package com.dratebex.DGMobile;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;

import app.dratebex.MatchEntry;
import app.dratebex.ViewIds;

import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import stubserver.DrateBexStub;

/** The app against the stand-in server, started for each test on a free loopback port. */
@RunWith(RobolectricTestRunner.class)
public abstract class JobSupport {
    DrateBexStub server;

    @Before
    public void startServer() throws Exception {
        server = DrateBexStub.start("alice", "4711", "secret");
        System.setProperty("dratebex.server", server.url());
        NetworkService.service = null;
    }

    @After
    public void stopServer() {
        server.stop();
    }

    static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /** Runs the main looper while the app's own threads work, until done holds. */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            shadowOf(getMainLooper()).idle();
            Thread.sleep(10);
        }
        shadowOf(getMainLooper()).idle();
        assertTrue(done.getAsBoolean());
    }

    /** Whether the stand-in got a request for path that holds each of these fields. */
    boolean sent(String path, String... fields) {
        synchronized (server.received) {
            return server.received.stream().anyMatch(r -> r.startsWith("POST " + path + " ")
                    && Arrays.stream(fields).allMatch(f -> (r + " ").contains(" " + f + " ")));
        }
    }

    static ListView list(Activity activity) {
        return activity.findViewById(android.R.id.list);
    }

    /** The match list as alice, stored as Login stores her, after the welcome, with its matches shown. */
    static ActivityController<MatchList> loggedInList() throws InterruptedException {
        prefs().edit().putString("username", "alice").putString("password", "secret")
                .putBoolean("triggerWelcome", false).commit();
        ActivityController<MatchList> list = Robolectric.buildActivity(MatchList.class).setup();
        waitFor(() -> list(list.get()).getCount() > 0);
        return list;
    }

    /** Taps the match with this id in the list and starts the MatchPlayer that it asks for. */
    static ActivityController<MatchPlayer> open(MatchList matchList, int id) throws InterruptedException {
        ListView view = list(matchList);
        for (int i = 0; i < view.getCount(); i++) {
            if (((MatchEntry) view.getItemAtPosition(i)).matchId == id)
                shadowOf(view).performItemClick(i);
        }
        Intent intent = shadowOf(matchList).getNextStartedActivity();
        ActivityController<MatchPlayer> player = Robolectric.buildActivity(MatchPlayer.class, intent).setup();
        settled(player.get());
        return player;
    }

    /** Waits until the player has its page, or has finished. */
    static void settled(MatchPlayer player) throws InterruptedException {
        waitFor(() -> player.isFinishing()
                || player.findViewById(ViewIds.loadingIndicator).getVisibility() != View.VISIBLE);
    }
}
