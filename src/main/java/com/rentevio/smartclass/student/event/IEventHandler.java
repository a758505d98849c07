/*
 * Contract for the student-side message handlers: besides the inherited message callback, each
 * handler gets online and offline calls with a context.
 */
package com.rentevio.smartclass.student.event;

import android.content.Context;

import com.zenlatec.net.INetworkUtils;
import com.zenlatec.net.NetworkService;
import com.zenlatec.net.msg.Msg;

public interface IEventHandler extends NetworkService.OnReceiveMessageListener {

    void online(Context context);

    @Override
    boolean onHandleMessage(INetworkUtils netUtils, String srcIp, Msg msg);

    void offline(Context context);
}
