/*
 * Checks that opening an http video address through FileManager.openUri starts PlayerActivity, and
 * that this address becomes the current media item of its ExoPlayer.
 */
package com.rentevio.smartclass.student.player;

import static org.junit.Assert.assertEquals;

import android.net.Uri;

import com.google.android.exoplayer2.SimpleExoPlayer;
import com.rentevio.smartclass.student.Phone;
import com.rentevio.smartclass.student.utils.FileManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class PlayerActivityTest {
    private final Phone phone = new Phone();

    @After
    public void tearDown() {
        phone.close();
    }

    @Test
    public void videoUriReachesThePlayer() throws Exception {
        Uri uri = Uri.parse("http://127.0.0.1:2180/lesson.mp4");
        FileManager.openUri(phone.app, uri);
        // Lets the started activity come up before it is looked up.
        phone.step(0);
        PlayerActivity activity = phone.find(PlayerActivity.class);
        // The player is read from the private field named "player", so renaming that field breaks
        // this test.
        Field field = PlayerActivity.class.getDeclaredField("player");
        field.setAccessible(true);
        SimpleExoPlayer player = (SimpleExoPlayer) field.get(activity);
        assertEquals(uri, player.getCurrentMediaItem().playbackProperties.uri);
    }
}
