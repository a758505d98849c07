/*
 * Message with no fields; its registered type "req-mira" is its only content.
 */
package com.rentevio.meeting.msg;

import com.zenlatec.net.msg.Msg2;

public class MsgRequestLive extends Msg2 {
}
