/*
 * Message with no fields; its registered type "vote-close" is its only content.
 */
package com.rentevio.meeting.msg;

import com.zenlatec.net.msg.Msg2;

public class MsgVoteClose extends Msg2 {
}
