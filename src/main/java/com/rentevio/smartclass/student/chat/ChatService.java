package com.rentevio.smartclass.student.chat;

import android.content.Context;
import android.util.Log;

import com.rentevio.meeting.msg.MsgChatMessage;
import com.rentevio.meeting.msg.MsgEndpointRegister;
import com.rentevio.meeting.msg.MsgHeartbeat;
import com.rentevio.smartclass.student.App;
import com.rentevio.smartclass.student.BuildConfig;
import com.rentevio.smartclass.student.IRemoteControl;
import com.rentevio.smartclass.student.chat.model.Message;
import com.rentevio.smartclass.student.chat.model.User;
import com.rentevio.smartclass.student.utils.WebAPI;
import com.zenlatec.net.INetworkUtils;
import com.zenlatec.net.NetworkService;
import com.zenlatec.net.OnSocketStatuListener;
import com.zenlatec.net.TcpClient;
import com.zenlatec.net.msg.Msg;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 聊天服务
 */
public class ChatService extends NetworkService {

    @Override
    protected NetworkService.NetworkBinder onCreateBinder(Context context) {
        // The activity casts this binder to IChatControl, so the returned type must keep
        // implementing it.
        return new ChatControlBinder(context);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(getClass().getSimpleName(), "启动聊天室服务");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(getClass().getSimpleName(), "停止聊天室服务");
    }

    /**
     * Makes one connection attempt to a fixed ip and port. After stop, the binder reference is
     * null and runing is never reset, so a stopped Client is discarded and a new one is built
     * instead.
     */
    private static class Client implements Runnable {
        private ChatControlBinder binder;

        /**
         * runing keeps start and stop from acting twice; quit tells the polling loop in run to
         * end.
         */
        private AtomicBoolean runing = new AtomicBoolean(false);
        private AtomicBoolean quit = new AtomicBoolean(false);

        private Thread thread;
        private TcpClient tcpClient;

        // 服务端IP
        private String serverIp;
        // 服务端端口
        private int serverPort;

        Client(ChatControlBinder binder, String ip, int port) {
            this.binder = binder;
            this.serverIp = ip;
            this.serverPort = port;
        }

        void start() {
            // The check and set are separate steps; start is only called from the synchronized
            // connect, which keeps two starts from racing.
            if (!runing.get()) {
                runing.set(true);
                thread = new Thread(this);
                thread.start();
            }
        }

        void stop() {
            if (runing.get()) {
                // Set first so the polling loop in run() exits and join() can return. Joined
                // before the socket client is stopped, so one made by run() meanwhile is stopped too.
                quit.set(true);

                try {
                    thread.join();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                thread = null;

                // tcpClient is created by the worker thread, so it may still be null if stop came
                // first. Clearing its receiver and listener means this socket no longer holds the
                // binder.
                if (tcpClient != null) {
                    tcpClient.stop();
                    tcpClient.setReceiver(null);
                    tcpClient.setOnSocketStatuListener(null);
                    tcpClient = null;
                }

                // Called even if the socket was never attached; clearing binder afterwards leaves
                // a stopped client holding no binder.
                this.binder.detachMessenger();
                this.binder = null;
            }
        }

        @Override
        public void run() {
            // Polls every 5 ms until the socket reports connected or stop sets quit. Connect
            // failures reach the binder through the status listener, and its reconnect calls stop,
            // which ends this loop.
            tcpClient = new TcpClient(serverIp, serverPort);
            tcpClient.setReceiver(binder);
            tcpClient.setOnSocketStatuListener(binder);
            tcpClient.start();

            while (!quit.get()) {
                try {
                    Thread.sleep(5);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // Local copy of the field, read once for the check and the use.
                TcpClient theClient = tcpClient;
                if (theClient != null && theClient.isConnected()) {
                    break;
                }
            }

            // Attaches only when the loop ended on a connection, so a client stopped while waiting
            // never attaches its socket.
            if (!quit.get()) {
                this.binder.attachMessenger(tcpClient);
            }
        }
    }

    /**
     * Serves the activity as IChatControl and every Client as receiver and socket status listener.
     * Only connect(String) and disconnect are synchronized, because they are reached both from the
     * UI handler and from reconnect threads.
     */
    private class ChatControlBinder extends NetworkBinder implements OnSocketStatuListener, IChatControl {
        private static final String TAG = "聊天室";
        /** 会话监听器 */
        private OnChatListener chatListener;
        /** 消息列表 */
        private final List<Message> messages = new ArrayList<>();
        /** 会话是否可用 */
        private boolean online;
        /** 是否禁用客户端 */
        private boolean disableClient;
        /** 当前聊天服务器客户端 */
        private Client client;
        /** 连接聊天服务器 */
        private final Runnable connectAction = new Runnable() {
            @Override
            public void run() {
                // Uses the call server host from the remote control when one is known; with no
                // remote control or no host it falls back to loopback.
                IRemoteControl remoteControl = App.getRemoteControl();
                if (remoteControl != null) {
                    String callServerHost = remoteControl.getCallServerHost();
                    if (callServerHost != null) {
                        connect(callServerHost);
                        return;
                    }
                }
                connect("127.0.0.1");
            }
        };

        ChatControlBinder(Context context) {
            super(context);
        }

        /**
         * 客户端异常后需要重新启动
         */
        private void reconnect() {
            // disconnect joins the client's worker thread, so it runs on a fresh thread and the
            // calling callback does not wait on that join. Removing before postDelayed keeps at
            // most one pending connect; a failure followed by a disconnect within 3 seconds still
            // gives only one attempt.
            new Thread() {
                @Override
                public void run() {
                    disconnect();
                    getUiHandler().removeCallbacks(connectAction);
                    getUiHandler().postDelayed(connectAction, 3000);
                }
            }.start();
        }

        @Override
        public void release(Context context) {
            // Set first so a connectAction already queued on the handler returns early in connect
            // instead of starting a new client after release.
            disableClient = true;
            messages.clear();
            disconnect();
            super.release(context);
        }

        @Override
        protected void onAttachMessager() {
            super.onAttachMessager();
            // The device registers with the server before the session is marked online.
            // sendTextMessage refuses to send until then.
            MsgEndpointRegister msg = new MsgEndpointRegister();
            msg.devId = WebAPI.getInstance().getDeviceId();
            sendMsgAsync(null, msg);
            notifyOnline();
        }

        @Override
        protected void onDetachMessager() {
            super.onDetachMessager();
            notifyOffline();
        }

        @Override
        public void onInitError() {
            Log.e(TAG, "onInitError");
            reconnect();
        }

        @Override
        public void onClientConnectFail(String srcIp) {
            Log.e(TAG, "连接" + srcIp + "失败");
            reconnect();
        }

        @Override
        public void onClientConnected(String srcIp) {
            Log.i(TAG, "已连接到" + srcIp);
        }

        @Override
        public void onClientDisconnected(String srcIp, int reason) {
            Log.i(TAG, "已断开连接");
            reconnect();
        }

        @Override
        protected void onUnhandleMessage(INetworkUtils networkUtils, String srcIp, Msg msg) {
            // Heartbeats are dropped. Chat messages are stored on the UI thread, the thread the
            // activity sends from, and their text arrives in devDesc. Other types go to the
            // superclass.
            if (msg instanceof MsgHeartbeat) {
                return;
            } else if (msg instanceof MsgChatMessage) {
                final MsgChatMessage params = (MsgChatMessage) msg;
                networkUtils.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        notifyMessageReceived(params.devId, params.devName, params.devDesc);
                    }
                });
            } else {
                super.onUnhandleMessage(networkUtils, srcIp, msg);
            }
        }

        @Override
        public boolean isOnline() {
            return online;
        }

        @Override
        public void connect() {
            // Posting rather than calling runs connectAction on the UI handler; removing first
            // folds repeated requests into one.
            getUiHandler().removeCallbacks(connectAction);
            getUiHandler().post(connectAction);
        }

        private synchronized void connect(String serverIp) {
            if (disableClient) {
                return;
            }
            if (this.client == null || !this.client.serverIp.equals(serverIp)) {
                if (this.client != null) {
                    this.client.stop();
                    this.client = null;
                }
                this.client = new Client(this, serverIp, BuildConfig.SC_CHAT_PORT);
                this.client.start();
            }
        }

        private synchronized void disconnect() {
            if (this.client != null) {
                this.client.stop();
                this.client = null;
            }
        }

        private void notifyOnline() {
            if (!online) {
                online = true;
            }
        }

        private void notifyOffline() {
            if (online) {
                online = false;
            }
        }

        @Override
        public List<Message> getHistoryMessages(Date before, int count) {
            // The scan finds the first stored message created at or after before, and returns up
            // to count messages just ahead of it, oldest first. It relies on the list being in
            // ascending creation order. A null before takes the newest message's time, which
            // leaves that message out. With five stored messages, count 10 and before now,
            // beginIndex is 5 and all five are returned. An empty store returns the stored list
            // itself.
            List<Message> result = messages;
            if (result.size() > 0) {
                int beginIndex = result.size(); // 默认获取最新的消息
                if (before == null) {
                    before = result.get(result.size() - 1).getCreatedAt();
                }
                long beforeTime = before.getTime();
                for (int i = 0; i < result.size(); i++) {
                    Message msg = result.get(i);
                    long createdTime = msg.getCreatedAt().getTime();
                    if (createdTime >= beforeTime) {
                        beginIndex = i;
                        break;
                    }
                }
                // A copy, so the caller may reorder it without touching the stored messages.
                result = new ArrayList<>(result.subList(Math.max(0, beginIndex - count), beginIndex));
            }
            return result;
        }

        @Override
        public Message sendTextMessage(String text) {
            // Returns null when offline, when there is no remote control, or when the meeting id
            // or name is unknown; the activity then shows its offline toast. The message is stored
            // and returned without waiting for any delivery result from sendMsgAsync.
            IRemoteControl remoteControl = App.getRemoteControl();
            if (online && remoteControl != null) {
                String meetingId = remoteControl.getMeetingRoomId();
                String meetingName = remoteControl.getMeetingRoomName();
                if (meetingId != null && meetingName != null) {
                    MsgChatMessage msg = new MsgChatMessage();
                    msg.meetingId = meetingId;
                    msg.meetingName = meetingName;
                    msg.devId = WebAPI.getInstance().getDeviceId();
                    msg.devName = WebAPI.getInstance().getAlias();
                    msg.devDesc = text;
                    sendMsgAsync(null, msg);
                    User user = new User(msg.devId, msg.devName, null);
                    Message message = new Message(getRandomId(), user, text);
                    message.setMarkRead(); // 自己发送的直接标记为已读
                    messages.add(message);
                    return message;
                }
            }
            return null;
        }

        @Override
        public void setOnChatListener(OnChatListener l) {
            // Registering calls onChatRoomPrepared at once, on the caller's thread, so history
            // loads before any connection exists. Passing null unregisters without a callback.
            chatListener = l;
            if (l != null) {
                l.onChatRoomPrepared();
            }
        }

        private String getRandomId() {
            // The low 64 bits of a random UUID as a decimal string, which may be negative.
            return Long.toString(UUID.randomUUID().getLeastSignificantBits());
        }

        /**
         * 接收到消息
         */
        private void notifyMessageReceived(String devId, String devName, String devDesc) {
            // The sender's device id decides whether the adapter treats the message as incoming.
            // The message is marked read only when a listener returns true; with no listener it
            // stays stored as unread.
            User user = new User(devId, devName, null);
            Message message = new Message(getRandomId(), user, devDesc);
            messages.add(message);
            if (chatListener != null) {
                if (chatListener.onReceivedMessage(message)) {
                    message.setMarkRead();
                }
            }
        }
    }
}
