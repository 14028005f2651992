/*
 * Tests MatchPlayer's backgammon board view and its send path. view builds a BGBoardView over a
 * one-page match made with MatchReaderTest's helpers and records the listener's callbacks in
 * events, so pip counts ("upper/lower") and the moved and refresh signals can be checked; private
 * members are reached through call and get. player starts a full MatchPlayer over
 * NetworkServiceTest.api, whose calls list records each request, and settle waits for the
 * activity's worker.
 */
package com.dratebex.DGMobile;

import static com.dratebex.DGMobile.MatchReaderTest.*;
import static com.dratebex.DGMobile.NetworkServiceTest.calls;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.Button;
import app.dratebex.MatchEntry;
import app.dratebex.RequestParams;
import app.dratebex.ViewIds;
import java.util.*;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class BoardViewTest {
    /**
     * The standard opening as point/count pairs, fifteen checkers a side; negative counts are the
     * opponent's.
     */
    static final int[] START = {24, 2, 13, 5, 8, 3, 6, 5, 1, -2, 12, -5, 17, -3, 19, -5};
    final List<String> events = new ArrayList<>();

    @After
    public void dropService() {
        // Both are static, so clearing them keeps one test's service and match out of the next.
        NetworkService.service = null;
        MatchPlayer.currentMatch = null;
    }

    /** A board view over a checker-move page with these dice and position (pairs as in MatchReaderTest.pos). */
    MatchPlayer.BGBoardView view(int d1, int d2, int... pc) {
        events.clear();
        MatchPlayer.currentMatch = null;
        MatchPlayer.BGBoardView v = new MatchPlayer.BGBoardView(RuntimeEnvironment.getApplication());
        v.setBoardListener(new GameViewCallback() {
            public void onRefresh() { events.add("refresh"); }
            public void onPositionChanged(int upper, int lower) { events.add(upper + "/" + lower); }
            public void setUndoShown(boolean on) { events.add("moved"); }
            public void setSelected(boolean s) {}
            public void setVisible(boolean s) {}
            public void pressActionButton(boolean yes) {}
        });
        // resetBoard loads the position from currentMatch, so that must be set first; the listener
        // is already attached, so the pip report from the reset lands in events.
        MatchPlayer.currentMatch = read(page(board(false, pos(pc), die(d1), die(d2)), MOVE));
        v.resetBoard();
        return v;
    }

    @Test
    public void legalDestinationsHitAndPips() throws Exception {
        MatchPlayer.BGBoardView v = view(3, 4, 13, 2, 8, 1, 6, 2, 10, -2, 9, -2, 5, -1, 1, -2, 0, 3, 27, 2);
        // Pips: own 13*2 + 8 + 6*2 = 46; opponent (25-10)*2 + (25-9)*2 + (25-5) + (25-1)*2 = 130;
        // points 0 and 27 add none.
        assertEquals(List.of("46/130"), events);
        assertEquals(false, call(v, "isLegalMove", "13", 3));
        assertEquals(false, call(v, "isLegalMove", "6", 5));
        assertEquals(true, call(v, "isLegalMove", "13", 5));
        assertEquals(true, call(v, "isLegalMove", "8", 3));
        // 13 is absent: by 3 it lands on 10 and by 4 on 9, both held by two opposing checkers; 13
        // by 5 is legal, but no 5 was rolled.
        assertEquals(List.of("8", "6"), get(v, "movablePoints"));
        // 8 by 3 hits the lone opposing checker on 5, which goes to player0bar.
        assertEquals(true, call(v, "applyMove", "8", 3));
        assertEquals(0, v.getCount("8"));
        assertEquals(-1, v.getOwner("8"));
        assertEquals(1, v.getCount("5"));
        assertEquals(1, v.getOwner("5"));
        assertEquals(1, v.getCount("player0bar"));
        assertEquals(0, v.getOwner("player0bar"));
        assertEquals(List.of(4), get(v, "dice"));
        // After the hit, own pips are 46 - 3 = 43 and the opponent's 130 - 20 + 25 = 135, since
        // the hit checker now counts from the bar.
        assertEquals(List.of("46/130", "43/135", "moved"), events);
    }

    @Test
    public void barEntryReservesTheDieThatCannotPlayElsewhere() throws Exception {
        // 3-5: both enter, 8 lands on a block, and only the 3 plays from the 6, so the 5 enters.
        MatchPlayer.BGBoardView v = view(3, 5, 25, 1, 6, 2, 17, -2, 1, -2);
        // Pips: 25 from the bar plus 6*2 = 37; opponent (25-17)*2 + (25-1)*2 = 64.
        assertEquals(List.of("37/64"), events);
        assertEquals(List.of("player1bar", "6"), get(v, "movablePoints"));
        assertEquals(false, call(v, "isEligibleMove", "player1bar", 3));
        assertEquals(true, call(v, "isEligibleMove", "player1bar", 5));
        assertEquals(true, call(v, "isEligibleMove", "6", 3));
        // Only the 3 enters: it is kept for the bar.
        v = view(3, 5, 25, 1, 8, 1, 6, 1, 20, -2, 1, -2);
        assertEquals(List.of("player1bar", "8"), get(v, "movablePoints"));
        assertEquals(true, call(v, "isEligibleMove", "player1bar", 3));
        assertEquals(false, call(v, "isEligibleMove", "8", 3));
        v = view(3, 5, 25, 2, 8, 1);
        // With two on the bar both dice are needed to enter, so nothing else may move.
        assertEquals(List.of("player1bar"), get(v, "movablePoints"));
        // More checkers on the bar than dice: they all enter first.
        v = view(3, 5, 25, 3, 8, 1);
        assertEquals(List.of("player1bar"), get(v, "movablePoints"));
    }

    @Test
    public void bearingOffExactlyOrFromTheFarthestChecker() throws Exception {
        MatchPlayer.BGBoardView v = view(6, 3, 5, 1, 3, 2, 20, -2);
        // 0 means borne off and -1 not allowed: 5 by 6 overshoots from the farthest checker and
        // bears off, while 3 by 6 is refused because a checker on 5 is farther.
        assertEquals(0, call(v, "getDestination", 5, 6));
        assertEquals(-1, call(v, "getDestination", 3, 6));
        assertEquals(0, call(v, "getDestination", 3, 3));
        assertEquals(2, call(v, "getDestination", 5, 3));
        call(v, "applyMove", "5", 6);
        assertEquals(1, v.getCount("player1tray"));
        // With the 5 gone, 3 is the farthest checker, so the 6 now bears it off.
        assertEquals(0, call(v, "getDestination", 3, 6));
        v = view(3, 4, 7, 1, 3, 1, 20, -2);
        // The checker on 7 is outside the home board, so nothing may bear off yet and only 7 can
        // move.
        assertEquals(-1, call(v, "getDestination", 3, 3));
        assertEquals(List.of("7"), get(v, "movablePoints"));
        call(v, "applyMove", "7", 4);
        assertEquals(0, call(v, "getDestination", 3, 3));
    }

    @Test
    public void moveStringAndUndo() throws Exception {
        MatchPlayer.BGBoardView v = view(5, 3, START);
        assertNull(call(v, "buildMoveRequest"));
        call(v, "applyMove", "13", 3);
        // One die is still unplayed, so there is no refresh yet; playing the second die triggers
        // it.
        assertFalse(events.contains("refresh"));
        call(v, "applyMove", "8", 5);
        assertTrue(events.contains("refresh"));
        RequestParams r = (RequestParams) call(v, "buildMoveRequest");
        assertEquals(A, r.name);
        // The move field carries the encoded moves, and submit comes already form-encoded.
        assertEquals(Map.of("move", "Smh", "submit", "Submit+Move"), r.headers);
        v.resetBoard();
        assertEquals(5, v.getCount("13"));
        assertEquals(0, v.getCount("10"));
        assertEquals(3, v.getCount("8"));
        assertEquals(0, v.getCount("3"));
        assertEquals(List.of(5, 3), get(v, "dice"));
        assertNull(call(v, "buildMoveRequest"));
        call(v, "applyMove", "13", 5);
        call(v, "applyMove", "8", 3);
        // Other moves with the same dice give another encoding.
        assertEquals("mh", ((RequestParams) call(v, "buildMoveRequest")).headers.get("move"));
        v = view(4, 4, START);
        call(v, "applyMove", "13", 4);
        // A double gives four dice; one move uses one, and resetBoard restores all four.
        assertEquals(List.of(4, 4, 4), get(v, "dice"));
        v.resetBoard();
        assertEquals(List.of(4, 4, 4, 4), get(v, "dice"));
    }

    // ---- MatchPlayer.confirmAndSend ----

    static MatchPlayer player(String... pages) throws Exception {
        NetworkService.service = NetworkServiceTest.api(pages);
        MatchEntry e = new MatchEntry();
        e.matchId = 101;
        e.moveUrl = A;
        e.userName = "alice";
        e.opponentName = "bob";
        e.matchTitle = "5 point match";
        e.round = "1";
        Intent i = new Intent(RuntimeEnvironment.getApplication(), MatchPlayer.class).putExtra("selectedMatchInfo", e)
                .putParcelableArrayListExtra("matchList", new ArrayList<>(List.of(e)));
        MatchPlayer p = Robolectric.buildActivity(MatchPlayer.class, i).setup().get();
        settle(p);
        return p;
    }

    /**
     * Idles the main looper, waits up to five seconds for the activity's worker thread, then idles
     * again to run what the worker posted back.
     */
    static void settle(MatchPlayer p) throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        Thread w = (Thread) get(p, "worker");
        if (w != null) w.join(5000);
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String last() { return calls.get(calls.size() - 1); }

    static String dialog() { return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString(); }

    @Test
    public void undoModeSendsTheBuiltMove() throws Exception {
        MatchPlayer p = player(String.join("\n", page(board(false, pos(START), die(5), die(3)), MOVE)));
        assertEquals(List.of("fetchPage [" + A + "]"), calls);
        MatchPlayer.BGBoardView bg = p.findViewById(ViewIds.boardView);
        call(bg, "applyMove", "13", 3);
        call(bg, "applyMove", "8", 5);
        Button b0 = p.findViewById(ViewIds.firstButton);
        assertEquals("Undo", b0.getText().toString());
        // With both dice played the first button reads Undo, and its click here posts the built
        // move.
        b0.performClick();
        settle(p);
        assertEquals("postForm [" + A + ", {move=Smh, submit=Submit+Move}]", last());
    }

    @Test
    public void verifyFlagsShowAConfirmationInsteadOfSending() throws Exception {
        // Three pages in order: a double with verify on Accept, a double with verify on Decline,
        // and a roll page with verify on Double; each post loads the next page.
        String post = "<form action=" + A + " method=post>", v = "\n <input type=checkbox name=verify value=",
                dbl = "<h4>bob has doubled.</h4>\n" + post;
        MatchPlayer p = player(dbl + v + "\"Accept\">", dbl + v + "\"Decline\">", post
                + "\n<input type=submit name=submit value=\"Roll Dice\">\n<input type=submit name=submit value=\"Double\">" + v + "\"Double\">");
        Button b0 = p.findViewById(ViewIds.firstButton), b1 = p.findViewById(ViewIds.secondButton);
        b0.performClick();
        assertEquals("Are you sure you want to accept the double?", dialog());
        // The confirmation replaced the send: only the opening fetch is recorded.
        assertEquals(1, calls.size());
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        b1.performClick();
        settle(p);
        // Decline is not verified on this page, so it posts at once and no new dialog appears.
        assertEquals("postForm [" + A + ", {submit=Decline, verify=Decline}]", last());
        assertSame(d, ShadowAlertDialog.getLatestAlertDialog());
        b1.performClick();
        assertEquals("Are you sure you want to decline the double?", dialog());
        assertEquals(2, calls.size());
        // Confirming sends the post that the click held back.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle(p);
        assertEquals("postForm [" + A + ", {submit=Decline, verify=Decline}]", last());
        b1.performClick();
        assertEquals("Are you sure you want to offer a double?", dialog());
        assertEquals(3, calls.size());
        b0.performClick();
        settle(p);
        // Roll Dice carries no verify flag, so it posts directly, form-encoded.
        assertEquals("postForm [" + A + ", {submit=Roll+Dice}]", last());
    }
}
