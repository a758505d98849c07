/*
 * Launches the app with no server running. It checks that the main screen shows the offline
 * status, that the remote control binds but stays offline, and that WebAPI signs in under App's
 * UUID while MainActivity stays on top.
 */
package com.rentevio.smartclass.student;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.rentevio.smartclass.student.utils.WebAPI;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    private final Phone phone = new Phone();

    @After
    public void tearDown() {
        phone.close();
    }

    @Test
    public void launcherOpensMainScreenOffline() {
        phone.launch();
        MainActivity main = phone.find(MainActivity.class);
        assertNotNull(main);
        // The service binds asynchronously, so its control object appears only after some steps.
        phone.until("remote control bound", 5000, () -> App.getRemoteControl() != null);
        assertFalse(App.getRemoteControl().isOnline());
        TextView status = main.findViewById(R.id.status);
        assertEquals(main.getString(R.string.student_main_offline), status.getText().toString());
        // a new device signs in under its own id and stays on the main screen
        assertTrue(WebAPI.getInstance().isLogin());
        assertEquals(WebAPI.getInstance().getDeviceId(), App.getUUID());
        assertSame(main, phone.top());
    }
}
