/*
 * Scans the lines of a fetched page once, from the constructor, as a line-by-line state machine.
 * It first looks for the welcome line that sets loggedIn and the user name, then for the caption
 * that opens the list of matches where the user can move. After that it reads each numbered row,
 * line by line, into a MatchEntry. The loop stops at the link to the user's page, after which each
 * entry is stamped with the user and owner names. The getters read back the results.
 */
package app.dratebex;

import com.dratebex.DGMobile.AppUtils;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Class to parse the dratebex list of matches.
 * The class expects a populated ArrayList of lines of the page.
 * Processing parameters are tightly bound to the format presented on the web page.
 */
public class MatchListParser {
    private final ArrayList lines;
    /**
     * Counts the rows opened so far; it also counts rows that are later dropped for lacking a move
     * link.
     */
    private int matchIndex = 0;
    private boolean messagesWaiting = false;
    private final String pendingName = null;
    private boolean loggedIn = false;
    private ArrayList matches = null;

    /**
     * With null lines parse never runs, so getMatches returns null and both flags stay false.
     */
    public MatchListParser(ArrayList lines) {
        this.lines = lines;
        if (this.lines != null) {
            parse();
        }
    }

    private void parse() {
        this.matches = new ArrayList();
        // The flags below record which line of the current row comes next; each row spans a title
        // line, two value cells, a clock, an opponent link, one skipped line and a move link.
        boolean inMatchList = false;
        String ownerName = null;
        boolean foundUserName = false;
        boolean parseItem = false;
        String userName = null;
        MatchEntry me = new MatchEntry();
        boolean cellRead = false;
        boolean titleFound = false;
        boolean tableStart = false;
        boolean idFound = false;
        boolean clockFound = false;
        boolean roundRead = false;
        this.matchIndex = 0;
        // Collects the row's value cells in order; they are assigned to player and opponent only
        // once the move link arrives.
        ArrayList lv = new ArrayList();
        Iterator it = this.lines.iterator();
        // Ends once the owner name is found or the lines run out, so no line after the user link
        // is read.
        while (it.hasNext() && !foundUserName) {
            String str = (String) it.next();
            if (inMatchList) {
                if (tableStart) {
                    // cell text is read from a fixed offset of 17 characters into the line
                    if (!titleFound) {
                        // A bold title starts right after the seven characters of "<TD><B>"; any
                        // other leading tag is skipped by finding its closing ">".
                        if (str.startsWith("<TD><B>")) {
                            me.matchTitle = str.substring(7, str.indexOf("<", 7));
                        } else if (str.startsWith("<TD><")) {
                            int s = str.indexOf(">", 4) + 1;
                            me.matchTitle = str.substring(s, str.indexOf("<", s));
                        } else {
                            int s = str.indexOf(">") + 1;
                            me.matchTitle = str.substring(s, str.indexOf("<", s));
                            int c = str.indexOf("center>") + 7;
                            lv.add(str.substring(c, str.indexOf("<", c)));
                            cellRead = true;
                        }
                        titleFound = true;
                    } else if (!cellRead) {
                        // Each of these substrings throws StringIndexOutOfBoundsException if the
                        // line is shorter than 17 characters or has no "<" after that point.
                        lv.add(str.substring(17, str.indexOf("<", 17)));
                        cellRead = true;
                    } else if (!roundRead) {
                        String cell = str.substring(17, str.indexOf("<", 17));
                        lv.add(cell);
                        // A "-" cell means no round; otherwise the round is the text after
                        // "=center>" up to "</TD", which can differ from the cell value.
                        if (cell.equals("-")) {
                            me.round = "-";
                        } else {
                            int s = str.indexOf("=center>", 17) + 8;
                            me.round = str.substring(s, str.indexOf("</TD", s));
                        }
                        roundRead = true;
                    } else if (!clockFound) {
                        me.clock = str.substring(17, str.indexOf("<", 17));
                        clockFound = true;
                    } else if (!idFound) {
                        // For example, "...user/42>Ann<..." gives opponentId "42" and opponentName
                        // "Ann"; the search starts at index 18.
                        int s = str.indexOf("user/", 18) + 5;
                        int f = str.indexOf(">", s);
                        me.opponentId = str.substring(s, f);
                        me.opponentName = str.substring(f + 1, str.indexOf("<", f + 1));
                        idFound = true;
                    } else if (!parseItem) {
                        parseItem = true;
                    } else {
                        me.moveUrl = AppUtils.extractLink(str);
                        if (me.moveUrl != null) {
                            // For example, a link ".../move/1234/abc" yields 1234; a non-numeric
                            // segment throws NumberFormatException out of the constructor.
                            me.matchId = Integer.parseInt(me.moveUrl.split("move/")[1].split("/")[0]);
                            // The first collected value becomes player and every later one
                            // overwrites opponent, so with the usual two values each field gets
                            // one.
                            int i = 0;
                            Iterator cells = lv.iterator();
                            while (cells.hasNext()) {
                                String value = (String) cells.next();
                                if (i < 1) {
                                    me.player = value;
                                } else {
                                    me.opponent = value;
                                }
                                i++;
                            }
                            this.matches.add(me);
                        }
                        // Resets whether or not a link was found, so a row without one is dropped
                        // and the next numbered row starts afresh.
                        me = new MatchEntry();
                        lv = new ArrayList();
                        tableStart = false;
                        titleFound = false;
                        cellRead = false;
                        roundRead = false;
                        clockFound = false;
                        idFound = false;
                        parseItem = false;
                    }
                } else if (str.startsWith("<TD>" + (this.matchIndex + 1) + ". </TD>")) {
                    this.matchIndex++;
                    tableStart = true;
                } else if (str.startsWith("<p>View <A HREF=/bg/user/")) {
                    // the link to the user's page ends the list of matches
                    ownerName = str.substring(str.indexOf("user/") + 5, str.indexOf("?"));
                    foundUserName = true;
                }
            } else if (this.loggedIn && str.startsWith("<font size=+1 color=#cc0066>There are no matches where you can move.")) {
                return;
            } else {
                // A rejected login or the sleeping notice ends parsing with loggedIn false and an
                // empty list.
                if (!this.loggedIn && str.startsWith("<h4><font color=ff0000>We cannot validate the user name and password entered</font></h4>")) {
                    return;
                }
                if (!this.loggedIn && str.contains("DrateBex is sleeping -- SHH!!")) {
                    return;
                }
                if (!this.loggedIn && str.startsWith("<h2>Welcome to DrateBex, ")) {
                    // The user name runs from two characters after the first comma to two
                    // characters before the first "/".
                    userName = str.substring(str.indexOf(",") + 2, str.indexOf("/") - 2);
                    this.loggedIn = true;
                } else if (this.loggedIn && str.contains("You have <b><a href=/bg/nextgame>Messages!</a>")) {
                    this.messagesWaiting = true;
                } else if (this.loggedIn && str.startsWith("<TABLE CELLSPACING=3><CAPTION><FONT SIZE=+1>Matches where you can move:")) {
                    inMatchList = true;
                }
            }
        }
        // Names are stamped only when both the welcome line and the user link were seen; otherwise
        // entries keep null userName and ownerName. The new list holds the same entry objects.
        if (!(userName == null || !foundUserName || ownerName == null)) {
            ArrayList updatedMatches = new ArrayList();
            it = this.matches.iterator();
            while (it.hasNext()) {
                me = (MatchEntry) it.next();
                me.userName = userName;
                me.ownerName = ownerName;
                updatedMatches.add(me);
            }
            this.matches = updatedMatches;
        }
    }

    public int getMatchIndex() {
        return this.matchIndex;
    }

    /**
     * Null when the constructor got null lines; otherwise it returns the parser's own list, not a
     * copy.
     */
    public ArrayList getMatches() {
        return this.matches;
    }

    public boolean isMessagesWaiting() {
        return this.messagesWaiting;
    }

    public boolean isLoggedIn() {
        return this.loggedIn;
    }
}
