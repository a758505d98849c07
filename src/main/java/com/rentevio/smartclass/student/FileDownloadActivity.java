/*
 * Shows the remote control's download tasks in a dialog that spans the activity's life: cancelling
 * the dialog finishes the activity, and a new intent refreshes the list. The dialog fetches the
 * task collection on resume and on new intents. A self-reposting runnable on the app handler
 * rebinds the rows every two seconds while resumed and stops on pause. Tapping a finished task
 * opens its file.
 */
package com.rentevio.smartclass.student;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.avast.android.dialogs.core.BaseDialogFragment;
import com.avast.android.dialogs.fragment.SimpleDialogFragment;
import com.avast.android.dialogs.iface.ISimpleDialogCancelListener;
import com.rentevio.common.utils.FileUtil;
import com.rentevio.smartclass.student.utils.FileManager;
import com.rentevio.smartclass.student.utils.FileTask;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class FileDownloadActivity extends BaseActivity implements ISimpleDialogCancelListener {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A recreated activity gets its dialog back from the fragment manager.
        if (savedInstanceState == null) {
            DialogFragment dialog = new DownloadListDialog();
            dialog.show(getSupportFragmentManager(), DownloadListDialog.class.getSimpleName());
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Found by the simple class name, the same tag used when the dialog was shown in onCreate.
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(DownloadListDialog.class.getSimpleName());
        if (fragment != null && fragment instanceof DownloadListDialog) {
            ((DownloadListDialog) fragment).updateAll();
        }
    }

    @Override
    public void onCancelled(int requestCode) {
        // Any cancel request code closes the screen, since the dialog is all it shows.
        finish();
    }

    /**
     * Being its own Runnable lets onPause stop, with removeCallbacks(this), the refresh loop that
     * onResume starts.
     */
    public static class DownloadListDialog extends SimpleDialogFragment implements Runnable {
        private DownloadAdapter adapter;
        private View emptyHint;
        private Handler handler;

        @Override
        protected BaseDialogFragment.Builder build(BaseDialogFragment.Builder builder) {
            // The dialog builder takes ownership of the view, so it is inflated without a parent.
            @SuppressLint("InflateParams") View view = getActivity().getLayoutInflater().inflate(R.layout.student_dialog_download, null);
            builder.setView(view);
            TextView title = view.findViewById(R.id.title);
            title.setText(R.string.download_tasks);
            emptyHint = view.findViewById(R.id.emptyHint);
            RecyclerView recyclerView = view.findViewById(R.id.recyclerView);
            LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
            layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
            recyclerView.setLayoutManager(layoutManager);
            handler = App.getHandler();
            adapter = new DownloadAdapter();
            recyclerView.setAdapter(adapter);
            return builder;
        }

        @Override
        public void onResume() {
            super.onResume();
            updateAll();
            handler.post(this);
        }

        @Override
        public void onPause() {
            super.onPause();
            handler.removeCallbacks(this);
        }

        /**
         * Replaces the rows with a fresh snapshot of the remote control's tasks and toggles the
         * empty hint. It does nothing before build has made the adapter or while the dialog is not
         * resumed. It also does nothing without a remote control, which keeps the old rows.
         */
        private void updateAll() {
            if (adapter != null && isAdded() && isResumed()) {
                IRemoteControl remoteControl = App.getRemoteControl();
                if (remoteControl != null) {
                    adapter.setData(remoteControl.getDownloadFiles());
                    if (adapter.getItemCount() > 0) {
                        if (emptyHint != null && emptyHint.getVisibility() != View.INVISIBLE) {
                            emptyHint.setVisibility(View.INVISIBLE);
                        }
                    } else {
                        if (emptyHint != null && emptyHint.getVisibility() != View.VISIBLE) {
                            emptyHint.setVisibility(View.VISIBLE);
                        }
                    }
                }
            }
        }

        @Override
        public void run() {
            if (adapter != null && isAdded() && isResumed()) {
                adapter.notifyDataSetChanged();
            }
            handler.postDelayed(this, 2000);
        }

        static class ViewHolder extends RecyclerView.ViewHolder {
            ProgressBar progress;
            TextView name;
            TextView info;
            TextView status;

            ViewHolder(View itemView) {
                super(itemView);
                progress = itemView.findViewById(R.id.progress);
                name = itemView.findViewById(R.id.name);
                info = itemView.findViewById(R.id.info);
                status = itemView.findViewById(R.id.status);
            }
        }

        private static class DownloadAdapter extends RecyclerView.Adapter<ViewHolder> implements View.OnClickListener {
            /**
             * Private copy of the tasks, sorted in FileTask's natural order.
             */
            private List<FileTask> data = new ArrayList<>();

            /**
             * Copies the references, so changes to the remote collection reach the rows only on
             * the next call.
             */
            public void setData(Collection<FileTask> tasks) {
                data.clear();
                data.addAll(tasks);
                Collections.sort(data);
                notifyDataSetChanged();
            }

            FileTask getItem(int position) {
                return data.get(position);
            }

            @Override
            public int getItemCount() {
                return data.size();
            }

            @NonNull
            @Override
            public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
                @SuppressLint("InflateParams") View view = View.inflate(parent.getContext(), R.layout.student_item_download, null);
                // One listener serves every row; the row's position comes from the tag set in
                // onBindViewHolder.
                view.setOnClickListener(this);
                return new ViewHolder(view);
            }

            @Override
            public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
                FileTask task = getItem(position);
                // Reset on every bind, because recycled views move to new positions.
                holder.itemView.setTag(position);
                holder.name.setText(task.getName());
                long size = task.getSize();
                int progress = task.getProgress();
                // With a known size and unfinished progress it shows done/total: size 2,000,000 at
                // progress 25 formats 500,000 against 2,000,000. At 100, or when size is 0 or
                // less, only the size is shown.
                if (size > 0 && progress != 100) {
                    String prg = FileUtil.format(size * progress / 100);
                    String total = FileUtil.format(size);
                    holder.info.setText(prg + " / " + total);
                } else {
                    holder.info.setText(FileUtil.format(size));
                }
                holder.progress.setProgress(task.getProgress());
                // States are tested in this order, so done outranks cancelled, and a task matching
                // none is shown as waiting.
                if (task.isDone()) {
                    holder.status.setText(R.string.task_state_success);
                } else if (task.isCancelled()) {
                    holder.status.setText(R.string.task_state_canceled);
                } else if (task.isDownloading()) {
                    holder.status.setText(R.string.task_state_downloading);
                } else if (task.isFailure()) {
                    holder.status.setText(R.string.task_state_failure);
                } else {
                    holder.status.setText(R.string.task_state_waiting);
                }
            }

            @Override
            public void onClick(View v) {
                int position = (int) v.getTag();
                FileTask task = getItem(position);
                // Only finished tasks open; tapping any other row has no effect.
                if (task.isDone()) {
                    FileManager.openFile(v.getContext(), task.getFile());
                }
            }
        }
    }

}
