/*
 * Stand-in for the teacher's side of the shared file tree (fss), the peer of the app's
 * FileShareEventHander. It shares one folder: file-list answers file-req-sync (owner ids and
 * sizes); file-req-get sends the file as file-start, file-data, file-close, each after the app's
 * file-ack, then file-rsp-get with the app's path; file-verify, file-start/data/close from the app
 * store an upload under received/, file-req-append links it into the shared folder as the
 * sender's, file-req-remove deletes a sender's own file. Commands push a file into the app's
 * Files/ (file-verify first) and ask the app to open one. An HTTP server on port 19090 serves the
 * shared folder at the FileInfo urls (http://host:19090/relative/path).
 * Folder: -Dstandin.fss=<dir> (shared/ and received/ inside it), else a new temporary folder.
 */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class FssPart {
    public static final int HTTP_PORT = 19090;
    private static final int CHUNK = 64 * 1024;

    /** The shared folder (listed, served over HTTP) and where the app's uploads are stored. */
    public final File root;
    public final File store;
    /** Owner device id by path under root ("/docs/a.txt"); files not in it are the teacher's. */
    public final Map<String, String> owners = new ConcurrentHashMap<>();
    private final TeacherServer s;
    private final HttpServer http;
    private final Map<Long, Transfer> sending = new ConcurrentHashMap<>();
    private final Map<Long, Transfer> receiving = new ConcurrentHashMap<>();

    /** One file on its way: to the app (in, get or push) or from it (out). */
    private static final class Transfer {
        File file;
        String dir;
        boolean get;
        String appPath;
        InputStream in;
        OutputStream out;
        long size;
        long done;
    }

    private FssPart(TeacherServer s, File base) throws IOException {
        this.s = s;
        root = new File(base, "shared");
        store = new File(base, "received");
        root.mkdirs();
        store.mkdirs();
        http = HttpServer.create(new InetSocketAddress(s.host, HTTP_PORT), 0);
        http.createContext("/", x -> {
            File f = new File(root, x.getRequestURI().getPath());
            boolean ok = inside(root, f) && f.isFile();
            if (ok) {
                String type = URLConnection.guessContentTypeFromName(f.getName());
                x.getResponseHeaders().add("Content-Type", type != null ? type : "application/octet-stream");
            }
            x.sendResponseHeaders(ok ? 200 : 404, ok && !"HEAD".equals(x.getRequestMethod()) ? f.length() : -1);
            if (ok && !"HEAD".equals(x.getRequestMethod())) {
                Files.copy(f.toPath(), x.getResponseBody());
            }
            x.close();
        });
        http.start();
    }

    public static FssPart install(TeacherServer s) {
        try {
            String dir = System.getProperty("standin.fss");
            FssPart p = new FssPart(s, dir != null ? new File(dir) : Files.createTempDirectory("standin-fss").toFile());
            s.onReceive(p::onMessage);
            s.command("fss-push", "<file> [dir]: push a file (under the shared folder, or absolute) into the app's Files/<dir>", a -> {
                File f = new File(a[0]).isAbsolute() ? new File(a[0]) : new File(p.root, a[0]);
                p.push(f, a.length > 1 ? a[1] : "");
            });
            s.command("fss-open", "<file>: ask the app to open a file of the shared folder (file-req-open; it refuses)", a -> {
                File f = new File(p.root, a[0]);
                JsonObject m = new JsonObject();
                m.addProperty("session", System.nanoTime());
                m.addProperty("ownerId", s.devId);
                m.addProperty("fileName", f.getName());
                m.addProperty("filePath", f.getAbsolutePath());
                m.addProperty("fileSize", f.length());
                s.send("file-req-open", m);
            });
            System.out.println("fss: shared folder " + p.root + ", http port " + HTTP_PORT);
            return p;
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public void stop() {
        http.stop(0);
    }

    /** Offers a file to the app: file-verify, then (when the app lacks it) file-start and the chunks. */
    public long push(File f, String dir) {
        Transfer t = new Transfer();
        t.file = f;
        t.dir = dir;
        long session = System.nanoTime();
        sending.put(session, t);
        JsonObject m = new JsonObject();
        m.addProperty("session", session);
        m.addProperty("fileName", f.getName());
        m.addProperty("fileSize", f.length());
        m.addProperty("quickMd5", quickMd5(f));
        s.send("file-verify", m);
        return session;
    }

    private void onMessage(TeacherServer.Received r) {
        JsonObject m = r.msg;
        long session = m.has("session") ? m.get("session").getAsLong() : 0;
        String from = r.dataFlow != null && r.dataFlow.has("source") ? r.dataFlow.get("source").getAsString() : null;
        try {
            switch (r.name) {
                case "file-req-sync":
                    JsonObject list = new JsonObject();
                    list.add("files", info(root));
                    s.send("file-list", list);
                    break;
                case "file-req-get": {
                    File f = new File(str(m, "filePath"));
                    if (!inside(root, f) || !f.isFile()) {
                        reply("file-rsp-get", session, "没有这个文件：" + f);
                        break;
                    }
                    Transfer t = new Transfer();
                    t.file = f;
                    t.get = true;
                    sending.put(session, t);
                    start(session, t);
                    break;
                }
                case "file-verify-ack": {
                    Transfer t = sending.get(session);
                    if (t == null) {
                        break;
                    }
                    if (m.get("error").getAsBoolean()) {
                        sending.remove(session);
                        System.out.println("fss: the app already has " + str(m, "filePath"));
                    } else {
                        start(session, t);
                    }
                    break;
                }
                case "file-ack":
                    onAck(session, m);
                    break;
                case "file-verify": {
                    File found = find(store, str(m, "fileName"), m.get("fileSize").getAsLong(), str(m, "quickMd5"));
                    if (found == null) {
                        found = find(root, str(m, "fileName"), m.get("fileSize").getAsLong(), str(m, "quickMd5"));
                    }
                    JsonObject a = m.deepCopy();
                    a.addProperty("error", found != null);
                    a.addProperty("errorCode", found != null ? 1 : 0);
                    if (found != null) {
                        a.addProperty("filePath", found.getAbsolutePath());
                    }
                    s.send("file-verify-ack", a);
                    break;
                }
                case "file-start": {
                    File f = new File(new File(store, str(m, "dir")), str(m, "fileName"));
                    JsonObject a = new JsonObject();
                    a.addProperty("session", session);
                    if (!inside(store, f) || !(f.getParentFile().isDirectory() || f.getParentFile().mkdirs())) {
                        a.addProperty("error", true);
                        a.addProperty("errorCode", 2);
                        a.addProperty("errorMessage", "无效的文件路径：" + f);
                    } else {
                        Transfer t = new Transfer();
                        t.file = f;
                        t.size = m.get("fileSize").getAsLong();
                        t.out = new FileOutputStream(new File(f.getParentFile(), session + ".tmp"));
                        receiving.put(session, t);
                        a.addProperty("filePath", f.getAbsolutePath());
                    }
                    s.send("file-ack", a);
                    break;
                }
                case "file-data": {
                    Transfer t = receiving.get(session);
                    JsonObject a = new JsonObject();
                    a.addProperty("session", session);
                    if (t != null) {
                        t.out.write(r.data);
                        t.done += r.data.length;
                    } else {
                        a.addProperty("error", true);
                        a.addProperty("errorCode", -1001);
                    }
                    s.send("file-ack", a);
                    break;
                }
                case "file-close": {
                    Transfer t = receiving.remove(session);
                    if (t != null) {
                        t.out.close();
                        File tmp = new File(t.file.getParentFile(), session + ".tmp");
                        if (t.done == t.size) {
                            Files.move(tmp.toPath(), t.file.toPath(), StandardCopyOption.REPLACE_EXISTING);
                            System.out.println("fss: received " + t.file);
                        } else {
                            tmp.delete();
                        }
                    }
                    break;
                }
                case "file-req-append": {
                    File f = new File(str(m, "filePath"));
                    File link = new File(new File(root, str(m, "linkPath")), f.getName());
                    if (!(inside(store, f) || inside(root, f)) || !f.isFile() || !inside(root, link)) {
                        reply("file-rsp-append", session, "无法添加：" + f);
                        break;
                    }
                    link.getParentFile().mkdirs();
                    if (!link.equals(f)) {
                        Files.copy(f.toPath(), link.toPath(), StandardCopyOption.REPLACE_EXISTING);
                    }
                    owners.put(rel(link), String.valueOf(from));
                    reply("file-rsp-append", session, null);
                    break;
                }
                case "file-req-remove": {
                    File f = new File(root, str(m, "linkPath"));
                    String owner = inside(root, f) ? owners.get(rel(f)) : null;
                    if (owner == null || !owner.equals(from) || !f.delete()) {
                        reply("file-rsp-remove", session, "不能删除：" + str(m, "linkPath"));
                        break;
                    }
                    owners.remove(rel(f));
                    reply("file-rsp-remove", session, null);
                    break;
                }
                default:
            }
        } catch (IOException | RuntimeException e) {
            System.out.println("fss: " + r.name + ": " + e);
        }
    }

    /** The app acked one step of a file sent to it: the next chunk, or file-close at the end. */
    private void onAck(long session, JsonObject ack) throws IOException {
        Transfer t = sending.get(session);
        if (t == null) {
            return;
        }
        JsonObject m = new JsonObject();
        m.addProperty("session", session);
        if (ack.has("error") && ack.get("error").getAsBoolean()) {
            System.out.println("fss: the app refused " + t.file.getName() + ": " + str(ack, "errorMessage"));
            end(session, t);
            if (t.get) {
                reply("file-rsp-get", session, str(ack, "errorMessage"));
            }
            return;
        }
        if (t.appPath == null) {
            t.appPath = str(ack, "filePath");
            t.in = new FileInputStream(t.file);
        }
        byte[] b = new byte[CHUNK];
        int n = t.in.read(b);
        if (n > 0) {
            s.send("file-data", m, Arrays.copyOf(b, n));
            return;
        }
        end(session, t);
        System.out.println("fss: sent " + t.file + " to the app's " + t.appPath);
        if (t.get) {
            m.addProperty("filePath", t.appPath);
            s.send("file-rsp-get", m);
        }
    }

    private void start(long session, Transfer t) {
        JsonObject m = new JsonObject();
        m.addProperty("session", session);
        m.addProperty("fileName", t.file.getName());
        m.addProperty("fileSize", t.file.length());
        m.addProperty("dir", t.dir);
        s.send("file-start", m);
    }

    private void end(long session, Transfer t) throws IOException {
        sending.remove(session);
        if (t.in != null) {
            t.in.close();
        }
        JsonObject m = new JsonObject();
        m.addProperty("session", session);
        s.send("file-close", m);
    }

    /** Sends a response with error set when errorMessage is not null. */
    private void reply(String cmd, long session, String errorMessage) {
        JsonObject m = new JsonObject();
        m.addProperty("session", session);
        m.addProperty("error", errorMessage != null);
        if (errorMessage != null) {
            m.addProperty("errorCode", 4);
            m.addProperty("errorMessage", errorMessage);
        }
        s.send(cmd, m);
    }

    /** A FileInfo as json: the whole subtree of a folder. */
    private JsonObject info(File f) {
        JsonObject o = new JsonObject();
        o.addProperty("fileName", f.getName());
        o.addProperty("filePath", f.getAbsolutePath());
        o.addProperty("lastModified", f.lastModified());
        o.addProperty("fileId", String.valueOf(f.lastModified()));
        o.addProperty("ownerId", owners.getOrDefault(rel(f), s.devId));
        o.addProperty("directory", f.isDirectory());
        if (f.isDirectory()) {
            JsonArray children = new JsonArray();
            File[] files = f.listFiles();
            if (files != null) {
                Arrays.sort(files);
                for (File c : files) {
                    children.add(info(c));
                }
            }
            o.add("children", children);
        } else {
            o.addProperty("fileSize", f.length());
            o.addProperty("quickMd5", quickMd5(f));
        }
        return o;
    }

    private File find(File dir, String name, long size, String md5) {
        File[] files = dir.listFiles();
        for (File f : files != null ? files : new File[0]) {
            File found = f.isDirectory() ? find(f, name, size, md5)
                    : f.getName().equals(name) && f.length() == size && md5.equalsIgnoreCase(quickMd5(f)) ? f : null;
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private String rel(File f) {
        String r = f.toPath().normalize().toString().substring(root.toPath().normalize().toString().length());
        return r.isEmpty() ? "/" : r;
    }

    private static boolean inside(File dir, File f) {
        try {
            return f.getCanonicalPath().startsWith(dir.getCanonicalPath() + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    private static String str(JsonObject m, String key) {
        return m.has(key) && !m.get(key).isJsonNull() ? m.get(key).getAsString() : "";
    }

    /** MD5 of the whole file up to 4 MiB, else of its first and last 2 MiB (as the app's Util.getQuickMd5). */
    static String quickMd5(File f) {
        final int half = 2 * 1024 * 1024;
        try (RandomAccessFile in = new RandomAccessFile(f, "r")) {
            MessageDigest d = MessageDigest.getInstance("MD5");
            long len = f.length();
            byte[] b = new byte[(int) Math.min(len, 2L * half)];
            if (len > 2L * half) {
                in.readFully(b, 0, half);
                in.seek(len - half);
                in.readFully(b, half, half);
            } else {
                in.readFully(b);
            }
            StringBuilder hex = new StringBuilder();
            for (byte x : d.digest(b)) {
                hex.append(String.format("%02x", x));
            }
            return hex.toString();
        } catch (Exception e) {
            return null;
        }
    }
}
