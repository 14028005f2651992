/*
 * Holds two static int fields, which are not final and can be reassigned.
 */
package app.dratebex;

public abstract class AttrIds {
    public static int attrColor = 2130837529;
    public static int attrSize = 2130837530;
}
