package com.rentevio.smartclass.msg;

import com.zenlatec.net.msg.Msg;

/**
 * 服务端定时发送的心跳，只有类名，无数据。
 */
public class MsgHDHeartbeat extends Msg {
}
