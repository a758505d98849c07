/*
 * Message with no fields; its registered type "vote-stop" is its only content.
 */
package com.rentevio.meeting.msg;

import com.zenlatec.net.msg.Msg2;

public class MsgVoteStop extends Msg2 {
}
