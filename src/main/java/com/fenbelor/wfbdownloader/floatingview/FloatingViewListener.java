package com.fenbelor.wfbdownloader.floatingview;

/**
 * Told when the user has dropped the floating view onto the trash.
 */
public interface FloatingViewListener {
    /**
     * Called after the manager has already removed all its views from the window.
     */
    void onFinishFloatingView();
}
