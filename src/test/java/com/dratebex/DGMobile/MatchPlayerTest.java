/*
 * Robolectric tests that open a MatchPlayer from a logged-in MatchList for one of the server's
 * match ids and check what the board shows and which requests buttons, dialogs and taps send. Each
 * id stands for a page state: 101 a checker move with 5-3 dice, 102 a roll or double, 103 a double
 * to answer, 104 a forced move followed by an opponent message, 105 a greedy bear-off and 106 a
 * finished game. The list controller is kept in a field so backToList can hand the player's result
 * to the same list and wait for it to reload. Presses that bring a page wait through settled,
 * while dialog answers only idle the main looper.
 */
package com.dratebex.DGMobile;

import static android.app.Activity.RESULT_OK;
import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import app.dratebex.MatchEntry;
import app.dratebex.ViewIds;

import java.time.Duration;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class MatchPlayerTest extends JobSupport {
    /**
     * Set by open(int) or by a test directly; backToList and second opens use it, so a test must
     * open its first match through it before calling either.
     */
    private ActivityController<MatchList> list;

    /**
     * Each call logs in again and replaces list, so a test that opens a second match uses
     * open(list.get(), id) to stay on the same list.
     */
    private MatchPlayer open(int id) throws InterruptedException {
        list = loggedInList();
        return open(list.get(), id).get();
    }

    /** Presses a button and waits for the page that it brings. */
    private static void press(MatchPlayer player, int button) throws InterruptedException {
        // Only clicks that lead to a new page go through here; a click that opens a confirmation
        // dialog uses performClick alone, since no page follows until the dialog is answered.
        player.findViewById(button).performClick();
        settled(player);
    }

    /** Answers the latest dialog with a button, after checking its message or title. */
    private static void answer(String text, int button) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        CharSequence message = shadowOf(dialog).getMessage();
        // A dialog built with only a title, such as the chat and PM prompts, has an empty or null
        // message, so its title is compared instead.
        String shown = message != null && message.length() > 0 ? message.toString()
                : shadowOf(dialog).getTitle().toString();
        assertEquals(text, shown);
        // Dialogs with a text field get "Thanks" typed before the button is pressed, the text the
        // chat and PM tests then look for in the sent request.
        if (shadowOf(dialog).getView() instanceof EditText)
            ((EditText) shadowOf(dialog).getView()).setText("Thanks");
        dialog.getButton(button).performClick();
        shadowOf(getMainLooper()).idle();
    }

    private static String text(MatchPlayer player, int view) {
        return ((TextView) player.findViewById(view)).getText().toString();
    }

    private static MatchPlayer.BGBoardView board(MatchPlayer player) {
        return player.findViewById(ViewIds.boardView);
    }

    private static void draw(View view) {
        // Drawing into an off-screen bitmap of the view's own size needs a laid-out view, as
        // Bitmap.createBitmap rejects a zero width or height.
        view.draw(new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888)));
    }

    private static void touch(View view, int action, long time, float x, float y) {
        // time is added to the current uptime to form the event time, so the offsets 0, 20 and 40
        // order the events of one gesture.
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + time, action, x, y, 0));
    }

    /** Taps the board and draws it, as the frame after a tap does. */
    private static void tap(MatchPlayer.BGBoardView board, float x, float y) {
        touch(board, MotionEvent.ACTION_DOWN, 0, x, y);
        touch(board, MotionEvent.ACTION_UP, 50, x, y);
        draw(board);
    }

    /** Enters from the bar with the 5 and plays 13 to 10 with the 3. */
    private static void playBarAnd13(MatchPlayer.BGBoardView board) {
        // Entry from the bar with the 5 lands on 25 - 5 = 20. The second tap works out to x =
        // 2w/16.5 (1.5/16.5 plus 0.5/16.5 of the width, about 0.12w) and y = 6/26 of the height,
        // which must hit point 13; its checker moves 3 to 10, leaving 4 there.
        int w = board.getMeasuredWidth(), h = board.getMeasuredHeight();
        tap(board, w / 2f, h / 4f);
        assertEquals(1, board.getCount("20"));
        tap(board, w * 1.5f / 16.5f + w / 33, h * 6 / 26f);
        assertEquals(1, board.getCount("10"));
        assertEquals(4, board.getCount("13"));
    }

    private void backToList(MatchPlayer player) throws InterruptedException {
        // The list is paused before the result arrives and resumed after it, as when the player
        // returns; the resumed list reloads, and the wait ends at five entries.
        list.pause();
        shadowOf(list.get()).receiveResult(player.getIntent(), shadowOf(player).getResultCode(),
                shadowOf(player).getResultIntent());
        list.resume();
        waitFor(() -> list(list.get()).getCount() == 5);
    }

    @Test
    public void matchShowsBoardDiceScoresAndTheBanner() throws Exception {
        MatchPlayer player = open(101);
        MatchPlayer.BGBoardView board = board(player);
        assertEquals(1, board.getCount("player1bar"));
        assertEquals(1, board.getCount("24"));
        assertEquals(1, board.getOwner("24"));
        assertEquals(2, board.getCount("1"));
        assertEquals(0, board.getOwner("1"));
        // The opening position has one of the player's checkers on the bar and dice 5 and 3, the
        // same state that playBarAnd13 plays from.
        assertEquals(Arrays.asList(5, 3), MatchPlayer.currentMatch.dice);
        assertEquals(1, MatchPlayer.currentMatch.cubeValue);
        assertEquals(1, MatchPlayer.currentMatch.playerScore);
        assertEquals(2, MatchPlayer.currentMatch.opponentScore);
        assertEquals(168, ((MatchPlayer.MyScoreView) player.findViewById(ViewIds.myScoreView)).pipCount);
        assertEquals(167, ((MatchPlayer.OppScoreView) player.findViewById(ViewIds.oppScoreView)).pipCount);
        assertEquals("5 point match", text(player, ViewIds.matchInfo));
        draw(board);
        draw(player.findViewById(ViewIds.myScoreView));

        View banner = player.findViewById(ViewIds.bannerText);
        assertEquals(View.VISIBLE, banner.getVisibility());
        assertEquals("Match: 5 point match\nRound: 1", text(player, ViewIds.bannerText));
        // A swipe left from x=150 to 10 hides the banner and a swipe right from 10 to 150 shows it
        // again; then four seconds of looper time must hide it by itself.
        touch(board, MotionEvent.ACTION_DOWN, 0, 150, 100);
        touch(board, MotionEvent.ACTION_MOVE, 20, 100, 100);
        touch(board, MotionEvent.ACTION_UP, 40, 10, 100);
        assertEquals(View.INVISIBLE, banner.getVisibility());
        touch(board, MotionEvent.ACTION_DOWN, 0, 10, 100);
        touch(board, MotionEvent.ACTION_MOVE, 20, 60, 100);
        touch(board, MotionEvent.ACTION_UP, 40, 150, 100);
        assertEquals(View.VISIBLE, banner.getVisibility());
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertEquals(View.INVISIBLE, banner.getVisibility());
    }

    @Test
    public void checkersMoveByTapsUndoAndTheMoveIsSubmitted() throws Exception {
        MatchPlayer player = open(101);
        MatchPlayer.BGBoardView board = board(player);
        playBarAnd13(board);
        assertEquals(View.VISIBLE, player.findViewById(ViewIds.undoButton).getVisibility());
        // Undo must return the entered checker to the bar and the moved one to 13, so the same two
        // taps can be played again before submitting.
        player.findViewById(ViewIds.undoButton).performClick();
        assertEquals(1, board.getCount("player1bar"));
        assertEquals(5, board.getCount("13"));
        playBarAnd13(board);
        press(player, ViewIds.firstButton);
        assertTrue(sent("/bg/move/101/k1", "move=ym", "submit=Submit Move"));
        // After the move is accepted the first button offers the next game.
        assertEquals("Next Game", text(player, ViewIds.firstButton));
    }

    @Test
    public void rollLeadsToACheckerMoveWithDice() throws Exception {
        MatchPlayer player = open(102);
        assertEquals("Roll", text(player, ViewIds.firstButton));
        press(player, ViewIds.firstButton);
        assertTrue(sent("/bg/move/102/k2", "submit=Roll Dice"));
        assertEquals(Arrays.asList(5, 3), MatchPlayer.currentMatch.dice);
    }

    @Test
    public void doubleIsConfirmedThenSentAndToTopReturnsToTheList() throws Exception {
        MatchPlayer player = open(102);
        assertEquals("Double", text(player, ViewIds.secondButton));
        player.findViewById(ViewIds.secondButton).performClick();
        answer("Are you sure you want to offer a double?", AlertDialog.BUTTON_POSITIVE);
        // The positive answer only starts the request; settled waits for the page it brings before
        // the request log and buttons are checked.
        settled(player);
        assertTrue(sent("/bg/move/102/k2", "submit=Double", "verify=Double"));
        assertEquals("To Top", text(player, ViewIds.secondButton));
        press(player, ViewIds.secondButton);
        // To Top finishes the player; the reloaded list must then hold five matches, none of them
        // 102.
        assertTrue(player.isFinishing());
        backToList(player);
        for (int i = 0; i < 5; i++)
            assertTrue(((MatchEntry) list(list.get()).getItemAtPosition(i)).matchId != 102);
    }

    @Test
    public void acceptAsksFirstAndNoSendsNothing() throws Exception {
        MatchPlayer player = open(103);
        player.findViewById(ViewIds.firstButton).performClick();
        // With no fields given, the sent check covers any request to match 103's path, so a
        // negative answer must send nothing at all.
        answer("Are you sure you want to accept the double?", AlertDialog.BUTTON_NEGATIVE);
        assertFalse(sent("/bg/move/103/k3"));
        player.findViewById(ViewIds.firstButton).performClick();
        answer("Are you sure you want to accept the double?", AlertDialog.BUTTON_POSITIVE);
        settled(player);
        assertTrue(sent("/bg/move/103/k3", "submit=Accept", "verify=Accept"));
        assertEquals("Next Game", text(player, ViewIds.firstButton));
    }

    @Test
    public void declineEndsTheGameWithItsScoreAndNextStartsTheNext() throws Exception {
        MatchPlayer player = open(103);
        player.findViewById(ViewIds.secondButton).performClick();
        answer("Are you sure you want to decline the double?", AlertDialog.BUTTON_POSITIVE);
        settled(player);
        assertTrue(sent("/bg/move/103/k3", "submit=Decline", "verify=Decline"));
        // The decline page shows the outcome text with the points won, and its Next button starts
        // a new game that begins at Roll.
        assertTrue(text(player, ViewIds.matchText).contains("alice declines the cube action. bob wins 1 point."));
        assertEquals("Next", text(player, ViewIds.firstButton));
        press(player, ViewIds.firstButton);
        assertTrue(sent("/bg/move/103/k3", "submit=Next"));
        assertEquals("Roll", text(player, ViewIds.firstButton));
    }

    @Test
    public void forcedMoveAndGreedyBearoffAreSubmitted() throws Exception {
        MatchPlayer player = open(104);
        assertEquals("Submit Forced Move", text(player, ViewIds.firstButton));
        press(player, ViewIds.firstButton);
        assertTrue(sent("/bg/move/104/k4", "submit=Submit Forced Move"));

        player = open(list.get(), 105).get();
        assertEquals("Submit Greedy Bearoff", text(player, ViewIds.firstButton));
        // The greedy bear-off submits the move the page prepared, here move=fd, along with its
        // label.
        press(player, ViewIds.firstButton);
        assertTrue(sent("/bg/move/105/k5", "move=fd", "submit=Submit Greedy Bearoff"));
    }

    @Test
    public void nextGameOpensTheNextMatchAndBackReturnsTheOnePlayed() throws Exception {
        MatchPlayer player = open(104);
        press(player, ViewIds.firstButton);
        // The forced move brings the opponent's message; the negative answer skips the reply so
        // the next press is the Next Game button.
        answer("dave says:\n\nGood luck, alice!", AlertDialog.BUTTON_NEGATIVE);
        press(player, ViewIds.firstButton);
        // Next Game posts the same fields as To Top, commit=1 and submit=To Top; the request after
        // it fetches match 101, the next one in the list.
        assertTrue(sent("/bg/move/104/k4", "commit=1", "submit=To Top"));
        assertEquals("GET /bg/move/101/k1", server.received.get(server.received.size() - 1));
        // Back returns to the list the match just played, 104, which must no longer appear among
        // the five entries.
        player.onBackPressed();
        backToList(player);
        for (int i = 0; i < 5; i++)
            assertTrue(((MatchEntry) list(list.get()).getItemAtPosition(i)).matchId != 104);
    }

    @Test
    public void finishedGameShowsItsScoreText() throws Exception {
        MatchPlayer player = open(106);
        assertTrue(text(player, ViewIds.matchText).contains("alice wins 1 point."));
        assertEquals("Next", text(player, ViewIds.firstButton));
    }

    @Test
    public void opponentsMessageOpensReplyWhichSendsTheChat() throws Exception {
        MatchPlayer player = open(104);
        press(player, ViewIds.firstButton);
        answer("dave says:\n\nGood luck, alice!", AlertDialog.BUTTON_POSITIVE);
        // The positive answer to the message opens the chat prompt, and its positive answer posts
        // the typed "Thanks" as chat along with commit=1.
        answer("Send Match Chat to dave:", AlertDialog.BUTTON_POSITIVE);
        settled(player);
        assertTrue(sent("/bg/move/104/k4", "commit=1", "chat=Thanks"));
    }

    @Test
    public void chatButtonSendsAChat() throws Exception {
        MatchPlayer player = open(104);
        press(player, ViewIds.firstButton);
        answer("dave says:\n\nGood luck, alice!", AlertDialog.BUTTON_NEGATIVE);
        // The chat button, used after the message was dismissed, opens the same chat prompt and
        // sends the same request.
        player.findViewById(ViewIds.chatButton).performClick();
        answer("Send Match Chat to dave:", AlertDialog.BUTTON_POSITIVE);
        settled(player);
        assertTrue(sent("/bg/move/104/k4", "commit=1", "chat=Thanks"));
    }

    @Test
    public void privateMessageToTheOpponent() throws Exception {
        MatchPlayer player = open(101);
        // On match 101 the chat button offers a private message instead of match chat; it is
        // posted through sendmsg to opponent id 4712 and confirmed by a toast.
        player.findViewById(ViewIds.chatButton).performClick();
        answer("Send PM to bob:", AlertDialog.BUTTON_POSITIVE);
        waitFor(() -> "Message sent to bob".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(sent("/bg/sendmsg/4712", "submit=Send", "text=Thanks"));
    }

    @Test
    public void resumingAPausedMatchReloadsItThroughANewSession() throws Exception {
        ActivityController<MatchPlayer> player = open((list = loggedInList()).get(), 101);
        // Logins are counted before the pause so the check is for exactly one more after resuming.
        long logins = server.received.stream().filter(r -> r.startsWith("POST /bg/login")).count();
        player.pause().resume();
        settled(player.get());
        assertEquals(logins + 1, server.received.stream().filter(r -> r.startsWith("POST /bg/login")).count());
        // The new session must reload the same match, the last request being its page, with the
        // board as it was before the pause.
        assertEquals("GET /bg/move/101/k1", server.received.get(server.received.size() - 1));
        assertEquals(1, board(player.get()).getCount("player1bar"));
    }
}
