/*
 * Message carrying one session's result: a file path, an error flag, and an error message and
 * code.
 */
package com.rentevio.smartclass.fss;

import com.zenlatec.net.msg.Msg2;

/**
 * 告诉对方操作结果
 */
final class MsgFileAck extends Msg2 {
    /**
     * 会话ID
     */
    long session;
    /**
     * 文件路径
     */
    String filePath;
    /**
     * 是否出错
     */
    boolean error;
    String errorMessage;
    int errorCode;
}
