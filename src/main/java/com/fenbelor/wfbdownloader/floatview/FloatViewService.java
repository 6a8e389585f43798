/*
 * Keeps a bouncing icon floating above other apps while running as a foreground service.
 * onStartCommand inflates the icon, hands it to a FloatingViewManager with trash icons and a start
 * position taken from the intent, adds it to the window, then calls startForeground with an
 * ongoing minimum-priority notification. Tapping the icon stores an "air" preference and opens
 * MainActivity. When the manager reports the view finished, the service stops itself, and
 * onDestroy removes the views and clears the manager, so the next start builds a fresh one.
 */
package com.fenbelor.wfbdownloader.floatview;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.v7.app.NotificationCompat;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.fenbelor.wfbdownloader.MainActivity;
import com.fenbelor.wfbdownloader.R;
import com.fenbelor.wfbdownloader.Utility;
import com.fenbelor.wfbdownloader.floatingview.FloatingViewListener;
import com.fenbelor.wfbdownloader.floatingview.FloatingViewManager;

import java.lang.ref.WeakReference;

public class FloatViewService extends Service implements FloatingViewListener {
    private static final int NOTIFICATION_ID = 9083150;
    /**
     * Service binder
     */
    private IBinder floatViewServiceBinder;

    /**
     * {@link FloatingViewManager} for Service
     */
    FloatingViewManager mFloatingViewManager;

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // The binder is only created in onStartCommand, so a bind that arrives before any start
        // gets null here.
        return floatViewServiceBinder;
    }

    @SuppressLint("InflateParams")
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // A second start while the manager exists only returns, so repeated starts never add a
        // second floating view; it asks for redelivery too, so a restart never gets a null intent.
        if (mFloatingViewManager != null) {
            return START_REDELIVER_INTENT;
        }

        // A null parent is passed because the view goes into its own window rather than an
        // existing layout; the SuppressLint annotation covers that lint check.
        final View iconView = LayoutInflater.from(this).inflate(R.layout.floating_view, null, false);

        ImageView air = (ImageView) iconView.findViewById(R.id.air);
        Animation anim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.bounce);
        air.startAnimation(anim);

        // Get display metrics and windows manager.
        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        windowManager.getDefaultDisplay().getMetrics(metrics);

        // Prepare service binder.
        floatViewServiceBinder = new FloatingViewServiceBinder(this);

        // Create new FloatingViewManager for view.
        mFloatingViewManager = new FloatingViewManager(this, this);
        mFloatingViewManager.setFixedTrashIconImage(R.drawable.ic_trash_fixed);
        mFloatingViewManager.setActionTrashIconImage(R.drawable.ic_trash_action);

        // Set IconView for FloatingView.
        FloatingViewManager.Options options = new FloatingViewManager.Options();
        options.shape = 1.0f;
        // Missing extras read as 0, and only positive values override the manager's default
        // position: x=120.7 gives floatingViewX 120, while x=0 or x=-5 leaves the default.
        float y = intent.getFloatExtra("y", 0);
        float x = intent.getFloatExtra("x", 0);
        if (y > 0)
            options.floatingViewY = (int) y;
        if (x > 0)
            options.floatingViewX = (int) x;

        options.moveDirection = 0;
        mFloatingViewManager.addViewToWindow(iconView, options);
        iconView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(FloatViewService.this, MainActivity.class);
                // The flag is written before the activity starts, so it is already stored when
                // MainActivity opens.
                Utility.addToPref(getApplication(), "air", true);
                // The context is a service rather than an activity, so the activity has to be
                // launched into a new task.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                FloatViewService.this.startActivity(intent);
            }
        });
        // Create NotificationCompat.
        Notification notification = createNotification();

        // Run as foreground service.
        startForeground(NOTIFICATION_ID, notification);

        return START_REDELIVER_INTENT;
    }

    @Override
    public void onFinishFloatingView() {
        // stopSelf leads to onDestroy, which takes the views off the window.
        stopSelf();
    }

    @Override
    public void onDestroy() {
        destroyFloatingViews();
        super.onDestroy();
    }

    /**
     * Removes the floating views from the window.
     */
    private void destroyFloatingViews() {
        // The null check lets destroy run more than once, and clearing the field lets a later
        // onStartCommand build a new manager instead of returning early.
        if (mFloatingViewManager != null) {
            mFloatingViewManager.removeAllViewToWindow();
            mFloatingViewManager = null;
        }
    }

    /**
     * NotificationCompat showing on foreground.
     *
     * @return the notification for the foreground service
     */
    private Notification createNotification() {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
        builder.setWhen(System.currentTimeMillis());
        builder.setSmallIcon(R.drawable.dfb_widget);

        builder.setContentTitle(getResources().getString(R.string.air));
        builder.setContentText(getResources().getString(R.string.air_running));
        builder.setOngoing(true);
        builder.setPriority(Notification.PRIORITY_MIN);
        builder.setCategory(Notification.CATEGORY_SERVICE);

        // Tapping the notification starts this service again; while the manager exists that start
        // returns at once, so it does not add a second view.
        final Intent notifyIntent = new Intent(this, FloatViewService.class);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent across calls and
        // replaces its extras.
        final PendingIntent notifyPendingIntent = PendingIntent.getService(this, 0, notifyIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        builder.setContentIntent(notifyPendingIntent);

        return builder.build();
    }

    /**
     * Binder for {@link FloatViewService}.
     */
    public static class FloatingViewServiceBinder extends Binder {
        /**
         * A weak reference means a client holding the binder does not keep a destroyed service in
         * memory, so getService can return null.
         */
        private final WeakReference<FloatViewService> mService;

        FloatingViewServiceBinder(FloatViewService service) {
            mService = new WeakReference<>(service);
        }

        public FloatViewService getService() {
            return mService.get();
        }
    }
}
