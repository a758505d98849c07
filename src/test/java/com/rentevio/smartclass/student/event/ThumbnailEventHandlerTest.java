/*
 * Checks that a req-thumbnail request giving a width and height is answered with rsp-thumbnail
 * data that is a JPEG of exactly that size.
 */
package com.rentevio.smartclass.student.event;

import static org.junit.Assert.assertEquals;

import com.rentevio.smartclass.student.Phone;
import com.rentevio.smartclass.student.RosterActivityTest;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;

import javax.imageio.ImageIO;

import standin.TeacherServer;

@RunWith(RobolectricTestRunner.class)
public class ThumbnailEventHandlerTest {
    private final Phone phone = new Phone();
    private TeacherServer server;

    @After
    public void tearDown() throws Exception {
        RosterActivityTest.close(phone, server);
    }

    @Test
    public void answersWithJpegOfScreenAtAskedSize() throws Exception {
        server = RosterActivityTest.online(phone);
        server.exec("req-thumbnail 160 90");
        TeacherServer.Received rsp = RosterActivityTest.await(phone, server, "rsp-thumbnail");
        // A JPEG starts with the bytes FF D8. Java bytes are signed, so (byte) 0xFF reads as -1,
        // and masking with 0xFF turns it back into 255.
        assertEquals(0xFF, rsp.data[0] & 0xFF);
        assertEquals(0xD8, rsp.data[1] & 0xFF);
        // Decoding the whole image checks that the data is a complete JPEG, not only that its
        // first bytes are right.
        BufferedImage jpeg = ImageIO.read(new ByteArrayInputStream(rsp.data));
        assertEquals(160, jpeg.getWidth());
        assertEquals(90, jpeg.getHeight());
    }
}
