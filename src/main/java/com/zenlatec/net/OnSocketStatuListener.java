package com.zenlatec.net;

/**
 * TcpClient的连接状态监听，回调在TcpClient的线程中执行
 */
public interface OnSocketStatuListener {

	/** 套接字初始化失败（地址或端口无效） */
	void onInitError();

	void onClientConnected(String ip);

	/** 连接被拒绝或超时 */
	void onClientConnectFail(String ip);

	/**
	 * @param reason 0 调用stop()正常断开；1 对方关闭或连接中断，需提示重连；2 数据流错误
	 */
	void onClientDisconnected(String ip, int reason);
}
