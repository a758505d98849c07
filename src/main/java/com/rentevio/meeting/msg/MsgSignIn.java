/*
 * Payload carrying the user ID of a sign-in, registered as "sign-in".
 */
package com.rentevio.meeting.msg;

import com.zenlatec.net.msg.Msg2;

public class MsgSignIn extends Msg2 {
    public String userId;
}
