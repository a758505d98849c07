package com.rentevio.smartclass.student.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.provider.OpenableColumns;

import com.rentevio.smartclass.student.Phone;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FileManagerTest {
    private final Phone phone = new Phone();

    @After
    public void tearDown() {
        shadowOf(phone.app).checkActivities(false);
        phone.close();
    }

    @Test
    public void apkWithoutInstallerAndOtherFilesOpenInViewerThroughFileProvider() throws Exception {
        // the phone has a viewer for any content, but not the system-control installer
        ComponentName viewer = new ComponentName("com.example.viewer", "com.example.viewer.ViewActivity");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("content");
        filter.addDataType("*/*");
        shadowOf(phone.app.getPackageManager()).addActivityIfNotPresent(viewer);
        shadowOf(phone.app.getPackageManager()).addIntentFilterForActivity(viewer, filter);
        shadowOf(phone.app).checkActivities(true);
        List<Intent> viewed = new ArrayList<>();
        phone.answer(intent -> {
            viewed.add(intent);
            return new Phone.Answer(Activity.RESULT_OK, null);
        });

        String[] names = {"notes.txt", "app.apk"};
        for (String name : names) {
            File f = new File(phone.app.getFilesDir(), name);
            Files.write(f.toPath(), name.getBytes(StandardCharsets.UTF_8));
            FileManager.openFile(phone.app, f);
        }
        phone.step(0);
        assertEquals(2, viewed.size());
        assertEquals("text/plain", viewed.get(0).getType());
        assertEquals("application/vnd.android.package-archive", viewed.get(1).getType());
        for (int i = 0; i < names.length; i++) {
            Intent intent = viewed.get(i);
            assertEquals(Intent.ACTION_VIEW, intent.getAction());
            assertEquals("com.jqkjnet.meeting.councillor.fileprovider", intent.getData().getAuthority());
            assertTrue((intent.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
            // the provider answers for the file behind the uri
            try (Cursor c = phone.app.getContentResolver().query(intent.getData(), null, null, null, null)) {
                assertTrue(c.moveToFirst());
                assertEquals(names[i], c.getString(c.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
                assertEquals(names[i].length(), c.getLong(c.getColumnIndex(OpenableColumns.SIZE)));
            }
        }
    }
}
