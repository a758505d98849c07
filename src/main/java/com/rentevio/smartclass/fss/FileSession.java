/*
 * Holds one transfer's state: its session number, the data flow to the peer, an optional status
 * callback, the current file operation, a cancel flag, and upload destination fields. The callback
 * is given the session number at construction.
 */
package com.rentevio.smartclass.fss;

import android.support.annotation.NonNull;

import com.zenlatec.net.msg.DataFlow;

final class FileSession {
    /**
     * 会话编号
     */
    private final long session;
    /**
     * 任务状态回调
     */
    final AbsFileOperationState state;
    /**
     * 数据流
     */
    private final DataFlow peer;

    /**
     * 文件操作
     */
    AbsFileOperation task;
    /**
     * 是否已取消
     */
    private boolean cancelled;

    /**
     * state may be null; every reader of it in these files checks for null first.
     */
    FileSession(long session, @NonNull DataFlow peer, AbsFileOperationState state) {
        this.session = session;
        this.peer = peer;
        this.state = state;
        if (state != null) {
            state.setSession(session);
        }
    }

    long getSession() {
        return session;
    }

    DataFlow getPeer() {
        return peer;
    }

    boolean isCancelled() {
        return cancelled;
    }

    void cancel() {
        // Only sets the flag; nothing here stops the running task, so callers must poll
        // isCancelled.
        cancelled = true;
    }

    @Override
    public String toString() {
        // Prints just the session number.
        return String.valueOf(session);
    }

    /**
     * 创建一个会话
     *
     * @param peer 数据流
     */
    static FileSession create(@NonNull DataFlow peer, AbsFileOperationState state) {
        // The session number comes from System.nanoTime(), and FileReceiver also uses it as its
        // temp file name.
        return new FileSession(System.nanoTime(), peer, state);
    }

    /**
     * 上传文件目录
     */
    String dstDir;
    /**
     * 上传文件名称
     */
    String dstName;
    /**
     * 缓存文件的路径
     */
    String cache;
}
