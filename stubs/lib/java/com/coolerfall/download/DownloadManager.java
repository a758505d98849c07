// Replacement for the download library com.coolerfall.download (no registry serves it), written from
// this project's callers: runs each request on a thread pool through the Downloader (OkHttp),
// writes a temporary file and renames it when complete, retries failed transfers, reports on the
// main thread.
package com.coolerfall.download;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

public final class DownloadManager {
    private static final String TAG = "DownloadManager";

    private final Downloader downloader;
    private final Handler handler;
    private final ExecutorService executor;
    /** Requests queued or running, by id. */
    private final Map<Integer, Task> tasks = new HashMap<>();
    private final AtomicInteger lastId = new AtomicInteger();

    private DownloadManager(Builder builder) {
        downloader = builder.downloader;
        handler = new Handler(builder.context != null ? builder.context.getMainLooper() : Looper.getMainLooper());
        executor = Executors.newFixedThreadPool(builder.threadPoolSize, new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread thread = new Thread(r, TAG);
                thread.setDaemon(true);
                return thread;
            }
        });
    }

    /**
     * Queues the request; returns its id, or -1 when its url is already being downloaded.
     */
    public int add(DownloadRequest request) {
        synchronized (tasks) {
            if (isDownloading(request.url)) {
                return -1;
            }
            Task task = new Task(lastId.incrementAndGet(), request);
            tasks.put(task.id, task);
            task.future = executor.submit(task);
            return task.id;
        }
    }

    /** Stops the request; no more callbacks come for it. */
    public void cancel(int downloadId) {
        Task task;
        synchronized (tasks) {
            task = tasks.remove(downloadId);
        }
        if (task != null) {
            task.canceled = true;
            task.future.cancel(true);
        }
    }

    public boolean isDownloading(String url) {
        synchronized (tasks) {
            for (Task task : tasks.values()) {
                if (task.request.url.equals(url)) {
                    return true;
                }
            }
            return false;
        }
    }

    public void release() {
        synchronized (tasks) {
            for (Task task : tasks.values()) {
                task.canceled = true;
            }
            tasks.clear();
        }
        executor.shutdownNow();
    }

    private final class Task implements Runnable {
        final int id;
        final DownloadRequest request;
        volatile boolean canceled;
        Future<?> future;

        Task(int id, DownloadRequest request) {
            this.id = id;
            this.request = request;
        }

        @Override
        public void run() {
            final File dest = new File(request.destinationFilePath);
            final File temp = new File(dest.getPath() + ".tmp");
            boolean started = false;
            int status = -1;
            String error = null;
            for (int attempt = 0; attempt <= request.retryTime && !canceled; attempt++) {
                if (attempt > 0) {
                    try {
                        Thread.sleep(request.retryIntervalMillis);
                    } catch (InterruptedException e) {
                        break;
                    }
                }
                try (Downloader.Response response = downloader.open(request.url)) {
                    status = response.code();
                    if (status < 200 || status >= 300) {
                        // 服务器拒绝，不再重试
                        error = response.message();
                        break;
                    }
                    final long total = response.contentLength();
                    if (!started) {
                        started = true;
                        post(new Runnable() {
                            @Override
                            public void run() {
                                request.callback.onStart(id, total);
                            }
                        });
                    }
                    long written = 0;
                    long reported = 0;
                    try (InputStream in = response.byteStream(); OutputStream out = new FileOutputStream(temp)) {
                        byte[] buffer = new byte[8192];
                        int n;
                        while (!canceled && (n = in.read(buffer)) != -1) {
                            out.write(buffer, 0, n);
                            written += n;
                            long now = System.currentTimeMillis();
                            if (now - reported >= request.progressIntervalMillis) {
                                reported = now;
                                progress(written, total);
                            }
                        }
                    }
                    if (canceled) {
                        break;
                    }
                    if (dest.exists() && !dest.delete() || !temp.renameTo(dest)) {
                        throw new IOException("cannot rename to " + dest);
                    }
                    done();
                    progress(written, total);
                    post(new Runnable() {
                        @Override
                        public void run() {
                            request.callback.onSuccess(id, dest.getAbsolutePath());
                        }
                    });
                    return;
                } catch (IOException e) {
                    Log.w(TAG, "下载失败 " + request.url + " (" + attempt + "): " + e);
                    status = -1;
                    error = e.toString();
                }
            }
            temp.delete();
            done();
            final int code = status;
            final String message = error;
            post(new Runnable() {
                @Override
                public void run() {
                    request.callback.onFailure(id, code, message);
                }
            });
        }

        private void progress(final long written, final long total) {
            post(new Runnable() {
                @Override
                public void run() {
                    request.callback.onProgress(id, written, total);
                }
            });
        }

        private void done() {
            synchronized (tasks) {
                if (tasks.get(id) == this) {
                    tasks.remove(id);
                }
            }
        }

        /** Delivers on the main thread, unless the request was cancelled meanwhile. */
        private void post(final Runnable callback) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (!canceled) {
                        callback.run();
                    }
                }
            });
        }
    }

    public static final class Builder {
        private Context context;
        private Downloader downloader;
        private int threadPoolSize = 3;

        public Builder context(Context context) {
            this.context = context;
            return this;
        }

        public Builder downloader(Downloader downloader) {
            this.downloader = downloader;
            return this;
        }

        public Builder threadPoolSize(int threadPoolSize) {
            this.threadPoolSize = threadPoolSize;
            return this;
        }

        public DownloadManager build() {
            if (downloader == null) {
                throw new IllegalArgumentException("downloader is required");
            }
            return new DownloadManager(this);
        }
    }
}
