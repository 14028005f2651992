/*
 * Feeds MatchListParser hand-built page lines and checks what it reads: the login and messages
 * flags, the match entries, the user and owner names, and the lines that end the scan early. entry
 * builds one table row cell by cell, parse flattens strings and entry lists into one line list,
 * and fields joins an entry's fields with '|' so a whole entry compares in one string.
 */
package app.dratebex;

import static org.junit.Assert.*;

import java.util.*;
import org.junit.Test;

public class MatchListParserTest {
    static final String W = "<h2>Welcome to DrateBex, alice!</h2>", M = "You have <b><a href=/bg/nextgame>Messages!</a></b>",
            T = "<TABLE CELLSPACING=3><CAPTION><FONT SIZE=+1>Matches where you can move:</FONT></CAPTION>",
            U = "<p>View <A HREF=/bg/user/4711?days=30>your user page</A>";
    static final List<String> E1 = entry(1, "<TD><B>5 point match</B></TD>", "3", "4712>bob", "101/k1");

    /** A numbered entry; a title line carrying a centered cell stands for the first cell; round "-" has one cell. */
    static List<String> entry(int n, String title, String round, String opp, String move) {
        List<String> l = new ArrayList<>(List.of("<TR>", "<TD>" + n + ". </TD>", title));
        // A title that already holds a centered cell supplies the first number itself; otherwise a
        // "1" cell is added, which the parser reports as the player field.
        if (!title.contains("center>")) l.add("<TD ALIGN=center>1</TD>");
        // For round "-" one "-" cell is written and the parser reports both opponent and round as
        // "-"; otherwise the cells are 2 and then the round.
        l.addAll(List.of(round.equals("-") ? "<TD ALIGN=center>-</TD>" : "<TD ALIGN=center>2</TD><TD ALIGN=center>" + round + "</TD>",
                "<TD ALIGN=center>3 days</TD>", "<TD ALIGN=center><A HREF=/bg/user/" + opp + "</A></TD>", "<TD>&nbsp;</TD>",
                move == null ? "<TD>&nbsp;</TD>" : "<TD><A HREF=/bg/move/" + move + ">Move</A></TD>", "</TR>"));
        return l;
    }

    static MatchListParser parse(Object... parts) {
        ArrayList<String> l = new ArrayList<>();
        for (Object p : parts)
            if (p instanceof String) l.add((String) p); else l.addAll((List<String>) p);
        return new MatchListParser(l);
    }

    static String fields(Object o) {
        MatchEntry e = (MatchEntry) o;
        return String.join("|", e.matchTitle, e.player, e.opponent, e.round, e.clock, e.opponentId, e.opponentName,
                e.moveUrl, "" + e.matchId, e.userName, e.ownerName);
    }

    @Test
    public void entriesAreReadAndNamedWhenWelcomeAndUserLinkAreSeen() {
        MatchListParser p = parse(W, M, T, E1, entry(2, "<TD><A HREF=/bg/t/9>Cup</A></TD>", "-", "4713>carol", "102/k2"),
                entry(3, "<TD><B>x</B></TD>", "1", "4715>erin", null), entry(4, "<TD>Open<TD ALIGN=center>4</TD>", "5", "4714>dave", "104/k4"),
                U, entry(5, "<TD><B>y</B></TD>", "1", "4716>fred", "105/k5"));
        assertTrue(p.isLoggedIn() && p.isMessagesWaiting());
        assertEquals(4, p.getMatchIndex());
        List<?> m = p.getMatches();
        // Entry 3 has no move link and entry 5 follows the user-page link, so only entries 1, 2
        // and 4 are listed.
        assertEquals(3, m.size());
        // userName alice comes from the welcome, ownerName 4711 from the user link, and matchId
        // 101 from the first segment of the move URL.
        assertEquals("5 point match|1|2|3|3 days|4712|bob|/bg/move/101/k1|101|alice|4711", fields(m.get(0)));
        assertEquals("Cup|1|-|-|3 days|4713|carol|/bg/move/102/k2|102|alice|4711", fields(m.get(1)));
        assertEquals("Open|4|2|5|3 days|4714|dave|/bg/move/104/k4|104|alice|4711", fields(m.get(2)));
    }

    @Test
    public void namesStayNullWithoutTheUserLinkAndMessagesNeedTheWelcome() {
        MatchListParser p = parse(M, W, T, E1);
        assertTrue(p.isLoggedIn());
        // The messages line comes before the welcome here, so it is not counted.
        assertFalse(p.isMessagesWaiting());
        assertEquals("5 point match|1|2|3|3 days|4712|bob|/bg/move/101/k1|101|null|null", fields(p.getMatches().get(0)));
        assertNull(new MatchListParser(null).getMatches());
    }

    @Test
    public void rejectedLoginSleepingAndNoMatchesStopTheScan() {
        // Either line before the welcome ends the scan: nothing after it counts, so there is no
        // login, no messages and an empty list.
        for (String stop : new String[] {"<h4><font color=ff0000>We cannot validate the user name and password entered</font></h4>",
                "<p>DrateBex is sleeping -- SHH!! Back soon.</p>"}) {
            MatchListParser p = parse(stop, W, M, T, E1, U);
            assertFalse(p.isLoggedIn() || p.isMessagesWaiting());
            assertEquals(List.of(), p.getMatches());
        }
        // A no-matches line after the welcome keeps the login but ends the scan before the
        // messages line and the table.
        MatchListParser p = parse(W, "<font size=+1 color=#cc0066>There are no matches where you can move.</font>", M, T, E1, U);
        assertTrue(p.isLoggedIn());
        assertFalse(p.isMessagesWaiting());
        assertEquals(List.of(), p.getMatches());
    }
}
