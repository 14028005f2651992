package app.dratebex;

/**
 * The fields are static but not final. stringF to stringR run without gaps, but stringE sits two
 * below stringF, so the ids cannot be worked out from position.
 */
public abstract class StringIds {
    public static int stringA = 2131689507;
    public static int stringB = 2131689510;
    public static int stringC = 2131689542;
    public static int stringD = 2131689543;
    public static int stringE = 2131689554;
    public static int stringF = 2131689556;
    public static int stringG = 2131689557;
    public static int stringH = 2131689558;
    public static int stringI = 2131689559;
    public static int stringJ = 2131689560;
    public static int stringK = 2131689561;
    public static int stringL = 2131689562;
    public static int stringM = 2131689563;
    public static int stringN = 2131689564;
    public static int stringO = 2131689565;
    public static int stringP = 2131689566;
    public static int stringQ = 2131689567;
    public static int stringR = 2131689568;
    public static int stringS = 2131689580;
    public static int stringT = 2131689584;
    public static int stringU = 2131689585;
    public static int stringV = 2131689586;
}
