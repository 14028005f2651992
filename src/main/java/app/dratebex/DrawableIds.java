package app.dratebex;

/**
 * The fields are static but not final, so they are not compile-time constants.
 */
public abstract class DrawableIds {
    /**
     * The icon values run without gaps from iconA to iconJ, and iconA is one past badgeZ
     * (2131230855 + 1 = 2131230856).
     */
    public static int iconA = 2131230856;
    public static int iconB = 2131230857;
    public static int iconC = 2131230858;
    public static int iconD = 2131230859;
    public static int iconE = 2131230860;
    public static int iconF = 2131230861;
    public static int iconG = 2131230862;
    public static int iconH = 2131230863;
    public static int iconI = 2131230864;
    public static int iconJ = 2131230865;


    /**
     * The badge values run without gaps from badgeA to badgeZ, 26 values in all.
     */
    public static int badgeA = 2131230830;
    public static int badgeB = 2131230831;
    public static int badgeC = 2131230832;
    public static int badgeD = 2131230833;
    public static int badgeE = 2131230834;
    public static int badgeF = 2131230835;
    public static int badgeG = 2131230836;
    public static int badgeH = 2131230837;
    public static int badgeI = 2131230838;
    public static int badgeJ = 2131230839;
    public static int badgeK = 2131230840;
    public static int badgeL = 2131230841;
    public static int badgeM = 2131230842;
    public static int badgeN = 2131230843;
    public static int badgeO = 2131230844;
    public static int badgeP = 2131230845;
    public static int badgeQ = 2131230846;
    public static int badgeR = 2131230847;
    public static int badgeS = 2131230848;
    public static int badgeT = 2131230849;
    public static int badgeU = 2131230850;
    public static int badgeV = 2131230851;
    public static int badgeW = 2131230852;
    public static int badgeX = 2131230853;
    public static int badgeY = 2131230854;
    public static int badgeZ = 2131230855;
}
