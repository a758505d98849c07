/*
 * Message starting a transfer: session number, target directory and file name, and total byte
 * count.
 */
package com.rentevio.smartclass.fss;

import com.zenlatec.net.msg.Msg2;

final class MsgFileStart extends Msg2 {
    /**
     * 会话
     */
    long session;
    /**
     * 文件目标目录
     */
    String dir;
    /**
     * 文件目标文件名
     */
    String fileName;
    /**
     * 文件总字节数
     */
    long fileSize;
}
