/*
 * Handles remote app-management requests. The action of a MsgApplication selects listing the
 * user-installed apps (0), launching (1), force-stopping (2) or silently uninstalling (3) a
 * package; any other value is ignored but the message still counts as handled. The work runs on
 * the UI thread. Launch, stop and uninstall go through the ISystemControl from the app's remote
 * control and log any RemoteException. The list is sent back as one MsgApplication with name,
 * Base64 PNG icon, version and a deletable flag per app, adding the system settings package and
 * leaving out this app itself.
 */
package com.rentevio.smartclass.student.event;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.RemoteException;
import android.support.annotation.NonNull;
import android.util.Base64;

import com.rentevio.common.utils.SystemUtil;
import com.rentevio.core.system.ISystemControl;
import com.rentevio.smartclass.msg.MsgApplication;
import com.rentevio.smartclass.student.App;
import com.rentevio.smartclass.student.IRemoteControl;
import com.zenlatec.net.INetworkUtils;
import com.zenlatec.net.msg.Msg;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * 管理应用的事件处理器
 */

public class PackageEventHandler implements IEventHandler {
    @Override
    public void online(Context context) {

    }

    @Override
    public boolean onHandleMessage(final INetworkUtils networkUtils, String srcIp, Msg msg) {
        if (msg instanceof MsgApplication) {
            final MsgApplication params = (MsgApplication) msg;
            networkUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    switch (params.action) {
                        case 0:
                            listApps(networkUtils.getContext(), networkUtils);
                            break;
                        case 1:
                            startApp(params.packageName);
                            break;
                        case 2:
                            stopApp(params.packageName);
                            break;
                        case 3:
                            deleteApp(params.packageName);
                            break;
                    }
                }
            });
            return true;
        }
        return false;
    }

    @Override
    public void offline(Context context) {

    }

    /**
     * Returns null when no remote control is available; every caller then does nothing.
     */
    private ISystemControl getSystemControl() {
        IRemoteControl remoteControl = App.getRemoteControl();
        return remoteControl != null ? remoteControl.getSystemControl() : null;
    }

    /**
     * 展示应用列表
     */
    private void listApps(@NonNull Context context, @NonNull INetworkUtils networkUtils) {
        // Requires the networkUtils passed in to also implement IRemoteControl; otherwise this
        // cast throws ClassCastException.
        ISystemControl systemControl = ((IRemoteControl) networkUtils).getSystemControl();
        List<PackageInfo> infos = SystemUtil.getUserInstalledApps(context);
        // With no app list or no system control, no reply is sent at all.
        if (infos == null || systemControl == null) return;
        PackageManager pm = context.getPackageManager();

        // 过滤条件
        List<String> filter = new ArrayList<>();
        // Leaves this app itself out of the reply.
        filter.add(context.getPackageName());
        // 添加设置页面
        PackageInfo pi = SystemUtil.getPackageInfo(context, "com.android.settings");
        if (pi != null) {
            // Settings is appended to the list returned by getUserInstalledApps, so that list must
            // be mutable.
            infos.add(pi);
        }
        List<MsgApplication.AppInfo> apps = new ArrayList<>();
        for (PackageInfo info : infos) {
            if (!filter.contains(info.packageName)) {
                MsgApplication.AppInfo app = new MsgApplication.AppInfo();
                app.packageName = info.packageName;
                // loadLabel returns a CharSequence, which may be styled text, so it is turned into
                // a plain String.
                app.name = info.applicationInfo.loadLabel(pm).toString();
                app.icon = drawableToString(info.applicationInfo.loadIcon(pm));
                app.version = info.versionName;
                // User-installed APKs live under /data/app, so e.g. a sourceDir of
                // /data/app/x/base.apk gives true, while an app built into the system image gives
                // false.
                app.deletable = info.applicationInfo.sourceDir.startsWith("/data/app");
                apps.add(app);
            }
        }

        MsgApplication.AppInfo[] array = new MsgApplication.AppInfo[apps.size()];
        apps.toArray(array);
        MsgApplication msg = new MsgApplication();
        // The reply reuses action 0, the same code as the list request.
        msg.action = 0;
        msg.apps = array;
        networkUtils.sendMsgAsync(null, msg);
    }

    /**
     * 卸载应用
     */
    private void deleteApp(String packageName) {
        ISystemControl systemControl = getSystemControl();
        if (systemControl != null && packageName != null) {
            try {
                systemControl.uninstallSilent(packageName);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 启动应用
     */
    private  void startApp(String packageName) {
        ISystemControl systemControl = getSystemControl();
        if (systemControl != null && packageName != null) {
            try {
                systemControl.startApp(packageName);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 停止（强制关闭）应用
     */
    private void stopApp(String packageName) {
        ISystemControl systemControl = getSystemControl();
        if (systemControl != null && packageName != null) {
            try {
                systemControl.forceStopPackage(packageName);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * drawable 转 Base64 字符串
     */
    private static String drawableToString(Drawable drawable) {
        if (drawable != null) {
            //创建一个空的Bitmap
            Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
            //创建一个canvas
            Canvas canvas = new Canvas(bitmap);
            // The drawable is stretched to fill the whole bitmap, which has its intrinsic size;
            // intrinsic width and height must be positive, because createBitmap rejects zero or
            // negative sizes.
            drawable.setBounds(0, 0, bitmap.getWidth(), bitmap.getHeight());
            drawable.draw(canvas);
            // The initial capacity is the raw pixel size, e.g. a 96x96 ARGB_8888 icon gives 384
            // row bytes × 96 = 36864; the buffer still grows if PNG output is larger.
            ByteArrayOutputStream baos = new ByteArrayOutputStream(bitmap.getRowBytes() * bitmap.getHeight());
            // PNG is lossless, so the quality value of 100 has no effect here.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
            // Base64.DEFAULT inserts line breaks into long output.
            return Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT);
        }
        // A null drawable yields an empty string rather than null.
        return "";
    }

    /**
     * Base64 字符串 转 drawable
     */
    @SuppressWarnings("unused")
    private static Drawable stringToDrawable(String icon) {
        // Any string shorter than 10 characters, including the empty string from drawableToString,
        // is treated as no icon.
        if (icon == null || icon.length() < 10) return null;
        byte[] img = Base64.decode(icon.getBytes(), Base64.DEFAULT);
        if (img != null) {
            Bitmap bitmap = BitmapFactory.decodeByteArray(img, 0, img.length);
            return new BitmapDrawable(bitmap);
        }
        return null;
    }
}
