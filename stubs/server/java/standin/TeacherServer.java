/*
 * Stand-in for the teacher's meeting server (a program that commands the classroom's devices, not
 * part of this app). A plain JVM program: it announces itself on UDP, accepts the app on TCP,
 * answers "register" with "server-info", sends "meeting-desc" and heartbeats, prints every message
 * it receives and sends more from typed commands. Tests can run it in-process with start(...).
 * Wire format (as com.zenlatec.net.TcpClient): int32 LE frame length N, then N bytes of
 * Msg.toBytes(): int32 LE json length, the UTF-8 json, then the message's data bytes.
 * Msg2 json: {"dataFlow":{..},"cmd":"..","msg":{..}}; Msg json: {"className":"..","msgJson":"<json>"}.
 * Parts add their commands and message hooks in standin/XxxPart.java through install(TeacherServer).
 */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

public class TeacherServer {
    /** The ports the app hard-codes. */
    public static final int UDP_PORT = 20193;
    public static final int TCP_PORT = 20194;
    public static final String HEARTBEAT = "com.rentevio.smartclass.msg.MsgHDHeartbeat";

    public final String host;
    public final int udpPort;
    public final int tcpPort;
    // What server-info and meeting-desc carry; parts and tests may change them.
    public volatile String devId = "standin-teacher";
    public volatile String name = "教师机";
    public volatile String ftpUrl = "ftp://$HOST:2121/";
    public volatile String httpUrl = "http://$HOST:2180/";
    public volatile String callServ;
    public volatile String description = "欢迎参加会议";

    private final InetAddress address;
    private final ServerSocket server;
    private final DatagramSocket udp;
    private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(r -> daemon(r, "standin-timer"));
    private final List<Conn> conns = new CopyOnWriteArrayList<>();
    private final LinkedList<Received> received = new LinkedList<>();
    private final List<Consumer<Received>> hooks = new CopyOnWriteArrayList<>();
    private final Map<String, Command> commands = new LinkedHashMap<>();
    private volatile boolean stopped;

    /** A message from the app: cmd (Msg2) or class name (Msg), its json and data. */
    public static final class Received {
        public final String name;
        public final JsonObject msg;
        public final JsonObject dataFlow;
        public final byte[] data;

        Received(String name, JsonObject msg, JsonObject dataFlow, byte[] data) {
            this.name = name;
            this.msg = msg;
            this.dataFlow = dataFlow;
            this.data = data;
        }

        /** True for the cmd, the class name or its simple name. */
        public boolean is(String n) {
            return name.equals(n) || name.endsWith("." + n);
        }

        @Override
        public String toString() {
            return name + " " + msg + (data.length > 0 ? " (+" + data.length + " bytes)" : "");
        }
    }

    private static final class Command {
        final String usage;
        final Consumer<String[]> action;

        Command(String usage, Consumer<String[]> action) {
            this.usage = usage;
            this.action = action;
        }
    }

    private final class Conn {
        final Socket socket;
        final OutputStream out;
        volatile String devId;

        Conn(Socket socket) throws IOException {
            this.socket = socket;
            this.out = new BufferedOutputStream(socket.getOutputStream());
        }

        void write(byte[] payload) {
            try {
                synchronized (out) {
                    out.write(le(payload.length));
                    out.write(payload);
                    out.flush();
                }
            } catch (IOException e) {
                close();
            }
        }

        void close() {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }

        void read() {
            String peer = socket.getRemoteSocketAddress().toString();
            System.out.println("app connected: " + peer);
            try (DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()))) {
                while (true) {
                    int n = Integer.reverseBytes(in.readInt());
                    byte[] frame = new byte[n];
                    in.readFully(frame);
                    ByteBuffer buf = ByteBuffer.wrap(frame).order(ByteOrder.LITTLE_ENDIAN);
                    int jsonLen = buf.getInt();
                    JsonObject json = JsonParser.parseString(new String(frame, 4, jsonLen, StandardCharsets.UTF_8)).getAsJsonObject();
                    byte[] data = Arrays.copyOfRange(frame, 4 + jsonLen, n);
                    Received r;
                    if (json.has("className")) {
                        r = new Received(json.get("className").getAsString(),
                                JsonParser.parseString(json.get("msgJson").getAsString()).getAsJsonObject(), null, data);
                    } else {
                        r = new Received(json.get("cmd").getAsString(), obj(json, "msg"), obj(json, "dataFlow"), data);
                    }
                    onReceived(this, r);
                }
            } catch (IOException | RuntimeException e) {
                // link closed by either side, or a frame that is not the protocol
            } finally {
                conns.remove(this);
                close();
                System.out.println("app disconnected: " + peer);
            }
        }
    }

    private TeacherServer(String host, int udpPort, int tcpPort) throws IOException {
        this.host = host;
        this.udpPort = udpPort;
        this.address = InetAddress.getByName(host);
        this.callServ = host;
        this.server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(address, tcpPort));
        this.tcpPort = server.getLocalPort();
        this.udp = new DatagramSocket(new InetSocketAddress(address, 0));
        command("help", "list the commands", a -> commands.forEach((k, c) -> System.out.println("  " + k + " " + c.usage)));
        command("info", "send server-info again", a -> sendServerInfo());
        command("desc", "<text>: set and send the meeting description (meeting-desc)", a -> {
            description = String.join(" ", a);
            sendMeetingInfo();
        });
        command("close", "close the app's link", a -> closeClients());
        command("quit", "stop the server", a -> stop());
        // answer register with server-info, then the meeting description
        onReceive(r -> {
            if (r.is("register")) {
                sendServerInfo();
                sendMeetingInfo();
            }
        });
    }

    /** Starts listening on host (loopback) and announcing to host:udpPort; tcpPort 0 picks a free port. */
    public static TeacherServer start(String host, int udpPort, int tcpPort) throws IOException {
        return new TeacherServer(host, udpPort, tcpPort).listen();
    }

    /** Takes the app in and announces; until then an app that connects waits, so parts added before see all. */
    private TeacherServer listen() {
        daemon(this::acceptLoop, "standin-accept").start();
        timer.scheduleAtFixedRate(this::announce, 0, 1, TimeUnit.SECONDS);
        timer.scheduleAtFixedRate(() -> send(HEARTBEAT, new JsonObject()), 5, 5, TimeUnit.SECONDS);
        System.out.println("teacher stand-in on " + host + ": tcp " + tcpPort + ", announcing to udp " + udpPort);
        return this;
    }

    public void stop() {
        stopped = true;
        timer.shutdownNow();
        udp.close();
        try {
            server.close();
        } catch (IOException ignored) {
        }
        closeClients();
    }

    public boolean isStopped() {
        return stopped;
    }

    /** Adds a typed command: name, usage text (for help), action given the words after the name. */
    public void command(String name, String usage, Consumer<String[]> action) {
        synchronized (commands) {
            commands.put(name, new Command(usage, action));
        }
    }

    /** Runs one command line; returns false for an unknown command. */
    public boolean exec(String line) {
        String[] words = line.trim().split("\\s+");
        Command c;
        synchronized (commands) {
            c = commands.get(words[0]);
        }
        if (c == null) {
            if (!words[0].isEmpty()) {
                System.out.println("unknown command: " + words[0] + " (help lists them)");
            }
            return false;
        }
        c.action.accept(Arrays.copyOfRange(words, 1, words.length));
        return true;
    }

    /** Calls hook for every message the app sends (on the link's thread), after it is printed and queued. */
    public void onReceive(Consumer<Received> hook) {
        hooks.add(hook);
    }

    /** Sends to every connected app: a cmd (Msg2) or a class name with dots (Msg). Returns how many got it. */
    public int send(String cmdOrClass, JsonObject msg) {
        return send(cmdOrClass, msg, null);
    }

    public int send(String cmdOrClass, JsonObject msg, byte[] data) {
        int n = 0;
        for (Conn c : conns) {
            c.write(encode(cmdOrClass, msg, data, c.devId));
            n++;
        }
        return n;
    }

    /** Encodes one message the way Msg.toBytes does (without the frame length). */
    public byte[] encode(String cmdOrClass, JsonObject msg, byte[] data, String target) {
        JsonObject json = new JsonObject();
        if (cmdOrClass.contains(".")) {
            json.addProperty("className", cmdOrClass);
            json.addProperty("msgJson", msg.toString());
        } else {
            JsonObject flow = new JsonObject();
            flow.addProperty("source", devId);
            flow.addProperty("policy", 1);
            if (target != null) {
                JsonArray dest = new JsonArray();
                dest.add(target);
                flow.add("dest", dest);
            }
            json.add("dataFlow", flow);
            json.addProperty("cmd", cmdOrClass);
            json.add("msg", msg);
        }
        byte[] bytes = json.toString().getBytes(StandardCharsets.UTF_8);
        int dataLen = data != null ? data.length : 0;
        ByteBuffer buf = ByteBuffer.allocate(4 + bytes.length + dataLen).order(ByteOrder.LITTLE_ENDIAN);
        buf.putInt(bytes.length).put(bytes);
        if (dataLen > 0) {
            buf.put(data);
        }
        return buf.array();
    }

    /** Waits for, removes and returns the first received message that is(name); null on timeout. */
    public Received await(String name, long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        synchronized (received) {
            while (true) {
                for (Iterator<Received> it = received.iterator(); it.hasNext(); ) {
                    Received r = it.next();
                    if (r.is(name)) {
                        it.remove();
                        return r;
                    }
                }
                long left = end - System.currentTimeMillis();
                if (left <= 0) {
                    return null;
                }
                received.wait(left);
            }
        }
    }

    /** The received messages not yet taken by await, oldest first. */
    public List<Received> received() {
        synchronized (received) {
            return new ArrayList<>(received);
        }
    }

    public int clients() {
        return conns.size();
    }

    public void closeClients() {
        for (Conn c : conns) {
            c.close();
        }
    }

    public void sendServerInfo() {
        JsonObject m = new JsonObject();
        m.addProperty("devId", devId);
        m.addProperty("name", name);
        m.addProperty("ftpUrl", ftpUrl);
        m.addProperty("httpUrl", httpUrl);
        m.addProperty("callServ", callServ);
        m.addProperty("screenWidth", 1920);
        m.addProperty("screenHeight", 1080);
        send("server-info", m);
    }

    public void sendMeetingInfo() {
        JsonObject m = new JsonObject();
        m.addProperty("meeting_room_id", devId);
        m.addProperty("meeting_room_name", name);
        m.addProperty("description", description);
        send("meeting-desc", m);
    }

    private void onReceived(Conn c, Received r) {
        if (r.is("register") && r.msg.has("devId")) {
            c.devId = r.msg.get("devId").getAsString();
        }
        if (r.dataFlow != null && !r.dataFlow.has("source") && c.devId != null) {
            r.dataFlow.addProperty("source", c.devId); // the sender, known by its link
        }
        System.out.println("<- " + r);
        synchronized (received) {
            received.add(r);
            received.notifyAll();
        }
        for (Consumer<Received> hook : hooks) {
            hook.accept(r);
        }
    }

    private void acceptLoop() {
        while (!stopped) {
            try {
                Conn c = new Conn(server.accept());
                conns.add(c);
                daemon(c::read, "standin-link").start();
            } catch (IOException e) {
                if (!stopped) {
                    e.printStackTrace();
                }
            }
        }
    }

    private void announce() {
        JsonObject a = new JsonObject();
        a.addProperty("devId", devId);
        a.addProperty("name", name);
        a.addProperty("serverPort", tcpPort);
        byte[] b = a.toString().getBytes(StandardCharsets.UTF_8);
        try {
            udp.send(new DatagramPacket(b, b.length, address, udpPort));
        } catch (IOException e) {
            // nobody listening yet
        }
    }

    private static JsonObject obj(JsonObject json, String key) {
        return json.has(key) && json.get(key).isJsonObject() ? json.getAsJsonObject(key) : new JsonObject();
    }

    private static byte[] le(int v) {
        return ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(v).array();
    }

    private static Thread daemon(Runnable r, String name) {
        Thread t = new Thread(r, name);
        t.setDaemon(true);
        return t;
    }

    /** Arguments: [host [udpPort [tcpPort]]], default 127.0.0.1 20193 20194. One command a line on standard input. */
    public static void main(String[] args) throws Exception {
        String host = args.length > 0 ? args[0] : "127.0.0.1";
        int udpPort = args.length > 1 ? Integer.parseInt(args[1]) : UDP_PORT;
        int tcpPort = args.length > 2 ? Integer.parseInt(args[2]) : TCP_PORT;
        TeacherServer s = new TeacherServer(host, udpPort, tcpPort);
        // parts add their commands here: XxxPart.install(s);
        LivePart.install(s);
        FilesPart files = FilesPart.install(s);
        FtpPart.install(s, files.folder);
        ChatPart.install(s);
        ClassPart.install(s);
        FssPart.install(s);
        try {
            WebApiServer.start(host, WebApiServer.PORT, WebApiServer.USERS);
        } catch (java.net.BindException e) {
            System.out.println("web API: port " + WebApiServer.PORT + " in use; the stand-in running there serves it");
        }
        s.listen();
        System.out.println("type help for the commands");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while (!s.isStopped() && (line = in.readLine()) != null) {
            try {
                s.exec(line);
            } catch (RuntimeException e) {
                System.out.println("error: " + e);
            }
        }
        // without input (run in the background) it serves until killed or quit
        while (!s.isStopped()) {
            Thread.sleep(500);
        }
        System.exit(0); // the parts' servers may hold threads of their own
    }
}
