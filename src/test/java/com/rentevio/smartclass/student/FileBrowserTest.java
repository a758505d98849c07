/*
 * Exercises FileBrowser, which is opened from the main screen. The first test fills the download
 * folder, then checks the sorted, filtered listing, deleting a selection and clearing everything.
 * The second test starts a TeacherServer with file and FTP parts and opens the FTP tab. It checks
 * that a tapped file opens through an HTTP URL and that a file plus a folder download into
 * Download. Helpers read names from the list fragment's rows and tap dialog buttons by their text.
 */
package com.rentevio.smartclass.student;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.rentevio.common.utils.FileUtil;
import com.rentevio.ik.Config;
import com.rentevio.smartclass.student.utils.FileManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.FilesPart;
import standin.FtpPart;
import standin.TeacherServer;

@RunWith(RobolectricTestRunner.class)
public class FileBrowserTest {
    private final Phone phone = new Phone();
    private TeacherServer server;
    private FilesPart files;
    private FtpPart ftp;

    @After
    public void tearDown() throws Exception {
        phone.close();
        // ftp is set only by the FTP test, and files is set together with it.
        if (ftp != null) {
            ftp.stop();
            files.stop();
        }
        if (server != null) {
            server.stop();
        }
    }

    @Test
    public void listsDownloadsThenDeletesSelectedThenClearsAll() throws Exception {
        launch();
        // the control service wipes the user data folders as it starts
        phone.run(300);
        File dir = FileManager.DIR_DOWNLOAD;
        write(new File(dir, "b.txt"), "b");
        write(new File(dir, "a.txt"), "a");
        write(new File(dir, ".hidden"), "h");
        write(new File(dir, "sub/c.txt"), "c");
        // The expected listing shows folders first and hides dot-files and the folder holding
        // .nomedia, so only sub, a.txt and b.txt appear.
        write(new File(dir, "media/.nomedia"), "");
        FileBrowser browser = open();
        // opens on the download folder: folders first, dot-files and .nomedia folders hidden
        phone.until("download list", 5000, () -> names(browser).equals(Arrays.asList("sub", "a.txt", "b.txt")));

        assertTrue(row(browser, "b.txt").performLongClick());
        // A long click selects b.txt, and the step runs the update that shows the fab.
        phone.step(0);
        View fab = browser.findViewById(R.id.fab);
        assertEquals(View.VISIBLE, fab.getVisibility());
        fab.performClick();
        tapDialog(browser, "simple_dialog", browser.getString(android.R.string.ok));
        phone.until("b.txt deleted", 5000, () -> names(browser).equals(Arrays.asList("sub", "a.txt")));
        assertFalse(new File(dir, "b.txt").exists());
        // The fab hides again once the selection is empty.
        assertEquals(View.GONE, fab.getVisibility());

        assertTrue(shadowOf(browser).clickMenuItem(R.id.action_clear));
        tapDialog(browser, "simple_dialog", browser.getString(android.R.string.ok));
        phone.until("cleared", 5000, () -> names(browser).isEmpty());
        // Clearing removes folders as well as files.
        assertFalse(new File(dir, "a.txt").exists() || new File(dir, "sub").exists());
    }

    @Test
    public void browsesOpensAndDownloadsTheTeachersFtpShare() throws Exception {
        server = TeacherServer.start("127.0.0.1", TeacherServer.UDP_PORT, TeacherServer.TCP_PORT);
        files = FilesPart.install(server);
        write(new File(files.folder, "资料/练习 1.txt"), "1/2 + 1/3 = ?\n");
        ftp = FtpPart.install(server, files.folder);
        List<Intent> viewed = new ArrayList<>();
        phone.answer(intent -> {
            viewed.add(intent);
            return new Phone.Answer(0, null);
        });
        launch();
        // Waits until the app has learned the remote device's FTP server, up to 20 s.
        phone.until("online", 20000, () -> App.getRemoteControl().getRemoteDeviceFtpServer() != null);
        FileBrowser browser = open();
        ((TabLayout) browser.findViewById(R.id.tabs)).getTabAt(2).select();
        phone.until("ftp list", 10000, () -> names(browser).equals(Arrays.asList("资料", "sample.png", "课堂 笔记.txt")));

        // a file opens through the HTTP server at the same, encoded path
        row(browser, "课堂 笔记.txt").performClick();
        phone.until("viewer", 5000, () -> !viewed.isEmpty());
        String url = viewed.get(0).getData().toString();
        assertEquals("http://127.0.0.1:2180/%E8%AF%BE%E5%A0%82%20%E7%AC%94%E8%AE%B0.txt", url);
        // Fetching the URL shows that the HTTP server serves the same file.
        try (InputStream in = new URL(url).openStream()) {
            assertEquals("第一课：分数的加减\n", new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }

        File downloads = new File(Config.getAppFilesDir(), "Download");
        // Download is emptied so that the reads below see only this download.
        FileUtil.deleteFile(downloads);
        assertTrue(row(browser, "课堂 笔记.txt").performLongClick());
        phone.step(0);
        // The file is already selected, so this click is expected to add 资料 to the selection; the
        // fab then downloads both, the folder with its contents.
        row(browser, "资料").performClick();
        browser.findViewById(R.id.fab).performClick();
        // the task dialog reports success to the screen, which says so
        phone.until("download reported", 15000, () -> Phone.findText(browser.getWindow().getDecorView(), browser.getString(R.string.rentevio__download_successful)) != null);
        assertEquals("第一课：分数的加减\n", read(new File(downloads, "课堂 笔记.txt")));
        assertEquals("1/2 + 1/3 = ?\n", read(new File(downloads, "资料/练习 1.txt")));
    }

    private void launch() throws Exception {
        phone.launch();
        phone.until("remote control bound", 5000, () -> App.getRemoteControl() != null);
    }

    private FileBrowser open() {
        phone.find(MainActivity.class).findViewById(R.id.mainFileBrowser).performClick();
        phone.step(0);
        FileBrowser browser = phone.find(FileBrowser.class);
        assertNotNull(browser);
        return browser;
    }

    private static ViewGroup list(FileBrowser browser) {
        Fragment f = browser.getSupportFragmentManager().findFragmentByTag("content");
        // This returns null until the fragment tagged "content" has a view, so names() gives an
        // empty list meanwhile.
        return f != null && f.getView() != null ? f.getView().findViewById(R.id.fm_list) : null;
    }

    private static List<String> names(FileBrowser browser) {
        List<String> names = new ArrayList<>();
        ViewGroup list = list(browser);
        for (int i = 0; list != null && i < list.getChildCount(); i++) {
            names.add(((TextView) list.getChildAt(i).findViewById(R.id.fm_name)).getText().toString());
        }
        return names;
    }

    private static View row(FileBrowser browser, String name) {
        ViewGroup list = list(browser);
        View text = Phone.findText(list, name);
        // Walks up from the matching text to the list's direct child, which is the row that takes
        // clicks.
        while (text.getParent() != list) {
            text = (View) text.getParent();
        }
        return text;
    }

    private void tapDialog(FileBrowser browser, String tag, String button) {
        // The step lets the dialog fragment be added before it is looked up by tag.
        phone.step(0);
        DialogFragment dialog = (DialogFragment) browser.getSupportFragmentManager().findFragmentByTag(tag);
        Phone.findText(dialog.getDialog().getWindow().getDecorView(), button).performClick();
        phone.step(0);
    }

    private static void write(File file, String text) throws IOException {
        // Parent folders are created for nested paths such as sub/c.txt.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
    }

    private static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }
}
