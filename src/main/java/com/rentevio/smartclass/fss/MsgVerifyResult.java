/*
 * Result of one session's file check: the file's name, path, quick MD5 and size, together with an
 * error flag, an error message and an error code.
 */
package com.rentevio.smartclass.fss;

import com.zenlatec.net.msg.Msg2;

/**
 * 文件校验结果
 */
final class MsgVerifyResult extends Msg2 {

    /**
     * 会话
     */
    long session;
    /**
     * 文件名
     */
    String fileName;
    /**
     * 文件路径
     */
    String filePath;
    /**
     * 快速MD5
     */
    String quickMd5;
    /**
     * 是否出错
     */
    boolean error;
    String errorMessage;
    int errorCode;
    /**
     * 文件字节数
     */
    long fileSize;
}
