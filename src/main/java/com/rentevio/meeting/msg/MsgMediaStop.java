/*
 * Message with no fields; its registered type "media-stop" is its only content.
 */
package com.rentevio.meeting.msg;

import com.zenlatec.net.msg.Msg2;

public class MsgMediaStop extends Msg2 {
}
