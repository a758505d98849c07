/*
 * Polls a transfer Task from the main thread and mirrors it in a non-cancelable progress dialog.
 * The task is looked up by the id stored in the fragment arguments on every use, so the dialog
 * keeps working after being recreated. While resumed, refresh reposts itself every 200 ms until
 * the task reaches a final state. Success or cancellation reports to the listener and dismisses
 * the dialog, while failure leaves the reason on screen. The one button cancels a running task and
 * dismisses a finished or missing one.
 */
package com.rentevio.ik.fm;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.rentevio.smartclass.student.R;

/**
 * 显示一个任务的进度，可取消；任务成功或取消后告诉宿主的 OnTaskStateListener 并关闭。
 * 失败时留在界面上显示原因，按钮变为“关闭”。
 */
public class TaskDialogFragment extends DialogFragment {
    private static final String ARG_TASK_ID = "task_id";
    private static final String ARG_REQUEST_CODE = "request_code";
    /**
     * Milliseconds between progress polls.
     */
    private static final long REFRESH_INTERVAL = 200;

    public interface OnTaskStateListener {
        void onDownloadSuccess(Task task);

        void onDownloadCanceled(Task task);

        void onUploadSuccess(Task task);

        void onUploadCanceled(Task task);
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * A single instance, so onPause can remove exactly the callbacks posted for it.
     */
    private final Runnable refresher = new Runnable() {
        @Override
        public void run() {
            refresh();
        }
    };
    private ProgressBar progressBar;
    private TextView messageView;
    private Button button;

    public static Builder createBuilder(Context context, FragmentManager fragmentManager) {
        return new Builder(fragmentManager);
    }

    private Task getTask() {
        // Without arguments the lookup uses id 0.
        long id = getArguments() != null ? getArguments().getLong(ARG_TASK_ID) : 0;
        return FileManager.getInstance().getTask(id);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 返回键不关闭对话框，只能通过按钮取消
        setCancelable(false);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.fm_task_dialog, null);
        progressBar = view.findViewById(R.id.fm_progress);
        messageView = view.findViewById(R.id.fm_message);
        button = view.findViewById(R.id.fm_button);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Task task = getTask();
                // A first press on a running task only requests cancellation; the dialog stays
                // until refresh sees the final state, and after that a press closes it.
                if (task == null || task.isFinished()) {
                    dismissAllowingStateLoss();
                } else {
                    task.cancel();
                }
            }
        });
        Task task = getTask();
        // The title is fixed at creation; a missing task is titled as a download.
        boolean upload = task != null && task.getType() == Task.TYPE_UPLOAD;
        return new AlertDialog.Builder(getActivity())
                .setTitle(upload ? R.string.fm_upload : R.string.fm_download)
                .setView(view)
                .create();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Starts polling on each resume; paired with the removal in onPause, so only one chain of
        // refreshes runs.
        handler.post(refresher);
    }

    @Override
    public void onPause() {
        super.onPause();
        handler.removeCallbacks(refresher);
    }

    private void refresh() {
        Task task = getTask();
        // The task has gone or the fragment is detached, so there is nothing to show.
        if (task == null || getActivity() == null) {
            dismissAllowingStateLoss();
            return;
        }
        Context context = getActivity();
        progressBar.setProgress(task.getProgress());
        messageView.setText(getString(R.string.fm_task_progress, task.getCompletedFiles(), task.getFileCount(),
                Formatter.formatFileSize(context, task.getCompletedBytes()),
                Formatter.formatFileSize(context, task.getTotalBytes())));
        switch (task.getState()) {
            case Task.STATE_SUCCESS:
            // Canceled lands here too, which is why notifyListener picks between the success and
            // canceled callbacks.
            case Task.STATE_CANCELED:
                notifyListener(task);
                dismissAllowingStateLoss();
                break;
            case Task.STATE_FAILED:
                // No repost here, so polling stops while the error text replaces the progress
                // line.
                messageView.setText(getString(R.string.fm_task_failed, task.getError()));
                button.setText(R.string.fm_close);
                break;
            default:
                // Pending or running: poll again after REFRESH_INTERVAL.
                handler.postDelayed(refresher, REFRESH_INTERVAL);
        }
    }

    private void notifyListener(Task task) {
        OnTaskStateListener listener = null;
        // A target fragment takes precedence over the host activity; when neither implements the
        // interface, the result is silently dropped.
        if (getTargetFragment() instanceof OnTaskStateListener) {
            listener = (OnTaskStateListener) getTargetFragment();
        } else if (getActivity() instanceof OnTaskStateListener) {
            listener = (OnTaskStateListener) getActivity();
        }
        if (listener == null) {
            return;
        }
        boolean success = task.getState() == Task.STATE_SUCCESS;
        // Any type other than upload is reported through the download callbacks.
        if (task.getType() == Task.TYPE_UPLOAD) {
            if (success) {
                listener.onUploadSuccess(task);
            } else {
                listener.onUploadCanceled(task);
            }
        } else if (success) {
            listener.onDownloadSuccess(task);
        } else {
            listener.onDownloadCanceled(task);
        }
    }

    public static class Builder {
        private final FragmentManager fragmentManager;
        private long taskId;
        private int requestCode;
        /**
         * Default tag for the FragmentManager transaction unless setTag overrides it.
         */
        private String tag = "task_dialog";

        Builder(FragmentManager fragmentManager) {
            this.fragmentManager = fragmentManager;
        }

        public Builder setTaskId(long taskId) {
            this.taskId = taskId;
            return this;
        }

        public Builder setRequestCode(int requestCode) {
            this.requestCode = requestCode;
            return this;
        }

        public Builder setTag(String tag) {
            this.tag = tag;
            return this;
        }

        /**
         * Packs the task id and request code into arguments so they survive recreation, then shows
         * the dialog under the tag.
         */
        public DialogFragment show() {
            Bundle args = new Bundle();
            args.putLong(ARG_TASK_ID, taskId);
            args.putInt(ARG_REQUEST_CODE, requestCode);
            TaskDialogFragment fragment = new TaskDialogFragment();
            fragment.setArguments(args);
            fragment.show(fragmentManager, tag);
            return fragment;
        }
    }
}
