/*
 * Files part of the teacher's stand-in: the teacher's shared folder, served over HTTP (the JDK's
 * com.sun.net.httpserver) on the host and port of the httpUrl that server-info sends (default
 * http://$HOST:2180/), and the commands that share its files with the app (update-shared-files,
 * urls written with $HOST, which the app replaces) and push downloads to it (MsgFiles action 1
 * download, 0 cancel, 3 progress, 4 open; the app takes these urls as sent, so they carry the
 * server's address). The folder is -Dstandin.files=DIR, else a temporary one with sample files.
 */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import javax.imageio.ImageIO;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.concurrent.Executors;

public final class FilesPart {
    static final String FILES = "com.rentevio.smartclass.msg.MsgFiles";
    public final File folder;
    public final int port;
    /** Bytes a second each download is held to; 0 for no limit. */
    public volatile int rate;
    private final TeacherServer s;
    private final HttpServer http;

    private FilesPart(TeacherServer s, File folder) throws IOException {
        this.s = s;
        this.folder = folder;
        URI url = URI.create(s.httpUrl.replace("$HOST", s.host));
        port = url.getPort() > 0 ? url.getPort() : 80;
        http = HttpServer.create(new InetSocketAddress(s.host, port), 0);
        http.createContext("/", this::serve);
        http.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "standin-http");
            t.setDaemon(true);
            return t;
        }));
        http.start();
        System.out.println("http share " + folder + " on " + s.host + ":" + port);
    }

    public static FilesPart install(TeacherServer s) throws IOException {
        String dir = System.getProperty("standin.files");
        File folder = dir != null ? new File(dir) : Files.createTempDirectory("standin-http").toFile();
        if (dir == null) {
            BufferedImage image = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
            for (int x = 0; x < 64; x++) {
                for (int y = 0; y < 48; y++) {
                    image.setRGB(x, y, x < 32 ? 0x3366cc : 0xffcc33);
                }
            }
            ImageIO.write(image, "png", new File(folder, "sample.png"));
            Files.write(new File(folder, "课堂 笔记.txt").toPath(), "第一课：分数的加减\n".getBytes(StandardCharsets.UTF_8));
        }
        return install(s, folder);
    }

    public static FilesPart install(TeacherServer s, File folder) throws IOException {
        FilesPart p = new FilesPart(s, folder);
        s.command("files-share", "[name ..]: share these files of the folder (all without names) with update-shared-files", a -> p.share(a));
        s.command("files-download", "<subDir|-> <name ..>: push a download into Download/<subDir>", a -> p.push(1, a[0], rest(a)));
        s.command("files-cancel", "<name ..>: cancel pushed downloads", a -> p.push(0, null, a));
        s.command("files-progress", "<name ..>: ask for their download progress (the app answers with MsgFiles)", a -> p.push(3, null, a));
        s.command("files-open", "<name>: open the downloaded file", a -> p.push(4, null, a));
        s.command("files-rate", "<bytes a second>: hold downloads to this rate, 0 for none", a -> p.rate = Integer.parseInt(a[0]));
        return p;
    }

    public void stop() {
        http.stop(0);
    }

    /** The file's url at this server's address. */
    public String url(String name) {
        return "http://" + s.host + ":" + port + "/" + encode(name);
    }

    public void share(String... names) {
        if (names.length == 0) {
            names = folder.list((d, n) -> new File(d, n).isFile());
            Arrays.sort(names);
        }
        JsonArray files = new JsonArray();
        JsonArray md5s = new JsonArray();
        for (String name : names) {
            files.add("http://$HOST:" + port + "/" + encode(name));
            md5s.add(quickMd5(new File(folder, name)));
        }
        JsonObject m = new JsonObject();
        m.add("files", files);
        m.add("md5s", md5s);
        s.send("update-shared-files", m);
    }

    public void push(int action, String subDir, String... names) {
        JsonArray urls = new JsonArray();
        for (String name : names) {
            urls.add(url(name));
        }
        JsonObject m = new JsonObject();
        m.addProperty("action", action);
        m.add("urls", urls);
        if (subDir != null && !subDir.equals("-")) {
            m.addProperty("subDir", subDir);
        }
        s.send(FILES, m);
    }

    private void serve(HttpExchange x) throws IOException {
        try {
            File f = new File(folder, x.getRequestURI().getPath());
            if (!f.isFile() || !f.getCanonicalPath().startsWith(folder.getCanonicalPath() + File.separator)) {
                x.sendResponseHeaders(404, -1);
                return;
            }
            String type = URLConnection.guessContentTypeFromName(f.getName());
            x.getResponseHeaders().set("Content-Type", type != null ? type : "application/octet-stream");
            x.sendResponseHeaders(200, f.length());
            try (InputStream in = new FileInputStream(f); OutputStream out = x.getResponseBody()) {
                long start = System.currentTimeMillis();
                long sent = 0;
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                    out.flush();
                    sent += n;
                    // held to the rate, which is read again every 100 ms
                    for (int r; (r = rate) > 0 && start + sent * 1000 / r > System.currentTimeMillis(); ) {
                        Thread.sleep(100);
                    }
                }
            }
        } catch (IOException | InterruptedException e) {
            // the app stopped the download
        } finally {
            x.close();
        }
    }

    /** The app's quick MD5: the whole file up to 4 MB, else its first and last 2 MB. */
    static String quickMd5(File f) {
        try (RandomAccessFile in = new RandomAccessFile(f, "r")) {
            MessageDigest d = MessageDigest.getInstance("MD5");
            long len = f.length();
            int part = 2 << 20;
            if (len <= 2 * part) {
                update(d, in, 0, len);
            } else {
                update(d, in, 0, part);
                update(d, in, len - part, part);
            }
            StringBuilder hex = new StringBuilder();
            for (byte b : d.digest()) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (IOException | NoSuchAlgorithmException e) {
            return null;
        }
    }

    private static void update(MessageDigest d, RandomAccessFile in, long from, long length) throws IOException {
        in.seek(from);
        byte[] buffer = new byte[8192];
        for (int n; length > 0 && (n = in.read(buffer, 0, (int) Math.min(buffer.length, length))) != -1; length -= n) {
            d.update(buffer, 0, n);
        }
    }

    private static String encode(String name) {
        try {
            return URLEncoder.encode(name, "UTF-8").replace("+", "%20");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String[] rest(String[] a) {
        return Arrays.copyOfRange(a, 1, a.length);
    }
}
