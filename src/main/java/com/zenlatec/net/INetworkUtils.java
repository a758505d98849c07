package com.zenlatec.net;

import android.content.Context;

import com.zenlatec.net.msg.Msg;

import java.util.List;

/**
 * 网络服务提供给消息处理器的工具接口
 */
public interface INetworkUtils {

	Context getContext();

	/**
	 * @return 本机IPv4地址，无网络时为null
	 */
	String getLocalIP();

	void runOnUiThread(Runnable r);

	/**
	 * 在后台线程发送消息
	 * @param sendTo 目标，null表示发给服务端（转发由消息的DataFlow决定）
	 * @param msg 消息
	 */
	void sendMsgAsync(List<String> sendTo, Msg msg);
}
