/*
 * Payload carrying a single device ID, registered under the key "register".
 */
package com.rentevio.meeting.msg;

import com.zenlatec.net.msg.Msg2;

public class MsgEndpointRegister extends Msg2 {
    public String devId;
}
