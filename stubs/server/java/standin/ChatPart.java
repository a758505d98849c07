/*
 * Chat part of the teacher's stand-in: the call server that server-info's callServ names (the
 * stand-in's host), TCP port 39668 on loopback. Same frames as the meeting link. It prints every
 * message a client sends, relays "CallService" chat messages to the other connected clients and
 * sends the teacher's own line to every client with the typed command "chat <text>". History
 * stays in each app (it asks the server for none).
 */
package standin;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;

public final class ChatPart {
    public static final int PORT = 39668;
    public static final String CMD = "CallService";

    private final TeacherServer server;
    private final ServerSocket socket;
    private final List<Socket> clients = new CopyOnWriteArrayList<>();
    /** Every message the clients sent, oldest first (tests take them). */
    public final BlockingQueue<TeacherServer.Received> received = new LinkedBlockingQueue<>();

    private ChatPart(TeacherServer server) throws IOException {
        this.server = server;
        socket = new ServerSocket();
        socket.setReuseAddress(true);
        socket.bind(new InetSocketAddress(server.host, PORT));
    }

    /** Listens on the call server port and adds the command chat. */
    public static ChatPart install(TeacherServer s) throws IOException {
        ChatPart part = new ChatPart(s);
        Thread t = new Thread(part::acceptLoop, "standin-chat");
        t.setDaemon(true);
        t.start();
        s.command("chat", "<text>: send a chat message to the apps (CallService)", a -> part.say(String.join(" ", a)));
        System.out.println("chat (call server) on " + s.host + ": tcp " + PORT);
        return part;
    }

    /** Sends text from the teacher to every chat client; returns how many got it. */
    public int say(String text) {
        JsonObject m = new JsonObject();
        m.addProperty("meetingId", server.devId);
        m.addProperty("meetingName", server.name);
        m.addProperty("devId", server.devId);
        m.addProperty("devName", server.name);
        m.addProperty("devDesc", text);
        byte[] frame = server.encode(CMD, m, null, null);
        for (Socket c : clients) {
            write(c, frame);
        }
        return clients.size();
    }

    public int clients() {
        return clients.size();
    }

    public void stop() {
        try {
            socket.close();
        } catch (IOException ignored) {
        }
        for (Socket c : clients) {
            close(c);
        }
    }

    private void acceptLoop() {
        while (!socket.isClosed()) {
            try {
                Socket c = socket.accept();
                clients.add(c);
                Thread t = new Thread(() -> read(c), "standin-chat-link");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                // closed by stop()
            }
        }
    }

    private void read(Socket c) {
        System.out.println("chat client connected: " + c.getRemoteSocketAddress());
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(c.getInputStream()))) {
            while (true) {
                byte[] frame = new byte[Integer.reverseBytes(in.readInt())];
                in.readFully(frame);
                int jsonLen = ByteBuffer.wrap(frame).order(ByteOrder.LITTLE_ENDIAN).getInt();
                JsonObject json = JsonParser.parseString(new String(frame, 4, jsonLen, StandardCharsets.UTF_8)).getAsJsonObject();
                JsonObject msg = json.has("msg") && json.get("msg").isJsonObject() ? json.getAsJsonObject("msg") : new JsonObject();
                TeacherServer.Received r = new TeacherServer.Received(json.get("cmd").getAsString(), msg, null, new byte[0]);
                System.out.println("chat <- " + r);
                received.add(r);
                if (r.is(CMD)) {
                    for (Socket other : clients) {
                        if (other != c) {
                            write(other, frame);
                        }
                    }
                }
            }
        } catch (IOException | RuntimeException e) {
            // link closed by either side, or a frame that is not the protocol
        } finally {
            clients.remove(c);
            close(c);
            System.out.println("chat client disconnected");
        }
    }

    private void write(Socket c, byte[] frame) {
        try {
            OutputStream out = c.getOutputStream();
            synchronized (c) {
                out.write(ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(frame.length).array());
                out.write(frame);
                out.flush();
            }
        } catch (IOException e) {
            close(c);
        }
    }

    private static void close(Socket c) {
        try {
            c.close();
        } catch (IOException ignored) {
        }
    }
}
