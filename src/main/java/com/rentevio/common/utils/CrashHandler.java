/*
 * Process-wide handler for uncaught exceptions, held as a single instance. init installs it as the
 * default handler and remembers the handler it replaced. On a crash it writes a report to a
 * timestamped file and then passes the same exception on to the replaced handler. The report holds
 * the time, the app version, the device, the thread name and the stack trace. The log directory is
 * the one given to setLogDir, or Logs under the app's files directory when none was set.
 */
package com.rentevio.common.utils;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.util.Log;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 未捕获异常处理：把堆栈写入日志目录，再交给原来的处理器
 */
public final class CrashHandler implements Thread.UncaughtExceptionHandler {
    private static final String TAG = "CrashHandler";
    private static final CrashHandler INSTANCE = new CrashHandler();

    private Application app;
    private File logDir;
    private Thread.UncaughtExceptionHandler previous;

    private CrashHandler() {
    }

    public static CrashHandler getInstance() {
        return INSTANCE;
    }

    public void init(Application app) {
        this.app = app;
        Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
        // Without this check a second init would store this handler as previous, and
        // uncaughtException would then call itself without end.
        if (current != this) {
            previous = current;
            Thread.setDefaultUncaughtExceptionHandler(this);
        }
    }

    public void setLogDir(File dir) {
        this.logDir = dir;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        try {
            writeLog(thread, ex);
        } catch (Throwable e) {
            Log.e(TAG, "写入崩溃日志失败", e);
        }
        if (previous != null) {
            previous.uncaughtException(thread, ex);
        }
    }

    private void writeLog(Thread thread, Throwable ex) {
        File dir = logDir != null ? logDir : (app != null ? new File(app.getFilesDir(), "Logs") : null);
        // Without init or setLogDir there is no directory to write to, so no report is saved.
        if (dir == null) return;
        Date now = new Date();
        StringWriter text = new StringWriter();
        PrintWriter pw = new PrintWriter(text);
        pw.println("时间: " + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(now));
        if (app != null) {
            PackageInfo pi = SystemUtil.getPackageInfo(app, app.getPackageName());
            if (pi != null) {
                pw.println("应用: " + pi.packageName + " " + pi.versionName + " (" + pi.versionCode + ")");
            }
        }
        pw.println("设备: " + Build.MANUFACTURER + " " + Build.MODEL + ", Android " + Build.VERSION.RELEASE
                + " (API " + Build.VERSION.SDK_INT + ")");
        pw.println("线程: " + thread.getName());
        pw.println();
        ex.printStackTrace(pw);
        pw.flush();
        // Milliseconds are part of the name so that two crashes in the same second get separate
        // files; the header time comes from the same now value.
        String name = "crash-" + new SimpleDateFormat("yyyyMMdd-HHmmss-SSS", Locale.US).format(now) + ".log";
        FileUtil.bytes2File(new File(dir, name), text.toString().getBytes(StandardCharsets.UTF_8));
    }
}
