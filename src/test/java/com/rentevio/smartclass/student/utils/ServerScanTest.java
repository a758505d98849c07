package com.rentevio.smartclass.student.utils;

import static org.junit.Assert.assertEquals;

import com.rentevio.smartclass.student.App;
import com.rentevio.smartclass.student.Phone;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.TeacherServer;

@RunWith(RobolectricTestRunner.class)
public class ServerScanTest {
    private final Phone phone = new Phone();
    private TeacherServer server;

    @After
    public void tearDown() {
        // Stays null if start throws, so only a started server is stopped.
        if (server != null) {
            server.stop();
        }
        phone.close();
    }

    @Test
    public void scanReportsTheAddressesWhereTheServerAnswers() throws Exception {
        server = TeacherServer.start("127.0.0.1", TeacherServer.UDP_PORT, TeacherServer.TCP_PORT);
        phone.launch();
        // The scan starts only after the app's remote control is bound.
        phone.until("remote control bound", 5000, () -> App.getRemoteControl() != null);
        // The listener may run on the scan thread, so the list must allow adds from another
        // thread.
        List<String> found = new CopyOnWriteArrayList<>();
        ServerTest scan = new ServerTest(new String[]{"127.0.0.2", "127.0.0.1"}, TeacherServer.TCP_PORT);
        scan.setOnFindServerListener(found::add);
        scan.start();
        // Waits at most 10000 ms for the scan to finish; a scan still running leaves found
        // incomplete and the assertion fails.
        scan.join(10000);
        assertEquals(List.of("127.0.0.1"), found);
    }
}
