/*
 * Checks how FileManager.openFile hands files to other apps. The test registers a viewer for any
 * content and records every started activity through phone.answer. It then opens a text file and
 * an APK before an installer activity exists, and a second APK after one is registered. The first
 * two go out as ACTION_VIEW with their MIME type; the third goes straight to the installer
 * component with no action. All three must carry a FileProvider content uri with read permission
 * that resolves to the file's name and size.
 */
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
    /**
     * This installer is registered only partway through the test, so only the last file can reach
     * it.
     */
    private static final ComponentName INSTALLER = new ComponentName("com.rentevio.core.system", "com.rentevio.core.system.PackageInstallerActivity");
    private final Phone phone = new Phone();

    @After
    public void tearDown() {
        // The test turns activity checking on, which fails any start that no activity matches. It
        // is turned off again here before the phone closes.
        shadowOf(phone.app).checkActivities(false);
        phone.close();
    }

    @Test
    public void filesOpenInViewerAndApksInInstallerThroughFileProvider() throws Exception {
        // the phone has a viewer for any content, but not the system-control installer
        ComponentName viewer = new ComponentName("com.example.viewer", "com.example.viewer.ViewActivity");
        // Matches a view of any MIME type on a content uri, so the text file and the first APK
        // both resolve to the viewer.
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("content");
        filter.addDataType("*/*");
        shadowOf(phone.app.getPackageManager()).addActivityIfNotPresent(viewer);
        shadowOf(phone.app.getPackageManager()).addIntentFilterForActivity(viewer, filter);
        shadowOf(phone.app).checkActivities(true);
        List<Intent> viewed = new ArrayList<>();
        // Every started activity is recorded in order and answered with RESULT_OK.
        phone.answer(intent -> {
            viewed.add(intent);
            return new Phone.Answer(Activity.RESULT_OK, null);
        });

        // app.apk appears twice: the same file is rewritten and opened before and after the
        // installer is registered.
        String[] names = {"notes.txt", "app.apk", "app.apk"};
        for (int i = 0; i < names.length; i++) {
            File f = new File(phone.app.getFilesDir(), names[i]);
            // Each file contains its own name, so its size equals the name's length: "notes.txt"
            // is 9 bytes.
            Files.write(f.toPath(), names[i].getBytes(StandardCharsets.UTF_8));
            FileManager.openFile(phone.app, f);
            // Registers the installer after the second file, so only the third file can reach it.
            if (i == 1) {
                // then the system-control installer is installed: it takes the next APK
                shadowOf(phone.app.getPackageManager()).addActivityIfNotPresent(INSTALLER);
                // The filter has no action. The third intent is matched through its explicit
                // component.
                IntentFilter apk = new IntentFilter();
                apk.addDataScheme("content");
                apk.addDataScheme("file");
                apk.addDataType("application/vnd.android.package-archive");
                shadowOf(phone.app.getPackageManager()).addIntentFilterForActivity(INSTALLER, apk);
            }
        }
        // Lets the queued starts run so that all three are recorded.
        phone.step(0);
        assertEquals(3, viewed.size());
        assertEquals("text/plain", viewed.get(0).getType());
        assertEquals("application/vnd.android.package-archive", viewed.get(1).getType());
        assertEquals(INSTALLER, viewed.get(2).getComponent());
        for (int i = 0; i < names.length; i++) {
            Intent intent = viewed.get(i);
            // The first two are views; the third targets the installer component and has no
            // action.
            assertEquals(i < 2 ? Intent.ACTION_VIEW : null, intent.getAction());
            assertEquals("com.jqkjnet.meeting.councillor.fileprovider", intent.getData().getAuthority());
            // Without read permission, the receiving app could not open the content uri.
            assertTrue((intent.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
            // the provider answers for the file behind the uri
            try (Cursor c = phone.app.getContentResolver().query(intent.getData(), null, null, null, null)) {
                assertTrue(c.moveToFirst());
                assertEquals(names[i], c.getString(c.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
                // "notes.txt" gives 9 and "app.apk" gives 7.
                assertEquals(names[i].length(), c.getLong(c.getColumnIndex(OpenableColumns.SIZE)));
            }
        }
    }
}
