/*
 * Stand-in for the com.coolerfall.download library, which no registry here serves: a small
 * working replacement with just what MyDownloadService calls.
 */
package com.coolerfall.download;

/**
 * Callbacks of one download; DownloadManager calls them on the main thread.
 */
public interface DownloadListener {
    void onStart(int downloadId, long totalBytes);

    void onRetry(int downloadId);

    void onProgress(int downloadId, long bytesWritten, long totalBytes);

    void onFailure(int downloadId, int statusCode, String errMsg);

    void onSuccess(int downloadId, String filePath);
}
