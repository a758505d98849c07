/*
 * Base for one file operation that reports through AbsFileOperationState callbacks. It adds a
 * horizontal ProgressDialog driven by onStart, onProgress and onStop. Every dialog change is
 * posted through the given Handler, so the dialog field is touched only on that handler's thread.
 * Subclasses implement start to launch the work and cancel, which the dialog's cancel listener
 * calls. With the handler-only constructor there is no context, so no dialog appears and progress
 * updates find nothing to update.
 */
package com.rentevio.smartclass.fss.ui;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.StringRes;

import com.rentevio.smartclass.fss.AbsFileOperationState;

import java.lang.ref.WeakReference;

abstract class FileTask extends AbsFileOperationState {
    /**
     * Held weakly so a pending task does not keep its context alive; null when built with the
     * handler-only constructor.
     */
    private final WeakReference<Context> wContext;
    private final Handler handler;
    /**
     * Created and cleared only inside posted runnables.
     */
    private ProgressDialog dialog;
    /**
     * String resource id for the dialog title; 0 when no dialog is used.
     */
    private final int title;

    FileTask(@NonNull Context context, @NonNull Handler handler, @StringRes int titleResId) {
        super();
        this.wContext = new WeakReference<>(context);
        this.handler = handler;
        this.title = titleResId;
    }

    FileTask(@NonNull Handler handler) {
        super();
        this.wContext = null;
        this.handler = handler;
        this.title = 0;
    }

    Context getContext() {
        return wContext != null ? wContext.get() : null;
    }

    private void showProgressDialog() {
        final Context context = getContext();
        // Without a context the task runs silently, as the delete task does.
        if (context == null) return;
        handler.post(new Runnable() {
            @Override
            public void run() {
                dialog = new ProgressDialog(context);
                dialog.setTitle(title);
                dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                dialog.setIndeterminate(false);
                // Only the back key can cancel the dialog, and that routes to the subclass's
                // cancel.
                dialog.setCanceledOnTouchOutside(false);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        cancel();
                    }
                });
                dialog.show();
            }
        });
    }

    private void hideProgressDialog() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // The null check covers stop without a dialog, such as a task with no context, and
                // repeated stops.
                if (dialog != null) {
                    dialog.dismiss();
                    dialog = null;
                }
            }
        });
    }

    private void updateProgress(final int progress) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // The percent goes straight into the dialog, so 50 fills half of its default
                // maximum of 100.
                if (dialog != null) dialog.setProgress(progress);
            }
        });
    }

    @Override
    public void onStart() {
        // The base state is updated first, then the dialog is shown.
        super.onStart();
        showProgressDialog();
    }

    @Override
    public void onProgress(int percent) {
        super.onProgress(percent);
        updateProgress(percent);
    }

    @Override
    public void onStop() {
        super.onStop();
        hideProgressDialog();
    }

    public void runOnUiThread(Runnable r) {
        // Lets subclass result callbacks run on the handler's thread, where views may be touched.
        handler.post(r);
    }

    abstract void start();

    abstract void cancel();
}
