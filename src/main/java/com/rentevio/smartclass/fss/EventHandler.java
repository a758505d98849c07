/*
 * Base for message handlers. It keeps a weak Context reference, set by onSetup and cleared by
 * onTeardown. When online is called it also keeps a weak reference to the remote control taken
 * from App and caches that control's server device ID; offline clears both. Incoming messages go
 * from the INetworkUtils callback to a three-argument onHandleMessage that subclasses override.
 * createDataFlow picks ToServer or ToTarget by comparing the target with the cached server ID, and
 * the runOnUiThread methods post work to one main-looper Handler.
 */
package com.rentevio.smartclass.fss;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;

import com.rentevio.smartclass.student.App;
import com.rentevio.smartclass.student.IRemoteControl;
import com.rentevio.smartclass.student.event.IEventHandler;
import com.zenlatec.net.INetworkUtils;
import com.zenlatec.net.msg.DataFlow;
import com.zenlatec.net.msg.Msg;

import java.lang.ref.WeakReference;

public abstract class EventHandler implements IEventHandler {
    /**
     * Static, so every handler instance posts to the same main-thread queue.
     */
    private static final Handler uiHandler = new Handler(Looper.getMainLooper());
    private WeakReference<IRemoteControl> wRemoteControl;
    private WeakReference<Context> wContext;
    private String serverDeviceId;

    public final void onSetup(Context context) {
        wContext = new WeakReference<>(context);
    }

    public final void onTeardown() {
        wContext = null;
    }

    @Override
    public void online(Context context) {
        IRemoteControl remoteControl = App.getRemoteControl();
        wRemoteControl = new WeakReference<>(remoteControl);
        serverDeviceId = remoteControl.getServerDeviceId();
    }

    @Override
    public void offline(Context context) {
        wRemoteControl = null;
        serverDeviceId = null;
    }

    @Override
    public boolean onHandleMessage(INetworkUtils net, String srcIp, Msg msg) {
        // net must also implement IRemoteControl, or this cast throws ClassCastException.
        return onHandleMessage(net.getContext(), (IRemoteControl)net, msg);
    }

    public boolean onHandleMessage(@NonNull Context context, @NonNull IRemoteControl remoteControl, @NonNull Msg msg) {
        return false;
    }

    protected final IRemoteControl getRemoteControl() {
        return wRemoteControl != null ? wRemoteControl.get() : null;
    }

    public final Context getContext() {
        return wContext != null ? wContext.get() : null;
    }

    /**
     * 创建数据流
     *
     * @param target 目标设备
     * @return 数据流
     */
    protected final DataFlow createDataFlow(@NonNull String target) {
        // String.valueOf turns a null serverDeviceId into "null", so while offline every target goes
        // ToTarget unless the target is literally "null".
        String server = String.valueOf(serverDeviceId);
        // Example: with server ID "S1", target "S1" gives ToServer with no target list, while "D2"
        // gives ToTarget with ["D2"]. A null target throws NullPointerException here.
        if (target.equals(server)) {
            return new DataFlow(null, DataFlow.Policy.ToServer, null);
        } else {
            return new DataFlow(null, DataFlow.Policy.ToTarget, new String[]{target});
        }
    }

    /**
     * 创建数据流
     *
     * @return 数据流
     */
    protected final DataFlow createDataFlow() {
        return new DataFlow(null, DataFlow.Policy.ToServer, null);
    }

    /**
     * Handler.post always queues, so the runnable runs later even when called on the main thread.
     */
    public final void runOnUiThread(Runnable r) {
        uiHandler.post(r);
    }

    public final void runOnUiThreadDelayed(Runnable r, long delayMilliseconds) {
        uiHandler.postDelayed(r, delayMilliseconds);
    }
}
