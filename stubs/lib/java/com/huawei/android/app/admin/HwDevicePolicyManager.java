// Stand-in for a device vendor's policy service (not available off the device). It keeps the
// policies it is given in memory, shared by all instances as the device's service would be, and
// answers the reads from them; shutdownDevice and the package calls are only logged.
package com.huawei.android.app.admin;

import android.content.ComponentName;
import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class HwDevicePolicyManager {
    private static final String TAG = "HwDevicePolicyManager";
    /** policy name -> Boolean, or a Set of strings for the lists */
    private static final Map<String, Object> POLICIES = new HashMap<>();

    public HwDevicePolicyManager(Context context) {
    }

    /** The value last set for a policy (the set* method's name without "set"), or null. */
    public static Object getPolicy(String name) {
        synchronized (POLICIES) {
            Object value = POLICIES.get(name);
            return value instanceof Set ? new ArrayList<>((Set<?>) value) : value;
        }
    }

    private static void put(String name, boolean value) {
        Log.i(TAG, name + " = " + value);
        synchronized (POLICIES) {
            POLICIES.put(name, value);
        }
    }

    /** Call while holding POLICIES. */
    @SuppressWarnings("unchecked")
    private static Set<String> list(String name) {
        Set<String> set = (Set<String>) POLICIES.get(name);
        if (set == null) {
            set = new LinkedHashSet<>();
            POLICIES.put(name, set);
        }
        return set;
    }

    public void setBootLoaderDisabled(ComponentName admin, boolean disabled) {
        put("BootLoaderDisabled", disabled);
    }

    public void setExternalStorageDisabled(ComponentName admin, boolean disabled) {
        put("ExternalStorageDisabled", disabled);
    }

    public void setShareInterfaceDisabled(ComponentName admin, boolean disabled) {
        put("ShareInterfaceDisabled", disabled);
    }

    public void setBluetoothDisabled(ComponentName admin, boolean disabled) {
        put("BluetoothDisabled", disabled);
    }

    public void setFactoryResetDisabled(ComponentName admin, boolean disabled) {
        put("FactoryResetDisabled", disabled);
    }

    public void setGpsDisabled(ComponentName admin, boolean disabled) {
        put("GpsDisabled", disabled);
    }

    public void setCustomSettings(ComponentName admin, boolean enabled) {
        put("CustomSettings", enabled);
    }

    public void setPirvacyProtectionDisabled(ComponentName admin, boolean disabled) {
        put("PirvacyProtectionDisabled", disabled);
    }

    public void setUSBDataDisabled(ComponentName admin, boolean disabled) {
        put("USBDataDisabled", disabled);
    }

    public void setAdbDisabled(ComponentName admin, boolean disabled) {
        put("AdbDisabled", disabled);
    }

    public void setStatusBarExpandPanelDisabled(ComponentName admin, boolean disabled) {
        put("StatusBarExpandPanelDisabled", disabled);
    }

    public void setHomeButtonDisabled(ComponentName admin, boolean disabled) {
        put("HomeButtonDisabled", disabled);
    }

    public void setRecentTaskButtonDisabled(ComponentName admin, boolean disabled) {
        put("RecentTaskButtonDisabled", disabled);
    }

    public void setForbidKillAppWhitelist(ComponentName admin, List<String> packages) {
        synchronized (POLICIES) {
            list("ForbidKillAppWhitelist").clear();
            list("ForbidKillAppWhitelist").addAll(packages);
        }
    }

    public void addInstallPackages(ComponentName admin, List<String> packages) {
        synchronized (POLICIES) {
            list("InstallPackages").addAll(packages);
        }
    }

    public void removeInstallPackages(ComponentName admin, List<String> packages) {
        synchronized (POLICIES) {
            list("InstallPackages").removeAll(packages);
        }
    }

    public void installPackage(ComponentName admin, String apkPath) {
        Log.i(TAG, "installPackage " + apkPath);
    }

    public void uninstallPackage(ComponentName admin, String packageName, boolean keepData) {
        Log.i(TAG, "uninstallPackage " + packageName + " keepData=" + keepData);
    }

    public void shutdownDevice(ComponentName admin) {
        Log.i(TAG, "shutdownDevice");
    }

    public void addNetworkAccessWhiteList(ComponentName admin, List<String> domains) {
        synchronized (POLICIES) {
            list("NetworkAccessWhiteList").addAll(domains);
        }
    }

    public void cleanNetworkAccessWhiteList(ComponentName admin) {
        synchronized (POLICIES) {
            list("NetworkAccessWhiteList").clear();
        }
    }

    public List<String> getNetworkAccessWhiteList(ComponentName admin) {
        synchronized (POLICIES) {
            return new ArrayList<>(list("NetworkAccessWhiteList"));
        }
    }
}
