/*
 * Package manager queries that turn a missing package into null or false instead of an exception.
 */
package com.rentevio.common.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.List;

/**
 * 已安装应用查询
 */
public final class SystemUtil {

    private SystemUtil() {
    }

    /**
     * 未安装返回 null
     */
    public static PackageInfo getPackageInfo(Context context, String packageName) {
        try {
            return context.getPackageManager().getPackageInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /**
     * 用户安装的（非系统）应用，返回可修改的列表
     */
    public static List<PackageInfo> getUserInstalledApps(Context context) {
        List<PackageInfo> apps = new ArrayList<>();
        // Flags 0 fetch only the basic package fields. Packages with FLAG_SYSTEM are skipped, and
        // that includes system apps that have been updated, since they keep the flag.
        for (PackageInfo info : context.getPackageManager().getInstalledPackages(0)) {
            ApplicationInfo ai = info.applicationInfo;
            if (ai != null && (ai.flags & ApplicationInfo.FLAG_SYSTEM) == 0) {
                apps.add(info);
            }
        }
        return apps;
    }

    public static boolean isAppInstalled(Context context, String packageName) {
        // Any NameNotFoundException from the lookup counts as not installed.
        return getPackageInfo(context, packageName) != null;
    }
}
