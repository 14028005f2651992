/*
 * Robolectric tests that drive a logged-in MatchList activity against the inherited server field,
 * checking which request lines reach it and which toasts and dialogs appear. Each test starts from
 * loggedInList, acts through menu items, touch events or dialog buttons, then waits on the
 * server's received log or on the latest toast or dialog. The message tests rely on the order in
 * which successive reads bring messages: help text, quick message, invitation, then telegram. The
 * settings tests build SettingsActivity themselves, either from the intent the menu started or on
 * an xlarge screen.
 */
package com.dratebex.DGMobile;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.widget.ImageButton;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.Menu;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.widget.Toolbar;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.dratebex.LayoutIds;
import app.dratebex.ViewIds;

import java.lang.reflect.Field;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class MatchListTest extends JobSupport {

    /**
     * Counts log entries equal to the whole request line, so a test compares counts before and
     * after an action instead of relying on the log's absolute size.
     */
    private int requests(String line) {
        return (int) server.received.stream().filter(line::equals).count();
    }

    @Test
    public void refreshFromTheMenuAndBySwipe() throws Exception {
        MatchList matchList = loggedInList().get();
        // Logging in may already have fetched the top page, so the baseline is taken here and each
        // refresh must add exactly one to it.
        int tops = requests("GET /bg/top");
        shadowOf(matchList).clickMenuItem(ViewIds.actionRefresh);
        waitFor(() -> requests("GET /bg/top") == tops + 1);

        View swipe = matchList.findViewById(ViewIds.swipeRefresh);
        long t = SystemClock.uptimeMillis();
        // The drag starts at y=20 and moves down in 40-pixel steps to y=400, each event 40 ms
        // later, which must be far enough for the release to leave the layout refreshing.
        swipe.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 20, 0));
        for (int y = 40; y <= 400; y += 40)
            swipe.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, 100, y, 0));
        swipe.dispatchTouchEvent(MotionEvent.obtain(t, t + 450, MotionEvent.ACTION_UP, 100, 400, 0));
        assertTrue(((SwipeRefreshLayout) swipe).isRefreshing());
        // The layout tells its listener when its spinner animation ends, which Robolectric does not
        // run: call the listener that the app registered, as the layout would.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        // The swipe refresh brings the count to two above the baseline, one for the menu refresh
        // and one for the swipe.
        waitFor(() -> requests("GET /bg/top") == tops + 2);
    }

    @Test
    public void aNewerVersionNoMatchesAndAnUnreachableServerGiveTheirToasts() throws Exception {
        MatchList matchList = loggedInList().get();
        // The three cases run in order on one activity: a raised supported version, then an empty
        // match set, then a stopped server; each must leave its own toast, and the first two an
        // empty list as well.
        server.supportedVersion = 3501;
        shadowOf(matchList).clickMenuItem(ViewIds.actionRefresh);
        waitFor(() -> "Your DGMobile app is incompatible.\nPlease download the latest version."
                .equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0, list(matchList).getCount());

        server.clearMatches();
        shadowOf(matchList).clickMenuItem(ViewIds.actionRefresh);
        waitFor(() -> "There are no matches where you can move.".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0, list(matchList).getCount());

        // Stopping the server makes the fetch itself fail, which gives a different toast from the
        // two cases where a page came back.
        server.stop();
        shadowOf(matchList).clickMenuItem(ViewIds.actionRefresh);
        waitFor(() -> "Unable to retrieve match data. Please try again.".equals(ShadowToast.getTextOfLatestToast()));
    }

    /** Reads the next message through the envelope and answers its dialog with the given button. */
    private AlertDialog message(MatchList matchList) throws InterruptedException {
        // The dialog shown before the click is kept so the wait ends only when a different dialog
        // object becomes the latest; comparison is by identity.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(matchList).clickMenuItem(ViewIds.actionMessages);
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != before);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * Idling the main looper after the click runs whatever the click posted, such as a follow-up
     * dialog, before the caller goes on.
     */
    static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        shadowOf(getMainLooper()).idle();
    }

    private static String text(AlertDialog dialog) {
        return shadowOf(dialog).getMessage().toString();
    }

    @Test
    public void messagesQuickMessageReplyInvitationAcceptAndTelegram() throws Exception {
        MatchList matchList = loggedInList().get();
        // A separate MenuBuilder lets the test build the options menu itself and read an item's
        // visibility, which clicking a menu item does not reveal.
        Menu menu = new MenuBuilder(matchList);
        matchList.onCreateOptionsMenu(menu);
        assertTrue(menu.findItem(ViewIds.actionMessages).isVisible());
        AlertDialog help = message(matchList);
        assertTrue(text(help).startsWith("alice,\n\nThis is where you can read"));
        click(help, AlertDialog.BUTTON_POSITIVE);

        AlertDialog quick = message(matchList);
        assertTrue(text(quick).startsWith("bob says:\nHi alice, good game yesterday!"));
        click(quick, AlertDialog.BUTTON_POSITIVE);
        // Accepting the quick message opens the reply dialog, now the latest one, whose view is
        // the EditText for the answer.
        AlertDialog reply = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(reply).getView()).setText("Yes!");
        click(reply, AlertDialog.BUTTON_POSITIVE);
        // The reply post quotes the original after a '>' and ends with the typed text; matching by
        // prefix, contained fields and suffix leaves the order of the middle fields free.
        waitFor(() -> server.received.stream().anyMatch(r -> r.startsWith("POST /bg/sendmsg/4712 ")
                && r.contains("submit=Sent Reply") && r.contains("text=>Hi alice, good game yesterday!")
                && r.endsWith("Yes!")));

        AlertDialog invitation = message(matchList);
        assertTrue(text(invitation).startsWith("carol invites you to play \nMatch length: 5 points"));
        assertTrue(text(invitation).contains("with comment: Looking forward to it!"));
        click(invitation, AlertDialog.BUTTON_POSITIVE);
        // Accepting the invitation must post the accept action and its submit label for invitation
        // 201.
        waitFor(() -> sent("/bg/invite/201", "action=accept", "submit=Accept Invitation"));

        AlertDialog telegram = message(matchList);
        assertTrue(text(telegram).startsWith("DrateBex Telegram: The server will be down"));
    }

    @Test
    public void invitationDecline() throws Exception {
        MatchList matchList = loggedInList().get();
        // With firstPM false, two reads reach the invitation, so the second negative click is the
        // one that must post the decline for invitation 201.
        prefs().edit().putBoolean("firstPM", false).commit();
        click(message(matchList), AlertDialog.BUTTON_NEGATIVE);
        click(message(matchList), AlertDialog.BUTTON_NEGATIVE);
        waitFor(() -> sent("/bg/invite/201", "action=decline", "submit=Decline Invitation"));
    }

    @Test
    public void settingsFromTheMenuUpReturnsAndTheBoardPreferencesTakeEffect() throws Exception {
        MatchList matchList = loggedInList().get();
        shadowOf(matchList).clickMenuItem(ViewIds.actionSettings);
        // The settings menu item only starts an activity; the test builds SettingsActivity from
        // that intent so the preferences it changes are the ones the app reads.
        Intent intent = shadowOf(matchList).getNextStartedActivity();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        ((ListPreference) settings.findPreference("board_style")).setValue("1");
        ((CheckBoxPreference) settings.findPreference("show_banner")).setChecked(false);
        // The toolbar is found by climbing three parents from the preference list and taking the
        // first child; its ImageButton is the up control, and clicking it must finish the
        // activity.
        Toolbar bar = (Toolbar) ((ViewGroup) settings.findViewById(android.R.id.list).getParent().getParent()
                .getParent()).getChildAt(0);
        for (int i = 0; i < bar.getChildCount(); i++)
            if (bar.getChildAt(i) instanceof ImageButton)
                bar.getChildAt(i).performClick();
        assertTrue(settings.isFinishing());

        // The values set above take effect when a match opens: show_banner false leaves the banner
        // invisible, and board_style "1" makes boardStyle equal layoutItem.
        MatchPlayer player = open(matchList, 101).get();
        assertEquals(View.INVISIBLE, player.findViewById(ViewIds.bannerText).getVisibility());
        // boardStyle is a static field, which is why it is read with get(null).
        Field style = MatchPlayer.class.getDeclaredField("boardStyle");
        style.setAccessible(true);
        assertEquals(LayoutIds.layoutItem, style.get(null));
    }

    @Test
    @Config(qualifiers = "xlarge")
    public void xlargeSettingsShowTheHeadersAndTheirFragments() {
        // Under the xlarge qualifier the adapter holds two headers; the first carries whichheader
        // "general" in its fragment arguments.
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertEquals(2, settings.getListAdapter().getCount());
        PreferenceActivity.Header general = (PreferenceActivity.Header) settings.getListAdapter().getItem(0);
        assertEquals("general", general.fragmentArguments.getString("whichheader"));
        settings.switchToHeader(general);
        // Switching headers goes through the fragment manager, so the looper is idled before the
        // fragment list is read.
        shadowOf(getMainLooper()).idle();
        PreferenceFragment shown = (PreferenceFragment) settings.getFragmentManager().getFragments().get(0);
        assertTrue(shown.findPreference("board_style") instanceof ListPreference);
    }
}
