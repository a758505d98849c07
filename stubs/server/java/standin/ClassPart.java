/*
 * Part of the teacher's meeting-server stand-in: the class's roster and sign-in, votes, the
 * student's apps, shutdown and thumbnails. It sends the teacher's commands as typed, keeps the
 * roster (a claim is confirmed with set-user-info, a sign-in marks the entry and sends the roster
 * again) and saves each thumbnail the app answers as a JPEG in the temp folder.
 */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

public final class ClassPart {
    private static final String APP = "com.rentevio.smartclass.msg.MsgApplication";

    private final TeacherServer s;
    private final Map<String, JsonObject> roster = new LinkedHashMap<>();

    private ClassPart(TeacherServer s) {
        this.s = s;
        String[] names = {"张三", "李四", "王五", "赵六"};
        for (int i = 0; i < names.length; i++) {
            JsonObject r = new JsonObject();
            r.addProperty("userId", "u" + (i + 1));
            r.addProperty("userName", names[i]);
            r.addProperty("photo", "");
            r.addProperty("signed", false);
            roster.put("u" + (i + 1), r);
        }
    }

    public static void install(TeacherServer s) {
        ClassPart p = new ClassPart(s);
        s.command("update-roster", "send the roster (u1..u4) to the app", a -> p.sendRoster());
        s.command("set-user-info", "<userId>: tell the app which roster entry it is", a -> p.setUser(a[0]));
        s.command("meetting-start", "start the meeting (closes the sign-in screen)", a -> s.send("meetting-start", new JsonObject()));
        s.command("vote-open", "open the vote screen, still empty", a -> s.send("vote-open", new JsonObject()));
        s.command("vote-start", "<vote|election|yesno> <max> <image|html> <url[,url..]> [tag=text ..]: start a vote"
                + " (urls: file:, or http://$HOST:2180/NAME from the files part)", a -> s.send("vote-start", vote(a)));
        s.command("vote-stop", "stop the vote (the app hands in its choice and closes the screen)", a -> s.send("vote-stop", new JsonObject()));
        s.command("vote-close", "close the vote screen", a -> s.send("vote-close", new JsonObject()));
        s.command("apps", "ask for the list of the student's apps", a -> s.send(APP, app(0, null)));
        s.command("app-start", "<package>: start an app", a -> s.send(APP, app(1, a[0])));
        s.command("app-stop", "<package>: force-stop an app", a -> s.send(APP, app(2, a[0])));
        s.command("app-uninstall", "<package>: uninstall an app", a -> s.send(APP, app(3, a[0])));
        s.command("shutdown", "shut the device down", a -> s.send("shutdown", new JsonObject()));
        s.command("req-thumbnail", "<width> <height>: ask for a JPEG of the app's screen", a -> {
            JsonObject m = new JsonObject();
            m.addProperty("width", Integer.parseInt(a[0]));
            m.addProperty("height", Integer.parseInt(a[1]));
            s.send("req-thumbnail", m);
        });
        s.onReceive(p::onReceived);
    }

    private synchronized void onReceived(TeacherServer.Received r) {
        if (r.is("claim-user-info")) {
            setUser(r.msg.get("userId").getAsString());
        } else if (r.is("sign-in")) {
            JsonObject e = roster.get(r.msg.get("userId").getAsString());
            if (e != null) {
                e.addProperty("signed", true);
                sendRoster();
            }
        } else if (r.is("rsp-thumbnail")) {
            try {
                File f = new File(System.getProperty("java.io.tmpdir"), "standin-thumbnail.jpg");
                Files.write(f.toPath(), r.data);
                System.out.println("thumbnail saved: " + f + " (" + r.data.length + " bytes)");
            } catch (IOException e) {
                System.out.println("thumbnail not saved: " + e);
            }
        } else if (r.is("MsgApplication") && r.msg.has("apps")) {
            r.msg.getAsJsonArray("apps").forEach(e -> System.out.println("  app " + e.getAsJsonObject().get("packageName")
                    + " " + e.getAsJsonObject().get("name") + " " + e.getAsJsonObject().get("version")));
        }
    }

    private synchronized void sendRoster() {
        JsonArray list = new JsonArray();
        roster.values().forEach(list::add);
        JsonObject m = new JsonObject();
        m.add("roster", list);
        s.send("update-roster", m);
    }

    private synchronized void setUser(String userId) {
        JsonObject e = roster.get(userId);
        if (e == null) {
            System.out.println("no roster entry " + userId);
            return;
        }
        JsonObject m = new JsonObject();
        m.add("userId", e.get("userId"));
        m.add("userName", e.get("userName"));
        m.add("photo", e.get("photo"));
        s.send("set-user-info", m);
    }

    private static JsonObject vote(String[] a) {
        JsonObject m = new JsonObject();
        m.addProperty("type", a[0]);
        m.addProperty("maxVoteCount", Integer.parseInt(a[1]));
        m.addProperty("contentType", a[2]);
        JsonArray urls = new JsonArray();
        for (String url : a[3].split(",")) {
            urls.add(url);
        }
        m.add("contentUrls", urls);
        JsonArray options = new JsonArray();
        for (int i = 4; i < a.length; i++) {
            String[] tc = a[i].split("=", 2);
            JsonObject o = new JsonObject();
            o.addProperty("tag", tc[0]);
            o.addProperty("content", tc.length > 1 ? tc[1] : "");
            options.add(o);
        }
        m.add("options", options);
        return m;
    }

    private static JsonObject app(int action, String packageName) {
        JsonObject m = new JsonObject();
        m.addProperty("action", action);
        if (packageName != null) {
            m.addProperty("packageName", packageName);
        }
        return m;
    }
}
