/*
 * Message describing a file by name, quick MD5 and size under a session number, the same three
 * keys Util.queryFileFrom matches on.
 */
package com.rentevio.smartclass.fss;

import com.zenlatec.net.msg.Msg2;

final class MsgVerifyFile extends Msg2 {
    long session;
    /**
     * 文件名
     */
    String fileName;
    /**
     * 快速MD5
     */
    String quickMd5;
    /**
     * 文件字节数
     */
    long fileSize;
}
