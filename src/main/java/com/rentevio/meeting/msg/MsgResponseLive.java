/*
 * Response message whose ok flag reports the outcome, registered as "rsp-mira".
 */
package com.rentevio.meeting.msg;

import com.zenlatec.net.msg.Msg2;

public class MsgResponseLive extends Msg2 {
    public boolean ok;
}
