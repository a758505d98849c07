/*
 * Message with no fields; its registered type "meetting-start" is its only content.
 */
package com.rentevio.meeting.msg;

import com.zenlatec.net.msg.Msg2;

public class MsgMeettingStart extends Msg2 {
}
