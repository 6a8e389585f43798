/*
 * Runs video downloads as a foreground service. Each start command carries a URL, a file name and
 * a title, and queues one download into the shared Movies folder. Every state change goes through
 * notification id 1020. Progress callbacks store a percentage and schedule at most one pending
 * notification update, half a second later. Success or failure clears pending updates, drops
 * foreground status and posts the final notice; success also has the media scanner index the file.
 * A count of running downloads stops the service after the last one ends, and onDestroy cancels
 * what the manager still holds.
 */
package com.fenbelor.wfbdownloader;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Binder;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.v7.app.NotificationCompat;
import android.util.Log;

import com.coolerfall.download.DownloadListener;
import com.coolerfall.download.DownloadManager;
import com.coolerfall.download.DownloadRequest;

import java.io.File;

public class MyDownloadService extends Service {

    /**
     * Static so callers can read it without binding; getCurrent_Percent and setCurrent_Percent are
     * its only readers and writers here.
     */
    static double current_Percent;
    /**
     * Set in onCreate and cleared in onDestroy, so isRunning() tells whether an instance currently
     * exists.
     */
    protected static boolean isRunning=false;
    /**
     * Created in onCreate and used only by startForeground, for the ongoing notification that
     * keeps the service in the foreground.
     */
    NotificationCompat.Builder builder ;
    DownloadManager manager;
    DownloadListener listener;
    /**
     * True while no progress update is pending. onProgress clears it when it schedules one, and
     * the posted runnable sets it back once the notification is out.
     */
    private boolean ftime = true;
    /**
     * Percentage from 0 to 100 reported by the latest progress callback. All downloads of this
     * instance share it, so with two running it shows whichever reported last.
     */
    private double percent = 0;
    /** Downloads started and not yet ended; the service stops when the last one ends. */
    private int downloadsRunning = 0;
    /**
     * Created while the service is being constructed on the main thread, so the runnables posted
     * to it run there.
     */
    Handler handler = new Handler();
    Runnable runnable;

    @Override
    @Nullable
    public IBinder onBind(Intent intent) {
        return  myBinder;
    }


    public static boolean isRunning() {
        return isRunning;
    }

    public MyDownloadService() {
        // One manager per service instance. Every request from onStartCommand is added to it, and
        // onDestroy cancels all of them through it.
        manager = new DownloadManager();
    }

    @Override
    public void onCreate() {
        builder = new NotificationCompat.Builder(MyDownloadService.this);
        if (!isRunning) {
            isRunning = true;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Foreground status is claimed on every start command, before the download is queued.
        startForeground();
        // The extras are read without a null check: a restart redelivers the starting intent (see
        // the return below), so it is never null here.
        String url = intent.getStringExtra(MainActivity.url_pref_name);
        String filename = intent.getStringExtra(MainActivity.filename_pref_name);
        String title = intent.getStringExtra(MainActivity.title_pref_name);
        // Each start command adds one more request to the same manager, so repeated starts run
        // several downloads that share the percent field and notification 1020.
        downloadTry(url, filename,title);


        // START_REDELIVER_INTENT asks the system to recreate the service after it is killed and to
        // hand it the same intent again, so the download starts over.
        return START_REDELIVER_INTENT;
    }

    private void downloadTry(String url, String filename, final String title) {
        runnable = new Runnable() {
            @Override
            public void run() {
                Intent resultIntent ;
                String text;
                resultIntent = new Intent(getApplicationContext(), MainActivity.class);
                text=MyDownloadService.this.getResources().getString(R.string.is_downloading);

                android.support.v4.app.NotificationCompat.Builder mBuilder =
                        new android.support.v4.app.NotificationCompat.Builder(getApplicationContext())
                                .setSmallIcon(R.drawable.dfb_widget)
                                .setContentTitle( MyDownloadService.this.getResources().getString(R.string.is_downloading) )
                                .setContentText(title)
                                .setWhen(System.currentTimeMillis())
                                .setAutoCancel(true);


                mBuilder.setTicker(text).setProgress(100,
                        (int) MyDownloadService.this.percent, false);


                resultIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                        Intent.FLAG_ACTIVITY_SINGLE_TOP);
                PendingIntent resultPendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT
                );
                mBuilder.setContentIntent(resultPendingIntent);

                NotificationManager mNotificationManager =
                        (NotificationManager) getApplicationContext().getSystemService(NOTIFICATION_SERVICE);
                mNotificationManager.notify(1020, mBuilder.build());
                ftime = true;

            }
        };

        // The field's manager runs the request, so onDestroy's cancelAll stops it.
        // The file is saved as the given name in the shared Movies folder, so the same name
        // overwrites an earlier download.
        final String destPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES)+ File.separator + filename;
        // Every request is given download id 0.
        DownloadRequest request = new DownloadRequest().setDownloadId(0)
                .setUrl(url)
                .setDestFilePath(destPath)
                .setDownloadListener(new DownloadListener() {
                    @Override
                    public void onStart(int downloadId, long totalBytes) {

                    }

                    @Override
                    public void onRetry(int downloadId) {

                    }

                    @Override
                    public void onProgress(int downloadId, long bytesWritten, long totalBytes) {
                        // Example: 250 of 1000 bytes gives 25.0, and setProgress later truncates
                        // it to 25.
                        percent = ((double) bytesWritten / (double) totalBytes) * 100;
                        // Only the first callback after an update has been shown schedules a new
                        // one. Callbacks that arrive while one is pending only refresh percent,
                        // which the runnable reads when it runs.
                        if (ftime) {
                            ftime = false;
                            runnable = new Runnable() {
                                @Override
                                public void run() {
                                    Intent resultIntent ;
                                    String text;
                                    resultIntent = new Intent(getApplicationContext(), MainActivity.class);
                                    text=MyDownloadService.this.getResources().getString(R.string.is_downloading);

                                    android.support.v4.app.NotificationCompat.Builder mBuilder =
                                            new android.support.v4.app.NotificationCompat.Builder(getApplicationContext())
                                                    .setSmallIcon(R.drawable.dfb_widget)
                                                    .setContentTitle( MyDownloadService.this.getResources().getString(R.string.is_downloading) )
                                                    .setContentText(title)
                                                    .setWhen(System.currentTimeMillis())
                                                    .setAutoCancel(true);


                                    mBuilder.setTicker(text).setProgress(100,
                                            (int) MyDownloadService.this.percent, false);


                                    resultIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                                            Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                    PendingIntent resultPendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT
                                    );
                                    mBuilder.setContentIntent(resultPendingIntent);

                                    NotificationManager mNotificationManager =
                                            (NotificationManager) getApplicationContext().getSystemService(NOTIFICATION_SERVICE);
                                    mNotificationManager.notify(1020, mBuilder.build());
                                    // Reset only after the notification is posted, so the next
                                    // progress callback can schedule another update at most about
                                    // 500 ms later.
                                    ftime = true;

                                }
                            };
                            // The 500 ms delay limits how often notification 1020 is rewritten
                            // during a download.
                            handler.postDelayed(runnable, 500);
                        }
                    }

                    @Override
                    public void onFailure(int downloadId, int statusCode, String errMsg) {
                        // As on success: no pending progress update may overwrite the failure, and
                        // the foreground notification goes before the failure is posted.
                        handler.removeCallbacksAndMessages(null);
                        MyDownloadService.this.stopForeground(true);
                        Intent resultIntent;
                        String text;
                        resultIntent = new Intent(getApplicationContext(), MainActivity.class);
                        text=MyDownloadService.this.getResources().getString(R.string.failed_to_download_video);

                        android.support.v4.app.NotificationCompat.Builder mBuilder =
                                new android.support.v4.app.NotificationCompat.Builder(getApplicationContext())
                                        .setSmallIcon(R.drawable.dfb_widget)
                                        .setContentTitle( MyDownloadService.this.getResources().getString(R.string.download_failed) )
                                        .setContentText(title)
                                        .setWhen(System.currentTimeMillis())
                                        .setAutoCancel(true);


                        // Progress (0, 0, false) removes the progress bar from the failure
                        // notification.
                        mBuilder.setTicker(MyDownloadService.this.getResources().getString(R.string.download_failed)).setProgress(0,
                                0, false);


                        resultIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                                Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        PendingIntent resultPendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT
                        );
                        mBuilder.setContentIntent(resultPendingIntent);

                        NotificationManager mNotificationManager =
                                (NotificationManager) getApplicationContext().getSystemService(NOTIFICATION_SERVICE);
                        mNotificationManager.notify(1020, mBuilder.build());
                        // Decrements the count for the failed download; other downloads keep the
                        // service alive.
                        if (--downloadsRunning == 0) {
                            MyDownloadService.this.stopSelf();
                        }
                    }

                    @Override
                    public void onSuccess(int downloadId, String filePath) {
                        // Removes any pending progress runnable, which would otherwise overwrite
                        // the completed notice with an "is downloading" one.
                        handler.removeCallbacksAndMessages(null);
                        // Foreground and result notices share id 1020, so stopForeground(true)
                        // must run first; removing it after the notify would also remove the
                        // completed notice.
                        MyDownloadService.this.stopForeground(true);

                        // Built from destPath, the path this request was given.
                        File file = new File(destPath);
                        Log.i("scaned", file.getAbsolutePath());
                        // Asks the media scanner to index the file so other apps can find it; the
                        // completion callback only logs.
                        MediaScannerConnection.scanFile(
                                getApplicationContext(),
                                new String[]{file.getAbsolutePath()},
                                null,
                                new MediaScannerConnection.OnScanCompletedListener() {
                                    public void onScanCompleted(String path, Uri uri) {
                                        Log.i("scaned", "file scanned");
                                    }
                                });

                        Intent resultIntent;
                        String text;
                        resultIntent = new Intent(getApplicationContext(), MainActivity.class);

                        // Tapping the completed notice views the downloaded file as video/mp4
                        // instead of opening MainActivity.
                        Intent viewIntent = new Intent(Intent.ACTION_VIEW);
                        viewIntent.setDataAndType(Uri.fromFile(file), "video/mp4");
                        text=MyDownloadService.this.getResources().getString(R.string.video_downloaded);

                        android.support.v4.app.NotificationCompat.Builder mBuilder =
                                new android.support.v4.app.NotificationCompat.Builder(getApplicationContext())
                                        .setSmallIcon(R.drawable.dfb_widget)
                                        .setContentTitle( MyDownloadService.this.getResources().getString(R.string.download_completed) )
                                        .setContentText(title);


                        mBuilder.setTicker(MyDownloadService.this.getResources().getString(R.string.download_completed));
                        // Not ongoing, so the user can swipe the completed notice away.
                        mBuilder.setOngoing(false);


                        resultIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                                Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        PendingIntent resultPendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, viewIntent, PendingIntent.FLAG_UPDATE_CURRENT
                        );
                        mBuilder.setContentIntent(resultPendingIntent);

                        NotificationManager mNotificationManager =
                                (NotificationManager) getApplicationContext().getSystemService(NOTIFICATION_SERVICE);
                        mNotificationManager.notify(1020, mBuilder.build());
                        // Stops the service only when no other download is running, since
                        // onDestroy would cancel it.
                        if (--downloadsRunning == 0) {
                            MyDownloadService.this.stopSelf();
                        }
                    }
                });

        Intent resultIntent;
        String text;
        resultIntent = new Intent(getApplicationContext(), MainActivity.class);
        text=MyDownloadService.this.getResources().getString(R.string.download_started);

        android.support.v4.app.NotificationCompat.Builder mBuilder =
                new android.support.v4.app.NotificationCompat.Builder(getApplicationContext())
                        .setSmallIcon(R.drawable.dfb_widget)
                        .setContentTitle( MyDownloadService.this.getResources().getString(R.string.download_started) )
                        .setContentText(title)
                        .setWhen(System.currentTimeMillis())
                        .setAutoCancel(true);


        // The ticker shows the title, and progress (0, 0, false) hides the bar until progress
        // updates begin.
        mBuilder.setTicker(title).setProgress(0,
                0, false);


        resultIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent resultPendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT
        );
        mBuilder.setContentIntent(resultPendingIntent);

        NotificationManager mNotificationManager =
                (NotificationManager) getApplicationContext().getSystemService(NOTIFICATION_SERVICE);
        // Posting with id 1020 replaces the text of the foreground notification from
        // startForeground with this "download started" notice.
        mNotificationManager.notify(1020, mBuilder.build());
        // Counted before the request is added, so a download that ends decrements a count that
        // already includes it.
        downloadsRunning++;
        manager.add(request);
    }

    @Override
    public void onDestroy() {
        isRunning = false;
        // Cancels requests still in the manager, including ones cut short when the system destroys
        // the service.
        manager.cancelAll();
    }


    private final IBinder myBinder = new MyLocalBinder();

    /**
     * Lets clients in the same process that bind to the service call its methods directly on the
     * instance returned by getService.
     */
    public class MyLocalBinder extends Binder {
        public MyDownloadService getService(){
            return MyDownloadService.this ;
        }
    }

    /**
     * Builds the ongoing notification with the field builder and passes it to the platform
     * startForeground under id 1020, the id the status notices later reuse.
     */
    private void startForeground() {

        Intent notificationIntent = new Intent(this, MainActivity.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
                notificationIntent, 0);
        builder.setContentTitle(getResources().getString(R.string.app_name)).setTicker(getResources().getString(R.string.download_started))
                .setContentText(getResources().getString(R.string.is_downloading))
                .setSmallIcon(R.drawable.final_logo_copy)
                .setOngoing(true)
                .setContentIntent(pendingIntent).build();
        startForeground(1020, builder.build());

    }


    public void setDownloadListener(DownloadListener listener) {
        this.listener = listener;
    }

    public static double getCurrent_Percent() {
        return current_Percent;
    }

    public static void setCurrent_Percent(double current_Percent) {
        MyDownloadService.current_Percent = current_Percent;
    }
}
