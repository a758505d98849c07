/*
 * Stand-in for the school's web API (the sign-in service the app logs in to, not part of this app).
 * A plain JVM program on the JDK's HTTP server, answering from a user file (users.properties:
 * account=md5 of the password,UserID,name,class):
 *   GET  /Home/GetUserInfo?loginName=..&password=<md5>   the user's info, as WebAPI.handleLoginResponse reads it
 *   POST /Home/UpdateApiPassWord  UserID, oldPassWord (md5), newPassWord (plain)   changes the password (in memory)
 * Refusals carry a success code other than 10000 and an errormsg. Tests run it in-process with start(...).
 * Run: java stubs/server/java/standin/WebApiServer.java [host [port [users file]]]
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class WebApiServer {
    public static final int PORT = 8090;
    public static final String USERS = "stubs/server/users.properties";

    private final HttpServer server;
    /** account -> {md5, UserID, name, class} */
    private final Map<String, String[]> users = new HashMap<>();

    private WebApiServer(String host, int port, String usersFile) throws IOException {
        Properties p = new Properties();
        try (Reader in = new InputStreamReader(Files.newInputStream(Paths.get(usersFile)), StandardCharsets.UTF_8)) {
            p.load(in);
        }
        for (String account : p.stringPropertyNames()) {
            users.put(account, p.getProperty(account).split(",", -1));
        }
        server = HttpServer.create(new InetSocketAddress(host, port), 0);
        server.createContext("/Home/GetUserInfo", this::getUserInfo);
        server.createContext("/Home/UpdateApiPassWord", this::updatePassword);
    }

    /** Serves host:port (port 0 picks a free one) from the user file. */
    public static WebApiServer start(String host, int port, String usersFile) throws IOException {
        WebApiServer s = new WebApiServer(host, port, usersFile);
        s.server.start();
        System.out.println("web API stand-in on " + s.url());
        return s;
    }

    public String url() {
        InetSocketAddress a = server.getAddress();
        return "http://" + a.getHostString() + ":" + a.getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private synchronized void getUserInfo(HttpExchange ex) throws IOException {
        Map<String, String> q = form(ex.getRequestURI().getRawQuery());
        String[] u = users.get(q.get("loginName"));
        System.out.println("<- GetUserInfo " + q.get("loginName"));
        if (u == null || !u[0].equalsIgnoreCase(String.valueOf(q.get("password")))) {
            reply(ex, refuse("10001", "用户名或密码错误"));
            return;
        }
        String role = "{\"GroupRoleID\":1,\"OAID\":" + str(u[1]) + ",\"SchoolName\":\"示范学校\",\"OrganizationList\":"
                + "[{\"OrganizationID\":" + str(u[1]) + ",\"OrganizationName\":" + str(u[3]) + "}]}";
        reply(ex, "{\"success\":\"10000\",\"errormsg\":\"\",\"Data\":{\"Success\":true,\"ErrorMsg\":\"\",\"UserInfo\":{"
                + "\"UserID\":" + str(u[1]) + ",\"RealName\":" + str(u[2]) + ",\"PictureFileID\":\"\",\"DataList\":[" + role + "]}}}");
    }

    private synchronized void updatePassword(HttpExchange ex) throws IOException {
        Map<String, String> f = form(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        System.out.println("<- UpdateApiPassWord " + f.get("UserID"));
        String[] user = null;
        for (String[] u : users.values()) {
            if (u[1].equals(f.get("UserID"))) {
                user = u;
            }
        }
        String next = f.get("newPassWord");
        if (user == null || !user[0].equalsIgnoreCase(String.valueOf(f.get("oldPassWord")))) {
            reply(ex, refuse("10002", "原密码错误"));
        } else if (next == null || next.isEmpty()) {
            reply(ex, refuse("10003", "新密码不能为空"));
        } else {
            user[0] = md5(next);
            reply(ex, "{\"success\":\"10000\",\"errormsg\":\"\"}");
        }
    }

    private static String refuse(String code, String message) {
        return "{\"success\":\"" + code + "\",\"errormsg\":" + str(message) + "}";
    }

    private static void reply(HttpExchange ex, String json) throws IOException {
        byte[] b = json.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(200, b.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(b);
        }
    }

    private static Map<String, String> form(String s) {
        Map<String, String> m = new HashMap<>();
        if (s != null) {
            for (String pair : s.split("&")) {
                int i = pair.indexOf('=');
                if (i > 0) {
                    m.put(URLDecoder.decode(pair.substring(0, i), StandardCharsets.UTF_8),
                            URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return m;
    }

    private static String str(String s) {
        StringBuilder b = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') {
                b.append('\\').append(c);
            } else if (c < 0x20) {
                b.append(String.format("\\u%04x", (int) c));
            } else {
                b.append(c);
            }
        }
        return b.append('"').toString();
    }

    private static String md5(String s) {
        try {
            StringBuilder b = new StringBuilder();
            for (byte x : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) {
                b.append(String.format("%02x", x & 0xff));
            }
            return b.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Arguments: [host [port [users file]]], default 127.0.0.1 8090 stubs/server/users.properties. */
    public static void main(String[] args) throws Exception {
        start(args.length > 0 ? args[0] : "127.0.0.1", args.length > 1 ? Integer.parseInt(args[1]) : PORT,
                args.length > 2 ? args[2] : USERS);
    }
}
