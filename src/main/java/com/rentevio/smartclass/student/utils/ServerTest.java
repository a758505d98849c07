/*
 * Probes a list of server IP addresses on one TCP port from a background thread and reports each
 * address that accepts a connection. start raises the running flag before the thread begins. run
 * returns early unless the network helper exists and has a local IP, then scanAll submits one
 * ScanTask per address to a cached thread pool in blocking batches of up to 256. forceStop lowers
 * the flag, which scanAll reads only between batches, so a batch already running always finishes.
 */
package com.rentevio.smartclass.student.utils;

import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Log;

import com.rentevio.smartclass.student.App;
import com.zenlatec.net.INetworkUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

public final class ServerTest extends Thread {

	private final AtomicBoolean runing = new AtomicBoolean(false);
	private final List<String> ips;
	private int serverPort;
	private OnFindServerListener listener;

	/**
	 * 构造函数
	 *
	 * @param ips  要测试的服务端ip列表
	 * @param port 服务端端口
	 */
	public ServerTest(@NonNull String[] ips, int port) {
		// Copied into a resizable list because scanAll calls clear on it when the scan ends, which
		// the fixed-size list from Arrays.asList would reject.
		this.ips = new ArrayList<>(Arrays.asList(ips));
		this.serverPort = port;
	}

	/**
	 * 设置服务端测试监听器
	 *
	 * @param listener 服务端测试监听器
	 */
	public void setOnFindServerListener(OnFindServerListener listener) {
		this.listener = listener;
	}

	@Override
	public void start() {
		runing.set(true);
		super.start();
	}

	/**
	 * 强制停止线程
	 *
	 * @param sync 是否同步等待到线程结束
	 */
	public void forceStop(boolean sync) {
		// getAndSet returns the previous value, so join runs only if the thread was started and
		// not yet stopped, and sync is true; it then waits for the current batch to finish.
		if (runing.getAndSet(false) && sync) {
			try {
				this.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void run() {
		final INetworkUtils nu = App.getRemoteControl();
		if (nu == null) {
			return;
		}

		final String localIP = nu.getLocalIP();
		if (TextUtils.isEmpty(localIP)) {
			return;
		}
		scanAll(ips, serverPort, listener);
	}

	/**
	 * 扫描所有ip是否可达
	 *
	 * @param usableIPs  可用IP
	 * @param serverPort 服务端端口
	 * @param listener   服务端测试监听器
	 */
	private void scanAll(@NonNull List<String> usableIPs, int serverPort, OnFindServerListener listener) {
		ExecutorService executor = null;
		try {
			long t = SystemClock.uptimeMillis();
			executor = Executors.newCachedThreadPool();
			Collection<Callable<String>> tasks = new ArrayList<>(256);
			final int size = usableIPs.size();
			// (i + 1 & mask) == 0 holds when i + 1 is a multiple of 256; for 600 addresses the
			// batches of 256, 256 and 88 tasks run at i = 255, 511 and 599.
			final int mask = 0xFF;  // 每256个IP批量执行一次扫描任务
			for (int i = 0; i < size; i++) {
				tasks.add(new ScanTask(usableIPs.get(i), serverPort, listener));
				if (i + 1 == size || (i + 1 & mask) == 0) {
					if (runing.get()) {
						// invokeAll blocks until every task in the batch completes, so a batch of
						// unreachable addresses takes about one connect timeout. A copy is passed
						// because tasks is cleared and refilled.
						executor.invokeAll(new ArrayList<>(tasks));
						tasks.clear();
						System.gc();
					} else {    // 如果已收到结束标志，不继续执行
						break;
					}
				}
			}
			usableIPs.clear();
			tasks.clear();
			t = (SystemClock.uptimeMillis() - t) / 1000;
			Log.d(this.getClass().getSimpleName(), String.format("扫描完成,耗时%d秒!", (int) t));
		} catch (Exception e) {
			Log.e(this.getClass().getSimpleName(), "扫描服务出错!");
			e.printStackTrace();
		} finally {
			if (executor != null) {
				executor.shutdown();
			}
		}
	}

	private static final class ScanTask implements Callable<String> {

		private static final int DEFAULT_CONNECT_TIMEOUT = 3000;
		private static final int DEFAULT_SO_TIMEOUT = 3000;

		private OnFindServerListener listener;
		private String ip;
		private int port;

		private ScanTask(String ip, int port, OnFindServerListener listener) {
			this.listener = listener;
			this.ip = ip;
			this.port = port;
		}

		private int read(InputStream in, byte[] buffer, long timeout) throws IOException {
			long t = SystemClock.uptimeMillis();
			int count = 0, c;
			while (SystemClock.uptimeMillis() - t < timeout && count < buffer.length) {
				c = in.read(buffer, count, buffer.length - count);
				if (c == -1) {
					break;
				}
				count += c;
			}
			return count;
		}

		@Override
		public String call() throws IOException {
			Socket s = null;
			try {
				s = new Socket();
				// connect throws on refusal or timeout, which the catch turns into a null result;
				// reaching the next line means the port accepted.
				s.connect(new InetSocketAddress(ip, port), DEFAULT_CONNECT_TIMEOUT);
				s.setSoTimeout(DEFAULT_SO_TIMEOUT);
				if (s.isConnected()) {
					if (listener != null) {
						// Called on an executor thread, possibly by several tasks at once.
						listener.onFindServer(ip);
					}
					return ip;
				} else {
					return null;
				}
			} catch (Exception ignored) {
				return null;
			} finally {
				if (s != null) {
					s.close();
				}
				listener = null;
			}
		}

	}

	/**
	 * 服务端测试监听器
	 */
	public interface OnFindServerListener {
		/**
		 * 检测到服务端
		 *
		 * @param ip ip地址
		 */
		void onFindServer(String ip);
	}

}
