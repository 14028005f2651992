/*
 * Holds 36 static int fields in six groups of six faces, whose values together fill the unbroken
 * span from opponentDie1 to style2PlayerDie6; the block declared later holds the lower values.
 * Within a group, face n sits at the group's first value plus n - 1, e.g. playerDie4 = 2131230836
 * + 3 = 2131230839. The fields are not final, so reassigning one would break that run.
 */
package app.dratebex;

public abstract class DrawableIds {
    /**
     * The icon values run without gaps from style2OpponentDie3 to style2PlayerDie6, and
     * style2OpponentDie3 is one past style2OpponentDie2 (2131230855 + 1 = 2131230856).
     */
    public static int style2OpponentDie3 = 2131230856;
    public static int style2OpponentDie4 = 2131230857;
    public static int style2OpponentDie5 = 2131230858;
    public static int style2OpponentDie6 = 2131230859;
    /**
     * A style's player group starts six above its opponent group: 2131230854 + 6 = 2131230860.
     */
    public static int style2PlayerDie1 = 2131230860;
    public static int style2PlayerDie2 = 2131230861;
    public static int style2PlayerDie3 = 2131230862;
    public static int style2PlayerDie4 = 2131230863;
    public static int style2PlayerDie5 = 2131230864;
    public static int style2PlayerDie6 = 2131230865;


    /**
     * The badge values run without gaps from opponentDie1 to style2OpponentDie2, 26 values in
     * all.
     */
    public static int opponentDie1 = 2131230830;
    public static int opponentDie2 = 2131230831;
    public static int opponentDie3 = 2131230832;
    public static int opponentDie4 = 2131230833;
    public static int opponentDie5 = 2131230834;
    public static int opponentDie6 = 2131230835;
    /**
     * Starts six above opponentDie1 (2131230830 + 6 = 2131230836), because each group holds six
     * faces.
     */
    public static int playerDie1 = 2131230836;
    public static int playerDie2 = 2131230837;
    public static int playerDie3 = 2131230838;
    public static int playerDie4 = 2131230839;
    public static int playerDie5 = 2131230840;
    public static int playerDie6 = 2131230841;
    /**
     * The style1 groups start twelve above opponentDie1, and style2OpponentDie1 sits twenty-four
     * above it.
     */
    public static int style1OpponentDie1 = 2131230842;
    public static int style1OpponentDie2 = 2131230843;
    public static int style1OpponentDie3 = 2131230844;
    public static int style1OpponentDie4 = 2131230845;
    public static int style1OpponentDie5 = 2131230846;
    public static int style1OpponentDie6 = 2131230847;
    public static int style1PlayerDie1 = 2131230848;
    public static int style1PlayerDie2 = 2131230849;
    public static int style1PlayerDie3 = 2131230850;
    public static int style1PlayerDie4 = 2131230851;
    public static int style1PlayerDie5 = 2131230852;
    public static int style1PlayerDie6 = 2131230853;
    public static int style2OpponentDie1 = 2131230854;
    public static int style2OpponentDie2 = 2131230855;
}
