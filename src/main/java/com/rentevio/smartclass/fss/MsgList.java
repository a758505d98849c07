/*
 * Message carrying one FileInfo object as the shared file list.
 */
package com.rentevio.smartclass.fss;

import com.zenlatec.net.msg.Msg2;

final class MsgList extends Msg2 {

    /**
     * 文件列表
     */
    FileInfo files;
}
