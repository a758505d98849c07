/*
 * Callback base for file operations: each hook is a no-op except onSuccess and onFail, which log
 * under the subclass's simple name. The session number is assigned through the package-private
 * setSession and read by subclasses via getSession.
 */
package com.rentevio.smartclass.fss;

import android.util.Log;

public abstract class AbsFileOperationState {
    private long session;

    final void setSession(long session) {
        this.session = session;
    }

    protected final long getSession() {
        return session;
    }

    public void onStart() {
    }

    public void onProgress(int progress) {
    }

    public void onStop() {
    }

    public void onSuccess(FileShareEventHander evtHandler, String result) {
        Log.i(getClass().getSimpleName(), "onSuccess(), result=" + String.valueOf(result));
    }

    public void onFail(FileShareEventHander evtHandler, int error) {
        Log.e(getClass().getSimpleName(), "onFail(), errorCode=" + error);
    }
}
