/*
 * Checks how the student app reports installed apps and passes app commands on to the control
 * service. setUp installs one package into the Robolectric package manager, goes online and waits
 * for the system-control binding. Only then does it clear SystemControlService.CALLS, so calls
 * made while going online are not counted. The test asks for the app list, checks the one entry's
 * fields, then sends start, stop and uninstall commands. These must reach the control service in
 * the order they were sent.
 */
package com.rentevio.smartclass.student.event;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.rentevio.core.system.SystemControlService;
import com.rentevio.smartclass.student.App;
import com.rentevio.smartclass.student.Phone;
import com.rentevio.smartclass.student.RosterActivityTest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import standin.TeacherServer;

@RunWith(RobolectricTestRunner.class)
public class PackageEventHandlerTest {
    private final Phone phone = new Phone();
    private TeacherServer server;

    @Before
    public void setUp() throws Exception {
        // The single installed package the list must report, given a label, a version and an
        // install path.
        PackageInfo reader = new PackageInfo();
        reader.packageName = "com.example.reader";
        reader.versionName = "2.1";
        reader.applicationInfo = new ApplicationInfo();
        reader.applicationInfo.packageName = reader.packageName;
        // The reported name must come from this label.
        reader.applicationInfo.nonLocalizedLabel = "阅读器";
        reader.applicationInfo.sourceDir = "/data/app/com.example.reader/base.apk";
        // Installed before going online, so it is present whenever the list is built.
        shadowOf(phone.app.getPackageManager()).installPackage(reader);
        server = RosterActivityTest.online(phone);
        // App commands go through the system-control binding, so they can only be recorded once it
        // exists.
        phone.until("control service bound", 5000, () -> App.getRemoteControl().getSystemControl() != null);
        // Going online records its own calls, such as turning the status bar off, which would
        // otherwise be counted below.
        SystemControlService.CALLS.clear();
    }

    @After
    public void tearDown() throws Exception {
        RosterActivityTest.close(phone, server);
    }

    @Test
    public void listsUserAppsAndStartsStopsUninstallsThroughControlService() throws Exception {
        server.exec("apps");
        // The helper waits on the phone until the server has the MsgApplication answer.
        JsonObject list = RosterActivityTest.await(phone, server, "MsgApplication").msg;
        // Action 0 marks the list answer.
        assertEquals(0, list.get("action").getAsInt());
        JsonArray apps = list.getAsJsonArray("apps");
        assertEquals(1, apps.size());
        JsonObject app = apps.get(0).getAsJsonObject();
        assertEquals("com.example.reader", app.get("packageName").getAsString());
        assertEquals("阅读器", app.get("name").getAsString());
        assertEquals("2.1", app.get("version").getAsString());
        assertEquals(true, app.get("deletable").getAsBoolean());
        server.exec("app-start com.example.reader");
        server.exec("app-stop com.example.reader");
        server.exec("app-uninstall com.example.reader");
        // Waits for at least three calls, then requires exactly these three in the order the
        // commands were sent.
        phone.until("three requests", 5000, () -> SystemControlService.CALLS.size() >= 3);
        assertEquals(Arrays.asList("startApp com.example.reader",
                "forceStopPackage com.example.reader", "uninstallSilent com.example.reader"), SystemControlService.CALLS);
    }
}
