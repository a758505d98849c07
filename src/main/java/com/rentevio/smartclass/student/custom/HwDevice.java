/*
 * Implements the device-management operations through the vendor HwDevicePolicyManager, always
 * acting on behalf of an admin component named after this class. init creates the manager once and
 * applies the restriction policy; uninit reverses that policy and drops the manager. Every other
 * method uses manager and admin directly, so it needs init to have run first. The install
 * whitelist is updated around installPackage and uninstallPackage, so packages installed here are
 * allowed and later removed.
 */
package com.rentevio.smartclass.student.custom;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.annotation.NonNull;

import com.rentevio.smartclass.student.BuildConfig;
import com.rentevio.smartclass.student.MainActivity;
import com.huawei.android.app.admin.HwDevicePolicyManager;

import java.util.ArrayList;
import java.util.List;

final class HwDevice extends AbsDevice {

    public static boolean isSupported() {
        // Matches one exact build model string only; any other device leaves AbsDevice without an
        // implementation.
        return Build.MODEL.equals("FDR-A03L");
    }

    private ComponentName admin;
    private HwDevicePolicyManager manager;

    HwDevice(Context context) {
        super(context);
    }

    @Override
    public synchronized void init() {
        // The null check makes repeated init calls no-ops; synchronized keeps two threads from
        // both creating a manager and applying the policy.
        if (manager == null) {
            admin = new ComponentName(getContext(), HwDevice.class);
            manager = new HwDevicePolicyManager(getContext());

            //禁用BootLoader
            manager.setBootLoaderDisabled(admin, true);
            //设置是否禁止使用外存储
            manager.setExternalStorageDisabled(admin, true);
            //设置是否禁止文件共享
            manager.setShareInterfaceDisabled(admin, true);
            //设置是否禁止蓝牙
            manager.setBluetoothDisabled(admin, true);
            //设置是否禁用恢复出厂设置
            manager.setFactoryResetDisabled(admin, true);
            //设置是否禁止GPS
            manager.setGpsDisabled(admin, false);
            //设置是否启用自定义设置
            manager.setCustomSettings(admin, true);
            //设置是否禁用隐私保护
            manager.setPirvacyProtectionDisabled(admin, true);

            // USB data and ADB are disabled only in release builds; debug builds keep them on.
            if (!BuildConfig.DEBUG) {
                // 禁止使用USB
                manager.setUSBDataDisabled(admin, true);
                // 禁用ADB调试
                manager.setAdbDisabled(admin, true);
            }

            // 禁止主动杀软件
            final String myApp = getContext().getApplicationContext().getPackageName();
            // The list holds just this app's package name.
            final List<String> apps = new ArrayList<>();
            apps.add(myApp);
            manager.setForbidKillAppWhitelist(admin, apps);

            // 添加到安装白名单
            addInstallPackageToWhiteList(myApp);

            // 解锁APP
            unlockApp();
        }
    }

    @Override
    public synchronized void uninit() {
        if (manager != null) {
            // Restores the status-bar panel, home and recent-task buttons first, while manager is
            // still set.
            unlockApp();

            manager.setBootLoaderDisabled(admin, false);
            manager.setExternalStorageDisabled(admin, false);
            manager.setShareInterfaceDisabled(admin, false);
            manager.setBluetoothDisabled(admin, false);
            manager.setFactoryResetDisabled(admin, false);
            manager.setGpsDisabled(admin, false);
            manager.setCustomSettings(admin, false);
            manager.setPirvacyProtectionDisabled(admin, false);
            // USB data and ADB are re-enabled on every build, including debug builds where init
            // never disabled them.
            manager.setUSBDataDisabled(admin, false);
            manager.setAdbDisabled(admin, false);

            // Clearing manager lets a later init apply the whole policy again.
            manager = null;
            admin = null;
        }
    }

    @Override
    public void shutdown() {
        // Needs init first, since manager and admin are null before init and after uninit.
        manager.shutdownDevice(admin);
    }

    @Override
    public void lockApp() {
        // Disables the same three controls that unlockApp re-enables, keeping the user in the
        // foreground app.
        manager.setStatusBarExpandPanelDisabled(admin, true);
        manager.setHomeButtonDisabled(admin, true);
        manager.setRecentTaskButtonDisabled(admin, true);
    }

    @Override
    public void unlockApp() {
        manager.setStatusBarExpandPanelDisabled(admin, false);
        manager.setHomeButtonDisabled(admin, false);
        manager.setRecentTaskButtonDisabled(admin, false);
    }

    // 将本应用主界面带回前台
    @Override
    public void forceStopApp(@NonNull String packageName) {
        final Context context = getContext();
        final Intent intent = new Intent(context, MainActivity.class);
        // NEW_TASK is needed because the context is the application context, not an activity;
        // CLEAR_TOP drops any activities above an existing MainActivity.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    @Override
    public synchronized void addInstallPackageToWhiteList(@NonNull String packageName) {
        // The manager API takes a list, so the single package is wrapped in a one-element list.
        final List<String> temp = new ArrayList<>(1);
        temp.add(packageName);
        manager.addInstallPackages(admin, temp);
    }

    @Override
    public synchronized void removeInstallPackageFromWhiteList(@NonNull String packageName) {
        final List<String> temp = new ArrayList<>(1);
        temp.add(packageName);
        manager.removeInstallPackages(admin, temp);
    }

    @Override
    public void installPackage(@NonNull String apkPath) {
        // Reads the package name from the archive so it can be whitelisted before installing; if
        // the file cannot be parsed, info is null and the install goes ahead without whitelisting.
        final PackageInfo info = getContext().getPackageManager().getPackageArchiveInfo(apkPath, PackageManager.GET_ACTIVITIES);
        if (info != null) {
            addInstallPackageToWhiteList(info.packageName);
        }
        manager.installPackage(admin, apkPath);
    }

    @Override
    public void uninstallPackage(@NonNull String packageName) {
        // Uninstalls first, then takes the package off the install whitelist.
        manager.uninstallPackage(admin, packageName, false);
        removeInstallPackageFromWhiteList(packageName);
    }

    @Override
    public void setNetworkAccessWhiteList(@NonNull List<String> domains) {
        // Clearing first makes the given list replace the current whitelist instead of extending
        // it.
        manager.cleanNetworkAccessWhiteList(admin);
        manager.addNetworkAccessWhiteList(admin, domains);
    }

    @Override
    public void addNetworkAccessWhiteList(@NonNull String domain) {
        List<String> domains = manager.getNetworkAccessWhiteList(admin);
        if (domains.size() > 0 && !domains.contains(domain)) {
            domains = new ArrayList<>(1);
            domains.add(domain);
            manager.addNetworkAccessWhiteList(admin, domains);
        }
    }

    @Override
    public void cleanNetworkAccessWhiteList() {
        manager.cleanNetworkAccessWhiteList(admin);
    }
}
