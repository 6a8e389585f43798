/*
 * Each added view becomes its own overlay window with a DragListener that holds and changes that
 * window's layout params. One trash ImageView is shared by all views: it is added to the window
 * when a drag passes the touch slop and removed on drop, cancel or removeAllViewToWindow. A drop
 * within range of the trash removes every view and then calls the listener. The two trash icon ids
 * are read when the trash is shown and on each move, so they should be set before the first drag.
 */
package com.fenbelor.wfbdownloader.floatingview;

import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows views over other apps that the user can drag; dropped on the trash icon that shows at
 * the bottom centre while dragging, they leave the window and the listener is told.
 */
public class FloatingViewManager {

    private static final int TRASH_SIZE_DP = 64;
    private static final int TRASH_MARGIN_DP = 32;

    private final FloatingViewListener listener;
    private final WindowManager windowManager;
    private final DisplayMetrics metrics;
    /**
     * The distance in pixels a finger must travel before a touch counts as a drag rather than a
     * tap.
     */
    private final int touchSlop;
    /**
     * Holds every view added, so that removeAllViewToWindow can take all of them out.
     */
    private final List<View> views = new ArrayList<>();
    /**
     * The trash is shown only while this view has a parent.
     */
    private final ImageView trashView;
    private final int trashSize;
    private final int trashMargin;
    private int fixedTrashIcon;
    private int actionTrashIcon;

    public FloatingViewManager(Context context, FloatingViewListener listener) {
        this.listener = listener;
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        metrics = context.getResources().getDisplayMetrics();
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        trashView = new ImageView(context);
        // The dp sizes are converted to pixels, so a density of 2 gives a 128 px icon placed 64 px
        // above the bottom.
        trashSize = (int) (TRASH_SIZE_DP * metrics.density);
        trashMargin = (int) (TRASH_MARGIN_DP * metrics.density);
    }

    public void setFixedTrashIconImage(int resId) {
        fixedTrashIcon = resId;
    }

    public void setActionTrashIconImage(int resId) {
        actionTrashIcon = resId;
    }

    public void addViewToWindow(View view, Options options) {
        WindowManager.LayoutParams params = overlayParams(WindowManager.LayoutParams.WRAP_CONTENT);
        // With TOP and START gravity, x and y are offsets from the top left, which is how Options
        // gives them.
        params.gravity = Gravity.TOP | Gravity.START;
        params.x = options.floatingViewX;
        params.y = options.floatingViewY;
        // The listener keeps this params object and moves the window by changing it.
        view.setOnTouchListener(new DragListener(params));
        windowManager.addView(view, params);
        views.add(view);
    }

    public void removeAllViewToWindow() {
        hideTrash();
        for (View view : views) {
            windowManager.removeViewImmediate(view);
        }
        views.clear();
    }

    private WindowManager.LayoutParams overlayParams(int size) {
        // Overlays use TYPE_APPLICATION_OVERLAY from Android O onward and TYPE_PHONE before that.
        // Not focusable leaves key input to the app underneath, and no limits lets a view be
        // dragged past the screen edges.
        int type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                : WindowManager.LayoutParams.TYPE_PHONE;
        return new WindowManager.LayoutParams(size, size, type,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                PixelFormat.TRANSLUCENT);
    }

    private void showTrash() {
        trashView.setImageResource(fixedTrashIcon);
        WindowManager.LayoutParams params = overlayParams(trashSize);
        // The trash takes no touches, so a drop is detected only by isOverTrash on the bubble's
        // own events.
        params.flags |= WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
        params.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        // Under BOTTOM gravity, y counts up from the bottom edge.
        params.y = trashMargin;
        windowManager.addView(trashView, params);
    }

    private void hideTrash() {
        // This guard lets hideTrash run on a tap, a cancel or a removal when the trash was never
        // added.
        if (trashView.getParent() != null) {
            windowManager.removeViewImmediate(trashView);
        }
    }

    /** Whether a point on the screen is over the trash icon, or within half its size of it. */
    private boolean isOverTrash(float x, float y) {
        float centreX = metrics.widthPixels / 2f;
        // The centre sits a margin plus half an icon above the bottom edge, so 1920 - 64 - 64 =
        // 1792 at density 2. A point within one icon size of the centre on both axes counts, which
        // at a width of 1080 means x from 412 to 668.
        float centreY = metrics.heightPixels - trashMargin - trashSize / 2f;
        return Math.abs(x - centreX) <= trashSize && Math.abs(y - centreY) <= trashSize;
    }

    /**
     * Moves the view with the finger once it has gone past the touch slop; a touch that never
     * does is a click.
     */
    private class DragListener implements View.OnTouchListener {
        private final WindowManager.LayoutParams params;
        private float downX;
        private float downY;
        private int startX;
        private int startY;
        private boolean dragging;

        DragListener(WindowManager.LayoutParams params) {
            this.params = params;
        }

        @Override
        public boolean onTouch(View view, MotionEvent event) {
            // These offsets are measured from the last ACTION_DOWN and are read only by the move
            // and up cases.
            float dx = event.getRawX() - downX;
            float dy = event.getRawY() - downY;
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    downX = event.getRawX();
                    downY = event.getRawY();
                    // The window's position at touch down is kept, so a move places it at that
                    // position plus the finger's offset.
                    startX = params.x;
                    startY = params.y;
                    dragging = false;
                    break;
                case MotionEvent.ACTION_MOVE:
                    // The drag starts only once per touch and shows the trash once. With a slop of
                    // 16, a move of (10, 10) is 14.1 and stays a tap, while (12, 12) is 17 and
                    // starts a drag.
                    if (!dragging && Math.hypot(dx, dy) > touchSlop) {
                        dragging = true;
                        showTrash();
                    }
                    if (dragging) {
                        params.x = startX + (int) dx;
                        params.y = startY + (int) dy;
                        windowManager.updateViewLayout(view, params);
                        // The icon switches to the action image while the finger is over the trash
                        // and back again when it leaves.
                        trashView.setImageResource(isOverTrash(event.getRawX(), event.getRawY())
                                ? actionTrashIcon : fixedTrashIcon);
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    if (!dragging) {
                        // A touch that never passed the slop is handed to the view's click
                        // handling as a tap.
                        view.performClick();
                    } else if (isOverTrash(event.getRawX(), event.getRawY())) {
                        // Every window is removed before the listener is told, so the listener
                        // never sees views still showing.
                        removeAllViewToWindow();
                        listener.onFinishFloatingView();
                    } else {
                        hideTrash();
                    }
                    dragging = false;
                    break;
                case MotionEvent.ACTION_CANCEL:
                    hideTrash();
                    dragging = false;
                    break;
            }
            // Consuming every event, the down included, is what lets the later moves and the up
            // reach this listener.
            return true;
        }
    }

    /**
     * How a view is shown: its shape, its position from the top left of the screen (by default a
     * little below the top, at the left edge) and the way it moves.
     */
    public static class Options {
        public float shape;
        public int floatingViewX = 0;
        public int floatingViewY = 200;
        public int moveDirection;
    }
}
