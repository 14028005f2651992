package com.dratebex.DGMobile;

/**
 * Callbacks that report refresh, position, loading, selection and visibility changes for a game
 * view.
 */
interface GameViewCallback {
    void onRefresh();
    void onPositionChanged(int position, int totalCount);
    void setLoading(boolean loading);
    void setSelected(boolean selected);
    void setVisible(boolean visible);
    void pressActionButton(boolean yesButton);
}
