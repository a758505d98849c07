// Stand-in for the service of the system-control app (com.rentevio.core.system, a foreign program
// with system rights). It records each request in CALLS; startApp really launches the package,
// the rest (which need system rights) are logged.
package com.rentevio.core.system;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SystemControlService extends Service {
    private static final String TAG = "SystemControlService";

    /** Requests received, e.g. "startApp com.example", in order. */
    public static final List<String> CALLS = Collections.synchronizedList(new ArrayList<String>());

    private final ISystemControl.Stub binder = new ISystemControl.Stub() {
        @Override
        public void setStatusBarEnabled(boolean enabled) {
            record("setStatusBarEnabled " + enabled);
        }

        @Override
        public void shutdown() {
            record("shutdown");
        }

        @Override
        public void startApp(String packageName) {
            record("startApp " + packageName);
            Intent intent = getPackageManager().getLaunchIntentForPackage(packageName);
            if (intent != null) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            } else {
                Log.w(TAG, "没有可启动的界面: " + packageName);
            }
        }

        @Override
        public void forceStopPackage(String packageName) {
            record("forceStopPackage " + packageName);
        }

        @Override
        public void uninstallSilent(String packageName) {
            record("uninstallSilent " + packageName);
        }
    };

    private static void record(String call) {
        Log.i(TAG, call);
        CALLS.add(call);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }
}
