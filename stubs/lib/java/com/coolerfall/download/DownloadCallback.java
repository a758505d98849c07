// Replacement for the download library com.coolerfall.download (no registry serves it), written from
// this project's callers. Every method is called on the main thread.
package com.coolerfall.download;

public class DownloadCallback {

    /** totalBytes is the server's content length, -1 when it sends none. */
    public void onStart(int downloadId, long totalBytes) {
    }

    public void onProgress(int downloadId, long bytesWritten, long totalBytes) {
    }

    public void onSuccess(int downloadId, String filePath) {
    }

    /** statusCode is the HTTP status, or -1 when the transfer failed without one. */
    public void onFailure(int downloadId, int statusCode, String errMsg) {
    }
}
