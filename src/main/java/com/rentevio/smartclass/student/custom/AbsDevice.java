/*
 * Defines the device-management operations the app can apply to the tablet and keeps a single
 * process-wide implementation chosen by setup. setup installs HwDevice only when that class
 * reports the hardware as supported. Otherwise isSupported stays false and getDevice throws, so
 * callers must run setup first and check isSupported before getDevice.
 */
package com.rentevio.smartclass.student.custom;

import android.content.Context;
import android.support.annotation.NonNull;

import java.lang.ref.SoftReference;
import java.util.List;

/**
 * 自定义终端设备管理
 */
public abstract class AbsDevice {

    private static AbsDevice device = null;

    public static void setup(Context context) {
        if (HwDevice.isSupported()) {
            device = new HwDevice(context);
        }
    }

    public static boolean isSupported() {
        return device != null;
    }

    public static AbsDevice getDevice() {
        if (device == null) {
            // Thrown when setup was never called or found no supported implementation.
            throw new RuntimeException("不支持自定义设备管理功能");
        }

        return device;
    }

    private final SoftReference<Context> sContext;

    AbsDevice(Context context) {
        // Keeps the application context rather than the passed one, held softly, so getContext can
        // return null if it is reclaimed.
        sContext = new SoftReference<Context>(context.getApplicationContext());
    }

    Context getContext() {
        return sContext.get();
    }

    public abstract void init();

    public abstract void uninit();

    public abstract void shutdown();

    public abstract void lockApp();

    public abstract void unlockApp();

    public abstract void forceStopApp(@NonNull String packageName);

    public abstract void addInstallPackageToWhiteList(@NonNull String packageName);

    public abstract void removeInstallPackageFromWhiteList(@NonNull String packageName);

    public abstract void installPackage(@NonNull String apkPath);

    public abstract void uninstallPackage(@NonNull String packageName);

    public abstract void setNetworkAccessWhiteList(@NonNull List<String> domains);

    public abstract void addNetworkAccessWhiteList(@NonNull String domain);

    public abstract void cleanNetworkAccessWhiteList();
}
