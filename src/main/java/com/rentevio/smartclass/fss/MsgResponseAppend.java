/*
 * Reply for one session carrying an error flag and an error message.
 */
package com.rentevio.smartclass.fss;

import com.zenlatec.net.msg.Msg2;

/**
 * 回复追加文件结果
 */
final class MsgResponseAppend extends Msg2 {
    long session;
    String errorMessage;
    boolean error;
}
