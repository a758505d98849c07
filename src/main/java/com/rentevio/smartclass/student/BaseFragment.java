/*
 * Fragment counterpart of BaseActivity's foreground queue: tasks run at once while resumed, and
 * otherwise wait for the next onResume.
 */
package com.rentevio.smartclass.student;

import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;

import java.util.LinkedList;

/**
 * Fragment 基类：前台任务队列
 */
public class BaseFragment extends Fragment {

    private final Handler uiHandler = new Handler(Looper.getMainLooper());
    private final LinkedList<Runnable> foregroundTasks = new LinkedList<>();

    @Override
    public void onResume() {
        super.onResume();
        // 回到前台，执行排队的任务
        while (isResumed() && !foregroundTasks.isEmpty()) {
            foregroundTasks.removeFirst().run();
        }
    }

    @Override
    public void onDestroy() {
        foregroundTasks.clear();
        super.onDestroy();
    }

    /**
     * 在前台时立即执行，否则等下次回到前台时执行；可在任意线程调用
     */
    protected void handleTaskInForeground(final Runnable task) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    handleTaskInForeground(task);
                }
            });
            return;
        }
        if (isResumed()) {
            task.run();
        } else if (!isRemoving() && !isDetached()) {
            foregroundTasks.add(task);
        }
    }
}
