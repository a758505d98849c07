/*
 * Reply for one session: the file path, plus an error flag, message and code.
 */
package com.rentevio.smartclass.fss;

import com.zenlatec.net.msg.Msg2;

/**
 * 回复文件下载请求
 */
final class MsgResponseGet extends Msg2 {
    long session;
    String errorMessage;
    String filePath;
    boolean error;
    int errorCode;
}
