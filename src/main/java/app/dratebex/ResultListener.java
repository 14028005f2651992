package app.dratebex;

/**
 * Hears of a sideways swipe: true for a leftward one, false for a rightward one.
 */
public interface ResultListener {
    void onResult(boolean leftSwipe);
}
