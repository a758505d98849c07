/*
 * Three end-to-end tests of the app's link to a TeacherServer on loopback. The first checks that
 * the app registers with its device id and receives user info. It also checks the online status
 * text, the room id, the FTP address and the online notification. The second stops the server,
 * then expects the offline status and a reconnect prompt, and expects reconnecting to end in the
 * connect-failure message. The third sends a meeting description and expects MeetingActivity to
 * show it. online() starts the server before launching the phone, and inDialog searches only the
 * latest dialog that is still showing.
 */
package com.rentevio.smartclass.student;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.rentevio.smartclass.student.utils.WebAPI;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;


import standin.TeacherServer;

/** End to end: the app finds the teacher's stand-in, goes online, loses the link, shows the meeting. */
@RunWith(RobolectricTestRunner.class)
public class ServerLinkTest {
    private final Phone phone = new Phone();
    /**
     * The field stays null until online() has started the server, and tearDown checks for null so
     * that a failed start does not also break teardown.
     */
    private TeacherServer server;

    @After
    public void tearDown() throws Exception {
        phone.close();
        if (server != null) {
            server.stop();
        }
    }

    private MainActivity online() throws Exception {
        server = TeacherServer.start("127.0.0.1", TeacherServer.UDP_PORT, TeacherServer.TCP_PORT);
        phone.launchOnline();
        return phone.find(MainActivity.class);
    }

    /**
     * Returns null when there is no dialog or it is hidden, so polling conditions can test the
     * result directly.
     */
    private static View inDialog(String text) {
        Dialog d = ShadowDialog.getLatestDialog();
        return d != null && d.isShowing() ? Phone.findText(d.getWindow().getDecorView(), text) : null;
    }

    @Test
    public void findsServerRegistersAndShowsOnline() throws Exception {
        MainActivity main = online();
        // register must arrive within 1000 ms and carry the same device id that the WebAPI
        // singleton reports.
        TeacherServer.Received register = server.await("register", 1000);
        assertEquals(WebAPI.getInstance().getDeviceId(), register.msg.get("devId").getAsString());
        assertNotNull(server.await("update-user-info", 5000));
        // The phone is stepped once after both messages have reached the server, and only then is
        // the status text read.
        phone.step(0);
        assertEquals(main.getString(R.string.student_main_online, "127.0.0.1", "教师机"),
                ((TextView) main.findViewById(R.id.status)).getText().toString());
        assertEquals("standin-teacher", WebAPI.getInstance().getRoomID());
        // The FTP address is expected to be the server's loopback host on port 2121.
        assertEquals("ftp://127.0.0.1:2121/", App.getRemoteControl().getRemoteDeviceFtpServer());
        NotificationManager nm = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        // The first notification is the online one, and its text is the online prefix followed
        // directly by the server IP.
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        assertEquals(main.getString(R.string.student_notification_online) + "127.0.0.1",
                n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    @Test
    public void lostLinkGoesOfflineAndReconnectPromptConnectsAgain() throws Exception {
        MainActivity main = online();
        // Stopping the server while the app is online cuts the link from the server side.
        server.stop();
        String prompt = main.getString(R.string.format_reconnect);
        // Waits up to 10 s until a ToastDialog exists and the latest dialog shows the reconnect
        // prompt.
        phone.until("reconnect prompt", 10000, () -> phone.find(ToastDialog.class) != null && inDialog(prompt) != null);
        assertFalse(App.getRemoteControl().isOnline());
        assertEquals(main.getString(R.string.student_main_offline), ((TextView) main.findViewById(R.id.status)).getText().toString());
        // the stand-in is gone, so connecting again ends in the connect-failure message
        inDialog(main.getString(R.string.reconnect)).performClick();
        // The failure text is formatted with the phone's local IP and the address of the server
        // that is gone.
        String fail = main.getString(R.string.format_connect_fail, App.getRemoteControl().getLocalIP(), "127.0.0.1");
        phone.until("connect failure", 10000, () -> phone.find(ToastDialog.class) != null && inDialog(fail) != null);
    }

    @Test
    public void meetingActivityShowsTheDescription() throws Exception {
        MainActivity main = online();
        // The test waits until RemoteControl holds the description before tapping, so the meeting
        // screen opens with the description already set.
        server.exec("desc 本周例会：预算");
        phone.until("meeting-desc", 5000, () -> "本周例会：预算".equals(App.getRemoteControl().getMeetingDescription()));
        main.findViewById(R.id.mainMeeting).performClick();
        phone.until("meeting screen", 5000, () -> phone.find(MeetingActivity.class) != null);
        TextView text = phone.find(MeetingActivity.class).findViewById(R.id.textView);
        assertEquals("本周例会：预算", text.getText().toString());
    }
}
