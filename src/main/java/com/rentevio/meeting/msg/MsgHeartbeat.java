/*
 * Message with no fields; its registered type "heartbeat" is its only content.
 */
package com.rentevio.meeting.msg;

import com.zenlatec.net.msg.Msg2;

public class MsgHeartbeat extends Msg2 {
}
