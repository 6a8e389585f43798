/*
 * Stand-in for the com.coolerfall.download library, which no registry here serves: a small
 * working replacement with just what MyDownloadService calls.
 */
package com.coolerfall.download;

/**
 * What to download and where to; each setter returns the request.
 */
public class DownloadRequest {
    int downloadId;
    String url;
    String destFilePath;
    DownloadListener listener;

    public DownloadRequest setDownloadId(int downloadId) {
        this.downloadId = downloadId;
        return this;
    }

    public DownloadRequest setUrl(String url) {
        this.url = url;
        return this;
    }

    public DownloadRequest setDestFilePath(String destFilePath) {
        this.destFilePath = destFilePath;
        return this;
    }

    public DownloadRequest setDownloadListener(DownloadListener listener) {
        this.listener = listener;
        return this;
    }
}
