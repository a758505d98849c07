/*
 * Listens on its own thread for JSON announcements on the UDP port SC_QUERY_PORT. It reports the
 * sender's IP when the user is logged in, the announced serverPort equals SC_SERVER_PORT, and the
 * devId matches the room ID. run() first retries binding once a second until a local IP is known
 * and the bind succeeds, then loops on receive. stop() sets quit, closes the socket under the lock
 * to unblock receive, and joins the thread. quit is never reset, so an instance cannot be started
 * again after stop.
 */
package com.rentevio.smartclass.student.utils;

import android.text.TextUtils;
import android.util.Log;

import com.rentevio.smartclass.student.App;
import com.rentevio.smartclass.student.BuildConfig;
import com.rentevio.smartclass.student.IRemoteControl;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

public final class ServerFinder implements Runnable {

    /**
     * The flag is atomic because the worker thread reads it while the thread calling stop writes
     * it.
     */
    private AtomicBoolean quit = new AtomicBoolean(false);
    private OnFindServerListener listener;
    private Thread thread;
    /**
     * Creating and closing the socket both happen while holding the lock on this, so stop cannot
     * miss a socket that is being created.
     */
    private DatagramSocket socket;

    public void setListener(OnFindServerListener listener) {
        this.listener = listener;
    }

    private void notifyFoundServer(String objIP, String name) {
        Log.i(getClass().getSimpleName(), String.format("发现服务：%s(%s)", name, objIP));
        if (listener != null) {
            // The listener runs on the finder's worker thread, not on the caller's.
            listener.onFindServer(objIP);
        }
    }

    /**
     * 启动
     */
    public void start() {
        // Only one worker thread is ever started per run. After stop, quit stays true, so start
        // does nothing.
        if (!quit.get() && thread == null) {
            thread = new Thread(this);
            thread.start();
        }
    }

    /**
     * 停止
     */
    public void stop() {
        quit.set(true);
        if (thread != null) {
            // Closing the socket makes a blocked receive throw, so the loop can see quit and end
            // before the join.
            synchronized (this) {
                if (socket != null) {
                    socket.close();
                    socket = null;
                }
            }
            try {
                thread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            thread = null;
        }
    }

    @Override
    public void run() {
        // 初始化客户端套接字
        {
            boolean socketBound = false;

            // The loop keeps trying until a local IP is known and binding succeeds, or until quit
            // is set.
            while (!quit.get() && !socketBound) {
                IRemoteControl remoteControl = App.getRemoteControl();
                String localIP = remoteControl != null ? remoteControl.getLocalIP() : null;
                boolean hasLocalNetwork = !TextUtils.isEmpty(localIP);

                if (hasLocalNetwork) {
                    synchronized (this) {
                        // quit is checked again inside the lock, so no socket is created after
                        // stop has already closed the old one.
                        if (quit.get()) {
                            break;
                        }
                        try {
                            // The socket binds the fixed query port on every local interface. If
                            // the port is in use, the bind throws and the loop retries.
                            socket = new DatagramSocket(BuildConfig.SC_QUERY_PORT);
                            socketBound = true;
                        } catch (IOException e) {
                            e.printStackTrace();
                            if (socket != null) {
                                socket.close();
                                socket = null;
                            }
                        }
                    }
                }

                if (!socketBound) {
                    Log.e(getClass().getSimpleName(), "Init client datagram socket fail!");
                    try {
                        // The one-second pause applies both when there is no local network and
                        // when the bind fails.
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        final WebAPI api = WebAPI.getInstance();
        final byte[] buffer = new byte[4096];
        DatagramPacket recvPkg = new DatagramPacket(buffer, buffer.length);

        while (!quit.get()) {
            Log.i(getClass().getSimpleName(), "Wait info from server...");
            // The length is reset to the full buffer on each pass, because receive shrinks it to
            // the size of the last datagram. Datagrams longer than 4096 bytes are truncated.
            recvPkg.setData(buffer, 0, buffer.length);
            try {
                // Receive errors are ignored. After the socket is closed, the quit check below
                // ends the loop.
                socket.receive(recvPkg);
            } catch (Exception e) {
            }
            if (quit.get()) break;
            if (recvPkg.getLength() > 0) {
                String request = new String(recvPkg.getData(), 0, recvPkg.getLength());
                Log.d("会议设备信息", request);

                try {
                    JSONObject msg = new JSONObject(request);
                    // getString and getInt throw JSONException when a key is missing, and the
                    // catch below then skips the packet. The packet needs "devId", "name" and
                    // "serverPort".
                    String devId = msg.getString("devId");
                    String name = msg.getString("name");
                    if (api.isLogin() && devId != null) {
                        int port = msg.getInt("serverPort");
                        if (BuildConfig.SC_SERVER_PORT == port) {
                            String myDevId = api.getRoomID();
                            // With no room ID, any device is accepted. Otherwise a different devId
                            // skips the packet. The reported IP comes from the packet's source
                            // address, not from the JSON.
                            if (myDevId != null && !myDevId.equals(devId)) {
                                Log.w("设备ID不匹配", "myDevId=" + myDevId + ", devId=" + devId);
                                continue;
                            }

                            String objIP = recvPkg.getAddress().getHostAddress();
                            notifyFoundServer(objIP, name);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        Log.i(getClass().getSimpleName(), "Exit...");
    }

    public interface OnFindServerListener {
        void onFindServer(String objIP);
    }
}
