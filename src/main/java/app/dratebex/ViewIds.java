/*
 * Holds 22 static int fields listed in ascending order of value; none of them is final, so any
 * code can reassign them.
 */
package app.dratebex;

public abstract class ViewIds {
    public static int actionLogout = 2131296259;
    public static int actionMessages = 2131296260;
    public static int actionRefresh = 2131296262;
    public static int actionSettings = 2131296313;
    public static int bannerText = 2131296319;
    public static int boardPanel = 2131296320;
    public static int boardView = 2131296321;
    public static int buttonPanel = 2131296334;
    public static int chatButton = 2131296342;
    public static int firstButton = 2131296376;
    public static int loadingIndicator = 2131296405;
    /**
     * Shares its name with MenuIds.login but holds a different value, so references must name the
     * class.
     */
    public static int login = 2131296406;
    public static int matchInfo = 2131296408;
    public static int matchText = 2131296415;
    public static int myScoreView = 2131296426;
    public static int oppScoreView = 2131296429;
    public static int password = 2131296439;
    public static int secondButton = 2131296440;
    public static int swipeRefresh = 2131296441;
    public static int undoButton = 2131296473;
    public static int username = 2131296502;
    public static int viewV = 2131296512;
}
