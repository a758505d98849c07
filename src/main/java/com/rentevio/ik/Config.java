/*
 * Holds process-wide state that init sets once: the Application, a Handler on the main looper, and
 * a working directory on external storage or in the app's private files directory. The getters
 * read these statics, so init must run before any of them. The notification channel is created the
 * first time it is requested and is then remembered.
 */
package com.rentevio.ik;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.preference.PreferenceManager;

import com.rentevio.smartclass.student.R;

import java.io.File;

/**
 * 应用全局配置：Application、工作目录、主线程 Handler、偏好设置与通知渠道。
 * 必须先在 Application.onCreate 中调用 init。
 */
public final class Config {
    /** 查询（发现）设备端口 */
    public static int QUERY_DEVICE_PORT;
    /** 远程设备服务端口 */
    public static int REMOTE_DEVICE_PORT;
    /** 投屏强制使用 720P */
    public static boolean MiracastForce720P;

    private static final String NOTIFICATION_CHANNEL_ID = "rentevio_meeting";

    private static Application app;
    private static File appFilesDir;
    private static Handler handler;
    /**
     * Set only after the channel has actually been created, so a null NotificationManager means
     * the next call tries again.
     */
    private static boolean channelCreated;

    private Config() {
    }

    /**
     * @param workDir         工作目录名，位于外部存储根目录下（不可用时位于应用私有 files 目录下）
     * @param internalStorage 为 true 时总是使用应用私有 files 目录
     */
    public static void init(Application application, String workDir, boolean internalStorage) {
        app = application;
        handler = new Handler(Looper.getMainLooper());
        File dir = null;
        if (!internalStorage && Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            dir = new File(Environment.getExternalStorageDirectory(), workDir);
            // Falls back when the directory neither exists nor can be created, or exists but is
            // not writable. For example, an external directory that mkdirs refuses ends up under
            // getFilesDir instead.
            if (!(dir.isDirectory() || dir.mkdirs()) || !dir.canWrite()) {
                dir = null;
            }
        }
        if (dir == null) {
            dir = new File(application.getFilesDir(), workDir);
            // If creation fails here, getAppFilesDir tries again on each later access.
            dir.mkdirs();
        }
        appFilesDir = dir;
    }

    public static Application getApp() {
        return app;
    }

    public static File getAppFilesDir() {
        // Recreates the directory if it was deleted after init, so callers get an existing path
        // whenever mkdirs succeeds.
        if (!appFilesDir.exists()) {
            appFilesDir.mkdirs();
        }
        return appFilesDir;
    }

    public static Handler getHandler() {
        return handler;
    }

    public static SharedPreferences getPreferences() {
        return PreferenceManager.getDefaultSharedPreferences(app);
    }

    /**
     * 是否以 android.uid.system 共享用户运行
     */
    public static boolean isSharedSystemUid() {
        return Process.myUid() == Process.SYSTEM_UID;
    }

    /**
     * 返回通知渠道 ID，Android O 及以上首次调用时创建渠道
     */
    public static synchronized String getNotificationChannel() {
        // The synchronized lock plus the flag mean concurrent first callers create the channel
        // only once. Below Android O there are no channels, and the fixed ID is simply returned.
        if (!channelCreated && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager nm = (NotificationManager) app.getSystemService(Application.NOTIFICATION_SERVICE);
            if (nm != null) {
                NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID,
                        app.getString(R.string.common_notification_channel), NotificationManager.IMPORTANCE_LOW);
                nm.createNotificationChannel(channel);
                channelCreated = true;
            }
        }
        return NOTIFICATION_CHANNEL_ID;
    }
}
