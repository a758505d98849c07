/*
 * Payload carrying a ticket as an array of booleans, registered as "vote-ticket".
 */
package com.rentevio.meeting.msg;

import com.zenlatec.net.msg.Msg2;

public class MsgVoteTicket extends Msg2 {
    public boolean[] ticket;
}
