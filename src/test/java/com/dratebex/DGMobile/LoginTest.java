/*
 * Drives login through MatchList and Login against the server that JobSupport starts for each test
 * with alice's credentials. MatchList with nothing stored asks Login for a result; Login refuses
 * an empty field, stores typed credentials and finishes, and the list then greets once and shows
 * the matches. A stored wrong password makes MatchList start Login again with its alert, and
 * logout clears the credentials and leads, through Login's back key, to an exit.
 */
package com.dratebex.DGMobile;

import static android.app.Activity.RESULT_OK;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.EditText;

import app.dratebex.ViewIds;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class LoginTest extends JobSupport {

    /** The list started with no stored credentials, the Login it opens, and the typed fields. */
    private ActivityController<MatchList> list;
    private Intent loginIntent;

    private Login openLogin() {
        list = Robolectric.buildActivity(MatchList.class).setup();
        // Login must be started for a result, since the success test hands that result back to the
        // list.
        loginIntent = shadowOf(list.get()).getNextStartedActivityForResult().intent;
        assertEquals(Login.class.getName(), loginIntent.getComponent().getClassName());
        return Robolectric.buildActivity(Login.class, loginIntent).setup().get();
    }

    private static void type(Login login, String user, String password) {
        ((EditText) login.findViewById(ViewIds.username)).setText(user);
        ((EditText) login.findViewById(ViewIds.password)).setText(password);
    }

    @Test
    public void matchListWithoutCredentialsOpensLogin() {
        openLogin();
    }

    @Test
    public void emptyFieldIsRefusedAndNothingStored() {
        Login login = openLogin();
        type(login, "alice", "");
        login.findViewById(ViewIds.login).performClick();
        assertEquals("Please enter username and password.", ShadowToast.getTextOfLatestToast());
        assertFalse(login.isFinishing());
        // A refused attempt leaves the preferences untouched.
        assertNull(prefs().getString("username", null));
    }

    @Test
    public void loginButtonShowsWelcomeOnceThenTheMatches() throws Exception {
        Login login = openLogin();
        type(login, "alice", "secret");
        login.findViewById(ViewIds.login).performClick();
        assertTrue(login.isFinishing());
        // Pausing, delivering the result and resuming replays a return from Login, so the list
        // handles it as it would on a device.
        list.pause();
        shadowOf(list.get()).receiveResult(loginIntent, RESULT_OK, null);
        list.resume();
        AlertDialog welcome = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(welcome).getMessage().toString().startsWith("Welcome, alice!"));
        // Matches load on the app's own thread, so the looper runs until all six entries are
        // shown.
        waitFor(() -> list(list.get()).getCount() == 6);
        // The login form reached the server with the typed credentials.
        assertTrue(server.received.contains("POST /bg/login login=alice password=secret"));

        welcome.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Forgetting earlier dialogs shows that a second MatchList opens without the welcome.
        ShadowAlertDialog.reset();
        Robolectric.buildActivity(MatchList.class).setup();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void enterInPasswordFieldLogsIn() {
        Login login = openLogin();
        type(login, "alice", "secret");
        // The Enter key in the password field submits like the button and stores the password.
        login.findViewById(ViewIds.password).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        assertTrue(login.isFinishing());
        assertEquals("secret", prefs().getString("password", null));
    }

    @Test
    public void wrongPasswordOpensLoginAgainWithItsAlert() throws Exception {
        prefs().edit().putString("username", "alice").putString("password", "wrong").commit();
        MatchList matchList = Robolectric.buildActivity(MatchList.class).setup().get();
        // The failed login runs off the main thread, so this waits until the list starts Login
        // again.
        waitFor(() -> shadowOf(matchList).peekNextStartedActivity() != null);
        Intent again = shadowOf(matchList).getNextStartedActivity();
        assertTrue(again.getBooleanExtra("loginFailed", false));
        // Login opened with loginFailed shows the alert checked below.
        Robolectric.buildActivity(Login.class, again).setup();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("Unable to log in. Please try again.",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void logoutClearsCredentialsAndBackOnLoginClosesTheApp() throws Exception {
        MatchList matchList = loggedInList().get();
        shadowOf(matchList).clickMenuItem(ViewIds.actionLogout);
        assertNull(prefs().getString("username", null));
        // Logout also empties the shown list at once.
        assertEquals(0, list(matchList).getCount());
        Intent loginIntent = shadowOf(matchList).getNextStartedActivity();
        Login login = Robolectric.buildActivity(Login.class, loginIntent).setup().get();
        login.onBackPressed();
        Intent exit = shadowOf(login).getNextStartedActivity();
        assertTrue(exit.getBooleanExtra("EXIT", false));
        // Created with the EXIT extra, MatchList finishes during create, which ends the app.
        assertTrue(Robolectric.buildActivity(MatchList.class, exit).create().get().isFinishing());
    }
}
