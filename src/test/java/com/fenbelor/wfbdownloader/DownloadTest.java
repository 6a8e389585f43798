/*
 * Robolectric tests that serve a 1536-byte file from a local HttpServer and drive the download
 * from the start screen and the dialog into MyDownloadService. The server serves clip.mp4 in full.
 * slow.mp4 sends 512 bytes and then waits on a latch, cut.mp4 sends 512 bytes and then aborts, and
 * any other path gets a 404. The tests wait on the titles of the notification with id 1020 and
 * check the files in the public Movies directory.
 */
package com.fenbelor.wfbdownloader;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.fenbelor.wfbdownloader.Dialogs.VideoDialog;
import com.fenbelor.wfbdownloader.model.Video;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {

    /**
     * 1536 bytes is the size the dialog is expected to show as "1.5 KB".
     */
    private final byte[] video = new byte[1536];
    /** Holds the rest of slow.mp4 back until counted down. */
    private final CountDownLatch slowRest = new CountDownLatch(1);
    private HttpServer server;
    private String base;

    @Before
    public void serveVideo() throws IOException {
        Arrays.fill(video, (byte) 7);
        // Port 0 makes the system pick a free port, which is read back once the server has
        // started.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String path = exchange.getRequestURI().getPath();
                if (path.equals("/videos/slow.mp4") || path.equals("/videos/cut.mp4")) {
                    // A length of 0 sends the body chunked, so the client gets no total size. The
                    // first 512 bytes are flushed so that they arrive before the pause.
                    exchange.sendResponseHeaders(200, 0);
                    OutputStream out = exchange.getResponseBody();
                    out.write(video, 0, 512);
                    out.flush();
                    if (path.equals("/videos/cut.mp4")) {
                        // Throwing here ends the exchange halfway, so the client sees a stream cut
                        // off after 512 bytes.
                        throw new IOException("connection cut");
                    }
                    try {
                        // The rest of slow.mp4 waits for the test or stopServer to count the latch
                        // down.
                        slowRest.await();
                    } catch (InterruptedException e) {
                        throw new IOException(e);
                    }
                    out.write(video, 512, video.length - 512);
                    out.close();
                    return;
                }
                boolean found = path.equals("/videos/clip.mp4");
                boolean head = exchange.getRequestMethod().equals("HEAD");
                if (found && head) {
                    // Only a HEAD for clip.mp4 carries a Content-Length header, so the size can be
                    // learnt without downloading the file.
                    exchange.getResponseHeaders().set("Content-Length", String.valueOf(video.length));
                }
                // A length of -1 means no body, which HEAD needs. A found GET sends exactly 1536
                // bytes, and a 404 sends an empty body.
                exchange.sendResponseHeaders(found ? 200 : 404, head ? -1 : found ? video.length : 0);
                try (OutputStream out = exchange.getResponseBody()) {
                    if (found && !head) {
                        out.write(video);
                    }
                }
            }
        });
        // A thread pool lets other requests be served while a slow.mp4 handler is blocked on the
        // latch.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        // The latch is released before stopping, so that no handler thread stays waiting after the
        // test.
        slowRest.countDown();
        server.stop(0);
    }

    /**
     * This polls every 20 ms for up to 10 seconds. Each round idles the main looper, so that work
     * the service posts to the main thread, such as notification updates, gets to run.
     */
    private static void waitFor(Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!done.call()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static Notification notification1020() {
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(manager).getNotification(1020);
    }

    private static Callable<Boolean> titled(final String title, final String text) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // contentEquals is used because the notification's title and text are
                // CharSequences rather than Strings.
                return title.contentEquals(shadowOf(notification1020()).getContentTitle())
                        && text.contentEquals(shadowOf(notification1020()).getContentText());
            }
        };
    }

    /**
     * The intent carries the same three extras MainActivity sends, with "name.mp4" as the file
     * name and "name" as the title.
     */
    private Intent download(String name) {
        return new Intent(RuntimeEnvironment.getApplication(), MyDownloadService.class)
                .putExtra(MainActivity.url_pref_name, base + "/videos/" + name + ".mp4")
                .putExtra(MainActivity.filename_pref_name, name + ".mp4")
                .putExtra(MainActivity.title_pref_name, name);
    }

    private static File movie(String name) {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES), name);
    }

    @Test
    public void linkDownloadsIntoMoviesThroughTheDialog() throws Exception {
        final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.video_link_et)).setText(base + "/videos/clip.mp4");
        activity.findViewById(R.id.download_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        VideoDialog dialog = (VideoDialog) activity.getFragmentManager().findFragmentByTag("video");
        final TextView size = (TextView) dialog.getDialog().findViewById(R.id.size_tv);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return size.getText().toString().equals("1.5 KB");
            }
        });

        final List<String> calls = new ArrayList<>();
        // The recorder notes which callback fired and forwards only the one with an extension to
        // the activity, so the download still starts.
        dialog.setListener(new VideoDialog.OnUrlSelectedListener() {
            @Override
            public void onUrlSelected(String videoUrl, String ext, Video video) {
                calls.add("selected " + ext);
                activity.onUrlSelected(videoUrl, ext, video);
            }

            @Override
            public void onCancel() {
                calls.add("cancel");
            }

            @Override
            public void onUrlSelected(String videoUrl) {
                calls.add("selected");
            }
        });
        dialog.getDialog().findViewById(R.id.dialog_download_1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Exactly one callback is expected, the one with an extension, and its extension is mp4.
        assertEquals(Arrays.asList("selected mp4"), calls);
        assertFalse(dialog.isAdded());

        Intent start = shadowOf(activity).getNextStartedService();
        MyDownloadService service = Robolectric.buildService(MyDownloadService.class, start).create().get();
        // START_REDELIVER_INTENT means the system resends the intent if the service is killed
        // before it finishes.
        assertEquals(Service.START_REDELIVER_INTENT, service.onStartCommand(start, 0, 1));
        // The started notification has to be posted before any bytes arrive.
        assertEquals("Download started", shadowOf(notification1020()).getContentTitle());
        waitFor(titled("Download completed", "clip.mp4"));
        assertArrayEquals(video, Files.readAllBytes(movie("clip.mp4").toPath()));
        // Once its only download has ended, the service stops itself.
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void failedDownloadsEndTheService() throws Exception {
        // gone.mp4 gets a 404, so the download must fail without leaving a file.
        MyDownloadService service = Robolectric.buildService(MyDownloadService.class, download("gone"))
                .create().startCommand(0, 1).get();
        waitFor(titled("Download failed", "gone"));
        assertFalse(movie("gone.mp4").exists());
        assertTrue(shadowOf(service).isStoppedBySelf());

        // A failure right after a progress callback keeps the failure shown.
        Robolectric.buildService(MyDownloadService.class, download("cut")).create().startCommand(0, 1);
        waitFor(titled("Download failed", "cut"));
        // Running main-thread work posted for up to a second later checks that a late progress
        // update does not replace the failure.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("Download failed", shadowOf(notification1020()).getContentTitle());
    }

    @Test
    public void oneDownloadEndingLeavesAnotherRunningAndDestroyCancelsIt() throws Exception {
        ServiceController<MyDownloadService> controller =
                Robolectric.buildService(MyDownloadService.class, download("slow")).create().startCommand(0, 1);
        // A second start id runs clip alongside slow, which is still held at 512 bytes.
        controller.get().onStartCommand(download("clip"), 0, 2);
        waitFor(titled("Download completed", "clip"));
        // The service must keep running while slow.mp4 is still downloading.
        assertFalse(shadowOf(controller.get()).isStoppedBySelf());

        // The latch is released only after destroy. The sleep gives any remaining bytes time to
        // arrive, and the short file and unchanged notification show that the cancelled download
        // neither finished nor posted anything.
        controller.destroy();
        slowRest.countDown();
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(movie("slow.mp4").length() < video.length);
        assertEquals("Download completed", shadowOf(notification1020()).getContentTitle());
    }
}
