/*
 * Message with a session number and the link path to remove.
 */
package com.rentevio.smartclass.fss;

import com.zenlatec.net.msg.Msg2;

/**
 * 请求将文件从收藏中删除
 */
final class MsgRequestRemove extends Msg2 {
    long session;
    String linkPath;
}
