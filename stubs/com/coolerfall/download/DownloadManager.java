/*
 * Stand-in for the com.coolerfall.download library, which no registry here serves: a small
 * working replacement with just what MyDownloadService calls.
 */
package com.coolerfall.download;

import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads each added request over HTTP on a background thread into its destination file, and
 * reports to the request's listener on the main thread.
 */
public class DownloadManager {

    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Raised by cancelAll: a download started under an earlier generation stops without another
     * callback.
     */
    private volatile int generation;

    public void add(final DownloadRequest request) {
        final int started = generation;
        executor.execute(new Runnable() {
            @Override
            public void run() {
                download(request, started);
            }
        });
    }

    public void cancelAll() {
        generation++;
    }

    private void download(final DownloadRequest request, int started) {
        final DownloadListener listener = request.listener;
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(request.url).openConnection();
            final int status = conn.getResponseCode();
            if (status < 200 || status >= 300) {
                final String message = status + " " + conn.getResponseMessage();
                post(started, new Runnable() {
                    @Override
                    public void run() {
                        listener.onFailure(request.downloadId, status, message);
                    }
                });
                return;
            }
            final long total = conn.getContentLengthLong();
            post(started, new Runnable() {
                @Override
                public void run() {
                    listener.onStart(request.downloadId, total);
                }
            });
            File dest = new File(request.destFilePath);
            File folder = dest.getParentFile();
            if (folder != null && !folder.isDirectory() && !folder.mkdirs()) {
                throw new IOException("can not make " + folder);
            }
            long written = 0;
            try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(dest)) {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    if (started != generation) {
                        return;
                    }
                    out.write(buffer, 0, read);
                    written += read;
                    final long soFar = written;
                    post(started, new Runnable() {
                        @Override
                        public void run() {
                            listener.onProgress(request.downloadId, soFar, total);
                        }
                    });
                }
            }
            post(started, new Runnable() {
                @Override
                public void run() {
                    listener.onSuccess(request.downloadId, request.destFilePath);
                }
            });
        } catch (final IOException e) {
            // This stub reports an I/O failure at once and never calls onRetry, unlike the
            // library, which can retry a failed download and calls onRetry before each retry.
            post(started, new Runnable() {
                @Override
                public void run() {
                    listener.onFailure(request.downloadId, -1, e.getMessage());
                }
            });
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    private void post(final int started, final Runnable callback) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (started == generation) {
                    callback.run();
                }
            }
        });
    }
}
