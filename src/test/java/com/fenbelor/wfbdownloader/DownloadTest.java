package com.fenbelor.wfbdownloader;

import android.app.Notification;
import android.app.NotificationManager;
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

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {

    private final byte[] video = new byte[1536];
    private HttpServer server;
    private String base;

    @Before
    public void serveVideo() throws IOException {
        Arrays.fill(video, (byte) 7);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                boolean found = exchange.getRequestURI().getPath().equals("/videos/clip.mp4");
                boolean head = exchange.getRequestMethod().equals("HEAD");
                if (found && head) {
                    exchange.getResponseHeaders().set("Content-Length", String.valueOf(video.length));
                }
                exchange.sendResponseHeaders(found ? 200 : 404, head ? -1 : found ? video.length : 0);
                try (OutputStream out = exchange.getResponseBody()) {
                    if (found && !head) {
                        out.write(video);
                    }
                }
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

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

    private static Callable<Boolean> titled(final String title) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return title.contentEquals(shadowOf(notification1020()).getContentTitle());
            }
        };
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
        assertEquals(Arrays.asList("selected mp4"), calls);
        assertFalse(dialog.isAdded());

        Intent start = shadowOf(activity).getNextStartedService();
        MyDownloadService service = Robolectric.buildService(MyDownloadService.class, start)
                .create().startCommand(0, 1).get();
        assertEquals("Download started", shadowOf(notification1020()).getContentTitle());
        waitFor(titled("Download completed"));
        File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES), "clip.mp4");
        assertArrayEquals(video, Files.readAllBytes(file.toPath()));
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void missingVideoEndsInFailure() throws Exception {
        Intent start = new Intent(RuntimeEnvironment.getApplication(), MyDownloadService.class)
                .putExtra(MainActivity.url_pref_name, base + "/videos/gone.mp4")
                .putExtra(MainActivity.filename_pref_name, "gone.mp4")
                .putExtra(MainActivity.title_pref_name, "gone");
        Robolectric.buildService(MyDownloadService.class, start).create().startCommand(0, 1);
        waitFor(titled("Download failed"));
        assertFalse(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES), "gone.mp4").exists());
    }
}
