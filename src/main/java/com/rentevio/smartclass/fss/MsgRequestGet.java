/*
 * Message with a session number, a source file path and a directory.
 */
package com.rentevio.smartclass.fss;

import com.zenlatec.net.msg.Msg2;

/**
 * 请求开始下载文件
 */
final class MsgRequestGet extends Msg2 {
    long session;
    String filePath;
    String dir;
}
