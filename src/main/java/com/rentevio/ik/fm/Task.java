/*
 * Holds one transfer's shared progress: a worker thread calls start, addBytes, fileDone and
 * finish, while the UI reads the volatile fields through the getters and may set the cancel flag.
 */
package com.rentevio.ik.fm;

/**
 * 一次下载（或上传）任务：状态与进度由工作线程写入，界面轮询读取。
 */
public class Task {
    public static final int TYPE_DOWNLOAD = 1;
    public static final int TYPE_UPLOAD = 2;

    public static final int STATE_PENDING = 0;
    public static final int STATE_RUNNING = 1;
    public static final int STATE_SUCCESS = 2;
    public static final int STATE_FAILED = 3;
    public static final int STATE_CANCELED = 4;

    private final long id;
    private final int type;
    private volatile int state = STATE_PENDING;
    private volatile boolean cancelRequested;
    private volatile int fileCount;
    private volatile int completedFiles;
    private volatile long totalBytes;
    private volatile long completedBytes;
    private volatile String error;

    Task(long id, int type) {
        this.id = id;
        this.type = type;
    }

    public long getId() {
        return id;
    }

    public int getType() {
        return type;
    }

    public int getState() {
        return state;
    }

    public boolean isFinished() {
        // True for success, failure and cancellation, the three states numbered 2 and above.
        return state >= STATE_SUCCESS;
    }

    public int getFileCount() {
        return fileCount;
    }

    public int getCompletedFiles() {
        return completedFiles;
    }

    public long getTotalBytes() {
        return totalBytes;
    }

    public long getCompletedBytes() {
        return completedBytes;
    }

    public String getError() {
        return error;
    }

    /**
     * 进度 0..100：有总字节数时按字节，否则按文件数。
     */
    public int getProgress() {
        if (state == STATE_SUCCESS) {
            return 100;
        }
        if (totalBytes > 0) {
            // Multiplying in long keeps large byte counts from overflowing; e.g. 512 of 2048 bytes
            // gives 25, and with no byte total, 1 of 4 files also gives 25.
            return (int) (completedBytes * 100 / totalBytes);
        }
        return fileCount > 0 ? completedFiles * 100 / fileCount : 0;
    }

    /**
     * 请求取消；工作线程在下一块数据前停下，删除未写完的文件。
     */
    public void cancel() {
        cancelRequested = true;
    }

    boolean isCancelRequested() {
        return cancelRequested;
    }

    void start(int files, long bytes) {
        fileCount = files;
        totalBytes = bytes;
        // State is set last, so a reader that sees RUNNING also sees the file and byte totals.
        state = STATE_RUNNING;
    }

    void addBytes(long n) {
        completedBytes += n;
    }

    void fileDone() {
        completedFiles++;
    }

    void finish(int state, String error) {
        // The error is written before the volatile state, so a reader that sees a finished state
        // also sees its error.
        this.error = error;
        this.state = state;
    }
}
