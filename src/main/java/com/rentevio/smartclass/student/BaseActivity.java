/*
 * Base for the app's screens. It keeps a static list of live BaseActivity instances so screens can
 * be closed by class, and it tracks whichever activity is currently resumed through application
 * lifecycle callbacks. It also gives each screen a queue of Runnables that run at once while it is
 * in the foreground, or on its next resume otherwise. The queue is only touched on the main
 * thread, since handleTaskInForeground hops there first.
 */
package com.rentevio.smartclass.student;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;

import com.zenlatec.net.msg.Msg2;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * 所有界面的基类：前台任务队列、发送消息、按类关闭界面
 */
public class BaseActivity extends AppCompatActivity {

    // 存活的界面（onCreate 加入，onDestroy 移除），只在主线程访问
    private static final List<BaseActivity> activities = new ArrayList<>();
    // 当前处于前台的界面（任意 Activity）
    private static Activity resumedActivity;
    // 已注册生命周期回调的 Application
    private static Application trackedApp;

    private final LinkedList<Runnable> foregroundTasks = new LinkedList<>();
    private boolean resumed;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activities.add(this);
        // Registers the tracker once per Application object and resets the resumed activity it
        // starts tracking.
        if (trackedApp != getApplication()) {
            trackedApp = getApplication();
            resumedActivity = null;
            trackedApp.registerActivityLifecycleCallbacks(new LifecycleTracker());
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        // 回到前台，执行排队的任务
        while (canUpdateUI() && !foregroundTasks.isEmpty()) {
            foregroundTasks.removeFirst().run();
        }
    }

    @Override
    protected void onPause() {
        resumed = false;
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        resumed = false;
        foregroundTasks.clear();
        activities.remove(this);
        super.onDestroy();
    }

    /**
     * 界面在前台时立即执行，否则等下次回到前台时执行；可在任意线程调用
     */
    protected void handleTaskInForeground(final Runnable task) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    handleTaskInForeground(task);
                }
            });
            return;
        }
        if (canUpdateUI()) {
            task.run();
        } else if (!isFinishing() && !isDestroyed()) {
            foregroundTasks.add(task);
        }
    }

    /**
     * 界面在前台且未关闭时才可以更新
     */
    protected boolean canUpdateUI() {
        return resumed && !isFinishing() && !isDestroyed();
    }

    protected void sendMsg(Msg2 msg) {
        IRemoteControl remoteControl = App.getRemoteControl();
        if (remoteControl != null) {
            remoteControl.sendMsgAsync(msg);
        }
    }

    /**
     * 关闭指定类的所有运行中的界面
     */
    public static void finishActivity(Context context, final Class<? extends Activity> cls) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    finishActivity(null, cls);
                }
            });
            return;
        }
        // Iterates over a copy so changes to the list during the loop cannot break the iteration;
        // only the exact class matches, not subclasses, and activities already finishing are
        // skipped.
        for (BaseActivity activity : new ArrayList<>(activities)) {
            if (activity.getClass() == cls && !activity.isFinishing()) {
                activity.finish();
            }
        }
    }

    /**
     * 当前处于前台的界面，没有时为 null；在主线程调用
     */
    public static Activity getResumedActivity() {
        // Returns the value kept by the lifecycle tracker, which only follows activities of the
        // Application registered in onCreate.
        return resumedActivity;
    }

    private static class LifecycleTracker implements Application.ActivityLifecycleCallbacks {
        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        }

        @Override
        public void onActivityStarted(Activity activity) {
        }

        @Override
        public void onActivityResumed(Activity activity) {
            resumedActivity = activity;
        }

        @Override
        public void onActivityPaused(Activity activity) {
            // Only clears when the paused activity is still the recorded one, so a newer resume is
            // not overwritten.
            if (resumedActivity == activity) {
                resumedActivity = null;
            }
        }

        @Override
        public void onActivityStopped(Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            if (resumedActivity == activity) {
                resumedActivity = null;
            }
        }
    }
}
