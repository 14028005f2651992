/*
 * Holds three static int fields, which are not final and can be reassigned.
 */
package app.dratebex;

public abstract class LayoutIds {
    public static int layoutMain = 2130903040;
    public static int layoutList = 2130903042;
    public static int layoutItem = 2130903043;
}
