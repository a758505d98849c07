/*
 * Message that closes a transfer, identified only by its session number.
 */
package com.rentevio.smartclass.fss;

import com.zenlatec.net.msg.Msg2;

final class MsgFileStop extends Msg2 {
    /**
     * 会话
     */
    long session;
}
