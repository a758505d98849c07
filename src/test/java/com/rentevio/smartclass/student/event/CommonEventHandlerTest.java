/*
 * Checks how the student app reacts to its teacher connection going up and down. Going online
 * through RosterActivityTest.online must turn the status bar off through SystemControlService and
 * send broadcasts that disable home and recents and hide the home button. A shutdown command from
 * the teacher must reach the control service and must not be sent as a broadcast. Once the server
 * stops, the app must go offline, drop its system-control binding and send the matching enable
 * broadcasts. The broadcasts helper empties the recorded intents on each call, so each assertion
 * sees only what was sent since the previous call.
 */
package com.rentevio.smartclass.student.event;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.rentevio.core.system.SystemControlService;
import com.rentevio.smartclass.student.App;
import com.rentevio.smartclass.student.Phone;
import com.rentevio.smartclass.student.RosterActivityTest;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.TeacherServer;

@RunWith(RobolectricTestRunner.class)
public class CommonEventHandlerTest {
    /**
     * JUnit creates a new test instance for each test method, so each test gets its own Phone.
     */
    private final Phone phone = new Phone();
    /**
     * Set inside the test by going online; tearDown hands it on together with the phone.
     */
    private TeacherServer server;

    @After
    public void tearDown() throws Exception {
        RosterActivityTest.close(phone, server);
    }

    /**
     * Maps each recorded broadcast to its action. When the intent carries hide.home.button, a
     * space and that boolean are appended, so an intent with the extra set to true becomes
     * "<action> true".
     */
    private List<String> broadcasts() {
        List<String> actions = new ArrayList<>();
        for (Intent i : shadowOf(phone.app).getBroadcastIntents()) {
            actions.add(i.getAction() + (i.hasExtra("hide.home.button") ? " " + i.getBooleanExtra("hide.home.button", false) : ""));
        }
        // Clearing after reading means a second call returns only the broadcasts sent after the
        // first call.
        shadowOf(phone.app).clearBroadcastIntents();
        return actions;
    }

    @Test
    public void onlineLocksShutdownGoesToControlServiceOfflineUnlocks() throws Exception {
        // CALLS is static and keeps entries from earlier tests, so it is emptied before going
        // online records anything.
        SystemControlService.CALLS.clear();
        server = RosterActivityTest.online(phone);
        // The lock is recorded some time after the connection comes up, so the test waits for the
        // call instead of checking once.
        phone.until("status bar locked", 5000, () -> SystemControlService.CALLS.contains("setStatusBarEnabled false"));
        assertTrue(broadcasts().containsAll(Arrays.asList("com.linspirer.edu.disablehome",
                "com.linspirer.edu.disablerecent", "com.hat.remote.command.HIDE_HOME_BUTTON true")));
        server.exec("shutdown");
        phone.until("shutdown asked", 5000, () -> SystemControlService.CALLS.contains("shutdown"));
        // The earlier call already drained the lock broadcasts, so this list holds only what the
        // shutdown produced.
        assertFalse(broadcasts().contains("com.linspirer.edu.shutdown"));
        server.stop();
        // Going offline is allowed twice as long as the other waits, since it follows the server
        // stopping.
        phone.until("offline", 10000, () -> !App.getRemoteControl().isOnline());
        // Losing the connection also releases the system-control binding.
        assertNull(App.getRemoteControl().getSystemControl());
        assertTrue(broadcasts().containsAll(Arrays.asList("com.linspirer.edu.enablehome",
                "com.linspirer.edu.enablerecent", "com.hat.remote.command.HIDE_HOME_BUTTON false")));
    }
}
