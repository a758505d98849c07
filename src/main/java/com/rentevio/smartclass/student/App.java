/*
 * Application class that sets up shared configuration at startup and gives the rest of the app
 * static access to it; its accessors forward to Config, so Config.init in onCreate must run first.
 * One static RemoteDeviceConnection binds to RemoteControlService, caches the IRemoteControl it
 * receives and passes it to a persistent listener and a one-shot listener. A device UUID is cached
 * in memory and persisted to a file, and exit() disconnects, unbinds and kills the process.
 */
package com.rentevio.smartclass.student;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import com.rentevio.common.utils.CrashHandler;
import com.rentevio.common.utils.FileUtil;
import com.rentevio.ik.Config;
import com.rentevio.meeting.msg.Register;
import com.rentevio.smartclass.student.utils.FileManager;

import java.io.File;
import java.util.UUID;

public class App extends Application
    {
    /**
     * Callback that receives the remote control once the service binding is established, or at
     * once if it already is.
     */
    static interface OnRemoteControlListener
        {
        public void onConnected(IRemoteControl control);
        }

    public static App getApp()
        {
        return (App) Config.getApp();
        }

    public static File getAppFilesDir()
        {
        return Config.getAppFilesDir();
        }

    public static Handler getHandler()
        {
        return Config.getHandler();
        }

    public static SharedPreferences getPreferences()
        {
        return Config.getPreferences();
        }

    public static boolean isSharedSystemUid()
        {
        return Config.isSharedSystemUid();
        }

    /**
     * Shared by binding, unbinding and listener registration, so every bind and unbind in the
     * process goes through this one connection.
     */
    private static final RemoteDeviceConnection connection = new RemoteDeviceConnection();

    /**
     * Returns the cached UUID, loading it from the file on first call; not thread-safe, since the
     * static field is checked and set without locking.
     */
    public static String getUUID()
        {
        if (uuid == null)
            {
            String uuidStr = FileUtil.fileToString(FileManager.FILE_UUID);

            try
                {
                // Parsing doubles as validation: a missing, empty or malformed file content throws
                // and falls into the regeneration branch.
                uuid = UUID.fromString(uuidStr).toString();
                }
            catch (Exception e)
                {
                e.printStackTrace();
                // The new random UUID is written back immediately so later launches read the same
                // value.
                uuid = UUID.randomUUID().toString();
                FileUtil.bytes2File(FileManager.FILE_UUID, uuid.getBytes());
                }
            }

        return uuid;
        }

    /**
     * 保存 UUID
     */
    public static void saveUUID()
        {
        // No-op before getUUID has run, because nothing is cached yet.
        if (uuid != null)
            {
            FileUtil.bytes2File(FileManager.FILE_UUID, uuid.getBytes());
            }
        }

    private static String uuid;

    /**
     * Null until onServiceConnected fires, and null again after the service disconnects.
     */
    public static IRemoteControl getRemoteControl()
        {
        return connection.remoteControl;
        }

    /**
     * 检测服务，如果未开启远控服务就开启服务
     */
    public static void checkRemoteService()
        {
        if (getRemoteControl() == null)
            {
            Context context = App.getApp();
            Intent intent = new Intent(context, RemoteControlService.class);
            // BIND_AUTO_CREATE starts the service if needed; the binder arrives later in
            // RemoteDeviceConnection.onServiceConnected.
            context.bindService(intent, connection, Context.BIND_AUTO_CREATE);
            }
        }

    private static void unbindRemoteService()
        {
        if (getRemoteControl() != null)
            {
            Context context = App.getApp();
            context.unbindService(connection);
            }
        }

    /**
     * Disconnects first, then waits 1500 ms before unbinding and killing the process.
     */
    static void exit()
        {
        IRemoteControl control = getRemoteControl();
        if (control != null)
            {
            control.disconnect();
            }

        Log.w("3秒后程序退出", getApp().getPackageName());

        Handler handler = getHandler();
        handler.postDelayed(new Runnable()
            {
            @Override
            public void run()
                {
                unbindRemoteService();
                android.os.Process.killProcess(android.os.Process.myPid());
                }
            }, 1500);
        }

    public static void setOnRemoteControlListener(OnRemoteControlListener listener)
        {
        connection.listener = listener;
        }

    /**
     * Only one one-shot listener is kept; a second call before connection replaces the first.
     */
    static void getRemoteControl(OnRemoteControlListener listener)
        {
        connection.oneShotListener = listener;
        IRemoteControl control = getRemoteControl();
        // Already connected: the callback runs synchronously on the caller's thread.
        if (control != null)
            {
            listener.onConnected(control);
            }
        else
            {
            // Not connected: the stored listener is invoked later from onServiceConnected.
            checkRemoteService();
            }
        }

    @Override
    public void onCreate()
        {
        super.onCreate();

        // 初始化消息类
        Register.initializeOnce();
        // 初始化配置
        Config.init(this, BuildConfig.WORK_DIRECTORY, false);
        //设置查询端口
        Config.QUERY_DEVICE_PORT = BuildConfig.EC_QUERY_PORT;
        //设置服务端口
        Config.REMOTE_DEVICE_PORT = BuildConfig.EC_SERVER_PORT;
        if ("G13C".equals(Build.MODEL))
            {
            // Forces 720p Miracast output only on the device whose model string matches exactly.
            Config.MiracastForce720P = true;
            }

        if (!BuildConfig.DEBUG)
            {
            CrashHandler crash = CrashHandler.getInstance();
            crash.init(this);
            // The log directory is under the files directory set up by Config.init above, so this
            // must follow it.
            crash.setLogDir(new File(App.getAppFilesDir(), "Logs"));
            }

        // 绑定服务
        Intent intent = new Intent();
        intent.setClassName("com.rentevio.core.system", "com.rentevio.core.system.SystemControlService");
        // The binder is never used: binding only brings the other package's service up, and the
        // connection is dropped on first connect.
        ServiceConnection systemServiceConnection = new ServiceConnection()
            {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service)
                {
                App.this.unbindService(this);
                }

            @Override
            public void onServiceDisconnected(ComponentName name)
                {
                }
            };
        bindService(intent, systemServiceConnection, BIND_AUTO_CREATE);
        }

    @Override
    public void onTerminate()
        {
        super.onTerminate();
        // Unbinds the remote control connection without checking whether it was bound.
        unbindService(connection);
        }

    private static class RemoteDeviceConnection implements ServiceConnection
        {
        private IRemoteControl remoteControl;
        private OnRemoteControlListener listener;
        private OnRemoteControlListener oneShotListener;

        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
            {
            // The cast assumes the service returns a binder that implements IRemoteControl.
            this.remoteControl = (IRemoteControl) service;
            if (listener != null)
                {
                listener.onConnected(this.remoteControl);
                }
            // The persistent listener is notified before the one-shot listener.
            if (oneShotListener != null)
                {
                oneShotListener.onConnected(this.remoteControl);
                }
            }

        @Override
        public void onServiceDisconnected(ComponentName name)
            {
            this.remoteControl = null;
            }
        }
    }
