/*
 * Wraps a single file download on top of the coolerfall DownloadManager. The constructor derives a
 * local name from the URL and a target under DIR_DOWNLOAD, optionally in a subfolder. start()
 * queues the request, and the nested Callback writes size, progress and failure back into the task
 * and forwards them to the Listener. The manager and the task are both held through
 * SoftReferences, so if either is reclaimed, later calls and callbacks quietly do nothing.
 * Progress reaches the listener directly, while success and failure are posted to
 * App.getHandler(). cancel() only acts after start() has assigned a download id.
 */
package com.rentevio.smartclass.student.utils;

import android.support.annotation.NonNull;

import com.rentevio.common.utils.FileUtil;
import com.rentevio.smartclass.student.App;
import com.coolerfall.download.DownloadCallback;
import com.coolerfall.download.DownloadManager;
import com.coolerfall.download.DownloadRequest;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.lang.ref.SoftReference;
import java.net.URLDecoder;
import java.util.concurrent.TimeUnit;

public class FileTask implements Comparable {

    private final File file;
    private final String url;
    private Listener listener;
    /**
     * If the manager has been reclaimed, start and cancel do nothing and isDownloading returns
     * false.
     */
    private SoftReference<DownloadManager> sDownloadManager;
    /**
     * The id is 0 before start and again after cancel, which is what cancel's "<= 0" guard relies
     * on.
     */
    private int downloadId;
    private boolean canceled;
    private boolean failed;
    private int progress;
    /**
     * Holds the total bytes reported by onStart. A value of -1 marks the task as failed in
     * isFailure.
     */
    private long size;
    private final String name;

    /**
     * Takes the text after the last separator, URL-decodes it, then strips anything up to a
     * separator the decoding produced, so the name never contains one. For example,
     * ".../My%20File.pdf" gives "My File.pdf"; text that does not decode, such as "100%.txt", is
     * kept as it is. An empty result, "." or ".." falls back to a nanoTime name.
     */
    private static String getFileName(String url) {
        if (url != null) {
            int idx = url.lastIndexOf(File.separator);
            // The idx + 1 check rejects a URL that ends in a separator, because that would leave
            // nothing to name the file.
            if (idx != -1 && idx + 1 < url.length()) {
                String name = url.substring(idx + 1);
                try {
                    name = URLDecoder.decode(name, "utf-8");
                } catch (UnsupportedEncodingException | IllegalArgumentException e) {
                    e.printStackTrace();
                }
                int sep = name.lastIndexOf(File.separatorChar);
                if (sep != -1) {
                    name = name.substring(sep + 1);
                }
                if (!name.isEmpty() && !name.equals(".") && !name.equals("..")) {
                    return name;
                }
            }
        }
        // The fallback keeps the name from being empty, so the target file is never the download
        // folder itself.
        return String.valueOf(System.nanoTime());
    }

    public FileTask(DownloadManager downloadManager, String url, String saveDir, Listener listener) {
        this.sDownloadManager = new SoftReference<>(downloadManager);
        this.url = url;
        this.name = getFileName(url);
        File downloadDir;
        if (saveDir != null) {
            // saveDir is relative to DIR_DOWNLOAD. For example, "course1" with a URL ending in
            // "a.pdf" gives Download/course1/a.pdf.
            downloadDir = new File(FileManager.DIR_DOWNLOAD, saveDir);
        } else {
            downloadDir = FileManager.DIR_DOWNLOAD;
        }
        this.file = new File(downloadDir, name);
        this.listener = listener;
    }

    public void start() {
        DownloadManager dltMgr = sDownloadManager.get();
        // If the manager is already downloading this URL, start is a no-op, so two tasks for one
        // URL do not queue it twice.
        if (dltMgr == null || dltMgr.isDownloading(url)) {
            return;
        }
        File saveDir = file.getParentFile();
        // When the folder neither exists nor can be created, nothing is queued and the old id and
        // flags stay as they were.
        if (saveDir.exists() || saveDir.mkdirs()) {
            // The request retries up to 10 times, 15 seconds apart, reports progress once a
            // second, and writes straight to the target file's path.
            DownloadRequest request = new DownloadRequest.Builder()
                    .url(url)
                    .retryTime(10)
                    .retryInterval(15, TimeUnit.SECONDS)
                    .progressInterval(1, TimeUnit.SECONDS)
                    .destinationFilePath(file.getAbsolutePath())
                    .downloadCallback(new Callback(this))
                    .build();
            // The cancelled and failed flags are cleared, but progress and size are kept, so a
            // restarted task keeps its old numbers until new callbacks arrive.
            downloadId = dltMgr.add(request);
            canceled = false;
            failed = false;
        }
    }

    public void cancel() {
        DownloadManager dltMgr = sDownloadManager.get();
        if (dltMgr == null || downloadId <= 0) return;
        dltMgr.cancel(downloadId);
        canceled = true;
        downloadId = 0;
    }

    public boolean isCancelled() {
        return canceled;
    }

    public boolean isFailure() {
        // Failure means onStart reported a total of -1, or the download manager gave up.
        return size == -1 || failed;
    }

    public boolean isDownloading() {
        DownloadManager dltMgr = sDownloadManager.get();
        return dltMgr != null && dltMgr.isDownloading(url);
    }

    public boolean isDone() {
        // Done means progress is exactly 100. Only onSuccess, or onProgress when the bytes written
        // equal size, set that value.
        return progress == 100;
    }

    public int getProgress() {
        return progress;
    }

    public String getName() {
        return name;
    }

    public long getSize() {
        return size;
    }

    public File getFile() {
        return file;
    }

    @Override
    public int compareTo(@NonNull Object another) {
        if (another instanceof FileTask) {
            // Tasks sort in descending downloadId order. Any object that is not a FileTask
            // compares as equal.
            return ((FileTask) another).downloadId - this.downloadId;
        }
        return 0;
    }

    private static class Callback extends DownloadCallback {

        /**
         * The soft reference keeps a pending callback from holding the task alive. Once it is
         * cleared, every callback ignores its event.
         */
        private SoftReference<FileTask> sTask;

        Callback(FileTask task) {
            super();
            this.sTask = new SoftReference<>(task);
        }

        @Override
        public void onStart(int downloadId, long totalBytes) {
            FileTask task = sTask.get();
            if (task != null) {
                // The total is stored as given. If it is -1, isFailure becomes true and later
                // progress updates are skipped.
                task.size = totalBytes;
            }
        }

        @Override
        public void onProgress(int downloadId, long bytesWritten, long totalBytes) {
            final FileTask task = sTask.get();
            if (task != null && !task.isFailure()) {
                // For example, with size 2000 and 500 bytes written, 100 * 500 / 2000 = 25. The
                // multiplication is done in long, so large files do not overflow before the
                // division.
                if (task.size == bytesWritten) {
                    task.progress = 100;
                } else {
                    task.progress = (int) (100 * bytesWritten / totalBytes);
                }
                // The listener is called directly here, whereas success and failure are posted to
                // App.getHandler().
                if (task.listener != null) {
                    task.listener.onDownloadProgress(task.progress);
                }
            }
        }

        @Override
        public void onSuccess(int downloadId, String filePath) {
            final FileTask task = sTask.get();
            if (task != null && !task.isFailure()) {
                task.progress = 100;
                // 通知系统进行媒体扫描
                FileUtil.fileScan(App.getApp(), task.getFile());
                // 通知Listener
                if (task.listener != null) {
                    // task is a final strong local, so the posted Runnable keeps the task
                    // reachable until it has run.
                    App.getHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            task.listener.onDownloadSuccess(task.getFile());
                        }
                    });
                }
            }
        }

        @Override
        public void onFailure(int downloadId, int statusCode, String errMsg) {
            // Progress and size are left as they were.
            super.onFailure(downloadId, statusCode, errMsg);
            final FileTask task = sTask.get();
            if (task != null) {
                // failed is set before the post, so the listener already sees isFailure() as true
                // when onDownloadFailure runs.
                task.failed = true;
            }
            if (task != null && task.listener != null) {
                App.getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        task.listener.onDownloadFailure();
                    }
                });
            }
        }
    }

    public interface Listener {
        void onDownloadProgress(int progress);

        void onDownloadSuccess(File savePath);

        void onDownloadFailure();
    }
}
