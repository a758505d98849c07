/*
 * Runs a TCP client on its own daemon thread. run() connects to ip:port and reads frames made of a
 * 4-byte little-endian length followed by that many bytes. Each frame is decoded into a Msg and
 * handed to the receiver, and the listener hears about init errors, connect results and
 * disconnects. send() may be called from other threads. stop() sets stopped, which is never reset,
 * and closes the socket, so a blocked connect or read throws and run() ends; each instance
 * connects at most once.
 */
package com.zenlatec.net;

import android.util.Log;

import com.zenlatec.net.msg.Msg;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;

/**
 * TCP客户端，在自己的线程中连接ip:port并接收消息。
 * <br>帧格式：int 长度N（小端） + N字节的{@link Msg#toBytes()}
 */
public class TcpClient implements Runnable {
	private static final String TAG = "TcpClient";

	/** 连接超时（毫秒） */
	private static final int CONNECT_TIMEOUT = 5000;
	/** 单帧上限，超过视为数据流错误 */
	private static final int MAX_FRAME_LENGTH = 64 * 1024 * 1024;

	private final String ip;
	private final int port;

	private volatile NetworkService.NetworkBinder receiver;
	private volatile OnSocketStatuListener listener;

	private Thread thread;
	/**
	 * Published under the lock in run(), so either stop() sees the socket and closes it, or run()
	 * sees stopped and never connects.
	 */
	private Socket socket;
	private volatile OutputStream out;
	private volatile boolean connected;
	private volatile boolean stopped;

	public TcpClient(String ip, int port) {
		this.ip = ip;
		this.port = port;
	}

	public void setReceiver(NetworkService.NetworkBinder receiver) {
		this.receiver = receiver;
	}

	public void setOnSocketStatuListener(OnSocketStatuListener listener) {
		this.listener = listener;
	}

	public synchronized void start() {
		// thread is never cleared, so a start() after run() has ended does nothing.
		if (thread == null && !stopped) {
			thread = new Thread(this, TAG + "-" + ip + ":" + port);
			thread.setDaemon(true);
			thread.start();
		}
	}

	/**
	 * 关闭连接，接收线程随后以原因0报告断开
	 */
	public void stop() {
		Socket s;
		synchronized (this) {
			stopped = true;
			connected = false;
			s = socket;
		}
		close(s);
	}

	public boolean isConnected() {
		return connected;
	}

	/**
	 * 发送一条消息（阻塞），失败时关闭连接
	 */
	boolean send(byte[] bytes) {
		OutputStream os = out;
		if (bytes == null || os == null || !connected) {
			return false;
		}
		// The length goes out as 4 little-endian bytes: 300 (0x12C) becomes 0x2C, 0x01, 0x00,
		// 0x00.
		byte[] head = {(byte) bytes.length, (byte) (bytes.length >> 8), (byte) (bytes.length >> 16), (byte) (bytes.length >> 24)};
		try {
			// Locking the stream keeps one thread's header and body from interleaving with another
			// thread's frame.
			synchronized (os) {
				os.write(head);
				os.write(bytes);
				os.flush();
			}
			return true;
		} catch (IOException e) {
			Log.e(TAG, "发送失败：" + e.getMessage());
			close(socket);
			return false;
		}
	}

	@Override
	public void run() {
		InetSocketAddress address;
		Socket s;
		try {
			address = new InetSocketAddress(ip, port);
			// An unknown host does not throw here; it only leaves the address unresolved, so it is
			// turned into an exception that reaches onInitError.
			if (address.isUnresolved()) {
				throw new UnknownHostException(ip);
			}
			s = new Socket();
		} catch (Exception e) {
			Log.e(TAG, "初始化失败：" + e);
			OnSocketStatuListener l = listener;
			if (l != null) {
				l.onInitError();
			}
			return;
		}
		synchronized (this) {
			// If stop() came first, the thread ends without calling the listener.
			if (stopped) {
				return;
			}
			socket = s;
		}
		DataInputStream in;
		try {
			s.connect(address, CONNECT_TIMEOUT);
			s.setTcpNoDelay(true);
			in = new DataInputStream(new BufferedInputStream(s.getInputStream()));
			out = new BufferedOutputStream(s.getOutputStream());
		} catch (IOException e) {
			close(s);
			Log.e(TAG, "连接" + ip + ":" + port + "失败：" + e.getMessage());
			OnSocketStatuListener l = listener;
			if (l != null && !stopped) {
				l.onClientConnectFail(ip);
			}
			return;
		}
		synchronized (this) {
			// Set under the lock so that true cannot overwrite a concurrent stop().
			connected = !stopped;
		}
		OnSocketStatuListener l = listener;
		if (l != null && connected) {
			l.onClientConnected(ip);
		}

		int reason = 1;
		try {
			byte[] head = new byte[4];
			while (!stopped) {
				in.readFully(head);
				// Bytes 2C 01 00 00 decode to 300. A top byte of 0x80 or more gives a negative
				// length, which the check below rejects.
				int length = (head[0] & 0xFF) | (head[1] & 0xFF) << 8 | (head[2] & 0xFF) << 16 | (head[3] & 0xFF) << 24;
				if (length < 4 || length > MAX_FRAME_LENGTH) {
					Log.e(TAG, "错误的帧长度：" + length);
					reason = 2;
					break;
				}
				byte[] frame = new byte[length];
				in.readFully(frame);
				Msg msg = Msg.fromBytes(frame, 0, length);
				NetworkService.NetworkBinder r = receiver;
				if (msg != null && r != null) {
					r.dispatchMessage(ip, msg);
				}
			}
		} catch (IOException e) {
			Log.i(TAG, "连接断开：" + e.getMessage());
		} catch (RuntimeException e) {
			Log.e(TAG, "消息处理出错", e);
			reason = 2;
		}
		connected = false;
		close(s);
		// Any ending after stop() is reported as 0, although it surfaces as an IOException from
		// the closed socket.
		if (stopped) {
			reason = 0;
		}
		l = listener;
		if (l != null) {
			l.onClientDisconnected(ip, reason);
		}
	}

	private static void close(Socket s) {
		if (s != null) {
			try {
				s.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}
