/*
 * An abstract service that owns one NetworkBinder, built by the subclass, and tracks the device's
 * IPv4 address across connectivity broadcasts. The binder is the INetworkUtils given to message
 * listeners. A TcpClient thread calls dispatchMessage, which offers each message to the listeners
 * in registration order until one claims it. sendMsgAsync serializes on the caller's thread and
 * sends through the attached TcpClient from one daemon thread. Attach and detach report on the
 * main thread, and onDestroy releases the binder.
 */
package com.zenlatec.net;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.zenlatec.net.msg.Msg;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadFactory;

/**
 * 网络服务：创建并提供{@link NetworkBinder}，监听网络变化
 */
public abstract class NetworkService extends Service {
	private static final String TAG = "NetworkService";

	private NetworkBinder binder;
	/**
	 * Compared using TextUtils.equals, so null (no network) counts as a value and broadcasts that
	 * repeat the same address are ignored.
	 */
	private String localIp;

	private final BroadcastReceiver networkReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String ip = getLocalIP();
			if (!TextUtils.equals(ip, localIp)) {
				localIp = ip;
				onLocalIpChanged(ip);
			}
		}
	};

	protected abstract NetworkBinder onCreateBinder(Context context);

	@Override
	public void onCreate() {
		super.onCreate();
		binder = onCreateBinder(this);
		registerReceiver(networkReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
		// The starting address is reported once here, even when null; after that, only the
		// receiver reports, and only on a change.
		localIp = getLocalIP();
		onLocalIpChanged(localIp);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	@Override
	public void onDestroy() {
		// Unregistered first so that no IP callback runs while the binder is torn down.
		unregisterReceiver(networkReceiver);
		if (binder != null) {
			binder.release(this);
			binder = null;
		}
		super.onDestroy();
	}

	/**
	 * 本机IP变化（启动时也调用一次）
	 * @param localIp 新的IP，无网络时为null
	 */
	public void onLocalIpChanged(String localIp) {
		Log.i(TAG, "本机IP：" + localIp);
	}

	public String getLocalIP() {
		return findLocalIP();
	}

	/**
	 * 优先返回非回环的IPv4地址，没有时返回回环地址（只有回环网络的模拟设备）
	 */
	static String findLocalIP() {
		String loopback = null;
		try {
			Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
			if (interfaces != null) {
				for (NetworkInterface ni : Collections.list(interfaces)) {
					if (!ni.isUp()) {
						continue;
					}
					for (InetAddress address : Collections.list(ni.getInetAddresses())) {
						if (address instanceof Inet4Address) {
							if (!address.isLoopbackAddress()) {
								return address.getHostAddress();
							} else if (loopback == null) {
								loopback = address.getHostAddress();
							}
						}
					}
				}
			}
		} catch (SocketException e) {
			Log.e(TAG, "获取本机IP出错：" + e.getMessage());
		}
		return loopback;
	}

	/**
	 * 消息监听器，返回true表示已处理，不再交给后面的监听器
	 */
	public interface OnReceiveMessageListener {
		boolean onHandleMessage(INetworkUtils networkUtils, String srcIp, Msg msg);
	}

	/**
	 * 服务的INetworkUtils：持有当前连接的TcpClient，分发收到的消息，在后台发送消息
	 */
	public static class NetworkBinder extends Binder implements INetworkUtils {
		private static final String TAG = "NetworkBinder";

		private final Context context;
		/**
		 * Bound to the main looper whatever thread builds the binder.
		 */
		private final Handler uiHandler = new Handler(Looper.getMainLooper());
		/**
		 * Copy-on-write allows dispatchMessage to iterate on the client thread while listeners are
		 * added or cleared from other threads.
		 */
		private final List<OnReceiveMessageListener> listeners = new CopyOnWriteArrayList<>();
		/**
		 * A single thread keeps sends in submission order. It is a daemon, so it does not keep the
		 * process alive.
		 */
		private final ExecutorService sender = Executors.newSingleThreadExecutor(new ThreadFactory() {
			@Override
			public Thread newThread(Runnable r) {
				Thread t = new Thread(r, TAG + "-sender");
				t.setDaemon(true);
				return t;
			}
		});
		/**
		 * volatile because it is written under the binder's lock but read without it by the sender
		 * thread.
		 */
		private volatile TcpClient messenger;
		private volatile boolean released;

		public NetworkBinder(Context context) {
			this.context = context;
		}

		@Override
		public Context getContext() {
			return context;
		}

		@Override
		public String getLocalIP() {
			return findLocalIP();
		}

		public Handler getUiHandler() {
			return uiHandler;
		}

		@Override
		public void runOnUiThread(Runnable r) {
			// On the main thread, r runs inline before this returns; from other threads it is
			// queued.
			if (Looper.myLooper() == Looper.getMainLooper()) {
				r.run();
			} else {
				uiHandler.post(r);
			}
		}

		public void registerOnReceiveMessageListener(OnReceiveMessageListener l) {
			// Null and duplicate listeners are ignored.
			if (l != null && !listeners.contains(l)) {
				listeners.add(l);
			}
		}

		/**
		 * 连接可用，之后的消息经它发送；{@link #onAttachMessager()}在UI线程执行
		 */
		public synchronized void attachMessenger(TcpClient client) {
			// Sends that run after this point use the new client. The callback is posted and
			// skipped if release ran before it.
			messenger = client;
			uiHandler.post(new Runnable() {
				@Override
				public void run() {
					if (!released) {
						onAttachMessager();
					}
				}
			});
		}

		/**
		 * 连接断开；{@link #onDetachMessager()}在UI线程执行
		 */
		public synchronized void detachMessenger() {
			// Only a change from attached to detached posts a callback, so repeated calls notify
			// once.
			if (messenger != null) {
				messenger = null;
				uiHandler.post(new Runnable() {
					@Override
					public void run() {
						if (!released) {
							onDetachMessager();
						}
					}
				});
			}
		}

		protected void onAttachMessager() {
			Log.i(TAG, "已连接");
		}

		protected void onDetachMessager() {
			Log.i(TAG, "已断开");
		}

		@Override
		public void sendMsgAsync(List<String> sendTo, final Msg msg) {
			// After release, or for a null message, nothing is queued.
			if (released || msg == null) {
				return;
			}
			// 在调用线程序列化：发送方可能马上重用消息的数据缓冲区
			final byte[] bytes = msg.toBytes();
			try {
				sender.execute(new Runnable() {
					@Override
					public void run() {
						// The client is read when the task runs, not when it was queued, so a
						// queued message goes over whatever connection exists then. With no
						// client, the message is logged and dropped.
						TcpClient client = messenger;
						if (client == null || !client.send(bytes)) {
							Log.w(TAG, "消息未发送：" + msg.getClass().getSimpleName());
						}
					}
				});
			} catch (RejectedExecutionException e) {
				Log.w(TAG, "服务已释放");
			}
		}

		/**
		 * TcpClient线程调用：依次交给监听器，直到有一个处理
		 */
		void dispatchMessage(String srcIp, Msg msg) {
			// Listeners run on the calling client thread, and the first one that returns true ends
			// the dispatch.
			for (OnReceiveMessageListener l : listeners) {
				if (l.onHandleMessage(this, srcIp, msg)) {
					return;
				}
			}
			// Reached only when no listener returned true, including when none are registered.
			onUnhandleMessage(this, srcIp, msg);
		}

		protected void onUnhandleMessage(INetworkUtils networkUtils, String srcIp, Msg msg) {
			Log.w(TAG, "未处理的消息：" + msg.getClass().getName() + " from " + srcIp);
		}

		public void release(Context context) {
			// released is set first so that posted callbacks and new sends stop. Then the
			// listeners go, the client stops, the sender shuts down (already queued sends still
			// run, and they find no client), and posted UI work is discarded.
			released = true;
			listeners.clear();
			TcpClient client = messenger;
			messenger = null;
			if (client != null) {
				client.stop();
			}
			sender.shutdown();
			uiHandler.removeCallbacksAndMessages(null);
		}
	}
}
