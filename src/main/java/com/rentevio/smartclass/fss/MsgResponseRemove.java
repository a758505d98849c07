/*
 * Reply for one session holding only an error flag and message.
 */
package com.rentevio.smartclass.fss;

import com.zenlatec.net.msg.Msg2;

/**
 * 回复文件移除结果
 */
final class MsgResponseRemove extends Msg2 {
    long session;
    String errorMessage;
    boolean error;
}
