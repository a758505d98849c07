/*
 * Message with no fields; its registered type "rsp-thumbnail" is its only content.
 */
package com.rentevio.meeting.msg;

import com.zenlatec.net.msg.Msg2;

public class MsgResponseThumbnail extends Msg2 {
}
