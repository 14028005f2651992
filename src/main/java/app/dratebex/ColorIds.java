/*
 * Holds three static int fields, which are not final and can be reassigned.
 */
package app.dratebex;

public abstract class ColorIds {
    public static int generalPreferences = 2131886082;
    public static int notificationPreferences = 2131886083;
    public static int preferenceHeaders = 2131886084;
}
