package app.dratebex;

/**
 * The fields are static but not final, so they are not compile-time constants. The values rise in
 * order but have gaps, so no id can be worked out from a neighbour.
 */
public abstract class ViewIds {
    public static int viewA = 2131296259;
    public static int viewB = 2131296260;
    public static int viewC = 2131296262;
    public static int viewD = 2131296313;
    public static int viewE = 2131296319;
    public static int viewF = 2131296320;
    public static int viewG = 2131296321;
    public static int viewH = 2131296334;
    public static int viewI = 2131296342;
    public static int viewJ = 2131296376;
    public static int viewK = 2131296405;
    public static int viewL = 2131296406;
    public static int viewM = 2131296408;
    public static int viewN = 2131296415;
    public static int viewO = 2131296426;
    public static int viewP = 2131296429;
    public static int viewQ = 2131296439;
    public static int viewR = 2131296440;
    public static int viewS = 2131296441;
    public static int viewT = 2131296473;
    public static int viewU = 2131296502;
    public static int viewV = 2131296512;
}
