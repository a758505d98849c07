/*
 * Part of the teacher's meeting-server stand-in: the student's live (screen or camera) to the
 * teacher and the teacher's own video broadcast. It allows and ends live (enable-mira /
 * disable-mira), answers the app's req-mira with rsp-mira (ok, or not ok when the stage is full)
 * and broadcasts a short synthetic H.264-like stream: media-start, video-data at 10 frames a
 * second (a key frame with its SPS and PPS every second) and media-stop.
 */
package standin;

import com.google.gson.JsonObject;

import java.io.ByteArrayOutputStream;

public final class LivePart {
    private static final int WIDTH = 640;
    private static final int HEIGHT = 480;
    private static final int FPS = 10;
    private static final byte[] SPS_PPS = {0, 0, 0, 1, 0x67, 0x42, 0x00, 0x1e, (byte) 0xe9, 0x01, 0x40, 0x7b, 0x20,
            0, 0, 0, 1, 0x68, (byte) 0xce, 0x38, (byte) 0x80};

    private final TeacherServer s;
    private volatile boolean full;
    private Thread broadcast;

    private LivePart(TeacherServer s) {
        this.s = s;
    }

    public static void install(TeacherServer s) {
        LivePart p = new LivePart(s);
        s.command("enable-mira", "[force]: allow live to the teacher; force opens the app's source picker", a -> {
            JsonObject m = new JsonObject();
            m.addProperty("force", a.length > 0 && a[0].equals("force"));
            s.send("enable-mira", m);
        });
        s.command("disable-mira", "end and disallow live", a -> s.send("disable-mira", new JsonObject()));
        s.command("mira-answer", "<ok|full>: how req-mira is answered (ok at first)", a -> p.full = a[0].equals("full"));
        s.command("broadcast", "[seconds]: media-start, " + WIDTH + "x" + HEIGHT + " video-data at " + FPS
                + " fps, then media-stop (10 s at first)", a -> p.broadcast(a.length > 0 ? Integer.parseInt(a[0]) : 10));
        s.command("media-stop", "end the broadcast now", a -> p.stopBroadcast());
        s.onReceive(r -> {
            if (r.is("req-mira")) {
                JsonObject m = new JsonObject();
                m.addProperty("ok", !p.full);
                s.send("rsp-mira", m);
            }
        });
    }

    private synchronized void broadcast(int seconds) {
        stopBroadcast();
        broadcast = new Thread(() -> {
            JsonObject video = new JsonObject();
            video.addProperty("width", WIDTH);
            video.addProperty("height", HEIGHT);
            video.addProperty("frameRate", FPS);
            JsonObject start = new JsonObject();
            start.add("video", video);
            s.send("media-start", start);
            try {
                for (int n = 0; n < seconds * FPS; n++) {
                    JsonObject m = new JsonObject();
                    m.addProperty("keyFrame", n % FPS == 0);
                    m.addProperty("timeStamp", n * 1000L / FPS);
                    s.send("video-data", m, frame(n, n % FPS == 0));
                    Thread.sleep(1000 / FPS);
                }
            } catch (InterruptedException ignored) {
            }
            s.send("media-stop", new JsonObject());
        }, "standin-broadcast");
        broadcast.setDaemon(true);
        broadcast.start();
    }

    private synchronized void stopBroadcast() {
        if (broadcast != null) {
            broadcast.interrupt();
            try {
                broadcast.join(2000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            broadcast = null;
        }
    }

    /** One Annex-B frame: SPS and PPS before a key frame, then an IDR (key) or P slice of filler. */
    private static byte[] frame(int n, boolean key) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (key) {
            out.write(SPS_PPS, 0, SPS_PPS.length);
        }
        out.write(0);
        out.write(0);
        out.write(0);
        out.write(1);
        out.write(key ? 0x65 : 0x41);
        for (int i = 0; i < (key ? 1024 : 128); i++) {
            out.write(0x80 | ((i + n) & 0x7f));
        }
        return out.toByteArray();
    }
}
