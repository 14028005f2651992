/*
 * Holds six static, non-final int fields; login here holds a different value from ViewIds.login.
 */
package app.dratebex;

public abstract class MenuIds {
    public static int activityMatchList = 2131492892;
    public static int login = 2131492896;
    public static int matchListItem = 2131492897;
    public static int matchPlayer = 2131492898;
    public static int settingsToolbar = 2131492900;
    public static int menuF = 2131492919;
}
