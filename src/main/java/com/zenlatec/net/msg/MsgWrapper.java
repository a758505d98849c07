/*
 * Gson serialization shape for Msg2: routing data, registered command and message body.
 */
package com.zenlatec.net.msg;

class MsgWrapper extends Msg {

	private DataFlow dataFlow;
	private String cmd;
	private Msg2 msg;

	MsgWrapper(Msg2 msg) {
		dataFlow = msg.getDataFlow();
		cmd = msg.getCmd();
		this.msg = msg;
	}

}
