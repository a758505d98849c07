/*
 * Runs the roster flow against a local TeacherServer. The server pushes update-roster, and the
 * test opens the name popup and picks the second of four entries. It then waits for
 * claim-user-info and for the chosen name to be shown, signs in, and expects meeting-start to
 * close the roster screen. The static helpers online, close and await are shared setup. online
 * starts the server on loopback with ClassPart installed before the phone launches online, close
 * ends both, and await waits for a named message and then takes it.
 */
package com.rentevio.smartclass.student;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;


import standin.ClassPart;
import standin.TeacherServer;

@RunWith(RobolectricTestRunner.class)
public class RosterActivityTest {
    private final Phone phone = new Phone();
    private TeacherServer server;

    /** Starts the teacher's stand-in (with the class part) and the app, and waits until the app is online. */
    public static TeacherServer online(Phone phone) throws Exception {
        // The server has to be listening before launchOnline, which waits until the app is online.
        TeacherServer server = TeacherServer.start("127.0.0.1", TeacherServer.UDP_PORT, TeacherServer.TCP_PORT);
        ClassPart.install(server);
        phone.launchOnline();
        return server;
    }

    /** Ends a test: the phone and the stand-in. */
    public static void close(Phone phone, TeacherServer server) throws Exception {
        phone.close();
        server.stop();
    }

    /** Runs the phone until the stand-in has received the message, and takes it. */
    public static TeacherServer.Received await(Phone phone, TeacherServer server, String name) throws Exception {
        // The condition only looks at received() without taking anything, so the later await with
        // a timeout of 0 finds the message already there.
        phone.until(name, 5000, () -> server.received().stream().anyMatch(r -> r.is(name)));
        return server.await(name, 0);
    }

    @Before
    public void setUp() throws Exception {
        server = online(phone);
    }

    @After
    public void tearDown() throws Exception {
        close(phone, server);
    }

    @Test
    public void rosterClaimSignInAndMeetingStart() throws Exception {
        server.exec("update-roster");
        phone.until("roster screen", 5000, () -> phone.top() instanceof RosterActivity);
        RosterActivity roster = (RosterActivity) phone.top();
        TextView list = roster.findViewById(R.id.list);
        list.performClick();
        PopupWindow popup = shadowOf(phone.app).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        ListView entries = (ListView) popup.getContentView();
        // The popup is expected to list four entries, built from the roster that update-roster
        // delivered.
        assertEquals(4, entries.getAdapter().getCount());
        // Picks position 1 with id 1, the second entry, whose claim must carry userId u2.
        entries.performItemClick(null, 1, 1);
        assertFalse(popup.isShowing());
        TeacherServer.Received claim = await(phone, server, "claim-user-info");
        assertEquals("u2", claim.msg.get("userId").getAsString());
        // the stand-in confirms the claim with set-user-info
        phone.until("chosen entry shown", 5000, () -> "李四".equals(((TextView) roster.findViewById(R.id.name)).getText().toString()));
        assertEquals("李四", list.getText().toString());
        roster.findViewById(R.id.signIn).performClick();
        assertEquals("u2", await(phone, server, "sign-in").msg.get("userId").getAsString());
        // Once sign-in has been sent, the sign-in button is expected to be disabled.
        assertFalse(roster.findViewById(R.id.signIn).isEnabled());
        // The command name is used exactly as written; once the meeting starts, the roster screen
        // must no longer be on top.
        server.exec("meetting-start");
        phone.until("roster screen closed", 5000, () -> !(phone.top() instanceof RosterActivity));
    }
}
