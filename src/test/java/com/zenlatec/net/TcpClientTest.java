/*
 * Connects a TcpClient to a plain ServerSocket, so the test controls both ends of the wire. It
 * checks an outgoing MsgEndpointRegister frame byte for byte. It then writes a heartbeat and a
 * server-info message encoded by TeacherServer, followed by a frame that is too short. Listeners,
 * onUnhandleMessage and the socket status callbacks all append to one list, seen, and its exact
 * order proves both the dispatch rule and the disconnect reason.
 */
package com.zenlatec.net;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.google.gson.JsonObject;
import com.rentevio.meeting.msg.MsgEndpointRegister;
import com.rentevio.meeting.msg.MsgServerInfo;
import com.rentevio.smartclass.msg.MsgHDHeartbeat;
import com.zenlatec.net.msg.Msg;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.TeacherServer;

/** The wire and dispatch rules TcpClient and NetworkBinder share with the teacher's server. */
@RunWith(RobolectricTestRunner.class)
public class TcpClientTest {
    /**
     * Filled from client threads while the test thread reads it, hence a thread-safe list.
     */
    private final List<String> seen = new CopyOnWriteArrayList<>();

    /**
     * Polls up to 500 times at 10 ms, about 5 seconds, and returns without failing. The assertion
     * that follows then shows what actually arrived.
     */
    private void waitFor(int count) throws InterruptedException {
        for (int i = 0; i < 500 && seen.size() < count; i++) {
            Thread.sleep(10);
        }
    }

    @Test
    public void framesRoundTripAndDispatchUntilHandled() throws Exception {
        NetworkService.NetworkBinder binder = new NetworkService.NetworkBinder(RuntimeEnvironment.getApplication()) {
            @Override
            protected void onUnhandleMessage(INetworkUtils utils, String ip, Msg msg) {
                // The cast assumes only the server-info message reaches this method here.
                MsgServerInfo info = (MsgServerInfo) msg;
                seen.add("unhandled " + info.name + " " + info.getDataFlow().getSource() + " " + msg.data.length);
            }
        };
        // add returns true, so this listener always records "first". It returns true, meaning
        // handled, only for a heartbeat, which stops dispatch there.
        binder.registerOnReceiveMessageListener((u, ip, msg) -> seen.add("first") && msg instanceof MsgHDHeartbeat);
        // Records "second" and always returns false. The heartbeat never reaches it, and the
        // server-info message passes on to onUnhandleMessage.
        binder.registerOnReceiveMessageListener((u, ip, msg) -> !seen.add("second"));
        // Used here only to encode frames the way the server does.
        TeacherServer teacher = TeacherServer.start("127.0.0.1", 9, 0);
        // Loopback only, on a free port, with a backlog of one, since the test accepts exactly one
        // client.
        try (ServerSocket listen = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            TcpClient client = new TcpClient("127.0.0.1", listen.getLocalPort());
            client.setReceiver(binder);
            client.setOnSocketStatuListener(new OnSocketStatuListener() {
                public void onInitError() {
                    seen.add("init error");
                }

                public void onClientConnected(String ip) {
                    seen.add("connected " + ip);
                }

                public void onClientConnectFail(String ip) {
                    seen.add("connect fail");
                }

                public void onClientDisconnected(String ip, int reason) {
                    seen.add("disconnected " + reason);
                }
            });
            client.start();
            // Accepted before waiting, so the connected callback can fire.
            Socket peer = listen.accept();
            waitFor(1);
            assertEquals("connected 127.0.0.1", seen.remove(0));
            // Attached after connecting, so sendMsgAsync has a client to write to.
            binder.attachMessenger(client);

            // app -> server: 4-byte little-endian length, then Msg.toBytes() with its data
            MsgEndpointRegister register = new MsgEndpointRegister();
            register.devId = "pad-1";
            register.setData(new byte[]{7, 8});
            binder.sendMsgAsync(null, register);
            DataInputStream in = new DataInputStream(peer.getInputStream());
            // readInt reads big-endian; reversing turns the bytes 0A 00 00 00 into a length of 10.
            byte[] frame = new byte[Integer.reverseBytes(in.readInt())];
            in.readFully(frame);
            assertArrayEquals(register.toBytes(), frame);
            // Decoding the frame must give back the same type, devId and data.
            MsgEndpointRegister back = (MsgEndpointRegister) Msg.fromBytes(frame, 0, frame.length);
            assertEquals("pad-1", back.devId);
            assertArrayEquals(new byte[]{7, 8}, back.data);

            // server -> app, as the stand-in writes them: a handled Msg stops at the first listener,
            // an unhandled Msg2 goes through every listener to onUnhandleMessage
            DataOutputStream out = new DataOutputStream(peer.getOutputStream());
            JsonObject info = new JsonObject();
            info.addProperty("name", "教师机");
            for (byte[] m : new byte[][]{teacher.encode(TeacherServer.HEARTBEAT, new JsonObject(), null, null),
                    teacher.encode("server-info", info, new byte[]{1, 2, 3}, "pad-1")}) {
                // The same byte reversal writes each length little-endian.
                out.writeInt(Integer.reverseBytes(m.length));
                out.write(m);
            }
            // then a frame too short to hold a message: the link is dropped as a bad stream
            out.writeInt(Integer.reverseBytes(2));
            // Only the length 2 is written, with no body bytes after it.
            out.flush();
            // Five entries expected: two "first", one "second", one unhandled and one disconnect.
            waitFor(5);
            // Order trace: the heartbeat stops at the first listener. The server-info message
            // passes both listeners and ends in onUnhandleMessage with its name, its data flow
            // source and 3 data bytes. The short frame then disconnects with reason 2.
            assertEquals(List.of("first", "first", "second", "unhandled 教师机 standin-teacher 3", "disconnected 2"), seen);
            assertFalse(client.isConnected());
        } finally {
            // Stopped even when an assertion fails.
            teacher.stop();
        }
    }
}
