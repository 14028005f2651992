package com.dratebex.DGMobile;

/**
 * Callbacks that report refresh, position, undo, selection and visibility changes for a game
 * view.
 */
interface GameViewCallback {
    void onRefresh();
    void onPositionChanged(int position, int totalCount);
    void setUndoShown(boolean shown);
    void setSelected(boolean selected);
    void setVisible(boolean visible);
    void pressActionButton(boolean yesButton);
}
