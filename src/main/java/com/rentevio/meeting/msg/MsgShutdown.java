/*
 * Message with no fields; its registered type "shutdown" is its only content.
 */
package com.rentevio.meeting.msg;

import com.zenlatec.net.msg.Msg2;

public class MsgShutdown extends Msg2 {
}
