/*
 * Message with a session number, a link path and a file path.
 */
package com.rentevio.smartclass.fss;

import com.zenlatec.net.msg.Msg2;

/**
 * 请求将文件追加到收藏
 */
final class MsgRequestAppend extends Msg2 {
    long session;
    String linkPath;
    String filePath;
}
