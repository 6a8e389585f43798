/*
 * Robolectric tests for the bubble service that read the overlay windows through the shadow window
 * manager. A tap on the bubble opens the start screen, and dragging the bubble onto the trash
 * removes every window and stops the service.
 */
package com.fenbelor.wfbdownloader.floatview;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import com.fenbelor.wfbdownloader.MainActivity;
import com.fenbelor.wfbdownloader.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FloatViewServiceTest {

    private final Context app = RuntimeEnvironment.getApplication();
    private final WindowManager windowManager = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);

    private List<View> windowViews() {
        return ((ShadowWindowManagerImpl) shadowOf(windowManager)).getViews();
    }

    private ServiceController<FloatViewService> startBubble() {
        // The x and y extras, passed as floats, place the bubble at 40, 300.
        Intent intent = new Intent(app, FloatViewService.class).putExtra("x", 40f).putExtra("y", 300f);
        return Robolectric.buildService(FloatViewService.class, intent).create().startCommand(0, 1);
    }

    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    @Test
    public void bubbleShowsOnceAndATapOpensTheApp() {
        ServiceController<FloatViewService> controller = startBubble();
        // The service has to be in the foreground with notification id 9083150.
        assertEquals(9083150, shadowOf(controller.get()).getLastForegroundNotificationId());
        // A second start without extras must still return START_REDELIVER_INTENT and must not add
        // a second bubble.
        assertEquals(Service.START_REDELIVER_INTENT,
                controller.get().onStartCommand(new Intent(app, FloatViewService.class), 0, 2));
        assertEquals(1, windowViews().size());
        View bubble = windowViews().get(0);
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) bubble.getLayoutParams();
        assertEquals(40, params.x);
        assertEquals(300, params.y);

        // A down and an up at the same point never pass the touch slop, so they count as a tap.
        touch(bubble, MotionEvent.ACTION_DOWN, 60, 320);
        touch(bubble, MotionEvent.ACTION_UP, 60, 320);
        Intent open = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        // The start screen is opened from a service, so the intent needs FLAG_ACTIVITY_NEW_TASK.
        assertTrue((open.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        // The tap also stores true under "air" in the default shared preferences.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("air", false));

        controller.destroy();
        // Destroying the service must take the bubble out of the window.
        assertEquals(0, windowViews().size());
    }

    @Test
    public void bubbleDraggedOntoTheTrashStopsTheService() {
        ServiceController<FloatViewService> controller = startBubble();
        View bubble = windowViews().get(0);
        DisplayMetrics metrics = app.getResources().getDisplayMetrics();
        float trashX = metrics.widthPixels / 2f;
        // The manager puts the trash centre 32 dp plus half of 64 dp above the bottom, which adds
        // up to 64 dp.
        float trashY = metrics.heightPixels - 64 * metrics.density;

        touch(bubble, MotionEvent.ACTION_DOWN, 60, 320);
        // A 120 px move upward passes the touch slop, so the trash is added as the second window
        // view.
        touch(bubble, MotionEvent.ACTION_MOVE, 60, 200);
        assertEquals(2, windowViews().size());
        ImageView trash = (ImageView) windowViews().get(1);
        assertEquals(R.drawable.ic_trash_fixed, shadowOf(trash.getDrawable()).getCreatedFromResId());
        touch(bubble, MotionEvent.ACTION_MOVE, trashX, trashY);
        // Over the trash, the icon switches from the fixed image to the action image.
        assertEquals(R.drawable.ic_trash_action, shadowOf(trash.getDrawable()).getCreatedFromResId());

        touch(bubble, MotionEvent.ACTION_UP, trashX, trashY);
        // The drop removes the bubble and the trash together, and the service then stops itself.
        assertEquals(0, windowViews().size());
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());
    }
}
