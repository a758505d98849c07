/*
 * Reply for one session holding only an error flag and message.
 */
package com.rentevio.smartclass.fss;

import com.zenlatec.net.msg.Msg2;

final class MsgResponseOpen extends Msg2 {
    long session;
    String errorMessage;
    boolean error;
}
