// A plain stand-in for the DrateBex game server, written for tests and the start.
// It judges no backgammon rules: each match is a fixed page state that a few requests move along.
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public class DrateBexStub {
    private enum State { MOVE, ROLL, DOUBLED, FORCED, GREEDY, FINISHED, AFTER }

    /** One match. Points 1..24 are counted the player's way: the player moves from 24 down to 1. */
    private static final class Match {
        final int id, length;
        final String key, opp, oppId;
        State state;
        int[] own = new int[25], their = new int[25];
        int die1, die2, cube = 1, myScore, oppScore, game = 1, bar;
        String result;

        Match(int id, int length, String opp, String oppId, State state) {
            this.id = id;
            this.key = "k" + (id - 100);
            this.length = length;
            this.opp = opp;
            this.oppId = oppId;
            this.state = state;
            startPosition();
        }

        void startPosition() {
            own = new int[25];
            their = new int[25];
            own[24] = 2; own[13] = 5; own[8] = 3; own[6] = 5;
            their[1] = 2; their[12] = 5; their[17] = 3; their[19] = 5;
            die1 = 0;
            die2 = 0;
            cube = 1;
            bar = 0;
        }

        String path() {
            return "/bg/move/" + id + "/" + key;
        }
    }

    public final List<String> received = Collections.synchronizedList(new ArrayList<>());
    /** The app version that the version user's comment names: the app refuses one above its own. */
    public volatile int supportedVersion = 3500;

    private final String userName, userId, password;
    private final Map<Integer, Match> matches = new TreeMap<>();
    private final Set<String> sessions = new HashSet<>();
    private final SecureRandom random = new SecureRandom();
    private int messagesServed = 0;
    private HttpServer server;

    private DrateBexStub(String userName, String userId, String password) {
        this.userName = userName;
        this.userId = userId;
        this.password = password;
        Match m = new Match(101, 5, "bob", "4712", State.MOVE);
        m.die1 = 5; m.die2 = 3; m.myScore = 1; m.oppScore = 2;
        m.own[24] = 1; m.bar = 1;
        add(m);
        add(new Match(102, 7, "carol", "4713", State.ROLL));
        add(new Match(103, 3, "bob", "4712", State.DOUBLED));
        m = new Match(104, 5, "dave", "4714", State.FORCED);
        m.die1 = 6; m.die2 = 5;
        add(m);
        m = new Match(105, 7, "carol", "4713", State.GREEDY);
        m.own = new int[25];
        m.their = new int[25];
        m.own[6] = 3; m.own[5] = 3; m.own[4] = 3; m.own[3] = 2; m.own[2] = 2; m.own[1] = 2;
        m.their[19] = 2; m.their[20] = 2; m.their[21] = 2; m.their[22] = 3; m.their[23] = 3; m.their[24] = 3;
        m.die1 = 6; m.die2 = 4;
        add(m);
        m = new Match(106, 3, "erin", "4715", State.FINISHED);
        m.myScore = 1;
        m.result = userName + " wins 1 point.";
        add(m);
    }

    private void add(Match m) {
        matches.put(m.id, m);
    }

    public static DrateBexStub start(String userName, String userId, String password) throws IOException {
        DrateBexStub stub = new DrateBexStub(userName, userId, password);
        stub.server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        stub.server.createContext("/", stub::handle);
        stub.server.start();
        return stub;
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    public synchronized void clearMatches() {
        matches.clear();
    }

    // ---- requests ----

    private void handle(HttpExchange ex) throws IOException {
        try {
            String method = ex.getRequestMethod();
            // The raw target is split by hand: a path such as "//bg/top" would otherwise be read
            // as a host name.
            String raw = ex.getRequestURI().toString().replaceFirst("^[a-zA-Z]+://[^/]*", "");
            int q = raw.indexOf('?');
            String path = decode((q < 0 ? raw : raw.substring(0, q)).replace("+", "%2B"));
            path = ("/" + path.replace("\"", "").replace("'", "")).replaceAll("/+", "/");
            List<String[]> fields = new ArrayList<>();
            parseFields(q < 0 ? null : raw.substring(q + 1), fields);
            parseFields(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), fields);
            StringBuilder entry = new StringBuilder(method).append(' ').append(path);
            Map<String, String> f = new LinkedHashMap<>();
            for (String[] kv : fields) {
                entry.append(' ').append(kv[0]).append('=').append(kv[1]);
                f.putIfAbsent(kv[0], kv[1]);
            }
            received.add(entry.toString());
            System.out.println(entry);
            System.out.flush();

            String cookie = null;
            String page;
            int status = 200;
            synchronized (this) {
                if (path.equals("/bg/login")) {
                    if (userName.equalsIgnoreCase(f.getOrDefault("login", "")) && password.equals(f.get("password"))) {
                        String token = Long.toHexString(random.nextLong() & Long.MAX_VALUE);
                        sessions.add(token);
                        cookie = "session=" + token + "; Path=/";
                        page = topPage();
                    } else {
                        page = loggedOutPage(true);
                    }
                } else if (path.startsWith("/bg/user/")) {
                    page = userPage(path.substring(9));
                } else if (!sessions.contains(sessionOf(ex))) {
                    page = loggedOutPage(false);
                } else if (path.equals("/") || path.equals("/bg") || path.equals("/bg/") || path.equals("/bg/top")) {
                    page = topPage();
                } else if (path.equals("/bg/nextgame")) {
                    page = nextMessage();
                } else if (path.startsWith("/bg/sendmsg/") || path.startsWith("/bg/invite/")) {
                    page = topPage();
                } else if (path.startsWith("/bg/move/")) {
                    String[] parts = path.split("/");
                    Match m = null;
                    try {
                        m = parts.length >= 5 ? matches.get(Integer.parseInt(parts[3])) : null;
                    } catch (NumberFormatException e) {
                        // not a match id
                    }
                    if (m == null || !m.key.equals(parts[4])) {
                        status = 404;
                        page = "<HTML><BODY><h3>No such match.</h3></BODY></HTML>";
                    } else {
                        page = act(m, f);
                    }
                } else {
                    status = 404;
                    page = "<HTML><BODY><h3>Not found.</h3></BODY></HTML>";
                }
            }
            byte[] bytes = page.getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "text/html; charset=UTF-8");
            if (cookie != null)
                ex.getResponseHeaders().add("Set-Cookie", cookie);
            ex.sendResponseHeaders(status, bytes.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(bytes);
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            ex.sendResponseHeaders(500, -1);
        } finally {
            ex.close();
        }
    }

    private static void parseFields(String text, List<String[]> out) {
        if (text == null || text.isEmpty())
            return;
        for (String pair : text.split("&")) {
            if (pair.isEmpty())
                continue;
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            out.add(new String[] {decode(k), decode(v)});
        }
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return s;
        }
    }

    private static String sessionOf(HttpExchange ex) {
        List<String> headers = ex.getRequestHeaders().get("Cookie");
        if (headers != null)
            for (String h : headers)
                for (String c : h.split(";")) {
                    c = c.trim();
                    if (c.startsWith("session="))
                        return c.substring(8);
                }
        return null;
    }

    /** Applies a submitted action when it fits the match's state, then answers the match page. */
    private String act(Match m, Map<String, String> f) {
        String submit = f.get("submit");
        if (f.containsKey("commit") || "To Top".equals(submit) || "Next Game".equals(submit))
            return topPage();
        if (submit == null)
            return matchPage(m);
        State s = m.state;
        switch (submit) {
            case "Roll Dice":
                if (s == State.ROLL) {
                    m.state = State.MOVE;
                    // Each roll in this stub gives 5 and 3, while a real backgammon server rolls
                    // the dice at random.
                    m.die1 = 5;
                    m.die2 = 3;
                }
                break;
            case "Double":
                if (s == State.ROLL)
                    m.state = State.AFTER;
                break;
            case "Accept":
                if (s == State.DOUBLED) {
                    m.cube *= 2;
                    m.state = State.AFTER;
                }
                break;
            case "Decline":
                if (s == State.DOUBLED) {
                    m.oppScore += m.cube;
                    m.result = userName + " declines the cube action. " + m.opp + " wins " + m.cube
                            + (m.cube == 1 ? " point." : " points.");
                    m.state = State.FINISHED;
                }
                break;
            case "Submit Move":
                if (s == State.MOVE || s == State.GREEDY)
                    m.state = State.AFTER;
                break;
            case "Submit Forced Move":
                if (s == State.FORCED)
                    m.state = State.AFTER;
                break;
            case "Submit Greedy Bearoff":
                if (s == State.GREEDY)
                    m.state = State.AFTER;
                break;
            case "Next":
                if (s == State.FINISHED) {
                    m.startPosition();
                    m.game++;
                    m.result = null;
                    m.state = State.ROLL;
                }
                break;
            default:
                break;
        }
        if (m.state == State.AFTER) {
            m.die1 = 0;
            m.die2 = 0;
        }
        return matchPage(m);
    }

    // ---- pages ----

    private String loggedOutPage(boolean failed) {
        List<String> l = new ArrayList<>();
        l.add("<HTML><HEAD><TITLE>DrateBex</TITLE></HEAD><BODY>");
        l.add("<h2>DrateBex Backgammon</h2>");
        if (failed)
            l.add("<h4><font color=ff0000>We cannot validate the user name and password entered</font></h4>");
        l.add("<FORM METHOD=POST ACTION=/bg/login>");
        l.add("Name: <INPUT TYPE=text NAME=login> Password: <INPUT TYPE=password NAME=password>");
        l.add("<INPUT TYPE=submit VALUE=Login></FORM>");
        l.add("</BODY></HTML>");
        return String.join("\n", l);
    }

    private String topPage() {
        List<String> l = new ArrayList<>();
        l.add("<HTML><HEAD><TITLE>DrateBex</TITLE></HEAD><BODY>");
        l.add("<h2>Welcome to DrateBex, " + userName + "!</h2>");
        if (messagesServed < 3)
            l.add("You have <b><a href=/bg/nextgame>Messages!</a></b>");
        int n = 0;
        for (Match m : matches.values()) {
            if (m.state == State.AFTER)
                continue;
            if (n == 0) {
                l.add("<TABLE CELLSPACING=3><CAPTION><FONT SIZE=+1>Matches where you can move:</FONT></CAPTION>");
                l.add("<TR><TH>&nbsp;</TH><TH>Match</TH><TH>You</TH><TH>Opp</TH><TH>Game</TH><TH>Clock</TH><TH>Opponent</TH><TH>&nbsp;</TH><TH>&nbsp;</TH></TR>");
            }
            n++;
            l.add("<TR>");
            l.add("<TD>" + n + ". </TD>");
            l.add("<TD><B>" + m.length + " point match</B></TD>");
            l.add("<TD ALIGN=center>" + m.myScore + "</TD>");
            l.add("<TD ALIGN=center>" + m.oppScore + "</TD><TD ALIGN=center>" + m.game + "</TD>");
            l.add("<TD ALIGN=center>3 days</TD>");
            l.add("<TD ALIGN=center><A HREF=/bg/user/" + m.oppId + ">" + m.opp + "</A></TD>");
            l.add("<TD>&nbsp;</TD>");
            l.add("<TD><A HREF=" + m.path() + ">Move</A></TD>");
            l.add("</TR>");
        }
        if (n == 0)
            l.add("<font size=+1 color=#cc0066>There are no matches where you can move.</font>");
        else
            l.add("</TABLE>");
        l.add("<p>View <A HREF=/bg/user/" + userId + "?days=30>your user page</A>");
        l.add("</BODY></HTML>");
        return String.join("\n", l);
    }

    private String userPage(String id) {
        return String.join("\n",
                "<HTML><HEAD><TITLE>DrateBex User " + id + "</TITLE></HEAD><BODY>",
                "<TABLE>",
                "<TR><TH ALIGN=RIGHT>User</TH><TD>" + id + "</TD></TR>",
                "<TR><TH ALIGN=RIGHT>Comment</TH>",
                "<TD>DG Mobile supported version: [DGM " + supportedVersion + "]</TD></TR>",
                "</TABLE>",
                "</BODY></HTML>");
    }

    /** The quick message, the invitation and the telegram, each once; then the top page. */
    private String nextMessage() {
        int which = messagesServed;
        if (which < 3)
            messagesServed++;
        if (which == 0)
            return String.join("\n",
                    "<HTML><HEAD><TITLE>DrateBex Message</TITLE></HEAD><BODY>",
                    "<H3>You have received the following quick message from <A HREF=/bg/user/4712>bob</a>:</H3>",
                    "Hi " + userName + ", good game yesterday!",
                    "Same time next week?",
                    "<HR><FORM action=/bg/sendmsg/4712 METHOD=POST>",
                    "<TEXTAREA NAME=text ROWS=4 COLS=60></TEXTAREA>",
                    "<INPUT TYPE=submit NAME=submit VALUE=\"Send\"></FORM>",
                    "</BODY></HTML>");
        if (which == 1)
            return String.join("\n",
                    "<HTML><HEAD><TITLE>DrateBex Invitation</TITLE></HEAD><BODY>",
                    "<H3><A HREF=/bg/user/4713>carol</A> invites you to a match</H3>",
                    "Match length: 5 points<br>",
                    "Time limit: 3 days per move<br>",
                    "<pre>",
                    "Looking forward to it!</pre>",
                    "<FORM METHOD=GET ACTION=/bg/invite/201>",
                    "<INPUT TYPE=radio NAME=action VALUE=accept> Accept <INPUT TYPE=radio NAME=action VALUE=decline> Decline",
                    "<INPUT TYPE=submit NAME=submit VALUE=\"Submit\"></FORM>",
                    "</BODY></HTML>");
        if (which == 2)
            return String.join("\n",
                    "<HTML><HEAD><TITLE>DrateBex Telegram</TITLE></HEAD><BODY>",
                    "<H3>Telegram</H3>",
                    "<PRE>",
                    "The server will be down for maintenance on Sunday.",
                    "Thank you for playing at DrateBex.",
                    "</PRE>",
                    "</BODY></HTML>");
        return topPage();
    }

    private String matchPage(Match m) {
        List<String> l = new ArrayList<>();
        String action = m.path();
        l.add("<HTML><HEAD><TITLE>DrateBex: " + userName + " vs. " + m.opp + "</TITLE></HEAD><BODY>");
        l.add("<p>" + m.length + " point match, game " + m.game + ", against <b><A HREF=/bg/user/" + m.oppId + ">" + m.opp + "</a></b><td>");
        switch (m.state) {
            case MOVE:
            case GREEDY:
                l.add("<h4>Please make a checker move.</h4>");
                break;
            case ROLL:
                l.add("<h4>It is your turn to roll or double.</h4>");
                break;
            case DOUBLED:
                l.add("<h4>" + m.opp + " has doubled.</h4>");
                break;
            case FORCED:
                l.add("<h4>You have a forced move.</h4>");
                break;
            case FINISHED:
                l.add("<h4>" + m.result + "</h4><table border=1><caption><u>Score</u></caption>");
                l.add("<tr><td>" + userName + "</td><td>" + m.myScore + "</td></tr><tr><td>" + m.opp + "</td><td>" + m.oppScore + "</td></tr></table>");
                break;
            case AFTER:
                l.add("<h4>Your turn has been sent to " + m.opp + ".</h4>");
                break;
        }
        board(m, l);
        switch (m.state) {
            case MOVE:
            case GREEDY:
                l.add("<form action=" + action + " method=post>");
                l.add("<input type=text name=move size=20>");
                l.add("<input type=submit name=submit value=\"Submit Move\"></form>");
                if (m.state == State.GREEDY) {
                    StringBuilder move = new StringBuilder();
                    for (int d : dice(m))
                        move.append((char) ('a' + d - 1));
                    l.add("<form method=get action=" + action + ">");
                    l.add("<input type=hidden name=move value=" + move + "><input type=submit name=submit value=\"Submit Greedy Bearoff\">");
                    l.add("</form>");
                }
                break;
            case ROLL:
                form(l, action, "Roll Dice", false);
                form(l, action, "Double", true);
                break;
            case DOUBLED:
                form(l, action, "Accept", true);
                form(l, action, "Decline", true);
                break;
            case FORCED:
                form(l, action, "Submit Forced Move", false);
                break;
            case FINISHED:
                l.add("<form method=get action=" + action + ">");
                l.add("<input type=submit value=Next name=submit>");
                l.add("</form>");
                break;
            case AFTER:
                l.add("<b>You may chat with <i>" + m.opp + "</i>:</b>");
                l.add("<PRE>");
                l.add("Good luck, " + userName + "!");
                l.add("</PRE>");
                l.add("<form method=post action=" + action + ">");
                l.add("<input type=hidden name=commit value=1>");
                l.add("<textarea name=chat rows=3 cols=60></textarea>");
                l.add("<input type=submit name=submit value=\"Next Game\">");
                l.add("<input type=submit name=submit value=\"To Top\"></form>");
                break;
        }
        l.add("</BODY></HTML>");
        return String.join("\n", l);
    }

    /** A posted form with one submit button, and its verify box when asked. */
    private static void form(List<String> l, String action, String submit, boolean verify) {
        l.add("<form action=" + action + " method=post>");
        l.add("<input type=submit name=submit value=\"" + submit + "\">");
        if (verify)
            l.add(" <input type=checkbox name=verify value=\"" + submit + "\">Verify");
        l.add("</form>");
    }

    private static int[] dice(Match m) {
        if (m.die1 == 0)
            return new int[0];
        return m.die1 == m.die2 ? new int[] {m.die1, m.die1, m.die1, m.die1} : new int[] {m.die1, m.die2};
    }

    /** A point the player may move from, worked out the way the app's own board does it. */
    private static boolean movable(Match m, int p) {
        if (m.own[p] <= 0)
            return false;
        int farthest = 0;
        for (int q = 24; q >= 1 && farthest == 0; q--)
            if (m.own[q] > 0)
                farthest = q;
        for (int d : dice(m)) {
            int dest = p - d;
            if (dest < 0)
                dest = (p == farthest && p <= 6) ? 0 : -1;
            else if (dest == 0 && farthest > 6)
                dest = -1;
            if (dest == 0 || (dest > 0 && m.their[dest] < 2))
                return true;
        }
        return false;
    }

    /** The full-size board, image set 1, with 13..24 along the top and 12..1 along the bottom. */
    private void board(Match m, List<String> l) {
        boolean links = m.state == State.MOVE || m.state == State.GREEDY;
        int myPips = 25 * m.bar, oppPips = 0;
        for (int p = 1; p <= 24; p++) {
            myPips += m.own[p] * p;
            oppPips += m.their[p] * (25 - p);
        }
        l.add("<TABLE BORDER=0 CELLSPACING=0 CELLPADDING=0 BGCOLOR=#006600>");
        l.add("<TR><TD BGCOLOR=#FFFF66 ALIGN=center><FONT SIZE=+1><B>" + m.opp + "</B></FONT><BR>" + oppPips
                + " pips<BR>score: <B>" + m.oppScore + "</B></TD></TR>");
        l.add("<TR>");
        for (int p = 13; p <= 24; p++)
            l.add("<TD ALIGN=CENTER>" + p + "</TD>");
        l.add("</TR>");
        l.add("<TR>");
        for (int p = 13; p <= 24; p++) {
            l.add(point(m, p, links));
            if (p == 18)
                l.add("<TD><IMG SRC=/images/1/bar_y.gif ALT=0></TD>");
        }
        l.add("<TD><IMG SRC=/images/1/off_y.gif ALT=0></TD>");
        l.add("</TR>");
        l.add("<TR>");
        l.add("<TD><IMG SRC=/images/1/cube" + m.cube + ".gif ALT=" + m.cube + "></TD>");
        l.add("<TD COLSPAN=6>&nbsp;</TD>");
        for (int d : new int[] {m.die1, m.die2})
            if (d > 0)
                l.add("<TD><IMG SRC=/images/1/die" + d + ".gif ALT=" + d + "></TD>");
        l.add("<TD VALIGN=middle>" + m.length + " Point Match</TD>");
        l.add("</TR>");
        l.add("<TR>");
        for (int p = 12; p >= 1; p--) {
            l.add(point(m, p, links));
            if (p == 7)
                l.add(links && m.bar > 0 ? "<TD><A HREF=" + m.path() + "?from=bar><IMG SRC=/images/1/bar_b.gif ALT=b" + m.bar + "></A></TD>"
                        : "<TD><IMG SRC=/images/1/bar_b.gif ALT=b" + m.bar + "></TD>");
        }
        l.add("<TD><IMG SRC=/images/1/off_b.gif ALT=b0></TD>");
        l.add("</TR>");
        l.add("<TR>");
        for (int p = 12; p >= 1; p--)
            l.add("<TD ALIGN=CENTER>" + p + "</TD>");
        l.add("</TR>");
        l.add("<TR><TD BGCOLOR=#9999FF ALIGN=center><FONT SIZE=+1><B>" + userName + "</B></FONT><BR>" + myPips
                + " pips<BR>score: <B>" + m.myScore + "</B></TD></TR>");
        l.add("</TABLE>");
    }

    private static String point(Match m, int p, boolean links) {
        String alt = m.own[p] > 0 ? "b" + m.own[p] : m.their[p] > 0 ? "y" + m.their[p] : "_";
        String img = "<IMG SRC=/images/1/pt_" + (alt.equals("_") ? "e" : alt.substring(0, 1)) + ".gif BORDER=0 ALT=" + alt + ">";
        if (links && movable(m, p))
            return "<TD><A HREF=\"" + m.path() + "?from=" + p + "\">" + img + "</A></TD>";
        return "<TD>" + img + "</TD>";
    }
}
