/*
 * Best-effort calls into system features, status bar disabling and shutdown, made through
 * reflection and internal intent actions. Every failure is caught as Throwable and logged as a
 * warning. Callers therefore get neither a result nor an exception and cannot tell whether the
 * call took effect.
 */
package com.rentevio.common.utils;

import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.util.Log;

import java.lang.reflect.Method;

/**
 * 需要系统权限的操作：没有权限时只记录日志，不抛出异常
 */
public final class OSUtil {
    private static final String TAG = "OSUtil";

    private OSUtil() {
    }

    /**
     * 通过 StatusBarManager.disable(int) 禁用状态栏功能，0 为全部恢复
     */
    public static void disableStatusBar(Context context, int what) {
        try {
            Object service = context.getSystemService("statusbar");
            if (service == null) return;
            // The status bar service is reached by reflection; a missing method, a lacking
            // permission or any other failure in the lookup or the call ends in the catch below.
            Method disable = service.getClass().getMethod("disable", int.class);
            disable.invoke(service, what);
        } catch (Throwable e) {
            Log.w(TAG, "禁用状态栏失败: " + e);
        }
    }

    /**
     * 请求关机：先发系统关机请求，失败时反射 PowerManager.shutdown
     */
    public static void shutdown(Context context) {
        // The actions are tried in order, and the method returns after the first startActivity
        // that does not throw; a started activity does not mean the shutdown happened.
        for (String action : new String[]{"com.android.internal.intent.action.REQUEST_SHUTDOWN",
                "android.intent.action.ACTION_REQUEST_SHUTDOWN"}) {
            try {
                Intent intent = new Intent(action);
                intent.putExtra("android.intent.extra.KEY_CONFIRM", false);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
                return;
            } catch (Throwable e) {
                Log.w(TAG, "关机请求失败: " + e);
            }
        }
        try {
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            Method shutdown = PowerManager.class.getMethod("shutdown", boolean.class, String.class, boolean.class);
            // The three arguments follow the boolean, String, boolean signature looked up just
            // above.
            shutdown.invoke(pm, false, null, false);
        } catch (Throwable e) {
            Log.w(TAG, "反射关机失败: " + e);
        }
    }
}
