/*
 * Holds two static int fields, which are not final and can be reassigned.
 */
package app.dratebex;

public abstract class AnimIds {
    public static int matchListMenu = 2131558401;
    public static int animB = 2131558402;
}
