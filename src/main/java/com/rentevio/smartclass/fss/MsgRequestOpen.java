/*
 * Message describing a file by owner id, name, path, size and quick MD5, under a session number.
 */
package com.rentevio.smartclass.fss;

import com.zenlatec.net.msg.Msg2;

final class MsgRequestOpen extends Msg2 {
    long session;
    /**
     * 文件的拥有者ID
     */
    String ownerId;
    String fileName;
    /**
     * 文件路径
     */
    String filePath;
    long fileSize;
    String quickMd5;
}
