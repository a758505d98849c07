/*
 * Puts the tablet into lockdown when the app goes online and releases it when the app goes
 * offline; it also handles remote shutdown messages. With a shared system uid it sets status-bar
 * flags directly. Otherwise it binds to a separate system-control service and listens for package
 * install or replace broadcasts, so it can rebind when that service's package is installed or
 * updated. Once connected, the service is told to disable the status bar. Its interface is kept in
 * controller for shutdown and for the static setStatusBarEnabled, which reaches it through the
 * remote control. Custom home and recent buttons are toggled by broadcasts on both transitions.
 */
package com.rentevio.smartclass.student.event;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

import com.rentevio.common.utils.OSUtil;
import com.rentevio.common.utils.SystemUtil;
import com.rentevio.core.system.ISystemControl;
import com.rentevio.meeting.msg.MsgShutdown;
import com.rentevio.smartclass.student.App;
import com.rentevio.smartclass.student.IRemoteControl;
import com.rentevio.smartclass.student.MainActivity;
import com.zenlatec.net.INetworkUtils;
import com.zenlatec.net.msg.Msg;

public class CommonEventHandler extends BroadcastReceiver
        implements IEventHandler, ServiceConnection {
    /**
     * Null until the service connects, and again after a disconnect or offline; shutdown falls
     * back to broadcasts while it is null.
     */
    private ISystemControl controller;

    public boolean isSystemControlSupported(Context context) {
        // Reports only whether the service's package is installed, not whether it is bound.
        return SystemUtil.isAppInstalled(context, "com.rentevio.core.system");
    }

    @Override
    public void online(Context context) {
        // On the shared-uid path the status bar is set directly, with no service binding or
        // receiver registration, and offline mirrors this split.
        if (App.isSharedSystemUid()) {
            // StatusBarManager 禁用标志组合
            OSUtil.disableStatusBar(context, 52494336);
        } else {
            Intent intent = new Intent();
            intent.setClassName("com.rentevio.core.system", "com.rentevio.core.system.SystemControlService");
            context.bindService(intent, this, Context.BIND_AUTO_CREATE);

            // 注册APP安装/更新广播
            IntentFilter filter = new IntentFilter();
            filter.addAction(Intent.ACTION_PACKAGE_ADDED);
            filter.addAction(Intent.ACTION_PACKAGE_REPLACED);
            // Package broadcasts carry a package: URI as data, so the filter must name that scheme
            // to match them.
            filter.addDataScheme("package");
            context.registerReceiver(this, filter);
        }
        // The custom buttons are disabled on both paths.
        setCustomButtonEnabled(context, false);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getData() != null) {
            // The scheme-specific part of a package: URI is the package name, so only the control
            // service's own package triggers a rebind after it is installed or replaced.
            if ("com.rentevio.core.system".equals(intent.getData().getSchemeSpecificPart())) {
                Intent intent2 = new Intent();
                intent2.setClassName("com.rentevio.core.system", "com.rentevio.core.system.SystemControlService");
                context.bindService(intent2, this, Context.BIND_AUTO_CREATE);
            }
        }
    }

    @Override
    public boolean onHandleMessage(final INetworkUtils networkUtils, String srcIp, Msg msg) {
        if (msg instanceof MsgShutdown) {
            // Shutdown is posted to the UI thread; true marks the message as handled, and any
            // other message type returns false.
            networkUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    shutdown(networkUtils.getContext());
                }
            });
            return true;
        }
        return false;
    }

    @Override
    public void offline(Context context) {
        if (App.isSharedSystemUid()) {
            OSUtil.disableStatusBar(context, 0);
        } else {
            // The receiver and the binding exist only on the non-shared path, so they are released
            // only there.
            context.unregisterReceiver(this);

            context.unbindService(this);
            this.controller = null;
        }

        setCustomButtonEnabled(context, true);
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        this.controller = ISystemControl.Stub.asInterface(service);
        try {
            // This also runs after a rebind triggered by onReceive, so a reinstalled service
            // disables the status bar again.
            controller.setStatusBarEnabled(false);
        } catch (RemoteException e) {
            // A remote failure is only logged, and controller stays set.
            e.printStackTrace();
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        this.controller = null;
    }

    public ISystemControl getSystemControl() {
        return controller;
    }

    private void shutdown(Context context) {
        if (controller != null) {
            try {
                this.controller.shutdown();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } else {
            // 一些终端关机的方式
            OSUtil.shutdown(context);
            // The three routes are tried one after another without checking any result; the
            // broadcasts are sent whether or not anything receives them.
            context.sendBroadcast(new Intent("com.linspirer.edu.shutdown"));
            context.sendBroadcast(new Intent("com.hat.remote.command.DEVICE_SHUTDOWN"));
        }
    }

    public static void setCustomButtonEnabled(Context context, boolean enabled) {
        if (enabled) {
            // 启用自定义按钮
            context.sendBroadcast(new Intent("com.linspirer.edu.enablehome"));
            context.sendBroadcast(new Intent("com.linspirer.edu.enablerecent"));
        } else {
            // 禁用自定义按钮
            context.sendBroadcast(new Intent("com.linspirer.edu.disablehome"));
            context.sendBroadcast(new Intent("com.linspirer.edu.disablerecent"));
        }

        // The hide flag is the inverse of enabled, e.g. enabled=false sends hide.home.button=true.
        Intent intent = new Intent("com.hat.remote.command.HIDE_HOME_BUTTON");
        intent.putExtra("hide.home.button", !enabled);
        context.sendBroadcast(intent);
    }

    public static void setStatusBarEnabled(boolean enabled) {
        IRemoteControl remoteControl = App.getRemoteControl();
        // Nothing happens when no remote control is registered.
        if (remoteControl != null) {

            // 未在线时不禁用状态栏
            if (!enabled && !remoteControl.isOnline()) {
                enabled = true;
            }

            // From here enabled holds the adjusted value. For example, a request to disable while
            // offline becomes enabled=true, so the status bar and buttons are turned on and
            // MainActivity is not launched.
            ISystemControl systemControl = remoteControl.getSystemControl();
            if (systemControl != null) {
                try {
                    systemControl.setStatusBarEnabled(enabled);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
            setCustomButtonEnabled(remoteControl.getContext(), enabled);

            // Disabling also brings MainActivity to the front; NEW_TASK is required because the
            // start comes from a context that may not be an activity.
            if (!enabled) {
                Context context = remoteControl.getContext();
                Intent intent = new Intent(context, MainActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            }
        }
    }
}
