/*
 * Checks that a BOOT_COMPLETED broadcast alone binds the remote control, which stays offline with
 * no server.
 */
package com.rentevio.smartclass.student;

import static org.junit.Assert.assertFalse;

import android.content.Intent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BootBroadcastReceiverTest {
    private final Phone phone = new Phone();

    @After
    public void tearDown() {
        phone.close();
    }

    @Test
    public void bootCompletedBindsTheRemoteControlService() {
        // setPackage limits the broadcast to the app's own receivers.
        phone.app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(phone.app.getPackageName()));
        phone.until("remote control bound", 5000, () -> App.getRemoteControl() != null);
        assertFalse(App.getRemoteControl().isOnline());
    }
}
