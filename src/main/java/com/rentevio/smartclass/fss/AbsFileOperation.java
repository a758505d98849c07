/*
 * Base for file operations tied to a FileSession. The session is held only weakly, so getSession
 * returns null once it has been collected. Subclasses implement start and stop, record failures
 * with setError, which hasError checks against ErrorCode.NONE_ERROR, and may keep an intermediate
 * object with setTempData.
 */
package com.rentevio.smartclass.fss;

import android.support.annotation.NonNull;

import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;

abstract class AbsFileOperation {
    private final WeakReference<FileSession> wSession;
    private int errorCode = ErrorCode.NONE_ERROR;
    private Object tmpData;

    AbsFileOperation(@NonNull FileSession session) {
        wSession = new WeakReference<>(session);
    }

    abstract void start();

    abstract void stop();

    /**
     * Subclasses that consume buffers step by step must override this; the default throws a
     * RuntimeException.
     */
    boolean nextStep(ByteBuffer bb) {
        throw new RuntimeException("不支持nextStep()操作");
    }

    final FileSession getSession() {
        return wSession.get();
    }

    final boolean hasError() {
        return errorCode != ErrorCode.NONE_ERROR;
    }

    final int getError() {
        return errorCode;
    }

    final void setError(int err) {
        this.errorCode = err;
    }

    final void setTempData(Object tmp) {
        this.tmpData = tmp;
    }

    final Object getTempData() {
        return tmpData;
    }
}
