package app.dratebex;

/**
 * The fields are static but not final, so they are not compile-time constants.
 */
public abstract class ColorIds {
    public static int colorA = 2131886082;
    public static int colorB = 2131886083;
    public static int colorC = 2131886084;
}
