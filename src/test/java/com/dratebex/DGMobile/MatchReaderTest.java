/*
 * Unit tests for MatchReader, which fetches one match page through a NetworkService, parses its
 * HTML lines into board, dice, cube, score and pending-action fields, and reports to a Handler.
 * Pages are built line by line with the helpers below so each case changes one feature:
 * orientation, cube position, score-line form, miniboard form or the page's state text. read runs
 * the reader synchronously and records the what of each message it posts into sent: 0 after a page
 * was read, whether or not it parsed, and 1 when the fetch failed, returned null or returned no
 * lines. Private fields are read by reflection through get.
 */
package com.dratebex.DGMobile;

import static org.junit.Assert.*;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import app.dratebex.RequestParams;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.*;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MatchReaderTest {
    /**
     * A is the match path the reader is built with and that links and forms point to; MOVE is the
     * checker-move heading, which sets greedyBearoff on a full read but not on a header-only one.
     */
    static final String A = "/bg/move/101/k1", MOVE = "<h4>Please make a checker move.</h4>";
    /**
     * Filled by the handler in read and cleared at each read, so it holds only the messages of the
     * latest read.
     */
    static final List<Integer> sent = new ArrayList<>();

    /** Serves the lines; null lines make the fetch fail. */
    static class Pages extends NetworkService {
        final List<String> lines;
        Pages(List<String> l) { lines = l; }
        @Override public ArrayList fetch(RequestParams r) throws IOException {
            // A null list stands for a failed fetch; otherwise each call returns a new list, so
            // the reader's changes never reach the test's lines.
            if (lines == null) throw new IOException("down");
            return new ArrayList<>(lines);
        }
    }

    static MatchReader read(NetworkService f, boolean headerOnly) {
        sent.clear();
        Handler h = new Handler(Looper.getMainLooper()) {
            // sendMessage and sendEmptyMessage both end in sendMessageAtTime, so overriding it
            // records every message by its what and keeps it off the looper.
            @Override public boolean sendMessageAtTime(Message m, long t) { sent.add(m.what); return true; }
        };
        // The reader gets path A, key k1, player alice and opponent bob; run is called directly,
        // so fetch and parse are done before read returns.
        MatchReader r = new MatchReader(f, h, new RequestParams(A), "k1", "alice", "bob", headerOnly);
        r.run();
        return r;
    }

    static MatchReader read(List<String> l) { return read(new Pages(l), false); }

    static Object get(Object o, String name) throws Exception {
        // The loop has no end test: it climbs the superclass chain until some class declares the
        // name, and if none does the walk runs past Object and fails there.
        for (Class<?> c = o.getClass(); ; c = c.getSuperclass())
            for (Field f : c.getDeclaredFields())
                if (f.getName().equals(name)) { f.setAccessible(true); return f.get(o); }
    }

    static Object call(Object o, String name, Object... a) throws Exception {
        for (Method m : o.getClass().getDeclaredMethods())
            if (m.getName().equals(name)) { m.setAccessible(true); return m.invoke(o, a); }
        throw new NoSuchMethodException(name);
    }

    // ---- page lines ----

    static String img(String kind, String alt) { return "<TD><IMG SRC=/images/1/" + kind + ".gif ALT=" + alt + "></TD>"; }
    /**
     * The ALT text is the value the reader takes: die(5) gives ALT 5 under image die5, and the
     * image set is the 1 in the path.
     */
    static String die(int n) { return img("die" + n, "" + n); }
    static String cube(String alt) { return img("cube", alt); }

    /** A point: n > 0 the player's (linked), n < 0 the opponent's. */
    static String cell(int n, int p) {
        // cell(5, 13) gives ALT b5 with pt_b inside a link to A?from=13; cell(-2, 7) gives ALT y2
        // with pt_y and no link; 0 gives ALT _. Only the player's points link, and those links are
        // what the reader lists as movable.
        String alt = n > 0 ? "b" + n : n < 0 ? "y" + -n : "_";
        String i = "<IMG SRC=/images/1/pt_" + alt.charAt(0) + ".gif ALT=" + alt + ">";
        return n > 0 ? "<TD><A HREF=\"" + A + "?from=" + p + "\">" + i + "</A></TD>" : "<TD>" + i + "</TD>";
    }

    /** A tray drawn with two images, whose values add up to n. */
    static String tray(String own, int n) {
        // The count is split across two images: tray("b", 5) gives b3 and b2, tray("", 1) gives 1
        // and 0.
        return "<TD><IMG SRC=/images/1/off.gif ALT=" + own + (n - n / 2) + "><IMG SRC=/images/1/off.gif ALT=" + own + n / 2 + "></TD>";
    }

    /** b[1..24] points in the player's numbering, b[25] own bar, b[0] own tray, b[26] opp bar, b[27] opp tray. */
    static int[] pos(int... pc) {
        int[] b = new int[28];
        // Arguments come as index and count pairs and all other slots stay 0: pos(24, 2, 13, 5)
        // puts 2 on 24 and 5 on 13.
        for (int i = 0; i < pc.length; i += 2) b[pc[i]] = pc[i + 1];
        return b;
    }

    /** A full board as the server lays it out: 13..24 on top, or 24..13 with the trays on the left when flipped. */
    static List<String> board(boolean flip, int[] b, String... mid) {
        // Unflipped: bob's score row, label 13, points 13 to 18, opponent bar, 19 to 24, opponent
        // tray, the mid lines, points 12 to 7, own bar, 6 to 1, own tray, alice's row. Flipped:
        // label 24, opponent tray, 24 to 19, bar, 18 to 13, a row end, the mid lines, own tray, 1
        // to 6, bar, 7 to 12. The own bar's ALT has the b prefix; the opponent's is the bare
        // number.
        List<String> t = new ArrayList<>(List.of("<TABLE BORDER=0>",
                "<TR><TD BGCOLOR=#FFFF66><FONT SIZE=+1><B>bob</B></FONT><BR>99 pips<BR>score: <B>2</B></TD></TR>",
                "<TD ALIGN=CENTER>" + (flip ? 24 : 13) + "</TD>"));
        if (flip) t.add(tray("", b[27]));
        for (int i = 0; i < 12; i++) {
            if (i == 6) t.add(img("bar", "" + b[26]));
            int p = flip ? 24 - i : 13 + i;
            t.add(cell(b[p], p));
        }
        t.add(flip ? "</TR>" : tray("", b[27]));
        t.addAll(List.of(mid));
        if (flip) t.add(tray("b", b[0]));
        for (int i = 0; i < 12; i++) {
            if (i == 6) t.add(img("bar", "b" + b[25]));
            int p = flip ? 1 + i : 12 - i;
            t.add(cell(b[p], p));
        }
        if (!flip) t.add(tray("b", b[0]));
        t.add("<TR><TD BGCOLOR=#9999FF><FONT SIZE=+1><B>alice</B></FONT><BR>88 pips<BR>score: <B>1</B></TD></TR>");
        t.add("</TABLE>");
        return t;
    }

    static List<String> page(List<String> table, String... head) {
        List<String> l = new ArrayList<>(List.of(head));
        l.addAll(table);
        return l;
    }

    static String acts(MatchReader r) {
        StringBuilder s = new StringBuilder();
        for (Object o : r.getPendingActions()) {
            MatchReader.PendingAction a = (MatchReader.PendingAction) o;
            // Headers hold the form fields, URL-encoded so spaces show as '+', and are sorted by
            // key through the TreeMap so the order is stable; params are added only when present,
            // and each action ends with ';' so a whole list compares as one string.
            s.append(a.label).append(' ').append(a.request.name).append(' ').append(new TreeMap<>(a.request.headers))
                    .append(a.request.params.isEmpty() ? "" : " " + a.request.params).append(';');
        }
        return s.toString();
    }

    /**
     * A page of only these lines, with no board table, which is enough for the state-text and form
     * cases.
     */
    static MatchReader head(String... l) { return read(List.of(l)); }

    // ---- tests ----

    @Test
    public void eachPageStateGivesItsActionsAndFlags() {
        // low is the Next Game link; get, post and form are the three form openings, differing in
        // method and attribute order, used by the page states below.
        String low = "<A HREF=/bg/nextgame><i>Next Game</i></A>", get = "<form method=get action=" + A + ">",
                post = "<form action=" + A + " method=post>", form = "<form method=post action=" + A + ">";
        MatchReader r = head("<h4>alice wins 1 point.</h4><table border=1><caption><u>Score</u></caption>", get,
                "<input type=submit value=Next name=submit>", low);
        assertEquals("Next " + A + " {submit=Next};", acts(r));
        // A Score caption sets scoreFound; without a board table parsed stays false even though
        // the action and status were read.
        assertEquals("alice wins 1 point.", r.statusText);
        assertTrue(r.scoreFound);
        assertFalse(r.parsed);
        r = head("<h4>bob declines the cube action.</h4>", get, "<input type=submit value=Next name=submit>");
        assertEquals("bob declines the cube action.", r.statusText);
        assertFalse(r.scoreFound);
        r = head("<h4>bob accepts the double.</h4>", get, "<input type=submit value=Next name=submit>");
        assertEquals("bob accepts the double.", r.statusText);

        String roll = "<input type=submit name=submit value=\"Roll Dice\">", dbl = "<input type=submit name=submit value=\"Double\">";
        // A verify box for Double sets doubleVerify and adds verify=Double to the Double action.
        // forcedMove is true with Roll, Double and the box, and false with Roll alone.
        r = head(post, roll, dbl, " <input type=checkbox name=verify value=\"Double\">Verify", low);
        assertEquals("Roll " + A + " {submit=Roll+Dice};Double " + A + " {submit=Double, verify=Double};", acts(r));
        assertTrue(r.forcedMove && r.doubleVerify);
        r = head(post, roll, dbl);
        assertFalse(r.doubleVerify);
        r = head(post, roll);
        assertEquals("Roll " + A + " {submit=Roll+Dice};", acts(r));
        assertFalse(r.forcedMove);

        // The hidden move field is carried into the action; since MOVE with no form still sets
        // greedyBearoff, the flag comes from the heading.
        r = head(MOVE, get, "<input type=hidden name=move value=fd><input type=submit name=submit value=\"Submit Greedy Bearoff\">", low);
        assertEquals("Submit Greedy Bearoff " + A + " {move=fd, submit=Submit+Greedy+Bearoff};", acts(r));
        assertTrue(r.greedyBearoff);
        r = head(MOVE, low);
        assertEquals("", acts(r));
        assertTrue(r.greedyBearoff);

        r = head(post, "<input type=submit name=submit value=\"Submit Forced Move\">", low);
        assertEquals("Submit Forced Move " + A + " {submit=Submit+Forced+Move};", acts(r));
        // Submit Forced Move sets isForcedMove, which is separate from forcedMove; that and
        // greedyBearoff stay false.
        assertTrue(r.isForcedMove);
        assertFalse(r.greedyBearoff || r.forcedMove);

        // In the To Top form both buttons post commit=1 and submit=To Top, with a commit=true
        // parameter as well.
        String top = " " + A + " {commit=1, submit=To+Top} {commit=true};";
        // The user link gives opponentId 4712, the chat heading sets canChat, and the PRE block
        // becomes boardText with &amp; decoded and lines joined by a newline; "later" after the
        // closing PRE is left out.
        r = head("<p>against <b><A HREF=/bg/user/4712>bob</a></b><td>", "<b>You may chat with <i>bob</i>:</b>",
                "<PRE>Good &amp; luck", "bye", "</PRE>", "later", form, "<input type=submit name=submit value=\"Next Game\">",
                "<input type=submit name=submit value=\"To Top\"></form>", low);
        assertEquals("Next Game" + top + "To Top" + top, acts(r));
        assertTrue(r.canReturnToTop && r.canChat && r.hasOpponentLink);
        assertEquals("4712", r.opponentId);
        assertEquals("Good & luck\nbye", r.boardText);
        r = head(form, "<input type=submit name=submit value=\"To Top\"></form>", low);
        assertEquals("To Top" + top, acts(r));
        assertTrue(r.canReturnToTop);
        assertFalse(r.canChat || r.hasOpponentLink);

        r = head("<h4>bob has doubled.</h4>", post, " <input type=checkbox name=verify value=\"Accept\">Verify", low);
        // Decline posts verify=Decline in both cases, while declineVerify follows its checkbox;
        // after a beaver, Accept sends Accept Beaver without a verify field.
        assertEquals("Accept " + A + " {submit=Accept, verify=Accept};Decline " + A + " {submit=Decline, verify=Decline};", acts(r));
        assertEquals("bob has doubled.", r.statusText);
        assertTrue(r.cubeOffered && r.acceptVerify);
        assertFalse(r.declineVerify || r.canReturnToTop);
        r = head("<h4>bob has beavered!</h4>", post, " <input type=checkbox name=verify value=\"Decline\">Verify");
        assertEquals("Accept " + A + " {submit=Accept+Beaver};Decline " + A + " {submit=Decline, verify=Decline};", acts(r));
        assertEquals("bob has beavered!", r.statusText);
        assertTrue(r.cubeOffered && r.declineVerify);
        assertFalse(r.acceptVerify);

        r = head(low, "DrateBex is sleeping -- SHH!!");
        // The sleeping notice as plain text after the link gives a To Top action to /bg/top with
        // no fields and no status text; inside an h3 it sets the sleeping status instead and
        // offers no actions.
        assertEquals("To Top /bg/top {};", acts(r));
        assertTrue(r.canReturnToTop);
        assertNull(r.statusText);
        r = head("<h3>DrateBex is sleeping -- SHH!!</h3>");
        assertEquals("", acts(r));
        assertEquals("DrateBex.com server is sleeping, please try again later.", r.statusText);
        assertTrue(r.canReturnToTop);
        r = head("<p>nothing to do</p>");
        assertEquals("", acts(r));
        // A page with nothing recognised still counts as parsed and can return to top.
        assertTrue(r.canReturnToTop && r.parsed);
        assertNull(r.statusText);
    }

    @Test
    public void talliesDiceAndLengthFollowTheOrientation() throws Exception {
        // Besides the points, slot 25 is the own bar (1), 0 the own tray (3), 26 the opponent's
        // bar (2) and 27 the opponent's tray (5). The maps expect counts as absolute values and
        // owners b or y, with player1 keys for the own bar and tray and player0 keys for the
        // opponent's.
        int[] b = pos(24, 2, 13, 5, 7, -1, 6, 4, 1, -2, 19, -3, 25, 1, 0, 3, 26, 2, 27, 5);
        Map<String, Object> n = new HashMap<>(), o = new HashMap<>();
        for (int p = 1; p <= 24; p++) {
            n.put("" + p, Math.abs(b[p]));
            o.put("" + p, b[p] > 0 ? "b" : b[p] < 0 ? "y" : null);
        }
        String[][] k = {{"player1bar", "25", "b"}, {"player1tray", "0", "b"}, {"player0bar", "26", "y"}, {"player0tray", "27", "y"}};
        for (String[] x : k) {
            n.put(x[0], b[Integer.parseInt(x[1])]);
            o.put(x[0], x[2]);
        }
        MatchReader r = read(page(board(false, b, die(5), die(3), "<TD COLSPAN=6>&nbsp;</TD>",
                "<TD VALIGN=middle>7 Point Match</TD>"), MOVE));
        assertTrue(r.parsed);
        assertFalse(r.boardFlipped);
        assertEquals(n, r.pointTallies);
        assertEquals(o, r.pointOwners);
        assertEquals(List.of(5, 3), r.dice);
        assertEquals(0, r.turnIndicator);
        assertEquals(7, r.matchLength);
        // The order follows the page lines: the top row 13 to 24 comes first, then the bottom row
        // 12 to 1, so the linked points with 5, 2 and 4 checkers read 13, 24, 6.
        assertEquals(List.of("13", "24", "6"), r.movablePoints);
        // pathPrefix is the match number taken from A, /bg/move/101/k1.
        assertEquals("101", r.pathPrefix);
        assertEquals("k1", r.matchId);

        // The flipped page has neither dice nor the MOVE heading; "Unlimited Match" gives length 0
        // and no points come back as movable.
        r = read(board(true, b, "<TD COLSPAN=6>&nbsp;</TD>", "<TD VALIGN=middle>Unlimited Match</TD>"));
        assertTrue(r.boardFlipped);
        assertEquals(n, r.pointTallies);
        assertEquals(o, r.pointOwners);
        assertEquals(List.of(), r.dice);
        assertEquals(1, r.turnIndicator);
        assertEquals(0, r.matchLength);
        assertEquals(List.of(), r.movablePoints);

        // With every bar and tray image removed, the four keys are still present with 0 and no
        // owner, and a page with no length line gives -1.
        List<String> t = board(false, pos(24, 2));
        t.removeIf(s -> s.contains("/bar") || s.contains("/off"));
        r = read(t);
        for (String[] x : k) {
            assertEquals(0, r.pointTallies.get(x[0]));
            assertNull(r.pointOwners.get(x[0]));
        }
        assertEquals(-1, r.matchLength);
    }

    /** Where the cube is drawn (before the points, mid-board at 12, after the points at 24) and what it shows. */
    private void cubeAt(boolean flip, char at, String line, int value, boolean dr, int dir) {
        // at selects where line goes: 'm' passes it as the mid line, 'p' puts it before the first
        // label together with a second cube showing 8, and 'e' puts it just before alice's score
        // row and the closing table tag.
        List<String> t = board(flip, pos(6, 5), at == 'm' ? new String[] {line} : new String[0]);
        if (at == 'p') t.addAll(2, List.of(line, cube("8")));
        if (at == 'e') t.add(t.size() - 2, line);
        MatchReader r = read(t);
        String c = flip + " " + at + " " + line;
        // The 'p' case must read 2, not the 8 from the cube that follows, so the first cube line
        // counts.
        assertEquals(c, value, r.cubeValue);
        assertEquals(c, dr, r.isDoubleRoll);
        assertEquals(c, dir, r.cubeDirection);
    }

    @Test
    public void cubeValueAndDirection() {
        // Position and orientation together give the direction: an end cube gives 0 for an
        // unflipped dr and 1 for a flipped 2, and a mid drs gives 1 unflipped but 0 flipped. dr
        // and drs read as value 1 with isDoubleRoll set.
        cubeAt(false, 'p', cube("cube2"), 2, false, 0);
        cubeAt(false, 'm', cube("1"), 1, false, -1);
        cubeAt(false, 'm', cube("cube4"), 4, false, 1);
        cubeAt(false, 'm', cube("dr"), 1, true, -1);
        cubeAt(false, 'm', cube("drs"), 1, true, 1);
        cubeAt(false, 'e', cube("dr"), 1, true, 0);
        cubeAt(true, 'e', cube("2"), 2, false, 1);
        cubeAt(true, 'm', cube("2"), 2, false, 0);
        // substring(4) drops the leading TD, so the cube image sits in a TD VALIGN=middle cell and
        // must still be found.
        cubeAt(true, 'm', "<TD VALIGN=middle>" + cube("dr").substring(4), 1, true, -1);
        cubeAt(true, 'm', cube("drs"), 1, true, 0);
    }

    @Test
    public void scoreLinesWithAndWithoutPips() {
        // The 4* in bob's first row gives score 4 and the Crawford flag; his later row with 1 pip
        // and score 9 does not replace the first.
        MatchReader r = read(List.of("<TABLE>",
                "<TR><TD BGCOLOR=#FFFF66><A HREF=/bg/user/4712><FONT SIZE=+1><B>bob</B></FONT></A><BR>155 pips<BR>score: <B>4*</B></TD></TR>",
                "<TR><TD BGCOLOR=#9999FF><FONT SIZE=+1><B>alice</B></FONT><BR>167 pips<BR>score: <B>3</B></TD></TR>",
                "<TR><TD BGCOLOR=#FFFF66><FONT SIZE=+1><B>bob</B></FONT><BR>1 pips<BR>score: <B>9</B></TD></TR>", "</TABLE>"));
        assertEquals(4, r.opponentScore);
        assertEquals("155", r.opponentPips);
        assertEquals(3, r.playerScore);
        assertEquals("167", r.playerPips);
        assertTrue(r.hasPips && r.crawfordGame);

        // Score rows without a pips line leave hasPips false and both pip strings null.
        r = read(List.of("<TABLE>", "<TR><TD BGCOLOR=#9999FF><FONT SIZE=+1><B>alice</B></FONT><BR>score: <B>0</B></TD></TR>",
                "<TR><TD BGCOLOR=#FFFF66><FONT SIZE=+1><B>bob</B></FONT><BR>score: <B>12</B></TD></TR>", "</TABLE>"));
        assertEquals(0, r.playerScore);
        assertEquals(12, r.opponentScore);
        assertFalse(r.hasPips || r.crawfordGame);
        assertNull(r.playerPips);
        assertNull(r.opponentPips);
    }

    static final String MINI_BOB = "<TR><TD COLSPAN=15><B>bob</B> score: 2/7</TD></TR>",
            MINI_ME = "<TR BGCOLOR=#9999FF><TD COLSPAN=15>167 pips <B>alice</B> score: 3*/7</TD></TR>";

    /** A miniboard: the viewport line, 12 points, a row end, 12 points; first, mid and last lines where given. */
    private MatchReader mini(String first, String mid, String last, String head) {
        // The first of the 24 cells holds 2 opponent checkers and all others are empty, so that
        // cell lands on 13 unflipped or 24 flipped; all images are moved to set 3.
        List<String> t = new ArrayList<>(List.of("<HTML>", "<META NAME=\"viewport\" content=\"width=320\">", head, "<TABLE>", MINI_BOB));
        if (first != null) t.add(first);
        for (int i = 0; i < 24; i++) {
            t.add(cell(i == 0 ? -2 : 0, 0));
            if (i == 11) t.add("</TR>");
            if (i == 11 && mid != null) t.add(mid);
        }
        if (last != null) t.add(last);
        t.add(MINI_ME);
        t.add("</TABLE>");
        t.replaceAll(s -> s.replace("/images/1/", "/images/3/"));
        return read(t);
    }

    private static void flipped(MatchReader r, boolean flip) {
        assertTrue(r.parsed);
        assertEquals(flip, r.boardFlipped);
        assertEquals(2, r.pointTallies.get(flip ? "24" : "13"));
    }

    @Test
    public void miniboardOrientationScoresAndMoves() {
        // Orientation comes from what sits around the points: an opponent tray first or a cube
        // last means flipped, and a cube first or the own tray last means unflipped; in the mid
        // row a trans17 image means flipped and a blank cell unflipped.
        MatchReader r = mini(tray("", 3), null, null, "<TD>Move checkers.</TD>");
        flipped(r, true);
        assertEquals(3, r.pointTallies.get("player0tray"));
        // "Move checkers." sets greedyBearoff on a miniboard, while the MOVE heading leaves it
        // false there.
        assertTrue(r.greedyBearoff);
        assertEquals(3, r.playerScore);
        assertEquals(2, r.opponentScore);
        assertEquals("167", r.playerPips);
        assertNull(r.opponentPips);
        assertTrue(r.hasPips && r.crawfordGame);
        assertEquals(7, r.matchLength);

        r = mini(cube("2"), null, null, MOVE);
        flipped(r, false);
        assertEquals(2, r.cubeValue);
        assertEquals(0, r.cubeDirection);
        assertFalse(r.greedyBearoff);

        r = mini(null, null, tray("b", 4), "");
        flipped(r, false);
        assertEquals(4, r.pointTallies.get("player1tray"));
        r = mini(null, null, cube("2"), "");
        flipped(r, true);
        assertEquals(1, r.cubeDirection);
        flipped(mini(null, "<TD><IMG SRC=/images/3/trans17.gif></TD>", null, ""), true);
        flipped(mini(null, "<TD COLSPAN=6>&nbsp;</TD>", null, ""), false);

        r = mini(null, null, null, "");
        // With no tray, cube or mid line the orientation cannot be told, so nothing is parsed, yet
        // one message 0 is still sent.
        assertFalse(r.parsed);
        assertEquals(List.of(0), sent);
    }

    @Test
    public void checkerColoursComeFromThePlayersScoreLine() throws Exception {
        // Columns are the colour of alice's score row, her checker colour, bob's checker colour
        // and the image set: the first two colours use set 1, the others set 2.
        String[][] c = {{"#9999FF", "b", "y", "1"}, {"#FFFF66", "y", "b", "1"}, {"#3399CC", "b", "y", "2"}, {"#FFFFFF", "y", "b", "2"}};
        for (String[] x : c) {
            MatchReader r = read(List.of("<TABLE>", "<TR><TD BGCOLOR=#FFFF66><B>bob</B><BR>score: <B>0</B></TD></TR>",
                    "<TR><TD BGCOLOR=" + x[0] + "><B>alice</B><BR>score: <B>0</B></TD></TR>", "</TABLE>"));
            assertEquals(x[0], x[1], r.playerOneColor);
            assertEquals(x[0], x[2], r.playerZeroColor);
            assertEquals(x[0], x[3], get(r, "imageSet"));
        }
        // Any other colour leaves the page unparsed, and the caller still gets its message.
        MatchReader r = read(List.of("<TABLE>", "<TR><TD BGCOLOR=#123456><B>alice</B><BR>score: <B>0</B></TD></TR>"));
        assertEquals(List.of(0), sent);
        assertFalse(r.parsed);
    }

    @Test
    public void failedOrEmptyFetchSendsOne() {
        // A thrown IOException, a null list and an empty list each end with a single message 1 and
        // no parse.
        MatchReader r = read(new Pages(null), false);
        assertEquals(List.of(1), sent);
        assertFalse(r.parsed);
        read(new Pages(null) {
            @Override public ArrayList fetch(RequestParams q) { return null; }
        }, false);
        assertEquals(List.of(1), sent);
        read(List.of());
        assertEquals(List.of(1), sent);
        // A header-only read of the MOVE page parses but leaves greedyBearoff false; the full read
        // of the same line sets it.
        r = read(new Pages(List.of(MOVE)), true);
        assertEquals(List.of(0), sent);
        assertTrue(r.parsed);
        assertFalse(r.greedyBearoff);
        r = read(List.of(MOVE));
        assertEquals(List.of(0), sent);
        assertTrue(r.parsed && r.greedyBearoff);
        // Building a reader with a null handler throws in the constructor, before any fetch.
        assertThrows(RuntimeException.class, () -> new MatchReader(new Pages(null), null, new RequestParams(""), "k", "a", "b", false));
    }
}
