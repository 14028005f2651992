package app.dratebex;

/**
 * The callback carries only a success flag, with no detail of why a request failed.
 */
public interface ResultListener {
    void onResult(boolean resultOk);
}
