package app.dratebex;

/**
 * The fields are static but not final. mcNotificationKey to undo run without gaps, but
 * matchLengthFormat sits two below mcNotificationKey, so the ids cannot be worked out from
 * position.
 */
public abstract class StringIds {
    public static int ccNotificationKey = 2131689507;
    public static int finishedFormat = 2131689510;
    public static int finishedWithChatFormat = 2131689542;
    public static int imNotificationKey = 2131689543;
    public static int matchLengthFormat = 2131689554;
    public static int mcNotificationKey = 2131689556;
    public static int messageSeparator = 2131689557;
    public static int notificationIntervalKey = 2131689558;
    public static int notificationRingtoneKey = 2131689559;
    public static int notificationVibrateKey = 2131689560;
    public static int notificationsCategoryTitle = 2131689561;
    public static int prefBoardStyle = 2131689562;
    public static int prefLargeDrawing = 2131689563;
    public static int prefMoveArrows = 2131689564;
    public static int prefShowBanner = 2131689565;
    public static int ringtoneSilentSummary = 2131689566;
    public static int ttNotificationKey = 2131689567;
    public static int undo = 2131689568;
    public static int unlimitedMatch = 2131689580;
    public static int versionCategoryTitle = 2131689584;
    public static int versionTitlePrefix = 2131689585;
    public static int versionUser = 2131689586;
}
